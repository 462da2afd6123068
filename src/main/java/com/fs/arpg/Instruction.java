package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Instruction {
    short type;
    int count;
    short[] table;
    private int packedOffsets;

    public final boolean isZero() {
        return this.count == 0;
    }

    public abstract void read(DataInputStream dataInputStream) throws IOException;

    public abstract void apply(Mover mover);

    public void onEnter(int actor) {
    }

    public void onExit(int actor) {
    }

    public abstract int compute(int i);

    public final short lookup(int row, int col) {
        int idx = (this.packedOffsets >> (row << 3)) & 0xFF;
        return this.table[idx + col];
    }

    // Packs the start offset of each of the four rows into one byte each
    final void pack() {
        short m = 0;
        for (int r = 0; r < 4; r++) {
            this.packedOffsets |= m << (r << 3);
            m += this.count;
        }
    }

    public static Instruction readInstance(DataInputStream dataInput) throws IOException {
        byte kind = dataInput.readByte();
        Instruction instruction = null;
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

    public int find(int a, int b) {
        return -1;
    }

    public void adjustSpeed(int delta) {
    }
}
