package com.fs.arpg;

/** Instruction kind 1: the animation-table record (AnimationTable.read) plus a draw offset set by Hero.castUltimate. */
public final class OffsetInstruction extends AnimationTable {
    /**
     * Zero, Java's default, until set.
     */
    int offset;
}
