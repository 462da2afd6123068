package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Animation tables as AnimationTable.read reads them, and the frame a script queues behind an action (script op 20). */
public class AnimationTest {

    /** A boar of animation 211 plays sequence 7 once, as op 20 starts it; then it shows the frame op 20 queued, walking up. */
    @Test
    public void aScriptedActionEndsOnTheQueuedFrame() {
        Actor boar = Host.battleOnMapTwo(200); // idle, facing down: sequence 5
        // Queues frame 0 of the frame set to follow the action.
        boar.next = boar.frameSet;
        boar.nextFrame = 0;
        boar.hasNext = true;
        boar.sequenceId = 7;
        boar.restart();
        // Capped at 50 updates, so a queue that is never taken fails the asserts instead of
        // hanging.
        for (int i = 0; i < 50 && boar.next != null; i++) {
            boar.update();
        }
        assertNull(boar.next);
        assertEquals(0, boar.sequenceId);
    }

    /** A table whose one entry has no frame bytes (no frame events): its animation is read, and find has no event. */
    @Test
    public void aTableWithoutFrameBytesRegistersItsAnimationAndFindsNoEvent() throws IOException {
        Host.world();
        // Clears cached animations, so the loader checked below can only come from this read.
        ObjectRegistry.reset();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(1); // one entry
        out.writeByte(0);
        // Four directions, each with an animation id, a sequence and a speed count.
        for (int dir = 0; dir < 4; dir++) {
            out.writeShort(211); // the boar's animation
            out.writeShort(4 + dir);
            out.writeByte(0); // no speeds
        }
        out.writeByte(0); // no frame bytes
        AnimationTable table = new AnimationTable();
        table.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertNotNull(ObjectRegistry.getInstance().loaders.get((short) 211));
        // With no frame bytes, frameEvent reports 0.
        assertEquals(0, table.frameEvent(0, 1));
    }
}
