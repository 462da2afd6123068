package com.fs.arpg;

import java.io.DataInputStream;

/**
 * Animation cache: animation id -> SpriteData and its SpriteLoader (images).
 * Animation pack /ani.idx + /ani0.pkg (ResourcePack), entry name = decimal animation id, entry =
 * bool single | single: s2 imageId, UTF palette ("" = none) | else: s1 k, k x {s2 imageId, UTF palette ("" = none)}
 * | animation file (SpriteData).
 */
public final class ObjectRegistry {
	private static ObjectRegistry instance;
	private static ResourcePack pack = new ResourcePack("/ani.idx", "/ani.pkg");
	ShortKeyMap loaders = new ShortKeyMap();
	private ShortKeyMap sets = new ShortKeyMap();

	public static ObjectRegistry getInstance() {
		if (instance == null) {
			instance = new ObjectRegistry();
		}
		return instance;
	}

	/** Drops every animation but the hero's: he keeps his images over a map change (DepthSortedList.releaseAllImages) and their ids for the save (Hero.getImageIds). */
	public static void reset() {
		short heroId = GameState.player == null || GameState.player.getBasicAnimation() == null ? -1 : GameState.player.getBasicAnimation().animationId;
		// Read before the clears below; with no hero animation the id is -1.
		Object heroSet = getInstance().sets.get(heroId);
		Object heroLoader = getInstance().loaders.get(heroId);
		getInstance().sets.clear();
		getInstance().loaders.clear();
		// The hero is kept only when both his SpriteData and his loader are cached.
		if (heroSet != null && heroLoader != null) {
			getInstance().sets.put(heroId, heroSet);
			getInstance().loaders.put(heroId, heroLoader);
		}
	}

	/** Sets sprite.frameSet to the animation id and loads its images. */
	public final void register(short id, Sprite sprite) {
		sprite.frameSet = registerType(id);
		((SpriteLoader) loaders.get(id)).load(sprite);
	}

	/** Reads (once) the SpriteData and SpriteLoader of an animation id. */
	public final SpriteData registerType(short id) {
		SpriteData data = (SpriteData) sets.get(id);
		// Both must be present: release(SpriteData) drops only the set, and the next call then
		// rereads both and replaces the loader.
		if (data != null && loaders.get(id) != null) {
			return data;
		}
		SpriteLoader loader = new SpriteLoader();
		loader.id = id;
		loader.fileName = String.valueOf(id);
		DataInputStream in = pack.openStream(loader.fileName);
		try {
			if (in.readBoolean()) {
				loader.imageId = in.readShort();
				loader.paletteFile = palette(in.readUTF());
			} else {
				loader.singleImage = false;
				int count = in.readByte();
				loader.imageIds = new short[count];
				loader.paletteFiles = new String[count];
				for (int i = 0; i < count; i++) {
					loader.imageIds[i] = in.readShort();
					loader.paletteFiles[i] = palette(in.readUTF());
				}
			}
		} catch (Exception e) {
		}
		// A failed header read still builds the SpriteData from wherever the stream stopped, and
		// the loader keeps the fields read so far.
		data = new SpriteData(in);
		data.id = id;
		sets.put(id, data);
		loaders.put(id, loader);
		return data;
	}

	private static String palette(String name) {
		// An empty name means no palette.
		return name.length() == 0 ? null : name;
	}

	/**
	 * Leaves the loader and its images cached.
	 */
	public final void release(SpriteData data) {
		if (data != null) {
			sets.remove(data.id);
		}
	}

	/** Drops the animation and the images its loader loaded. */
	public final void release(int id) {
		SpriteLoader loader = (SpriteLoader) loaders.get((short) id);
		if (loader != null) {
			ImageCache cache = ImageCache.getInstance();
			if (loader.singleImage) {
				cache.release(loader.imageId);
			} else {
				for (int i = 0; i < loader.imageIds.length; i++) {
					cache.release(loader.imageIds[i]);
				}
			}
			loaders.remove((short) id);
		}
		// Removed even when no loader was cached.
		sets.remove((short) id);
	}
}
