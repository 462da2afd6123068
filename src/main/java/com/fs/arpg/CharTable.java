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
		int maxRanges = 0;
		int pos2 = 0;
		int idx2 = 0;

		int i;
		int len;
		i = 0;
		for (len = this.chars.length; i < len; ++i)
		{
			if (this.chars[i] == 38)
			{
				tempRanges[maxRanges] = pos2;
				tempRanges[maxRanges + 1] = idx2;
				maxRanges += 2;
				pos2 = i + 1;
				idx2 = 0;
			}
			else
			{
				++idx2;
			}
		}

		if (idx2 > 0)
		{
			tempRanges[maxRanges] = pos2;
			tempRanges[maxRanges + 1] = idx2;
			maxRanges += 2;
		}

		this.ranges = new int[maxRanges];
		System.arraycopy(tempRanges, 0, this.ranges, 0, maxRanges);
		this.count = in.readInt();
		in.readUTF();
	}
}
