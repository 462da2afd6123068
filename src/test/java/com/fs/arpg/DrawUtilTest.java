/*
 * Checks DrawUtil and TextRenderer by drawing into small off-screen images and reading their
 * pixels back. The draw helper puts a red-then-blue 2x1 image onto a white 2x2 target with a given
 * transform and returns the four pixels row by row. So index 0 is the top-left pixel and index 1
 * the top-right one. The device must be started first, so the @BeforeClass hook starts it before
 * any Image is made.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawUtilTest {
    /**
     * Opaque ARGB colours, so they compare equal to what getRGB returns for opaque pixels.
     */
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;
    private static final int WHITE = 0xFFFFFFFF;

    @BeforeClass
    public static void host() {
        Host.device();
    }

    private static int[] draw(int transform) {
        Image target = Image.createImage(2, 2);
        Graphics g = target.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, 2, 2);
        Image source = Image.createRGBImage(new int[] {RED, BLUE}, 2, 1, false);
        // Anchor 20 is Graphics.TOP | LEFT (16 + 4), which pins the source's top-left corner to
        // (0, 0).
        DrawUtil.drawAligned(g, source, 0, 0, 2, 1, transform, 0, 0, 20);
        int[] rgb = new int[4];
        target.getRGB(rgb, 0, 2, 0, 0, 2, 2);
        return rgb;
    }

    @Test
    public void drawAlignedMirrorsAndRotatesThroughTheNokiaManipulations() {
        int[] plain = draw(0);
        assertEquals(RED, plain[0]);
        assertEquals(BLUE, plain[1]);
        // Transform 2 is MIDP's TRANS_MIRROR, which swaps the two pixels along the row.
        int[] mirrored = draw(2);
        assertEquals(BLUE, mirrored[0]);
        assertEquals(RED, mirrored[1]);
        // MIDP ROT90 (clockwise) is Nokia ROTATE_270: the left pixel comes to the top
        assertEquals(RED, draw(5)[0]);
        // MIDP ROT270 is Nokia ROTATE_90: the right pixel comes to the top
        assertEquals(BLUE, draw(6)[0]);
    }

    @Test
    public void drawPixels2DrawsTheArgbBlockKeepingTransparentPixels() {
        int[] pixels = new int[120 * 160];
        pixels[0] = RED;
        // Alpha zero, so this pixel must leave the white fill showing through.
        pixels[1] = 0x000000FF;
        Image target = Image.createImage(120, 160);
        Graphics g = target.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, 120, 160);
        DrawUtil.drawPixelBlock(g, pixels, 0, 0, 0, 120, 160);
        int[] rgb = new int[2];
        target.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals(RED, rgb[0]);
        assertEquals(WHITE, rgb[1]);
    }

    /**
     * The test expects a return of 4 for this call.
     */
    @Test
    public void formattedTextReturnsTheNextCharOnceTheCharBudgetIsSpent() {
        Graphics g = Image.createImage(240, 320).getGraphics();
        char[] text = "abcdefghij".toCharArray();
        assertEquals(4, TextRenderer.getInstance().drawFormattedText(g, text, 0, 3, 100, 0, 0, 0xFF0000, -1, 0));
    }
}
