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
        text(72, "Hướng dẫn: phím mũi tên để đi, phím 5 để tấn công và nói chuyện, phím mềm phải để mở menu.");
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

    public static void main(String[] args) throws Exception {
        save("txt.dat", textTable());
        save("font.bin", font(charset()));
        save("logo.fs", verified("logo.png;null"));
        save("logo.png", block(png(120, 60, 0x203060), true));
        byte[] tampered = verified("logo.png;null");
        tampered[tampered.length - 2] ^= 1;
        Files.createDirectories(Paths.get("src/test/resources"));
        Files.write(Paths.get("src/test/resources/tampered.fs"), tampered);
        save("info.fs", verified("Phiên bản 1.0.0\n&Văn Thanh Hòe - nhập vai hành động.\nTrò chơi dành cho điện thoại Java."));
        save("dcn.bin", new byte[] {0});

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
