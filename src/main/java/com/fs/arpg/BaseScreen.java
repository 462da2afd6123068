/*
 * Abstract base for screens: subclasses must render to a Graphics, while the key and update hooks
 * default to doing nothing.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    boolean visible;

    public abstract void render(Graphics g);

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void update() {
    }
}
