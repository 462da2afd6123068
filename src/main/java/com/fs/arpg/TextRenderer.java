/*
 * Measures and draws strings, mostly by handing each glyph to BitmapFont and advancing x by its
 * width. On top of that sit several layouts: plain runs, runs centred on x 120, anchored runs,
 * runs shadowed by four diagonal copies, text wrapped to a width, and paged text with a scroll
 * bar. A lazily created singleton holds the state: line height, digitOffset, the pageCount left by
 * drawScrollableText, and the thumb image, which loadThumbImage must fill before a scroll bar with
 * several positions is drawn. The system font methods use the platform Font and wrap by its
 * metrics, while most bitmap wrapping steps lines by a fixed 16 pixels.
 */
package com.fs.arpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with the game's bitmap font or the small system font.
 * In the text, '{' and '}' switch the highlight colour on and off,
 * and '&' (and in some methods '|') starts a new line.
 */
public final class TextRenderer {
    /**
     * Shared small system font that drawSystemText and drawScrollableText use for char widths and
     * line height.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private char[] chars;
    /**
     * Start of glyph i's bytes in glyphData, parallel to chars.
     */
    private short[] glyphOffsets;
    private byte[] glyphData;
    private int charCount;
    private int lineHeight;
    int lineSpacing;
    private int glyphFlags;
    private int glyphRowBytes;     // bytes per glyph for chars above 127
    private int narrowGlyphBytes;  // bytes per glyph for chars up to 127
    private static TextRenderer instance;
    private boolean loaded;
    private int cellSpacing;

    /**
     * With shadowDy gives four diagonal one-pixel offsets where the shadow copies are drawn.
     */
    private int[] shadowDx = {1, 1, -1, -1};
    private int[] shadowDy = {1, -1, 1, -1};

    private int[] extraOffsets;

    /** Horizontal offset subtracted from the draw x in {@link #drawNumber}. Default 0. */
    int digitOffset;
    /**
     * Set only when drawScrollableText finds content taller than the visible lines; it keeps its
     * old value when the text fits.
     */
    int pageCount;
    private Image thumbImage;

    /**
     * Creates the instance on first use; later calls return the same one.
     */
    public static TextRenderer getInstance() {
        if(instance == null){
            instance = new TextRenderer();
        }
        return instance;
    }

    /**
     * 30 stays the height until loadFont reads one from the header.
     */
    private TextRenderer(){
        lineHeight = 30;
    }

    /**
     * Must run before drawScrollBarColored draws a bar, since that reads the image's height.
     */
    public final void loadThumbImage() {
        thumbImage = ImageCache.getInstance().loadImage((short) 57);
    }

    public final void release() {
    }

    /**
     * Adds 2 pixels of spacing, e.g. 32 with the constructor default.
     */
    public final int getLineHeight() {
        return lineHeight + 2;
    }

    /**
     * Reads a bitmap font: a header, then for each glyph its code point
     * followed by its bitmap bytes. Errors are ignored.
     */
    private void loadFont(String path) {
        // A read failure leaves the fields as far as they got; glyphData is assigned only after
        // the whole table is read.
        try {
            DataInputStream din = DrawUtil.openDataStream(path);
            charCount  = din.readShort(); // 0-1
            chars      = new char[charCount];
            glyphOffsets = new short[charCount];
            lineHeight = din.read();      // 2
            din.read();                   // 3: skipped
            glyphRowBytes = din.readShort(); // 4-5: glyph bytes for chars above 127
            digitOffset = din.read();             // 6: digit draw offset
            din.read();                   // 7: skipped
            narrowGlyphBytes = din.readShort(); // 8-9: glyph bytes for chars up to 127
            // Sized as if every glyph used the wide size, then trimmed below to the bytes actually
            // read, so narrow glyphs must not be larger than wide ones.
            byte[] tmpData = new byte[charCount * glyphRowBytes];
            din.readInt();                   // 10-13: skipped

            // Offsets are shorts, so they are only valid while the table stays under 32768 bytes.
            short totalWritten = 0;
            for (int i = 0; i < charCount; i++) {
                char ch = (char) din.readShort(); // codepoint
                chars[i] = ch;

                // E.g. with 24 wide and 8 narrow bytes, an 'A' followed by a wide char get offsets
                // 0 and 8.
                int rowBytes = isWideChar(ch) ? glyphRowBytes : narrowGlyphBytes;
                din.readFully(tmpData, totalWritten, rowBytes);

                glyphOffsets[i] = totalWritten;
                totalWritten += rowBytes;
            }
            try { din.close(); } catch (Exception e) { }

            glyphData = new byte[totalWritten];
            System.arraycopy(tmpData, 0, glyphData, 0, totalWritten);
        } catch (Exception e) {
        }
    }

    private static boolean isWideChar(char ch) {
        return ch > 127;
    }

    /**
     * Braces switch between the fixed highlight colour and baseColor but still advance x by their
     * own width, so tags leave a gap; colour is set per drawn char.
     */
    public final void drawText(Graphics g, char[] text, int start, int count, int x, int y, int baseColor) {
        g.setColor(baseColor);
        int color = baseColor;
        int end = start + count;
        for(int i = start; i < end; ++i) {
            char ch = text[i];
            if(ch == '{') {
                color = 16267311;
                x += charWidth(ch);
            } else if(ch == '}') {
                color = baseColor;
                x += charWidth(ch);
            } else {
                g.setColor(color);
                drawChar(g, ch, x, y);
                x += charWidth(ch);
            }
        }
    }

    /**
     * Draws count chars from start with no tag handling, using the width BitmapFont.drawChar
     * returns; the colour is whatever g already has, which drawShadowedText relies on.
     */
    public static void drawText(Graphics g, char[] text, int start, int count, int x, int y) {
        Platform.textDrawCount++;
        int end = start + count;
        for (int pos = start; pos < end; pos++) {
            x += BitmapFont.drawChar(g, text[pos], x, y);
        }
    }

    public final void drawTextAt(Graphics g, char[] text, int x, int y) {
        drawText(g, text, 0, text.length, x, y);
    }

    /**
     * Centres on x 120, e.g. a 60-pixel run starts at 90; tag characters count towards the width.
     */
    public final void drawCenteredText(Graphics g, char[] text, int len, int y) {
        drawText(g, text, 0, len, 120 - (textWidthRange(text, 0, len) >> 1), y);
    }

    public final void drawCenteredLine(Graphics g, char[] text, int y) {
        int w = textWidthRange(text, 0, text.length);
        drawText(g, text, 0, text.length, 120 - (w >> 1), y);
    }

    /**
     * Skips tags, breaks on '&' or '|', and wraps as soon as the next char would pass areaWidth,
     * with none of drawWrappedText's space or short-text rules. Returns 16 per line, so empty text
     * gives 16.
     */
    public final int measureWrappedHeight(char[] text, int areaWidth) {
        int lineW = 0;
        int h = 0;
        for (int i = 0; i < text.length; i++) {
            char c = text[i];
            if (c == '&' || c == '|') {
                lineW = 0;
                h += 16;
            } else if (c == '{' || c == '}') {
                // skip color tags
            } else {
                int cw = charWidth(c);
                if (lineW + cw > areaWidth) {
                    lineW = 0;
                    h += 16;
                }
                lineW += cw;
            }
        }
        return h + 16;
    }

    /**
     * The wrap edge sits 10 pixels past areaWidth, and a space wraps earlier,
     * BitmapFont.wrapMargin before that edge. Text under 10 chars never wraps by width. A wrapping
     * space takes no width on the new line. Returns the height used, e.g. 16 for one line.
     */
    public static int drawWrappedText(Graphics g, char[] text, int x, int y, int areaWidth) {
        Platform.textDrawCount++;
        int xx = x;
        int yy = y;
        int len = text.length;
        int marginWidth = BitmapFont.wrapMargin;
        int rightEdge = x + areaWidth + 10;
        int spaceEdge = rightEdge - marginWidth;
        for (int i = 0; i < len; i++) {
            char c = text[i];
            if (c != '&' && c != '|') {
                int w = charWidth(c);
                int newX = xx + w;
                if ((newX > rightEdge || (c == ' ' && newX > spaceEdge)) && len >= 10) {
                    xx = x;
                    yy += 16;
                    newX = (c == ' ') ? x : x + w;
                }
                drawChar(g, c, xx, yy);
                xx = newX;
            } else {
                xx = x;
                yy += 16;
            }
        }
        return yy + 16 - y;
    }

    /**
     * Wraps when the next char would pass w and breaks on '&' or '|'; braces are drawn as ordinary
     * chars. Returns the height used, one font height for a single line.
     */
    public static int drawSystemText(Graphics g, char[] text, int x, int y, int w) {
        int lineW = 0;
        int drawX = x;
        int yy = y;
        int pos = 0;
        while(true) {
            if (pos >= text.length) {
                return yy + font.getHeight() - y;
            }
            char c = text[pos];
            if (c != '&' && c != '|') {
                int cw = font.charWidth(c);
                if (lineW + cw > w) {
                    lineW = 0;
                    yy += font.getHeight();
                    drawX = x;
                }
                g.drawChar(c, drawX, yy, 0);
                lineW += cw;
                drawX += cw;
                ++pos;
            } else {
                lineW = 0;
                drawX = x;
                yy += font.getHeight();
                pos++;
            }
        }
    }

    /**
     * Clips to the whole lines that fit in h and starts drawing at y = scrollOffset, wrapping at a
     * fixed 200 pixels. After restoring a full 240 by 320 clip it returns the content height and,
     * when that exceeds the visible lines, sets pageCount and draws a scroll bar at x 220.
     */
    public final int drawScrollableText(Graphics g, char[] text, int x, int y, int h, int scrollOffset, boolean showScroll) {
        int lineW = 0;
        int drawX = x;
        int yy = scrollOffset;
        int pos = 0;
        int visibleLines = h / font.getHeight();
        int extent = visibleLines * font.getHeight();
        g.setClip(0, y, 240, extent);
        while(true) {
            if (pos < text.length) {
                char c = text[pos];
                if (c != '&' && c != '|') {
                    int cw = font.charWidth(c);
                    if (lineW + cw > 200) {
                        lineW = 0;
                        yy += font.getHeight();
                        drawX = x;
                    }
                    g.setColor(6970711);
                    g.drawChar(c, drawX, yy, 0);
                    lineW += cw;
                    drawX += cw;
                    ++pos;
                    continue;
                }
                lineW = 0;
                drawX = x;
                yy += font.getHeight();
                ++pos;
                continue;
            }
            g.setClip(0, 0, 240, 320);
            extent = yy + font.getHeight() - scrollOffset;
            if (extent > visibleLines * font.getHeight()) {
                // E.g. font height 15, 4 visible lines (60) and extent 100: (100 - 60) / 15 + 1 =
                // 3; 3 * 15 = 45 is not below 40, so pageCount stays 3.
                pageCount = (extent - visibleLines * font.getHeight()) / font.getHeight() + 1;
                if (pageCount * font.getHeight() < extent - font.getHeight() * visibleLines) {
                    ++pageCount;
                }
                // Position counts whole lines between y and scrollOffset, e.g. y 100, scrollOffset
                // 70 and height 15 give position 2.
                drawScrollBar(g, 220, y + 10, visibleLines * font.getHeight() - 20, (y - scrollOffset) / font.getHeight(), pageCount);
            }
            return extent;
        }
    }

    public final void drawScrollBar(Graphics g, int x, int y, int height, int position, int count) {
        drawScrollBarColored(g, x, y, height, position, count, 4214630);
    }

    /**
     * Draws nothing for fewer than two positions. A 7-wide track lies between two 7-pixel arrow
     * triangles, and the thumb moves linearly from the top at position 0 to the bottom at count -
     * 1. E.g. height 100 gives trackHeight 82, and with a 10-pixel thumb and count 5, position 2
     * puts the thumb 1 + 70 * 2 / 4 = 36 pixels below trackY.
     */
    public final void drawScrollBarColored(Graphics g, int x, int y, int height, int position, int count, int color) {
        if (count > 1) {
            int trackY = y + 7 + 2;
            int trackHeight = height - 14 - 4;
            int thumbX = x + 3;
            int thumbY = trackY + 1 + (trackHeight - thumbImage.getHeight() - 2) * position / (count - 1);
            int[] arrows = new int[]{thumbX, y, x, y + 7, x + 7, y + 7, thumbX, y + height - 2, x, y - 7 + height, x + 7, y - 7 + height};
            g.setColor(color);
            g.fillRect(x, trackY, 7, trackHeight);
            DrawUtil.drawTriangle(g, arrows[0], arrows[1], arrows[2], arrows[3], arrows[4], arrows[5]);
            DrawUtil.drawTriangle(g, arrows[6], arrows[7], arrows[8], arrows[9], arrows[10], arrows[11]);
            g.drawImage(thumbImage, thumbX, thumbY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * setColor comes first because the static drawText keeps g's colour; the four shadow copies go
     * under, the text goes on top.
     */
    final void drawShadowedText(Graphics g, char[] text, int x, int y, int textColor, int shadowColor) {
        int count = shadowDx.length;
        g.setColor(shadowColor);
        for (int i = 0; i < count; i++) {
            drawText(g, text, 0, text.length, x + shadowDx[i], y + shadowDy[i]);
        }
        g.setColor(textColor);
        drawText(g, text, 0, text.length, x, y);
    }

    /**
     * Per-char version used by the shadowed paths of drawFormattedText and drawWrappedColored.
     */
    private void drawShadowedChar(Graphics g, char c, int x, int y, int textColor, int shadowColor) {
        int count = shadowDx.length;
        g.setColor(shadowColor);
        for (int i = 0; i < count; i++) {
            drawChar(g, c, x + shadowDx[i], y + shadowDy[i]);
        }
        g.setColor(textColor);
        drawChar(g, c, x, y);
    }

    public static void drawChar(Graphics g, char c, int x, int y) {
        BitmapFont.drawChar(g, c, x, y);
    }

    public static int charWidth(char c) {
        return BitmapFont.charWidth(c);
    }

    /**
     * Only the five listed combinations move the text; any other anchor, LEFT | TOP included,
     * draws at x, y unchanged. BOTTOM lifts by a fixed 16 pixels.
     */
    public final void drawAlignedText(Graphics g, char[] text, int x, int y, int anchor) {
        int totalWidth = textWidthRange(text, 0, text.length);
        // Anchor bits: 1=HCENTER, 4=LEFT, 8=RIGHT, 16=TOP, 32=BOTTOM
        switch (anchor) {
            case Graphics.HCENTER | Graphics.TOP:
                x -= totalWidth >> 1;
                break;
            case Graphics.RIGHT | Graphics.TOP:
                x -= totalWidth;
                break;
            case Graphics.HCENTER | Graphics.BOTTOM:
                x -= totalWidth >> 1;
                y -= 16;
                break;
            case Graphics.LEFT | Graphics.BOTTOM:
                y -= 16;
                break;
            case Graphics.RIGHT | Graphics.BOTTOM:
                y -= 16;
                x -= totalWidth;
                break;
        }
        drawText(g, text, 0, text.length, x, y);
    }

    /**
     * Shadowed at a fixed x of 4 with fixed colours.
     */
    public final void drawTitleText(Graphics g, String title, int y) {
        char[] chars = title.toCharArray();
        drawShadowedText(g, chars, 4, y, 16777215, 5439666);
    }

    /**
     * Same anchoring as drawAlignedText, starting from a String.
     */
    public final void drawAlignedString(Graphics g, String s, int x, int y, int anchor) {
        char[] chars = s.toCharArray();
        int totalWidth = textWidthRange(chars, 0, chars.length);
        // Anchor bits: 1=HCENTER, 4=LEFT, 8=RIGHT, 16=TOP, 32=BOTTOM
        switch (anchor) {
            case Graphics.HCENTER | Graphics.TOP:
                x -= totalWidth >> 1;
                break;
            case Graphics.RIGHT | Graphics.TOP:
                x -= totalWidth;
                break;
            case Graphics.HCENTER | Graphics.BOTTOM:
                x -= totalWidth >> 1;
                y -= 16;
                break;
            case Graphics.LEFT | Graphics.BOTTOM:
                y -= 16;
                break;
            case Graphics.RIGHT | Graphics.BOTTOM:
                y -= 16;
                x -= totalWidth;
                break;
        }
        drawText(g, chars, 0, chars.length, x, y);
    }

    public static int stringWidth(String s) {
        return BitmapFont.stringWidth(s);
    }

    public final int textWidth(char[] text) {
        return textWidthRange(text, 0, text.length);
    }

    /**
     * Sums BitmapFont widths over len chars, tag characters included.
     */
    public static int textWidthRange(char[] text, int start, int len) {
        int w = 0;
        int end = start + len;
        for (int i = start; i < end; i++) {
            w += charWidth(text[i]);
        }
        return w;
    }

    /**
     * Draws right to left from the last digit's slot: x first moves right 6 per digit less
     * digitOffset, then back 6 per digit. E.g. 123 at x 10 with offset 0 draws 3 at 28, 2 at 22
     * and 1 at 16.
     */
    public final void drawNumber(Graphics g, int num, int x, int y) {
        int digits = DrawUtil.digitCount(num);
        x += digits * 6;
        x -= digitOffset;
        if (num == 0) {
            drawChar(g, '0', x, y);
            return;
        }
        while (num != 0) {
            drawChar(g, (char) ('0' + num % 10), x, y);
            num /= 10;
            x -= 6;
        }
    }

    /**
     * Draws from charIndex through charIndex + maxChars inclusive, lines starting at x 20 and
     * wrapping at the 240 width, with '&' as the only explicit break. Each char's width includes
     * extraSpacing, and a negative shadowColor turns shadows off. Returns where drawing stopped so
     * a caller can resume from there: at a '$', at the first char past maxHeight, or at the end.
     */
    public final int drawFormattedText(Graphics g, char[] textBuf, int charIndex, int maxChars, int maxHeight, int top, int color, int highlightColor, int shadowColor, int extraSpacing) {
        int x = 20;
        int y = top;
        int curColor = color;
        // Start in highlight colour if the text before charIndex left a '{' open
        for (int j = charIndex; j >= 0; j--) {
            int ch = textBuf[j];
            if (ch == '{') {
                curColor = highlightColor;
                break;
            }
            if (ch == '}') {
                break;
            }
        }
        int screenW = 240;
        g.setColor(color);
        int last = charIndex + maxChars;
        int rightEdge = screenW - BitmapFont.wrapMargin;
        int bufLen = textBuf.length;
        int i = charIndex;
        while (i <= last) {
            if (i >= bufLen) return i;
            int ch = textBuf[i];
            if (ch == '&') {
                y += 16; x = 20;
            } else if (ch == '{') {
                curColor = highlightColor;
            } else if (ch == '}') {
                curColor = color;
            } else if (ch == '$') {
                return i;
            } else {
                g.setColor(curColor);
                int w = charWidth((char)ch) + extraSpacing;
                int nx = x + w;
                if (nx > screenW || (ch == ' ' && nx > rightEdge)) {
                    y += 16; x = 20;
                    nx = (ch == ' ') ? 20 : 20 + w;
                }
                // Checked after wrapping, so a char that would start a line below top + maxHeight
                // is not drawn and its index is returned.
                if (y - top > maxHeight) return i;
                if (shadowColor < 0) {
                    BitmapFont.drawChar(g, (char)ch, x, y);
                } else {
                    drawShadowedChar(g, (char)ch, x, y, curColor, shadowColor);
                }
                x = nx;
            }
            i++;
        }
        return i;
    }

    /**
     * Uses drawWrappedText's wrapping rules together with colour tags and an optional shadow;
     * returns yy - y, so one line gives 0 where drawWrappedText gives 16.
     */
    public final int drawWrappedColored(Graphics g, char[] text, int areaWidth, int x, int y, int baseColor, int highlightColor, int shadowColor) {
        int color = baseColor;
        int xx = x;
        int yy = y;
        g.setColor(baseColor);
        int len = text.length;
        int rightEdge = x + areaWidth + 10;
        int spaceEdge = rightEdge - BitmapFont.wrapMargin;
        for (int i = 0; i < len; i++) {
            char c = text[i];
            if (c == '&') {
                yy += 16;
                xx = x;
            } else if (c == '{') {
                color = highlightColor;
            } else if (c == '}') {
                color = baseColor;
            } else {
                g.setColor(color);
                int w = charWidth(c);
                int newX = xx + w;
                if ((newX > rightEdge || (c == ' ' && newX > spaceEdge)) && len >= 10) {
                    yy += 16;
                    xx = x;
                    newX = (c == ' ') ? x : x + w;
                }
                if (shadowColor < 0) {
                    drawChar(g, c, xx, yy);
                } else {
                    drawShadowedChar(g, c, xx, yy, color, shadowColor);
                }
                xx = newX;
            }
        }
        return yy - y;
    }
}
