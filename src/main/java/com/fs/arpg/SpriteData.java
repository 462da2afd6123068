/*
 * Reads a sprite description from a stream in three sections, in fixed order: part rectangles,
 * entries, then groups. A (groupId, partId) pair selects an entry through the flattened
 * frameEntries table. The entry id then indexes the shared per-entry arrays: record ranges in
 * entryData, the draw box, and the optional attack and body boxes with their presence bits. draw()
 * walks an entry's records, each naming a part rectangle and a transform, and blits that region
 * from the Sprite's image or frames. A failure partway through reading is swallowed, so the arrays
 * for later sections stay null.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Parses a binary sprite file (part rectangles, rendering entries,
 * per-part groups) and composes multi-part drawings from multiple
 * regions of a source image.
 * <p>
 * Binary layout:
 *   <li>Part rectangles: numParts(short), then per part: x, y, w, h
 *   <li>Rendering entries: numEntries(short), then per entry: its draw
 *       box, an optional attack box and an optional body box (each preceded by a boolean flag) and
 *       a sub-list of (partId, transformId, offsetX, offsetY) tuples
 *   <li>Groups: numGroups(short), then per group: a string, partCount(short)
 *       followed by (delay(byte), entryId(short)) tuples listing which
 *       entries to draw for that group, frame by frame
 * <p>
 * After reading, flattens the per-group tuples into frameDelays[] /
 * frameEntries[]; draw() looks up entries through frameEntries[].
 */
public final class SpriteData
{
	short id;
	short partCount;
	byte[] frameDelays;
	private short[] frameEntries;
	private byte[] groupSizes;
	short[] groupOffsets;
	/**
	 * Holds four shorts per record (part id, transform, offsetX, offsetY), with each entry's
	 * records stored back to back starting at entryOffsets[entry] * 4.
	 */
	private short[] entryData;
	private byte[] entryCounts;
	private short[] entryOffsets;
	/**
	 * One presence bit per entry, packed 32 to an int; entry n lives in word n >> 5, bit n & 31.
	 */
	private int[] attackBoxFlags;
	private int[] bodyBoxFlags;
	/**
	 * Four bytes per entry at entry * 4; readQuad narrows each value from a short, so values
	 * outside -128..127 wrap.
	 */
	private byte[] attackBoxes;
	private byte[] bodyBoxes;
	private byte[] drawBoxes;
	/**
	 * Both arrays are indexed by partId * 2: partOffsets holds x,y pairs and partSizes holds w,h
	 * pairs.
	 */
	public short[] partOffsets;
	public short[] partSizes;
	
	/**
	 * The sections must be read in this order because each one follows the previous one in the
	 * stream. Any exception skips the remaining readers and the close call.
	 */
	public SpriteData(final DataInputStream dis) {
			try {
				this.readPartRects(dis);
				this.readEntries(dis);
				this.readGroups(dis);
				dis.close();
			}
			catch (Exception ex) {}
	}
	
	private void readPartRects(final DataInputStream in) throws IOException {
		final int partsCount = in.readShort();
		final int length = partsCount << 1;
		partOffsets = new short[length];
		partSizes = new short[length];
		for (int i = 0; i < partsCount; ++i) {
			final int pos = i << 1;
			partOffsets[pos] = in.readShort();
			partOffsets[pos + 1] = in.readShort();
			partSizes[pos] = in.readShort();
			partSizes[pos + 1] = in.readShort();
		}
	}
	
	private void readEntries(final DataInputStream in) throws IOException {
		final int count = in.readShort();
		entryCounts = new byte[count];
		entryOffsets = new short[count];
		// Allocates one extra word so a partial last word fits; for example count 31 needs 1 word,
		// count 32 gets 2.
		final int flagsLen = (count >> 5) + 1;
		attackBoxFlags = new int[flagsLen];
		bodyBoxFlags = new int[flagsLen];
		attackBoxes = new byte[count << 2];
		bodyBoxes = new byte[count << 2];
		drawBoxes = new byte[count << 2];
		int totalRecords = 0;
		final short[][] entryRecords = new short[count][];
		short offsetCounter = 0;
		for (int idx = 0; idx < count; ++idx) {
			final int quadPos = idx << 2;
			readQuad(in, this.drawBoxes, quadPos);
			final boolean readOptA = in.readBoolean();
			if (readOptA) {
				setBit(attackBoxFlags, idx);
			}
			if (readOptA) {
				readQuad(in, attackBoxes, quadPos);
			}
			final boolean readOptB = in.readBoolean();
			if (readOptB) {
				setBit(bodyBoxFlags, idx);
			}
			if (readOptB) {
				readQuad(in, bodyBoxes, quadPos);
			}
			final short entries = in.readShort();
			// The count is narrowed to a byte, and draw loops over that byte value.
			entryCounts[idx] = (byte)entries;
			// Offsets count records, not shorts; with entry sizes 3 and 2 the offsets are 0 and 3,
			// so the second entry's data starts at index 12 in entryData.
			entryOffsets[idx] = offsetCounter;
			offsetCounter += entries;
			entryRecords[idx] = new short[entries << 2];
			totalRecords += entries << 2;
			for (int j = 0; j < entries; ++j) {
				final int recordPos = j << 2;
				entryRecords[idx][recordPos] = in.readShort();
				entryRecords[idx][recordPos + 1] = (short)in.readByte();
				entryRecords[idx][recordPos + 2] = in.readShort();
				entryRecords[idx][recordPos + 3] = in.readShort();
			}
		}
		// Concatenates the records in entry order so that entryOffsets[i] * 4 points to entry i's
		// first short.
		this.entryData = new short[totalRecords];
		int pos = 0;
		for (int idx = 0; idx < count; ++idx) {
			for (int j = 0; j < entryRecords[idx].length; ++j) {
				this.entryData[pos++] = entryRecords[idx][j];
			}
		}
	}
	
	private static void readQuad(final DataInputStream in, final byte[] data, final int off) throws IOException {
		data[off] = (byte)in.readShort();
		data[off + 1] = (byte)in.readShort();
		data[off + 2] = (byte)in.readShort();
		data[off + 3] = (byte)in.readShort();
	}
	
	private static boolean isBitSet(final int[] bitsArray, final int bitNumber) {
		return (bitsArray[bitNumber >> 5] >> (bitNumber & 31) & 0x1) != 0x0;
	}
	
	private static void setBit(final int[] bitsArray, final int bitNumber) {
		bitsArray[bitNumber >> 5] |= 1 << (bitNumber & 31);
	}
	
	private void readGroups(final DataInputStream in) throws IOException {
		final int groupsCount = in.readShort();
		groupSizes = new byte[groupsCount];
		groupOffsets = new short[groupsCount];
		short total = 0;
		final short[][][] groupRecords = new short[groupsCount][][];
		for (int idx = 0; idx < groupsCount; ++idx) {
			// the per-group string is read and skipped
			in.readUTF();
			final short partsCount = in.readShort();
			// Like entryCounts, the size is narrowed to a byte; groupOffsets accumulates the
			// unnarrowed count.
			groupSizes[idx] = (byte)partsCount;
			groupOffsets[idx] = total;
			total += partsCount;
			groupRecords[idx] = new short[partsCount][2];
			for (int j = 0; j < partsCount; ++j) {
				groupRecords[idx][j][0] = (short)in.readByte();
				groupRecords[idx][j][1] = in.readShort();
			}
		}
		this.frameEntries = new short[total];
		this.frameDelays = new byte[total];
		// Flattens the groups, so group g's frame f sits at groupOffsets[g] + f in both
		// frameDelays and frameEntries.
		for (int idx = 0; idx < groupsCount; ++idx) {
			final short size = (short)groupSizes[idx];
			final short offset = groupOffsets[idx];
			for (int i = 0; i < size; ++i) {
				this.frameDelays[offset + i] = (byte)groupRecords[idx][i][0];
				this.frameEntries[offset + i] = groupRecords[idx][i][1];
			}
		}
	}
	
	/**
	 * Returns 0 for ids past the end; negative ids still throw.
	 */
	public final int groupSize(final int groupId) {
		if (groupId >= this.groupSizes.length) {
			return 0;
		}
		return this.groupSizes[groupId];
	}
	
	public final void draw(final Graphics g, final int groupId, final int partId, final int moveX, final int moveY, final Sprite sprite) {
		final int entryId = this.partIndex(groupId, partId);
		int pos = this.entryOffsets[entryId] << 2;
		final byte count = this.entryCounts[entryId];
		for (int spriteId, i = 0; i < count; ++i, pos += 4) {
			spriteId = this.entryData[pos];
			final int transform = this.entryData[pos + 1];
			final int offsetX = this.entryData[pos + 2];
			final int offsetY = this.entryData[pos + 3];
			// A record whose offset component equals 255 is not drawn.
			if (offsetX != 255 && offsetY != 255) {
				// The anchor is chosen by transform: 1 and 6 give 36, 2 and 5 give 24, 3 and 7
				// give 40, and all others give 20. As MIDP Graphics anchor bits, these are
				// BOTTOM|LEFT, TOP|RIGHT, BOTTOM|RIGHT and TOP|LEFT.
				int anchor = 20;
				switch (transform)
				{
					case 1:
					{
						anchor = 36;
						break;
					}
					case 2:
					{
						anchor = 24;
						break;
					}
					case 3:
					{
						anchor = 40;
						break;
					}
					case 4:
					{
						anchor = 20;
						break;
					}
					case 5:
					{
						anchor = 24;
						break;
					}
					case 6:
					{
						anchor = 36;
						break;
					}
					case 7:
					{
						anchor = 40;
						break;
					}
				}
				final int partPos = spriteId << 1;
				if (sprite.frames == null) {
					// The sizes are masked with 0xFFFF so they are read as unsigned shorts.
					DrawUtil.drawAligned(g, sprite.image, this.partOffsets[partPos], this.partOffsets[(partPos) + 1], 0xFFFF & this.partSizes[partPos], 0xFFFF & this.partSizes[partPos + 1], transform, moveX + offsetX, moveY + offsetY, anchor);
				}
				else {
					// partLocations packs a frame index in the low 16 bits and a y shift in the
					// high 16 bits. The shift is subtracted from the part's y to get the source
					// row within that frame.
					final int frameIndex = 0xFFFF & sprite.partLocations[spriteId];
					final int srcY = this.partOffsets[partPos + 1] - (0xFFFF & sprite.partLocations[spriteId] >> 16);
					// Skips the record when the frame is absent or narrower than the part's x
					// offset.
					if (sprite.frames[frameIndex] == null || sprite.frames[frameIndex].getWidth() < this.partOffsets[partPos]) {
						continue;
					}
					DrawUtil.drawAligned(g, sprite.frames[frameIndex], this.partOffsets[partPos], srcY, 0xFFFF & this.partSizes[partPos], 0xFFFF & this.partSizes[partPos + 1], transform, moveX + offsetX, moveY + offsetY, anchor);
				}
			}
		}
	}
	
	private int partIndex(final int groupId, final int partId) {
		// No bounds check is done; an out-of-range group or part throws an
		// ArrayIndexOutOfBoundsException.
		return this.frameEntries[this.groupOffsets[groupId] + partId];
	}
	
	public final Rect getDrawBox(final int groupId, final int partId, final Rect r) {
		final int entryId = this.partIndex(groupId, partId);
		fillQuad(this.drawBoxes, entryId, r);
		return r;
	}
	
	public final Rect getBodyBox(final int groupId, final int partId, final Rect r) {
		final int entryId = this.partIndex(groupId, partId);
		// An entry without a body box resets the caller's Rect instead of filling it.
		if (!isBitSet(this.bodyBoxFlags, entryId)) {
			r.reset();
			return r;
		}
		fillQuad(this.bodyBoxes, entryId, r);
		return r;
	}
	
	public final Rect getAttackBox(final int groupId, final int partId, final Rect r) {
		final int entryId = this.partIndex(groupId, partId);
		if (!isBitSet(this.attackBoxFlags, entryId)) {
			r.reset();
			return r;
		}
		fillQuad(this.attackBoxes, entryId, r);
		return r;
	}
	
	private static void fillQuad(final byte[] data, final int entryId, final Rect r) {
		final int pos = entryId << 2;
		// Passes the four signed bytes straight to Rect.set.
		r.set(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
	}
}
