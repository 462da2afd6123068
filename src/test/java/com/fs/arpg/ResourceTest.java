package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        assertNull(TextTable.getInstance().getChars((short) 5));
    }
}
