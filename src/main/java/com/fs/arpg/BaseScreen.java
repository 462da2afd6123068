package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    boolean visible;
    boolean active;

    public abstract void paint(Graphics g);

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void update() {
    }
}
