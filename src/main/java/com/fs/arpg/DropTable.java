/*
 * Reads a drop list: a byte count, then per entry an item id stored one below its value, an id and
 * a value, into three parallel arrays.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class DropTable {

	short[] itemIds;
	short[] ids;
	short[] values;

	private int entryCount; // 道具数量

	public final void load(DataInputStream in) throws IOException {
		entryCount = in.readByte();
		itemIds = new short[entryCount];
		ids = new short[entryCount];
		values = new short[entryCount];
		for (int i = 0; i < entryCount; i++) {
			itemIds[i] = (short) (in.readShort() + 1);
			// Each item is preloaded as soon as it is read.
			GameMap2.getInstance().preload(itemIds[i]);
			ids[i] = in.readShort();
			values[i] = in.readShort();
		}
	}

}
