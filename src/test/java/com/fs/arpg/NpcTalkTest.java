package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** New game, fire facing Bà Tư on map 1: her talk script (op 22 slot 0) runs through a list choice to quest 2; the ferryman takes it in, one colon after "Hoàn thành nhiệm vụ". */
public class NpcTalkTest {
    private static final int FIRE = -5;

    @Test
    public void fireFacingBaTuGivesTheLetterQuest() throws Exception {
        Host.newGame();

        final Actor tu = GameMap2.getInstance().findMonster("Bà Tư");
        assertNotNull("op 3 placed her", tu);
        assertEquals("batu", tu.getSlot(0).scriptName);
        // the hero two steps below her, facing up
        GameState.player.moveTo(tu.posX, tu.posY + 14);
        GameState.player.direction = 0;
        Host.press(FIRE);
        Host.await("her talk script", new Host.Check() {
            public boolean holds() {
                return GameState.runningScript == tu.getSlot(0);
            }
        });
        Host.await("op 8, the portrait dialog", new Host.Check() {
            public boolean holds() {
                return GameState.hud.callback == tu.getSlot(0) && tu.getSlot(0).opcode == 8;
            }
        });
        for (int i = 0; i < 10 && !GameState.hud.dialogBox.isActive(); i++) {
            Host.press(FIRE); // pages, then closes it
        }
        assertEquals("op 28, the list choice", 28, tu.getSlot(0).opcode);
        Thread.sleep(500);
        Host.press(FIRE);
        Quest letter = MissionManager.getInstance().getMission((short) 2);
        Host.await("the quest", new Host.Check() {
            public boolean holds() {
                return MissionManager.getInstance().getMission((short) 2).started;
            }
        });
        assertTrue(letter instanceof QuestEntry);
        assertEquals(0, GameState.getStat("Trả lời bà Tư"));
        assertFalse(letter.fulfilled);

        // hand-in: fire facing the ferryman from his left; his talk sets the stat, op 23 pays line by line
        final Actor ferryman = GameMap2.getInstance().findMonster("Ông lái đò");
        Hero hero = GameState.player;
        int money = hero.money;
        int potions = hero.getItemCount((short) 9);
        for (int i = 0; i < 10 && (GameState.hud.dialogBox.isActive() || GameState.runningScript != null); i++) {
            Host.press(FIRE); // the "quest received" notice
        }
        Thread.sleep(500);
        hero.moveTo(ferryman.posX - 14, ferryman.posY);
        hero.direction = 3;
        Host.press(FIRE);
        Host.await("his talk", new Host.Check() {
            public boolean holds() {
                return GameState.hud.callback == ferryman.getSlot(0);
            }
        });
        for (int i = 0; i < 10 && GameState.hud.quest == null; i++) {
            Host.press(FIRE); // his portrait dialog
        }
        assertEquals(letter, GameState.hud.quest);
        for (int i = 0; i < 10 && GameState.hud.quest != null; i++) {
            Host.press(FIRE); // the title, money, EXP and item lines
        }
        assertEquals(money + 300, hero.money);
        assertEquals(potions + 2, hero.getItemCount((short) 9));
        Host.await("op 25 completing it", new Host.Check() {
            public boolean holds() {
                return MissionManager.getInstance().getMission((short) 2).completed;
            }
        });
        Field text = DialogBox.class.getDeclaredField("text");
        text.setAccessible(true);
        assertEquals("Hoàn thành nhiệm vụ:" + new String(letter.title), new String((char[]) text.get(GameState.hud.dialogBox)));
        for (int i = 0; i < 10 && GameState.runningScript != null; i++) {
            Host.press(FIRE); // "Hoàn thành nhiệm vụ" box, the talk ends
        }
        Host.await("the achievement of the first side quest", new Host.Check() {
            public boolean holds() {
                return PlayerProgress.getInstance().claimed[21];
            }
        });
    }
}
