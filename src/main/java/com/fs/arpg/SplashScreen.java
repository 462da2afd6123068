/*
 * Splash screen that shows a sequence of logo images read from a list in a text resource, each for
 * two seconds, centred on a 240 by 320 screen. The same text can carry a player name and a link
 * that are stored in GameState. When the frames run out, or none could be loaded, the splash
 * replaces itself with the options screen.
 */
package com.fs.arpg;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen {
    private Vector frames;
    private Image currentFrame;
    private int frameX;
    private int frameY;
    private int frameIndex;
    private long lastFrameTime;

    public SplashScreen() {
        visible = true;
        String raw = DrawUtil.loadVerifiedText("/logo.fs");
        // Without readable or non-empty text frames stays null and currentFrame stays null, so
        // update moves straight to the options screen.
        if (raw == null) {
            return;
        }
        String content = raw.trim();
        if (content.length() == 0) {
            return;
        }
        // Format: frame names joined by '&', then optionally ';' and the metadata part
        int semiIndex = content.indexOf(';');
        String framesPart = content;
        String metaPart = null;
        // A ';' at index 0 is not taken as a separator, so the whole text is then read as frame
        // names.
        if (semiIndex > 0) {
            framesPart = content.substring(0, semiIndex);
            metaPart = content.substring(semiIndex + 1);
        }
        loadFrames(framesPart);
        if (metaPart != null) {
            int metaSep = metaPart.indexOf(';');
            // With "a&b;Name;addr" the frames are a and b, playerName is Name and linkUrl is addr;
            // a metadata part with no further ';' goes to linkUrl alone.
            if (metaSep > 0) {
                GameState.playerName = metaPart.substring(0, metaSep);
                GameState.linkUrl = metaPart.substring(metaSep + 1);
            } else {
                GameState.linkUrl = metaPart;
            }
        }
        // frames can end up empty when every image fails to load.
        if (frames.isEmpty()) {
            return;
        }
        currentFrame = (Image) frames.elementAt(0);
        centerFrame();
    }

    private void centerFrame() {
        // Halving the spare space centres the image; an image larger than the screen gets a
        // negative offset.
        frameX = (240 - currentFrame.getWidth()) >> 1;
        frameY = (320 - currentFrame.getHeight()) >> 1;
        lastFrameTime = System.currentTimeMillis();
    }

    private void loadFrames(String frameNames) {
        frames = new Vector();
        int start = 0;
        while (start < frameNames.length()) {
            // The search starts one past start, so each name has at least one character: for
            // "a&b", the first name is "a", start becomes 2, no '&' follows, and "b" runs to the
            // end.
            int end = frameNames.indexOf('&', start + 1);
            if (end < 0) {
                end = frameNames.length();
            }
            String name = frameNames.substring(start, end);
            try {
                byte[] data = DrawUtil.loadEncrypted("/" + name);
                // An image that fails to load or decode is skipped, so frames may hold fewer
                // images than there are names.
                frames.addElement(Image.createImage(data, 0, data.length));
            } catch (Exception err) {
            }
            start = end + 1;
        }
    }

    private static void goToOptions() {
        // The splash is popped before the options screen is pushed, so it does not stay under it
        // on the stack.
        GameCanvas.popScreen();
        GameCanvas.pushScreen(new OptionScreen());
    }

    public final void render(Graphics g) {
        DrawUtil.fillScreen(g, 0xffffff);
        if (currentFrame == null) {
            return;
        }
        g.drawImage(currentFrame, frameX, frameY, Graphics.LEFT | Graphics.TOP);
    }

    public final void update() {
        // no logo frames: go on at the first update, once the splash is on the stack
        if (currentFrame == null) {
            goToOptions();
            return;
        }
        long now = System.currentTimeMillis();
        // Each frame stays up for at least 2000 ms from when it was centred.
        if (now - lastFrameTime < 2000L) {
            return;
        }
        frameIndex++;
        // Past the last frame the splash ends instead of looping.
        if (frameIndex >= frames.size()) {
            goToOptions();
            return;
        }
        lastFrameTime = now;
        currentFrame = (Image) frames.elementAt(frameIndex);
        centerFrame();
    }
}
