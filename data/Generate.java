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

public class Generate {
    static final Path OUT = Paths.get("src/main/resources");
    static final int K1 = 0x76F74372, K2 = 0x1244FD19;

    interface Body { void write(DataOutputStream out) throws IOException; }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        body.write(out);
        out.flush();
        return b.toByteArray();
    }

    static void save(String name, byte[] data) throws IOException {
        Path p = OUT.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
    }

    /** DrawUtil.readBlock's cipher: LE length, then 8-byte blocks of two big-endian words. */
    static byte[] block(byte[] plain, boolean mixHigh) throws IOException {
        int padded = (plain.length + 7) / 8 * 8;
        byte[] p = new byte[padded];
        System.arraycopy(plain, 0, p, 0, plain.length);
        return bytes(out -> {
            out.write(plain.length & 0xFF);
            out.write(plain.length >> 8);
            for (int i = 0; i < padded; i += 8) {
                int ph = word(p, i), pw = word(p, i + 4), ch, cw;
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

    static int word(byte[] b, int i) {
        return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
    }

    /** logo.fs / info.fs: 2 ignored bytes, block (false), 32 hex chars with first and last swapped. */
    static byte[] verified(String text) throws Exception {
        byte[] plain = text.getBytes("UTF-8");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(plain)) {
            hex.append(String.format("%02x", b));
        }
        char c = hex.charAt(0);
        hex.setCharAt(0, hex.charAt(31));
        hex.setCharAt(31, c);
        byte[] blk = block(plain, false);
        return bytes(out -> {
            out.writeShort(0);
            out.write(blk);
            out.write(hex.toString().getBytes("US-ASCII"));
        });
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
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
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        byte[] idx = bytes(out -> {
            out.writeShort(entries.size());
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeInt(e.getValue().length);
                out.writeInt(pkg.size());
                pkg.write(e.getValue());
            }
        });
        save(prefix + ".idx", idx);
        save(prefix + "0.pkg", pkg.toByteArray());
    }

    // ---- texts (/txt.dat keys as the code reads them) ----
    static final TreeMap<Integer, String> TEXTS = new TreeMap<>();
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
        text(23, "Hoàn thành nhiệm vụ: ");
        text(24, "Nhận được ");
        text(25, "Mất ");
        text(27, "Chọn");
        text(28, "Trở về");
        text(32, "Bán");
        text(34, "Cấp độ chưa đủ");
        text(50, "Dùng");
        text(52, "Trang bị");
        text(53, "Cường hóa");
        text(54, "Vứt bỏ");
        text(56, "Chưa mở");
        text(57, "Không có vật phẩm");
        text(61, "Sinh lực");
        text(62, "Nội lực");
        text(63, "Tấn công");
        text(64, "Phòng thủ");
        text(65, "Bạo kích");
        text(66, "Hộp thoại");
        text(68, "Âm thanh");
        text(70, "Trở về menu chính?");
        text(71, "Âm lượng");
        text(72, " - Hướng dẫn. Phím mũi tên hoặc 2, 4, 6, 8 để đi. Phím 5 để tấn công, nói chuyện và mở rương. Phím 3 dùng thẻ kỹ năng, phím 1 và 7 đổi thẻ. Phím 9 tung tuyệt chiêu khi thanh nộ đầy. Phím mềm phải mở menu: nhân vật, túi đồ, thẻ tướng, nhiệm vụ, bản đồ, thành tích và hệ thống. Trong menu hệ thống có thể lưu trò chơi, chỉnh âm lượng và trở về màn hình chính. Hãy nói chuyện với dân làng để nhận nhiệm vụ, tiêu diệt quái vật để lên cấp và thu thập trang bị.");
        text(74, "Bản đồ thế giới");
        text(77, "Dùng");
        text(78, "Trang bị");
        text(79, "Dùng");
        text(80, "Tháo");
        text(83, " lượng");
        text(96, "Thẻ tướng");
        text(97, "Hết giờ");
        text(98, "Đã nhận");
        text(104, "Tải trò chơi đã lưu?");
        text(110, "Nhấn phím bất kỳ để tiếp tục");
        text(113, "mokhoa");
        text(118, "kynang1");
        text(132, "Bạn đã tử trận. Hồi sinh ngay?");
        text(133, "Sức mạnh");
        text(134, "Trước");
        text(135, "Số lượng");
        text(136, "Hạng");
        text(137, "Thiên phú");
        text(138, "Số lượng");
        text(139, "Nhân vật");
        text(140, "Trang");
        text(141, "Tiếp");
        text(142, "Khoảng cách");
        text(143, "Nói chuyện");
        text(144, "Tiếp");
        text(145, "Bỏ qua");
        text(146, "Rời đi");
        text(157, "Giá");
        text(158, "Vị trí hiện tại");
        text(182, "Lưu trò chơi?");
        text(185, "Không thể lưu lúc này");
        text(189, "Gợi ý");
        text(192, "Thắng");
        text(195, "Phím 5: chọn");
    }

    static byte[] textTable() throws IOException {
        StringBuilder all = new StringBuilder();
        byte[] plain = bytes(out -> {
            for (String s : TEXTS.values()) all.append(s);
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
        byte[] blk = block(plain, false);
        return bytes(out -> {
            out.writeShort(blk.length);
            out.write(blk);
        });
    }

    /** Every character the game can draw: the texts, the string literals of the code, printable ASCII. */
    static String charset() throws IOException {
        TreeSet<Character> set = new TreeSet<>();
        for (char c = 32; c < 127; c++) set.add(c);
        for (String s : TEXTS.values()) for (char c : s.toCharArray()) set.add(c);
        for (String s : EXTRA_TEXT) for (char c : s.toCharArray()) set.add(c);
        Pattern lit = Pattern.compile("\"((?:[^\"\\\\\\n]|\\\\.)*)\"");
        for (File f : new File("src/main/java/com/fs/arpg").listFiles()) {
            Matcher m = lit.matcher(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            while (m.find()) {
                String s = m.group(1);
                Matcher u = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(s);
                StringBuffer sb = new StringBuffer();
                while (u.find()) u.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1), 16))));
                u.appendTail(sb);
                for (char c : sb.toString().toCharArray()) if (c >= 32) set.add(c);
            }
        }
        StringBuilder b = new StringBuilder();
        for (char c : set) b.append(c);
        return b.toString();
    }

    /** /font.bin: UTF charset, s1 height, widths, then a 1-bit LSB-first bitmap of height rows. */
    static byte[] font(String chars) throws IOException {
        int height = 14;
        Font font = new Font("DejaVu Sans", Font.PLAIN, 11);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        java.awt.FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int[] widths = new int[chars.length()];
        int total = 0;
        for (int i = 0; i < widths.length; i++) {
            widths[i] = Math.min(fm.charWidth(chars.charAt(i)), 14);
            total += widths[i];
        }
        BufferedImage img = new BufferedImage(total, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        int x = 0;
        for (int i = 0; i < widths.length; i++) {
            g.setClip(x, 0, widths[i], height);
            g.drawString(String.valueOf(chars.charAt(i)), x, height - 3);
            x += widths[i];
        }
        final int w = total;
        return bytes(out -> {
            out.writeUTF(chars);
            out.writeByte(height);
            for (int wd : widths) out.writeByte(wd);
            int bit = 0, cur = 0;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < w; col++) {
                    if ((img.getRGB(col, row) & 0xFF) > 128) cur |= 1 << bit;
                    if (++bit == 8) {
                        out.write(cur);
                        bit = 0;
                        cur = 0;
                    }
                }
            }
            if (bit > 0) out.write(cur);
        });
    }

    static final java.util.List<String> EXTRA_TEXT = new java.util.ArrayList<>();

    /** A short MIDI tune: one track, a few notes. */
    static byte[] midi(int... notes) throws IOException {
        byte[] track = bytes(out -> {
            out.write(new byte[] {0, (byte) 0xC0, 0});
            for (int n : notes) {
                out.write(new byte[] {0, (byte) 0x90, (byte) n, 80, (byte) 0x83, 0x60, (byte) 0x80, (byte) n, 0});
            }
            out.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        });
        return bytes(out -> {
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(480);
            out.writeBytes("MTrk");
            out.writeInt(track.length);
            out.write(track);
        });
    }

    // ---- scripts (FORMATS §9): s2 n | n x {s2 len, s1 op, args} ----
    static final class Script {
        final ByteArrayOutputStream code = new ByteArrayOutputStream();
        int count;

        Script op(int opcode, Body args) throws IOException {
            byte[] a = bytes(args);
            DataOutputStream out = new DataOutputStream(code);
            out.writeShort(1 + a.length);
            out.writeByte(opcode);
            out.write(a);
            count++;
            return this;
        }

        Script end() throws IOException {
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
    // {id, width, height, colour}; sizes follow how the code cuts and places each image (GS = GameScreen).
    static final int[][] IMAGES = {
        {4, 240, 160, 0x102038},    // map background, tiled behind the overlay layer (GameMap:377,550; GameMap2:281)
        {44, 16, 8, 0xC0A060},      // dialog corner: two 8x8 halves, left one mirrored to the right (DialogBox:529-550); GS frameTile (unused)
        {57, 7, 12, 0xE0E0E0},      // scroll-bar thumb, HCENTER-anchored on a 7 px track (TextRenderer:278-284)
        {76, 50, 20, 0x404048},     // soft-key frame at (7,235), label at +6 (MenuScreen:335-343); GS bowImage (unused)
        {415, 40, 40, 0x705030},    // avatar, bottom corners, mirrored (GS:3785-3786, MenuScreen:324-326)
        {416, 240, 320, 0x302018},  // menu backdrop, bottom-left at (0,320): the menu clears nothing else (MenuScreen:190)
        {417, 20, 20, 0xA08040},    // menu arrow buttons at y 294, left one mirrored (MenuScreen:191-208)
        {418, 120, 126, 0x506070},  // menu tabs at y 296: 6 frames of 21 (h/6) or 7 of 18 with the network entry (MenuScreen:371,384,222)
        {425, 8, 8, 0x808080},      // loaded, never drawn (MenuScreen:372)
        // bottom dialog panel (GS:3783-3800)
        {414, 120, 8, 0x8090A0},    // strip at y 265, mirrored to the right half
        {361, 60, 20, 0x604020},    // title plate: drawn twice (second mirrored), bottom at y 262, text at +6
        // world map (GS:6344-6389)
        {53, 16, 16, 0xE04040},     // map marker, loaded, no reader by name (cand. targetImage, GS:6369,6389)
        {54, 16, 16, 0xF0E060},     // current-map highlight in a node cell and in the legend at (5,288)
        // skill box bottom right (GS:4436-4494)
        {409, 34, 34, 0x303030},    // skill box at (204,240); its size also sizes the cooldown overlay
        {410, 151, 24, 0x806040},   // skill icons: cells at x 0/20/46/72/100/125, widths 20-28, drawn at (208,247)
        {411, 66, 24, 0x608040},    // 3 skill icons side by side (w/3), drawn at (210,243)
        {422, 12, 8, 0xE0E0E0},     // arrow above the skill box
        {423, 34, 8, 0xC04040},     // card marker under the skill box
        // forge (GS:3861-3909)
        {90, 20, 100, 0x407040},    // 5 frames stacked (h/5), top right corner
        {91, 16, 48, 0xC0A030},     // price / chance / slot icons, 3 frames stacked (h/3)
        {51, 16, 48, 0xC0A030},     // same field as 91 (loaded first, then replaced) (GS:6782)
        {400, 10, 10, 0xE0C080},    // list cursor, drawn at x 120 and mirrored (GS:5567-5571)
        {401, 10, 8, 0xE0C080},     // "more" arrow, BOTTOM|HCENTER (GS:5574)
        // floating numbers and tap counter (GS:3701-3717, 4390-4420, 4538)
        {62, 60, 9, 0xF0F0F0},      // digit strip, 10 cells of 6
        {63, 70, 10, 0xF06060},     // digit strip, 10 cells of 7
        {64, 70, 10, 0x603030},     // digit strip (shadow), cut with 65's cell width
        {65, 70, 10, 0xF0C040},     // digit strip, 10 cells of 7
        {156, 60, 9, 0xF04040},     // digit strip, 10 cells of 6, at (230,44)
        {157, 30, 10, 0xF0E0A0},    // label above the floating digits (centred)
        {155, 10, 10, 0x808080},    // loaded, never drawn
        {227, 64, 64, 0xFFFFFF},    // raw PNG bytes turned into a white mask (GS:4736, 2553)
        // forge previews and hero parts (GS:4745-4785 slotImages; Hero:306,310,465,529; Buff:168)
        {119, 32, 24, 0x6080A0}, {120, 32, 24, 0x6080A0}, {121, 32, 24, 0x6080A0}, {122, 32, 24, 0x6080A0}, {123, 32, 24, 0x6080A0},
        {124, 32, 24, 0xA08060}, {125, 32, 24, 0xA08060}, {126, 32, 24, 0xA08060}, {127, 32, 24, 0xA08060}, {128, 32, 24, 0xA08060},
        {118, 32, 24, 0x8060A0},    // hero part slot 0 after the class change (Hero:306)
        {148, 32, 24, 0x8060A0},    // hero part slot 1 after the class change (Hero:310)
        {421, 32, 24, 0x505050},    // empty equipment part (item code 19, imageId 0) (Buff:165-168)
        // trial results (GS:7718-7835)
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
        // pause menu and inventory (GS.loadImages :6744-6792)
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
        {52, 240, 40, 0x202838},    // loaded, never drawn by name (cand. hudBackground, drawStatusBar at (0,22))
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
        {359, 50, 10, 0xE04040},    // NPC marker strip: 5 icons (w/5) above the actor (Actor:187-205)
        {377, 128, 128, 0x806040},  // item icon sheet, 16x16 cells (Item:134; drops cut (96,80) etc., GameMap:186)
        {419, 16, 6, 0x202020},     // item drop shadow (GameMap:184)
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
        {35, 16, 16, 0xF0C040, 16, 2},  // forge marker, seq = forgeRow*3 + column step, capped at 14 after drawing (GS:3944-3983)
        {36, 16, 16, 0x40C0F0, 2, 2},   // forge marker, seq 0 / 1 (GS:3950-3979)
        {38, 32, 32, 0xF08040, 2, 4},   // tap counter burst: seq 0 frameNum 0-3 set directly, seq 1 (GS:4412-4425)
        {39, 16, 16, 0xE0E0FF, 2, 4},   // lightning strike: phase 0 / 1, frames 0-3 (GS:3267,3316)
        {53, 12, 12, 0xF0F040, 2, 2},   // actor effect 35 px above, seq 0 / 1 by facing (Actor:177-181)
        {73, 16, 16, 0xFFFFFF, 8, 2},   // speech bubbles, seq from script op 53 (SR:1837-1840)
        {75, 12, 12, 0x60C0F0, 1, 2},   // HUD map indicator at (225,313) (GS:4582-4585)
        {102, 16, 4, 0x202020, 7, 2},   // actor overlay at the feet, seq 6 (Actor:587-589, 158-165)
        {107, 16, 16, 0xC0C040, 4, 2},  // map direction marks, seq = direction 0-3 from the map / op 76 (GameMap:107)
        {114, 32, 32, 0x80C0FF, 1, 2},  // hero aura while buffed (Hero:1538, 1650-1654)
        {115, 8, 8, 0x60C0F0, 1, 2},    // current-map sprite, seq 0 (GS:4719)
        {116, 48, 16, 0xF0E060, 1, 2},  // level-up panel, 40 px below the hero (GS:4320-4324, Hero:401)
        {117, 24, 12, 0x60F060, 1, 2},  // refill tooltip at the HP / MP bar end (GS:6474-6484)
        {119, 16, 48, 0xF0F0C0, 1, 2},  // light pillar (GS:7104, 7255-7260)
        {120, 12, 12, 0x8080F0, 1, 2},  // status-effect icon, seq 0 (GS:4731; Effect:97)
        {121, 12, 12, 0xF08080, 1, 2},  // status-effect icon, seq 0 (GS:4731; Effect:92)
        {122, 6, 6, 0xF0F0A0, 5, 4},    // particles: menu seq 0 (>= 2 frames, MenuScreen:125,220), loading seq 4 (GS:2565-2634)
    };
    static final int ANI_TICKS = 3;

    /**
     * Animation file (FORMATS 7, SpriteData): one module = the whole image; every frame draws it once, bottom-centred
     * on the sprite position, with paint box, box A and box B = that rectangle; Q sequences of K frames of ticks each.
     */
    static byte[] animation(int w, int h, int sequences, int frames, int ticks) throws IOException {
        int dx = -(w / 2), dy = -h;
        return bytes(out -> {
            out.writeShort(1);                                  // modules
            out.writeShort(0); out.writeShort(0); out.writeShort(w); out.writeShort(h);
            out.writeShort(frames);                             // frames
            for (int f = 0; f < frames; f++) {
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
                out.writeUTF("");
                out.writeShort(frames);
                for (int f = 0; f < frames; f++) {
                    out.writeByte(ticks);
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
            int imageId = ANI_IMAGE_BASE + a[0];
            save("img/" + imageId + ".png", png(a[1], a[2], a[3]));
            entries.put(String.valueOf(a[0]), aniEntry(imageId, animation(a[1], a[2], a[4], a[5], ANI_TICKS)));
        }
        pack("ani", entries);
    }

    public static void main(String[] args) throws Exception {
        save("txt.dat", textTable());
        save("font.bin", font(charset()));
        save("logo.fs", verified("logo.png;Khách;http://localhost/arpg"));
        save("logo.png", block(png(120, 60, 0x203060), true));
        byte[] tampered = verified("logo.png;Khách;http://localhost/arpg");
        tampered[tampered.length - 2] ^= 1;
        Files.createDirectories(Paths.get("src/test/resources"));
        Files.write(Paths.get("src/test/resources/tampered.fs"), tampered);
        save("info.fs", verified("Phiên bản 1.0.0&Văn Thanh Hòe - nhập vai hành động. Trò chơi dành cho điện thoại Java."));
        save("dcn.bin", new byte[] {0});
        images();
        animations();

        Map<String, byte[]> music = new TreeMap<>();
        music.put("main.mid", midi(60, 64, 67, 72, 67, 64));
        pack("/music".substring(1), music);

        Map<String, byte[]> scripts = new TreeMap<>();
        scripts.put("dropbox", new Script().end().build());
        scripts.put("dropkey", new Script().end().build());
        pack("out", scripts);

        save("npcdata.dat", block(bytes(out -> {
            // s2 rows, s2 stride, rows x stride ints: HP base/per level, attack, defence, EXP, threshold, extra HP
            int[][] rows = {{100, 20, 10, 3, 2, 1, 10, 5, 10, 30}};
            out.writeShort(rows.length);
            out.writeShort(10);
            for (int[] r : rows) for (int v : r) out.writeInt(v);
        }), true));
        save("scenelv.dat", block(bytes(out -> {
            out.writeShort(0);
            out.writeShort(0);
        }), true));
        save("items.dat", block(bytes(out -> {
            out.writeShort(0);
        }), true));
        save("1.link", bytes(out -> {
            byte[] blk = block(bytes(l -> {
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
