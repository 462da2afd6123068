package com.fs.arpg;

import java.io.DataInputStream;

/** Template of a chest or prop: its animation file and the animations it plays. */
public final class EntityTemplate {
    /** Role file number N of roleN.dat, saved with each chest. */
    short roleNumber;
    /** Animation file id. */
    short id;
    Instruction openedAnimation;
    private Instruction[] closedAnimations;

    /**
     * dir is 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
     */
    final Instruction getAnimation(int dir) {
        return closedAnimations[dir];
    }

    // s2 animation id | Instruction opened | 4 x Instruction (closed, by direction up, down, left, right)
    final void load(String name) {
        // A failed read is ignored, and fields not yet read keep their defaults.
        try {
            DataInputStream in = GameMap2.getInstance().open(name);
            // The role number comes from the file name, not from the file's contents.
            roleNumber = GameMap2.parseRoleNumber(name);
            id = in.readShort();
            openedAnimation = Instruction.readInstance(in);
            closedAnimations = new Instruction[4];
            for (int i = 0; i < closedAnimations.length; i++) {
                closedAnimations[i] = Instruction.readInstance(in);
            }
            in.close();
        } catch (Exception ex) {
        }
    }
}
