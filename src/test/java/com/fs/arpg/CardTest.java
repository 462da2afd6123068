package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Cards 3 and 4 cast with key 3 on map 2: card 3's ally (role81.dat) comes onto the map, strikes the boar beside
 * the hero and leaves; key 7 picks card 4, whose cast turns the hero into form 2 until its timer ends.
 */
public class CardTest {
    private static Actor ally() {
        GameMap2 world = GameMap2.getInstance();
        for (int i = 0; i < world.actorsByLabel.size(); i++) {
            // The ally is the actor built from the HUD's animSet.
            if (world.actors[i].template == GameState.hud.animSet) {
                return world.actors[i];
            }
        }
        return null;
    }

    /** Whether the scene (the depth list actors are drawn from) shows the colour of image 1281, the ally of role81.dat. */
    private static boolean allyDrawn() {
        Image screen = Image.createImage(240, 320);
        GameState.actorLayer.draw(screen.getGraphics(), 0, 60);
        int[] rgb = new int[240 * 320];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < rgb.length; i++) {
            // getRGB returns ARGB, so the mask drops alpha before comparing.
            if ((rgb[i] & 0xFFFFFF) == 0x8B1A1A) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cardThreeSummonsAnAllyAndCardFourTransforms() {
        Actor boar = Host.battleOnMapTwo(100);
        Hero hero = GameState.player;

        // cards 3 and 4 gained; card 3 equipped as the gain box's "yes" does (script op 30)
        hero.addItem((short) 3);
        hero.addItem((short) 4);
        hero.equipped[5] = hero.getInventoryItem((short) 3);
        hero.equipped[5].equip();
        hero.selectedSkill = 3;
        Host.battleFrame(-1);

        Host.battleFrame(3);
        Actor ally = ally();
        assertNotNull("card 3's ally is on the map", ally);
        assertFalse(ally.enemy);
        assertTrue(allyDrawn());
        int boarHp = boar.hp;
        int frames = 0;
        // Capped at 200 frames, so an ally that never leaves fails instead of hanging.
        while (ally() != null && frames++ < 200) {
            Host.battleFrame(-1);
        }
        // A boar that is no longer enabled also passes.
        assertTrue("the ally struck the boar", boar.hp < boarHp || !boar.enabled);
        assertEquals("the ally has left", null, ally());
        // One more frame runs before the drawing is checked.
        Host.battleFrame(-1);
        assertFalse("and is no longer drawn", allyDrawn());

        hero.mp = hero.maxMp;
        Host.battleFrame(7);                     // card 4, switched in after skillSwitchDelay
        // Twelve idle frames let the switch to card 4 finish before key 3 casts it.
        for (int i = 0; i < 12; i++) {
            Host.battleFrame(-1);
        }
        Host.battleFrame(3);
        assertTrue("card 4 transforms the hero", hero.isTransformed());
        assertTrue("drawn with form 2's sequences", hero.sequenceId >= 40);
        for (int i = 0; i < 40; i++) {
            Host.battleFrame(-1);
        }
        assertFalse("the transform ends with its timer", hero.isTransformed());
        assertTrue(hero.sequenceId < 40);
    }
}
