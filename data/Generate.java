// Writes the game's data files into src/main/resources, in the plainest form their readers accept.
// Run from the project root: java data/Generate.java
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Every run rebuilds the output whole. Most tables are TreeMaps, so packs, texts and items are
 * written in ascending key order regardless of the order they were added.
 */
public class Generate {
    static final Path OUT = Paths.get("src/main/resources");
    /**
     * These are XORed into the two words of every 8-byte block that block() writes. Every file
     * built through block depends on this pair.
     */
    static final int K1 = 0x76F74372, K2 = 0x1244FD19;

    /**
     * A record body written by a lambda. bytes() turns it into an array, which is how a nested
     * record's length is known before that length is written.
     */
    interface Body { void write(DataOutputStream out) throws IOException; }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        body.write(out);
        // Pushes anything still held in the stream into b before the copy.
        out.flush();
        return b.toByteArray();
    }

    static void save(String name, byte[] data) throws IOException {
        Path p = OUT.resolve(name);
        // Creates img/ and any other sub-directory as needed. An existing file is overwritten.
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /** DrawUtil.readBlock's cipher: LE length, then 8-byte blocks of two big-endian words. */
    static byte[] block(byte[] plain, boolean mixHigh) throws IOException {
        // Rounds up to a whole block. 0 bytes give 0 blocks, 13 bytes become 16, and 16 stay 16.
        // The extra bytes of p are zero.
        int padded = (plain.length + 7) / 8 * 8;
        byte[] p = new byte[padded];
        System.arraycopy(plain, 0, p, 0, plain.length);
        return bytes(out -> {
            // Writes two bytes, low first, of the unpadded length so the reader can drop the
            // padding. write keeps only the low 8 bits of each shift, so a length of 65536 or more
            // does not survive.
            out.write(plain.length & 0xFF);
            out.write(plain.length >> 8);
            for (int i = 0; i < padded; i += 8) {
                // Words are read from the zero-padded copy, so the last short block reads zeros
                // rather than running past the end of plain.
                int ph = word(p, i), pw = word(p, i + 4), ch, cw;
                // mixHigh picks which word is encrypted first and chained into the other. True
                // encrypts the second word and folds its cipher into the first; false does the
                // reverse. A reader must use the same mode as the writer. items.dat, npcdata.dat,
                // scenelv.dat and logo.png use true; the texts, logo.fs, info.fs and 1.link use
                // false.
                if (mixHigh) {
                    cw = pw ^ K2;
                    ch = ph ^ K1 ^ cw;
                } else {
                    ch = ph ^ K1;
                    cw = pw ^ K2 ^ ch;
                }
                out.writeInt(ch);
                out.writeInt(cw);
            }
        });
    }

    /**
     * Big-endian. Each byte is masked with 0xFF first, since a negative byte would otherwise
     * sign-extend and set every higher bit of the result.
     */
    static int word(byte[] b, int i) {
        return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
    }

    /** logo.fs / info.fs: 2 ignored bytes, block (false), 32 hex chars with first and last swapped. */
    static byte[] verified(String text) throws Exception {
        // The digest covers the plain UTF-8 text, not the encrypted block, so a reader can check
        // it only after decoding.
        byte[] plain = text.getBytes("UTF-8");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(plain)) {
            hex.append(String.format("%02x", b));
        }
        // 16 digest bytes give 32 lowercase hex chars. Swapping the ends turns "3f...a7" into
        // "7f...a3".
        char c = hex.charAt(0);
        hex.setCharAt(0, hex.charAt(31));
        hex.setCharAt(31, c);
        byte[] blk = block(plain, false);
        // Layout: 2 zero bytes, the block (2-byte length and padded cipher), then the 32 ASCII hex
        // chars. The hex chars are always the file's last 32 bytes.
        return bytes(out -> {
            out.writeShort(0);
            out.write(blk);
            out.write(hex.toString().getBytes("US-ASCII"));
        });
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        // BufferedImage rejects a zero size, so a 0 is raised to 1. fillRect with the original 0
        // then draws nothing, and the single pixel stays black.
        BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** ResourcePack: /X.idx = s2 count, {UTF name, s4 size, s4 (pack << 24 | offset)}; data in /X0.pkg. */
    static void pack(String prefix, Map<String, byte[]> entries) throws IOException {
        // The index is built first because writing it fills pkg. Each entry's offset is pkg's size
        // just before its data, so the data lies end to end in the map's iteration order.
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        byte[] idx = bytes(out -> {
            // The count is a short. Callers pass TreeMaps, so every pack lists its entries in
            // sorted key order.
            out.writeShort(entries.size());
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeInt(e.getValue().length);
                // This is the whole pack-and-offset word with pack 0, so an offset must stay below
                // 2^24 (16 MiB) or it would spill into the pack byte.
                out.writeInt(pkg.size());
                pkg.write(e.getValue());
            }
        });
        save(prefix + ".idx", idx);
        save(prefix + "0.pkg", pkg.toByteArray());
    }

    // ---- texts (/txt.dat keys as the code reads them) ----
    static final TreeMap<Integer, String> TEXTS = new TreeMap<>();
    /**
     * A repeated key replaces the earlier text. Keys are written as shorts.
     */
    static void text(int key, String s) { TEXTS.put(key, s); }
    static {
        text(4, "Đang tải...");
        text(6, "Mẹo: nhấn 5 để tấn công.");
        text(8, "Mẹo: phím 3 dùng thẻ kỹ năng.");
        text(9, "Mẹo: phím 1 và 7 đổi kỹ năng.");
        text(10, "Mẹo: phím 9 tung tuyệt chiêu khi đầy nộ.");
        text(11, "Mẹo: nói chuyện với dân làng để nhận nhiệm vụ.");
        text(12, "Mẹo: rương cần chìa khóa.");
        text(13, "Mẹo: cường hóa trang bị bằng đá quý.");
        text(14, "Mẹo: nhớ lưu trò chơi thường xuyên.");
        text(16, "Mẹo: bình máu tự dùng khi máu dưới nửa.");
        text(17, "Mẹo: lên cấp để mặc đồ tốt hơn.");
        text(18, "Mẹo: quái trùm rơi đồ quý.");
        text(19, "Mẹo: bản đồ thế giới ở menu tạm dừng.");
        text(20, "Mẹo: bán đồ thừa ở cửa hàng.");
        text(21, "Đang làm");
        text(22, "Hoàn thành");
        text(23, "Hoàn thành nhiệm vụ");
        text(24, "Nhận được ");
        text(25, "Mất ");
        text(27, "Chọn");
        text(28, "Trở về");
        text(32, "Giá");                    // before the price on the shop's buy and sell pages
        text(34, "Cấp độ chưa đủ");
        text(50, "Luyện");                  // bag pop-up (GameScreen.processKeyEvents): 50 enchant, 52 equip, 53 close, 54 use;
        text(52, "Mặc");                    // one word each: the bubble is 16 px per action wide
        text(53, "Đóng");
        text(54, "Dùng");
        text(56, "Chưa mở");
        text(57, "Không có vật phẩm");
        text(61, "Trở về");                                     // soft-key label of the cards page and the forge (GameScreen.descChars)
        text(62, "Lưu trò chơi");                              // system menu: save, load, volume, help, title
        text(63, "Tải trò chơi");
        text(64, "Âm lượng");
        text(65, "Hướng dẫn");
        text(66, "Hộp thoại");
        text(68, "Về màn hình chính");
        text(70, "Trở về menu chính?");
        text(71, "Âm lượng");
        text(72, " - Hướng dẫn. Phím mũi tên hoặc 2, 4, 6, 8 để đi. Phím 5 để tấn công, nói chuyện và mở rương. Phím 3 dùng thẻ kỹ năng, phím 1 và 7 đổi thẻ. Phím 9 tung tuyệt chiêu khi thanh nộ đầy. Phím mềm trái mở menu: nhân vật, túi đồ, thẻ tướng, nhiệm vụ, bản đồ, thành tích và hệ thống. Trong menu hệ thống có thể lưu trò chơi, chỉnh âm lượng và trở về màn hình chính. Hãy nói chuyện với dân làng để nhận nhiệm vụ, tiêu diệt quái vật để lên cấp và thu thập trang bị.");
        text(74, "Bản đồ thế giới");
        text(77, "Mua vật phẩm");           // shop quantity box (GameScreen.drawPanel): title and label, buy 77/78, sell 79/80
        text(78, "Số lượng");
        text(79, "Bán vật phẩm");
        text(80, "Số lượng");
        text(83, "kim: ");
        text(96, "Thẻ tướng");
        text(97, "Hết giờ");
        text(98, "Đã nhận");
        text(104, "Tải trò chơi đã lưu?");
        text(110, "Nhấn phím bất kỳ để tiếp tục");
        text(113, "mokhoa");
        text(118, "kynang1");
        text(132, "Bạn đã tử trận. Hồi sinh ngay?");
        text(133, "Hướng dẫn: Phím 2, 4, 6, 8 hoặc phím mũi tên để đi. Phím 5 để đánh, nói chuyện, mở rương. Phím 3 tung thẻ kỹ năng, phím 1 và 7 đổi thẻ, phím 9 tung tuyệt chiêu khi thanh nộ đầy. Phím mềm trái mở menu, phím 2 và 8 chọn trang, phím 5 vào trang, phím mềm phải trở về. Nhân vật: sáu chỉ số và sáu ô trang bị. Túi đồ: trang bị, vật phẩm, thẻ và nguyên liệu. Thẻ tướng: chọn thẻ mang theo. Nhiệm vụ: việc đang làm và đã xong. Bản đồ: các vùng đã tới. Thành tích: điểm thưởng và bản ghi chép. Hệ thống: lưu, tải, âm lượng, hướng dẫn và trở về màn hình chính. Phụ bản: sứ giả trong làng đưa con vào thử thách; diệt nhanh, đánh liên hoàn, giữ máu để được hạng cao.");
        text(134, "Máu");                                      // status page labels: HP, MP, attack, defence, crit, dodge
        text(135, "Số lượng");
        text(136, "Nội");
        text(137, "Công");
        text(138, "Né");
        text(139, "Bạo");
        text(140, "Trang");
        text(141, "Tiếp");
        text(142, "Thủ");
        text(143, "Nói chuyện");
        text(144, "Menu");                                      // field soft-key labels (GameScreen.render): left opens the pause menu,
        text(145, "Thêm");                                      // right the SDK's pop-up (Platform.open)
        text(146, "Rời đi");
        text(157, "Giá");
        text(158, "Vị trí hiện tại");
        text(182, "Lưu trò chơi?");
        text(185, "Không thể lưu lúc này");
        text(189, "Gợi ý");
        text(192, "(đã nhận nhiệm vụ)");                        // GameScreen.doneLabel: op 98 "title + label"
        text(195, "Phím 5: chọn");
    }

    static byte[] textTable() throws IOException {
        StringBuilder all = new StringBuilder();
        byte[] plain = bytes(out -> {
            for (String s : TEXTS.values()) all.append(s);
            // Layout: s2 char count, all texts back to back as 2-byte chars, s2 entry count, then
            // {s2 key, s2 offset, s2 length} per key in ascending key order. Offsets count chars,
            // not bytes. If the first two texts are 11 and 24 chars long, their entries read
            // offset 0 length 11 and offset 11 length 24.
            out.writeShort(all.length());
            out.writeChars(all.toString());
            out.writeShort(TEXTS.size());
            int offset = 0;
            for (Map.Entry<Integer, String> e : TEXTS.entrySet()) {
                out.writeShort(e.getKey());
                out.writeShort(offset);
                out.writeShort(e.getValue().length());
                offset += e.getValue().length();
            }
        });
        // The block already starts with the text's own length. This outer big-endian short is the
        // block's full size, 2 plus the padded length: 100 bytes of plain give 104 padded and 106
        // here.
        byte[] blk = block(plain, false);
        return bytes(out -> {
            out.writeShort(blk.length);
            out.write(blk);
        });
    }

    /** Every character the game can draw: the texts, the string literals of the code, printable ASCII. */
    static String charset() throws IOException {
        // A TreeSet sorts by char value and drops duplicates, so the font's glyph order does not
        // depend on the order in which texts were added.
        TreeSet<Character> set = new TreeSet<>();
        for (char c = 32; c < 127; c++) set.add(c);
        for (String s : TEXTS.values()) for (char c : s.toCharArray()) set.add(c);
        for (String s : EXTRA_TEXT) for (char c : s.toCharArray()) set.add(c);
        Pattern lit = Pattern.compile("\"((?:[^\"\\\\\\n]|\\\\.)*)\"");
        // Only files directly in this package directory are scanned. The directory must exist,
        // which is why the script has to run from the project root.
        for (File f : new File("src/main/java/com/fs/arpg").listFiles()) {
            Matcher m = lit.matcher(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            while (m.find()) {
                String s = m.group(1);
                Matcher u = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(s);
                StringBuffer sb = new StringBuffer();
                while (u.find()) u.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1), 16))));
                u.appendTail(sb);
                // CJK stays out (quotes in comments): DialogBox's yes / no marks 是 / 否 must miss the font to read "Có" / "Không"
                for (char c : sb.toString().toCharArray()) if (c >= 32 && c < 0x2E80) set.add(c);
            }
        }
        set.add('\u4e2a');                                     // a char literal, not a string: CollectTask's count line ends in it
        StringBuilder b = new StringBuilder();
        for (char c : set) b.append(c);
        return b.toString();
    }

    /** /font.bin: UTF charset, s1 height, widths, then a 1-bit LSB-first bitmap of height rows. */
    static byte[] font(String chars) throws IOException {
        // Rows per glyph. Glyphs are drawn with the baseline at height - 3 (row 11), leaving three
        // rows for descenders.
        int height = 14;
        // Java maps an unknown family name to its default font, so widths and bitmaps depend on
        // the fonts installed where this runs.
        Font font = new Font("DejaVu Sans", Font.PLAIN, 11);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        java.awt.FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        Font cjk = new Font(Font.DIALOG, Font.PLAIN, 11);       // for what DejaVu lacks (CollectTask's 个)
        int[] widths = new int[chars.length()];
        int total = 0;
        for (int i = 0; i < widths.length; i++) {
            // Widths are capped at 14 so that each fits the byte written below and no glyph cell
            // is wider than the row height.
            widths[i] = Math.min((font.canDisplay(chars.charAt(i)) ? fm : probe.createGraphics().getFontMetrics(cjk)).charWidth(chars.charAt(i)), 14);
            total += widths[i];
        }
        BufferedImage img = new BufferedImage(total, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // With antialiasing off every pixel is full white or black, so the single threshold below
        // gives clean glyphs.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        int x = 0;
        for (int i = 0; i < widths.length; i++) {
            // The clip stops a glyph that overhangs its advance width from painting into its
            // neighbour's cell.
            g.setClip(x, 0, widths[i], height);
            g.setFont(font.canDisplay(chars.charAt(i)) ? font : cjk);
            g.drawString(String.valueOf(chars.charAt(i)), x, height - 3);
            x += widths[i];
        }
        // total was reassigned in the loop, so the lambda needs this final copy.
        final int w = total;
        return bytes(out -> {
            // A character's position in this string is its glyph index. writeUTF fails if the
            // encoded form passes 65535 bytes.
            out.writeUTF(chars);
            out.writeByte(height);
            for (int wd : widths) out.writeByte(wd);
            // Bits are packed row by row across the whole strip, lowest bit first, with no padding
            // at row ends. A 1000-pixel-wide strip gives 14000 bits, exactly 1750 bytes.
            int bit = 0, cur = 0;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < w; col++) {
                    // Glyphs are white on black, so the blue channel alone decides: a value above
                    // 128 is ink.
                    if ((img.getRGB(col, row) & 0xFF) > 128) cur |= 1 << bit;
                    if (++bit == 8) {
                        out.write(cur);
                        bit = 0;
                        cur = 0;
                    }
                }
            }
            // Flushes a final partial byte when total * height is not a multiple of 8.
            if (bit > 0) out.write(cur);
        });
    }

    static final java.util.List<String> EXTRA_TEXT = new java.util.ArrayList<>();

    /** A short MIDI tune: one track, a few notes. */
    static byte[] midi(int... notes) throws IOException {
        byte[] track = bytes(out -> {
            // Delta 0, then a program change on channel 0 to program 0.
            out.write(new byte[] {0, (byte) 0xC0, 0});
            for (int n : notes) {
                // For each note: delta 0 note-on at velocity 80, then a delta of 0x83 0x60, then
                // note-off. That delta is a variable-length number worth 3 * 128 + 96 = 480 ticks.
                // At 480 ticks per quarter, every note lasts one quarter. Notes must be in 0-127.
                out.write(new byte[] {0, (byte) 0x90, (byte) n, 80, (byte) 0x83, 0x60, (byte) 0x80, (byte) n, 0});
            }
            // End-of-track meta event.
            out.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        });
        return bytes(out -> {
            out.writeBytes("MThd");
            out.writeInt(6);
            // Format 0, one track, 480 ticks per quarter note.
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(480);
            out.writeBytes("MTrk");
            out.writeInt(track.length);
            out.write(track);
        });
    }

    // ---- scripts: s2 n | n x {s2 len, s1 op, args} ----
    static final class Script {
        final ByteArrayOutputStream code = new ByteArrayOutputStream();
        int count;

        /**
         * Each op is stored as s2 size (the opcode byte plus its arguments), then the opcode, then
         * the arguments. Jump targets in this file are op indices, meaning the value of count when
         * the op was added, not byte offsets. Adding or removing an op therefore moves every
         * hard-coded target after it. The size is a signed short, so arguments must stay under
         * 32767 bytes.
         */
        Script op(int opcode, Body args) throws IOException {
            byte[] a = bytes(args);
            DataOutputStream out = new DataOutputStream(code);
            out.writeShort(1 + a.length);
            out.writeByte(opcode);
            out.write(a);
            // count is both the op total that build writes and the index the next op will get.
            // Helpers read it (s.count + n) to aim forward jumps at ops not yet added.
            count++;
            return this;
        }

        Script end() throws IOException {
            // Op 29 takes no arguments but is counted like any other op. In a script of n ops it
            // sits at index n, so a jump to n lands on it.
            return op(29, out -> { });
        }

        byte[] build() throws IOException {
            return bytes(out -> {
                out.writeShort(count);
                out.write(code.toByteArray());
            });
        }
    }

    // ---- placeholder images: /img/<id>.png, read by ImageCache.loadImage/loadBytes ----
    // {id, width, height, colour}; sizes follow how the code cuts and places each image.
    static final int[][] IMAGES = {
        {4, 240, 160, 0x102038},    // map background, tiled behind the overlay layer
        {44, 16, 8, 0xC0A060},      // dialog corner: two 8x8 halves, left one mirrored to the right; GameScreen.frameTile (unused)
        {57, 7, 12, 0xE0E0E0},      // scroll-bar thumb, HCENTER-anchored on a 7 px track
        {76, 50, 20, 0x404048},     // soft-key frame at (7,235), label at +6; GameScreen.bowImage (unused)
        {415, 40, 40, 0x705030},    // avatar, bottom corners, mirrored
        {416, 240, 320, 0x302018},  // menu backdrop, bottom-left at (0,320): the menu clears nothing else
        {417, 20, 20, 0xA08040},    // menu arrow buttons at y 294, left one mirrored
        {418, 120, 126, 0x506070},  // menu tabs at y 296: 6 frames of 21 (h/6) or 7 of 18 with the network entry
        {425, 8, 8, 0x808080},      // loaded, never drawn
        // bottom dialog panel
        {414, 120, 8, 0x8090A0},    // strip at y 265, mirrored to the right half
        {361, 60, 20, 0x604020},    // title plate: drawn twice (second mirrored), bottom at y 262, text at +6
        // world map
        {53, 16, 16, 0xE04040},     // map marker, loaded, no reader by name
        {54, 16, 16, 0xF0E060},     // current-map highlight in a node cell and in the legend at (5,288)
        // skill box bottom right
        {409, 34, 34, 0x303030},    // skill box at (204,240); its size also sizes the cooldown overlay
        {410, 151, 24, 0x806040},   // skill icons: cells at x 0/20/46/72/100/125, widths 20-28, drawn at (208,247)
        {411, 66, 24, 0x608040},    // 3 skill icons side by side (w/3), drawn at (210,243)
        {422, 12, 8, 0xE0E0E0},     // arrow above the skill box
        {423, 34, 8, 0xC04040},     // card marker under the skill box
        // forge
        {90, 20, 100, 0x407040},    // 5 frames stacked (h/5), top right corner
        {91, 16, 48, 0xC0A030},     // price / chance / slot icons, 3 frames stacked (h/3)
        {51, 16, 48, 0xC0A030},     // same field as 91 (loaded first, then replaced)
        {400, 10, 10, 0xE0C080},    // list cursor, drawn at x 120 and mirrored
        {401, 10, 8, 0xE0C080},     // "more" arrow, BOTTOM|HCENTER
        // floating numbers and tap counter
        {62, 60, 9, 0xF0F0F0},      // digit strip, 10 cells of 6
        {63, 70, 10, 0xF06060},     // digit strip, 10 cells of 7
        {64, 70, 10, 0x603030},     // digit strip (shadow), cut with 65's cell width
        {65, 70, 10, 0xF0C040},     // digit strip, 10 cells of 7
        {156, 60, 9, 0xF04040},     // digit strip, 10 cells of 6, at (230,44)
        {157, 30, 10, 0xF0E0A0},    // label above the floating digits (centred)
        {155, 10, 10, 0x808080},    // loaded, never drawn
        {227, 64, 64, 0xFFFFFF},    // raw PNG bytes turned into a white mask
        // forge previews and hero parts (slotImages)
        {119, 32, 24, 0x6080A0}, {120, 32, 24, 0x6080A0}, {121, 32, 24, 0x6080A0}, {122, 32, 24, 0x6080A0}, {123, 32, 24, 0x6080A0},
        {124, 32, 24, 0xA08060}, {125, 32, 24, 0xA08060}, {126, 32, 24, 0xA08060}, {127, 32, 24, 0xA08060}, {128, 32, 24, 0xA08060},
        {118, 32, 24, 0x8060A0},    // hero part slot 0 after the class change
        {148, 32, 24, 0x8060A0},    // hero part slot 1 after the class change
        {421, 32, 24, 0x505050},    // empty equipment part (item code 19, imageId 0)
        // trial results; trialRoles writes 42, 69, 73, 74, 78, 92, 160 again with their labels
        {92, 50, 20, 0xF0D040},     // star at (x,1)
        {69, 60, 20, 0xC04040},     // ribbon
        {70, 40, 40, 0xC0A040},     // badge
        {71, 140, 8, 0x805030},     // head row at (83,69)
        {72, 140, 26, 0x5D2318},    // result row, its height sizes the row background (73 + i*31)
        {73, 60, 100, 0x806040},    // 5 row icons stacked (h/5) at (11, 75 + i*31)
        {74, 40, 40, 0x40A040},     // gauge, 4 frames stacked (h/4) at (95,76)
        {42, 36, 100, 0xE0C040},    // rank, 5 frames stacked (h/5)
        {78, 80, 12, 0xFFFFFF},     // digit strip, 10 cells of 8
        {160, 20, 12, 0xFFFFFF},    // colon / percent: cut at x 16 (w 2) and x 0 (w 12)
        // pause menu and inventory (GameScreen.loadImages)
        {43, 120, 160, 0x283848},   // detail background: rows 78.. are drawn (h-78 = 82), at x 0 and 120
        {47, 60, 40, 0x806030},     // achievement icon: top half claimed, bottom half not, at (69, y+1)
        {46, 20, 20, 0xC0A040},     // achievement seal: left half claimed, right half not
        {89, 50, 7, 0xF0E060},      // digit strip, 10 cells of 5 (level; claimed points)
        {88, 50, 7, 0xF0F0F0},      // digit strip, 10 cells of 5 (counts, unclaimed points)
        {55, 8, 8, 0x40C040},       // "equipped" mark, bottom-right anchored in a cell
        {48, 60, 40, 0x406080},     // achievement scroll: top / bottom halves
        {93, 120, 20, 0x506050},    // 6 equipment slot icons side by side (w/6)
        {59, 16, 16, 0x808080},     // loaded, never drawn
        {96, 16, 98, 0x40A0E0},     // pause menu icons (selected): 7 frames of 14 stacked (h/7)
        {95, 16, 98, 0x4060A0},     // pause menu icons (idle): same layout as 96
        {84, 16, 160, 0xA0A0A0},    // bag tab icons: 10 frames of 16 stacked (h/10)
        {85, 60, 40, 0x604830},     // bag tab background: top half selected, bottom half idle
        {45, 120, 24, 0x384858},    // panel header frame at (8,68), (5,51), (x,152)
        {75, 16, 16, 0x808080},     // loaded, never drawn
        {94, 70, 42, 0x3A3A5A},     // pause menu rows: 2 halves of 21 (idle / selected), at (1, 125 + i*21)
        {60, 40, 14, 0x606060},     // key hint at (100,305)
        {86, 24, 24, 0x202830},     // item cell (icon at +2, 16x16)
        {58, 20, 10, 0xE0C040},     // quality rings: left half filled, right half empty
        {80, 16, 16, 0x40C0C0},     // "equipped" icon in the card list
        {105, 80, 20, 0x2B4B75}, {106, 80, 60, 0x3A5A85}, {107, 80, 20, 0x2B4B75}, // card level 3: top, middle, bottom (mirrored right)
        {108, 80, 20, 0x764A37}, {109, 80, 60, 0x865A47}, {110, 80, 20, 0x764A37}, // card level 2
        {111, 80, 20, 0xB02E23}, {112, 80, 60, 0xC03E33}, {113, 80, 20, 0xB02E23}, // card level 1
        {49, 152, 17, 0x162A4F},    // frame at (81,193)
        {52, 240, 40, 0x202838},    // loaded, never drawn by name (drawStatusBar at (0,22))
        {117, 12, 12, 0xF0C020},    // coin
        {87, 10, 10, 0xFFFFFF},     // cursor
        {56, 40, 40, 0x8080C0},     // key / lock: 2 halves stacked
        {50, 10, 16, 0xE0C080},     // forge arrows, right one mirrored
        {61, 60, 20, 0xF08020},     // fury flames: 3 frames side by side (w/3)
        {161, 160, 100, 0x304050},  // panel background at (0,200); rows 15.. at (81,87)
        {66, 30, 30, 0xC04020},     // fury portrait, filled from the bottom
        {67, 10, 32, 0x40C040},     // HP / MP bar icons: 4 frames of 8 stacked (h/4)
        {68, 6, 30, 0xC0C0C0},      // bar end caps: 3 frames of 10 stacked (h/3)
        {153, 160, 20, 0xC03030},   // HP bar (top half) and MP bar (bottom half), cut to width maxHp*124/initialHp
        // other
        {359, 50, 10, 0xE04040},    // NPC marker strip: 5 icons (w/5) above the actor
        // 377, the item icon sheet, is drawn by items()
        {419, 16, 6, 0x202020},     // item drop shadow
    };

    /** Writes every IMAGES row as /img/<id>.png. */
    static void images() throws IOException {
        for (int[] r : IMAGES) {
            save("img/" + r[0] + ".png", png(r[1], r[2], r[3]));
        }
    }

    // ---- placeholder animations: /ani.idx + /ani0.pkg, entry name = decimal animation id (ObjectRegistry) ----
    // {animation id, width, height, colour, sequences, frames per sequence}; image id = ANI_IMAGE_BASE + animation id.
    static final int ANI_IMAGE_BASE = 1000;
    static final int[][] ANIMS = {
        {35, 16, 16, 0xF0C040, 16, 2},  // forge marker, seq = forgeRow*3 + column step, capped at 14 after drawing
        {36, 16, 16, 0x40C0F0, 2, 2},   // forge marker, seq 0 / 1
        {38, 32, 32, 0xF08040, 2, 4},   // tap counter burst: seq 0 frameNum 0-3 set directly, seq 1
        {39, 16, 16, 0xE0E0FF, 2, 4},   // lightning strike: phase 0 / 1, frames 0-3
        {53, 12, 12, 0xF0F040, 2, 2},   // actor effect 35 px above, seq 0 / 1 by facing
        {73, 16, 16, 0xFFFFFF, 8, 2},   // speech bubbles, seq from script op 53
        {75, 12, 12, 0x60C0F0, 1, 2},   // HUD map indicator at (225,313)
        {102, 16, 4, 0x202020, 7, 2},   // actor overlay at the feet, seq 6
        {107, 16, 16, 0xC0C040, 4, 2},  // map direction marks, seq = direction 0-3 from the map / op 76
        {114, 32, 32, 0x80C0FF, 1, 2},  // hero aura while buffed
        {115, 8, 8, 0x60C0F0, 1, 2},    // current-map sprite, seq 0
        {116, 48, 16, 0xF0E060, 1, 2},  // level-up panel, 40 px below the hero
        {117, 24, 12, 0x60F060, 1, 2},  // refill tooltip at the HP / MP bar end
        {119, 16, 48, 0xF0F0C0, 1, 2},  // light pillar
        {120, 12, 12, 0x8080F0, 1, 2},  // status-effect icon, seq 0
        {121, 12, 12, 0xF08080, 1, 2},  // status-effect icon, seq 0
        {122, 6, 6, 0xF0F0A0, 5, 4},    // particles: menu seq 0 (>= 2 frames), loading seq 4
        {209, 24, 16, 0x808080, 8, 2},  // grey wolf (role9.dat): walk seq 0-3, idle seq 4-7 by direction (up, down, left, right)
        {221, 16, 28, 0xB0B0B0, 8, 2},  // village NPCs (NPCS, role21-24.dat): elder, Bà Tư, ferryman, teacher; same seq layout
        {222, 16, 24, 0xC06080, 8, 2},
        {223, 16, 26, 0x806030, 8, 2},
        {224, 16, 26, 0x3060A0, 8, 2},
        {231, 40, 48, 0xD0B090, 5, 1},  // portraits of op 8, seq = NPC index + 1 (0 draws none), beside the talk box
    };
    static final int ANI_TICKS = 3;

    /**
     * Animation file (SpriteData): one module = the whole image; every frame draws it once, bottom-centred
     * on the sprite position, with paint box, box A and box B = that rectangle; Q sequences of K frames of ticks each.
     */
    static byte[] animation(int w, int h, int sequences, int frames, int ticks) throws IOException {
        // Bottom-centred. -(w / 2) rounds toward zero, so an odd width leans left (w 25 spans -12
        // to 13). dy = -h puts the image's bottom edge at the sprite position.
        int dx = -(w / 2), dy = -h;
        return bytes(out -> {
            out.writeShort(1);                                  // modules
            out.writeShort(0); out.writeShort(0); out.writeShort(w); out.writeShort(h);
            out.writeShort(frames);                             // frames
            for (int f = 0; f < frames; f++) {
                // Every box is the image rectangle. SpriteData keeps each value as a byte, so a
                // width or height above 127 px would not fit.
                box(out, dx, dy, dx + w, dy + h);               // paint box
                out.writeBoolean(true);
                box(out, dx, dy, dx + w, dy + h);               // box A
                out.writeBoolean(true);
                box(out, dx, dy, dx + w, dy + h);               // box B
                out.writeShort(1);                              // one placement
                out.writeShort(0);                              // module
                out.writeByte(0);                               // transform
                out.writeShort(dx);
                out.writeShort(dy);
            }
            out.writeShort(sequences);                          // sequences
            for (int q = 0; q < sequences; q++) {
                // Sequences carry empty names.
                out.writeUTF("");
                out.writeShort(frames);
                for (int f = 0; f < frames; f++) {
                    out.writeByte(ticks);
                    // Every sequence plays frames 0 to frames - 1 in order, each for ticks ticks;
                    // all frames here are identical.
                    out.writeShort(f);
                }
            }
        });
    }

    /** A box as 4 s2 (left, top, right, bottom); SpriteData keeps each as a byte. */
    static void box(DataOutputStream out, int l, int t, int r, int b) throws IOException {
        out.writeShort(l); out.writeShort(t); out.writeShort(r); out.writeShort(b);
    }

    /** ObjectRegistry entry: bool single = true, s2 imageId, UTF palette ("" = none), then the animation file. */
    static byte[] aniEntry(int imageId, byte[] animation) throws IOException {
        return bytes(out -> {
            out.writeBoolean(true);
            out.writeShort(imageId);
            out.writeUTF("");
            out.write(animation);
        });
    }

    /** Writes the ANIMS rows: each animation's image as /img/<1000 + id>.png and its entry in /ani.idx + /ani0.pkg. */
    static void animations() throws IOException {
        Map<String, byte[]> entries = new TreeMap<>();
        for (int[] a : ANIMS) {
            // Example: ANIMS row 209 draws image 1209.
            int imageId = ANI_IMAGE_BASE + a[0];
            save("img/" + imageId + ".png", png(a[1], a[2], a[3]));
            entries.put(String.valueOf(a[0]), aniEntry(imageId, animation(a[1], a[2], a[4], a[5], ANI_TICKS)));
        }
        // These are added after the ANIMS entries, so an EXTRA_ANIMS key equal to an ANIMS id
        // replaces it. EXTRA_ANIMS must be complete by this point; main calls worldAnimations,
        // combatAnimations, itemRoles, trialRoles and allies first.
        entries.putAll(EXTRA_ANIMS);
        pack("ani", entries);
    }

    // ---- role files: ResourcePack /role.idx + /role0.pkg, entry name = file name "roleN.dat" (GameMap2.open) ----
    // Shared pack: every role file goes into ROLES; main packs it once, after all of them are in.
    static final Map<String, byte[]> ROLES = new TreeMap<>();

    /**
     * Instruction kind 0 (AnimationTable.read): u1 0, u1 1 entry, {u1 0, 4 dirs (up, down, left, right) x {s2 animId,
     * s2 seq = firstSeq + dir, s1 m, m x s1 speed per frame}, s1 frames, frames x s1 -1 (no frame event)}.
     */
    static void animTable(DataOutputStream out, int animId, int firstSeq, int frames, int speed) throws IOException {
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(0);
        // With speed 0 no per-frame speeds are written (m = 0), which gives a standing sequence.
        // Otherwise every frame moves speed px.
        int m = speed == 0 ? 0 : frames;
        for (int dir = 0; dir < 4; dir++) {
            out.writeShort(animId);
            // The four directions take consecutive sequences: firstSeq 4 gives 4, 5, 6 and 7 for
            // up, down, left and right.
            out.writeShort(firstSeq + dir);
            out.writeByte(m);
            for (int f = 0; f < m; f++) out.writeByte(speed);
        }
        out.writeByte(frames);
        // frames must match the sequence's frame count in the animation file.
        for (int f = 0; f < frames; f++) out.writeByte(-1);
    }

    /**
     * NPC template (AnimationSet.load): walk (state 1) on seq 0-3 at speed px per frame, idle / attack / hurt / death on
     * seq 4-7 of animation animId; no patrol box, stat row 0, kind 0, no flags but blocksPath, no jump, no drops, then
     * the Frame rules, no tags.
     */
    static byte[] npcRole(int id, String name, int animId, int speed, Body rules) throws IOException {
        return bytes(out -> {
            out.writeShort(id);
            out.writeUTF(name);
            // Walk uses seq 0-3, then four tables all use seq 4-7 without movement.
            animTable(out, animId, 0, 2, speed);
            for (int i = 0; i < 4; i++) animTable(out, animId, 4, 2, 0);
            for (int i = 0; i < 4; i++) out.writeShort(0);      // patrol box
            out.writeShort(0);                                   // statRow
            out.write(0);                                        // kind
            out.writeShort(speed);
            out.write(0);                                        // rank
            out.writeShort(0);                                   // money dropped
            out.writeByte(0);
            out.writeByte(0);
            for (boolean b : new boolean[] {false, false, false, true, false, false}) out.writeBoolean(b);
            out.writeByte(-1);                                   // no jump animation
            out.writeShort(0);                                   // no drops
            rules.write(out);
            out.writeShort(0);                                   // no tags
        });
    }

    /** One Frame record (Frame.read) with one condition and one action without animation: s2 cooldown, s1 1, {s1, s2}, s1 1, {s1, s2, s2, s2, s1 -1}. */
    static void rule(DataOutputStream out, int condition, int limit, int action, int ticks, int param) throws IOException {
        out.writeShort(0);
        out.writeByte(1);
        out.writeByte(condition);
        out.writeShort(limit);
        out.writeByte(1);
        out.writeByte(action);
        out.writeShort(ticks);
        out.writeShort(param);
        out.writeShort(0);
        out.writeByte(-1);
    }

    /** The monsters' role files. */
    static void monsterRoles() throws IOException {
        // role9.dat, grey wolf: bites within 20 px, chases the hero within 80 px until 20 px from him, else waits
        ROLES.put("role9.dat", npcRole(9, "Sói xám", 209, 2, out -> {
            out.writeShort(3);
            rule(out, 0, 20, 4, 10, 24);
            rule(out, 0, 80, 2, 40, 20);
            rule(out, 1, 80, 0, 20, 0);
        }));
    }

    /** Expr: stat operand, s2 op, constant operand. */
    static void statIs(DataOutputStream out, String stat, int op, int value) throws IOException {
        // The leading 1 marks a stat operand given by name; the 0 before the value marks a
        // constant.
        out.writeShort(1);
        out.writeUTF(stat);
        out.writeShort(op);
        out.writeShort(0);
        out.writeInt(value);
    }

    /** s2 id, s2 type, then the head of Quest.readFrom: no follow record, rewardAmount, 0, 0, rewardId 0, not silent, title, description, "", 0. */
    static void questHead(DataOutputStream out, int id, int type, int reward, String title, String description) throws IOException {
        out.writeShort(id);
        out.writeShort(type);
        out.writeShort(-1);
        out.writeShort(reward);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeBoolean(false);
        out.writeUTF(title);
        out.writeUTF(description);
        out.writeUTF("");
        out.writeInt(0);
    }

    /** /quest.dat (MissionManager): s2 n | n x {s2 id, s2 type, Quest.readFrom record}; type 1 KillMission ends with UTF counter stat. */
    static byte[] quests() throws IOException {
        return bytes(out -> {
            // The count must match the records written: quest 1 here plus the five in moreQuests
            // (talkQuest's quest 2 and questKinds' 3-6). The static block builds these before main
            // runs.
            out.writeShort(1 + MORE_QUESTS);
            // quest 1: kill the grey wolf; its counter stat is the wolf's name, its death script adds 1 to it
            questHead(out, 1, 1, 500, "Diệt sói xám", "Trưởng làng nhờ tiêu diệt con sói xám quấy phá ngoài cổng làng.");
            out.writeShort(2);                                   // rewards: 500 money, 120 EXP
            out.writeShort(0);
            out.writeInt(500);
            out.writeShort(1);
            out.writeInt(120);
            out.writeUTF("Sói xám");
            out.write(moreQuests);                               // quest 2 (village NPCs)
        });
    }

    /** Village scripts: the well, the elder's quest, the wolf's death and the city gate's offer. */
    static void villageScripts(Map<String, byte[]> scripts) throws IOException {
        // map event at the village well: the first drink blesses 3, the 2nd and 3rd 1, later ones nothing
        scripts.put("gieng", new Script()
                .op(17, out -> { out.writeUTF("Uống nước giếng"); out.writeInt(1); })
                .op(12, out -> { statIs(out, "Uống nước giếng", 0, 1); out.writeShort(4); })
                .op(16, out -> { out.writeUTF("Phúc lành giếng"); out.writeInt(3); })
                .op(75, out -> out.writeShort(8))
                .op(13, out -> { statIs(out, "Uống nước giếng", 3, 3); out.writeShort(7); })
                .op(16, out -> { out.writeUTF("Phúc lành giếng"); out.writeInt(1); })
                .op(75, out -> out.writeShort(8))
                .op(16, out -> { out.writeUTF("Phúc lành giếng"); out.writeInt(0); })
                .op(45, out -> { out.writeUTF("Giếng làng: nước mát lành."); out.writeBoolean(false); })
                .op(106, out -> out.writeUTF("gieng"))
                .end().build());
        // the village elder: yes / no choice (answer 0 = yes), yes starts quest 1, no is remembered
        scripts.put("truonglang", new Script()
                .op(28, out -> {
                    out.writeUTF("Trưởng làng: Sói xám quấy phá cổng làng, con giúp ta chứ?");
                    out.writeUTF("Trả lời trưởng làng");
                    // The option count must match the UTF options that follow.
                    out.writeByte(2);
                    out.writeUTF("Đồng ý");
                    out.writeUTF("Từ chối");
                })
                .op(12, out -> { statIs(out, "Trả lời trưởng làng", 0, 0); out.writeShort(4); })
                .op(98, out -> { out.writeShort(1); out.writeShort(0); })
                .op(75, out -> out.writeShort(5))
                .op(17, out -> { out.writeUTF("Từ chối trưởng làng"); out.writeInt(1); })
                .end().build());
        // map event on the village road: the grey wolf of role9.dat appears, turns hostile (op 87) and gets its death script
        scripts.put("soixam", new Script()
                .op(3, out -> { out.writeUTF("role9.dat"); out.writeUTF("Sói xám"); out.writeByte(1); })
                .op(5, out -> { out.writeUTF("Sói xám"); out.writeShort(96); out.writeShort(160); out.writeBoolean(false); })
                .op(87, out -> { out.writeUTF("Sói xám"); out.writeBoolean(true); out.writeShort(0); out.writeUTF(""); })
                .op(22, out -> { out.writeUTF("Sói xám"); out.writeByte(1); out.writeUTF("soixam_chet"); })
                .op(23, out -> { })                                  // quest tick: quest 1 marks the wolf
                .end().build());
        // the wolf's death script: counts the kill, then ticks the quests; op 23 waits while the quest's dialog
        // lines come back to it (ScriptRunner.onCallback case 23) and pay the rewards; a paid quest 1 (fulfilled, so
        // condition 5) is then completed by op 25 (the quest log's second list, the elder's thanks)
        Script wolfDeath = new Script()
                .op(17, out -> { out.writeUTF("Sói xám"); out.writeInt(1); })
                .op(23, out -> { });
        // ifQuest takes index 2 here, after op 17 and op 23. Its false branch jumps to 4, past op
        // 25 at index 3, to the end op added on the next line.
        ifQuest(wolfDeath, 12, 5, 1, 4);
        scripts.put("soixam_chet", wolfDeath.op(25, out -> out.writeShort(1)).end().build());
        // the city gate at the east end of Núi Trúc (map 2, event congthanh): it opens with the full game (op 61 code 0);
        // beyond it nothing ships, so either way the hero steps back off the gate's tile
        scripts.put("congthanh", stepTo(new Script()
                .op(61, out -> out.writeByte(0))
                .op(12, out -> { statIs(out, "mokhoa", 0, 1); out.writeShort(4); })
                .op(16, out -> { out.writeUTF("Cổng thành mở"); out.writeInt(1); })
                .op(75, out -> out.writeShort(5))
                .op(16, out -> { out.writeUTF("Cổng thành đóng"); out.writeInt(1); }), CITY_GATE[0] - 1, CITY_GATE[1])
                .end().build());
    }

    // ---- village NPCs on map 1: their role files, talk scripts (slot 0, fire facing them), quests 2-3, the cut-scene, tutorials ----
    // Built in a static block so every text is in EXTRA_TEXT before main writes the font.
    // {role number, animation id, tile x, tile y, walk speed}; animation = ANIMS row (walk seq 0-3, idle 4-7), portrait PORTRAIT seq = index
    static final String[] NPC_NAMES = {"Trưởng làng", "Bà Tư", "Ông lái đò", "Thầy đồ"};
    static final int[][] NPCS = {{21, 221, 3, 7, 4}, {22, 222, 9, 13, 1}, {23, 223, 16, 12, 1}, {24, 224, 4, 15, 1}};
    static final String[] NPC_TALK = {"truonglang_noi", "batu", "laido", "thaydo"};
    static final int PORTRAIT = 231;
    static final Map<String, byte[]> NPC_SCRIPTS = new TreeMap<>();
    static final Object[][] GUIDES = {
        {"t1", new Object[] {201, 96, 120, 48, 56}, "Dùng phím 2, 4, 6, 8 để đi lại trong làng.", new Object[] {204, 3L}, 202, "Đi tốt lắm! Đứng trước mặt một người và nhấn 5 để nói chuyện."},
        // t2 is the forge lesson (op 99 code 1, the only way into GameScreen's forge): 200 sub 1 opens the
        // forge on the first recipe, fire (key class 10) forges it, the lesson ends and the forge closes
        {"t2", new Object[] {200, 1}, "Lò rèn: mỗi bản vẽ cần nguyên liệu và tiền. Sắt thô có trong rương, Da thú bán ở tiệm. Nhấn 5 để rèn Kiếm đồng.", new Object[] {204, 10L}},
        {"t3", new Object[] {201, 200, 236, 40, 40}, "Nhấn 5 để chém. Sói xám đỏ mắt sẽ đuổi theo con.", 202, "Đánh trúng liên tiếp sẽ tích nộ."},
        // t4 opens a menu page (200 sub 4, menuMode 2): the blinking frame (201) is drawn over menu pages only
        {"t4", new Object[] {200, 4}, new Object[] {201, 4, 60, 232, 120}, "Đây là bảng của con: trang bị, chỉ số và túi đồ.", 202, "Nhấn phím mềm trái để mở lại bảng này bất cứ lúc nào."},
    };
    static byte[] moreQuests;
    static final int MORE_QUESTS = 5;
    static {
        // This runs during class initialisation, before main. Static fields read here must be
        // declared above this block or be compile-time constants; otherwise they are still null or
        // 0 at this point.
        try {
            npcScripts();
            java.io.ByteArrayOutputStream more = new java.io.ByteArrayOutputStream();
            more.write(talkQuest());
            more.write(questKinds());                           // quests 3-6 and the jobs scripts giving them
            moreQuests = more.toByteArray();
            // Only the strings of each GUIDES row are added; the nested step arrays are skipped.
            for (Object[] g : GUIDES) for (Object o : g) if (o instanceof String) t((String) o);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A text for the font's charset. */
    static String t(String s) {
        // Returns its argument so a literal can be wrapped where it is used. Duplicates are
        // harmless, since charset keeps each char once.
        EXTRA_TEXT.add(s);
        return s;
    }

    /** Op 8: portrait dialog of NPC i (paged on fire), portrait (seq i + 1) on the left. */
    static Script talk(Script s, int npc, String text) throws IOException {
        return s.op(8, out -> { out.writeUTF(NPC_NAMES[npc]); out.writeUTF(t(text)); out.writeShort(PORTRAIT); out.writeByte(npc + 1); out.writeBoolean(true); });
    }

    static Script say(Script s, String text) throws IOException {
        return s.op(45, out -> { out.writeUTF(t(text)); out.writeBoolean(false); });
    }

    /** Op 28: choice with a header, the answer (0-based) into var. */
    static Script choice(Script s, String header, String var, String... options) throws IOException {
        return s.op(28, out -> {
            out.writeUTF(t(header));
            out.writeUTF(t(var));
            out.writeByte(options.length);
            for (String o : options) out.writeUTF(t(o));
        });
    }

    /** Op 12 (if) / 13 (else-if) on a stat: false jumps to target. */
    static Script ifStat(Script s, int op, String stat, int cmp, int value, int target) throws IOException {
        return s.op(op, out -> { statIs(out, t(stat), cmp, value); out.writeShort(target); });
    }

    /** Op 12 / 13 on quest condition kind (3 completed, 8 started): quest kind == 1. */
    static Script ifQuest(Script s, int op, int kind, int quest, int target) throws IOException {
        return s.op(op, out -> {
            out.writeShort(kind); out.writeShort(quest); out.writeShort(0); out.writeShort(0); out.writeInt(1);
            out.writeShort(target);
        });
    }

    static Script jump(Script s, int target) throws IOException {
        return s.op(75, out -> out.writeShort(target));
    }

    /** Ops 3, 5, 22: the village NPCs on map 1 with their talk scripts; the wolf again while quest 1 runs. Used by C1005 and M2_cua. */
    static Script villageNpcs(Script s) throws IOException {
        for (int i = 0; i < NPCS.length; i++) {
            int[] n = NPCS[i];
            String name = NPC_NAMES[i], talkScript = NPC_TALK[i];
            s.op(3, out -> { out.writeUTF("role" + n[0] + ".dat"); out.writeUTF(name); out.writeByte(1); });
            // x is the tile centre and y is 12 px down: the elder at tile (3, 7) stands at (56,
            // 124).
            s.op(5, out -> { out.writeUTF(name); out.writeShort(n[2] * 16 + 8); out.writeShort(n[3] * 16 + 12); out.writeBoolean(false); });
            s.op(22, out -> { out.writeUTF(name); out.writeByte(0); out.writeUTF(talkScript); });
        }
        // The cut-scene fires on tiles 14-16 of row 19, just above the fence's gap in row 20.
        events(s, "M1_canh", 14, 19, 15, 19, 16, 19);
        // The if takes index skip - 6 and the wolf's five ops (3, 5, 87, 22, 23) take the next
        // five, so a false test lands just past the quest tick. The 6 must follow the number of
        // wolf ops.
        int skip = s.count + 6;
        ifQuest(s, 12, 8, 1, skip);
        s.op(3, out -> { out.writeUTF("role9.dat"); out.writeUTF("Sói xám"); out.writeByte(1); });
        s.op(5, out -> { out.writeUTF("Sói xám"); out.writeShort(96); out.writeShort(160); out.writeBoolean(false); });
        s.op(87, out -> { out.writeUTF("Sói xám"); out.writeBoolean(true); out.writeShort(0); out.writeUTF(""); });
        s.op(22, out -> { out.writeUTF("Sói xám"); out.writeByte(1); out.writeUTF("soixam_chet"); });
        return s.op(23, out -> { });                            // quest tick: quest 1 marks the wolf
    }

    /** Op 80 for every village NPC and the wolf (leaving map 1: GameMap2 keeps its actors over a map change). */
    static Script leaveVillage(Script s) throws IOException {
        for (String name : NPC_NAMES) s.op(80, out -> out.writeUTF(name));
        return s.op(80, out -> out.writeUTF("Sói xám"));
    }

    static void npcScripts() throws IOException {
        // the elder's talk: thanks once the wolf is dead, a reminder while quest 1 runs, else a greeting and the
        // sub-script "truonglang" (choice -> quest 1); a yes lets the wolf appear (sub-script "soixam")
        Script elder = new Script();
        // Targets count ops from 0: 3 is the started test, 6 the greeting, and 10 the end op. The
        // thanks and reminder branches both jump to 10, and a refusal at op 8 skips the wolf's
        // sub-script at 9.
        ifQuest(elder, 12, 3, 1, 3);                            // quest 1 completed (op 25 in the wolf's death script)
        talk(elder, 0, "Con đã diệt được sói xám! Làng Khê bình yên rồi, cảm ơn con.");
        jump(elder, 10);
        ifQuest(elder, 13, 8, 1, 6);
        talk(elder, 0, "Sói xám vẫn lảng vảng ngoài đường đá phía nam. Con cẩn thận nhé.");
        jump(elder, 10);
        talk(elder, 0, "Chào con, ta là trưởng làng Khê. Mấy hôm nay trong làng không được yên. Đêm nào cũng nghe tiếng sói tru ngoài cổng, dân làng không dám ra đồng.");
        elder.op(27, out -> { out.writeUTF("truonglang"); out.writeUTF(""); });
        ifStat(elder, 12, "Trả lời trưởng làng", 0, 0, 10);
        elder.op(27, out -> { out.writeUTF("soixam"); out.writeUTF(""); });
        NPC_SCRIPTS.put("truonglang_noi", elder.end().build());

        // Bà Tư: a list choice; the first answer gives quest 2 (talk to the ferryman), the second a key box (closes on key 5 only)
        Script tu = new Script();
        // Ops 0-2 are completed, 3-5 under way, 6 the greeting, 7 the choice, 8-10 the first
        // answer (gives quest 2), 11-12 the second answer, and 13 the end op. "Để sau" fails both
        // answer tests and reaches 13.
        ifQuest(tu, 12, 3, 2, 3);                               // quest 2 completed (op 25 in the ferryman's talk)
        say(tu, "Bà Tư: Ông lái đò nhận được thư rồi à? Cảm ơn cháu nhiều!");
        jump(tu, 13);
        ifQuest(tu, 13, 8, 2, 6);
        say(tu, "Bà Tư: Ông lái đò ở bến sông phía đông, cạnh con đường đá.");
        jump(tu, 13);
        talk(tu, 1, "Cháu ơi, bà có lá thư gửi ông lái đò bên sông mà chân bà yếu quá.");
        choice(tu, "Bà Tư: Cháu giúp bà được không?", "Trả lời bà Tư", "Mang thư giúp bà", "Hỏi đường", "Để sau");
        ifStat(tu, 12, "Trả lời bà Tư", 0, 0, 11);
        tu.op(98, out -> { out.writeShort(2); out.writeShort(0); });
        jump(tu, 13);
        ifStat(tu, 13, "Trả lời bà Tư", 0, 1, 13);
        // With the flag true a long key follows, unlike say(), which writes false and nothing
        // more.
        tu.op(45, out -> { out.writeUTF(t("Bến sông ở cuối con đường đá phía đông. (Nhấn phím 5)")); out.writeBoolean(true); out.writeLong(5); });
        NPC_SCRIPTS.put("batu", tu.end().build());

        // the ferryman: with quest 2 running he takes the letter; op 23 pays the rewards line by line (and waits for
        // them), op 25 marks it completed (the quest log's second list)
        Script ferry = new Script();
        // The letter branch is ops 1-5 and jumps to 7, the end op. The ferryman's other talk (op
        // 6) therefore runs only when quest 2 is not under way.
        ifQuest(ferry, 12, 8, 2, 6);
        talk(ferry, 2, "Thư của bà Tư à? Cảm ơn cháu, đây là chút quà cho cháu.");
        ferry.op(16, out -> { out.writeUTF(t("Gặp ông lái đò")); out.writeInt(1); });
        ferry.op(23, out -> { });
        ferry.op(25, out -> out.writeShort(2));
        jump(ferry, 7);
        ferry.op(27, out -> { out.writeUTF("laido_viec"); out.writeUTF(""); });  // quests 3, 4 and 6, then the river talk
        NPC_SCRIPTS.put("laido", ferry.end().build());

        // the teacher: a list choice of the four guides /t1../t4 (op 99: 0 t1, 1 t2, 2 t3, 4 t4)
        Script teacher = new Script();
        choice(teacher, "Thầy đồ: Con đến học hay giúp việc?", "Bài học thầy đồ", "Đi lại", "Rèn đồ", "Đánh nhau", "Bảng trạng thái", "Việc làng");
        int[] lessons = {0, 1, 2, 4};
        for (int i = 0; i < 4; i++) {
            int lesson = lessons[i];
            // Branch i holds ops 1 + 3i to 3 + 3i, so a false test goes to 4 + 3i, the next
            // branch's test. Every taken branch jumps to 15, the end op. For i = 3 the target 13
            // is the "Việc làng" test below.
            ifStat(teacher, i == 0 ? 12 : 13, "Bài học thầy đồ", 0, i, 4 + 3 * i);
            teacher.op(99, out -> out.writeByte(lesson));
            jump(teacher, 15);
        }
        ifStat(teacher, 13, "Bài học thầy đồ", 0, 4, 15);       // "Việc làng", quests 5, 4 and 6
        teacher.op(27, out -> { out.writeUTF("thaydo_viec"); out.writeUTF(""); });
        NPC_SCRIPTS.put("thaydo", teacher.end().build());

        // the cut-scene at the fence gap (once): bars, fade, caption, camera pan, the elder walks up, talks, a yes / no
        // choice that branches, a delay, he walks back, the camera returns
        Script scene = new Script();
        // The scene runs once: op 1 sets the stat, and from then on the test jumps to 24, the end
        // op.
        ifStat(scene, 12, "Cảnh cổng rào", 0, 0, 24);
        scene.op(17, out -> { out.writeUTF(t("Cảnh cổng rào")); out.writeInt(1); });
        scene.op(46, out -> out.writeByte(2));                 // the hero stops (idle), held keys dropped
        scene.op(9, out -> out.writeBoolean(true));
        scene.op(78, out -> out.writeByte(1));                 // letter-box bars open (waits)
        scene.op(38, out -> { out.writeBoolean(true); out.writeInt(0); });   // fade: the screen black
        scene.op(79, out -> { out.writeInt(0x000000); out.writeInt(0xFFFFFF); out.writeUTF(t("Chiều hôm ấy, bên cổng rào làng Khê...")); });
        scene.op(38, out -> { out.writeBoolean(false); out.writeInt(0); });  // back to the world
        scene.op(18, out -> { out.writeShort(NPCS[0][2] * 16 + 8); out.writeShort(NPCS[0][3] * 16 + 12); out.writeBoolean(false); });
        scene.op(7, out -> {
            out.writeShort(1);
            out.writeUTF(NPC_NAMES[0]);
            out.writeByte(3);
            int[][] path = {{3, 11}, {13, 11}, {13, 17}};
            for (int[] p : path) { out.writeShort(p[0] * 16 + 8); out.writeShort(p[1] * 16 + 12); }
        });
        scene.op(48, out -> out.writeBoolean(false));
        talk(scene, 0, "Con định ra khỏi làng sao? Ngoài kia đường xa, thú dữ nhiều lắm.");
        choice(scene, "Trưởng làng: Con vẫn muốn đi chứ?", "Ra khỏi làng", "Vâng, con đi", "Con ở lại");
        // This is op 13. A no jumps to 17, the stay-behind line. The yes branch (14-16) jumps over
        // it to 18, the delay, so both paths join the walk back.
        ifStat(scene, 12, "Ra khỏi làng", 0, 0, 17);
        talk(scene, 0, "Tốt lắm. Nhớ ghé bến sông, ông lái đò sẽ chỉ đường cho con. Cầm lấy mấy bình máu này.");
        scene.op(30, out -> { out.writeBoolean(true); out.writeShort(9); out.writeByte(2); out.writeByte(2); }); // item-gain box: 2 small HP potions
        jump(scene, 18);
        talk(scene, 0, "Ừ, ở lại giúp dân làng trước đã. Có gì cứ đến tìm ta.");
        scene.op(42, out -> out.writeShort(20));
        scene.op(7, out -> {
            out.writeShort(1);
            out.writeUTF(NPC_NAMES[0]);
            out.writeByte(3);
            int[][] path = {{13, 11}, {3, 11}, {NPCS[0][2], NPCS[0][3]}};
            for (int[] p : path) { out.writeShort(p[0] * 16 + 8); out.writeShort(p[1] * 16 + 12); }
        });
        scene.op(4, out -> { out.writeUTF(NPC_NAMES[0]); out.writeByte(1); });
        scene.op(48, out -> out.writeBoolean(false));
        scene.op(78, out -> out.writeByte(0));                 // bars close (waits)
        scene.op(9, out -> out.writeBoolean(false));
        NPC_SCRIPTS.put("M1_canh", scene.end().build());
        for (String n : NPC_NAMES) t(n);
    }

    /** Quest 2 (type 2, QuestEntry): take Bà Tư's letter to the ferryman; the ferryman gets the marker, the stat is set by his talk. */
    static byte[] talkQuest() throws IOException {
        return bytes(out -> {
            questHead(out, 2, 2, 300, t("Lá thư của bà Tư"), t("Mang lá thư của bà Tư tới ông lái đò ở bến sông phía đông."));
            out.writeShort(3);                                   // rewards: 300 money, 80 EXP, 2 small HP potions (item 9)
            out.writeShort(0);
            out.writeInt(300);
            out.writeShort(1);
            out.writeInt(80);
            out.writeShort(2);
            out.writeInt(9);
            out.writeInt(2);
            out.writeUTF(NPC_NAMES[2]);                          // npcName: marker over him
            out.writeUTF("Gặp ông lái đò");                       // target stat
        });
    }

    // ---- the quest kinds no quest shipped: collect (3), plain (4), group (5), chained (6) ----
    static final int SAT_THO = 120, DA_THU = 121, TINH_THACH = 122, BINH_MAU = 9, BINH_NOI_LUC = 10, BINH_MAU_LON = 11;

    /** Quest.readFrom from the parent field on: parent (a nested record of that type, -1 none), reward, title, description, rewards {kind, value...}. */
    static void questRecord(DataOutputStream out, int parentType, Body parent, int reward, String title, String description, int[]... steps) throws IOException {
        out.writeShort(parentType);
        // parent is written only when parentType is 0 or more, which is why callers pass null with
        // -1.
        if (parentType >= 0) parent.write(out);
        out.writeShort(reward);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeBoolean(false);
        out.writeUTF(title.isEmpty() ? title : t(title));
        out.writeUTF(description.isEmpty() ? description : t(description));
        out.writeUTF("");
        out.writeInt(0);
        out.writeShort(steps.length);                           // 0 money, 1 EXP: s4 amount; 2 item: s4 id, s4 count
        // Each step writes its kind as a short and the rest as ints: {2, BINH_NOI_LUC, 2} writes
        // s2 2, s4 10, s4 2.
        for (int[] st : steps) { out.writeShort(st[0]); for (int k = 1; k < st.length; k++) out.writeInt(st[k]); }
    }

    /** CollectTask's tail: item id, count, the level an equipped item needs to count. */
    static void collect(DataOutputStream out, int item, int count) throws IOException {
        out.writeInt(item);
        out.writeInt(count);
        out.writeByte(0);
    }

    /**
     * Quest 3 (type 3, CollectTask): 3 Sắt thô for the ferryman; paid where the count is reached (Quest.showRewards), marked done by him.
     * Quest 4 (type 0, plain Quest: no tick of its own): the teacher's errand to the ferryman, whose talk pays and completes it.
     * Quest 5 (type 4, TaskGroup): 2 Da thú and 1 Tinh thạch for the teacher; its sub-quests have no title (only the group pays).
     * Quest 6 (type 3 with a type 2 parent): 2 Bình máu nhỏ, then the talk with the ferryman (the untitled parent) pays it.
     */
    static byte[] questKinds() throws IOException {
        // questJobs runs first so the scripts handing out quests 3-6 are already in NPC_SCRIPTS
        // when the static block calls this.
        questJobs();
        return bytes(out -> {
            // Each record starts with s2 id and s2 type: (3, 3) collect, (4, 0) plain, (5, 4)
            // group, and (6, 3) collect with a type-2 parent.
            out.writeShort(3);
            out.writeShort(3);
            questRecord(out, -1, null, 200, "Sắt thô vá thuyền", "Ông lái đò cần 3 Sắt thô để vá thuyền. Tiệm trong làng có bán, rương gỗ cũng có.",
                    new int[] {0, 200}, new int[] {1, 60}, new int[] {2, BINH_NOI_LUC, 2});
            collect(out, SAT_THO, 3);
            out.writeShort(4);
            out.writeShort(0);
            questRecord(out, -1, null, 150, "Hỏi thăm ông lái đò", "Thầy đồ nhờ ghé bến sông phía đông hỏi thăm ông lái đò.");
            out.writeShort(5);
            out.writeShort(4);
            questRecord(out, -1, null, 300, "Bút lông cho thầy đồ", "Gom 2 Da thú và 1 Tinh thạch cho thầy đồ làm bộ bút lông mới.",
                    new int[] {0, 300}, new int[] {1, 100});
            out.writeShort(2);
            for (int[] sub : new int[][] {{DA_THU, 2}, {TINH_THACH, 1}}) {
                // Group members carry their type but no id of their own.
                out.writeShort(3);
                questRecord(out, -1, null, 0, "", "");
                collect(out, sub[0], sub[1]);
            }
            out.writeShort(6);
            out.writeShort(3);
            questRecord(out, 2, p -> {
                questRecord(p, -1, null, 0, "", "");
                p.writeUTF(NPC_NAMES[2]);                        // npcName: marker over the ferryman
                p.writeUTF(t("Giao bình máu"));                  // target stat, set by his talk
            }, 150, "Bình máu cho chuyến đò", "Gom 2 Bình máu nhỏ rồi mang tới ông lái đò ở bến sông.",
                    new int[] {0, 150}, new int[] {2, BINH_MAU_LON, 1});
            collect(out, BINH_MAU, 2);
        });
    }

    /** Op 12 on holding at least count of item id (condition 6): false jumps to target. */
    static Script ifHoldsAtLeast(Script s, int id, int count, int target) throws IOException {
        return s.op(12, out -> {
            // count is a byte.
            out.writeShort(6); out.writeShort(id); out.writeByte(count);
            out.writeShort(0);
            out.writeShort(0); out.writeInt(1);
            out.writeShort(target);
        });
    }

    /**
     * Sub-scripts (op 27) of the ferryman's and the teacher's talks. Conditions: 8 started (under way), 5 not completed
     * but fulfilled or started (here: paid, Quest.showRewards clears started), 3 completed (op 25). Op 98 gives a quest and
     * ticks them; op 23 then waits while a quest already fulfilled pays its lines.
     */
    static void questJobs() throws IOException {
        Script f = new Script();
        ifQuest(f, 12, 8, 4, 5);                                // quest 4 (plain): the teacher's greeting; his talk pays it
        talk(f, 2, "Thầy đồ nhờ cháu hỏi thăm ông à? Cảm ơn cháu. Cầm chút tiền đi đường.");
        f.op(25, out -> out.writeShort(4));
        f.op(43, out -> { out.writeBoolean(true); out.writeShort(9); out.writeShort(150); });
        jump(f, 27);
        ifQuest(f, 12, 8, 6, 14);                               // quest 6 (chained): with 2 Bình máu nhỏ the talk sets the parent's stat
        ifHoldsAtLeast(f, BINH_MAU, 2, 12);
        talk(f, 2, "Hai bình máu cho chuyến đò xa? Tốt quá, ông nhận nhé.");
        f.op(16, out -> { out.writeUTF("Giao bình máu"); out.writeInt(1); });
        f.op(23, out -> { });
        f.op(25, out -> out.writeShort(6));
        jump(f, 27);
        talk(f, 2, "Ông cần 2 Bình máu nhỏ cho chuyến đò xa. Lợn rừng trên núi hay đánh rơi, tiệm cũng bán.");
        jump(f, 27);
        ifQuest(f, 12, 8, 3, 17);                               // quest 3 (collect) under way
        talk(f, 2, "Cháu tìm đủ 3 Sắt thô chưa? Tiệm trong làng có bán, rương gỗ cũng có.");
        jump(f, 27);
        ifQuest(f, 12, 5, 3, 21);                               // quest 3 paid where the count was reached: he marks it done
        talk(f, 2, "Đủ sắt rồi, ông vá xong thuyền. Cảm ơn cháu nhiều!");
        f.op(25, out -> out.writeShort(3));
        jump(f, 27);
        ifQuest(f, 12, 3, 3, 24);
        talk(f, 2, "Nước sông hôm nay chảy xiết lắm, cháu đừng lội qua. Đá vàng kia nhảy qua được.");
        jump(f, 27);
        talk(f, 2, "Thuyền ông thủng mấy chỗ, cần 3 Sắt thô để vá. Cháu tìm giúp ông nhé?");
        f.op(98, out -> { out.writeShort(3); out.writeShort(0); });
        f.op(23, out -> { });
        // The targets above are numbered by hand. Quest 4 is ops 0-4, quest 6 is 5-13, quest 3
        // under way is 14-16, paid is 17-20, completed is 21-23, and the offer is 24-26, so 27 is
        // the end op. Any change in op count throws here instead of building a script whose
        // targets are one op off.
        if (f.count != 27) throw new IllegalStateException("laido_viec: " + f.count);
        NPC_SCRIPTS.put("laido_viec", f.end().build());

        Script d = new Script();
        ifQuest(d, 12, 8, 5, 3);                                // quest 5 (group) under way
        talk(d, 3, "Con gom đủ 2 Da thú và 1 Tinh thạch chưa? Tiệm trong làng có bán cả.");
        jump(d, 28);
        ifQuest(d, 12, 5, 5, 7);                                // quest 5 paid: he marks it done
        talk(d, 3, "Đủ cả rồi! Thầy làm được bộ bút lông mới. Cảm ơn con.");
        d.op(25, out -> out.writeShort(5));
        jump(d, 28);
        ifQuest(d, 12, 3, 5, 22);                               // not done yet: he gives quest 5
        ifQuest(d, 12, 8, 4, 11);                               // quest 4 (plain) under way
        talk(d, 3, "Con đã ghé ông lái đò chưa? Ông ấy ở bến sông phía đông.");
        jump(d, 28);
        ifQuest(d, 12, 3, 4, 26);                               // not done yet: he gives quest 4
        ifQuest(d, 12, 8, 6, 15);                               // quest 6 (chained) under way
        talk(d, 3, "Ông lái đò cần 2 Bình máu nhỏ. Lợn rừng trên núi hay đánh rơi, tiệm cũng bán.");
        jump(d, 28);
        ifQuest(d, 12, 3, 6, 18);                               // not done yet: he gives quest 6
        talk(d, 3, "Con giúp cả làng rồi, thầy chẳng còn việc gì nhờ nữa.");
        jump(d, 28);
        talk(d, 3, "Ông lái đò sắp chở khách đi xa, cần 2 Bình máu nhỏ. Con gom rồi mang tới cho ông ấy nhé.");
        d.op(98, out -> { out.writeShort(6); out.writeShort(0); });
        d.op(23, out -> { });
        jump(d, 28);
        talk(d, 3, "Thầy muốn làm bộ bút lông mới: con gom giúp thầy 2 Da thú và 1 Tinh thạch nhé.");
        d.op(98, out -> { out.writeShort(5); out.writeShort(0); });
        d.op(23, out -> { });
        jump(d, 28);
        talk(d, 3, "Con ghé bến sông hỏi thăm ông lái đò giúp thầy nhé. Lâu rồi thầy chưa gặp ông ấy.");
        d.op(98, out -> { out.writeShort(4); out.writeShort(0); });
        // Same check for the teacher. Ops 0-2 cover quest 5 under way, 3-6 paid, 7-11 the quest 4
        // checks, 12-17 quest 6, 18-21 giving quest 6, 22-25 giving 5, and 26-27 giving 4. Index
        // 28 is the end op. A quest 5 not yet completed jumps straight to 22, so the quests are
        // offered in the order 5, 4, 6.
        if (d.count != 28) throw new IllegalStateException("thaydo_viec: " + d.count);
        NPC_SCRIPTS.put("thaydo_viec", d.end().build());
    }

    /** The NPCs' role files (no rules: they stand, talk and walk scripted paths) and the tutorial guides /t1../t4. */
    static void npcRoles() throws IOException {
        for (int i = 0; i < NPCS.length; i++) {
            int[] n = NPCS[i];
            // n[4] (4 for the elder, 1 for the others) sets both the walk sequence's speed and the
            // template's speed field.
            ROLES.put("role" + n[0] + ".dat", npcRole(n[0], NPC_NAMES[i], n[1], n[4], out -> out.writeShort(0)));
        }
        // tutorial (GameScreen tick): s2 count | count x {s2, u1 op, args}; 201 blinking frame, 202 clear, 203 text (waits for OK), 204 key class
        for (Object[] g : GUIDES) {
            save((String) g[0], bytes(out -> {
                // g[0] is the file name and the rest are steps. Each step starts with s2 0 and the
                // op byte. A String becomes op 203 with its text and s2 0, an Integer a bare op
                // (202), and an array its op followed by its arguments. In t1, {201, 96, 120, 48,
                // 56} writes 201 and four shorts.
                out.writeShort(g.length - 1);
                for (int i = 1; i < g.length; i++) {
                    Object step = g[i];
                    out.writeShort(0);
                    if (step instanceof String) {
                        out.write(203);
                        out.writeUTF((String) step);
                        out.writeShort(0);
                    } else if (step instanceof Integer) {
                        out.write((Integer) step);
                    } else {
                        Object[] a = (Object[]) step;
                        out.write((Integer) a[0]);
                        if (a.length == 2 && a[1] instanceof Long) out.writeLong((Long) a[1]);   // 204 key class; 200 page: short
                        else for (int k = 1; k < a.length; k++) out.writeShort((Integer) a[k]);
                    }
                }
            }));
        }
    }

    // ---- new game: the hero, the first two maps, their scripts, /minimap and /scenelv.dat ----
    // Hero animation 201 (200 + role number, as the monsters' animations): 4 part images stacked (Hero.frames slots
    // 0 body, 1 head, 2 legs, 3 sword; equipment swaps a slot's image), 40 sequences = state * 4 + direction
    // (states of Hero.animations: 0 attack, 1 walk, 2 idle, 4 hurt, 5 knock-down, 6 jump, 9 fly; 3, 7, 8 = idle);
    // TitleScreen draws sequence 7 (walk right) frames 0-3 under the loading text.
    static final int HERO_ANIM = 201;
    /**
     * Row order is the module order heroFrame places: 0 body, 1 head, 2 legs, 3 sword.
     */
    static final int[][] HERO_PARTS = {{5001, 16, 12, 0x2848A8}, {5002, 16, 10, 0xE8B888}, {5003, 16, 10, 0x503020}, {5004, 4, 16, 0xC8C8D8}};
    static final int HERO_WALK_SPEED = 4, HERO_FLY_SPEED = 8;
    static final Map<String, byte[]> EXTRA_ANIMS = new TreeMap<>();
    // map objects (and role92's projectile): {animation id, width, height, colour, sequences, frames}; images 1000 + id like ANIMS
    static final int[][] MAP_OBJECTS = {
        {301, 24, 32, 0x1B5E20, 1, 2},  // tree
        {302, 6, 14, 0xFF9800, 1, 4},   // torch
        {292, 12, 12, 0xFFF176, 8, 2},  // the ultimate's projectile (role92.dat): flight seq 0-3, impact seq 4-7
    };
    static final int TILES_1 = 600, TILES_OVERLAY = 601, TILES_2 = 602;

    /** Hero frame: dir 0-3, kind 0-3 walk poses, 4 attack, 5 hurt, 6 jump; bottom-centred at the feet. */
    static void heroFrame(DataOutputStream out, int dir, int kind) throws IOException {
        // Vertical offset per kind: walk poses 1 and 3 raise the figure 1 px, hurt 2 px, and the
        // jump 8 px.
        int bob = kind == 1 || kind == 3 ? -1 : kind == 5 ? -2 : kind == 6 ? -8 : 0;
        int[][] sword = {{4, -28}, {-10, -22}, {-12, -20}, {8, -20}};
        int[][] reach = {{4, -40}, {-10, -10}, {-18, -20}, {14, -20}};
        int[] sw = kind == 4 ? reach[dir] : sword[dir];
        box(out, -20, -48, 20, 8);                             // paint box
        out.writeBoolean(true);
        // Box A is the body shifted with bob, except on attack frames, where HERO_REACH replaces
        // it.
        int[] hit = kind == 4 ? HERO_REACH[dir] : new int[] {-8, -32 + bob, 8, bob};
        box(out, hit[0], hit[1], hit[2], hit[3]);               // box A (hit box; the sword's reach on attack frames)
        out.writeBoolean(true);
        box(out, -6, -6, 6, 0);                                 // box B (feet, blocking)
        // Four placements: the three body parts and the sword. The sword's place in the list
        // decides whether it is drawn behind them or in front.
        out.writeShort(4);
        // Legs (module 2) sit at -10, body (0) at -22, head (1) at -32. The legs rise with bob
        // only in the jump kind; otherwise they stay planted while body and head bob.
        int[][] placed = {{2, -8, -10 + (kind == 6 ? bob : 0)}, {0, -8, -22 + bob}, {1, -8, -32 + bob}};
        if (dir == 0) placement(out, 3, sw[0], sw[1] + bob);   // the sword behind the back when facing up
        for (int[] p : placed) placement(out, p[0], p[1], p[2]);
        if (dir != 0) placement(out, 3, sw[0], sw[1] + bob);
    }

    /** The transformed hero (form 2, card 4): twice as broad and a head taller, a sword in each hand; same kinds as heroFrame. */
    static void heroGiantFrame(DataOutputStream out, int dir, int kind) throws IOException {
        int bob = kind == 1 || kind == 3 ? -1 : kind == 5 ? -2 : kind == 6 ? -8 : 0;
        int lunge = kind == 4 ? 6 : 0;
        box(out, -24, -60, 24, 8);                             // paint box
        out.writeBoolean(true);
        int[] hit = kind == 4 ? GIANT_REACH[dir] : new int[] {-16, -44 + bob, 16, bob};
        box(out, hit[0], hit[1], hit[2], hit[3]);
        out.writeBoolean(true);
        box(out, -10, -6, 10, 0);
        // Nine placements: legs and body twice side by side, a second body row, one head, and a
        // sword on each side.
        out.writeShort(9);
        int jump = kind == 6 ? bob : 0;
        int[][] placed = {{2, -16, -10 + jump}, {2, 0, -10 + jump}, {0, -16, -22 + bob}, {0, 0, -22 + bob},
                {0, -16, -34 + bob}, {0, 0, -34 + bob}, {1, -8, -44 + bob}};
        for (int[] p : placed) placement(out, p[0], p[1], p[2]);
        // The 6 px lunge on attack frames moves the left sword only when facing left and the right
        // sword only when facing right.
        placement(out, 3, -20 - (dir == 2 ? lunge : 0), -34 + bob);
        placement(out, 3, 16 + (dir == 3 ? lunge : 0), -34 + bob);
    }

    /** Transformed hero box A on the attack frames, by facing up, down, left, right. */
    static final int[][] GIANT_REACH = {{-20, -58, 20, -4}, {-20, -16, 20, 34}, {-42, -40, 4, 0}, {-4, -40, 42, 0}};

    static void placement(DataOutputStream out, int module, int dx, int dy) throws IOException {
        out.writeShort(module);
        out.writeByte(0);
        out.writeShort(dx);
        out.writeShort(dy);
    }

    static byte[] heroAnimation() throws IOException {
        // state -> {frame kinds}, ticks per frame
        // jump: Hero loops frames 1-3 while in the air, lands on frame 4 (the distance's remainder); frame 5 is one more
        // tick in state 6, which clears the arc offset a sideways jump leaves (else a later fly drifts off its target)
        int[][] kinds = {{4, 4, 0}, {0, 1, 2, 3}, {0}, {0}, {5, 5}, {5, 5, 0}, {6, 6, 6, 6, 6, 0}, {0}, {0}, {6}};
        int[] ticks = {2, 2, 5, 5, 2, 2, 1, 5, 5, 1};
        return bytes(out -> {
            out.writeBoolean(false);                            // several images
            out.writeByte(HERO_PARTS.length);
            for (int[] p : HERO_PARTS) { out.writeShort(p[0]); out.writeUTF(""); }
            out.writeShort(HERO_PARTS.length);                  // modules: one per part image, y through the stack
            int y = 0;
            for (int[] p : HERO_PARTS) { box(out, 0, y, p[1], p[2]); y += p[2]; }
            out.writeShort(2 * 4 * 7);                          // frames: dir * 7 + kind, then the same for form 2 (heroGiantFrame)
            for (int dir = 0; dir < 4; dir++) for (int kind = 0; kind < 7; kind++) heroFrame(out, dir, kind);
            for (int dir = 0; dir < 4; dir++) for (int kind = 0; kind < 7; kind++) heroGiantFrame(out, dir, kind);
            out.writeShort(80);                                 // sequences: state * 4 + dir; 40 + state * 4 + dir for form 2
            for (int giant = 0; giant < 2; giant++) {
                for (int state = 0; state < 10; state++) {
                    for (int dir = 0; dir < 4; dir++) {
                        out.writeUTF("");
                        out.writeShort(kinds[state].length);
                        // Frame index is giant * 28 + dir * 7 + kind, so form 2 walking right (dir
                        // 3) with kind 2 uses frame 28 + 21 + 2 = 51. Within each form the
                        // sequences run state * 4 + dir, so sequence 7 is state 1, dir 3.
                        for (int k : kinds[state]) { out.writeByte(ticks[state]); out.writeShort(giant * 28 + dir * 7 + k); }
                    }
                }
            }
        });
    }

    /** Skill (Skill.load): s1, UTF name, UTF, s1, s1, u1 type 0, s1 0 codes, s2, s2, Instruction, no 2nd, 3 flags, s1, Effect 0, s1, u1 0. */
    static void heroSkill(DataOutputStream out, String name) throws IOException {
        out.writeByte(0);
        out.writeUTF(name);
        out.writeUTF("");
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(0);
        // The table ends with the frame count 3 and three event bytes of -1, so anim.length - 2 is
        // frame 1's event. This relies on animTable's layout and on the 3 frames.
        byte[] anim = bytes(o -> animTable(o, HERO_ANIM, 0, 3, 0));
        if (name.equals("Kiếm khí")) anim[anim.length - 2] = 5;  // frame event 5 on frame 1 throws the card's projectile (cards 1, 6)
        if (name.equals("Tất sát")) anim[anim.length - 2] = 7;   // frame event 7 on frame 1 throws the ultimate (Hero.castUltimate)
        out.write(anim);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
    }

    /**
     * role1.dat (Hero.loadRoleFile): stats, 3 forms of 10 state animations (0 the hero; 1, which script op 58 can set and
     * Hero reads as "cannot attack", the same look; 2 the transform of card 4, sequences 40-79), 3 attack skills, no move
     * skills, no names.
     */
    static byte[] heroRole() throws IOException {
        return bytes(out -> {
            out.writeShort(1);
            int[][] stats = {{0, 300}, {1, 10}, {2, 25}, {3, 100}, {5, 5}, {6, 90}, {7, 5}};
            out.writeShort(stats.length);
            for (int[] s : stats) { out.writeShort(s[0]); out.writeShort(s[1]); }
            out.write(3);                                       // forms
            for (int form = 0; form < 3; form++) {
                // Form 2 reads the giant sequences 40-79; forms 0 and 1 share 0-39.
                int base = form == 2 ? 40 : 0;
                out.write(10);
                for (int state = 0; state < 10; state++) {
                    // These counts must equal the lengths of heroAnimation's kinds rows, since
                    // these tables name frames of those sequences.
                    int frames = new int[] {3, 4, 1, 1, 2, 3, 6, 1, 1, 1}[state];
                    int speed = state == 1 ? HERO_WALK_SPEED : state == 9 ? HERO_FLY_SPEED : 0;
                    if (state == 0) heroCombo(out, base); else      // the attack is a combo of four
                    animTable(out, HERO_ANIM, base + state * 4, frames, speed);
                }
            }
            out.writeBoolean(false);
            out.write(3);
            heroSkill(out, "Chém");
            heroSkill(out, "Kiếm khí");
            heroSkill(out, "Tất sát");
            out.writeByte(0);
            out.write(0);
            out.write(0);
        });
    }

    /** A tileset: 16x16 cells side by side, each one flat colour with a darker edge. */
    static byte[] tileset(int... colours) throws IOException {
        BufferedImage img = new BufferedImage(16 * colours.length, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < colours.length; i++) {
            // Each cell is filled darker, then repainted in its colour except for its right column
            // and bottom row, leaving a 1 px dark edge. Cell order follows the GRASS..FLY
            // constants for base sets and the overlay cells 0 and 1.
            g.setColor(new Color(colours[i]).darker());
            g.fillRect(16 * i, 0, 16, 16);
            g.setColor(new Color(colours[i]));
            g.fillRect(16 * i, 0, 15, 15);
        }
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // base tileset cells
    static final int GRASS = 0, WALL = 1, WATER = 2, PATH = 3, SHALLOW = 4, DOOR = 5, JUMP = 6, FLY = 7;

    /** A map being drawn: tile types, base and overlay cells (255 = none), animated objects. */
    static final class TileMap {
        final String name;
        final int w, h, tiles;
        final int[][] type, base, over;
        final java.util.List<int[]> objects = new java.util.ArrayList<>();

        TileMap(String name, int w, int h, int tiles) {
            this.name = name;
            this.w = w;
            this.h = h;
            this.tiles = tiles;
            // Arrays are indexed [x][y], and build writes them column by column with x outer.
            type = new int[w][h];
            base = new int[w][h];
            over = new int[w][h];
            for (int[] col : over) java.util.Arrays.fill(col, 255);
            // The whole map starts as grass of type 0, with a border of type-3 walls on all four
            // edges.
            fill(0, 0, w - 1, h - 1, GRASS, 0);
            for (int x = 0; x < w; x++) { set(x, 0, WALL, 3); set(x, h - 1, WALL, 3); }
            for (int y = 0; y < h; y++) { set(0, y, WALL, 3); set(w - 1, y, WALL, 3); }
        }

        /**
         * base picks the tileset cell and type the tile's behaviour. map1 sets a type alone to
         * block a tile that still looks like grass.
         */
        void set(int x, int y, int cell, int t) { base[x][y] = cell; type[x][y] = t; }

        /**
         * Both corners are inclusive: fill(18, 1, 19, 28, ...) covers 2 columns by 28 rows.
         */
        void fill(int x0, int y0, int x1, int y1, int cell, int t) {
            for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) set(x, y, cell, t);
        }

        byte[] build() throws IOException {
            return bytes(out -> {
                out.writeUTF(name);
                out.write(16);
                // Width, height and the later tile and object coordinates are single bytes, so a
                // map must stay within 255 tiles a side.
                out.write(w);
                out.write(h);
                out.writeShort(tiles);
                for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) { out.write(base[x][y]); out.write(0); out.write(0); }
                out.writeShort(TILES_OVERLAY);
                for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) {
                    int c = over[x][y];
                    // An empty overlay cell writes 255 twice; a used one writes its cell and 0.
                    out.write(c); out.write(c == 255 ? 255 : 0); out.write(0);
                }
                out.writeShort(objects.size());
                for (int[] o : objects) { out.writeShort(o[0]); out.writeShort(0); out.write(o[1]); out.write(o[2]); out.writeByte(0); }
                // Only tiles with a non-zero type are listed, as x, y, type.
                int n = 0;
                for (int[] col : type) for (int t : col) if (t != 0) n++;
                out.writeShort(n);
                for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) if (type[x][y] != 0) { out.write(x); out.write(y); out.write(type[x][y]); }
                out.write(0);
                out.writeBoolean(false);
            });
        }
    }

    /** Map 1, Xóm Khê (30 x 30): start at (5,5), a wall post at column 12, the river (columns 18-19) with jump and fly tiles,
     *  a fence (row 20) with vertical jump and fly tiles, shallow water, the stone tablet and the door east of the river. */
    static byte[] map1() throws IOException {
        TileMap m = new TileMap("Xóm Khê", 30, 30, TILES_1);
        m.fill(12, 3, 12, 7, WALL, 3);                          // wall post: walking right from (5,5) stops at column 11
        m.fill(18, 1, 19, 28, WATER, 3);                        // the river
        m.fill(17, 8, 17, 10, JUMP, 14);                        // jump right over the river
        m.fill(20, 8, 20, 10, JUMP, 13);                        // jump left
        m.fill(17, 14, 17, 16, FLY, 8);                         // fly right
        m.fill(20, 14, 20, 16, FLY, 7);                         // fly left
        m.fill(1, 20, 13, 20, WALL, 3);                         // the fence, open at columns 14-16
        m.fill(3, 19, 5, 19, JUMP, 12);                         // jump down over the fence
        m.fill(3, 21, 5, 21, JUMP, 11);                         // jump up
        m.fill(9, 19, 11, 19, FLY, 6);                          // fly down
        m.fill(9, 21, 11, 21, FLY, 5);                          // fly up
        m.fill(6, 24, 10, 27, SHALLOW, 10);                     // shallow water: ripples
        m.fill(4, 9, 16, 9, PATH, 0);                           // path to the tablet
        m.set(8, 9, DOOR, 0);                                   // stone tablet (event M1_bia)
        m.set(WELL[0], WELL[1], DOOR, 0);                       // the well (event gieng)
        m.fill(21, 5, 27, 5, PATH, 0);
        m.set(25, 4, DOOR, 0);                                  // the door (event M1_cua)
        for (int x = 2; x <= 4; x++) m.over[x][2] = 0;          // leaves over the path
        for (int x = 23; x <= 27; x++) m.over[x][3] = 1;        // roof over the door
        m.objects.add(new int[] {301, 14, 3});
        m.objects.add(new int[] {301, 14, 25});
        m.objects.add(new int[] {301, 26, 20});
        m.objects.add(new int[] {302, 24, 4});
        m.objects.add(new int[] {302, 26, 4});
        m.set(TRIAL_GATE[0], TRIAL_GATE[1], DOOR, 0);           // the trial gate (event phuban_cong)
        m.type[CHEST_TILE[0]][CHEST_TILE[1]] = 3;              // the chest's tile stops the hero in front of it (props don't block him)
        return m.build();
    }

    /** Map 2, Núi Trúc (24 x 20): the way back west at (2,10), bamboo walls, a pond, jump tiles over a ditch, a tablet. */
    static byte[] map2() throws IOException {
        TileMap m = new TileMap("Núi Trúc", 24, 20, TILES_2);
        m.set(1, 10, DOOR, 0);                                  // the way back (event M2_cua)
        m.fill(6, 3, 7, 7, WALL, 3);                            // bamboo clumps
        m.fill(6, 13, 7, 16, WALL, 3);
        m.fill(15, 1, 15, 18, WATER, 3);                        // a ditch
        m.fill(14, 9, 14, 11, JUMP, 14);
        m.fill(16, 9, 16, 11, JUMP, 13);
        m.fill(10, 14, 13, 17, SHALLOW, 10);                    // the pond
        m.set(12, 6, DOOR, 0);                                  // tablet (event M2_bia)
        m.set(CITY_GATE[0], CITY_GATE[1], DOOR, 0);             // the city gate (event congthanh)
        for (int y = 3; y <= 7; y++) m.over[8][y] = 0;
        m.objects.add(new int[] {301, 4, 4});
        m.objects.add(new int[] {301, 20, 15});
        m.objects.add(new int[] {302, 2, 9});
        return m.build();
    }

    static final String HERO = "Văn Thanh Hòe";
    static final int[] WELL = {6, 13}, CITY_GATE = {22, 4};     // map 1 and map 2 tiles

    /** Op 21: the event script on the given tiles (pixel centres). */
    static Script events(Script s, String script, int... tiles) throws IOException {
        return s.op(21, out -> {
            out.writeUTF(script);
            out.writeByte(tiles.length / 2);
            // Arguments come as x, y pairs, with their count as a byte. Each tile is sent as its
            // pixel centre (tile * 16 + 8 on both axes), so (8, 9) becomes (136, 152). Actors are
            // placed at + 12 on y instead.
            for (int i = 0; i < tiles.length; i += 2) { out.writeShort(tiles[i] * 16 + 8); out.writeShort(tiles[i + 1] * 16 + 8); }
        });
    }

    /** Op 11: loads the map and shows its region name (/minimap). */
    static Script enter(Script s, String map) throws IOException {
        return s.op(11, out -> out.writeUTF(map));
    }

    /** Ops 5 (the hero at a tile) and 33 true (shows the game; the first time it ends the loading screen). */
    static Script place(Script s, int tileX, int tileY) throws IOException {
        return stepTo(s, tileX, tileY).op(33, out -> out.writeBoolean(true));
    }

    /** Op 5: the hero at a tile (off an event's tile, which runs its script every frame he stands on it). */
    static Script stepTo(Script s, int tileX, int tileY) throws IOException {
        // Same feet offset as the NPCs: tile (5, 5) gives (88, 92).
        return s.op(5, out -> { out.writeUTF(HERO); out.writeShort(tileX * 16 + 8); out.writeShort(tileY * 16 + 12); out.writeBoolean(false); });
    }

    static Script message(Script s, String text) throws IOException {
        return s.op(45, out -> { out.writeUTF(text); out.writeBoolean(false); });
    }

    static void worldScripts(Map<String, byte[]> scripts) throws IOException {
        // Op 2 names the hero before anything is placed. The map and its events follow, then the
        // actors, then the hero's position and op 33.
        Script intro = new Script().op(2, out -> out.writeUTF(HERO));
        enter(intro, "1");
        events(intro, "M1_bia", 8, 9);
        events(intro, "gieng", WELL[0], WELL[1]);
        events(intro, "M1_cua", 25, 4);
        events(intro, "phuban_cong", TRIAL_GATE[0], TRIAL_GATE[1]);   // the trial gate
        villageNpcs(intro);                                     // the village NPCs, the cut-scene event, the wolf
        villageShop(intro);                                     // the shopkeeper and the chest
        place(intro, 5, 5);
        message(intro, "Văn Thanh Hòe: Trời sáng rồi. Qua sông về phía đông, ta sẽ tới Núi Trúc.");
        scripts.put("C1005", intro.end().build());
        scripts.put("leave", new Script().end().build());       // GameScreen.resetState reads it on every new game (trial exit; trialScripts replaces it)
        // the stone tablet: read once
        scripts.put("M1_bia", message(new Script(), "Bia đá: Đá vàng để nhảy qua sông, đá tím để bay qua. Cửa phía đông dẫn tới Núi Trúc.")
                .op(106, out -> out.writeUTF("M1_bia")).end().build());
        // Op 33 false hides the game while actors are removed and the next map loads; place()
        // shows it again at the end.
        Script toForest = new Script().op(33, out -> out.writeBoolean(false));
        leaveVillage(toForest);                                 // map 1's NPCs stay behind
        leaveShop(toForest);
        enter(toForest, "2");
        events(toForest, "M2_cua", 1, 10);
        events(toForest, "M2_bia", 12, 6);
        events(toForest, "congthanh", CITY_GATE[0], CITY_GATE[1]);
        monsters(toForest);                                     // map 2's monsters and boss
        cardGift(place(toForest, 3, 10));                       // card 1 and the ultimate on the first visit
        scripts.put("M1_cua", toForest.end().build());
        Script toVillage = new Script().op(33, out -> out.writeBoolean(false));
        leaveForest(toVillage);                                 // map 2's monsters stay behind
        enter(toVillage, "1");
        events(toVillage, "M1_bia", 8, 9);
        events(toVillage, "gieng", WELL[0], WELL[1]);
        events(toVillage, "M1_cua", 25, 4);
        events(toVillage, "phuban_cong", TRIAL_GATE[0], TRIAL_GATE[1]);   // the trial gate
        villageNpcs(toVillage);
        villageShop(toVillage);
        scripts.put("M2_cua", place(toVillage, 25, 6).end().build());
        scripts.put("M2_bia", message(new Script(), "Núi Trúc: gió thổi xào xạc, đâu đây có tiếng sáo.")
                .op(106, out -> out.writeUTF("M2_bia")).end().build());
    }

    /**
     * Animation 303, the water ripple GameScreen.drawMarker draws where the hero walks on tile type 10: image 1303 is
     * 8 cells of 24 x 12, each a ring bigger than the last; sequence 0 shows cell i as frame i, centred on the feet.
     */
    static byte[] ripple() throws IOException {
        BufferedImage img = new BufferedImage(24 * 8, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xD0F0FF));
        for (int i = 0; i < 8; i++) {
            // Ring i is 6 + 2i by 3 + i px, so the last one (i = 7) is 20 x 10 and still fits its
            // 24 x 12 cell.
            int w = 6 + i * 2, h = 3 + i;
            g.drawOval(24 * i + 12 - w / 2, 6 - h / 2, w, h);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        save("img/1303.png", png.toByteArray());
        return aniEntry(1303, bytes(out -> {
            out.writeShort(8);
            // Modules here are x, y, width, height: cell i starts at x 24i.
            for (int i = 0; i < 8; i++) box(out, 24 * i, 0, 24, 12);
            out.writeShort(8);
            for (int i = 0; i < 8; i++) {
                box(out, -12, -8, 12, 4);
                out.writeBoolean(false);
                out.writeBoolean(false);
                out.writeShort(1);
                // At (-12, -8) the cell's centre (12, 6) lands 2 px above the feet.
                placement(out, i, -12, -8);
            }
            out.writeShort(1);
            out.writeUTF("");
            out.writeShort(8);
            // One tick per frame, cells 0-7 in order.
            for (int i = 0; i < 8; i++) { out.writeByte(1); out.writeShort(i); }
        }));
    }

    /** The hero's and the map objects' animations (into /ani via EXTRA_ANIMS), their images, and the tilesets. */
    static void worldAnimations() throws IOException {
        EXTRA_ANIMS.put("303", ripple());
        for (int[] p : HERO_PARTS) save("img/" + p[0] + ".png", png(p[1], p[2], p[3]));
        EXTRA_ANIMS.put(String.valueOf(HERO_ANIM), heroAnimation());
        for (int[] a : MAP_OBJECTS) {
            int imageId = ANI_IMAGE_BASE + a[0];
            save("img/" + imageId + ".png", png(a[1], a[2], a[3]));
            EXTRA_ANIMS.put(String.valueOf(a[0]), aniEntry(imageId, animation(a[1], a[2], a[4], a[5], ANI_TICKS)));
        }
        save("img/" + TILES_1 + ".png", tileset(0x4C8C3C, 0x6D5D4D, 0x2860B0, 0xC8B078, 0x70A8E0, 0x503828, 0xE0C040, 0xA060D0));
        save("img/" + TILES_2 + ".png", tileset(0x2E6B3A, 0x4A6A2A, 0x204878, 0xA89060, 0x6090C0, 0x503828, 0xE0C040, 0xA060D0));
        save("img/" + TILES_OVERLAY + ".png", tileset(0x1E4E1E, 0xA03020));
        save("img/97.png", png(16, 16, 0x404040));               // frameTile, loaded by GameScreen.prepareLevel (never drawn)
    }

    /** The maps, /minimap, /scenelv.dat and role1.dat (into ROLES). */
    static void world() throws IOException {
        Map<String, byte[]> maps = new TreeMap<>();
        maps.put("1", map1());
        maps.put("2", map2());
        maps.put(String.valueOf(TRIAL_MAP), trialMap());        // the trial's shrine yard
        // The map pack is keyed by the map number as text ("1", "2", "3"), the names op 11 is
        // given.
        pack("map", maps);
        ROLES.put("role1.dat", heroRole());
        // role92.dat, the ultimate's projectile (ItemData.load; Hero.refreshSkillSet reads it on every new game):
        // 200 % of the attack, 20 ticks of flight at 8 px per frame on animation 292 (seq = direction), impact seq 4-7
        ROLES.put("role92.dat", bytes(out -> {
            out.writeShort(92);
            out.writeUTF("Kiếm khí tất sát");
            for (int i = 0; i < 5; i++) out.writeBoolean(false);
            out.writeShort(200);
            // On the scale of projectile()'s lifetime * 100: 20 ticks.
            out.writeShort(2000);
            out.writeShort(0);
            out.writeByte(0);                                   // Effect: none
            flightTable(out, 1, 292, 8);                        // kind 1, OffsetInstruction; straight in the 4 directions
            animTable(out, 292, 4, 2, 0);
        }));
        // /minimap: s1 cellW, s1 cellH, nodes {s2 mapId, s2 x, s2 y, UTF name}, routes {s2 from, s2 to, s1 type}
        save("minimap", bytes(out -> {
            out.writeByte(56);
            out.writeByte(32);
            out.writeShort(3);                                  // + the trial's map 3 below the village
            out.writeShort(1); out.writeShort(50); out.writeShort(60); out.writeUTF("Xóm Khê");
            out.writeShort(2); out.writeShort(150); out.writeShort(60); out.writeUTF("Núi Trúc");
            out.writeShort(TRIAL_MAP); out.writeShort(50); out.writeShort(130); out.writeUTF(t("Miếu Hoàng Cân"));
            out.writeShort(2);
            out.writeShort(0); out.writeShort(1); out.writeByte(0);
            out.writeShort(0); out.writeShort(2); out.writeByte(0);
        }));
        // /scenelv.dat: s2 num, s2 sceneLevel 0, {s2 mapId, s2 len, blob}; blob for progress step 0: s2 L = 4, s2 base level 1, s2 0 named
        save("scenelv.dat", block(bytes(out -> {
            out.writeShort(3);                                  // + map 3 (the trial)
            out.writeShort(TRIAL_STEP);                         // sceneLevel: steps up to the trial's ("progess" 2200)
            for (int map = 1; map <= 2; map++) {
                out.writeShort(map);
                // 6 bytes follow: L 4, base level 1 and 0 named actors, the blob for step 0 only.
                out.writeShort(6);
                out.writeShort(4);
                out.writeShort(1);
                out.writeShort(0);
            }
            trialSceneLevel(out);
        }), true));
    }

    // ---- combat: monsters of map 2, their shots, the card projectiles, the hero's combo ----
    // Monster animations {id, w, h, colour, 8 sequences (walk 0-3, idle/hurt/death 4-7), 2 frames}, images 1000 + id;
    // projectiles {id, w, h, colour}: flight seq 0-3 and impact seq 4-7 by direction.
    static final int[][] COMBAT_ANIMS = {
        {211, 24, 16, 0x8D6E63, 8, 2},  // boar (role11)
        {212, 14, 26, 0x558B2F, 8, 2},  // bandit archer (role12)
        {213, 16, 28, 0x6A1B9A, 8, 2},  // snake shaman (role13)
        {214, 36, 28, 0xE65100, 8, 2},  // tiger king, the boss of map 2 (role14)
        {220, 8, 8, 0xB0BEC5, 8, 2},    // the archer's arrow (role20)
        {230, 14, 14, 0x4FC3F7, 8, 2},  // card projectiles (role103-107)
    };

    static void combatAnimations() throws IOException {
        for (int[] a : COMBAT_ANIMS) {
            int imageId = ANI_IMAGE_BASE + a[0];
            save("img/" + imageId + ".png", png(a[1], a[2], a[3]));
            EXTRA_ANIMS.put(String.valueOf(a[0]), aniEntry(imageId, animation(a[1], a[2], a[4], a[5], ANI_TICKS)));
        }
    }

    /**
     * A projectile's flight (Instruction of the given kind; kind 1 = OffsetInstruction, same body as animTable): seq 0-3
     * by direction, 2 frames. Npc.init takes speedX from the up sequence and speedY from the left one and lets the larger
     * lead along the facing, so a straight flight has its speed on the left / right sequences only.
     */
    static void flightTable(DataOutputStream out, int kind, int animId, int speed) throws IOException {
        out.writeByte(kind);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(0);
        for (int dir = 0; dir < 4; dir++) {
            out.writeShort(animId);
            out.writeShort(dir);
            // Up and down carry no speeds; left and right carry two frames at speed. Only the
            // horizontal sequences give a speed.
            out.writeByte(dir < 2 ? 0 : 2);
            if (dir >= 2) { out.writeByte(speed); out.writeByte(speed); }
        }
        out.writeByte(2);
        out.writeByte(-1);
        out.writeByte(-1);
    }

    /**
     * The hero's attack (state 0) as a combo of four steps (Hero.onAnimationEnd walks frameIndex 0-3 while fire is
     * held or pressed again; Hero.getAttackPower doubles step 4): every step plays the attack sequence of the
     * facing (3 frames), the fourth shakes the screen on its blow (frame event 3).
     */
    static void heroCombo(DataOutputStream out, int base) throws IOException {
        out.writeByte(0);
        out.writeByte(0);
        // Four entries, one per combo step.
        out.writeByte(4);
        for (int step = 0; step < 4; step++) {
            out.writeByte(0);
            // Every step plays the facing's attack sequence, base + dir, without movement.
            for (int dir = 0; dir < 4; dir++) { out.writeShort(HERO_ANIM); out.writeShort(base + dir); out.writeByte(0); }
            out.writeByte(3);
            out.writeByte(-1);
            // Three event bytes per step: frames 0 and 2 have none, and frame 1 carries event 3 on
            // the fourth step only.
            out.writeByte(step == 3 ? 3 : -1);
            out.writeByte(-1);
        }
    }

    /** Hero frame box A: the sword's reach on the attack frames (kind 4), by facing up, down, left, right. */
    static final int[][] HERO_REACH = {{-12, -44, 12, -4}, {-12, -16, 12, 26}, {-30, -26, 4, 0}, {-4, -26, 30, 0}};

    /** Patrol boxes in map pixels by role number (Actor.updateLogic stops a walk at the edge): the archer keeps to its post, tiles 11-15 x 6-10 of map 2. */
    static final Map<Integer, int[]> PATROL = Map.of(12, new int[] {176, 96, 80, 80});

    /**
     * NPC template (AnimationSet.load) of a monster: walk seq 0-3, idle / hurt / knock-down / death seq 4-7; stat row
     * (/npcdata.dat), money dropped, boss flag, drops {item id, 0, chance %}, respawn delay in ticks (tag 2, 0 = never).
     */
    static byte[] monsterRole(int id, String name, int animId, int speed, int statRow, int money, boolean boss, int[][] drops,
            int respawn, Body rules) throws IOException {
        return bytes(out -> {
            out.writeShort(id);
            out.writeUTF(name);
            animTable(out, animId, 0, 2, speed);
            for (int i = 0; i < 4; i++) {
                // Slot 1 of the four is the hurt table; a boss writes -1 there instead.
                if (boss && i == 1) out.writeByte(-1);           // no hurt animation: a boss does not flinch (Actor.onHitByHero)
                else animTable(out, animId, 4, 2, 0);
            }
            // The archer's box is 176 = 11 * 16 and 96 = 6 * 16, with 80 px (5 tiles) each way.
            // Other roles get four zeros.
            for (int v : PATROL.getOrDefault(id, new int[4])) out.writeShort(v);   // patrol box (x, y, w, h), all 0 = none
            out.writeShort(statRow);
            out.write(0);                                        // kind 0: hostile by script op 87
            out.writeShort(speed);
            out.write(boss ? 1 : 0);                             // rank (boss marker on the HP strip)
            out.writeShort(money);
            out.writeByte(0);
            out.writeByte(0);
            for (boolean b : new boolean[] {false, boss, false, true, false, false}) out.writeBoolean(b);
            out.writeByte(-1);                                   // no stun animation
            out.writeShort(drops.length);
            // Each drop is item id, 0, chance %: the boar's {9, 40} drops Bình máu nhỏ at 40 %.
            for (int[] d : drops) { out.writeShort(d[0]); out.writeShort(0); out.writeShort(d[1]); }
            rules.write(out);
            // Either one tag (id 2, the respawn delay) or none.
            out.writeShort(respawn > 0 ? 1 : 0);
            if (respawn > 0) { out.writeShort(2); out.writeShort(respawn); }
        });
    }

    /**
     * One Frame record (Frame.read): cooldown, conditions {condition, value}, actions {action, ticks, param, value};
     * action 7 (summon) takes the summoned role numbers from summons, each 20 px right of the last.
     */
    static void frameRule(DataOutputStream out, int cooldown, int[][] conditions, int[][] actions, int... summons) throws IOException {
        out.writeShort(cooldown);
        out.writeByte(conditions.length);
        for (int[] c : conditions) { out.writeByte(c[0]); out.writeShort(c[1]); }
        out.writeByte(actions.length);
        for (int[] a : actions) {
            out.writeByte(a[0]);
            out.writeShort(a[1]);
            out.writeShort(a[2]);
            out.writeShort(a[3]);
            out.writeByte(-1);                                   // no animation of its own
            if (a[0] == 7) {
                out.writeByte(summons.length);
                // Summons are written as role number - 1, with x offset 20k - 10 and y 24. Two
                // summons (9, 9) land at x -10 and +10.
                for (int k = 0; k < summons.length; k++) { out.writeShort(summons[k] - 1); out.writeShort(20 * k - 10); out.writeShort(24); }
            }
        }
    }

    /**
     * Projectile template (ItemData.load): homing (flies at the hero, Npc.onStart), rank = % of the caster's attack,
     * lifetime in ticks, Effect record, flight seq 0-3 at speed px per frame and impact seq 4-7 of animation animId.
     */
    static byte[] projectile(int id, String name, boolean homing, int rank, int lifetime, Body effect, int animId, int speed) throws IOException {
        return bytes(out -> {
            out.writeShort(id);
            out.writeUTF(name);
            for (boolean b : new boolean[] {false, homing, false, false, false}) out.writeBoolean(b);
            out.writeShort(rank);
            // Lifetime is written times 100, and the short caps it at 327 ticks: the arrow's 40
            // becomes 4000.
            out.writeShort(lifetime * 100);
            out.writeShort(0);
            effect.write(out);
            // A homing shot gets a moving table with speed in all four directions. A straight one
            // uses flightTable, with speed on left and right only.
            if (homing) {
                animTable(out, animId, 0, 2, speed);
            } else {
                flightTable(out, 0, animId, speed);
            }
            animTable(out, animId, 4, 2, 0);
        });
    }

    static void combatRoles() throws IOException {
        // conditions: 0 hero within v px, 1 hero farther, 2 chance %, 3 HP % at most v; actions: 0 wait, 1 wander,
        // 2 chase until param px, 4 attack (reach), 5 shoot (role number), 6 strong attack (reach, +value %), 7 summon, 8 script slot
        ROLES.put("role11.dat", monsterRole(11, "Lợn rừng", 211, 2, 1, 15, false, new int[][] {{9, 40}, {4, 20}}, 300, out -> {
            out.writeShort(4);
            frameRule(out, 0, new int[][] {{0, 24}}, new int[][] {{4, 12, 28, 0}, {0, 6, 0, 0}});
            frameRule(out, 0, new int[][] {{0, 90}}, new int[][] {{2, 30, 20, 0}});
            frameRule(out, 0, new int[][] {{2, 40}}, new int[][] {{1, 24, 0, 0}, {0, 10, 0, 0}});
            frameRule(out, 0, new int[][] {}, new int[][] {{0, 20, 0, 0}});
        }));
        ROLES.put("role12.dat", monsterRole(12, "Cung thủ sơn tặc", 212, 1, 2, 25, false, new int[][] {{10, 30}, {6, 20}}, 400, out -> {
            out.writeShort(3);
            frameRule(out, 0, new int[][] {{0, 130}, {2, 50}}, new int[][] {{5, 10, 20, 0}, {0, 20, 0, 0}});
            frameRule(out, 0, new int[][] {{0, 130}}, new int[][] {{0, 8, 0, 0}});
            frameRule(out, 0, new int[][] {}, new int[][] {{1, 20, 0, 0}, {0, 20, 0, 0}});
        }));
        ROLES.put("role13.dat", monsterRole(13, "Pháp sư rắn", 213, 1, 3, 40, false, new int[][] {{2, 100}}, 0, out -> {
            out.writeShort(4);
            frameRule(out, 0, new int[][] {{0, 110}, {2, 3}}, new int[][] {{7, 10, 0, 0}, {0, 60, 0, 0}}, 9);
            frameRule(out, 0, new int[][] {{0, 24}}, new int[][] {{6, 14, 28, 50}});
            frameRule(out, 0, new int[][] {{0, 110}}, new int[][] {{2, 30, 20, 0}});
            frameRule(out, 0, new int[][] {}, new int[][] {{0, 20, 0, 0}});
        }));
        // the boss: once under half HP (every 400 ticks) it roars (script slot 3) and calls two wolves; rule cooldowns in ticks
        ROLES.put("role14.dat", monsterRole(14, "Hổ vương", 214, 2, 4, 300, true, new int[][] {{7, 100}, {9, 100}}, 0, out -> {
            out.writeShort(5);
            frameRule(out, 400, new int[][] {{3, 50}}, new int[][] {{8, 1, 3, 0}, {7, 10, 0, 0}}, 9, 9);
            frameRule(out, 30, new int[][] {{0, 28}}, new int[][] {{6, 16, 32, 50}});
            frameRule(out, 0, new int[][] {{0, 28}}, new int[][] {{4, 10, 30, 0}});
            frameRule(out, 0, new int[][] {{0, 170}}, new int[][] {{2, 30, 22, 0}});
            frameRule(out, 0, new int[][] {}, new int[][] {{0, 20, 0, 0}});
        }));
        // the archer's arrow: homing, 100 % of its attack, poisons (Effect 1: 5 % of the hero's attack every 16 ticks for 60 ticks, 30 %)
        ROLES.put("role20.dat", projectile(20, "Tên độc", true, 100, 40, out -> {
            out.writeByte(1); out.writeShort(5); out.writeShort(6000); out.writeByte(30);
        }, 220, 4));
        // card projectiles (Hero.castSpecialSkill / castWeaponSkill): card 0 throws role103-105 ahead, card 1 role106, card 6 role107;
        // role104 freezes (Effect 3: 40 ticks, 50 %), role106 stuns (Effect 2 needs a stun animation: none, so plain)
        Body none = out -> out.writeByte(0);
        ROLES.put("role103.dat", projectile(103, "Kiếm ảnh", false, 120, 12, none, 230, 6));
        ROLES.put("role104.dat", projectile(104, "Băng kiếm", false, 120, 12, out -> { out.writeByte(3); out.writeShort(4000); out.writeByte(50); }, 230, 6));
        ROLES.put("role105.dat", projectile(105, "Kiếm ảnh", false, 140, 12, none, 230, 6));
        ROLES.put("role106.dat", projectile(106, "Kiếm khí", false, 160, 16, none, 230, 8));
        ROLES.put("role107.dat", projectile(107, "Lôi kiếm", false, 100, 16, none, 230, 8));
    }

    // ---- the allies of cards 3 and 5: Hero.refreshSkillSet loads role81 / role67 into GameState.hud.animSet,
    // Hero.castSpecialSkill / castWeaponSkill put an Actor of it on the map: not hostile, not blocking, so its rule runs
    // (Actor.updateLogic) against the nearest hostile actor (Frame.foe); it strikes a few times, then leaves (action 9).
    // {role number, animation id (200 + role), width, height, colour, blows}
    static final int[][] ALLIES = {{81, 281, 20, 30, 0x8B1A1A, 3}, {67, 267, 14, 26, 0x2E7D6B, 2}};

    /**
     * An ally's animation: one module, the whole image bottom-centred; frames 0 stand, 1 step (a pixel up), 2-5 a blow
     * leaning 4 px up, down, left, right; box A the body and no box B (it blocks nothing, so it can stand on the hero).
     * Sequences: walk 0-3, idle 4-7, blow 8-11 by direction.
     */
    static byte[] allyAnimation(int w, int h) throws IOException {
        // One offset per frame, frames 0-5 in order.
        int[][] lean = {{0, 0}, {0, -1}, {0, -4}, {0, 4}, {-4, 0}, {4, 0}};
        return bytes(out -> {
            out.writeShort(1);
            out.writeShort(0); out.writeShort(0); out.writeShort(w); out.writeShort(h);
            out.writeShort(lean.length);
            for (int[] l : lean) {
                int dx = -(w / 2) + l[0], dy = -h + l[1];
                box(out, dx, dy, dx + w, dy + h);               // paint box
                out.writeBoolean(true);
                box(out, dx, dy, dx + w, dy + h);               // box A
                out.writeBoolean(false);                        // no box B
                out.writeShort(1);
                placement(out, 0, dx, dy);
            }
            out.writeShort(12);
            for (int q = 0; q < 12; q++) {
                // Walk alternates frames 0 and 1, idle shows frame 0, and blow q shows frame 0
                // then frame q - 6 twice. q 8 (up) leans on frame 2 and q 11 (right) on frame 5.
                int[] frames = q < 4 ? new int[] {0, 1} : q < 8 ? new int[] {0} : new int[] {0, q - 6, q - 6};
                out.writeUTF("");
                out.writeShort(frames.length);
                for (int f : frames) { out.writeByte(ANI_TICKS); out.writeShort(f); }
            }
        });
    }

    /**
     * An ally's template (AnimationSet.load): walk seq 0-3 at 3 px a frame, idle / hurt / death seq 4-7, no flags (not
     * blocking), no drops; one rule (Frame.read) without conditions: blows times {chase the foe until 20 px, at most 30
     * ticks; a blow of reach 28, seq 8-11}, then action 9 (it leaves); no tags.
     */
    static byte[] allyRole(int id, int animId, int blows) throws IOException {
        return bytes(out -> {
            out.writeShort(id);
            out.writeUTF("");
            animTable(out, animId, 0, 2, 3);
            for (int i = 0; i < 4; i++) animTable(out, animId, 4, 1, 0);
            for (int i = 0; i < 4; i++) out.writeShort(0);      // patrol box
            out.writeShort(0);                                   // statRow
            out.write(0);                                        // kind
            out.writeShort(3);
            out.write(0);                                        // rank
            out.writeShort(0);                                   // money dropped
            out.writeByte(0);
            out.writeByte(0);
            for (int i = 0; i < 6; i++) out.writeBoolean(false);
            out.writeByte(-1);                                   // no stun animation
            out.writeShort(0);                                   // no drops
            // One rule with cooldown 0 and no conditions.
            out.writeShort(1);
            out.writeShort(0);
            out.writeByte(0);
            // Two actions per blow plus the leave, so 3 blows give 7.
            out.writeByte(2 * blows + 1);
            for (int k = 0; k < blows; k++) {
                out.writeByte(2); out.writeShort(30); out.writeShort(20); out.writeShort(0); out.writeByte(-1);
                // The blow lasts 3 * ANI_TICKS = 9 ticks, the length of the 3-frame blow sequence.
                // Where frameRule writes -1 it carries its own animation table (seq 8-11).
                out.writeByte(4); out.writeShort(3 * ANI_TICKS); out.writeShort(28); out.writeShort(0); animTable(out, animId, 8, 3, 0);
            }
            out.writeByte(9); out.writeShort(1); out.writeShort(0); out.writeShort(0); out.writeByte(-1);
            out.writeShort(0);                                   // no tags
        });
    }

    static void allies() throws IOException {
        for (int[] a : ALLIES) {
            int imageId = ANI_IMAGE_BASE + a[1];
            save("img/" + imageId + ".png", png(a[2], a[3], a[4]));
            EXTRA_ANIMS.put(String.valueOf(a[1]), aniEntry(imageId, allyAnimation(a[2], a[3])));
            ROLES.put("role" + a[0] + ".dat", allyRole(a[0], a[1], a[5]));
        }
    }

    /** Map 2's monsters (spawned by its entering script M1_cua, coordinated with the maps' scripts): {role, name, level, tile x, y}. */
    static final String[][] MAP2_MONSTERS = {
        {"role11.dat", "Lợn rừng", "1", "10", "4"}, {"role11.dat", "Lợn rừng 2", "1", "11", "12"},
        {"role12.dat", "Cung thủ sơn tặc", "2", "13", "8"}, {"role13.dat", "Pháp sư rắn", "2", "8", "18"},
        {"role14.dat", "Hổ vương", "3", "20", "10"},
    };

    /** Ops 3, 5, 87 (hostile) for each monster of map 2; the boss gets its roar (slot 3) and death script (slot 1). */
    static Script monsters(Script s) throws IOException {
        for (String[] m : MAP2_MONSTERS) {
            if (m[0].equals("role14.dat")) {                    // the boss (last row) only until it is beaten
                // The if and ops 3, 5 and 87 take skip - 6 to skip - 3. The two op 22 after the
                // loop fill skip - 2 and skip - 1, so a beaten boss also skips its roar and death
                // hooks. This holds only while the boss is the last row of MAP2_MONSTERS.
                int skip = s.count + 6;
                s.op(12, out -> { statIs(out, "Hạ Hổ vương", 0, 0); out.writeShort(skip); });
            }
            s.op(3, out -> { out.writeUTF(m[0]); out.writeUTF(m[1]); out.writeByte(Integer.parseInt(m[2])); })
             .op(5, out -> { out.writeUTF(m[1]); out.writeShort(Integer.parseInt(m[3]) * 16 + 8); out.writeShort(Integer.parseInt(m[4]) * 16 + 12); out.writeBoolean(false); })
             .op(87, out -> { out.writeUTF(m[1]); out.writeBoolean(true); out.writeShort(0); out.writeUTF(""); });
        }
        s.op(22, out -> { out.writeUTF("Hổ vương"); out.writeByte(3); out.writeUTF("hovuong_gam"); })
         .op(22, out -> { out.writeUTF("Hổ vương"); out.writeByte(1); out.writeUTF("hovuong_chet"); });
        return s;
    }

    /** Op 80 for map 2's monsters and their summons ("<summoner>#k", Frame action 7), when the hero leaves map 2. */
    static Script leaveForest(Script s) throws IOException {
        for (String[] m : MAP2_MONSTERS) s.op(80, out -> out.writeUTF(m[1]));
        for (String name : new String[] {"Pháp sư rắn#0", "Hổ vương#0", "Hổ vương#1"}) s.op(80, out -> out.writeUTF(name));
        return s;
    }

    /** The boss's scripts: its roar (rule action 8, slot 3) and its death (slot 1). */
    static void combatScripts(Map<String, byte[]> scripts) throws IOException {
        scripts.put("hovuong_gam", message(new Script(), "Hổ vương: Graaao! Lũ sói đâu, ra đây!").end().build());
        scripts.put("hovuong_chet", new Script()
                .op(17, out -> { out.writeUTF("Hạ Hổ vương"); out.writeInt(1); })
                .op(45, out -> { out.writeUTF("Hổ vương gục ngã, lũ thú rừng tan chạy."); out.writeBoolean(false); })
                .end().build());
    }

    /** The first visit to map 2 (stat "Nhận thẻ võ tướng"): card 1 (op 30, offers to equip it), the ultimate with full fury (op 105 mode 8), a hint. */
    static Script cardGift(Script s) throws IOException {
        // The if and ops 16, 30, 105 and 45 take indices skip - 5 to skip - 1. Once the stat is
        // set, the test jumps to whatever op the caller adds next, which in M1_cua is the end op.
        int skip = s.count + 5;
        return s.op(12, out -> { statIs(out, "Nhận thẻ võ tướng", 0, 0); out.writeShort(skip); })
                .op(16, out -> { out.writeUTF("Nhận thẻ võ tướng"); out.writeInt(1); })
                .op(30, out -> { out.writeBoolean(true); out.writeShort(1); out.writeByte(1); out.writeByte(0); })
                .op(105, out -> { out.writeShort(8); out.writeShort(0); out.writeUTF(""); })
                .op(45, out -> { out.writeUTF("Phím 3: tung thẻ kỹ năng. Phím 9: tuyệt chiêu khi đầy nộ."); out.writeBoolean(false); });
    }

    // ---- items: /items.dat, the icon sheet (image 377), the shop, the chest and its key ----
    // /items.dat (GameState.loadItems, Item.read): block (mixHigh), s2 count, per item {s2 kind, s2 id, UTF name,
    // UTF description, u1 level, u2 price, u1 quality, s2 n, n bytes Buff data, bool icon, s2 0, s2 x, s2 y, s2 16, s2 16}.
    // Kinds (Item.kind): 0 misc (bag: use), 1-5 equipment slot (weapon, armour, helmet, gloves, boots), 6 general card
    // (slot 6, cards page), 7 key, 8 gem (enchant), 9 material, 10 forge recipe. Level (Item.type) is the hero level an
    // item needs; equipment has 1..n (the shop sells one of it), the rest 0. Quality 0-4 colours the name.
    // Fixed ids: 0-8 cards, 9/11 HP potions, 10/12 MP potions, 13-16 shop boosts (used on purchase, price rises with
    // each), 17 fury potion. To add an item: one item(...) line (its icon cell comes from its shape and colour).
    static final TreeMap<Integer, Object[]> ITEMS = new TreeMap<>();
    static final int I_POTION = 0, I_SWORD = 1, I_ARMOUR = 2, I_HELM = 3, I_GLOVE = 4, I_BOOT = 5, I_CARD = 6, I_KEY = 7,
            I_GEM = 8, I_ORE = 9, I_SCROLL = 10, I_PILL = 11;
    static final int KEY_ID = 130;                              // the chest key
    static final int[] SHOP = {9, 10, 11, 12, 17, 13, 14, 15, 16, KEY_ID, 100, 101, 102, 103, 104, 105, 110, 111, 120, 121, 122, 5, 8};   // cards 5, 8

    /** One item: kind, name, description, level, price, quality, icon shape and colour, Buff records (fx, recipe). */
    static void item(int id, int kind, String name, String desc, int level, int price, int quality, int shape, int colour, byte[]... data) {
        // equipment: the shop writes the effects right after the description, so it ends with a space
        ITEMS.put(id, new Object[] {kind, t(name), t(kind >= 1 && kind <= 5 ? desc + " " : desc), level, price, quality, shape, colour, data});
    }

    static byte[] rec(Body body) {
        try {
            // IOException is rethrown unchecked so record builders can run inside static
            // initialisers and argument lists.
            return bytes(body);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A Buff record: code, int values (0 +HP, 2 +MP, 4/5 max HP/MP, 6-10 attack/defence/crit/hit/dodge, 26 fury refill). */
    static byte[] fx(int code, int... values) {
        // s2 code, then each value as s4.
        return rec(out -> { out.writeShort(code); for (int v : values) out.writeInt(v); });
    }

    /** Code 18 (Buff.applyEffects, GameScreen.loadRecipe): materials {id, count}..., the result, money cost, success chance %. */
    static byte[] recipe(int outId, int gold, int chance, int... idCount) {
        return rec(out -> {
            out.writeShort(18);
            // Pair count as a byte, then each pair's id and count as shorts.
            out.writeByte(idCount.length / 2);
            for (int v : idCount) out.writeShort(v);
            out.writeShort(outId);
            out.writeInt(gold);
            out.writeByte(chance);
        });
    }

    static {
        // general cards 0-8 (description "4 stats for the cards page & skill & level 1 & 2 & 3" texts, GameScreen.loadEquipStats);
        // where a player gains them: 0 the trial's first clear, 1 the map-2 gift and the chest, 2 the snake shaman,
        // 3 the trial's Khăn Vàng, 4 the boar, 5 and 8 the shop (priced), 6 the bandit archer, 7 the tiger king
        String[] skills = {"Hoàng Thiên", "Phương Thiên Kích", "Bế Nguyệt", "Ma Vương", "Song Kích", "Hiệu Lệnh", "Độc Nhãn", "Hổ Si", "Trường Thương"};
        String[] generals = {"Trương Giác", "Lã Bố", "Điêu Thuyền", "Đổng Trác", "Điển Vi", "Viên Thiệu", "Hạ Hầu Đôn", "Hứa Trử", "Trương Hợp"};
        for (int i = 0; i < 9; i++) {
            String n = generals[i];                             // Item.NAMES
            // For i = 4 the stats read "3|3|4|5", quality is 4 / 2 = 2, and the colour is 0x3060C0
            // + 4 * 0x101000 = 0x70A0C0.
            item(i, 6, n, (3 + i % 4) + "|" + (2 + i % 3) + "|" + (4 + i % 2) + "|" + (1 + i % 5) + "&" + skills[i]
                    + "&Thẻ " + n + " cấp 1: công kích +" + (5 + 2 * i) + ".&Thẻ " + n + " cấp 2.&Thẻ " + n + " cấp 3.",
                    0, new int[] {0, 0, 0, 0, 0, 1200, 0, 0, 1500}[i], i / 2, I_CARD, 0x3060C0 + i * 0x101000, fx(6, 5 + 2 * i), fx(7, 2 + i));
        }
        item(9, 0, "Bình máu nhỏ", "Hồi 150 sinh mệnh.", 0, 30, 0, I_POTION, 0xE03030, fx(0, 150));
        item(10, 0, "Bình nội lực nhỏ", "Hồi 60 nội lực.", 0, 30, 0, I_POTION, 0x3050E0, fx(2, 60));
        item(11, 0, "Bình máu lớn", "Hồi 400 sinh mệnh.", 0, 80, 1, I_POTION, 0xA00000, fx(0, 400));
        item(12, 0, "Bình nội lực lớn", "Hồi 150 nội lực.", 0, 80, 1, I_POTION, 0x0020A0, fx(2, 150));
        item(13, 0, "Thiên Linh Đan", "Tăng 50 sinh mệnh tối đa. Mua tối đa 3 lần.", 0, 5000, 3, I_PILL, 0xF04060, fx(4, 50));
        item(14, 0, "Linh Đan", "Tăng 30 nội lực tối đa. Mua tối đa 3 lần.", 0, 5000, 3, I_PILL, 0x40A0F0, fx(5, 30));
        item(15, 0, "Năng Lượng Linh Thạch", "Công kích +10. Giá tăng sau mỗi lần mua.", 0, 500, 2, I_GEM, 0xF08020, fx(6, 10));
        item(16, 0, "Thủ Hộ Linh Thạch", "Phòng thủ +3. Giá tăng sau mỗi lần mua.", 0, 500, 2, I_GEM, 0x20C0A0, fx(7, 3));
        item(17, 0, "Thần Thủy", "Hồi đầy nộ khí. Tự dùng khi nộ chưa đầy.", 0, 300, 2, I_POTION, 0xF0D020, fx(26, 100));
        // shop equipment, one per slot, and a helmet above the starting level (the level check and its offer)
        item(100, 1, "Kiếm sắt", "Thanh kiếm rèn từ sắt tốt.", 1, 300, 0, I_SWORD, 0xC0C8D8, fx(6, 15));
        item(101, 2, "Áo vải", "Áo vải dày, đỡ được vết cào.", 1, 200, 0, I_ARMOUR, 0x8C6A3C, fx(7, 5), fx(4, 30));
        item(102, 3, "Mũ da", "Mũ da thú.", 1, 150, 0, I_HELM, 0x9C7040, fx(7, 3));
        item(103, 4, "Bao tay da", "Tay cầm chắc hơn.", 1, 150, 0, I_GLOVE, 0xA07850, fx(8, 3));
        item(104, 5, "Giày cỏ", "Nhẹ chân, dễ né đòn.", 1, 150, 0, I_BOOT, 0x7A9A40, fx(10, 3));
        item(105, 3, "Mũ sắt tướng quân", "Mũ của tướng quân, cần cấp 5.", 5, 600, 1, I_HELM, 0xB0B8C8, fx(7, 8), fx(4, 50));
        // gems (GameScreen enchant page; Buff.applyTo: 6 = % of the item's attack, 7 = defence)
        item(110, 8, "Hồng ngọc", "Phụ ma: tăng 50% công kích của trang bị.", 0, 250, 0, I_GEM, 0xE02040, fx(6, 50));
        item(111, 8, "Lam ngọc", "Phụ ma: phòng thủ +5.", 0, 250, 0, I_GEM, 0x2060E0, fx(7, 5));
        // materials, the key
        item(120, 9, "Sắt thô", "Nguyên liệu rèn.", 0, 20, 0, I_ORE, 0x707070, new byte[0][]);
        item(121, 9, "Da thú", "Nguyên liệu rèn.", 0, 20, 0, I_ORE, 0x9A6A3A, new byte[0][]);
        item(122, 9, "Tinh thạch", "Nguyên liệu rèn quý.", 0, 100, 1, I_ORE, 0x60E0F0, new byte[0][]);
        item(KEY_ID, 7, "Chìa khóa đồng", "Mở được rương gỗ trong làng.", 0, 100, 0, I_KEY, 0xD0A030, new byte[0][]);
        // the forge (GameScreen.initGrid(0)): rows 500-503, ..., 512-515 and 600, 516-519; row r makes slot r+1 in four steps,
        // each step from the last one (shown as "missing {item}"); the first step from materials only (the "buy
        // missing materials" offer when some are short); recipe 600 makes the top sword
        String[] bases = {"Kiếm", "Giáp", "Mũ", "Bao tay", "Giày"};
        String[] grades = {"đồng", "thép", "huyền thiết", "long văn"};
        int[] shapes = {I_SWORD, I_ARMOUR, I_HELM, I_GLOVE, I_BOOT};
        int[] codes = {6, 7, 4, 8, 10};
        int[][] stats = {{20, 15}, {8, 6}, {40, 30}, {4, 3}, {4, 3}};
        int[] tones = {0xB87333, 0xA0A8B0, 0x405060, 0xE0C050};
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 4; c++) {
                // Results get 700 + r * 4 + c and recipes 500 + r * 4 + c. r = 4, c = 3 gives 719,
                // so 720 below is the first free id.
                int out = 700 + r * 4 + c, at = r * 4 + c;
                String name = bases[r] + " " + grades[c];
                // Level is 1 + 3c, price 400(c + 1), quality c, and the stat is base + c * step.
                // Kiếm huyền thiết needs level 7, costs 1200 and gives attack 20 + 2 * 15 = 50.
                item(out, r + 1, name, "Đồ rèn ở lò.", 1 + c * 3, 400 * (c + 1), c, shapes[r], tones[c], fx(codes[r], stats[r][0] + c * stats[r][1]));
                // Step c > 0 costs 100 + 200c money at 100 - 15c %, plus 2c + 2 Sắt thô, c Tinh
                // thạch and the previous grade. Kiếm huyền thiết (702) takes 500 money, 70 %, 6
                // Sắt thô, 2 Tinh thạch and Kiếm thép (701).
                byte[] how = c == 0 ? recipe(out, 100, 100, 120, 2, 121, 1)
                        : recipe(out, 100 + 200 * c, 100 - 15 * c, 120, 2 * c + 2, 122, c, out - 1, 1);
                item(500 + at, 10, "Bản vẽ " + name, "Công thức rèn " + name + ".", 0, 0, 0, I_SCROLL, 0xE8DCA0, how);
            }
        }
        item(720, 1, "Thần kiếm Long Tuyền", "Thanh thần kiếm trong truyền thuyết.", 12, 9000, 4, I_SWORD, 0xFFD040, fx(6, 120), fx(8, 10));
        item(600, 10, "Bản vẽ Thần kiếm", "Công thức rèn Thần kiếm Long Tuyền.", 0, 0, 0, I_SCROLL, 0xE8DCA0,
                recipe(720, 2000, 50, 122, 5, 703, 1));
        t("Chủ tiệm");
    }

    /** Image 377: 16x16 icons, 8 a row, one cell per shape and colour; cells (48,160) and (96,80) are the money drops'. */
    static byte[] items() throws IOException {
        Map<String, int[]> cells = new TreeMap<>();
        java.util.List<int[]> drawn = new java.util.ArrayList<>();
        // Cell 83 is (3 * 16, 10 * 16) = (48, 160) and cell 46 is (6 * 16, 5 * 16) = (96, 80).
        // These are the money-drop cells drawn below, so the assignment skips them.
        java.util.Set<Integer> reserved = new java.util.HashSet<>(java.util.Arrays.asList(10 * 8 + 3, 5 * 8 + 6));
        int next = 0;
        for (Object[] row : ITEMS.values()) {
            // Items with the same shape and colour share one cell.
            String key = row[6] + ":" + row[7];
            if (!cells.containsKey(key)) {
                while (reserved.contains(next)) next++;
                cells.put(key, new int[] {next % 8 * 16, next / 8 * 16});
                drawn.add(new int[] {next % 8 * 16, next / 8 * 16, (Integer) row[6], (Integer) row[7]});
                next++;
            }
        }
        // At least 11 rows, so that row 10, which holds cell (48, 160), exists.
        int rows = Math.max(11, (next + 7) / 8);
        BufferedImage sheet = new BufferedImage(128, rows * 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        for (int[] d : drawn) icon(g, d[0], d[1], d[2], new Color(d[3]));
        icon(g, 48, 160, I_PILL, new Color(0xF0C020));          // money drop (Actor: 1000 + amount)
        icon(g, 96, 80, I_ORE, new Color(0xC89030));            // money the hero drops (Hero)
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", png);
        save("img/377.png", png.toByteArray());
        return block(bytes(out -> {
            out.writeShort(ITEMS.size());
            for (Map.Entry<Integer, Object[]> e : ITEMS.entrySet()) {
                Object[] r = e.getValue();
                out.writeShort((Integer) r[0]);
                out.writeShort(e.getKey());
                out.writeUTF((String) r[1]);
                out.writeUTF((String) r[2]);
                // Level and quality are single bytes; price is an unsigned short (0-65535).
                out.write((Integer) r[3]);
                out.writeShort((Integer) r[4]);
                out.write((Integer) r[5]);
                byte[][] data = (byte[][]) r[8];
                // Buff data is s2 record count, then each record with its s2 length. The whole
                // blob is prefixed again with its own length.
                byte[] buff = bytes(d -> {
                    d.writeShort(data.length);
                    for (byte[] entry : data) { d.writeShort(entry.length); d.write(entry); }
                });
                out.writeShort(buff.length);
                out.write(buff);
                out.writeBoolean(true);
                int[] cell = cells.get(r[6] + ":" + r[7]);
                out.writeShort(0);
                out.writeShort(cell[0]);
                out.writeShort(cell[1]);
                out.writeShort(16);
                out.writeShort(16);
            }
        }), true);
    }

    /** One 16x16 icon at (x, y): a plain figure of the shape in the colour, with a darker outline. */
    static void icon(Graphics2D g, int x, int y, int shape, Color c) {
        java.awt.Shape s;
        java.awt.geom.Path2D.Float p = new java.awt.geom.Path2D.Float();
        switch (shape) {
            case I_POTION:
                p.append(new java.awt.geom.Rectangle2D.Float(6, 1, 4, 4), false);
                p.append(new java.awt.geom.Ellipse2D.Float(2, 4, 12, 11), false);
                break;
            case I_SWORD:
                p.moveTo(13, 1); p.lineTo(15, 3); p.lineTo(6, 12); p.lineTo(4, 10); p.closePath();
                p.append(new java.awt.geom.Rectangle2D.Float(2, 10, 6, 2), false);
                p.append(new java.awt.geom.Rectangle2D.Float(1, 12, 3, 3), false);
                break;
            case I_ARMOUR:
                p.moveTo(3, 2); p.lineTo(6, 2); p.lineTo(8, 4); p.lineTo(10, 2); p.lineTo(13, 2); p.lineTo(15, 6);
                p.lineTo(12, 7); p.lineTo(12, 15); p.lineTo(4, 15); p.lineTo(4, 7); p.lineTo(1, 6); p.closePath();
                break;
            case I_HELM:
                p.append(new java.awt.geom.Arc2D.Float(2, 2, 12, 14, 0, 180, java.awt.geom.Arc2D.CHORD), false);
                p.append(new java.awt.geom.Rectangle2D.Float(1, 9, 14, 3), false);
                break;
            case I_GLOVE:
                p.append(new java.awt.geom.RoundRectangle2D.Float(4, 3, 9, 10, 4, 4), false);
                p.append(new java.awt.geom.Rectangle2D.Float(1, 6, 4, 3), false);
                p.append(new java.awt.geom.Rectangle2D.Float(5, 12, 7, 3), false);
                break;
            case I_BOOT:
                p.moveTo(4, 1); p.lineTo(10, 1); p.lineTo(10, 10); p.lineTo(15, 11); p.lineTo(15, 15); p.lineTo(3, 15); p.closePath();
                break;
            case I_CARD:
                p.append(new java.awt.geom.RoundRectangle2D.Float(3, 1, 10, 14, 3, 3), false);
                break;
            case I_KEY:
                p.append(new java.awt.geom.Ellipse2D.Float(1, 4, 7, 7), false);
                p.append(new java.awt.geom.Rectangle2D.Float(7, 6, 8, 3), false);
                p.append(new java.awt.geom.Rectangle2D.Float(11, 9, 2, 3), false);
                p.append(new java.awt.geom.Rectangle2D.Float(14, 9, 1, 3), false);
                break;
            case I_GEM:
                p.moveTo(8, 1); p.lineTo(14, 6); p.lineTo(8, 15); p.lineTo(2, 6); p.closePath();
                break;
            case I_ORE:
                p.moveTo(3, 5); p.lineTo(8, 2); p.lineTo(13, 4); p.lineTo(15, 10); p.lineTo(10, 14); p.lineTo(4, 13); p.lineTo(1, 9); p.closePath();
                break;
            case I_SCROLL:
                p.append(new java.awt.geom.Rectangle2D.Float(3, 3, 10, 10), false);
                p.append(new java.awt.geom.Ellipse2D.Float(1, 1, 14, 4), false);
                p.append(new java.awt.geom.Ellipse2D.Float(1, 11, 14, 4), false);
                break;
            // I_PILL and any other shape without a case get a circle.
            default:
                p.append(new java.awt.geom.Ellipse2D.Float(2, 2, 12, 12), false);
        }
        // Shapes are drawn in 0-16 cell coordinates and moved to (x, y) here.
        s = java.awt.geom.AffineTransform.getTranslateInstance(x, y).createTransformedShape(p);
        g.setColor(c);
        g.fill(s);
        g.setColor(c.darker().darker());
        g.draw(s);
    }

    // the shopkeeper (role40.dat, animation 240) and the chest (template role41.dat, animation 241: closed seq 0-3,
    // opened seq 4-7) on map 1; {tile x, tile y}
    static final int[] SHOP_TILE = {9, 3}, CHEST_TILE = {3, 4};
    static final String SHOPKEEPER = "Chủ tiệm", CHEST = "Rương gỗ";

    static void itemRoles() throws IOException {
        for (int[] a : new int[][] {{240, 16, 24, 0x7B4A2A}, {241, 20, 14, 0x8D5524}}) {
            int imageId = ANI_IMAGE_BASE + a[0];
            save("img/" + imageId + ".png", png(a[1], a[2], a[3]));
            EXTRA_ANIMS.put(String.valueOf(a[0]), aniEntry(imageId, animation(a[1], a[2], 8, 1, ANI_TICKS)));
        }
        ROLES.put("role40.dat", npcRole(40, SHOPKEEPER, 240, 0, out -> out.writeShort(0)));
        // chest template (EntityTemplate.load): s2 animation id, Instruction opened, 4 x Instruction closed by direction
        ROLES.put("role41.dat", bytes(out -> {
            out.writeShort(241);
            // The opened table comes first, then four closed tables on seq 0-3, one per direction.
            animTable(out, 241, 4, 1, 0);
            for (int dir = 0; dir < 4; dir++) animTable(out, 241, 0, 1, 0);
        }));
    }

    /** Op 12 on "the hero holds at least one of item id" (Condition 6): false jumps to target. */
    static Script ifHolds(Script s, int id, int target) throws IOException {
        return s.op(12, out -> {
            // Same record as ifHoldsAtLeast with a count of 1.
            out.writeShort(6); out.writeShort(id); out.writeByte(1);
            out.writeShort(0);
            out.writeShort(0); out.writeInt(1);
            out.writeShort(target);
        });
    }

    /** Op 30: gain (box, waits) or lose count of item id. */
    static Script gain(Script s, boolean gain, int id, int count) throws IOException {
        return s.op(30, out -> { out.writeBoolean(gain); out.writeShort(id); out.writeByte(count); out.writeByte(0); });
    }

    /** The chest's loot, then op 82 "curbox" 2: the chest goes and its stat keeps op 32 from placing it again. */
    static Script loot(Script s) throws IOException {
        gain(s, true, 9, 2);
        gain(s, true, 110, 1);
        gain(s, true, 120, 3);
        gain(s, true, 1, 1);                                    // card 1 (asks to equip it)
        return s.op(82, out -> { out.writeUTF("curbox"); out.writeByte(2); });
    }

    static void itemScripts(Map<String, byte[]> scripts) throws IOException {
        // the shopkeeper: 500 money the first time, then the shop (op 50 waits until it is closed)
        Script shop = new Script();
        // Target 4 is the shop line. Once the stat is set, later visits skip the gift (ops 1-3).
        ifStat(shop, 12, "Quà chủ tiệm", 0, 0, 4);
        shop.op(16, out -> { out.writeUTF("Quà chủ tiệm"); out.writeInt(1); });
        say(shop, "Chủ tiệm: Khách mới đến làng à? Tặng cháu chút tiền làm vốn.");
        shop.op(43, out -> { out.writeBoolean(true); out.writeShort(9); out.writeShort(500); });
        say(shop, "Chủ tiệm: Thuốc, binh khí, chìa khóa... cứ chọn. Phím 4/6: mua / bán.");
        // SHOP's length as a short, then its ids.
        shop.op(50, out -> { out.writeShort(SHOP.length); for (int id : SHOP) out.writeShort(id); });
        scripts.put("cuahang", shop.end().build());
        // the chest (fire in front of it): with the key it opens, else the chest-breaker offer (op 61 code 5, unpaid)
        Script chest = new Script();
        int end = 17;                                           // 0 if, 1 lose key, 2-6 loot, 7 jump, 8 offer, 9 if, 10-14 loot, 15 jump, 16 text
        ifHolds(chest, KEY_ID, 8);
        gain(chest, false, KEY_ID, 1);
        loot(chest);
        chest.op(75, out -> out.writeShort(end));
        chest.op(61, out -> out.writeByte(5));
        ifStat(chest, 12, "mokhoa", 0, 1, 16);
        loot(chest);
        chest.op(75, out -> out.writeShort(end));
        say(chest, "Rương bị khóa. Cần Chìa khóa đồng (có bán ở tiệm).");
        if (chest.count != end) throw new IllegalStateException("chest script: " + chest.count);
        scripts.put("ruong_go", chest.end().build());
    }

    /** Ops placing the shopkeeper (talk script slot 0) and the chest on map 1; used by C1005 and M2_cua. */
    static Script villageShop(Script s) throws IOException {
        s.op(3, out -> { out.writeUTF("role40.dat"); out.writeUTF(SHOPKEEPER); out.writeByte(1); });
        s.op(5, out -> { out.writeUTF(SHOPKEEPER); out.writeShort(SHOP_TILE[0] * 16 + 8); out.writeShort(SHOP_TILE[1] * 16 + 12); out.writeBoolean(false); });
        s.op(19, out -> { out.writeUTF(SHOPKEEPER); out.writeBoolean(true); });
        s.op(22, out -> { out.writeUTF(SHOPKEEPER); out.writeByte(0); out.writeUTF("cuahang"); });
        return s.op(32, out -> {
            out.writeUTF("role41.dat");
            // Op 32 takes the position as text, with op 5's feet offset: tile (3, 4) gives "56"
            // and "76".
            out.writeUTF(String.valueOf(CHEST_TILE[0] * 16 + 8));
            out.writeUTF(String.valueOf(CHEST_TILE[1] * 16 + 12));
            out.writeUTF("ruong_go");
            out.writeUTF("");
            out.writeUTF(CHEST);
        });
    }

    /** Op 80 for the shopkeeper and the chest (leaving map 1). */
    static Script leaveShop(Script s) throws IOException {
        return s.op(80, out -> out.writeUTF(SHOPKEEPER)).op(80, out -> out.writeUTF(CHEST));
    }

    // ---- the dungeon trial: map 3 "Miếu Hoàng Cân", its gate on map 1, monsters, scripts, results art ----
    // The gate (event phuban_cong on map 1) asks for a difficulty: op 105 mode 5 sets it (GameScreen.trialStage, monster
    // levels + floors[0][d-1] through /scenelv.dat), child phuban_vao enters map 3, op 105 mode 1 starts the timer.
    // Kills of hasEffect monsters count; the boss (role30 = Trương Giác: its clear time is the records page's first
    // boss time) ends it: op 105 mode 2 val 1 shows the results (rank from time, combo, kills, HP) and keeps the best
    // difficulty in "Phụ bản cao nhất". Key 0 during the trial runs "leave" (back to the village, no results).
    static final int TRIAL_MAP = 3, TILES_3 = 603, TRIAL_STEP = 22;      // op 105 mode 2 val 4: "progess" = 2200
    static final int[] TRIAL_GATE = {2, 12};                             // map 1 tile of the gate
    static final String TRIAL_BOSS = "Trương Giác";
    static final String[][] TRIAL_MONSTERS = {                           // {role, name, level, tile x, y}
        {"role61.dat", "Khăn Vàng 1", "1", "4", "9"}, {"role61.dat", "Khăn Vàng 2", "1", "10", "9"},
        {"role61.dat", "Khăn Vàng 3", "1", "3", "5"}, {"role61.dat", "Khăn Vàng 4", "1", "11", "5"},
        {"role30.dat", TRIAL_BOSS, "1", "7", "3"},
    };
    static final int[][] TRIAL_PILLARS = {{4, 3}, {10, 3}, {4, 12}, {10, 12}};  // light pillars of the intro (op 105 mode 7)
    static final String TRIAL_CAPTION = "Năm Giáp Tý, giặc Khăn Vàng nổi lên khắp nơi.$Chúng chiếm miếu cổ phía nam làng Khê làm sào huyệt.$Trương Giác đang chờ trong miếu...";
    static {                                                             // the trial scripts' texts, for the font
        t(TRIAL_CAPTION);
        for (String s : new String[] {"Cổng miếu Hoàng Cân: vào phụ bản thử thách?", "Chọn phụ bản", "Dễ", "Thường", "Khó", "Thôi",
                "Miếu Hoàng Cân&Giặc Khăn Vàng chiếm miếu cổ.&Diệt sạch chúng, hạ " + TRIAL_BOSS + "!", "Khăn Vàng 1234", "Phụ bản cao nhất"}) t(s);
    }

    /** Map 3: a 15 x 18 shrine yard, walls around, a stone altar row at the top, the hero enters at the bottom. */
    static byte[] trialMap() throws IOException {
        TileMap m = new TileMap("Miếu Hoàng Cân", 15, 18, TILES_3);
        m.fill(5, 1, 9, 1, WALL, 3);                            // the altar
        m.fill(1, 7, 2, 7, WALL, 3);
        m.fill(12, 7, 13, 7, WALL, 3);
        m.fill(7, 4, 7, 16, PATH, 0);                           // the paved way up to the altar
        for (int[] p : TRIAL_PILLARS) m.set(p[0], p[1], DOOR, 0);
        m.objects.add(new int[] {302, 4, 1});
        m.objects.add(new int[] {302, 10, 1});
        return m.build();
    }

    /** Monster template with the trial's flags: hasEffect (its kill counts, effect 53 over it), elite for the boss. */
    static byte[] trialRole(int id, String name, int animId, int speed, int statRow, int money, boolean boss, int[][] drops, Body rules) throws IOException {
        return bytes(out -> {
            out.writeShort(id);
            out.writeUTF(name);
            animTable(out, animId, 0, 2, speed);
            for (int i = 0; i < 4; i++) animTable(out, animId, 4, 2, 0);
            for (int i = 0; i < 4; i++) out.writeShort(0);
            out.writeShort(statRow);
            out.write(0);
            out.writeShort(speed);
            out.write(boss ? 1 : 0);
            out.writeShort(money);
            out.writeByte(0);
            out.writeByte(0);
            // monsterRole's flags plus the fifth for every trial monster and the sixth for the
            // boss.
            for (boolean b : new boolean[] {false, boss, false, true, true, boss}) out.writeBoolean(b);
            out.writeByte(-1);
            out.writeShort(drops.length);                        // drops {item id, 0, chance %}
            for (int[] d : drops) { out.writeShort(d[0]); out.writeShort(0); out.writeShort(d[1]); }
            rules.write(out);
            out.writeShort(0);                                   // no respawn
        });
    }

    /** Animations 261 (soldier), 262 (boss) and the trial's roles; results art over the IMAGES placeholders. */
    static void trialRoles() throws IOException {
        for (int[] a : new int[][] {{261, 16, 26, 0xD8B020}, {262, 22, 34, 0xF0E040}}) {
            int imageId = ANI_IMAGE_BASE + a[0];
            save("img/" + imageId + ".png", png(a[1], a[2], a[3]));
            EXTRA_ANIMS.put(String.valueOf(a[0]), aniEntry(imageId, animation(a[1], a[2], 8, 2, ANI_TICKS)));
        }
        ROLES.put("role61.dat", trialRole(61, "Khăn Vàng", 261, 2, 1, 10, false, new int[][] {{3, 20}}, out -> {
            out.writeShort(3);
            frameRule(out, 0, new int[][] {{0, 24}}, new int[][] {{4, 12, 28, 0}, {0, 8, 0, 0}});
            frameRule(out, 0, new int[][] {{0, 140}}, new int[][] {{2, 30, 20, 0}});
            frameRule(out, 0, new int[][] {}, new int[][] {{0, 20, 0, 0}});
        }));
        ROLES.put("role30.dat", trialRole(30, TRIAL_BOSS, 262, 1, 3, 200, true, new int[0][], out -> {
            out.writeShort(3);
            frameRule(out, 30, new int[][] {{0, 28}}, new int[][] {{6, 16, 32, 50}});
            frameRule(out, 0, new int[][] {{0, 200}}, new int[][] {{2, 30, 22, 0}});
            frameRule(out, 0, new int[][] {}, new int[][] {{0, 20, 0, 0}});
        }));
        save("img/98.png", png(124, 8, 0x301010));              // the target's HP bar frame at (120,290), TOP|HCENTER (GameScreen.render)
        save("img/99.png", png(120, 4, 0xE03020));              // its fill at (60,295), cut to the HP percent
        save("img/" + TILES_3 + ".png", tileset(0x8C7A5A, 0x5A4A3A, 0x2860B0, 0xB0A080, 0x70A8E0, 0xF0F0C0, 0xE0C040, 0xA060D0));
        // results (GameScreen.drawResults): rank stamps 42 (frames D C B A S, 5 x 20), digits 78 (10 cells of 8 x 12),
        // 160 (':' at x 16, '%' at x 0), row labels 73 (5 x 20), title 92, ribbon 69, difficulty gauge 74 (4 x 10, frame 3 - level)
        save("img/42.png", labels(36, 20, new String[] {"D", "C", "B", "A", "S"}, new int[] {0x607080, 0x40A060, 0x4080E0, 0xE08020, 0xE02020}, 15));
        save("img/78.png", strip(8, 12, "0123456789"));
        BufferedImage colon = new BufferedImage(20, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = colon.createGraphics();
        g.setFont(new Font("DejaVu Sans", Font.BOLD, 10));
        g.setColor(Color.WHITE);
        g.drawString("%", 1, 10);
        g.fillRect(16, 3, 2, 2);
        g.fillRect(16, 8, 2, 2);
        g.dispose();
        save("img/160.png", pngOf(colon));
        save("img/73.png", labels(60, 20, new String[] {"Độ khó", "Thời gian", "Liên kích", "Sinh lực", "Tiêu diệt"}, new int[] {0x806040, 0x806040, 0x806040, 0x806040, 0x806040}, 11));
        save("img/92.png", labels(50, 20, new String[] {"Kết quả"}, new int[] {0xC03020}, 11));
        save("img/69.png", labels(60, 20, new String[] {"Xếp hạng"}, new int[] {0x8A1A10}, 11));
        save("img/74.png", labels(40, 10, new String[] {"Khó", "Thường", "Dễ", "-"}, new int[] {0xC04040, 0xC0A040, 0x40A040, 0x404040}, 8));
    }

    /** Frames stacked vertically, each a filled cell with its text centred. */
    static byte[] labels(int w, int h, String[] texts, int[] colours, int size) throws IOException {
        BufferedImage img = new BufferedImage(w, h * texts.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setFont(new Font("DejaVu Sans", Font.BOLD, size));
        for (int i = 0; i < texts.length; i++) {
            g.setColor(new Color(colours[i]));
            g.fillRect(0, h * i, w, h);
            g.setColor(Color.WHITE);
            int tw = g.getFontMetrics().stringWidth(texts[i]);
            g.drawString(texts[i], (w - tw) / 2, h * i + (h + size) / 2 - 1);
        }
        g.dispose();
        return pngOf(img);
    }

    /** Cells side by side on a transparent strip, one glyph each. */
    static byte[] strip(int w, int h, String glyphs) throws IOException {
        BufferedImage img = new BufferedImage(w * glyphs.length(), h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(new Font("DejaVu Sans", Font.BOLD, h - 1));
        g.setColor(Color.WHITE);
        for (int i = 0; i < glyphs.length(); i++) g.drawString(glyphs.substring(i, i + 1), w * i, h - 1);
        g.dispose();
        return pngOf(img);
    }

    static byte[] pngOf(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** /scenelv.dat entry of map 3 at step TRIAL_STEP: the steps before it empty, then base level 1 and no named actors. */
    static void trialSceneLevel(DataOutputStream out) throws IOException {
        out.writeShort(TRIAL_MAP);
        // Entry size in bytes: 22 empty step shorts plus the three base-level shorts, 2 * 22 + 6 =
        // 50.
        out.writeShort(2 * TRIAL_STEP + 6);
        for (int i = 0; i < TRIAL_STEP; i++) out.writeShort(0);
        out.writeShort(4);
        out.writeShort(1);
        out.writeShort(0);
    }

    /** Op 105 (special): s2 mode, s2 value, U key. */
    static Script special(Script s, int mode, int value, String key) throws IOException {
        return s.op(105, out -> { out.writeShort(mode); out.writeShort(value); out.writeUTF(t(key)); });
    }

    /** Ops 80 for the trial's monsters still standing (leaving map 3). */
    static Script leaveTrial(Script s) throws IOException {
        for (String[] m : TRIAL_MONSTERS) s.op(80, out -> out.writeUTF(m[1]));
        return s;
    }

    static void trialScripts(Map<String, byte[]> scripts) throws IOException {
        // the gate: a difficulty choice; each branch sets it (mode 5), enters (child), then starts the trial (mode 1, waits)
        Script gate = new Script();
        choice(gate, "Cổng miếu Hoàng Cân: vào phụ bản thử thách?", "Chọn phụ bản", "Dễ", "Thường", "Khó", "Thôi");
        // The choice is op 0 and each of the three branches is five ops (if, mode 5, child, mode
        // 1, jump). The step off the gate is op 16, so 17 is the end op. A chosen difficulty jumps
        // past the step, while "Thôi" and any other answer fail all three tests and land on it.
        int end = 1 + 3 * 5 + 1;                                // "Thôi" falls through to the step off the gate
        for (int d = 0; d < 3; d++) {
            int level = d + 1;
            // gate.count is read before this if is added, so + 5 points past this branch's four
            // ops to the next branch's test. After d = 2 it points to the step at 16.
            ifStat(gate, 12, "Chọn phụ bản", 0, d, gate.count + 5);
            special(gate, 5, level, "0");
            gate.op(27, out -> { out.writeUTF("phuban_vao"); out.writeUTF(""); });
            special(gate, 1, level, "");
            jump(gate, end);
        }
        stepTo(gate, TRIAL_GATE[0] + 1, TRIAL_GATE[1]);
        if (gate.count != end) throw new IllegalStateException("trial gate: " + gate.count);
        scripts.put("phuban_cong", gate.end().build());
        // entering: map 1's actors stay behind, map 3 with its monsters, "progess" to the trial's step, the hero at the
        // bottom (op 33 scales the monsters), the story lines (mode 3), light pillars on and off around the yard (mode 7)
        Script in = new Script().op(33, out -> out.writeBoolean(false));
        leaveVillage(in);
        leaveShop(in);
        in.op(79, out -> { out.writeInt(0x000000); out.writeInt(0xF0E0A0); out.writeUTF(TRIAL_CAPTION); });  // caption pages ('$'), fire turns them
        enter(in, String.valueOf(TRIAL_MAP));
        for (String[] m : TRIAL_MONSTERS) {
            in.op(3, out -> { out.writeUTF(m[0]); out.writeUTF(t(m[1])); out.writeByte(Integer.parseInt(m[2])); })
              .op(5, out -> { out.writeUTF(m[1]); out.writeShort(Integer.parseInt(m[3]) * 16 + 8); out.writeShort(Integer.parseInt(m[4]) * 16 + 12); out.writeBoolean(false); })
              .op(87, out -> { out.writeUTF(m[1]); out.writeBoolean(true); out.writeShort(0); out.writeUTF(""); });
        }
        in.op(22, out -> { out.writeUTF(TRIAL_BOSS); out.writeByte(1); out.writeUTF("phuban_thang"); });
        special(in, 2, 4, "");
        place(in, 7, 16);
        // x goes in the high byte and y in the low: (4, 3) is 4 * 256 + 3 = 1027, and (10, 12) is
        // 2572.
        for (int[] p : TRIAL_PILLARS) special(in, 7, p[0] << 8 | p[1], "ON");
        special(in, 3, 0, "Miếu Hoàng Cân&Giặc Khăn Vàng chiếm miếu cổ.&Diệt sạch chúng, hạ " + TRIAL_BOSS + "!");
        for (int[] p : TRIAL_PILLARS) special(in, 7, p[0] << 8 | p[1], "OFF");
        scripts.put("phuban_vao", in.end().build());
        // the boss's death: the results (wait for a key; then level 0 and the HUD images go), back to the village
        Script win = new Script();
        special(win, 2, 1, "Phụ bản cao nhất");
        // The if sits at kept - 2 and the card gain at kept - 1. A false test therefore lands on
        // the first leave op, skipping only the gain.
        int kept = win.count + 2;                               // Trương Giác's card (0) while the hero lacks it
        win.op(12, out -> { out.writeShort(6); out.writeShort(0); out.writeByte(1); out.writeShort(0); out.writeShort(0); out.writeInt(0); out.writeShort(kept); });
        gain(win, true, 0, 1);
        leaveTrial(win);
        win.op(27, out -> { out.writeUTF("M2_cua"); out.writeUTF(""); });
        scripts.put("phuban_thang", win.end().build());
        // key 0 during the trial (Hero): leave without results
        Script leave = new Script();
        special(leave, 2, 3, "");
        leaveTrial(leave);
        leave.op(27, out -> { out.writeUTF("M2_cua"); out.writeUTF(""); });
        scripts.put("leave", leave.end().build());
    }

    public static void main(String[] args) throws Exception {
        save("txt.dat", textTable());
        // This runs after every static initialiser, so texts added there through t() are in the
        // charset. A t() call made later from main, in the script and world builders, adds nothing
        // to this font.
        save("font.bin", font(charset()));
        save("logo.fs", verified("logo.png;Khách;http://localhost/arpg"));
        save("logo.png", block(png(120, 60, 0x203060), true));
        // The last 32 bytes are the hex digest, so this flips the low bit of its second-to-last
        // character. The result is a file whose text still decodes but whose digest no longer
        // matches it. It goes to the test resources only.
        byte[] tampered = verified("logo.png;Khách;http://localhost/arpg");
        tampered[tampered.length - 2] ^= 1;
        Files.createDirectories(Paths.get("src/test/resources"));
        Files.write(Paths.get("src/test/resources/tampered.fs"), tampered);
        save("info.fs", verified("Phiên bản 1.0.0&Văn Thanh Hòe - nhập vai hành động. Trò chơi dành cho điện thoại Java."));
        save("dcn.bin", new byte[] {0});
        images();
        worldAnimations();
        combatAnimations();
        itemRoles();                                            // shopkeeper, chest (before the ani and role packs)
        trialRoles();                                           // trial monsters, tileset, results art (after images)
        allies();                                               // the allies of cards 3 and 5 (before the ani and role packs)
        animations();

        Map<String, byte[]> music = new TreeMap<>();
        music.put("main.mid", midi(60, 64, 67, 72, 67, 64));
        // Gives music.idx and music0.pkg.
        pack("/music".substring(1), music);

        Map<String, byte[]> scripts = new TreeMap<>();
        // An empty script is only op 29, so the file is 00 01, 00 01, 1D.
        scripts.put("dropbox", new Script().end().build());
        scripts.put("dropkey", new Script().end().build());
        villageScripts(scripts);
        scripts.putAll(NPC_SCRIPTS);
        worldScripts(scripts);
        combatScripts(scripts);
        itemScripts(scripts);
        // Runs after worldScripts, so its "leave" replaces the empty one.
        trialScripts(scripts);                                  // the gate, entering, the boss's death, "leave"
        // Gives out.idx and out0.pkg.
        pack("out", scripts);
        save("quest.dat", quests());
        monsterRoles();
        combatRoles();
        npcRoles();
        world();
        // Every role file is in ROLES by now; world() added role1 and role92.
        pack("role", ROLES);

        save("npcdata.dat", block(bytes(out -> {
            // s2 rows, s2 stride, rows x stride ints: HP base/per level, attack, defence, EXP, threshold, extra HP
            // rows by AnimationSet statRow: 0 grey wolf, 1 boar, 2 archer, 3 shaman, 4 tiger king; the last row serves any other
            int[][] rows = {{100, 20, 10, 3, 2, 1, 10, 5, 10, 30}, {80, 15, 12, 3, 2, 1, 30, 6, 10, 20}, {60, 12, 14, 3, 1, 1, 35, 6, 10, 20},
                    {120, 20, 16, 4, 3, 1, 50, 8, 10, 20}, {1500, 150, 30, 6, 10, 2, 400, 40, 10, 50}, {100, 20, 10, 3, 2, 1, 10, 5, 10, 30}};
            out.writeShort(rows.length);
            // Stride 10: each row is ten ints.
            out.writeShort(10);
            for (int[] r : rows) for (int v : r) out.writeInt(v);
        }), true));
        save("items.dat", items());                             // with the icon sheet 377
        // Layout: s2 0, then a block (mixHigh false) holding a byte game count, each game's
        // thumbnail as s2 length + PNG followed by two UTF fields, s2 0, and a byte count of named
        // PNG parts.
        save("1.link", bytes(out -> {
            byte[] blk = block(bytes(l -> {
                // Must match the number of games rows.
                l.writeByte(2);
                String[][] games = {{"Kiếm Hiệp Truyện", "http://localhost/kiemhiep"}, {"Tam Quốc Chí", "http://localhost/tamquoc"}};
                for (String[] gm : games) {
                    byte[] thumb = png(60, 60, 0x406080);
                    l.writeShort(thumb.length);
                    l.write(thumb);
                    l.writeUTF(gm[0]);
                    l.writeUTF(gm[1]);
                }
                l.writeShort(0);
                Object[][] parts = {{"0.png", png(40, 20, 0x808080)}, {"1.png", png(10, 10, 0xC0C0C0)},
                        {"2.png", png(64, 128, 0xE0C040)}, {"3.png", png(20, 6, 0x606060)}};
                l.writeByte(parts.length);
                for (Object[] p : parts) {
                    l.writeUTF((String) p[0]);
                    l.writeShort(((byte[]) p[1]).length);
                    l.write((byte[]) p[1]);
                }
            }), false);
            out.writeShort(0);
            out.write(blk);
        }));
    }
}
