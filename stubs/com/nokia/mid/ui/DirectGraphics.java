/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves.
 * Only the members the game calls, drawing through MIDP 2.0 Graphics: Nokia rotates
 * counter-clockwise and then flips, which is MIDP's mirror-then-clockwise transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_INT_8888_ARGB = 8888;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        int transform;
        switch (manipulation & ~FLIP_HORIZONTAL) {
            case ROTATE_90:
                transform = flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
                break;
            case ROTATE_180:
                transform = flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
                break;
            case ROTATE_270:
                transform = flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
                break;
            default:
                transform = flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * This stub ignores manipulation and format: it always draws the pixels as ARGB and unrotated,
     * while Nokia's drawPixels applies the manipulation.
     */
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] region = new int[width * height];
        for (int row = 0; row < height; row++) {
            System.arraycopy(pixels, offset + row * scanlength, region, row * width, width);
        }
        graphics.drawImage(Image.createRGBImage(region, width, height, transparency), x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
