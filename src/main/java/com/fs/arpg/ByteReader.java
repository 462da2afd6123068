/*
 * Decodes big-endian numbers and length-prefixed strings from a byte array, moving the public
 * cursor pos forward with each read. setData swaps in a new array and rewinds pos to zero.
 */
package com.fs.arpg;

// Big-endian reader over a byte array; reads what DataOutputStream writes (strings in the writeUTF form).
public final class ByteReader
{
	private byte[] data;
	public int pos;
	public ByteReader()
	{
	}
	public ByteReader(byte[] data)
	{
		this.data = data;
	}
	public final void setData(byte[] data)
	{
		this.data = data;
		pos = 0;
	}
	public final void skip(int n)
	{
		pos += n;
	}
	public final byte readByte()
	{
		return data[pos++];
	}
	public final boolean readBoolean()
	{
		return data[pos++] != 0;
	}
	public final short readShort()
	{
		return (short) (((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF));
	}
	public final int readInt()
	{
		return ((readShort() & 0xFFFF) << 16) | (readShort() & 0xFFFF);
	}
	public final long readLong()
	{
		return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
	}
	public final String readString()
	{
		// The unsigned two-byte prefix counts encoded bytes, not characters. For example, prefix 5
		// read at pos 10 leaves pos at 12, so end is 17.
		int end = (readShort() & 0xFFFF) + pos;
		StringBuffer sb = new StringBuffer();
		while (pos < end)
		{
			int c = data[pos++] & 0xFF;
			// A lead byte from 0xE0 up takes two continuation bytes, one from 0xC0 up takes one,
			// and any other byte stands alone.
			if (c >= 0xE0)
			{
				c = ((c & 0x0F) << 12) | ((data[pos++] & 0x3F) << 6) | (data[pos++] & 0x3F);
			}
			else if (c >= 0xC0)
			{
				c = ((c & 0x1F) << 6) | (data[pos++] & 0x3F);
			}
			sb.append((char) c);
		}
		return sb.toString();
	}
}
