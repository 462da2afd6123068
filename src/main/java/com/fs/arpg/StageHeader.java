/*
 * Loads a stage header from a named data file: after skipping a short and a string, it reads an
 * animation table for its type id and four lookup values at (0, 0) through (0, 3), then an
 * optional second table for one extra value; getFlag returns the four by index.
 */
package com.fs.arpg;

import java.io.DataInputStream;

public final class StageHeader {
    short animationId;

    private short flagsA;
    private short flagsB;
    private short flagsC;
    private short flagsD;

    short extra;

    int count;

    // Reads the header record: a type id with four flag values, then an optional extra value.
    final void load(String name) {
        DataInputStream dis = null;
        try {
            dis = GameMap2.getInstance().open(name);
            dis.readShort();
            dis.readUTF();
            // Any exception, including a record of another type, is caught below and ends loading
            // quietly, so fields assigned before it keep their new values.
            AnimationTable table = (AnimationTable) Instruction.readInstance(dis);

            animationId = table.animationId;
            ObjectRegistry.getInstance().registerType(animationId);

            flagsA = table.lookup(0, 0);
            flagsB = table.lookup(0, 1);
            flagsC = table.lookup(0, 2);
            flagsD = table.lookup(0, 3);

            AnimationTable extraTable = (AnimationTable) Instruction.readInstance(dis);
            // When the second read yields null, extra keeps its previous value.
            if (extraTable != null) {
                this.extra = extraTable.lookup(0, 0);
            }

            dis.close();
        } catch (Exception ex) {
            // load failures are ignored
            try { dis.close(); } catch (Exception e) { }
        }
    }

    public final short getFlag(int index) {
        switch (index) {
        case 0:
            return flagsA;
        case 1:
            return flagsB;
        case 2:
            return flagsC;
        case 3:
            return flagsD;
        }
        // Any index outside 0 to 3 falls back to flagsB, the value for index 1.
        return flagsB;
    }
}
