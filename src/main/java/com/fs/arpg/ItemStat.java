/*
 * Plain public holder for an enabled flag, an x origin and a size.
 */
package com.fs.arpg;

public final class ItemStat {
    public boolean enabled;
    public int originX;
    public int sizeW;
    public int sizeH;
}
