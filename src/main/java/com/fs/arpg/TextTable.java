package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class TextTable {

    private static TextTable instance;

    private char[] chars;

    private short[] keys;
    private short[] offsets;
    private short[] lengths;

    public static TextTable getInstance() {
        if (instance == null) {
            instance = new TextTable();
        }
        return instance;
    }

    private TextTable() {
        load();
    }

    private void load() {
        try {
            DataInputStream dIn = DrawUtil.openDataStream("/txt.dat");
            byte[] buf = new byte[dIn.readShort()];
            dIn.readFully(buf);
            byte[] decryptBytes = DrawUtil.decryptBytes(buf);
            try {
                dIn.close();
            } catch (Exception ignored) {
            }
            dIn = new DataInputStream(new ByteArrayInputStream(decryptBytes));
            int n = dIn.readShort();
            chars = new char[n];
            for (int i = 0; i < n; ++i) {
                chars[i] = dIn.readChar();
            }
            n = dIn.readShort();
            keys = new short[n];
            offsets = new short[n];
            lengths = new short[n];
            for (int i = 0; i < n; ++i) {
                keys[i] = dIn.readShort();
                offsets[i] = dIn.readShort();
                lengths[i] = dIn.readShort();
            }
            try {
                dIn.close();
            } catch (Exception ignored) {
            }
        } catch (Exception ex) {
        }
    }

    public final char[] getChars(final short key) {
        final int index;
        if ((index = ShortKeyMap.binarySearch(keys, keys.length, key)) < 0) {
            return null;
        }
        final short offset = offsets[index];
        final char[] result = new char[lengths[index]];
        for (int i = 0; i < result.length; ++i) {
            result[i] = chars[offset + i];
        }
        return result;
    }

    public final void appendChars(final short key, final StringBuffer sb) {
        final int index;
        if ((index = ShortKeyMap.binarySearch(keys, keys.length, key)) < 0) {
            return;
        }
        final int offset = offsets[index];
        final int length = lengths[index];
        for (int i = 0; i < length; ++i) {
            sb.append(chars[offset + i]);
        }
    }

}
