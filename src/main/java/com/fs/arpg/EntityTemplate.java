package com.fs.arpg;

import java.io.DataInputStream;

/** Template of a chest or prop: its animation file and the animations it plays. */
public final class EntityTemplate {
    /** Role file number N of roleN.dat, saved with each chest. */
    short roleNumber;
    /** Animation file id. */
    short id;
    Instruction defaultAnimation;
    private Instruction[] animations;

    final Instruction getAnimation(int dir) {
        return animations[dir];
    }

    // s2 animation id | Instruction default | 4 x Instruction (closed, by direction up, down, left, right)
    final void load(String name) {
        try {
            DataInputStream in = GameMap2.getInstance().open(name);
            roleNumber = GameMap2.parseRoleNumber(name);
            id = in.readShort();
            defaultAnimation = Instruction.readInstance(in);
            animations = new Instruction[4];
            for (int i = 0; i < animations.length; i++) {
                animations[i] = Instruction.readInstance(in);
            }
            in.close();
        } catch (Exception ex) {
        }
    }
}
