/*
 * Holds an Instruction with its done flag, reward, target and progress.
 */
package com.fs.arpg;

public final class TaskSlot {
    Instruction task;
    boolean done;
    Effect reward;
    int targetCount;
    int progress;
}
