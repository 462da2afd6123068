/*
 * Maps short keys to objects using two parallel arrays kept sorted by ascending key. binarySearch
 * finds entries, and keyAt/valueAt walk them in key order for indexes below size. put replaces the
 * value of an existing key; otherwise it shifts later entries right to insert, doubling both
 * arrays when they are full. remove shifts later entries left. TextTable also uses the static
 * binarySearch on its own sorted key array.
 */
package com.fs.arpg;

public final class ShortKeyMap {
    private short[] keys;
    private Object[] values;
    private int size;

    public ShortKeyMap() {
        allocate(10);
    }

    public ShortKeyMap(final int capacity) {
        int initial;
        // A non-positive capacity falls back to 10, which also keeps the doubling in put from
        // staying at zero.
        if ((initial = capacity) <= 0) {
            initial = 10;
        }
        allocate(initial);
    }

    private void allocate(final int capacity) {
        this.keys = new short[capacity];
        this.values = new Object[capacity];
        this.size = 0;
    }

    // Searches the first count entries of a sorted array, also checking both ends of the range on each step.
    public static int binarySearch(final short[] array, int count, final short key) {
        int start = 0;
        --count;
        while (start <= count) {
            if (array[start] == key) {
                return start;
            }
            if (array[count] == key) {
                return count;
            }
            final int mid = start + count >> 1;
            if (array[mid] == key) {
                return mid;
            }
            // Requires ascending order. Ends already checked are dropped: when the middle value is
            // too big, the search continues in start+1..mid-1, otherwise in mid+1..count-1. For
            // example, with {2,5,8,11,14} and key 11, the ends 2 and 14 miss and the middle value
            // 8 is smaller, so the range becomes 3..3 and index 3 is returned.
            if (array[mid] > key) {
                ++start;
                count = mid - 1;
                continue;
            }
            start = mid + 1;
            --count;
        }
        return -1;
    }

    public final void put(final short key, final Object value) {
        // Grows before inserting so the shift below always has a free slot; for example, 10 slots
        // become 20.
        if (this.size >= this.keys.length) {
            final int oldLength = this.keys.length;
            final int newLength = oldLength << 1;
            final short[] newKeys = new short[newLength];
            System.arraycopy(this.keys, 0, newKeys, 0, oldLength);
            final Object[] newValues = new Object[newLength];
            System.arraycopy(this.values, 0, newValues, 0, oldLength);
            this.keys = newKeys;
            this.values = newValues;
        }
        if (this.size == 0) {
            this.keys[0] = key;
            this.values[0] = value;
            ++this.size;
            return;
        }
        final int index = binarySearch(this.keys, this.size, key);
        if (index >= 0) {
            this.values[index] = value;
            return;
        }
        int insertAt = -1;
        // The key is inserted before the first larger key; if there is none, it goes at the end.
        for (int i = 0; i < this.size; ++i) {
            if (this.keys[i] > key) {
                insertAt = i;
                break;
            }
        }
        if (insertAt >= 0) {
            // Shifts from the end down so no entry is overwritten before it moves.
            for (int j = this.size - 1; j >= insertAt; --j) {
                this.keys[j + 1] = this.keys[j];
                this.values[j + 1] = this.values[j];
            }
            this.keys[insertAt] = key;
            this.values[insertAt] = value;
            ++this.size;
            return;
        }
        this.keys[this.size] = key;
        this.values[this.size] = value;
        ++this.size;
    }

    public final Object get(final short key) {
        final int index;
        if ((index = binarySearch(this.keys, this.size, key)) < 0) {
            return null;
        }
        return this.values[index];
    }

    public final void remove(final short key) {
        final int index;
        if ((index = binarySearch(this.keys, this.size, key)) < 0) {
            return;
        }
        for (int i = index; i < this.size - 1; ++i) {
            this.keys[i] = this.keys[i + 1];
            this.values[i] = this.values[i + 1];
        }
        // Clears the freed slot so the map no longer refers to the moved value.
        this.values[this.size - 1] = null;
        --this.size;
    }

    public final int size() {
        return this.size;
    }

    public final short keyAt(final int index) {
        return this.keys[index];
    }

    public final Object valueAt(final int index) {
        return this.values[index];
    }

    public final void clear() {
        int i = 0;
        while (i < this.size) {
            // Releases the value references; capacity stays at whatever size the arrays have grown
            // to.
            this.values[i] = null;
            this.keys[i] = 0;
            ++i;
        }
        this.size = 0;
    }
}
