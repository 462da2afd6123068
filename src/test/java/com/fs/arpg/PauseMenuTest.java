package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The pause menu in a running game, by key presses on the canvas: open it, move through its seven tabs, close it. */
public class PauseMenuTest {
    private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, DOWN = -2, FIRE = -5;
    private static final int SELECTED = 0x40A0E0, IDLE = 0x4060A0; // tab icons: images 96 and 95

    /** The colour of tab i's icon in the strip on the left, as the HUD draws the field with the menu open. */
    private static int tabIcon(int tab) {
        // A new image on every call, so no pixels are left over from an earlier draw.
        Image screen = Image.createImage(240, 320);
        GameState.hud.render(screen.getGraphics());
        int[] rgb = new int[1];
        // Samples x 10, 10 pixels into tab i's 21-pixel slot starting at y 125. For example, tab 3
        // gives 125 + 63 + 10 = 198.
        screen.getRGB(rgb, 0, 1, 10, 125 + tab * 21 + 10, 1, 1);
        // Alpha is masked off so only RGB is compared with the two icon colours.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void leftSoftKeyOpensTheTabsDownMovesThroughThemRightSoftKeyCloses() throws InterruptedException {
        Host.mainMenu();
        // The presses are capped at 20, so a menu that never advances fails in the await below
        // instead of looping for ever.
        for (int i = 0; i < 20 && GameState.hud.screenState == 0; i++) {
            Host.press(FIRE); // "New game"; a save left by an earlier run asks first
        }
        Host.await("the first map", new Host.Check() {
            public boolean holds() {
                return GameState.hud.screenState == 2 && GameState.player != null && GameState.map.mapId == 1;
            }
        });
        for (int i = 0; i < 20 && (GameState.runningScript != null || GameState.hud.dialogBox.isActive()); i++) {
            Host.press(FIRE); // the intro message
        }
        Thread.sleep(500);

        Host.press(LEFT_SOFT);
        assertTrue(GameState.hud.inMenu);
        assertEquals(SELECTED, tabIcon(0));
        // Each DOWN must both select the next tab and return the previous one to the idle colour.
        for (int tab = 1; tab < 7; tab++) {
            Host.press(DOWN);
            assertEquals("tab " + tab, SELECTED, tabIcon(tab));
            assertEquals("tab " + (tab - 1), IDLE, tabIcon(tab - 1));
        }
        Host.press(DOWN); // from the system tab back round to the hero's status
        assertEquals(SELECTED, tabIcon(0));
        assertEquals(IDLE, tabIcon(6));

        Host.press(RIGHT_SOFT);
        assertFalse(GameState.hud.inMenu);
        // With the menu closed, the sample point shows the field. It must match neither icon
        // colour, or the close went unseen.
        int field = tabIcon(0);
        assertTrue(field != SELECTED && field != IDLE);
    }
}
