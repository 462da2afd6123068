package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game from the main menu: the loader runs C1005, the hero walks map 1 by key presses until a wall stops him. */
public class NewGameTest {
    private static final int RIGHT = -4;
    private static final int FIRE = -5;

    @Test
    public void heroWalksTheFirstMapUntilAWallStopsHim() throws InterruptedException {
        Host.mainMenu();
        // "New game" is the first entry; a save left by an earlier run asks first, and fire confirms
        for (int i = 0; i < 20 && GameState.hud.screenState == 0; i++) {
            Host.press(FIRE);
            Thread.sleep(250);
        }
        Host.await("the first map (C1005: op 33 ends the loading screen)", new Host.Check() {
            public boolean holds() {
                return GameState.hud.screenState == 2 && GameState.player != null && GameState.map.mapId == 1;
            }
        });
        final Hero hero = GameState.player;
        assertEquals("Văn Thanh Hòe", hero.label);
        assertEquals(88, hero.posX);
        assertEquals(92, hero.posY);
        Host.await("the intro message", new Host.Check() {
            public boolean holds() {
                return GameState.hud.dialogBox.isActive();
            }
        });
        for (int i = 0; i < 20 && GameState.runningScript != null; i++) {
            Host.press(FIRE); // closes the intro message, the script ends
            Thread.sleep(250);
        }

        Thread.sleep(500); // the closing dialog drops the keys held on its last frames
        GameState.canvas.keyPressed(RIGHT);
        Host.await("the hero walking right", new Host.Check() {
            public boolean holds() {
                return hero.posX > 88;
            }
        });
        int lastX;
        do {
            lastX = hero.posX;
            Thread.sleep(400);
        } while (hero.posX != lastX);
        GameState.canvas.keyReleased(RIGHT);

        assertFalse(GameState.map.isWalkable(12, 5)); // the wall post of map 1
        assertEquals(12 * 16 - 5, hero.posX);
        assertEquals(92, hero.posY);
        assertEquals(3, hero.direction);
        assertTrue(GameState.hud.cameraX > 0); // the camera followed him
    }
}
