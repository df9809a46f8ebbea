/*
 * A tower that picks the first visible enemy inside a ring between its minimum and maximum range,
 * turns its sprite toward it, and moves an image cut from fuImage from its cell to the target over
 * three steps. tryTarget runs findTarget, which fills targetData through setTarget, and then
 * updateFacing, which picks the facing and restarts the sprite animation when it changes. Once
 * checkHit sets busy, each hasArrived call advances the image through advanceAim and smoothAim; on
 * arrival it marks and slows the enemy held in targetIndex. finishAction subtracts damage, and
 * drawRange paints the range image around the tower's cell.
 */
import javax.microedition.lcdui.Graphics;

import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
import static javax.microedition.lcdui.game.Sprite.TRANS_NONE;
import static javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
import static javax.microedition.lcdui.game.Sprite.TRANS_ROT90;

public final class CannonTower extends Effect {
    /**
     * Counts smoothAim calls from 0 to 2; smoothAim puts it back to 0 after the third.
     */
    private int smoothStep;
    /**
     * smoothX and smoothY are screen coordinates of the moving image, which draw uses for its
     * bottom edge.
     */
    private int smoothX;
    private int smoothY;
    private int frameCol;
    private int transform;
    /**
     * The facing modulo 4, set by updateFacing and read by updateFrame.
     */
    private int direction;

    public CannonTower(int statsIndex) {
        this.damage = LevelData.damages[statsIndex];
        // Ranges are fixed point scaled by 4096, the scale findTarget gives distances; a level
        // range of 5 becomes 20480.
        this.maxRange = LevelData.maxRanges[statsIndex] * 4096;
        this.minRange = LevelData.minRanges[statsIndex] * 4096;
        // Slots hold the enemy index, the target point's x and y from offsetPoint, and the enemy
        // type.
        this.targetData = new int[4];
        // -1 marks no target. updateFacing sets it back to -1 when the target is lost.
        this.targetData[0] = -1;
        this.initAnims();
        this.priority = 3;
    }

    /**
     * While busy, each call advances the aim and returns false, including the call that
     * finishes it. Only the following call returns true.
     */
    public final boolean hasArrived(int towerIdx) {
        if (this.busy) {
            if (this.advanceAim(towerIdx)) {
                this.busy = false;
                // targetIndex is a separate field from targetData[0]; the enemy script is marked
                // and slowed only when it holds an index.
                if (this.targetIndex != -1) {
                    GameData.enemyScripts[this.targetIndex].hitShown = true;
                    GameData.enemyScripts[this.targetIndex].startSlow();
                }

                this.smoothStep = 0;
            }

            return false;
        } else {
            // Once idle, each call rewinds the target's hit sprite to its first frame.
            if (this.targetIndex != -1) {
                GameData.enemyScripts[this.targetIndex].hitSprite.frameIndex = 0;
            }

            return true;
        }
    }

    private boolean smoothAim(int toX, int toY, int fromX, int fromY) {
        // Both points move up and left by 16 and then into screen coordinates by removing the
        // camera offset.
        toX -= 16;
        toY -= 16;
        fromX -= 16;
        fromY -= 16;
        toX -= Camera.getCameraX();
        toY -= Camera.getCameraY();
        fromX -= Camera.getCameraX();
        fromY -= Camera.getCameraY();
        // Step 0 goes a third of the way, step 1 half of what remains, step 2 all of it, so the
        // third call lands exactly on the target. Example from 0 to 90: 30, then 30 + 60 / 2 = 60,
        // then 90, and only that third call returns true.
        if (this.smoothStep == 0) {
            this.smoothX = fromX + (toX - fromX) / 3;
            this.smoothY = fromY + (toY - fromY) / 3;
        } else if (3 - this.smoothStep != 0) {
            this.smoothX += (toX - this.smoothX) / (3 - this.smoothStep);
            this.smoothY += (toY - this.smoothY) / (3 - this.smoothStep);
        }

        ++this.smoothStep;
        if (this.smoothStep >= 3) {
            this.smoothStep = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * transform is passed to drawRegion, so it picks a Sprite.TRANS_* orientation. Other direction
     * values keep the previous pair.
     */
    private void updateFrame() {
        switch (this.direction) {
            case 0:
                this.frameCol = 0;
                this.transform = TRANS_MIRROR_ROT180;
                return;
            case 1:
                this.frameCol = 0;
                this.transform = TRANS_NONE;
                return;
            case 2:
                this.frameCol = 0;
                this.transform = TRANS_MIRROR_ROT270;
                return;
            // Case 3 has no return but falls into the empty default, so it ends the same way as
            // the others.
            case 3:
                this.frameCol = 0;
                this.transform = TRANS_ROT90;
            default:
        }
    }

    /**
     * Aims from the centre of the tower's cell to the point stored by setTarget. updateFrame runs
     * only on steps that do not finish, so the arriving call leaves frameCol and transform as they
     * were.
     */
    private boolean advanceAim(int towerIdx) {
        int col = GameData.towerCells[towerIdx][0];
        int row = GameData.towerCells[towerIdx][1];
        if (!this.smoothAim(this.targetData[1], this.targetData[2], TowerGameCanvas.cellCenterX(col), TowerGameCanvas.cellCenterY(row))) {
            this.updateFrame();
            return false;
        } else {
            return true;
        }
    }

    public final void draw(Graphics g) {
        int halfWidth = TowerGameCanvas.fuImage.getWidth() / 2;
        int height = TowerGameCanvas.fuImage.getHeight();
        // Only a half-width column of fuImage is shown, its bottom at smoothY and its left edge a
        // quarter of the image width left of smoothX; anchor 20 is TOP | LEFT. With a 32 by 16
        // image at smoothX 100, smoothY 50, the clip covers x 92 to 108 and y 34 to 50.
        g.setClip(this.smoothX - halfWidth / 2, this.smoothY - height, TowerGameCanvas.fuImage.getWidth() / 2, TowerGameCanvas.fuImage.getHeight());
        g.drawRegion(TowerGameCanvas.fuImage, this.frameCol * TowerGameCanvas.fuImage.getWidth() / 2, 0, TowerGameCanvas.fuImage.getWidth() / 2, TowerGameCanvas.fuImage.getHeight(), this.transform, this.smoothX - halfWidth / 2, this.smoothY - height, 20);
    }

    public final boolean tryTarget(Sprite sprite) {
        boolean found = this.findTarget(sprite);
        this.applyTarget(sprite, found);
        return found;
    }

    /**
     * toPoint lifts both positions by 8. The enemy is passed as the first point, so the direction
     * updateFacing measures runs from the enemy to the tower.
     */
    private void applyTarget(Sprite sprite, boolean found) {
        if (found) {
            int[] spritePoint = toPoint(sprite.posX, sprite.posY);
            int[] enemyPoint = toPoint(GameData.enemies[this.targetData[0]].posX, GameData.enemies[this.targetData[0]].posY);
            this.updateFacing(sprite, enemyPoint[0], enemyPoint[1], spritePoint[0], spritePoint[1], true);
        } else {
            // Without a target, updateFacing drops the facing back to its base range and clears
            // targetData[0].
            this.updateFacing(sprite, -1, -1, -1, -1, false);
        }
    }

    public final void setTarget(Sprite enemy, int enemyIdx, int enemyType) {
        this.targetData[0] = enemyIdx;
        int[] point = TowerGameCanvas.offsetPoint(new int[]{enemy.posX, enemy.posY});
        this.targetData[1] = point[0];
        this.targetData[2] = point[1];
        this.targetData[3] = enemyType;
    }

    private static int[] toPoint(int x, int y) {
        return new int[]{x, y - 8};
    }

    /**
     * The modulo keeps reads inside the four slots; slot 5 reads slot 1.
     */
    private int getSlot(int slot) {
        return this.targetData[slot % 4];
    }

    /**
     * The direction runs from the first point to the second, scaled by 4096 as fixed point. If the
     * points coincide, the NaN casts to 0. Base facings 0 to 3 become 4 to 7 with a target, or 8
     * to 11 when GameData.flipped, and drop back without one.
     */
    public final void updateFacing(Sprite sprite, int x1, int y1, int x2, int y2, boolean hasTarget) {
        if (hasTarget) {
            int dx = x2 - x1;
            int dy = y2 - y1;
            // dirX and dirY form a unit vector scaled by 4096: dx 3, dy 4 gives dirX 2457 and dirY
            // 3276 after truncation.
            int dirY = (int)(dy / Math.sqrt(dx * dx + dy * dy) * 4096.0D);
            int dirX = (int)(dx / Math.sqrt(dx * dx + dy * dy) * 4096.0D);
            // The tests run in order, so the x tests win over the y tests; if none matches, facing
            // keeps its previous value.
            if (SIN_45 < dirX && SIN_135 < dirX) {
                this.facing = 2;
            } else if (SIN_NEG_45 > dirX && SIN_NEG_135 > dirX) {
                this.facing = 3;
            } else if (COS_45 < dirY && COS_NEG_45 < dirY) {
                this.facing = 1;
            } else if (COS_45 > dirY && COS_NEG_45 > dirY) {
                this.facing = 0;
            }

            if (GameData.flipped) {
                // The range check stops a facing that is already shifted from being shifted again
                // when no test above matched.
                if (this.facing >= 0 && this.facing <= 3) {
                    this.facing += 8;
                }
            } else if (this.facing >= 0 && this.facing <= 3) {
                this.facing += 4;
            }
        } else {
            if (GameData.flipped) {
                if (this.facing >= 8 && this.facing <= 11) {
                    this.facing -= 8;
                }
            } else if (this.facing >= 4 && this.facing <= 7) {
                this.facing -= 4;
            }

            this.targetData[0] = -1;
        }

        // setAction resets the sprite's frame and loop count, so it runs only when the facing
        // changes and a steady facing keeps animating.
        if (this.lastFacing != this.facing) {
            this.direction = this.facing % 4;
            this.lastFacing = this.facing;
            sprite.setAction((byte)this.lastFacing);
        }
    }

    /**
     * Damage applies only when the tower sprite's animation is not one of 0 to 3 and a target
     * index is held; nothing here clamps health.
     */
    private static void applyDamage(int towerIdx, int enemyIdx, int lockedIndex) {
        byte anim = GameData.towerSprites[towerIdx].animIndex;
        if (anim != 0 && anim != 1 && anim != 2 && anim != 3 && lockedIndex != -1) {
            GameData.enemyHealth[enemyIdx] -= GameData.towers[towerIdx].damage;
        }

    }

    public final void finishAction(int towerIdx) {
        // Slot 0 is -1 when there is no target, but applyDamage indexes with it only when
        // targetIndex is not -1.
        int enemyIdx = this.getSlot(0);
        applyDamage(towerIdx, enemyIdx, this.targetIndex);
        TowerGameCanvas.updateKills();
    }

    public final void drawEffect(Graphics g) {}

    public final void checkHit(int towerIdx) {
        // The hit lands on the last tick of the tower animation. The animation then restarts, and
        // setting busy makes hasArrived run the aim sequence.
        if (this.hitPending && GameData.towerSprites[towerIdx].frameIndex == GameData.towerSprites[towerIdx].getLastFrameIndex()) {
            this.busy = true;
            this.pathActive = true;
            super.attacking = false;
            GameData.towerSprites[towerIdx].frameIndex = 0;
        }
    }

    /**
     * Picks the first visible enemy in array order whose distance lies strictly between minRange
     * and maxRange; after a match the !found test skips the rest. dx 3 and dy 4 give 20480, which
     * passes a level max range of 6 but not 5.
     */
    private boolean findTarget(Sprite sprite) {
        boolean found = false;

        for(int i = 0; i < GameData.enemies.length; ++i) {
            if (GameData.enemyVisible[i] && !found) {
                int dx = TowerGameCanvas.cellCenterX(sprite.posX) - TowerGameCanvas.cellCenterX(GameData.enemies[i].posX);
                int dy = TowerGameCanvas.cellCenterY(sprite.posY) - TowerGameCanvas.cellCenterY(GameData.enemies[i].posY);
                int distance;
                if ((distance = (int)(Math.sqrt(dx * dx + dy * dy) * 4096.0D)) < this.maxRange && distance > this.minRange) {
                    this.setTarget(GameData.enemies[i], i, GameData.enemyTypes[i]);
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * Draws f64Image four times around the cell centre to build one image twice its size in each
     * direction. A 16 by 16 image fills 32 by 32.
     */
    public final void drawRange(Graphics g, int idx) {
        int col = GameData.towerCells[idx][0];
        int row = GameData.towerCells[idx][1];
        int x = TowerGameCanvas.cellCenterX(col) - Camera.getCameraX();
        int y = TowerGameCanvas.cellCenterY(row) - Camera.getCameraY();
        g.setClip(x - TowerGameCanvas.f64Image.getWidth(), y - TowerGameCanvas.f64Image.getHeight(), TowerGameCanvas.f64Image.getWidth() * 2, TowerGameCanvas.f64Image.getHeight() * 2);
        // The image is drawn as is at top left, mirrored at top right, flipped vertically at
        // bottom left and turned half round at bottom right.
        g.drawImage(TowerGameCanvas.f64Image, x - TowerGameCanvas.f64Image.getWidth(), y - TowerGameCanvas.f64Image.getHeight(), 20);
        g.drawRegion(TowerGameCanvas.f64Image, 0, 0, TowerGameCanvas.f64Image.getWidth(), TowerGameCanvas.f64Image.getHeight(), TRANS_MIRROR, x, y - TowerGameCanvas.f64Image.getHeight(), 20);
        g.drawRegion(TowerGameCanvas.f64Image, 0, 0, TowerGameCanvas.f64Image.getWidth(), TowerGameCanvas.f64Image.getHeight(), TRANS_MIRROR_ROT180, x - TowerGameCanvas.f64Image.getWidth(), y, 20);
        g.drawRegion(TowerGameCanvas.f64Image, 0, 0, TowerGameCanvas.f64Image.getWidth(), TowerGameCanvas.f64Image.getHeight(), TRANS_ROT180, x, y, 20);
    }
}
