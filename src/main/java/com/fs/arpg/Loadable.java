/*
 * Implementers fill themselves from a ByteReader; evaluate returns an int.
 */
package com.fs.arpg;

public interface Loadable
{
	void readFrom(ByteReader reader);

	int evaluate();
}
