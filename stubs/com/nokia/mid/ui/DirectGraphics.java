package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. Only the
 * flipped image drawing the game calls is here, done with MIDP 2.0's Graphics.drawRegion.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws the whole image at (x, y) mirrored by the flip bits of manipulation: 8192 left to
     * right, 16384 top to bottom, both together a half turn.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Rotation values in manipulation are ignored here; Nokia's DirectGraphics also rotates by
        // them.
        int transform = Sprite.TRANS_NONE;
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        if (flipH && flipV) {
            transform = Sprite.TRANS_ROT180;
        } else if (flipH) {
            transform = Sprite.TRANS_MIRROR;
        } else if (flipV) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
