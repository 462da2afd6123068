/*
 * Moves an animated sprite in two ways: advance() consumes a scripted list of segments, and
 * startPath() followed by repeated stepPath() calls walks it through waypoints. Each tick,
 * applyOffset() computes nextX and nextY, adding the carrier's motion when riding, and
 * dispatchMove() hands the result to the actor or top layer. Animation restarts go through
 * onPrepare(), setFrame(), restart() and the instruction's apply(). state switches between 1 while
 * moving and 2 when idle.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public abstract class Mover extends Sprite {
	int index;
	boolean dirty;
	/**
	 * Parallel per-segment arrays: steps is the distance per tick, durations the remaining
	 * distance (consumed in place), and directions the heading.
	 */
	int[] steps;
	int[] durations;
	int[] directions;
	// 0 = up, 1 = down, 2 = left, 3 = right
	int direction = 1;
	String label = null;

	boolean[] reverse;
	int attack, maxHp;
	int speed;
	int frameIndex;
	boolean hidden;
	Mover carrier;
	boolean blocked;
	int hp;
	boolean ended;
	Instruction animation;
	boolean hasNext;
	SpriteData next;
	short nextFrame;
	boolean running;
	long lastTrapTime;
	boolean locked;

	private ScriptRunner owner;
	boolean enabled = true;
	int nextX, nextY;
	boolean frozen;
	// in the scene (shown and in a depth list); saved with actors
	boolean inScene = true;

	private int[] pathX;
	private int[] pathY;
	private int pointIndex;
	// 1 while walking, 2 when idle
	int state = 2;

	boolean finished;
	ScriptRunner listener;

	{
		clip = GameCanvas.screenClip;
	}

	public final void startPath(ScriptRunner newOwner, int[] pathX, int[] pathY) {
		running = true;
		owner = newOwner;
		this.pathX = pathX;
		this.pathY = pathY;
		this.pointIndex = 0;

		// The first waypoint picks the heading: on the same column the mover faces up or down
		// toward it, otherwise left or right. The path arrays are kept, not copied, and stepPath
		// later zeroes their last entry.
		if (posX == pathX[pointIndex]) {
			direction = posY < pathY[pointIndex] ? 1 : 0;
		} else {
			direction = posX < pathX[pointIndex] ? 3 : 2;
		}

		state = 1;
		restartAnimation();
	}

	public final boolean hasCarrier() {
		return GameMap2.ridingEnabled && carrier != null;
	}

	/**
	 * The listener is told on every reset, even after ended. sequenceId is set again after
	 * restartAnimation() because setFrame() overwrites it with the direction lookup.
	 */
	public void resetAnimation() {
		if (listener != null) {
			listener.onEventDone(this);
		}
		if (ended) {
			return;
		} else if (hasNext && next != null) {
			frameSet = next;
			sequenceId = nextFrame;
			next = null;
			ended = false;
			restart();
			restartAnimation();
			sequenceId = nextFrame;
		}
		super.resetAnimation();
	}

	public void onStart() {
	}

	public void onStop() {
	}

	/**
	 * The script ends only when the current segment is used up and is the last one. Example: a
	 * step of 4 over a duration of 10 moves 4, 4, then 2; the next call moves on to the following
	 * segment.
	 */
	public final void advance() {
		if (durations[index] == 0 && index >= durations.length - 1) {
			state = 2;
			restartAnimation();
			finished = false;
			if (GameState.hud.callback != null) {
				GameState.hud.callback.onCallback(0, null);
				if (!GameState.hud.callback.waiting) {
					GameState.hud.callback = null;
				}
			}
		} else {
			if (state != 1) {
				state = 1;
				restartAnimation();
			}
			if (durations[index] == 0) {
				index++;
			}

			int newDirection = directions[index];

			if (this.direction != newDirection) {
				this.direction = newDirection;
				redraw();
			}

			int amount;
			if (durations[index] > steps[index]) {
				amount = steps[index];
				durations[index] -= steps[index];
			} else {
				amount = durations[index];
				durations[index] = 0;
			}

			// Reverse segments move backwards while keeping the facing.
			if (reverse[index]) {
				applyOffset(this, direction, -amount);
			} else {
				applyOffset(this, direction, amount);
			}

			dispatchMove(this, nextX, nextY, false, false);
		}
	}

	private static void dispatchMove(Mover mover, int x, int y, boolean onTopLayer, boolean unused) {
		if (onTopLayer) {
			GameState.topLayer.place(mover, x, y);
		} else {
			GameState.actorLayer.place(mover, x, y);
		}
	}

	/**
	 * Only sets nextX and nextY, starting from this mover's position. Example: at x 100 heading
	 * right by 4 while riding an unblocked carrier facing up at speed 2, the next position is
	 * (104, y - 2).
	 */
	public final void applyOffset(Mover other, int dir, int amount) {
		nextX = posX;
		nextY = posY;
		int dx = 0;
		int dy = 0;

		if (other.hasCarrier() && !other.carrier.blocked) {
			int parentSpeed = carrier.speed;
			int parentDir;
			if ((parentDir = carrier.direction) == 0) {
				dy = -parentSpeed;
			} else if (parentDir == 2) {
				dx = -parentSpeed;
			} else if (parentDir == 3) {
				dx = parentSpeed;
			} else if (parentDir == 1) {
				dy = parentSpeed;
			}
		}

		switch (dir) {
		case 0:
			nextY -= amount;
			break;
		case 1:
			nextY += amount;
			break;
		case 2:
			nextX -= amount;
			break;
		case 3:
			nextX += amount;
			break;
		}

		nextX += dx;
		nextY += dy;
	}

	void onPrepare() {
	}

	void setFrame(boolean init) {
		if (init) {
			ObjectRegistry.getInstance().register(animation.animationId, this);
		}
		sequenceId = animation.lookup(direction, 0);
		frameIndex = 0;
		resetAnimation();
	}

	public void draw(Graphics g, int screenX, int screenY) {
		drawAt(g, screenX, screenY);
	}

	void restartAnimation() {
		onPrepare();
		setFrame(true);
		restart();
		animation.apply(this);
	}

	/**
	 * Skips registration and restart, so a turn keeps the current animation running.
	 */
	void redraw() {
		setFrame(false);
		animation.apply(this);
	}

	public final void stepPath(boolean onTopLayer) {
		int dx = Math.abs(posX - pathX[pointIndex]);
		int dy = Math.abs(posY - pathY[pointIndex]);

		// Being within speed of the waypoint on both axes snaps to it exactly. Example: speed 4 at
		// (10,50) with waypoint (10,48) lands on (10,48).
		if (dx < speed && dy < speed) {
			nextX = pathX[pointIndex];
			nextY = pathY[pointIndex];
			dx = 0;
			dy = 0;
		}

		if (dx == 0 && dy == 0 && pointIndex == pathX.length - 1) {
			dispatchMove(this, nextX, nextY, onTopLayer, false);

			owner.advance();
			running = false;
			owner = null;
			pathX[pointIndex] = 0;
			pathY[pointIndex] = 0;
			state = 2;
			restartAnimation();
			return;
		}

		if (dx == 0 && dy == 0) {
			dispatchMove(this, nextX, nextY, onTopLayer, false);
			pointIndex++;
			dx = Math.abs(posX - pathX[pointIndex]);
			Math.abs(posY - pathY[pointIndex]);

			if (dx == 0) {
				direction = posY - pathY[pointIndex] < 0 ? 1 : 0;
				redraw();
				return;
			}

			direction = posX - pathX[pointIndex] > 0 ? 2 : 3;
			redraw();
			return;
		}

		// When the remaining distance along the current axis is under one step, that axis is
		// snapped and the mover turns onto the other axis toward the waypoint.
		if (direction != 2 && direction != 3) {
			if (dy < speed) {
				nextY = pathY[pointIndex];
				dispatchMove(this, nextX, nextY, onTopLayer, false);
				direction = posX > pathX[pointIndex] ? 2 : 3;
				redraw();
				return;
			}
		} else if (dx < speed) {
			nextX = pathX[pointIndex];
			dispatchMove(this, nextX, nextY, onTopLayer, false);
			direction = posY > pathY[pointIndex] ? 0 : 1;
			redraw();
			return;
		}

		applyOffset(this, direction, speed);
		dispatchMove(this, nextX, nextY, onTopLayer, false);
	}
}
