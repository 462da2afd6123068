/*
 * Base for animation instructions read from a data stream; readInstance picks a subclass by a
 * leading kind byte and lets it read the rest. The short table is laid out as four rows of count
 * entries, and pack stores each row's start offset in one byte of packedOffsets so lookup can find
 * a row without a second array.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Instruction {
    short animationId;
    int count;
    short[] table;
    private int packedOffsets;

    public final boolean isEmpty() {
        return this.count == 0;
    }

    public abstract void read(DataInputStream dataInputStream) throws IOException;

    public abstract void apply(Mover mover);

    public void onEnter(int actor) {
    }

    public void onExit(int actor) {
    }

    public abstract int baseSpeed(int direction);

    public final short lookup(int row, int col) {
        // Row r's start is held in bits 8r to 8r+7; with count 5, pack stores 0, 5, 10 and 15, so
        // lookup(2, 3) reads table[13]. Each start must fit in a byte, so 3 * count may not pass
        // 255.
        int start = (this.packedOffsets >> (row << 3)) & 0xFF;
        return this.table[start + col];
    }

    // Packs the start offset of each of the four rows into one byte each
    final void pack() {
        short offset = 0;
        for (int row = 0; row < 4; row++) {
            this.packedOffsets |= offset << (row << 3);
            offset += this.count;
        }
    }

    public static Instruction readInstance(DataInputStream dataInput) throws IOException {
        byte kind = dataInput.readByte();
        Instruction instruction = null;
        // A negative kind byte stands for no instruction, and the stream is not read any further.
        if (kind < 0) {
            return null;
        }
        switch (kind) {
            case 0:
                instruction = new AnimationTable();
                break;
            case 1:
                instruction = new OffsetInstruction();
                break;
        }
        instruction.read(dataInput);
        return instruction;
    }

    public int frameEvent(int index, int offset) {
        return -1;
    }

    public void adjustSpeed(int delta) {
    }
}
