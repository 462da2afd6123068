package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** A sword in the bag is equipped by keys through the pause menu's bag page, then enchanted while worn: the hero's attack rises by each bonus. */
public class BagEquipTest {
    private static final int DOWN = -2;
    private static final int FIRE = -5;
    private static final int LEFT_SOFT = -6;

    /** A key pressed and released as a player does, then a few frames for the game to take it. */

    @Test
    public void swordEquippedFromTheBagRaisesAttack() throws InterruptedException {
        Host.newGame();
        Hero hero = GameState.player;
        hero.addItem((short) 100); // Kiếm sắt: weapon slot, level 1, attack +15 (items.dat)
        int attack = hero.attack;

        Host.press(LEFT_SOFT); // pause menu, status page
        Host.press(DOWN);      // bag page
        Host.press(FIRE);      // into the bag: the equipment tab
        Host.press(FIRE);      // the first cell
        Host.press(FIRE);      // its pop-up: equip, enchant, close
        Host.press(FIRE);      // equip

        // The slot holds the bag's own item object.
        assertSame(hero.getInventoryItem((short) 100), hero.equipped[0]);
        assertEquals(attack + 15, hero.attack);

        hero.addItem((short) 110); // Hồng ngọc: +50 % of the item's attack
        Host.press(FIRE);      // the worn sword's pop-up
        Host.press(DOWN);
        Host.press(FIRE);      // enchant: the gem page, Hồng ngọc chosen
        Host.press(FIRE);      // the gem
        Host.press(FIRE);      // "Có"
        assertEquals(0, hero.getItemCount((short) 110));
        // The gem adds half of the sword's 15 attack; in integer arithmetic 7.5 becomes 7.
        assertEquals(attack + 15 + 7, hero.attack);
    }
}
