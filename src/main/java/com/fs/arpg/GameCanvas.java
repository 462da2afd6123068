/*
 * Runs the game loop on a thread started by the constructor and keeps a stack of screens: each
 * frame it paints from the topmost visible screen upward, then updates every stacked screen in
 * order. The field state drives pausing: 0 runs frames, 1 makes paint draw the pause text once and
 * move to 2, and a key release in state 2 resumes. pauseGame, also called from hideNotify, enters
 * state 1 and stops the music. When running turns false, run disposes the music player and
 * destroys the MIDlet.
 */
package com.fs.arpg;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Frame period in milliseconds; run sleeps away whatever part of it a frame did not use, so
	 * setSlowMode's 80 gives shorter frames than the normal 100.
	 */
	private static int frameDelay = 100;
	private String pauseText;
	public boolean running = true;
	int state;

	/**
	 * pushScreen writes at index screenCount, so at most five screens can be stacked at once.
	 */
	private static BaseScreen[] screens = new BaseScreen[5];
	static int screenCount = 0;
	private static MusicPlayer audio = null;
	static Rect screenClip = null;
	static Rect extendedClip = null;

	static long lastTick = 0L;
	static int frameTicks;
	static int playTicks;
	private static long frameStart;
	private static int[][] keyAreas;
	private static int level;
	static
	{
		screenClip = new Rect(320);
		extendedClip = new Rect(470);
		lastTick = 0L;
	}

	public GameCanvas()
	{
		String version;
		// Takes the digits before the first '.' of the MIDlet-Version property, e.g. "3.1.0" gives
		// slot 3.
		GameState.slot = Integer.parseInt((version = GameState.midlet.getAppProperty("MIDlet-Version")).substring(0, version.indexOf(".")));
		(new Thread(this)).start();
	}

	public static void setSlowMode()
	{
		frameDelay = 80;
	}

	public static void setNormalMode()
	{
		frameDelay = 100;
	}

	public static void initGame()
	{
		ImageCache.getInstance();
		ObjectRegistry.reset();
		if (audio == null)
		{
			audio = MusicPlayer.getInstance();
		}
		MissionManager.getInstance();
		GameState.loadItems();
		GameState.loadNpcData();
		if (GameState.topLayer == null)
		{
			GameState.topLayer = new DepthSortedList();
		}
		else
		{
			GameState.topLayer.clear();
		}
		if (GameState.actorLayer == null)
		{
			GameState.actorLayer = new DepthSortedList();
		}
		else
		{
			GameState.actorLayer.clear();
		}
		if (GameState.groundLayer == null)
		{
			GameState.groundLayer = new DepthSortedList();
		}
		else
		{
			GameState.groundLayer.clear();
		}
		// Runs after the three lists are cleared, because clear only drops the head and the
		// buckets stay marked as taken until the pool is reset.
		DepthSortedList.resetPool();
		ImageCache.getInstance().images.clear();
		ScriptRunner.initArchive();
		GameState.preloadScripts();
		TextRenderer.getInstance();
		if (GameState.screen == null)
		{
			(GameState.screen = new Map()).reset();
		}
		GameState.loadSave();
		GameState.loadInfo();
	}

	public static void startGame()
	{
		initGame();
		pushScreen(new SplashScreen());
	}

	public static void pushScreen(BaseScreen screen)
	{
		screens[screenCount] = screen;
		++screenCount;
	}

	public static void popScreen()
	{
		if (screenCount <= 0)
		{
			return;
		}
		screens[screenCount - 1] = null;
		--screenCount;
	}

	public final void paint(Graphics g)
	{
		g.setFont(TextRenderer.font);
		if (this.state == 1)
		{
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(16777215);
			if (this.pauseText == null)
			{
				this.pauseText = new String(TextTable.getInstance().getChars((short) 110));
			}

			g.drawString(this.pauseText, 120, 160, Graphics.HCENTER | Graphics.TOP);
			// Moving to 2 means the pause text is drawn once; later paints return early until
			// keyReleased sets state back to 0.
			++this.state;
		}
		else
		{
			if (this.state != 0)
			{
				return;
			}

			// Searches down from the top for the highest visible screen; it and any non-visible
			// screens above it are rendered bottom-up.
			int top = -1;
			for (int i = screenCount - 1; i >= 0; --i)
			{
				if (screens[i].visible)
				{
					top = i;
					break;
				}
			}

			if (top >= 0)
			{
				for (int i = top; i < screenCount; ++i)
				{
					screens[i].render(g);
				}
			}
		}
	}

	private void refresh()
	{
		this.repaint();
		this.serviceRepaints();
	}

	private static void sleepFrame()
	{
		try
		{
			Thread.sleep(100L);
		}
		catch (Exception e)
		{
		}
	}

	public final synchronized void run()
	{
		while (this.running)
		{
			try
			{
				while (this.running && this.state == 0)
				{
					frameStart = System.currentTimeMillis();
					this.refresh();
					if (screenCount != 0)
					{
						lastTick = System.currentTimeMillis();
						for (int i = 0; i < screenCount; ++i)
						{
							screens[i].update();
						}

						// Music updates are skipped while the HUD is returning to the menu.
						if (audio != null && (GameState.hud == null || !GameState.hud.returnToMenu))
						{
							audio.update();
						}
					}

					long elapsed;
					// E.g. with frameDelay 100 and 30 ms of work the thread sleeps 70 ms; a frame
					// that overruns does not sleep.
					if ((elapsed = System.currentTimeMillis() - frameStart) < (long) frameDelay)
					{
						Thread.sleep(frameDelay - elapsed);
					}
				}

				// In state 1 one more refresh lets paint show the pause text; while paused the
				// thread polls every 100 ms.
				if (this.state == 1)
				{
					this.refresh();
					sleepFrame();
				}
				else
				{
					sleepFrame();
				}
			}
			catch (Exception e)
			{
			}
		}

		MusicPlayer.getInstance().dispose();
		GameState.midlet.destroyApp(false);
		GameState.midlet.notifyDestroyed();
	}

	protected final void hideNotify()
	{
		this.pauseGame();
	}

	public final void pauseGame()
	{
		// A pause already pending (state 1) is left alone; from 2 it redraws the pause text.
		if (this.state == 0 || this.state == 2)
		{
			this.state = 1;
		}
		GameScreen hud;
		if ((hud = GameState.hud) != null && hud.keyState != null)
		{
			// Clears held keys so nothing stays pressed after resuming.
			hud.keyState.pressed = 0;
		}
		MusicPlayer.getInstance().paused = true;
		MusicPlayer.getInstance().stop();
	}

	public final void keyPressed(int keyCode)
	{
		// Key presses are ignored only after the pause text is shown (state 2).
		if (this.state > 1)
		{
			return;
		}

		if (screenCount == 0)
		{
			return;
		}

		screens[screenCount - 1].keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		MusicPlayer player;
		if (this.state > 1)
		{
			// The releasing key resumes the game and is not passed on to any screen.
			this.state = 0;
			(player = MusicPlayer.getInstance()).paused = false;
			player.playing = false;
			return;
		}

		if (screenCount == 0)
		{
			return;
		}

		screens[screenCount - 1].keyReleased(keyCode);
	}

	private static int[][] getKeyAreas()
	{
		if (keyAreas == null)
		{
			// Built once and cached; unset entries of rows 0 and 2 stay 0.
			int[][] table = new int[4][];
			int[] firstRow;
			(firstRow = new int[5])[1] = 295;
			firstRow[2] = 45;
			firstRow[3] = 25;
			firstRow[4] = -6;
			table[0] = firstRow;
			table[1] = new int[] { 195, 295, 45, 25, -7 };
			int[] thirdRow;
			(thirdRow = new int[5])[0] = 30;
			thirdRow[2] = 50;
			thirdRow[3] = 35;
			thirdRow[4] = 57;
			table[2] = thirdRow;
			table[3] = new int[] { 206, 223, 34, 60, 51 };
			keyAreas = table;
		}
		return keyAreas;
	}
}
