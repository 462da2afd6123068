package com.fs.arpg;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Images by short id. Image store: each image is the jar resource /img/<id>.png (id in decimal). */
public final class ImageCache {
	private static ImageCache instance;
	Hashtable images = new Hashtable();

	public static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	/**
	 * Loads each id once and keeps the image until released; later calls return the same Image
	 * object.
	 */
	public final Image loadImage(short id) {
		Short key = new Short(id);
		Image image = (Image) images.get(key);
		if (image == null) {
			byte[] data = loadBytes(id);
			image = Image.createImage(data, 0, data.length);
			images.put(key, image);
		}
		return image;
	}

	/** The raw PNG bytes of an image (for palette swaps and masks). */
	public final byte[] loadBytes(int id) {
		return DrawUtil.loadResource("/img/" + id + ".png");
	}

	public final void release(short id) {
		images.remove(new Short(id));
	}

	/**
	 * Matches by identity and removes only the first entry holding this image; returning at once
	 * means the enumeration is never advanced after the removal.
	 */
	public final void releaseImage(Image image) {
		for (Enumeration e = images.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if (images.get(key) == image) {
				images.remove(key);
				return;
			}
		}
	}
}
