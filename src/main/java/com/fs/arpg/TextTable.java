/*
 * Lazily created singleton holding text decoded from /txt.dat on the first getInstance call. load
 * reads a big-endian short byte count and that many bytes, decodes them with
 * DrawUtil.decryptBytes, then reads a char pool followed by a table of (key, offset, length)
 * entries. getChars and appendChars find a key with ShortKeyMap.binarySearch, so keys must be
 * stored in ascending order, and read lengths[i] chars from the pool starting at offsets[i].
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class TextTable {

    private static TextTable instance;

    /**
     * Pool of all text, sliced by the offsets and lengths arrays.
     */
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

    /**
     * Any read or decode failure is swallowed, and arrays not yet assigned stay null.
     */
    private void load() {
        try {
            DataInputStream in = DrawUtil.openDataStream("/txt.dat");
            byte[] buf = new byte[in.readShort()];
            in.readFully(buf);
            // The bytes read carry their own 2-byte little-endian length and padding, which
            // decryptBytes handles.
            byte[] decrypted = DrawUtil.decryptBytes(buf);
            try {
                in.close();
            } catch (Exception ignored) {
            }
            in = new DataInputStream(new ByteArrayInputStream(decrypted));
            int count = in.readShort();
            chars = new char[count];
            for (int i = 0; i < count; ++i) {
                chars[i] = in.readChar();
            }
            count = in.readShort();
            keys = new short[count];
            offsets = new short[count];
            lengths = new short[count];
            for (int i = 0; i < count; ++i) {
                keys[i] = in.readShort();
                offsets[i] = in.readShort();
                lengths[i] = in.readShort();
            }
            try {
                in.close();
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
        // Returns a new copy on each call, so callers may modify it.
        final char[] result = new char[lengths[index]];
        for (int i = 0; i < result.length; ++i) {
            result[i] = chars[offset + i];
        }
        return result;
    }

    public final void appendChars(final short key, final StringBuffer sb) {
        final int index;
        // An unknown key appends nothing.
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
