/*
 * Computes the MD5 digest of a byte array as 32 lower-case hex characters, through one lazily
 * created shared instance. md5Hex pads the input, runs each 64-byte block through the 64-step
 * compression, and adds each block's result into four state words, which it writes out as hex.
 */
package com.fs.arpg;

/** MD5 (RFC 1321) of a byte array as lower-case hex; CLDC has no MessageDigest. */
public final class Md5 {
    private static Md5 instance;

    /**
     * Rotation amounts, four per round: step i uses row i>>4 and column i&3, so step 17 uses
     * SHIFT[5] = 9.
     */
    private static final int[] SHIFT = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static final int[] SINE = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // floor(|sin(i+1)| * 2^32), narrowed through long so only the low 32 bits remain as a
            // signed int.
            SINE[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    public static Md5 getInstance() {
        if (instance == null) {
            instance = new Md5();
        }
        return instance;
    }

    public String md5Hex(byte[] data) {
        // Room for the data, the 0x80 byte and an 8-byte length, rounded up to a multiple of 64:
        // 55 bytes give 64, 56 give 128.
        int padded = ((data.length + 8) / 64 + 1) * 64;
        byte[] buf = new byte[padded];
        System.arraycopy(data, 0, buf, 0, data.length);
        buf[data.length] = (byte) 0x80;
        // Message length in bits, stored little-endian in the last 8 bytes.
        long bits = (long) data.length * 8;
        for (int i = 0; i < 8; i++) {
            buf[padded - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int[] h = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
        int[] w = new int[16];
        for (int block = 0; block < padded; block += 64) {
            for (int i = 0; i < 16; i++) {
                int p = block + i * 4;
                w[i] = (buf[p] & 0xFF) | (buf[p + 1] & 0xFF) << 8 | (buf[p + 2] & 0xFF) << 16 | (buf[p + 3] & 0xFF) << 24;
            }
            int a = h[0], b = h[1], c = h[2], d = h[3];
            for (int i = 0; i < 64; i++) {
                int f, g;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) & 15;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                int t = d;
                d = c;
                c = b;
                int x = a + f + SINE[i] + w[g];
                int s = SHIFT[(i >> 4) * 4 + (i & 3)];
                b = b + (x << s | x >>> (32 - s));
                a = t;
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < 16; i++) {
            // Bytes are taken low byte first from h[0] through h[3].
            int v = (h[i >> 2] >>> (8 * (i & 3))) & 0xFF;
            sb.append("0123456789abcdef".charAt(v >> 4)).append("0123456789abcdef".charAt(v & 15));
        }
        return sb.toString();
    }
}
