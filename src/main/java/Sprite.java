import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one animated figure from pieces of a shared image. Frames list pieces by index,
 * and frameTable lists frames by step.
 */
public final class Sprite {
    public int originX;
    public int originY;
    public int spanX;
    public int spanY;
    public int range;
    public byte frameIndex = 0;
    public short posX = 0;
    public short posY = 0;
    public byte animIndex = 0;
    private boolean onScreen = false;
    public boolean hidden = false;
    public boolean reverse = false;
    public boolean paused = false;
    public boolean loopStart = false;
    public boolean hasAlt = false;
    public boolean flipX = false;
    public boolean stopped = false;
    public boolean locked = false;
    //Draw pass: enemies on layer 1 are drawn first, those on layer 0 over them
    public byte layer = 0;
    private byte altValue = -127;
    private byte hideBit = -127;
    private Image image;
    private byte[][] pieces;
    //Frames: [frame][1] holds the bounds (bottom, left, right, top), [frame][2..] the pieces (pieceIdx, flipType, offsetX, offsetY)
    private byte[][][] frames;
    //Animations: [anim][step] frame index, each step is shown for two ticks
    private byte[][] frameTable;
    private short boundBottom = 2;
    private short boundLeft = -7;
    private short boundRight = 7;
    private short boundTop = -7;
    private short viewBottom = 0;
    private short viewLeft = -10;
    private short viewRight = 10;
    private short viewTop = -30;
    private int loopCount;
    private int transform = 0;

    public Sprite(Image image, byte[][] pieces, byte[][][] frames, byte[][] frameTable) {
        this.frameIndex = 0;
        this.posX = 0;
        this.posY = 0;
        this.animIndex = 0;
        this.image = image;
        this.pieces = pieces;
        this.frames = frames;
        this.frameTable = frameTable;
        // Bounds are seeded from frame 0 so the edge getters work before the first draw. frames
        // must hold at least one frame.
        this.boundBottom = this.frames[0][1][0];
        this.boundLeft = this.frames[0][1][1];
        this.boundRight = this.frames[0][1][2];
        this.boundTop = this.frames[0][1][3];
    }

    /**
     * values holds x and y. flags holds the animation, a bit mask, four view bounds and, for alt,
     * loop or flip updates, a seventh byte. animIndex changes here without resetting frameIndex or
     * loopCount.
     */
    public final void applyUpdate(short[] values, byte[] flags) {
        this.posX = values[0];
        this.posY = values[1];
        this.animIndex = flags[0];
        short bits = MathUtil.toUnsigned(flags[1]);
        this.hidden = (bits & 1) != 0;
        //Bit 0: hidden
        this.reverse = (bits & 2) != 0;
        this.paused = (bits & 4) != 0;
        this.loopStart = (bits & 8) != 0;
        this.hasAlt = (bits & 16) != 0;
        this.flipX = (bits & 32) != 0;
        this.stopped = (bits & 64) != 0;
        this.locked = (bits & 128) != 0;
        if (!this.stopped) {
            this.viewBottom = flags[2];
            this.viewLeft = flags[3];
            this.viewRight = flags[4];
            this.viewTop = flags[5];
        }

        // A stopped sprite gets zero bounds and hidden, so isOnScreen reports it off screen whatever
        // flags 2 to 5 held.
        if (this.stopped) {
            this.viewBottom = 0;
            this.viewLeft = 0;
            this.viewRight = 0;
            this.viewTop = 0;
            this.hidden = true;
            return;
        }
        else if (this.hasAlt || this.loopStart) {
            this.altValue = flags[6];
        }
        else {
            // Returning here keeps the hideBit from the previous update.
            if (this.paused) {
                return;
            }

            if (this.flipX) {
                this.hideBit = flags[6];
                if (TowerGameCanvas.isHideFlagSet(this.hideBit)) {
                    this.hidden = true;
                }
            }
        }
    }

    /**
     * The copy shares the image and tables with the source. Its position, animation and flags
     * start at their defaults.
     */
    public static Sprite createSprite(Sprite sprite) {
        return new Sprite(sprite.image, sprite.pieces, sprite.frames, sprite.frameTable);
    }

    /**
     * The result is also stored in onScreen, which isActionDone reads. Bounds are relative to the
     * position, and the screen is 240 by 320. Example: posX 100 with left -10 and right 10 covers
     * 90 to 110.
     */
    private boolean isOnScreen() {
        return this.onScreen = this.hidden ? false : this.viewRight + this.posX >= Camera.getCameraX() && this.viewLeft + this.posX <= Camera.getCameraX() + 240 && this.viewBottom + this.posY >= Camera.getCameraY() && this.viewTop + this.posY <= Camera.getCameraY() + 320;
    }

    public final void show(int xIn, int yIn, byte animIdx) {
        this.posX = (short)xIn;
        this.posY = (short)yIn;
        this.setAction(animIdx);
    }

    /**
     * boundLeft holds bound [1], the left bound, so this is the left edge in world coordinates.
     * getRight and getBottom read bounds [2] and [0] the same way.
     */
    public final int getLeft() {
        return this.posX + this.boundLeft;
    }

    public final int getTop() {
        return this.posY + this.boundTop;
    }

    public final int getRight() {
        return this.posX + this.boundRight;
    }

    public final int getBottom() {
        return this.posY + this.boundBottom;
    }

    /**
     * Script entities are told apart by the value their updates carry in flags[6].
     */
    public final int getId() {
        return this.altValue;
    }

    public final int getAltValue() {
        return !(this.hasAlt || this.loopStart) ? -127 : this.altValue;
    }

    public final void setX(int x) {
        this.posX = (short)x;
    }

    public final void setY(int y) {
        this.posY = (short)y;
    }

    /**
     * Each step lasts two ticks, so this is the last frameIndex value and not a count: three steps
     * give 5.
     */
    public final int getLastFrameIndex() {
        return (this.frameTable[this.animIndex].length << 1) - 1;
    }

    public final void setAction(byte index) {
        this.frameIndex = 0;
        this.loopCount = 0;
        this.animIndex = index;
    }

    /**
     * hidden becomes the inverse of the argument, so passing true clears hidden.
     */
    public final void setVisible(boolean visible) {
        this.hidden = !visible;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * frameIndex is a byte, so an animation must stay under 64 steps for the wrap limit to be
     * reached before the value overflows.
     */
    private void advanceFrame() {
        ++this.frameIndex;

        if (this.frameIndex >= this.frameTable[this.animIndex].length << 1) {
            this.frameIndex = 0;
        }
    }

    /**
     * Counts only while on screen and on frameIndex 0, so it counts passes through the first tick of
     * the loop. With loops 3, the third such pass returns true and the count restarts.
     */
    public final boolean isActionDone(int loops) {
        if (this.onScreen && this.frameIndex == 0) {
            ++this.loopCount;

            if (this.loopCount >= loops) {
                this.loopCount = 0;
                return true;
            }
        }

        return false;
    }

    private void drawFrame(Graphics g) {
        if (!this.isOnScreen()) {
            return;
        }

        if (this.frameTable.length < this.animIndex) {
            System.out.println("Giới hạn mảng hoa ...");
        }

        int frameNum = MathUtil.toUnsigned(this.frameTable[this.animIndex][this.frameIndex >> 1]);
        // Bounds are refreshed only while the sprite is on screen, since the method returns early
        // otherwise.
        this.boundBottom = this.frames[frameNum][1][0];
        this.boundLeft = this.frames[frameNum][1][1];
        this.boundRight = this.frames[frameNum][1][2];
        this.boundTop = this.frames[frameNum][1][3];
        int pieceCount = this.frames[frameNum].length;

        // Index 1 holds the bounds, so pieces start at 2.
        for (int pieceIdx = 2; pieceIdx < pieceCount; ++pieceIdx) {
            int xPos = this.posX + this.frames[frameNum][pieceIdx][2] - Camera.getCameraX();
            int yPos = this.posY + this.frames[frameNum][pieceIdx][3] - Camera.getCameraY();
            // A flip type outside 0 to 3 keeps the transform of the previous piece. Case 3
            // combines both flips.
            switch(this.frames[frameNum][pieceIdx][1]) {
                case 0:
                    this.transform = 0;
                    break;
                case 1:
                    this.transform = DirectGraphics.FLIP_VERTICAL;
                    yPos -= MathUtil.toUnsigned(this.pieces[this.frames[frameNum][pieceIdx][0]][0]);
                    break;
                case 2:
                    this.transform = DirectGraphics.FLIP_HORIZONTAL;
                    xPos -= MathUtil.toUnsigned(this.pieces[this.frames[frameNum][pieceIdx][0]][1]);
                    break;
                case 3:
                    this.transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
                    xPos -= MathUtil.toUnsigned(this.pieces[this.frames[frameNum][pieceIdx][0]][1]);
                    yPos -= MathUtil.toUnsigned(this.pieces[this.frames[frameNum][pieceIdx][0]][0]);
                    break;
            }

            Renderer.drawImageRegionClipped(g, this.image,
                MathUtil.toUnsigned(this.pieces[this.frames[frameNum][pieceIdx][0]][2]),
                MathUtil.toUnsigned(this.pieces[this.frames[frameNum][pieceIdx][0]][3]),
                MathUtil.toUnsigned(this.pieces[this.frames[frameNum][pieceIdx][0]][1]),
                MathUtil.toUnsigned(this.pieces[this.frames[frameNum][pieceIdx][0]][0]),
                this.transform,
                xPos,
                yPos);
        }
    }

    public final void paint(Graphics g) {
        this.drawFrame(g);
        // While GameData.frozen the frame is still drawn but does not advance. drawAndAdvance ignores
        // the flag.
        if (!GameData.frozen) {
            this.advanceFrame();
        }
    }

    public final void drawAndAdvance(Graphics g) {
        this.drawFrame(g);
        this.advanceFrame();
    }
}
