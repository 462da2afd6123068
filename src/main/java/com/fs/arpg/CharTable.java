/*
 * Reads a UTF string into chars and splits it at '&' characters into (start, length) pairs stored
 * in ranges, then reads an int into count and skips a second UTF string.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class CharTable
{
	public char[] chars;

	int[] ranges;

	public int count;

	public final void read(DataInputStream in) throws IOException
	{
		this.chars = in.readUTF().toCharArray();
		int[] tempRanges = new int[this.chars.length * 2 + 2];
		int size = 0;
		int start = 0;
		int runLength = 0;

		int i;
		int len;
		i = 0;
		for (len = this.chars.length; i < len; ++i)
		{
			// Example: "ab&&c" gives (0,2), (3,0), (4,1); a '&' with nothing after it adds no
			// final pair, and tempRanges is sized so that length + 1 pairs always fit.
			if (this.chars[i] == 38)
			{
				tempRanges[size] = start;
				tempRanges[size + 1] = runLength;
				size += 2;
				start = i + 1;
				runLength = 0;
			}
			else
			{
				++runLength;
			}
		}

		if (runLength > 0)
		{
			tempRanges[size] = start;
			tempRanges[size + 1] = runLength;
			size += 2;
		}

		this.ranges = new int[size];
		System.arraycopy(tempRanges, 0, this.ranges, 0, size);
		this.count = in.readInt();
		in.readUTF();
	}
}
