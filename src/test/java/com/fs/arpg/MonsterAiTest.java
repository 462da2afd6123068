package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The grey wolf of role9.dat, placed by its map event, runs its Frame rules in Actor.updateLogic. */
public class MonsterAiTest {

    /** Battle frames of the wolf as GameScreen runs them: the AI, the animation tick, the drawn-frame count. */
    private static void frames(Actor wolf, int n) {
        for (int i = 0; i < n; i++) {
            wolf.updateLogic();
            wolf.update();
            GameCanvas.frameTicks++;
        }
    }

    @Test
    public void wolfChasesTheHeroOnceHeComesWithin80Px() {
        Host.world();
        GameState.map = new GameMap("1"); // script op 11: Làng Khê, open ground on row 10
        Hero hero = GameState.player = new Hero(); // script op 2
        hero.label = "Văn Thanh Hòe";
        hero.loadRoleFile("role1.dat");
        hero.init();
        hero.moveTo(260, 160);

        new ScriptRunner("soixam").run(); // the map event: role9.dat at (96, 160), hostile
        Actor wolf = GameMap2.getInstance().findMonster("Sói xám");
        assertNotNull(wolf);
        assertEquals(3, wolf.template.rules.length);
        assertEquals(96, wolf.posX);
        GameState.hud.lastSaveTime = 1; // the battle clock GameScreen starts once no script runs (GameScreen.update)

        frames(wolf, 10); // hero 164 px away: only the "wait" rule holds
        assertEquals(2, wolf.ruleIndex);
        assertEquals(96, wolf.posX);
        assertEquals(160, wolf.posY);

        hero.moveTo(160, 160); // 64 px: once its wait is over, the chase rule
        for (int i = 0; i < 40 && wolf.posX == 96; i++) {
            frames(wolf, 1);
        }
        frames(wolf, 2);
        assertTrue(wolf.attacking);
        assertEquals(1, wolf.ruleIndex);
        assertEquals(3, wolf.direction); // right, toward the hero
        assertTrue("moved toward the hero: " + wolf.posX, wolf.posX > 96 && wolf.posX < 160);
        assertEquals(160, wolf.posY);
    }
}
