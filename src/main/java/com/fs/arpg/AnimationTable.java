package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds count entries of four sequence ids each, read from the stream along with per-sequence
 * delay bytes and per-entry frame bytes.
 */
public class AnimationTable extends Instruction {
    private ShortKeyMap delayMap;
    private short[] frameOffsets;
    private byte[] frameData;

    public final void read(DataInputStream dis) throws IOException {
        dis.read();
        this.count = dis.read();
        pack();
        // Four sequences per entry, stored step-major: sequence j of entry i sits at table[j *
        // count + i].
        int tableSize = this.count * 4;
        this.delayMap = new ShortKeyMap(tableSize);
        this.table = new short[tableSize];
        this.frameOffsets = new short[this.count];
        byte[][] frameList = new byte[this.count][];
        // Frame offsets are shorts, so the total frame byte count must stay within short range.
        short totalFrameBytes = 0;

        for (int i = 0; i < this.count; i++) {
            dis.read();
            int row = 0;
            for (int j = 0; j < 4; j++) {
                // Each read overwrites animationId, so only the last value read is kept and
                // registered.
                this.animationId = dis.readShort();
                short sequenceId = dis.readShort();
                this.table[row + i] = sequenceId;

                byte delayCount;
                // The count is a signed byte. Zero or negative registers no delays, so apply and
                // baseSpeed fall back to 0 for that sequence.
                if ((delayCount = dis.readByte()) > 0) {
                    byte[] delays = new byte[delayCount];
                    for (int k = 0; k < delayCount; k++) {
                        delays[k] = dis.readByte();
                    }
                    this.delayMap.put(sequenceId, delays);
                }
                row += this.count;
            }

            // A negative frame count makes the array allocation throw.
            byte frameCount = dis.readByte();
            frameList[i] = new byte[frameCount];
            // The offset is the sum of the earlier entries' frame counts: counts 3, 0, 2 give
            // offsets 0, 3, 3.
            this.frameOffsets[i] = totalFrameBytes;

            for (int f = 0; f < frameCount; f++) {
                byte frame = dis.readByte();
                frameList[i][f] = frame;
                totalFrameBytes++;
            }
        }

        // No frame bytes at all: drop both frame arrays.
        if (totalFrameBytes == 0) {
            // With no frame data, frameEvent returns 0 for every query.
            frameOffsets = null;
            frameData = null;
            ObjectRegistry.getInstance().registerType(this.animationId);
            return;
        }

        this.frameData = new byte[totalFrameBytes];

        int dest = 0;
        for (int i = 0; i < this.count; i++) {
            byte[] src = frameList[i];
            System.arraycopy(src, 0, this.frameData, dest, src.length);
            dest += src.length;
        }

        ObjectRegistry.getInstance().registerType(this.animationId);
    }

    /**
     * Sets the mover's speed to the delay byte at its frameNum in the array
     * registered for its sequenceId, or to 0 when there is no such byte.
     */
    public final void apply(Mover mover) {
        byte[] speeds;
        if ((speeds = (byte[]) this.delayMap.get(mover.sequenceId)) != null 
                && mover.frameNum < speeds.length) {
            mover.speed = speeds[mover.frameNum];
        } else {
            mover.speed = 0;
        }
    }

    /**
     * Returns the first delay byte registered for the direction's first
     * sequence, or 0 if none is registered.
     */
    public final int baseSpeed(int dir) {
        byte[] delays;
        short sequenceId = this.lookup(dir, 0);
        if ((delays = (byte[]) this.delayMap.get(sequenceId)) == null) {
            return 0;
        }
        // Delays are only stored with at least one byte, so index 0 exists.
        return delays[0];
    }

    // Shifts every speed byte of every sequence by delta.
    public final void adjustSpeed(int delta) {
        for (int i = 0; i < this.delayMap.size(); i++) {
            byte[] speeds = (byte[]) this.delayMap.valueAt(i);
            for (int k = 0; k < speeds.length; k++) {
                // Compound byte addition wraps: 127 + 1 becomes -128.
                speeds[k] += delta;
            }
        }
    }

    /**
     * Returns the frame byte at the given offset into the entry's frame list,
     * or 0 when the position lies past the end of the frame data.
     */
    public final int frameEvent(int index, int offset) {
        int combined;
        if (frameData == null) {
            return 0;
        }
        if ((combined = frameOffsets[index] + offset) >= frameData.length) {
            return 0;
        }
        return frameData[combined];
    }
}
