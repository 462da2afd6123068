/*
 * Entry point: the constructor stores the Display, itself and a new GameCanvas in GameState's
 * static fields before GameCanvas.startGame runs, then startApp shows the canvas and pauseApp
 * passes the pause on to it.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private GameCanvas canvas;
    private Display display;

    public GameMidlet() {
        display = Display.getDisplay(this);
        GameState.display = display;
        GameState.midlet = this;
        this.canvas = new GameCanvas();
        GameState.canvas = this.canvas;
        GameCanvas.startGame();
    }

    public void startApp() {
        this.display.setCurrent(this.canvas);
    }

    public void pauseApp() {
        this.canvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
    }
}
