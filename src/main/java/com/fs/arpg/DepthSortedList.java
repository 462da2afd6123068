package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * Buckets are linked in ascending posY, and each bucket's sprites are ordered by posX. Walking the
 * chain therefore draws back to front.
 */
public final class DepthSortedList
{

	private DepthBucket head = null;

	/**
	 * A pool of 200 buckets shared by every list. Key -1000 marks a free bucket, and acquireBucket
	 * returns null when all are in use.
	 */
	private static DepthBucket[] pool = new DepthBucket[200];
	static
	{
		for (int i = 0; i < 200; i++)
		{
			pool[i] = new DepthBucket();
			pool[i].key = -1000;
		}
	}

	/**
	 * Frees every bucket, including ones still linked from a list. initGame clears all three
	 * layers before calling this.
	 */
	public static void resetPool()
	{
		for (int i = 0; i < 200; i++)
		{
			pool[i].key = -1000;
			pool[i].next = null;
			pool[i].sprites = null;
		}
	}

	private static DepthBucket acquireBucket()
	{
		for (int i = 0; i < 200; i++)
		{
			if (pool[i].key == -1000)
			{
				pool[i].key = 0;
				return pool[i];
			}
		}
		return null;
	}

	/**
	 * The buckets stay marked as used until resetPool runs; only the chain is dropped here.
	 */
	public final void clear()
	{
		head = null;
	}

    /**
     * Renders all sprites in depth order (back to front).
     *
     * @param g graphics context
     * @param relX camera X offset
     * @param relY camera Y offset
     */
	public final void draw(Graphics g, int relX, int relY)
	{
		DepthBucket bucket = head;
		Sprite sprite;
		while (true)
		{
			if (bucket == null)
			{
				break;
			}
			sprite = bucket.sprites;
			while (true)
			{
				if (sprite == null)
				{
					break;
				}
				sprite.draw(g, relX, relY);
				sprite = sprite.nextInBucket;
			}
			bucket = bucket.next;
		}
	}

	public final void update()
	{
		DepthBucket bucket = this.head;
		Sprite sprite;
		while (true)
		{
			if (bucket == null)
			{
				break;
			}
			sprite = bucket.sprites;
			while (true)
			{
				if (sprite == null)
				{
					break;
				}
				sprite.update();
				sprite = sprite.nextInBucket;
			}
			bucket = bucket.next;
		}
	}

    /**
     * Removes a sprite from its depth bucket.
     * Walks the bucket chain to find the correct key, then searches
     * within the bucket's sprite list for the exact sprite identity.
     *
     * @param target sprite to remove
     */
	public final void removeSprite(Sprite target)
	{
		if (target == null)
		{
			return;
		}

		if (this.head == null)
		{
			return;
		}

		// The bucket is found by posY, so posY must still equal the value the sprite was inserted
		// with.
		if (this.head.key > target.posY)
		{
			return;
		}

		DepthBucket bucket = this.head;
		DepthBucket prevBucket = this.head;
		while (true)
		{
			if (bucket == null)
			{
				return;
			}

			if (bucket.key > target.posY)
			{
				return;
			}

			if (bucket.key < target.posY)
			{
				prevBucket = bucket;
				bucket = bucket.next;
			}
			else
			{
				if (bucket.key > target.posY)
				{
					return;
				}

				Sprite sprite = bucket.sprites;
				Sprite prev = sprite;
				if (sprite == target)
				{
					bucket.sprites = sprite.nextInBucket;
					if (bucket.sprites == null)
					{
						if (bucket == this.head)
						{
							this.head = bucket.next;
						}
						else
						{
							prevBucket.next = bucket.next;
						}

						// An emptied bucket is unlinked and returned to the pool.
						bucket.key = -1000;
						bucket.sprites = null;
						bucket.next = null;
					}
					target.nextInBucket = null;
					return;
				}

				for (; sprite != null; sprite = sprite.nextInBucket)
				{
					if (sprite == target)
					{
						prev.nextInBucket = sprite.nextInBucket;
						target.nextInBucket = null;
						return;
					}

					prev = sprite;
				}
				return;
			}
		}
	}

    /**
     * Inserts a sprite into the depth list.
     * Creates a new depth bucket if no bucket exists at that position.
     * Within a bucket, sprites are kept ordered by X position.
     *
     * @param entry sprite to insert
     */
	public final void insertSprite(Sprite entry)
	{
		if (entry == null)
		{
			return;
		}

		Sprite prev;
		DepthBucket newBucket;
		if (this.head == null)
		{
			this.head = acquireBucket();
			this.head.sprites = entry;
			this.head.key = entry.posY;
		}
		else
		{
			if (this.head.key > entry.posY)
			{
				newBucket = acquireBucket();
				newBucket.key = entry.posY;
				newBucket.sprites = entry;
				newBucket.next = this.head;
				this.head = newBucket;
				return;
			}

			DepthBucket bucket = this.head;
			DepthBucket prevBucket = this.head;
			while (true)
			{
				if (bucket == null)
				{
					newBucket = acquireBucket();
					newBucket.key = entry.posY;
					newBucket.sprites = entry;
					prevBucket.next = newBucket;
					return;
				}

				if (bucket.key > entry.posY)
				{
					break;
				}

				if (bucket.key < entry.posY)
				{
					prevBucket = bucket;
					bucket = bucket.next;
					continue;
				}
				Sprite sprite = bucket.sprites;
				prev = sprite;
				// A sprite whose posX equals an existing one is placed after it.
				if (sprite.posX > entry.posX)
				{
					bucket.sprites = entry;
					entry.nextInBucket = sprite;
					return;
				}

				for (; sprite != null; sprite = sprite.nextInBucket)
				{
					if (sprite.posX > entry.posX)
					{
						prev.nextInBucket = entry;
						entry.nextInBucket = sprite;
						return;
					}

					// A sprite already present ahead of its insertion point is not linked a second
					// time.
					if (sprite == entry)
					{
						return;
					}
					prev = sprite;
				}

				if (sprite == null)
				{
					prev.nextInBucket = entry;
					return;
				}
			}

			newBucket = acquireBucket();
			newBucket.key = entry.posY;
			newBucket.sprites = entry;
			newBucket.next = bucket;
			prevBucket.next = newBucket;
		}
	}

    /**
     * Moves a sprite to a new position in the depth list.
     * Equivalent to remove + update position + insert.
     *
     * @param target sprite to move
     * @param newX new X position
     * @param newY new Y position (sorting key)
     */
	public final void place(Sprite target, int newX, int newY)
	{
		// Removal must happen before the coordinates change, because removeSprite locates the
		// bucket by the old posY.
		removeSprite(target);
		target.posX = newX;
		target.posY = newY;
		insertSprite(target);
	}

	public final void releaseAllImages()
	{
		DepthBucket bucket = head;
		ObjectRegistry.reset();
		while (true)
		{
			if (bucket == null)
			{
				break;
			}
			Sprite sprite = bucket.sprites;
			Sprite prev = null;
			while (true)
			{
				if (sprite == null)
				{
					break;
				}
				prev = sprite;
				// The player's images are kept; every other sprite in the list releases its
				// images.
				if (sprite != GameState.player)
				{
					sprite.releaseImages();
				}
				sprite = prev.nextInBucket;
			}
			bucket = bucket.next;
		}
	}
}
