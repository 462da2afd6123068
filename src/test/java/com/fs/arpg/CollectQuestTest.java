package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ferryman's collect quest (3 Sắt thô): taken by talk, completed in the field by a pick-up, its lines paid by fire, handed in. */
public class CollectQuestTest {
    private static final int FIRE = -5;

    /** Fire facing the ferryman from his left. */
    private static void talkToFerryman() throws InterruptedException {
        Actor ferryman = GameMap2.getInstance().findMonster("Ông lái đò");
        GameState.player.moveTo(ferryman.posX - 14, ferryman.posY);
        GameState.player.direction = 3;
        Host.press(FIRE);
    }

    @Test
    public void ironPickedUpInTheFieldPaysTheQuest() throws InterruptedException {
        Host.newGame();

        final Quest iron = MissionManager.getInstance().getMission((short) 3);
        assertTrue(iron instanceof CollectTask);
        talkToFerryman();
        for (int i = 0; i < 10 && (!iron.started || GameState.runningScript != null); i++) {
            Host.press(FIRE); // his portrait dialog, the "quest received" box
        }
        assertTrue(iron.started);

        // three Sắt thô dropped at the hero's feet fly to him as the map draws them: each pick-up ticks the quests, the third completes it
        Hero hero = GameState.player;
        int money = hero.money;
        int potions = hero.getItemCount((short) 10);
        Item ore = GameState.getItem((short) 120);
        for (int i = 0; i < 3; i++) {
            GameState.map.addDrop((short) 120, hero.posX, hero.posY, ore.imageX, ore.imageY);
        }
        Host.await("the quest's first line", new Host.Check() {
            public boolean holds() {
                return GameState.hud.quest == iron;
            }
        });
        assertNull("no script runs", GameState.runningScript);
        for (int i = 0; i < 30 && GameState.hud.quest != null; i++) {
            Host.press(FIRE); // the items taken, the title, money, EXP and item lines (the first side quest's banner holds the keys a while)
        }
        assertNull(GameState.hud.quest);
        assertEquals(money + 200, hero.money);
        assertEquals(potions + 2, hero.getItemCount((short) 10));
        assertEquals(0, hero.getItemCount((short) 120));
        assertTrue(iron.fulfilled);
        assertFalse(iron.completed);

        // handed in: the ferryman marks it done (op 25), the quest log's second list
        Thread.sleep(500);
        talkToFerryman();
        for (int i = 0; i < 10 && !iron.completed; i++) {
            Host.press(FIRE);
        }
        assertEquals(iron, MissionManager.getInstance().list(true)[0]);
    }
}
