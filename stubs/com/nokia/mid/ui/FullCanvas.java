/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves:
 * a MIDP 2.0 Canvas put in full-screen mode, so the game gets the whole 240x320 screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand is not blocked here, unlike Nokia's FullCanvas, which throws.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
