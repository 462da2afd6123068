/*
 * Plays the game in the headless emulator through Host. One test reaches map 1, goes through a
 * door and back, and changes the hero's position, money, experience, items and quest. It then
 * saves from the pause menu, returns to the main menu, continues, and checks that every value came
 * back. The other test damages the stored record and expects loading to refuse it, then checks
 * that an intact record reads back. It leaves the store in a known state in a finally block.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Save from the pause menu's system page, quit to the main menu, Continue: the game comes back as saved. */
public class SaveLoadTest {
    /**
     * Negative device key codes handed to Host.press, each named for the key it acts as in these
     * tests.
     */
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int FIRE = -5;
    private static final int SOFT_LEFT = -6;

    /** Steps on the door tile, waits for the map and closes what its script shows. */
    private static void walkThroughDoor(int tileX, int tileY, final int mapId) throws InterruptedException {
        // Tiles are 16 pixels wide, so adding 8 puts the hero on the tile's centre: tile (25, 4)
        // is pixel (408, 72).
        GameState.player.moveTo(tileX * 16 + 8, tileY * 16 + 8);
        Host.await("map " + mapId, new Host.Check() {
            public boolean holds() {
                return GameState.map.mapId == mapId && GameState.hud.screenState == 2;
            }
        });
        // Without this pause the loop below may run before the map's script has started, find
        // runningScript null and press nothing.
        Thread.sleep(1000);
        // The cap of 20 presses keeps a script that never ends from hanging the test.
        for (int i = 0; i < 20 && GameState.runningScript != null; i++) {
            Host.press(FIRE);
        }
    }

    @Test
    public void continueRestoresTheSavedHero() throws InterruptedException {
        Host.mainMenu(); // the headless emulator's record store starts empty
        // Presses FIRE only while screenState is still 0, at most 20 times.
        for (int i = 0; i < 20 && GameState.hud.screenState == 0; i++) {
            Host.press(FIRE);
        }
        Host.await("the first map", new Host.Check() {
            public boolean holds() {
                return GameState.hud.screenState == 2 && GameState.player != null && GameState.map.mapId == 1;
            }
        });
        Host.await("the intro message", new Host.Check() {
            public boolean holds() {
                return GameState.hud.dialogBox.isActive();
            }
        });
        for (int i = 0; i < 20 && GameState.runningScript != null; i++) {
            Host.press(FIRE);
        }
        walkThroughDoor(25, 4, 2); // to map 2 and back: a door resets the animation registry
        walkThroughDoor(1, 10, 1);
        Hero hero = GameState.player;
        hero.moveTo(120, 100);
        hero.money = 4321;
        hero.addExp(1000);
        hero.addItemCount((short) 11, 3); // large healing potions
        // These values are captured here and compared after Continue, so the checks don't depend
        // on the exact results of addExp or addItemCount.
        final int level = hero.getLevel();
        final int items = hero.inventory.size();
        final int potions = hero.getItemCount((short) 11);
        final int actors = GameMap2.getInstance().actorsByLabel.size(); // the village NPCs
        final Quest quest = MissionManager.getInstance().getMission((short) 1);
        // It is set before saving and cleared after, so only a load that restores quest state can
        // pass the final assertion.
        quest.started = true;
        assertTrue(level > 1 && potions >= 3);

        Thread.sleep(500);
        Host.await("the achievement banners to pass (they hold the keys)", new Host.Check() {
            public boolean holds() {
                return GameState.hud.unlockedTitles == null;
            }
        });
        Host.press(SOFT_LEFT); // pause menu
        Host.press(UP); // system page
        Host.press(FIRE);
        Host.press(FIRE); // "save"
        Host.press(FIRE); // yes
        Host.await("the save", new Host.Check() {
            public boolean holds() {
                return GameState.hasSave();
            }
        });
        Thread.sleep(1500); // the saver holds the "saving" screen for a second
        quest.started = false;
        // Four DOWN presses move the cursor to "back to the main menu".
        for (int i = 0; i < 4; i++) {
            Host.press(DOWN);
        }
        Host.press(FIRE); // "back to the main menu"
        Host.press(FIRE); // yes
        Host.mainMenu();
        assertTrue(GameState.hasSave()); // read back from the record store by the menu
        Host.press(FIRE); // "Continue"
        Host.await("the saved map", new Host.Check() {
            public boolean holds() {
                return GameState.hud.screenState == 2 && GameState.player != null && GameCanvas.screenCount == 1;
            }
        });
        hero = GameState.player;
        assertEquals(1, GameState.map.mapId);
        assertEquals(120, hero.posX);
        assertEquals(100, hero.posY);
        assertEquals(level, hero.getLevel());
        assertEquals(4321, hero.money);
        assertEquals(items, hero.inventory.size());
        assertEquals(potions, hero.getItemCount((short) 11));
        assertEquals(actors, GameMap2.getInstance().actorsByLabel.size());
        // Keeps the count comparison above from passing as zero equals zero.
        assertTrue(actors > 0);
        assertTrue(quest.started);
    }

    @Test
    public void damagedRecordIsRefused() throws Exception {
        Host.game();
        Host.await("the menu or the game", new Host.Check() { // past the menu's own reading of the save
            public boolean holds() {
                return GameState.hud != null && GameCanvas.screenCount == 1;
            }
        });
        try {
            // Writes a valid record, then flips bit 0x40 of its second byte directly in the store,
            // so loadSave must notice the change and report no save.
            GameState.writeSave(new byte[] {1, 2, 3});
            RecordStore store = RecordStore.openRecordStore("arpg5.fs", true);
            byte[] record = store.getRecord(1);
            record[1] ^= 0x40;
            store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
            GameState.loadSave();
            assertFalse(GameState.hasSave());
            // An untouched record with the same bytes loads back whole; index 2 holds the third
            // byte, 3.
            GameState.writeSave(new byte[] {1, 2, 3});
            GameState.loadSave();
            assertNotNull(GameState.saveData);
            assertEquals(3, GameState.saveData[2]);
        } finally {
            // This runs even when an assertion fails, so later tests never find the three-byte
            // record in the store.
            GameState.writeSave(new byte[0]);
        }
    }
}
