package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class PathData {
    short[] ids;
    private int count;
    short[] offsetsX;
    short[] offsetsY;

    // Reads count entries of id, x and y; each id is stored plus one and preloaded.
    public final void read(DataInputStream dis) throws IOException {
        // The count is a signed byte. A negative count makes the array allocations throw.
        this.count = dis.readByte();
        this.ids = new short[this.count];
        this.offsetsX = new short[this.count];
        this.offsetsY = new short[this.count];

        for (int i = 0; i < this.count; i++) {
            this.ids[i] = dis.readShort();
            // Stored ids are one more than the file value: 4 becomes 5, and 32767 wraps to -32768.
            // The preload uses the stored value.
            this.ids[i] = (short)(this.ids[i] + 1);
            GameMap2.getInstance().preload(this.ids[i]);
            this.offsetsX[i] = dis.readShort();
            this.offsetsY[i] = dis.readShort();
        }
    }
}
