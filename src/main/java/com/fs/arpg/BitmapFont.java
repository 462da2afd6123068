package com.fs.arpg;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Monochrome bitmap font renderer. Loads glyph widths and pixel bitmaps
 * from {@code /font.bin}, pre-computes the total string width "nhung",
 * and draws pixel-by-pixel via {@code Graphics.drawLine}.
 */
public final class BitmapFont {
    
	/**
	 * Lưu các bảng glyph thời gian thực hiện.
	 */
    private static byte[][] glyphBitmaps;
    /**
     * Lưu các bảng chiều rộng ký tự.
     */
    private static int[] glyphWidths;
    /**
     * Offset trong planar bitmap array cho mỗi ký tự.
     */
    private static int[] glyphOffsets;
    /**
     * Bản đồ mã UTF-16 -> index vào bảng.
     */
    private static Hashtable glyphIndexByChar;
    /**
     * Cờ trạng thái (không được dùng trong lớp này).
     */
    private static boolean fontLoaded;
    /**
     * Lưu trữ độ cao chung của mọi ký tự.
     */
    private static byte glyphHeight;
    /**
     * Độ rộng của chuỗi "nhung".
     */
    public static int wrapMargin;

    static {
        // The class's static initialiser runs once, so this loads the font tables a single time
        // and skips loading if the bitmaps are already present.
        if (glyphBitmaps == null) {
            glyphIndexByChar = new Hashtable();
            // Resource layout: a UTF string of the covered characters, one height byte, one width
            // byte per character, then the bit-packed pixel rows.
            DataInputStream stream = new DataInputStream(BitmapFont.class.getResourceAsStream("/font.bin"));
            try {
                String fontChars = stream.readUTF();
                byte height = glyphHeight = stream.readByte();
                int charCount;
                glyphWidths = new int[charCount = fontChars.length()];
                glyphOffsets = new int[charCount];
                int offset = 0;
                for (int index = 0; index < charCount; index++) {
                    glyphWidths[index] = stream.readByte();
                    // All glyphs sit side by side in one wide strip, and each offset is a glyph's
                    // first column. Widths 3, 5 and 4 give offsets 0, 3 and 8, and a strip 12
                    // columns wide.
                    glyphOffsets[index] = offset;
                    offset += glyphWidths[index];
                    // If a character appears twice in the list, the later index replaces the
                    // earlier one in the map, but the earlier glyph still takes up columns in the
                    // strip.
                    glyphIndexByChar.put(new Integer(fontChars.charAt(index)), new Integer(index));
                }
                // There is one array per pixel row, and each row spans every glyph in the strip.
                glyphBitmaps = new byte[height][offset];
                // Starting at 7 makes the first increment reach 8, so a byte is read before the
                // first pixel.
                int bitCounter = 7;
                byte packed = 0;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < offset; col++) {
                        // Bits are packed least significant first and run on across row ends with
                        // no padding. A 12-column strip with height 2 uses 24 bits, which is 3
                        // bytes.
                        if (++bitCounter >= 8) {
                            bitCounter = 0;
                            packed = stream.readByte();
                        }
                        if ((packed & 1) != 0) {
                            glyphBitmaps[row][col] = 1;
                        }
                        // Only bit 0 is tested, and at most 7 shifts happen before a new byte is
                        // read, so sign extension of the byte never reaches a tested bit.
                        packed >>= 1;
                    }
                }
                stream.close();
                // This is measured only after the tables are filled. Characters missing from the
                // font add zero width.
                wrapMargin = stringWidth("nhung");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Tính toán tổng chiều rộng của chuỗi ký tự.
     * 
     * @param s Chuỗi ký tự.
     * @return Độ rộng của chuỗi (pixel).
     */
    public static short stringWidth(String s) {
        int width = 0;
        int length = s.length();
        for (int index = 0; index < length; index++) {
            Integer integer = new Integer(s.charAt(index));
            try {
                // A character that is not in the map makes get return null, and unboxing it
                // throws. The catch then makes that character add zero width.
                width += glyphWidths[((Integer)glyphIndexByChar.get(integer)).intValue()];
            } catch (Exception e) {
            }
        }
        // The total is cut to a short, so widths above 32767 wrap around.
        return (short)width;
    }

    /**
     * Tính toán độ rộng của ký tự.
     * 
     * @param c Ký tự
     * @return Kích thước độ rộng của ký tự.
     */
    public static int charWidth(char c) {
        try {
            return glyphWidths[((Integer)glyphIndexByChar.get(new Integer(c))).intValue()];
        } catch (Exception e) {
            // An unmapped character measures as zero, except these two, which measure as the
            // substitute strings that drawChar draws for them.
            return c == '是' ? stringWidth("Có") : c == '否' ? stringWidth("Không") : 0;
        }
    }

    /**
     * Vẽ một chuỗi ký tự theo căn chỉnh và kiểu hiển thị.
     * 
     * @param graphics Đối tượng đồ họa.
     * @param s Chuỗi ký tự.
     * @param x Tọa độ x.
     * @param y Tọa độ y.
     * @param align Căn chỉnh văn bản.
     * @param fillColor Màu tô.
     * @param shadowColor Màu bóng đổ.
     * @param style Kiểu hiển thị văn bản.
     */
    private static void drawStyledString(Graphics graphics, String s, int x, int y, int align, int fillColor, int shadowColor, byte style) {
        short width = stringWidth(s);
        // These are the Graphics anchor bits: 1 is HCENTER and 8 is RIGHT. With width 20, centring
        // moves the text 10 pixels left.
        int left = x - ((align & 1) != 0 ? width >> 1 : (align & 8) != 0 ? (int)width : 0);
        byte height = glyphHeight;
        // 2 is VCENTER, 32 is BOTTOM and 64 is BASELINE. BASELINE is treated like centring. With
        // height 12, BOTTOM moves the text up 12 and the other two move it up 6.
        int top = y - ((align & 2) != 0 ? height >> 1 : (align & 0x20) != 0 ? (int)height : (align & 0x40) != 0 ? height >> 1 : 0);
        // Styles 0 and 3 draw in the fill colour, 1 adds a shadow, and 2 uses the current colour.
        // Any other style draws nothing.
        switch(style) {
            case 0:
                drawStringInColor(graphics, s, left, top, fillColor);
                return;
            case 1:
                {
					int shadow = shadowColor;
					int fill = fillColor;
					int penY = top;
					int penX = left;
					String text = s;
					Graphics gfx = graphics;
					int length = text.length();
					// Every pixel changes the colour, so the caller's colour is saved here and put
					// back after the loop.
					int color = gfx.getColor();
					for(int charIndex = 0; charIndex < length; ++charIndex) {
						Integer integer = new Integer(text.charAt(charIndex));
						try {
							int glyphIndex = ((Integer)glyphIndexByChar.get(integer)).intValue();
							int glyphW = glyphWidths[glyphIndex];
							int glyphOff = glyphOffsets[glyphIndex];
							byte glyphH = glyphHeight;
							for(int row = 0; row < glyphH; ++row) {
								for(int col = 0; col < glyphW; ++col) {
									if(glyphBitmaps[row][col + glyphOff] != 0) {
										gfx.setColor(fill);
										gfx.drawLine(penX + col, penY + row, penX + col, penY + row);
										gfx.setColor(shadow);
										// This marks the pixels to the right of and below the
										// glyph pixel. Both are visited later in the scan, so a
										// glyph pixel there repaints the shadow with the fill
										// colour, and shadow stays only beside the glyph.
										gfx.drawLine(penX + col + 1, penY + row, penX + col, penY + row + 1);
									}
								}
							}
							// An unmapped character throws before this line, so it is printed and
							// given no advance.
							penX += glyphW;
						} catch(Exception e) {
							System.out.println(text);
							e.printStackTrace();
						}
					}
					gfx.setColor(color);
					return;
                }
            case 2:
                drawPlainText(graphics, s, left, top);
                return;
            case 3:
                drawStringInColor(graphics, s, left, top, fillColor);
                break;
            default:
                break;
        }
    }

    /**
     * Vẽ chuỗi ký tự có màu.
     * 
     * @param graphics Đối tượng đồ họa
     * @param s Chuỗi ký tự.
     * @param x Tọa độ x.
     * @param y Tọa độ y.
     * @param fillColor Màu của chuỗi.
     */
    private static void drawStringInColor(Graphics graphics, String s, int x, int y, int fillColor) {
        int savedColor = graphics.getColor();
        graphics.setColor(fillColor);
        drawPlainText(graphics, s, x, y);
        graphics.setColor(savedColor);
    }

    /**
     * Phương thức vẽ một ký tự.
     * 
     * @param graphics Đối tượng đồ họa.
     * @param c Ký tự.
     * @param x Tọa độ x.
     * @param y Tọa độ y.
     * @return return kích thước ký tự.
     */
    public static final int drawChar(Graphics graphics, char c, int x, int y) {
        Integer integer = new Integer(c);
        try {
            int glyphIndex = ((Integer)glyphIndexByChar.get(integer)).intValue();
            int glyphW = glyphWidths[glyphIndex];
            int glyphOff = glyphOffsets[glyphIndex];
            byte glyphH = glyphHeight;
            for(int row = 0; row < glyphH; ++row) {
                for(int col = 0; col < glyphW; ++col) {
                    if(glyphBitmaps[row][col + glyphOff] != 0) {
                        graphics.drawLine(x + col, y + row, x + col, y + row);
                    }
                }
            }
            // Returns the horizontal advance for the pen.
            return glyphW;
        } catch(Exception e) {
            // An unmapped character draws a substitute string in the current colour if one is
            // defined. It returns the matching width from charWidth, or 0 when nothing was drawn.
            String s = null;
            if(c == '是') {
                s = "Có";
            } else if(c == '否') {
                s = "Không";
            }
            if(s != null) {
                drawPlainText(graphics, s, x, y);
            }
            return charWidth(c);
        }
    }

    /**
     * Phương thức vẽ đoạn văn bản.
     * 
     * @param graphics Đối tượng đồ họa.
     * @param s Đối tượng chuỗi.
     * @param x Tọa độ x.
     * @param y Tọa độ y.
     */
    private static void drawPlainText(Graphics graphics, String s, int x, int y) {
        int penX = x;
        int length = s.length();
        for(int index = 0; index < length; ++index) {
            // Draws in whatever colour the Graphics object currently has.
            penX += drawChar(graphics, s.charAt(index), penX, y);
        }
    }

    /**
     * Vẽ một chuỗi ký tự với bóng đổ.
     * 
     * @param graphics Đối tượng đồ họa.
     * @param s Chuỗi ký tự.
     * @param x Tọa độ x.
     * @param y Tọa độ y.
     * @param mainColor Màu chính.
     * @param shadowColor Màu bóng đổ.
     */
    private static void drawShadowedString(Graphics graphics, String s, int x, int y, int mainColor, int shadowColor) {
        int penX = x;
        int length = s.length();
        int color = graphics.getColor();
        for(int charIndex = 0; charIndex < length; ++charIndex) {
            Integer integer = new Integer(s.charAt(charIndex));
            try {
                int glyphIndex = ((Integer)glyphIndexByChar.get(integer)).intValue();
                int glyphW = glyphWidths[glyphIndex];
                int glyphOff = glyphOffsets[glyphIndex];
                byte glyphH = glyphHeight;
                for(int row = 0; row < glyphH; ++row) {
                    for(int col = 0; col < glyphW; ++col) {
                        if(glyphBitmaps[row][col + glyphOff] != 0) {
                            graphics.setColor(mainColor);
                            graphics.drawLine(penX + col, y + row, penX + col, y + row);
                            graphics.setColor(shadowColor);
                            // This is the same shadow rule as in drawStyledString, but without
                            // alignment: x and y are the top-left corner.
                            graphics.drawLine(penX + col + 1, y + row, penX + col, y + row + 1);
                        }
                    }
                }
                penX += glyphW;
            } catch(Exception e) {
                System.out.println(s);
                e.printStackTrace();
            }
        }
        graphics.setColor(color);
    }
 
    private static final int alignOffsetX(int align, int width) {
        if((align & 1) != 0) {
            return width >> 1;
        }
        if((align & 8) != 0) {
            return width;
        }
            return 0;
    }

    private static final int alignOffsetY(int align, int height) {
        if ((align & 2) != 0) {
            return height >> 1;
        }
        if ((align & 32) != 0) {
            return height;
        }
        if ((align & 64) != 0) {
            return height >> 1;
        }
        return 0;
    }

    private static void drawArgbPixels(Graphics graphics, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        graphics.drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
    }

    private static int toOpaqueColor(int color) {
        // -16777216 is 0xFF000000. Only a colour whose alpha byte is zero is made fully opaque, so
        // 0x00FF0000 becomes 0xFFFF0000.
        if ((color & -16777216) == 0) {
            return -16777216 | color;
        }
        return color;
    }

    /**
     * Vẽ một chuỗi ký tự không có hiệu ứng.
     * 
     * @param graphics Đối tượng đồ họa.
     * @param s Chuỗi ký tự.
     * @param x Tọa độ x.
     * @param y Tọa độ y.
     * @param align Căn chỉnh.
     * @param fillColor Màu tô.
     */
    private static void drawStringNoEffect(Graphics graphics, String s, int x, int y, int align, int fillColor) {
        drawStyledString(graphics, s, x, y, align, fillColor, -1, (byte) 0);
    }

    /**
     * Vẽ một chuỗi ký tự với hiệu ứng bóng đổ.
     * 
     * @param graphics Đối tượng đồ họa.
     * @param s Chuỗi ký tự.
     * @param x Tọa độ x.
     * @param y Tọa độ y.
     * @param align Căn chỉnh.
     * @param fillColor Màu tô.
     * @param shadowColor Màu bóng đổ.
     */
    private static void drawStringWithEffect(Graphics graphics, String s, int x, int y, int align, int fillColor, int shadowColor) {
        // A shadow colour of -1 means no shadow, so opaque white cannot be used as a shadow.
        drawStyledString(graphics, s, x, y, align, fillColor, shadowColor, (byte) (shadowColor == -1 ? 0 : 1));
    }
}
