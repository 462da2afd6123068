/*
 * Axis-aligned rectangle with inclusive edges, where a left edge of Integer.MIN_VALUE marks it
 * empty. set() orders each corner pair, translate() leaves an empty rectangle alone, and
 * intersects() is false when either side is empty.
 */
package com.fs.arpg;

public final class Rect {
	public int left, top, right, bottom;

	public Rect() {
		reset();
	}

	/**
	 * Spans x 0 to 240 at the given height.
	 */
	public Rect(int height) {
		set(0, 0, 240, height);
	}

	public final void set(int l, int t, int r, int b) {
		if (l < r) {
			left = l;
			right = r;
		} else {
			left = r;
			right = l;
		}
		if (t < b) {
			top = t;
			bottom = b;
		} else {
			top = b;
			bottom = t;
		}
	}

	public final void reset() {
		left = Integer.MIN_VALUE;
		right = Integer.MIN_VALUE;
		top = Integer.MIN_VALUE;
		bottom = Integer.MIN_VALUE;
	}

	public final boolean isEmpty() {
		return left == Integer.MIN_VALUE;
	}

	public final void translate(int dx, int dy) {
		if (left == Integer.MIN_VALUE) {
			return;
		}
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	public final boolean intersects(Rect o) {
		if (isEmpty() || o.isEmpty()) {
			return false;
		}
		return left <= o.right && o.left <= right && top <= o.bottom && o.top <= bottom;
	}

	public final boolean contains(int x, int y) {
		return left <= x && x <= right && top <= y && y <= bottom;
	}

	/**
	 * Edges are inclusive, so top 0 and bottom 10 cover 11 rows but report 10.
	 */
	public final int getHeight() {
		return bottom - top;
	}
}
