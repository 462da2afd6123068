package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A fight on map 2: the hero holds fire beside a boar of role11.dat until his combo kills it, then its drop flies to him; a critical hit flashes for a moment; a shot cannot kill a monster that has no death animation. */
public class CombatTest {
    @Test
    public void heroKillsABoarAndGetsItsExpMoneyAndDrop() {
        // script ops 3, 5 and 87 as map 2's entering script runs them: a level-1 boar 24 px right of the hero, hostile
        Actor boar = Host.battleOnMapTwo(72);
        Hero hero = GameState.player;
        hero.dropLuck = 100; // full drop luck: every drop of the table falls
        assertEquals(80 + 15, boar.maxHp); // /npcdata.dat row 1

        int frames = 0;
        while (boar.enabled && frames++ < 400) {
            Host.battleFrame(5); // fire held
        }
        assertFalse("the boar died within 400 frames", boar.enabled);
        assertTrue(boar.isKilled());
        assertEquals(30 + 6, hero.exp); // row 1: EXP 30 + 6 per level
        assertTrue(hero.hp > 0);

        // the money (15, role11.dat) and the HP potion (item 9) rise, then fly to the hero as the map draws them
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < 60; i++) {
            GameState.map.drawDrops(g, 0, 0);
        }
        assertEquals(15, hero.money);
        assertEquals(1, hero.getItemCount((short) 9));
    }

    /** A critical blow not of the hero's own attack (an ally's) flashes the field white; the map comes back by itself. */
    @Test
    public void aCriticalHitFlashesTheFieldForAMomentOnly() throws Exception {
        Actor boar = Host.battleOnMapTwo(72);
        GameScreen hud = GameState.hud;
        Method prepare = GameScreen.class.getDeclaredMethod("prepareLevel");
        prepare.setAccessible(true);
        prepare.invoke(hud); // the field's images, as a level's start loads them
        hud.loadHudImages();
        hud.screenState = 2;
        Actor ally = new Actor();
        ally.attack = 1 << 31 | 10; // bit 31: critical
        boar.onHit(ally);
        assertTrue("the critical hit flashes", hud.flashOn);
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < 3; i++) {
            hud.render(g);
        }
        assertFalse("the map is drawn again", hud.flashOn);
    }

    /** A shot that would kill a monster with no death animation leaves it at 1 hp, as a blow does. */
    @Test
    public void aShotLeavesAMonsterWithoutADeathAnimationAt1Hp() {
        Actor boar = Host.battleOnMapTwo(72);
        AnimationSet noDeath = new AnimationSet(); // walk and idle only
        noDeath.walkAnim = boar.template.walkAnim;
        noDeath.standAnim = boar.template.standAnim;
        boar.template = noDeath;
        Npc shot = new Npc();
        shot.config = new ItemData();
        shot.attack = 500;
        boar.onHitByProjectile(shot);
        assertEquals(1, boar.hp);
        assertEquals(2, boar.state);
    }
}
