package com.fs.arpg;

import java.lang.reflect.Method;

import org.junit.Test;

/** The pause menu's bag page: a tab chosen from the tab strip. */
public class BagTabTest {
    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, DOWN = -2, FIRE = -5;

    @Test
    public void fireOnATabHoldingNoItemsOpensItEmpty() throws Exception {
        Host.newGame();
        Host.press(LEFT_SOFT); // pause menu
        Host.press(DOWN);      // bag page
        Host.press(FIRE);      // into the bag
        Host.press(RIGHT_SOFT); // up to the tab strip
        GameScreen hud = GameState.hud;
        Method keys = GameScreen.class.getDeclaredMethod("processKeyEvents");
        keys.setAccessible(true);
        // Holding the hud's lock keeps the game thread from taking the key first. Reflection is
        // needed because processKeyEvents is not public. A handler exception surfaces as
        // InvocationTargetException and fails the test.
        synchronized (hud) { // the fire taken here, not by the game's thread, which drops what the handler throws
            hud.keyPressed(FIRE);
            keys.invoke(hud);
        }
        // The test passes when nothing is thrown.
        hud.keyReleased(FIRE);
    }
}
