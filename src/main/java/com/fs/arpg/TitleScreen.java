package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class TitleScreen extends BaseScreen implements Runnable
{

	private char[] text;
	private int textLength;
	private int textY;

	private int frame;
	private static int frameLimit = 3;

	private TextRenderer renderer = null;

    /**
     * Text table entry IDs; one of them is picked at random and shown.
     */
	private short[] tipTextIds = new short[] { 6, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20 };

	private char[][] tips;
	private int tipIndex;
	private int tipCount;

	static boolean running;
	static boolean repaintNeeded;

	public TitleScreen()
	{
		TextTable textTable = TextTable.getInstance();
		this.text = textTable.getChars((short) 4);
		this.textLength = this.text.length;
		this.renderer = TextRenderer.getInstance();
		this.textY = 288;
		this.visible = true;
		this.tipCount = this.tipTextIds.length;
		this.tips = new char[this.tipCount][];
		for (int i = 0; i < this.tipCount; ++i)
		{
			this.tips[i] = textTable.getChars(this.tipTextIds[i]);
		}

		// The tip is chosen once, when the screen is built.
		this.tipIndex = GameState.randomRange(0, this.tipCount - 1);
	}

	public final void startRepaints()
	{
		if (running)
		{
			return;
		}

		running = true;
		(new Thread(this)).start();
	}

	/**
	 * Polls every 500 ms and repaints only while repaintNeeded is set and the canvas is running.
	 * running is static, so startRepaints starts at most one thread until it is cleared.
	 */
	public final synchronized void run()
	{
		while (running)
		{
			if (repaintNeeded && GameState.canvas.state == 0)
			{
				GameState.canvas.repaint();
			}

			try
			{
				Thread.sleep(500L);
			}
			catch (Exception e)
			{
			}
		}
	}

    /**
     * Renders the screen: background, a tip text (word-wrapped),
     * a text line whose last characters appear one after another,
     * and the hero sprite.
     *
     * @param g graphics context
     */
	public final void render(Graphics g)
	{
		// Black background fill
		DrawUtil.fillScreen(g, 0);
		// Set text color to white (r=255, g=255, b=255)
		g.setColor(16777215);
		DrawUtil.drawWrappedText(g, this.tips[this.tipIndex], 220);
		// Shows the text minus its last frameLimit characters plus frame more. For a length of 10
		// this cycles through 7, 8, 9 and 10 characters, so the text must be at least frameLimit
		// long.
		this.renderer.drawText(g, this.text, 0, this.textLength - frameLimit + this.frame, 10, this.textY);
		++this.frame;
		if (this.frame > frameLimit)
		{
			this.frame = 0;
		}

		if (GameState.player == null)
		{
			return;
		}

		Hero hero = GameState.player;
		if (!hero.visible)
		{
			return;
		}

		int heroY = this.textY - 20;
		// The same frame counter, 0 to frameLimit, drives the hero's animation frame.
		GameState.player.frameSet.draw(g, 7, this.frame, 30, heroY, GameState.player);
	}

	public final void update()
	{
	}
}
