package com.fs.arpg;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The music's part of a save (GameScreen.saveState and the loader read it between the hero's progress and the script). */
public class MusicSaveTest {
    @Test
    public void aSaveBeforeAnyTrackKeepsTheFieldsAfterIt() throws Exception {
        Host.world(); // no menu yet, so no track asked for
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        MusicPlayer.getInstance().write(out);
        out.writeBoolean(true); // the running script's flag that follows
        out.writeUTF("scene");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        MusicPlayer.getInstance().read(in);
        assertEquals(true, in.readBoolean());
        assertEquals("scene", in.readUTF());
    }
}
