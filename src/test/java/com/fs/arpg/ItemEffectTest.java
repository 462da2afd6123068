package com.fs.arpg;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Item effect lists as items.dat writes them (Buff records), worn, enchanted and used up by the hero on map 2. */
public class ItemEffectTest {
    /** An item of the kind with the records, each written with its length as items.dat does. */
    private static Buff item(int kind, byte[]... records) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(records.length);
        for (byte[] r : records) {
            out.writeShort(r.length);
            out.write(r);
        }
        Item item = new Item();
        item.kind = (byte) kind;
        item.name = "x".toCharArray();
        item.data = bytes.toByteArray();
        return new Buff(item);
    }

    /** Record code with an int value (6 attack, 7 defence, 8 crit, 10 dodge). */
    private static byte[] fx(int code, int value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(code);
        out.writeInt(value);
        return bytes.toByteArray();
    }

    /** Record 15: one entry per item level, each an attack record. */
    private static byte[] levels(int... attacks) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(15);
        out.writeByte(attacks.length);
        for (int a : attacks) {
            out.writeShort(13);
            out.write(new byte[] {0, 0, 0, 0, 1}); // the entry's head, one record
            out.writeShort(6);
            out.write(fx(6, a));
        }
        return bytes.toByteArray();
    }

    @Test
    public void gemWithAttackPercentThenDefenceGivesBoth() throws IOException {
        Host.battleOnMapTwo(200);
        Hero hero = GameState.player;
        int attack = hero.attack, defense = hero.defense;
        Buff sword = new Buff((short) 100); // Kiếm sắt: attack +15
        item(8, fx(6, 50), fx(7, 5)).applyTo(sword);
        sword.equip();
        hero.recalculateStats();
        assertEquals(attack + 15 + 7, hero.attack);
        assertEquals(defense + 5, hero.defense);
    }

    @Test
    public void levelOneWeaponGivesItsLevelAndTheRecordsAfter() throws IOException {
        Host.battleOnMapTwo(200);
        Hero hero = GameState.player;
        int attack = hero.attack, defense = hero.defense;
        Buff weapon = item(1, levels(20, 40), fx(7, 5), fx(6, 10));
        new Buff((short) 110).applyTo(weapon); // Hồng ngọc: +50 % of the weapon's 30 attack
        weapon.equip();
        hero.recalculateStats();
        assertEquals(attack + 20 + 10 + 15, hero.attack);
        assertEquals(defense + 5, hero.defense);
    }

    @Test
    public void gearPastTheCritAndDodgeCapGivesAllBackWhenTakenOff() throws IOException {
        Host.battleOnMapTwo(200);
        Hero hero = GameState.player;
        int crit = hero.critRate, dodge = hero.dodge;
        item(1, fx(8, 99), fx(10, 99)).equip();
        Buff gloves = new Buff((short) 103), boots = new Buff((short) 104); // crit +3, dodge +3
        gloves.equip();
        boots.equip();
        hero.recalculateStats();
        assertEquals(crit + 100, hero.critRate);
        assertEquals(dodge + 100, hero.dodge);
        gloves.unequip();
        boots.unequip();
        hero.recalculateStats();
        assertEquals(crit + 99, hero.critRate);
        assertEquals(dodge + 99, hero.dodge);
    }

    @Test
    public void potionsRemovedFromTheBagAreNotDrunk() {
        Host.battleOnMapTwo(200);
        Hero hero = GameState.player;
        hero.addItemCount((short) 9, 2); // Bình máu nhỏ: +150 HP, the auto-used potion
        hero.removeItemCount((short) 9, 2);
        hero.hp = 10;
        Host.battleFrame(-1);
        assertEquals(10, hero.hp);
        assertEquals(0, hero.getItemCount((short) 9));
    }
}
