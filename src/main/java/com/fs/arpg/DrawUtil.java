/*
 * Static helpers for a 240x320 screen: clipped and transformed image drawing through Nokia
 * DirectGraphics, centered text layout with BitmapFont, and loading of bundled resources. Every
 * resource loader goes through openResource. The encoded loaders share readBlock, which reads a
 * 2-byte length and passes padded 8-byte blocks to transformBlocks. drawClipped and drawAligned
 * reset the clip to the full 240x320 screen after drawing, so a clip the caller set before the
 * call does not survive it. replacePngData fills the shared CRC table the first time it runs.
 */
package com.fs.arpg;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    /**
     * Only used for its Class, which resolves resource paths in openResource.
     */
    private static DrawUtil instance = new DrawUtil();
    /**
     * CRC-32 lookup table for replacePngData; crcTableReady changes from 0 to 1 once the table has
     * been filled.
     */
    private static long[] crcTable = new long[256];
    private static int crcTableReady = 0;

    public static final void drawClipped(final Graphics graphics, final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height) {
        // Clips to the target rectangle and shifts the whole image so the point (srcX, srcY) lands
        // on (x, y). For example, srcX 32 and x 10 draw the image at x = -22.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        // Restores the full-screen clip; any clip the caller had set is lost.
        graphics.setClip(0, 0, 240, 320);
    }

    // Always draws a 120x160 block from offset 0 with scan length 120.
    public static void drawPixelBlock(final Graphics graphics, final int[] pixels, final int offset, final int x, final int y, final int width, final int height) {
        // Alpha is processed, so the top byte of each ARGB value blends with what is already
        // drawn.
        DirectUtils.getDirectGraphics(graphics).drawPixels(pixels, true, 0, 120, x, y, 120, 160, 0, DirectGraphics.TYPE_INT_8888_ARGB);
    }

    // White image whose alpha is taken from the blue channel of the visible pixels.
    public static Image toWhiteMask(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int length = rgb.length, i = 0; i < length; ++i) {
            final int alpha = rgb[i] >>> 24;
            final int blue = rgb[i] & 0xFF;
            // Fully transparent pixels stay as they are. Any other pixel becomes white, with its
            // alpha set to its blue value; for example, 0xFF2040C0 becomes 0xC0FFFFFF.
            if (alpha != 0) {
                rgb[i] = 0;
                rgb[i] = blue << 24 | 0xFFFFFF;
            }
        }
        // processAlpha is true, so the new alpha bytes are kept.
        return Image.createRGBImage(rgb, width, height, true);
    }

    // Draws a region of the image with a transform (0-7) at a Graphics anchor position.
    public static final void drawAligned(final Graphics graphics, final Image image, final int srcX, final int srcY, int width, int height, final int transform, int x, int y, final int anchor) {
        // Clamps the region to the image. For example, srcX 50 and width 20 on a 64-pixel-wide
        // image give overflowX 6, so width becomes 14.
        final int overflowX = srcX + width - image.getWidth();
        final int overflowY = srcY + height - image.getHeight();
        if (overflowX > 0) {
            width -= overflowX;
        }
        if (overflowY > 0) {
            height -= overflowY;
        }
        // Nothing is drawn when the region starts at or past the image edge, and the clip is left
        // untouched.
        if (width <= 0 || height <= 0) {
            return;
        }
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Anchors are sums of Graphics constants: 17 HCENTER|TOP, 24 RIGHT|TOP, 36 LEFT|BOTTOM, 33
        // HCENTER|BOTTOM, 40 RIGHT|BOTTOM, 20 LEFT|TOP. Each branch moves (x, y) to the top-left
        // corner of the drawn area and clips to its size. Any anchor value not listed sets no
        // clip.
        if (anchor == 17) {
            x -= width >> 1;
            graphics.setClip(x, y, width, height);
        } else if (anchor == 24) {
            if (transform == 2) {
                x -= width;
                graphics.setClip(x, y, width, height);
            } else if (transform == 5) {
                x -= height;
                graphics.setClip(x, y, height, width);
            } else {
                x -= width;
                graphics.setClip(x, y, width, height);
            }
        } else if (anchor == 36) {
            if (transform == 1) {
                y -= height;
                graphics.setClip(x, y, width, height);
            } else if (transform == 6) {
                y -= width;
                graphics.setClip(x, y, height, width);
            } else {
                // Here the region's bottom row lands on y itself rather than one row above it.
                y -= height - 1;
                graphics.setClip(x, y, width, height);
            }
        } else if (anchor == 33) {
            y -= height;
            x -= width >> 1;
            graphics.setClip(x, y, width, height);
        } else if (anchor == 40) {
            if (transform == 3) {
                x -= width;
                y -= height;
                graphics.setClip(x, y, width, height);
            } else if (transform == 7) {
                x -= height;
                y -= width;
                graphics.setClip(x, y, height, width);
            } else {
                x -= width;
                y -= height - 1;
                graphics.setClip(x, y, width, height);
            }
        } else if (anchor == 20 || anchor == 0) {
            // The test holds for every transform except 4, so only transform 4 gets the swapped
            // width and height here.
            if (transform == 0 || transform != 4) {
                graphics.setClip(x, y, width, height);
            } else {
                graphics.setClip(x, y, height, width);
            }
        }
        // Each transform draws the whole image with DirectGraphics flags, offset so the source
        // region's place in the transformed image meets the clip corner. For example, with
        // transform 2 (mirror), image width 64, srcX 10 and width 20 put the region 64-10-20 = 34
        // pixels from the left of the flipped image, so the image is drawn at x-34.
        if (transform == 2) {
            directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
        }
        if (transform == 1) {
            directGraphics.drawImage(image, x - srcX, y - (image.getHeight() - srcY - height), 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180);
        }
        if (transform == 6) {
            // After a quarter turn, source rows become columns, so srcY shifts x and the mirrored
            // srcX offset shifts y.
            directGraphics.drawImage(image, x - srcY, y - (image.getWidth() - srcX - width), 0, DirectGraphics.ROTATE_90);
        }
        if (transform == 5) {
            directGraphics.drawImage(image, x - (image.getHeight() - srcY - height), y - srcX, 0, DirectGraphics.ROTATE_270);
        }
        if (transform == 3) {
            directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - (image.getHeight() - srcY - height), 0, DirectGraphics.ROTATE_180);
        }
        if (transform == 0) {
            graphics.drawImage(image, x - srcX, y - srcY, 0);
        }
        if (transform == 4) {
            directGraphics.drawImage(image, x - srcY, y - srcX, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
        }
        if (transform == 7) {
            directGraphics.drawImage(image, x - (image.getHeight() - srcY - height), y - (image.getWidth() - srcX - width), 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
        }
        // Restores the full-screen clip.
        graphics.setClip(0, 0, 240, 320);
    }

    public static final void fillScreen(final Graphics graphics, final int color) {
        graphics.setColor(color);
        // Fills the fixed 240x320 screen size used throughout this class.
        graphics.fillRect(0, 0, 240, 320);
    }

    // Draws centered lines starting at y = 100; '&' ends a line, texts shorter than 10 chars never wrap.
    public static final void drawWrappedText(final Graphics graphics, final char[] text, int width) {
        int start = 0;
        final int length = text.length;
        char c = '\0';
        // This parses as (240 - width) >> 1 and centers a block of the given width; for example,
        // width 200 gives left 20.
        final int left = 240 - width >> 1;
        int y = 100;
        // Lines may run 10 pixels past the requested width. spaceLimit stops a space from being
        // added once the line is within BitmapFont.wrapMargin of that widened limit.
        width += 10;
        final int spaceLimit = width - BitmapFont.wrapMargin;
        while (start < length) {
            int end = start;
            int lineWidth;
            int nextWidth;
            // Extends the line one char at a time until '&', the widened width or the space limit
            // stops it. For texts shorter than 10 chars, only '&' or the end of the text stops it.
            for (lineWidth = 0; end < length && (c = text[end]) != '&'
                    && ((nextWidth = lineWidth + BitmapFont.charWidth(c)) <= width && (c != ' ' || nextWidth <= spaceLimit) || length < 10); lineWidth = nextWidth, end++) {
            }
            // Centers the line within the widened width. For example, width 200 (210 after
            // widening) and a 100-pixel line give x = 20 + 55 = 75.
            int x = left + (width - lineWidth >> 1);
            for (; start < end; start++) {
                c = text[start];
                // drawChar returns the advance for the char, which moves x along.
                x += BitmapFont.drawChar(graphics, c, x, y);
            }
            y += 16;
            start = end;
            // c still holds '&' only when this pass drew nothing, because otherwise the drawing
            // loop overwrote c with the last char drawn; in that case the '&' is stepped over
            // here.
            if (c == '&') {
                ++start;
            }
        }
    }

    /**
     * Decodes a whole resource with readBlock in mixHigh mode. Every exception, including one from
     * a missing resource or short data, is turned into null.
     */
    public static byte[] loadEncrypted(final String path) {
        InputStream in = null;
        try {
            return readBlock(in = openResource(path), true);
        } catch (Exception ex) {
            return null;
        } finally {
            // in can be null here; the exception that causes is ignored.
            try { in.close(); } catch (Exception e) { }
        }
    }

    /**
     * Treats data as 8-byte blocks of two big-endian ints. One int is XORed into the other
     * (mixHigh picks which), then each is XORed with its own fixed constant. A length that is not
     * a multiple of 8 fails on the last partial block; the exception is swallowed and the
     * remaining output bytes stay zero, which is why readBlock pads first.
     */
    private static byte[] transformBlocks(final byte[] data, final boolean mixHigh) {
        final byte[] result = new byte[data.length];
        try {
            final byte[] word = new byte[4];
            int high;
            int low;
            int outHigh;
            int outLow;
            for (int i = 0; i < data.length; i += 8) {
                high = readInt(data, i);
                low = readInt(data, i + 4);
                if (mixHigh) {
                    high ^= low;
                } else {
                    low ^= high;
                }
                outHigh = (high ^ 0x76F74372);
                outLow = (low ^ 0x1244FD19);
                writeInt(outHigh, word);
                System.arraycopy(word, 0, result, i, 4);
                writeInt(outLow, word);
                System.arraycopy(word, 0, result, i + 4, 4);
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Writes the int big-endian, the reverse of readInt, into a 4-byte scratch array that the
     * caller copies out.
     */
    private static void writeInt(final int value, final byte[] bytes) {
        bytes[0] = (byte) (value >> 24);
        bytes[1] = (byte) (value >> 16);
        bytes[2] = (byte) (value >> 8);
        bytes[3] = (byte) value;
    }

    private static int readInt(final byte[] bytes, final int offset) {
        return ((bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF));
    }

    // Reads a little-endian length, then the data padded to a multiple of 8 bytes.
    private static byte[] readBlock(final InputStream inputStream, final boolean mixHigh) throws IOException {
        // The length is two bytes, low byte first, so it ranges from 0 to 65535; for example,
        // bytes 0x0D 0x00 give 13.
        final int length = (inputStream.read() & 0xFF) | (inputStream.read() & 0xFF) << 8;
        byte[] buffer = new byte[length];
        // For example, length 13 leaves remainder 5, so 16 bytes are read; the 3 padding bytes are
        // decoded and then dropped by the copy below.
        final int remainder = length % 8;
        if (remainder != 0) {
            buffer = new byte[length + (8 - remainder)];
        }
        // readFully throws EOFException if the stream ends before the padded length. Callers
        // either turn that into null or pass it on.
        new DataInputStream(inputStream).readFully(buffer);
        final byte[] decoded = transformBlocks(buffer, mixHigh);
        final byte[] result = new byte[length];
        System.arraycopy(decoded, 0, result, 0, length);
        return result;
    }

    // Returns the text only if the stored hash (first and last chars swapped) matches.
    public static String loadVerifiedText(final String path) {
        InputStream in = null;
        try {
            in = openResource(path);
            if (in == null) {
                return null;
            }
            // Skips a 2-byte header that comes before the length-prefixed block.
            in.skip(2L);
            final byte[] block = readBlock(in, false);
            final byte[] hash = new byte[32];
            // The 32 bytes after the block hold the stored hash text with its first and last chars
            // swapped; swapping them back restores it for the comparison.
            in.read(hash);
            final char[] charArray = new String(hash, "UTF-8").toCharArray();
            final char c = charArray[0];
            charArray[0] = charArray[charArray.length - 1];
            charArray[charArray.length - 1] = c;
            // Compares the restored text with md5Hex of the decoded bytes. A mismatch, like any
            // exception, yields null.
            return (new String(charArray).equals(Md5.getInstance().md5Hex(block))) ? new String(block, "UTF-8") : null;
        } catch (Exception ex) {
            return null;
        } finally {
            try { in.close(); } catch (Exception e) { }
        }
    }

    public static byte[] decryptBytes(final byte[] data) throws IOException {
        // Reads the block from memory with no header and no hash check.
        return readBlock(new DataInputStream(new ByteArrayInputStream(data)), false);
    }

    public static byte[] decryptWithHeader(final byte[] data) throws IOException {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // Discards the leading 2-byte header.
        in.readShort();
        return readBlock(in, false);
    }

    // Replaces the PLTE chunk data of a PNG and recomputes the chunk CRC.
    public static Image replacePngData(final byte[] data, final byte[] palette) {
        final byte[] png = new byte[data.length];
        System.arraycopy(data, 0, png, 0, data.length);
        int paletteStart = 0;
        int paletteLength = 0;
        // Finds the chunk type bytes. The 4 bytes before them are the chunk's big-endian data
        // length, as in the PNG chunk layout.
        for (int i = 0; i < png.length; ++i) {
            if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84 && png[i + 3] == 69) {
                paletteStart = i + 4;
                paletteLength = ((png[i - 4] & 0xFF) << 24 | (png[i - 4 + 1] & 0xFF) << 16 | (png[i - 4 + 2] & 0xFF) << 8 | (png[i - 4 + 3] & 0xFF));
                break;
            }
        }
        // palette must supply at least paletteLength bytes. Only the copy is overwritten, so data
        // itself is unchanged.
        for (int j = paletteStart; j < paletteStart + paletteLength; ++j) {
            png[j] = palette[j - paletteStart];
        }
        // The CRC covers the 4 type bytes plus the data, so the copy starts 4 bytes before
        // paletteStart.
        final byte[] chunk = new byte[paletteLength + 4];
        for (int k = 0; k < paletteLength + 4; ++k) {
            chunk[k] = png[paletteStart - 4 + k];
        }
        final int length = chunk.length;
        // On first use, builds the standard reflected CRC-32 table (polynomial 0xEDB88320) that
        // PNG chunk CRCs use.
        if (crcTableReady == 0) {
            for (int i = 0; i < 256; ++i) {
                long value = i;
                for (int j = 0; j < 8; ++j) {
                    if ((int) (value & 1L) != 0) {
                        value = 0xEDB88320L ^ value >> 1;
                    } else {
                        value >>= 1;
                    }
                }
                crcTable[i] = value;
            }
            crcTableReady = 1;
        }
        long crc = 0xFFFFFFFFL;
        for (int i = 0; i < length; ++i) {
            // The byte is sign-extended in the XOR, but the mask keeps only the low 8 bits, and
            // those match the unsigned byte.
            crc = crcTable[(int) (crc ^ chunk[i]) & 0xFF] ^ crc >> 8;
        }
        final long finalCrc = crc ^ 0xFFFFFFFFL;
        // The CRC sits right after the chunk data and is written big-endian.
        final int crcPos = paletteStart + paletteLength;
        png[crcPos] = (byte) ((finalCrc & ~0xFFFFFFL) >> 24);
        png[crcPos + 1] = (byte) ((finalCrc & 0xFF0000L) >> 16);
        png[crcPos + 2] = (byte) ((finalCrc & 0xFF00L) >> 8);
        png[crcPos + 3] = (byte) (finalCrc & 0xFFL);
        // createImage throws if the patched bytes do not form a decodable image.
        return Image.createImage(png, 0, png.length);
    }

    public static byte[] loadResource(final String path) {
        try {
            final InputStream in = openResource(path);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[10240];
            // Reads in 10 KB chunks until the end of the stream. Any exception, including one from
            // a missing resource, returns null.
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
            }
            final byte[] bytes = out.toByteArray();
            in.close();
            return bytes;
        } catch (Exception ex) {
            return null;
        }
    }

    public static DataInputStream openDataStream(final String path) {
        // The caller owns the returned stream and must close it.
        return new DataInputStream(openResource(path));
    }

    private static InputStream openResource(final String path) {
        // A path starting with '/' resolves from the root of the application's resources; a
        // missing resource gives null.
        return DrawUtil.instance.getClass().getResourceAsStream(path);
    }

    public static String[] split(final String str, final char separator) {
        if (str == null) {
            return null;
        }
        final char[] chars;
        if ((chars = str.toCharArray()).length == 0) {
            return null;
        }
        // The piece count is the number of separators, plus one when the string does not end in a
        // separator. For example, "a,b,c" gives 3, "a,b," gives 2 with no trailing empty piece,
        // and ",a" gives 2 with an empty first piece.
        int count = 0;
        int prev = -1;
        for (int i = 0; i < chars.length; ++i) {
            if (separator == chars[i]) {
                ++count;
            }
        }
        if (chars[chars.length - 1] != separator) {
            ++count;
        }
        if (count == 0) {
            return null;
        }
        final String[] parts = new String[count];
        for (int j = 0; j < parts.length; ++j) {
            // Each piece runs from after the previous separator to the next one and is trimmed;
            // the last piece takes the rest of the string.
            final int index = str.indexOf(separator, prev + 1);
            if (index == -1) {
                parts[j] = str.substring(prev + 1).trim();
            } else {
                parts[j] = str.substring(prev + 1, index).trim();
            }
            prev = index;
        }
        return parts;
    }

    /**
     * Counts decimal digits for non-negative values; for example, 4500 gives 4. Any negative value
     * gives 1.
     */
    public static int digitCount(final int value) {
        int digits;
        if (value < 10) {
            digits = 1;
        } else if (value < 100) {
            digits = 2;
        } else if (value < 1000) {
            digits = 3;
        } else if (value < 10000) {
            digits = 4;
        } else if (value < 100000) {
            digits = 5;
        } else if (value < 1000000) {
            digits = 6;
        } else if (value < 10000000) {
            digits = 7;
        } else if (value < 100000000) {
            digits = 8;
        } else if (value < 1000000000) {
            digits = 9;
        } else {
            digits = 10;
        }
        return digits;
    }

    public static void drawTriangle(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1, y1, x3, y3);
        graphics.drawLine(x2, y2, x3, y3);
    }

    /**
     * Replaces non-overlapping matches from left to right; for example, ("a-b-c", "-", "+") gives
     * "a+b+c". Text with no match comes back as an equal copy.
     */
    static String replaceAll(final String text, final String target, final String replacement) {
        final StringBuffer sb = new StringBuffer();
        int start = 0;
        int index = text.indexOf(target);
        final int targetLength = target.length();
        while (index != -1) {
            sb.append(text.substring(start, index));
            start = index + targetLength;
            index = text.indexOf(target, start);
            sb.append(replacement);
        }
        sb.append(text.substring(start, text.length()));
        return sb.toString();
    }
}
