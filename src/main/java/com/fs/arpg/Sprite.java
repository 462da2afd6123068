/*
 * Animated sprite drawn from a shared SpriteData frame set. sequenceId picks a group of frames,
 * and frameNum steps through it each time frameTick reaches that frame's delay. The world position
 * minus the camera gives the screen position. Drawing is skipped when the frame's draw box misses
 * the clip, and releaseImages hands the frame set and images back to their caches.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

    public boolean visible;
    public Image image;
    public Image[] frames;
    protected Rect clip;
    SpriteData frameSet;
    public short sequenceId;
    public byte frameNum;
    public byte frameTick;
    int lastFrame;
    private int frameDelay;
    public int[] partLocations;
    int posX;
    int posY;
    boolean framesLoaded;
    Sprite nextInBucket;
    /**
     * One rectangle shared by every sprite for culling in drawAt, refilled on each call.
     */
    static Rect scratchRect = new Rect();
    private int screenX;
    private int screenY;

    public Sprite() {
        visible = true;
        // Shares GameCanvas.extendedClip by reference rather than holding a rectangle of its own.
        clip = GameCanvas.extendedClip;
    }

    public void draw(Graphics g, int cameraX, int cameraY) {
        drawAt(g, cameraX, cameraY);
    }

    public void update() {
        tick();
    }

    /**
     * Builds a new image in which pure black and pure white pixels become fully transparent, while
     * other pixels keep their RGB with the alpha replaced, so alpha 128 turns 0xFF336699 into
     * 0x80336699.
     */
    public final void tintImage(int alpha) {
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgbData = new int[width * height];
        image.getRGB(rgbData, 0, width, 0, 0, width, height);
        int length = rgbData.length;
        for (int i = 0; i < length; i++) {
            // black and white pixels become transparent, others get the given alpha
            if ((rgbData[i] & 16777215) != 0
                    && (rgbData[i] & 16777215) != 16777215) {
                rgbData[i] = (rgbData[i] & 16777215);
                rgbData[i] |= alpha << 24;
            } else {
                rgbData[i] = 0;
            }
        }
        image = Image.createRGBImage(rgbData, width, height, true);
    }

    /**
     * The draw box comes back relative to the sprite and is shifted by the screen position before
     * the clip test.
     */
    public final void drawAt(Graphics g, int cameraX, int cameraY) {
        frameSet.getDrawBox(sequenceId, frameNum, scratchRect);
        this.screenX = posX - cameraX;
        this.screenY = posY - cameraY;
        scratchRect.translate(this.screenX, this.screenY);
        if (!clip.intersects(scratchRect)) {
            return;
        }
        frameSet.draw(g, sequenceId, frameNum, this.screenX, this.screenY, this);
    }

    public final void fillBounds(Rect rect) {
        frameSet.getBodyBox(sequenceId, frameNum, rect);
    }

    public void fillAttackBox(Rect rect) {
        frameSet.getAttackBox(sequenceId, frameNum, rect);
    }

    public final void fillDrawBox(Rect rect) {
        frameSet.getDrawBox(sequenceId, frameNum, rect);
    }

    /**
     * With a delay of 3, the frame changes on every third call; on the last frame the tick resets
     * but the frame stays.
     */
    public final void advanceFrame() {
        frameTick++;
        if (frameTick < frameDelay) {
            return;
        }
        frameTick = 0;
        if (frameNum < lastFrame) {
            frameNum++;
            loadFrameDelay();
            return;
        }
    }

    /**
     * True one tick before the last frame would wrap, which tick uses to call onAnimationEnd
     * instead of advancing.
     */
    public final boolean isLastFrame() {
        return frameNum == lastFrame && frameTick == frameDelay - 1;
    }

    public void resetAnimation() {
        frameNum = 0;
        frameTick = 0;
        lastFrame = frameSet.groupSize(sequenceId) - 1;
        loadFrameDelay();
    }

    public final void restart() {
        frameNum = 0;
        frameTick = 0;
        lastFrame = frameSet.groupSize(sequenceId) - 1;
        loadFrameDelay();
    }

    /**
     * Delays are stored flat, with groupOffsets giving each sequence's start; a zero delay is
     * raised to 1 so isLastFrame can still match frameDelay - 1.
     */
    public final void loadFrameDelay() {
        frameDelay = frameSet.frameDelays[frameSet.groupOffsets[sequenceId] + frameNum];
        if (frameDelay == 0) {
            frameDelay = 1;
        }
    }

    public final void tick() {
        if (isLastFrame()) {
            onAnimationEnd();
        } else {
            advanceFrame();
        }
    }

    /**
     * Loops the sequence by default; subclasses may override this to react when a sequence ends.
     */
    void onAnimationEnd() {
        resetAnimation();
    }

    /**
     * A sprite with a frames array releases each frame; otherwise it releases its single image.
     */
    public void releaseImages() {
        ObjectRegistry.getInstance().release(frameSet);
        if (frames == null) {
            ImageCache.getInstance().releaseImage(image);
        } else {
            ImageCache cache = ImageCache.getInstance();
            for (int i = 0; i < frames.length; i++) {
                cache.releaseImage(frames[i]);
            }
        }
    }
}
