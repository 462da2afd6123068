package com.fs.arpg;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** New game: the locked chest tried (its offer refused), then fire facing the shopkeeper still starts his talk. */
public class ChestTalkTest {
    private static final int DOWN = -2;
    private static final int FIRE = -5;

    @Test
    public void fireTalksAfterAChestIsTried() throws InterruptedException {
        Host.newGame();
        GameMap2 world = GameMap2.getInstance();
        SpriteEntity chest = null;
        for (int i = 0; i < world.spriteCount; i++) {
            if ("Rương gỗ".equals(world.spriteList[i].label)) {
                chest = world.spriteList[i];
            }
        }
        assertNotNull("op 32 placed the chest", chest);
        Hero hero = GameState.player;
        hero.moveTo(chest.posX + 16, chest.posY);
        hero.direction = 2;
        Host.press(FIRE);
        Host.press(DOWN);
        Host.press(FIRE); // "Không": the chest-breaker offer refused
        for (int i = 0; i < 10 && GameState.runningScript != null; i++) {
            Host.press(FIRE); // "the chest is locked"
        }

        final Actor shopkeeper = world.findMonster("Chủ tiệm");
        hero.moveTo(shopkeeper.posX - 14, shopkeeper.posY);
        hero.direction = 3;
        Host.press(FIRE);
        assertSame(shopkeeper.getSlot(0), GameState.runningScript);
    }
}
