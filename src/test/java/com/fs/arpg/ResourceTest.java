/*
 * Checks three resource readers: text files that load only when their hash matches, lookups in the
 * shared text table by short key, and CharTable's split of a '&'-separated text into line ranges.
 */
package com.fs.arpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ResourceTest {
    @Test
    public void verifiedTextLoadsOnlyWhenTheHashMatches() {
        assertEquals("logo.png;Khách;http://localhost/arpg", DrawUtil.loadVerifiedText("/logo.fs"));
        assertNull(DrawUtil.loadVerifiedText("/tampered.fs"));
    }

    @Test
    public void textTableFindsPresentKeysAndNotMissingOnes() {
        assertEquals("Đang tải...", new String(TextTable.getInstance().getChars((short) 4)));
        // A key with no entry gives null rather than an empty array.
        assertNull(TextTable.getInstance().getChars((short) 5));
    }

    @Test
    public void charTableKeepsEveryLineOfAManyLineText() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("a&bb&c&d&e&f");
        out.writeInt(0xFFFFFF);
        out.writeUTF("");
        CharTable table = new CharTable();
        table.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // ranges holds a start and a length for each line: "a" at 0 with length 1, "bb" at 2 with
        // length 2, then "c" to "f" at 5, 7, 9 and 11 with length 1 each, so all six lines are
        // kept.
        assertArrayEquals(new int[] {0, 1, 2, 2, 5, 1, 7, 1, 9, 1, 11, 1}, table.ranges);
    }
}
