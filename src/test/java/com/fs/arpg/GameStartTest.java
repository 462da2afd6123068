/*
 * Starts the whole game once for the class and waits for its main menu, then drives the shared
 * canvas with key events. The tests read the game's global state afterwards: the slot, the music
 * volume and the canvas state.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The README's start: GameMidlet in MicroEmulator with the JAD, splash, loading, then the main menu. */
public class GameStartTest {
    /**
     * Negative key codes, as the device's canvas gets them.
     */
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int SOFT_RIGHT = -7;

    @BeforeClass
    public static void start() throws InterruptedException {
        Host.game();
        Host.await("the main menu", new Host.Check() {
            public boolean holds() {
                return GameState.hud != null && GameCanvas.screenCount == 1;
            }
        });
    }

    /**
     * Presses and releases with no pause between, unlike Host.press.
     */
    private static void press(int key) {
        GameState.canvas.keyPressed(key);
        GameState.canvas.keyReleased(key);
    }

    @Test
    public void jadVersionGivesTheSlot() {
        assertEquals(1, GameState.slot);
    }

    @Test
    public void volumePanelOpensFromTheMenuAndClosesAgain() throws InterruptedException {
        MusicPlayer music = MusicPlayer.getInstance();
        int volume = music.volume;
        // Two steps right and fire open the volume panel; right then raises the volume by one.
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(RIGHT);
        assertEquals(volume + 1, music.volume);
        // After the right soft key closes the panel, right must leave the volume as it was.
        press(SOFT_RIGHT);
        press(RIGHT);
        assertEquals(volume + 1, music.volume);
    }

    @Test
    public void hiddenWindowPausesAndAKeyResumes() throws InterruptedException {
        // Canvas state 2 is the pause screen, and a fire press brings it back to 0.
        GameState.canvas.pauseGame();
        Host.await("the pause screen", new Host.Check() {
            public boolean holds() {
                return GameState.canvas.state == 2;
            }
        });
        press(FIRE);
        assertEquals(0, GameState.canvas.state);
    }
}
