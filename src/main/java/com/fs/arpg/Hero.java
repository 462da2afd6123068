/*
 * Drives the player character: stats, equipment slots, inventory, skills, and the per-tick
 * handling of input, movement, jumping, warping and damage. loadRoleFile must run first, because
 * it builds the animation table and the skill arrays that nearly every other method reads. Each
 * tick, updateLogic reads the HUD key state, changes state and direction, moves the hero on the
 * map and starts map scripts; update then advances the animation frame, and onAnimationEnd settles
 * what follows an attack, hit, jump or warp. recalculateStats turns base values, equipment sums
 * and temporary percentage boosts into the live stats, and most changes to those inputs call it at
 * once. saveState and loadState write and read one fixed field order, and the two must stay in
 * step. Much state is shared through GameState: the HUD, the current map, the running script and
 * the player reference.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Hero extends Mover {
    public static String endingText = "\u0110\u00e1ng ti\u1ebfc! | Thi\u00ean c\u1ed5 l\u01b0u danh | Th\u1ea5t b\u1ea1i trong gang t\u1ea5c | Tam Qu\u1ed1c tranh h\u00f9ng thi\u00ean c\u1ed5 l\u01b0u truy\u1ec1n l\u1ea1i kh\u00f4ng c\u00f3 ch\u1ed7 \u0111\u1ee9ng cho S\u1edf V\u0169 nh\u1ecf nhoi.";
    boolean dead;
    public static int initialHp = 1000;
    public static int initialMp = 1000;
    boolean leaping;
    private boolean canJump;
    private boolean canWarp;
    // tile position packed as (x << 16) | y
    private int warpTarget;
    /**
     * Type id of the skill card chosen for slot 5, or -1 when none. refreshSkillSet copies it from
     * slot 5 when it is unset, and cycleSelectedSkill steps it through the owned ids 0 to 8.
     */
    short selectedSkill = -1;
    /**
     * Ticks left before refreshSkillSet puts the inventory entry for selectedSkill into slot 5;
     * zero means no switch is pending.
     */
    private int skillSwitchDelay;
    /**
     * Entries for spawnDrops to place at dropX/dropY. Entries that name an item drop that item;
     * negative entries that name no item are spent 50 at a time as drops of item 1400. Set to null
     * after spawning.
     */
    short[] pendingDrops;
    int dropX;
    int dropY;
    /**
     * One-shot script that die runs in place of the death dialog; die clears it the moment it is
     * used.
     */
    ScriptRunner reviveScript;
    /**
     * Raised by one per level; saved as a single byte and masked back to the range 0..255 on load.
     */
    private int skillPoints;
    private int walkTicks;
    /**
     * Ticks until the next special-skill cast or skill switch; updateLogic lowers it by one per
     * tick, and skillCooldownMax keeps the value it started from.
     */
    int skillCooldown;
    int skillCooldownMax;
    /**
     * Move step for each frame of the current jump, indexed by frameNum; rebuilt each time a jump
     * starts.
     */
    private int[] jumpSpeeds;
    /**
     * Jump steps still to run; the total below keeps the starting count, so the elapsed step is
     * total minus left.
     */
    private byte jumpStepsLeft;
    private byte jumpStepsTotal;
    /**
     * Offset across the direction of travel for the current jump step, used to bend sideways jumps
     * into an arc.
     */
    private int jumpOffset;
    int defense;
    int mp;
    int mpRecover;
    int dropLuck;
    int maxMp;
    private int hitRate;
    int critRate;
    int dodge;
    private int level = 1;
    int exp;
    int expToNextLevel = 150;
    int damageReduction;
    /**
     * Animations indexed [form][state]. animations[form][1] is the walk animation; the speed bonus
     * and the saved speed both go through it.
     */
    private Instruction[][] animations;
    /**
     * 0 is the normal form, 2 the timed transformation started by skill type 4, and 1 a form in
     * which canAct returns false and isAttacking returns false.
     */
    private int form;
    /**
     * Read from the role file. Index 0 plays for the summon skill, index 1 for most other special
     * skills, and index 2 for the ultimate.
     */
    Skill[] attackSkills;
    Skill[] moveSkills;
    /**
     * Sums contributed by equipped items; recalculateStats adds each one to the matching base
     * value.
     */
    int equipHp;
    int equipMp;
    int equipAttack;
    int equipDefense;
    int equipCrit;
    int equipHit;
    int equipDodge;
    /**
     * Extra rage per special-skill cast, on top of the fixed 5; saved as one byte.
     */
    int rageBonus;
    public int speedBonus;
    /**
     * Base growth values, set by the role file and raised by levelUp; the live stats are these
     * plus the equipment sums and boosts.
     */
    int baseHp = 300;
    int baseMp = 300;
    int baseAttack = 25;
    int baseDefense = 5;
    int baseCrit = 10;
    int baseHit = 20;
    int baseDodge = 10;
    int hpRegen;
    int mpRegen;
    boolean attackQueued;
    boolean invincible = false;
    private int invincibleStart;
    private int invincibleDuration;
    ShortKeyMap inventory;
    /**
     * Six slots. An equipment item of kind k sits in slot k-1, so kinds 1 to 5 use slots 0 to 4.
     * Slot 5 holds the skill card whose type becomes activeSkillType.
     */
    Buff[] equipped = new Buff[6];
    private String[] names;
    /**
     * Type of the slot-5 skill whose resources are loaded, or -1. refreshSkillSet reloads files
     * and costs whenever slot 5 holds a different type.
     */
    public int activeSkillType = 0;
    /**
     * Drawn under the hero while a toggle boost or invincibility is on; refreshSkillSet creates it
     * the first time it runs.
     */
    private Sprite auraSprite;
    /**
     * Ticks left in form 2; updateLogic counts it down and returns to form 0 at zero.
     */
    private int transformTimer;
    public Skill currentSkill;
    public int attackBonusPercent;
    /**
     * Flat additions that recalculateStats puts on crit and dodge; loadState zeroes them before
     * re-equipping items.
     */
    int critBonus;
    int dodgeBonus;
    int hitBonus;
    /**
     * Set while the ultimate or a special skill plays. While either is set a hit does not stagger
     * the hero, and onAnimationEnd clears them when the attack animation ends.
     */
    private boolean ultimateActive;
    private boolean skillActive;
    /**
     * Status effect applied every tick and drawn with the hero; setInvincible removes it.
     */
    public Effect ailment;
    /**
     * Effect granted by equipment. When active and of type 5, it reflects part of a monster's
     * attack back onto that monster.
     */
    public Effect equipEffect;
    private int spareCounter;
    /**
     * Percentage boosts kept on while toggle skill types 2 and 7 are selected and mp is above
     * zero.
     */
    private int defenseBoost;
    private int attackBoost;
    private int expBonus;
    int equipSpeed;
    private int lastEvent = -1;
    int money = 0;
    private int fame = 0;
    /**
     * Stacks picked by refreshPotions for automatic use; null when none is owned.
     */
    Buff hpPotion;
    Buff mpPotion;
    private Buff energyPotion;
    private GameMap2 world = null;
    private ObjectRegistry registry;
    private ImageCache imageCache;
    boolean hasUltimate;
    /**
     * Rage from 0 to 100; the ultimate needs the full 100. furyRefill is the amount still to pour
     * in, 2 per tick.
     */
    int fury = 0;
    int furyRefill = 0;
    public boolean showPotionEffect;
    /**
     * HP before the most recent hit; recalculateStats, levelUp and potion use keep it from falling
     * behind hp.
     */
    private int lastHp;
    /**
     * MP deducted per special-skill cast. It depends on the slot-5 type and level and is set in
     * refreshSkillSet.
     */
    private int skillMpCost;
    // guide route set by script op 100: map ids, then the target tile
    short[] route;
    int targetX;
    int targetY;
    // lowers the upper bound of the script's random rolls (op 102)
    int rollMaxCut;

    /**
     * Takes the shared image cache, map and registry; the inventory map is created with 60 as its
     * size argument.
     */
    public Hero() {
        imageCache = ImageCache.getInstance();
        world = GameMap2.getInstance();
        registry = ObjectRegistry.getInstance();
        inventory = new ShortKeyMap(60);
    }

    public final boolean isTransformed() {
        if (form == 2) {
            return true;
        }
        return false;
    }

    public final int getInventorySize() {
        return inventory.size();
    }

    /**
     * Each level runs the full levelUp, so stats grow and HP and MP refill once per level.
     */
    public final void addLevels(int count) {
        for (int i = 0; i < count; i++) {
            levelUp();
        }
    }

    public final int getLevel() {
        return level;
    }

    /**
     * Precondition: pendingDrops is non-null. For example, an entry of -120 that names no item
     * places three drops (-120, -70, -20) and stops at 30. A non-negative entry that names no item
     * places nothing.
     */
    public final void spawnDrops() {
        GameMap map = GameState.map;
        int length = pendingDrops.length;
        for (int i = 0; i < length; i++) {
            Item item;
            if ((item = GameState.getItem(pendingDrops[i])) == null) {
                // negative entries spawn one drop per 50 units
                while (pendingDrops[i] < 0) {
                    map.addDrop((short) 1400, dropX, dropY, 96, 80);
                    pendingDrops[i] += 50;
                }
            } else {
                map.addDrop(item.typeId, dropX, dropY, item.imageX, item.imageY);
            }
        }
        pendingDrops = null;
    }

    /**
     * Rage is clamped to 100, so surplus gain is lost.
     */
    private void addRage(int amount) {
        fury += amount;
        if (fury >= 100) {
            fury = 100;
        }
    }

    public final void fillRage() {
        fury = 100;
    }

    /**
     * Writes the hero in a fixed field order that loadState reads back exactly. Any field added,
     * removed or resized here must change there too. The skill flag counts are not written,
     * because the role file sets them.
     */
    public final void saveState(DataOutputStream out) throws IOException {
        int attackSkillCount = attackSkills.length;
        for (int i = 0; i < attackSkillCount; i++) {
            out.writeBoolean(attackSkills[i].learned);
        }
        int moveSkillCount = moveSkills.length;
        for (int i = 0; i < moveSkillCount; i++) {
            out.writeBoolean(moveSkills[i].learned);
        }
        // Fields stored as a byte keep only their low 8 bits, and those stored as a short keep
        // their low 16 bits.
        out.writeUTF(label);
        out.writeShort(posX);
        out.writeShort(posY);
        out.writeByte(direction);
        out.writeByte(skillPoints);
        out.writeBoolean(hasUltimate);
        out.writeShort(activeSkillType);
        // Only the walk animation's present speed is stored; loadState turns the saved value back
        // into a speed change on the same animation.
        out.writeShort(animations[form][1].baseSpeed(0));
        out.writeShort(attackBoost);
        out.writeShort(equipSpeed);
        out.writeShort(expBonus);
        out.writeShort(lastEvent);
        out.writeShort(mpRecover);
        out.writeShort(dropLuck);
        out.writeShort(hp);
        out.writeInt(defense);
        out.writeShort(damageReduction);
        out.writeInt(mp);
        out.writeInt(maxMp);
        out.writeShort(hitRate);
        out.writeShort(critRate);
        out.writeShort(dodge);
        out.writeShort(level);
        out.writeInt(exp);
        out.writeShort(equipHp);
        out.writeShort(equipMp);
        out.writeShort(equipAttack);
        out.writeShort(equipDefense);
        out.writeShort(equipCrit);
        out.writeShort(equipHit);
        out.writeShort(equipDodge);
        out.writeByte(speedBonus);
        out.writeByte(rageBonus);
        out.writeShort(baseHp);
        out.writeShort(baseMp);
        out.writeShort(baseAttack);
        out.writeShort(baseDefense);
        out.writeShort(baseCrit);
        out.writeShort(baseHit);
        out.writeShort(baseDodge);
        out.writeShort(hpRegen);
        out.writeShort(mpRegen);
        out.writeInt(money);
        // One short per image slot. The count comes from the sprite loader, so the same role must
        // be loaded before reading the save back.
        short[] imageIds = getImageIds();
        for (short id : imageIds) {
            out.writeShort(id);
        }
        // Inventory count, then each entry in the map's own order, serialised by Buff.writeTo.
        int count = inventory.size();
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            ((Buff) inventory.valueAt(i)).writeTo(out);
        }
        // For each slot, a presence flag and then the type id; loadState resolves the id back to
        // the inventory entry.
        int slotCount = equipped.length;
        for (int i = 0; i < slotCount; i++) {
            if (equipped[i] == null) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                out.writeShort(equipped[i].template.typeId);
            }
        }
        // Purchase counters are static on Buff, so they are shared by every instance and saved
        // with the hero.
        out.writeShort(Buff.maxHpPillsBought);
        out.writeShort(Buff.maxMpPillsBought);
        out.writeShort(Buff.attackStonesBought);
        out.writeShort(Buff.defenseStonesBought);
    }

    /**
     * Returns the loader's own array, so writes into it, as in setMode and loadState, change the
     * loader.
     */
    public final short[] getImageIds() {
        return ((SpriteLoader) ObjectRegistry.getInstance().loaders.get(getBasicAnimation().animationId)).imageIds;
    }

    /**
     * Modes 99, 0 and 1 each unequip slots 0 to 4 first and then build a fixed loadout. Other
     * values do nothing.
     */
    final void setMode(int mode) {
        // Equips fixed templates into slots 0 to 4 without adding them to the inventory.
        if (mode == 99) {
            if (equipped[0] != null) {
                equipped[0].unequip();
                equipped[0] = null;
            }
            if (equipped[2] != null) {
                equipped[2].unequip();
                equipped[2] = null;
            }
            if (equipped[1] != null) {
                equipped[1].unequip();
                equipped[1] = null;
            }
            if (equipped[3] != null) {
                equipped[3].unequip();
                equipped[3] = null;
            }
            if (equipped[4] != null) {
                equipped[4].unequip();
                equipped[4] = null;
            }
            equipped[0] = new Buff(GameState.getItem((short) 129));
            equipped[0].equip();
            equipped[2] = new Buff(GameState.getItem((short) 158));
            equipped[2].equip();
            equipped[1] = new Buff(GameState.getItem((short) 187));
            equipped[1].equip();
            equipped[3] = new Buff(GameState.getItem((short) 216));
            equipped[3].equip();
            equipped[4] = new Buff(GameState.getItem((short) 245));
            equipped[4].equip();
            recalculateStats();
            return;
        }
        // Equips slots 0, 3 and 4, adds them to the inventory, swaps image slots 0 and 1 to images
        // 118 and 148, and adds 5000 to base defense.
        if (mode == 0) {
            if (equipped[0] != null) {
                equipped[0].unequip();
                equipped[0] = null;
            }
            if (equipped[2] != null) {
                equipped[2].unequip();
                equipped[2] = null;
            }
            if (equipped[1] != null) {
                equipped[1].unequip();
                equipped[1] = null;
            }
            if (equipped[3] != null) {
                equipped[3].unequip();
                equipped[3] = null;
            }
            if (equipped[4] != null) {
                equipped[4].unequip();
                equipped[4] = null;
            }
            equipped[0] = new Buff(GameState.getItem((short) 100));
            equipped[0].equip();
            addItemStack(equipped[0]);
            // The new ids are written into the loader's array as well as the frames, so saveState
            // records the swapped images.
            short[] imageIds = getImageIds();
            ImageCache.getInstance().releaseImage(frames[0]);
            frames[0] = null;
            frames[0] = ImageCache.getInstance().loadImage((short) 118);
            imageIds[0] = 118;
            ImageCache.getInstance().releaseImage(frames[1]);
            frames[1] = null;
            frames[1] = ImageCache.getInstance().loadImage((short) 148);
            imageIds[1] = 148;
            equipped[3] = new Buff(GameState.getItem((short) 188));
            equipped[3].equip();
            addItemStack(equipped[3]);
            equipped[4] = new Buff(GameState.getItem((short) 217));
            equipped[4].equip();
            addItemStack(equipped[4]);
            baseDefense += 5000;
            recalculateStats();
            return;
        }
        // Takes back the 5000 base defense that mode 0 added. Base defense returns to its old
        // value only when mode 0 ran before this.
        if (mode == 1) {
            if (equipped[0] != null) {
                equipped[0].unequip();
                equipped[0] = null;
            }
            if (equipped[2] != null) {
                equipped[2].unequip();
                equipped[2] = null;
            }
            if (equipped[1] != null) {
                equipped[1].unequip();
                equipped[1] = null;
            }
            if (equipped[3] != null) {
                equipped[3].unequip();
                equipped[3] = null;
            }
            if (equipped[4] != null) {
                equipped[4].unequip();
                equipped[4] = null;
            }
            baseDefense -= 5000;
            equipped[0] = new Buff(GameState.getItem((short) 101));
            equipped[0].equip();
            addItemStack(equipped[0]);
            // Beside each equipped piece, one more item is added to the inventory by id.
            addItemCount((short) 430, 1);
            equipped[2] = new Buff(GameState.getItem((short) 130));
            equipped[2].equip();
            addItemStack(equipped[2]);
            addItemCount((short) 434, 1);
            equipped[1] = new Buff(GameState.getItem((short) 159));
            equipped[1].equip();
            addItemStack(equipped[1]);
            addItemCount((short) 438, 1);
            equipped[3] = new Buff(GameState.getItem((short) 188));
            equipped[3].equip();
            addItemStack(equipped[3]);
            addItemCount((short) 442, 1);
            equipped[4] = new Buff(GameState.getItem((short) 217));
            equipped[4].equip();
            addItemStack(equipped[4]);
            addItemCount((short) 446, 1);
            // Sets a stat under a fixed label to 6 outright, rather than adding to it.
            GameState.setStat("\u0110\u1ea1t \u0111\u01b0\u1ee3c trang b\u1ecb", 6);
            recalculateStats();
        }
    }

    /**
     * The bonus percent is added on top of the raw amount. For example, 200 at a 10 percent bonus
     * gives 220. Each level-up changes the threshold through recalculateStats, and the loop
     * compares against the new value and keeps the remainder. At level 1 the threshold is 300, so
     * 550 exp becomes level 2 with 250 left, below the new threshold of 520.
     */
    public final void addExp(int amount) {
        exp += amount * expBonus / 100;
        exp += amount;
        while (exp >= expToNextLevel) {
            exp -= expToNextLevel;
            levelUp();
        }
    }

    private void levelUp() {
        level++;
        PlayerProgress progress = PlayerProgress.getInstance();
        // Keeps the record of the highest level reached across play.
        if (progress.maxLevel <= level) {
            progress.maxLevel = level;
        }
        skillPoints++;
        baseAttack += 5;
        baseDefense += 2;
        // Below level 10 crit and dodge grow every level. From 10 on they grow only while both are
        // under 40, and only when level % step equals step - 1, with step = level / 10 + 1. Level
        // 15 has step 2 and 15 % 2 = 1, so it grows; level 25 has step 3 and 25 % 3 = 1, so it
        // does not, but level 26 does.
        if (level < 10) {
            baseCrit++;
            baseDodge++;
        } else if (baseCrit < 40 && baseDodge < 40) {
            int step = level / 10 + 1;
            if (level % step == step - 1) {
                baseCrit++;
                baseDodge++;
            }
        }
        expToNextLevel = 100 * level * level;
        GameScreen hud;
        (hud = GameState.hud).effectActive = true;
        if (hud.dialogPanel != null) {
            hud.dialogPanel.restart();
        }
        // Recalculating first raises maxHp and maxMp, and only then are HP and MP filled to the
        // new maxima.
        recalculateStats();
        hp = maxHp;
        mp = maxMp;
        lastHp = hp;
    }

    /**
     * Resets the hero to level-1 values and clears the shared stats and progress. baseHp, baseMp,
     * the learned skills and the inventory are not touched here.
     */
    public final void init() {
        level = 1;
        activeSkillType = -1;
        defenseBoost = 0;
        attackBoost = 0;
        equipSpeed = 0;
        expBonus = 0;
        lastEvent = -1;
        // These values are capped by recalculateStats at the end, against baseHp plus equipHp.
        hp = 300;
        mp = 300;
        defense = 0;
        maxMp = 300;
        maxHp = 300;
        hitRate = 0;
        critRate = 0;
        dodge = 0;
        exp = 0;
        expToNextLevel = 150;
        equipHp = 0;
        equipMp = 0;
        equipAttack = 0;
        equipDefense = 0;
        equipCrit = 0;
        equipHit = 0;
        equipDodge = 0;
        baseCrit = 0;
        baseHit = 0;
        baseDodge = 0;
        baseAttack = 25;
        baseDefense = 10;
        baseCrit = 12;
        baseHit = 20;
        baseDodge = 12;
        equipEffect = null;
        currentSkill = null;
        dead = false;
        GameState.resetStats();
        PlayerProgress.getInstance().reset();
        recalculateStats();
    }

    /**
     * Frees image slot 3, except on map 1 or outside form 0. loadIcon reloads it from the loader's
     * id for that slot.
     */
    public final void unloadIcon() {
        if (GameState.map.mapId == 1) {
            return;
        }
        if (form != 0) {
            return;
        }
        imageCache.releaseImage(frames[3]);
        frames[3] = null;
    }

    public final void loadIcon() {
        if (form != 0) {
            return;
        }
        frames[3] = imageCache.loadImage(getImageIds()[3]);
    }

    /**
     * Reads the layout that saveState writes, then rebuilds everything that depends on it.
     * Transient combat flags are cleared first, so a load never resumes mid-dodge or mid-effect.
     */
    public final void loadState(DataInputStream in) throws IOException {
        selectedSkill = -1;
        dead = false;
        invincible = false;
        equipEffect = null;
        int attackSkillCount = attackSkills.length;
        for (int i = 0; i < attackSkillCount; i++) {
            attackSkills[i].learned = in.readBoolean();
        }
        int moveSkillCount = moveSkills.length;
        for (int i = 0; i < moveSkillCount; i++) {
            moveSkills[i].learned = in.readBoolean();
        }
        label = in.readUTF();
        // Java evaluates the arguments left to right, so x is read before y, matching the write
        // order.
        moveTo(in.readShort(), in.readShort());
        direction = in.readByte();
        skillPoints = in.readByte() & 0xff;
        hasUltimate = in.readBoolean();
        activeSkillType = in.readShort();
        // Applies the difference between the saved and current walk speed, so the animation ends
        // at the saved speed. For example, saved 6 and current 4 gives +2.
        animations[form][1].adjustSpeed(in.readShort() - animations[form][1].baseSpeed(0));
        attackBoost = in.readShort();
        equipSpeed = in.readShort();
        expBonus = in.readShort();
        lastEvent = in.readShort();
        mpRecover = in.readShort();
        dropLuck = in.readShort();
        hp = in.readShort();
        defense = in.readInt();
        damageReduction = in.readShort();
        mp = in.readInt();
        maxMp = in.readInt();
        hitRate = in.readShort();
        critRate = in.readShort();
        dodge = in.readShort();
        level = in.readShort();
        exp = in.readInt();
        equipHp = in.readShort();
        equipMp = in.readShort();
        equipAttack = in.readShort();
        equipDefense = in.readShort();
        equipCrit = in.readShort();
        equipHit = in.readShort();
        equipDodge = in.readShort();
        speedBonus = in.readByte() & 0xff;
        rageBonus = in.readByte() & 0xff;
        baseHp = in.readShort();
        baseMp = in.readShort();
        baseAttack = in.readShort();
        baseDefense = in.readShort();
        baseCrit = in.readShort();
        baseHit = in.readShort();
        baseDodge = in.readShort();
        hpRegen = in.readShort();
        mpRegen = in.readShort();
        money = in.readInt();
        // Only slots whose id differs from the loaded one are released and reloaded, and the new
        // id is written into the loader's array.
        short[] imageIds = getImageIds();
        int idCount = imageIds.length;
        for (int i = 0; i < idCount; i++) {
            short imageId;
            if ((imageId = in.readShort()) != imageIds[i]) {
                ImageCache.getInstance().release(imageIds[i]);
                frames[i] = ImageCache.getInstance().loadImage(imageId);
                imageIds[i] = imageId;
            }
        }
        // The inventory is rebuilt from the stream, and potion shortcuts are re-picked from the
        // new contents.
        inventory.clear();
        short itemCount = in.readShort();
        for (int i = 0; i < itemCount; i++) {
            Buff item;
            (item = new Buff()).readFrom(in);
            inventory.put(item.getId(), item);
        }
        refreshPotions();
        int slotCount = equipped.length;
        for (int i = 0; i < slotCount; i++) {
            equipped[i] = null;
            if (in.readBoolean()) {
                short itemId = in.readShort();
                // An equipped id is resolved against the inventory just read; if no entry has that
                // id, the slot stays null.
                equipped[i] = getInventoryItem(itemId);
            }
        }
        Buff.maxHpPillsBought = in.readShort();
        Buff.maxMpPillsBought = in.readShort();
        Buff.attackStonesBought = in.readShort();
        Buff.defenseStonesBought = in.readShort();
        // Equipment bonuses are rebuilt by the unequip and equip pass below. It runs after
        // recalculateStats so that each item applies its effect again on top of fresh values.
        critBonus = 0;
        dodgeBonus = 0;
        hitBonus = 0;
        redraw();
        recalculateStats();
        for (int i = 0; i < equipped.length; i++) {
            Buff item;
            if ((item = equipped[i]) != null) {
                item.unequip();
                item.equip();
            }
        }
        // The selected skill follows the restored slot 5.
        if (equipped[5] != null) {
            selectedSkill = equipped[5].template.typeId;
        }
        animation.apply(GameState.player);
        // Setting -1 makes refreshSkillSet treat slot 5 as new and reload its files and MP cost.
        activeSkillType = -1;
        refreshSkillSet();
    }

    /**
     * Type 0 adds to HP with no cap, 9 adds money and 10 adds fame. Every other type, including 1
     * to 3, changes nothing.
     */
    public final void applyBonus(int type, int amount) {
        switch (type) {
            case 0:
                hp += amount;
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 9:
                money += amount;
                return;
            case 10:
                fame += amount;
                break;
            default:
                break;
        }
    }

    /**
     * Maps the stat codes used by applyBonus and the role file to display labels; unknown codes
     * get a fallback label.
     */
    public static String getStatName(int type) {
        switch (type) {
            case 0:
                return "Sinh m\u1ec7nh";
            case 1:
                return "L\u1ef1c ph\u00f2ng ng\u1ef1";
            case 2:
                return "L\u1ef1c c\u00f4ng k\u00edch";
            case 3:
                return "T\u1ee9c gi\u1eadn";
            case 5:
                return "B\u1ea1o k\u00edch";
            case 6:
                return "Tr\u00fang m\u1ee5c ti\u00eau";
            case 7:
                return "N\u00e9 tr\u00e1nh";
            case 8:
                return "Kinh nghi\u1ec7m";
            case 9:
                return "Ti\u1ec1n t\u00e0i";
            case 10:
                return "Luy\u1ec7n s\u1eaft";
            case 11:
                return "K\u1ef9 n\u0103ng m\u1edbi";
            default:
                return "Kh\u00f4ng bi\u1ebft";
        }
    }

    public final void recalculateStats() {
        // Threshold is 2*(10L² + 80L + 60). At level 3 that is 2*(90 + 240 + 60) = 780.
        expToNextLevel = 10 * level * level + 80 * level + 60;
        expToNextLevel <<= 1;
        maxHp = equipHp + baseHp;
        maxMp = equipMp + baseMp;
        // HP and MP are clamped to the new maxima, and lastHp is pulled down with HP.
        lastHp = hp = hp > maxHp ? maxHp : hp;
        mp = mp > maxMp ? maxMp : mp;
        attack = equipAttack + baseAttack;
        // The two attack percentages compound. For example, 100 attack with a 10 percent bonus is
        // 110, and a 20 percent boost then makes 132.
        attack += attack * attackBonusPercent / 100;
        defense = equipDefense + baseDefense;
        defense += defense * defenseBoost / 100;
        attack += attack * attackBoost / 100;
        // equipment adds at most 100 crit and 100 dodge; the uncapped sums stay for unequip
        critRate = (equipCrit > 100 ? 100 : equipCrit) + baseCrit + critBonus;
        dodge = (equipDodge > 100 ? 100 : equipDodge) + baseDodge + dodgeBonus;
    }

    /**
     * Role file layout: an ignored short; a count of (code, value) stat pairs; the form count and,
     * per form, the animations; an optional extra animation that is read and dropped; attack
     * skills; one skipped byte; move skills; then names. Any exception ends loading silently,
     * leaving whatever was read so far.
     */
    public final void loadRoleFile(String fileName) {
        try {
            DataInputStream in;
            (in = world.open(fileName)).readShort();
            short statCount = in.readShort();
            // Codes outside the switch consume no value. Codes 0 and 3 also fill HP and MP, and
            // code 6 sets hitRate without a base value.
            for (int i = 0; i < statCount; i++) {
                short stat = in.readShort();
                switch (stat) {
                    case 0:
                        hp = baseHp = in.readShort();
                        maxHp = hp;
                        break;
                    case 1:
                        defense = baseDefense = in.readShort();
                        break;
                    case 2:
                        attack = baseAttack = in.readShort();
                        break;
                    case 3:
                        mp = baseMp = in.readShort();
                        maxMp = mp;
                        break;
                    case 5:
                        critRate = baseCrit = in.readShort();
                        break;
                    case 6:
                        hitRate = in.readShort();
                        break;
                    case 7:
                        dodge = baseDodge = in.readShort();
                        break;
                    default:
                        break;
                }
            }
            // The form and animation counts are single bytes, so there are at most 255 forms and
            // 255 animations per form.
            int formCount = in.read();
            animations = new Instruction[formCount][];
            for (int i = 0; i < formCount; i++) {
                int count = in.read() & 0xff;
                animations[i] = new Instruction[count];
                for (int j = 0; j < count; j++) {
                    animations[i][j] = Instruction.readInstance(in);
                }
            }
            if (in.readBoolean()) {
                Instruction.readInstance(in);
            }
            // Starting direction is 1, the +y direction in the movement code.
            direction = 1;
            restartAnimation();
            attackSkills = readSkills(in);
            in.readByte();
            moveSkills = readSkills(in);
            int nameCount;
            names = new String[nameCount = in.readByte() & 0xff];
            for (int i = 0; i < nameCount; i++) {
                names[i] = in.readUTF();
            }
            in.close();
            recalculateStats();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Unsigned byte count, then that many skills, each reading its own data in turn.
     */
    private static Skill[] readSkills(DataInputStream in) throws IOException {
        int count;
        Skill[] skills = new Skill[count = in.readByte() & 0xff];
        for (int i = 0; i < count; i++) {
            Skill skill;
            (skill = new Skill()).load(in);
            skills[i] = skill;
        }
        return skills;
    }

    /**
     * Capped at maxHp but not floored, so a negative amount can take HP below zero.
     */
    public final void restoreHp(int amount) {
        hp += amount;
        if (hp >= maxHp) {
            hp = maxHp;
        }
    }

    /**
     * Skipped while a script is running. Below half of maxMp it uses one potion, reports it on the
     * HUD, and drops the stack from the inventory when it runs out. It then calls itself again
     * until MP reaches half or the potions run out. With maxMp 400 and MP 150, potions are used
     * until MP is at least 200.
     */
    private void autoUseManaPotion() {
        if (GameState.runningScript != null && !GameState.runningScript.isFinished()) {
            return;
        }
        if (mp < maxMp >> 1 && mpPotion != null && mpPotion.quantity > 0) {
            mpPotion.use();
            mpPotion.quantity--;
            StringBuffer buffer;
            (buffer = new StringBuffer()).append("T\u1ef1 \u0111\u1ed9ng s\u1eed d\u1ee5ng");
            buffer.append(mpPotion.template.name);
            buffer.append("Kh\u00f4i ph\u1ee5c ch\u00e2n kh\u00ed");
            GameState.hud.addMessage(buffer.toString().toCharArray());
            if (mpPotion.quantity == 0) {
                inventory.remove(mpPotion.getId());
                mpPotion = null;
                refreshPotions();
            }
            showPotionEffect = true;
            autoUseManaPotion();
            GameState.hud.refresh();
            MissionManager.getInstance().onItemUsed();
            return;
        }
    }

    /**
     * Losses are ignored while invincible. The result is clamped to 0..maxMp.
     */
    public final void restoreMp(int amount) {
        if (amount < 0 && invincible) {
            return;
        }
        mp += amount;
        if (mp >= maxMp) {
            mp = maxMp;
        }
        if (mp <= 0) {
            mp = 0;
        }
    }

    public final void fillHp() {
        hp = maxHp;
    }

    public final void fillMp() {
        mp = maxMp;
    }

    /**
     * While riding is enabled, the map is asked for a carrier only when none is held. Turning
     * riding off drops the carrier.
     */
    public final void updateCarrier() {
        if (GameMap2.ridingEnabled && carrier == null) {
            carrier = world.findCarrier(this);
            return;
        }
        if (!GameMap2.ridingEnabled) {
            carrier = null;
        }
    }

    /**
     * Walk animation of form 0; the speed skill and the saved speed act on this animation.
     */
    public final Instruction getBasicAnimation() {
        return animations[0][1];
    }

    /**
     * Selects the animation for the current form and state; call it after changing either before
     * applying frames.
     */
    public final void onPrepare() {
        animation = animations[form][state];
    }

    /**
     * Runs once per tick: death check, regeneration, potions, toggle skills and transformation,
     * then input, jump arc, movement and map triggers in that order. Pausing stops it after the
     * skill refresh, so effects still tick while paused.
     */
    public final void updateLogic() {
        if (!enabled) {
            return;
        }
        // Death is handled before anything else, and dead is cleared on every tick with HP above
        // zero, so die can fire again after a revive.
        if (hp <= 0) {
            die();
            return;
        }
        dead = false;
        if (state == 1) {
            walkTicks++;
        }
        // Regeneration happens every 16th frame, and only when no script is running.
        if ((GameCanvas.frameTicks & 0xf) == 0 && (GameState.runningScript == null || GameState.runningScript.isFinished())) {
            restoreHp(hpRegen);
            restoreMp(mpRegen);
        }
        // Rage refill pours in 2 per tick. For example, a refill of 100 takes 50 ticks to add 100
        // rage.
        if (furyRefill != 0) {
            addRage(2);
            furyRefill -= 2;
        }
        // MP recovery from equipment happens every 32nd frame, independent of scripts.
        if (mpRecover != 0 && (GameCanvas.frameTicks & 0x1f) == 0) {
            restoreMp(mpRecover);
        }
        autoUseHealthPotion();
        autoUseManaPotion();
        // An energy potion is used whenever rage is below full and no refill is pending, one per
        // tick while those hold.
        if (fury != 100 && energyPotion != null && furyRefill == 0) {
            energyPotion.use();
            energyPotion.quantity--;
            StringBuffer buffer;
            (buffer = new StringBuffer()).append("T\u1ef1 \u0111\u1ed9ng s\u1eed d\u1ee5ng");
            buffer.append(energyPotion.template.name);
            buffer.append("Kh\u00f4i ph\u1ee5c th\u1ea7n l\u1ef1c");
            GameState.hud.addMessage(buffer.toString().toCharArray());
            if (energyPotion.quantity == 0) {
                inventory.remove(energyPotion.getId());
                energyPotion = null;
            }
        }
        if (skillCooldown > 0) {
            skillCooldown--;
        }
        // Each toggle boost is dropped as soon as slot 5 no longer holds its type: defense for 2,
        // attack for 7 and speed for 8. The aura restarts each time.
        if (defenseBoost != 0 && activeSkillType != 2) {
            auraSprite.sequenceId = 0;
            auraSprite.restart();
            defenseBoost = 0;
            recalculateStats();
        }
        if (attackBoost != 0 && activeSkillType != 7) {
            auraSprite.sequenceId = 0;
            auraSprite.restart();
            attackBoost = 0;
            recalculateStats();
        }
        if (speedBonus != 0 && activeSkillType != 8) {
            GameState.player.getBasicAnimation().adjustSpeed(-speedBonus);
            speedBonus = 0;
        }
        // Form 2 lasts transformTimer ticks, set to 40 by the cast, and then returns to form 0.
        if (form == 2) {
            transformTimer--;
            if (transformTimer <= 0) {
                skillActive = false;
                setForm(0);
            }
        } else if (activeSkillType == 2) {
            Buff skill = equipped[5];
            if (defenseBoost == 0 && mp > 0) {
                defenseBoost = 20 + 5 * (skill.level - 1);
                recalculateStats();
            } else if (mp == 0 && defenseBoost != 0) {
                auraSprite.sequenceId = 0;
                auraSprite.restart();
                defenseBoost = 0;
                recalculateStats();
            }
        } else if (activeSkillType == 8) {
            // Speed gains +2 on the walk animation while MP is above zero, and the gain is removed
            // when MP reaches zero. It never stacks past one +2.
            if ((speedBonus == 0 || mp <= 0) && (mp != 0 || speedBonus != 0)) {
                if (mp > 0 && speedBonus == 0) {
                    speedBonus += 2;
                    GameState.player.getBasicAnimation().adjustSpeed(speedBonus);
                } else if (mp == 0 && speedBonus != 0) {
                    GameState.player.getBasicAnimation().adjustSpeed(-speedBonus);
                    speedBonus = 0;
                }
            }
        } else if (activeSkillType == 7) {
            Buff skill = equipped[5];
            if ((attackBoost == 0 || mp <= 0) && (mp != 0 || attackBoost != 0)) {
                if (mp > 0 && attackBoost == 0) {
                    attackBoost = 20 + 5 * (skill.level - 1);
                    recalculateStats();
                }
                if (mp == 0 && attackBoost != 0) {
                    auraSprite.sequenceId = 0;
                    auraSprite.restart();
                    attackBoost = 0;
                    recalculateStats();
                }
            }
        }
        if (ailment != null) {
            ailment.applyEffect(this);
        }
        if (equipEffect != null) {
            equipEffect.active = true;
        }
        // Runs every tick, so a pending skill switch counts down and its resources load even
        // without input.
        refreshSkillSet();
        if (GameState.hud.paused) {
            return;
        }
        // Input is read only when neither the HUD nor the hero is locked, no menu is open, and the
        // hero is not jumping, warping or in state 5.
        input: {
            if (!GameState.hud.inputLocked && !locked) {
                if (GameState.hud.activeMenu == null && (state != 6 && state != 9 && state != 5) && enabled) {
                    Camera keys = GameState.hud.keyState;
                    // Special skill and ultimate keys work only in form 0, when attacks are not
                    // blocked, and from states 0, 1, 2 or 4.
                    if (GameState.player.form == 0 && !GameState.hud.attacksBlocked
                            && (state == 0 || state == 4 || state == 1 || state == 2)) {
                        // Key 3 casts the slot-5 skill once the cooldown is zero. The MP cost is
                        // paid before the cast and 5 + rageBonus rage is gained. Toggle types 2, 7
                        // and 8 cost 0, and their cast only clears the cooldown.
                        if (skillCooldown == 0 && keys.isPressed(3) && activeSkillType >= 0) {
                            if (GameState.player.mp < skillMpCost) {
                                GameState.hud.dialogBox.show("Ch\u00e2n kh\u00ed kh\u00f4ng \u0111\u1ee7 kh\u00f4ng th\u1ec3 ph\u00e1t \u0111\u1ed9ng k\u1ef9 n\u0103ng v\u00f5 t\u01b0\u1edbng.");
                                break input;
                            }
                            mp -= skillMpCost;
                            addRage(5 + rageBonus);
                            castSpecialSkill();
                            keys.pressed = 0;
                            break input;
                        }
                        // Key 9 fires the ultimate only at full rage. Below full, it shows one of
                        // three dialogs: a plain refusal in save slot 2 without payment, a
                        // purchase offer with pending action 116 when no refill is running, or a
                        // refill-in-progress note.
                        if (keys.isPressed(9) && hasUltimate) {
                            if (fury < 100) {
                                if (GameState.slot == 2 && !Platform.paymentEnabled) {
                                    GameState.hud.dialogBox.show("Th\u1ea7n kh\u00ed kh\u00f4ng \u0111\u1ee7 kh\u00f4ng th\u1ec3 ph\u00e1t \u0111\u1ed9ng T\u1ea5t S\u00e1t K\u1ef9.");
                                    break input;
                                }
                                if (furyRefill == 0) {
                                    GameState.hud.dialogBox.pendingAction = 116;
                                    GameState.hud.dialogBox.showOptions("Th\u1ea7n l\u1ef1c kh\u00f4ng \u0111\u1ee7, b\u1ea1n c\u00f3 mua Th\u1ea7n Th\u1ee7y b\u1ed5 sung th\u1ea7n l\u1ef1c kh\u00f4ng?"
                                            .toCharArray());
                                    break input;
                                }
                                if (furyRefill != 0) {
                                    GameState.hud.dialogBox.show("Ch\u1ec9 s\u1ed1 th\u1ea7n kh\u00ed \u0111ang kh\u00f4i ph\u1ee5c");
                                }
                                break input;
                            }
                            // On success rage is emptied and the hero locked; onAnimationEnd
                            // unlocks it when the ultimate animation finishes.
                            ultimateActive = true;
                            locked = true;
                            fury = 0;
                            currentSkill = attackSkills[2];
                            state = 0;
                            currentSkill.start();
                            animation = currentSkill.animation;
                            setFrame(true);
                            animation.apply(this);
                            keys.pressed = 0;
                            break input;
                        }
                    }
                    // Keys 1 and 7 step the selected skill down or up, and only once the cooldown
                    // is zero.
                    if (skillCooldown == 0 && keys.isPressed(1)) {
                        cycleSelectedSkill(Canvas.KEY_NUM1);
                    }
                    if (skillCooldown == 0 && keys.isPressed(7)) {
                        cycleSelectedSkill(Canvas.KEY_NUM7);
                    }
                    // Keys 5 or 14 start a melee attack, unless already attacking or attacks are
                    // blocked; every other case falls through to movement.
                    if (!keys.isPressed(5) && !keys.isPressed(14) || state == 0 || GameState.hud.attacksBlocked) {
                        // In trial mode, key 0 starts the leave script, resetting it only when it
                        // is not already the running one so repeated presses don't restart it.
                        if (GameState.hud.isTrialMode && keys.isPressed(0)) {
                            GameScreen hud = GameState.hud;
                            if (GameState.runningScript != hud.leaveScript) {
                                hud.leaveScript.reset();
                                GameState.runningScript = hud.leaveScript;
                            }
                        } else if (state != 0 && state != 4) {
                            if (state != 6 && canJump) {
                                // Jump: steps = distance / 10, four frames of 10 px and a fifth of
                                // the remainder. For example, a distance of 47 gives 4 steps and
                                // speeds 10,10,10,10,7. The jump animation needs at least five
                                // frames for these writes.
                                int jumpDistance = GameState.map.stepsToStop();
                                state = 6;
                                onPrepare();
                                setFrame(true);
                                restart();
                                animation.apply(this);
                                jumpStepsLeft = (byte) (jumpDistance / 10);
                                jumpStepsTotal = jumpStepsLeft;
                                jumpSpeeds = new int[lastFrame + 1];
                                jumpSpeeds[0] = 10;
                                jumpSpeeds[1] = 10;
                                jumpSpeeds[2] = 10;
                                jumpSpeeds[3] = 10;
                                jumpSpeeds[4] = jumpDistance % 10;
                                speed = jumpSpeeds[0];
                                leaping = true;
                            } else if (state != 9 && canWarp) {
                                // The warp target comes back packed as (x << 16) | y in tiles, and
                                // onAnimationEnd compares the hero's tile against it.
                                warpTarget = GameState.map.findNextStop();
                                state = 9;
                                onPrepare();
                                setFrame(true);
                                restart();
                                animation.apply(this);
                                leaping = true;
                            } else if (!keys.isPressed(11) && !keys.isPressed(2)) {
                                if (!keys.isPressed(13) && !keys.isPressed(8)) {
                                    if (!keys.isPressed(10) && !keys.isPressed(4)) {
                                        if (!keys.isPressed(12) && !keys.isPressed(6)) {
                                            if (state == 2) {
                                                keys.pressed = 0;
                                            } else if (!keys.isPressed(11) && !keys.isPressed(2) && !keys.isPressed(13)
                                                    && !keys.isPressed(8) && !keys.isPressed(10) && !keys.isPressed(4)
                                                    && !keys.isPressed(12) && !keys.isPressed(6)) {
                                                state = 2;
                                                restartAnimation();
                                                keys.pressed = 0;
                                            }
                                        } else {
                                            startWalking(3);
                                        }
                                    } else {
                                        startWalking(2);
                                    }
                                } else {
                                    startWalking(1);
                                }
                            } else {
                                startWalking(0);
                            }
                        }
                    } else {
                        // A melee attack may first turn the hero toward nearby enemies, which
                        // chooseDirection picks.
                        attackQueued = false;
                        state = 0;
                        restartAnimation();
                        chooseDirection();
                    }
                }
            }
        }
        // While jumping the animation is driven by hand below instead; exceptions from applying a
        // frame are swallowed.
        if (animation != null && state != 6) {
            try {
                animation.apply(this);
            } catch (Exception ignored) {}
        } else {
            speed = 0;
            // vertical offsets along the jump arc when jumping sideways
            int[] riseOffsets = {-5, -10, -20};
            int[] fallOffsets = {5, 10, 20};
            // Arc length is half the total steps, minus one when the total is odd, capped at 3.
            // With 4 steps arcSteps is 2, and the offsets per step come out as -5, -10, 0, 10.
            int half = jumpStepsTotal >> 1;
            if ((jumpStepsTotal & 1) == 1) {
                half--;
            }
            int arcSteps = half >= 3 ? 3 : half;
            int elapsed = jumpStepsTotal - jumpStepsLeft;
            jumpOffset = 0;
            int playerDirection;
            if ((playerDirection = GameState.player.direction) == 2 || playerDirection == 3) {
                if (elapsed < arcSteps) {
                    jumpOffset = riseOffsets[elapsed];
                } else if (jumpStepsLeft < arcSteps && jumpStepsLeft >= 0) {
                    jumpOffset = fallOffsets[jumpStepsLeft];
                }
            }
            // Reaching frame 3 early maps it back by steps left (≥3 to 1, 2 to 2, 1 to 3), so the
            // airborne frames repeat until the jump runs out.
            if (frameNum == 3) {
                if (jumpStepsLeft >= 3) {
                    frameNum = 1;
                } else if (jumpStepsLeft == 2) {
                    frameNum = 2;
                } else if (jumpStepsLeft == 1) {
                    frameNum = 3;
                }
            }
            jumpStepsLeft--;
            if (frameNum < jumpSpeeds.length) {
                speed = jumpSpeeds[frameNum];
            }
        }
        updateCarrier();
        // A finished path advances and a running path steps along it; only otherwise does the hero
        // move under its own speed.
        if (finished) {
            advance();
            GameState.hud.updateCamera();
        } else if (running) {
            animation.apply(this);
            stepPath(false);
            GameState.hud.updateCamera();
        } else {
            if (speed != 0 || hasCarrier()) {
                // A leap sets the next position directly, adding the arc offset across the travel
                // axis, and skips the map's movement check.
                if (leaping) {
                    int offset = jumpOffset;
                    nextX = posX;
                    nextY = posY;
                    switch (direction) {
                        case 0:
                            nextY -= speed;
                            nextX += offset;
                            break;
                        case 1:
                            nextY += speed;
                            nextX += offset;
                            break;
                        case 2:
                            nextX -= speed;
                            nextY += offset;
                            break;
                        case 3:
                            nextX += speed;
                            nextY += offset;
                            break;
                        default:
                            break;
                    }
                } else {
                    applyOffset(this, direction, speed);
                }
                // The jump and warp flags are refreshed after each map-handled or leaping move,
                // and they are not refreshed when canMoveTo returns false.
                if (!leaping) {
                    if (!world.canMoveTo(this, nextX, nextY)) {
                        if (posX != nextX || posY != nextY) {
                            GameState.actorLayer.place(this, nextX, nextY);
                        }
                    } else {
                        GameState.map.moveEntity(this, direction, posX, posY, nextX, nextY, false);
                        canJump = GameState.map.onJumpTile() && !hasCarrier();
                        canWarp = GameState.map.onWarpTile();
                        GameState.hud.updateCamera();
                    }
                } else {
                    GameState.actorLayer.place(this, nextX, nextY);
                    canJump = GameState.map.onJumpTile() && !hasCarrier();
                    canWarp = GameState.map.onWarpTile();
                    GameState.hud.updateCamera();
                }
            }
        }
        // The carrier is held still while a script runs, unless the follower is shown, and it is
        // released below once no script runs.
        if (hasCarrier() && !GameState.hud.followerShown) {
            carrier.blocked = true;
        }
        // Invincibility ends after invincibleDuration frames from its start; setInvincible uses
        // 80.
        if (invincible && GameCanvas.frameTicks - invincibleStart >= invincibleDuration) {
            invincible = false;
            invincibleStart = 0;
            invincibleDuration = 0;
        }
        // When no script runs, the map is checked for a trigger at the hero's tile, or at the
        // carrier's tile when riding. A found trigger runs at once and is cleared if it finishes
        // in that same call.
        if (GameState.runningScript == null || GameState.runningScript.isFinished()) {
            if (hasCarrier()) {
                carrier.blocked = false;
            }
            int checkX = posX;
            int checkY = posY;
            if (hasCarrier()) {
                checkX = carrier.posX;
                checkY = carrier.posY;
            }
            ScriptRunner trigger;
            if ((trigger = GameState.map.scriptAt(checkX, checkY)) != null) {
                trigger.reset();
                GameState.runningScript = trigger;
                trigger.run();
                if (GameState.runningScript.isFinished()) {
                    GameState.runningScript = null;
                }
                return;
            }
        }
    }

    /**
     * Advances the animation one tick and reports a frame event to the HUD only when the frame
     * number changed and the animation gives a non-negative event.
     */
    public final void update() {
        if (!enabled) {
            return;
        }
        byte previousFrame = frameNum;
        tick();
        int event;
        if (previousFrame != frameNum && (event = animation.frameEvent(frameIndex, frameNum)) >= 0) {
            GameState.hud.onFrameEvent(event);
        }
    }

    /**
     * Decides what follows a finished animation. Hits and jumps return to state 2, warps repeat
     * until the target tile is reached, other non-attack states loop, and attacks either chain the
     * combo or end.
     */
    final void onAnimationEnd() {
        if (state != 4 && state != 5 && state != 6) {
            if (state == 9) {
                // Tile coordinates are pixels shifted right by 4, so a target of (5 << 16) | 7 is
                // reached anywhere in pixels 80..95 by 112..127.
                if (posX >> 4 == (warpTarget >> 16 & 0xffff) && posY >> 4 == (warpTarget & 0xffff)) {
                    state = 2;
                    restartAnimation();
                    leaping = false;
                    canWarp = false;
                    return;
                }
                resetAnimation();
                return;
            }
            if (state != 0) {
                resetAnimation();
                return;
            }
            // Skill and ultimate animations end straight into state 2 and unlock the hero, without
            // chaining a combo.
            if (skillActive) {
                skillActive = false;
                state = 2;
                restartAnimation();
                locked = false;
                leaping = false;
                canJump = false;
                return;
            }
            if (ultimateActive) {
                ultimateActive = false;
                state = 2;
                restartAnimation();
                locked = false;
                leaping = false;
                canJump = false;
                return;
            }
            Camera keys;
            // The combo continues only while an attack key is held or an attack was queued by
            // handleKey, and ends if the hero is locked.
            if (!(keys = GameState.hud.keyState).isPressed(5) && !keys.isPressed(14) && !attackQueued) {
                endAttack();
                return;
            }
            if (locked) {
                endAttack();
                return;
            }
            attackQueued = false;
            // Steps to the next combo entry and wraps to the first after the last, so the combo
            // loops.
            frameIndex++;
            if (frameIndex >= animation.count) {
                frameIndex = 0;
            }
            sequenceId = animation.lookup(direction, frameIndex);
            resetAnimation();
            animation.apply(this);
            return;
        }
        state = 2;
        restartAnimation();
        locked = false;
        leaping = false;
        canJump = false;
    }

    /**
     * Clears the combo index to 0 and sends frame event 0 to the HUD along with ending the skill.
     */
    private void endAttack() {
        if (currentSkill != null) {
            currentSkill.stop();
            currentSkill = null;
        }
        frameIndex = 0;
        GameState.hud.onFrameEvent(0);
        state = 2;
        restartAnimation();
        locked = false;
    }

    /**
     * Counts enabled, visible enemies up to 48 px away on each side within 16 px of the hero's
     * line. Left is tested first, then right, up and down, so each enemy is counted once. The hero
     * turns only when enemies exist but none is in front, picking the side with the most; ties go
     * to the lowest direction index.
     */
    private void chooseDirection() {
        byte[] counts = new byte[4];
        int found = 0;
        int size = world.actorsByLabel.size();
        for (int i = 0; i < size; i++) {
            Actor monster;
            if ((monster = world.actors[i]).enemy && monster.enabled && monster.state != 7 && !monster.hidden) {
                int dx = monster.posX - posX;
                int dy = monster.posY - posY;
                int alignedX = Math.abs(dx) <= 16 ? 1 : 0;
                int alignedY = Math.abs(dy) <= 16 ? 1 : 0;
                if (dx <= 0 && dx >= -48 && alignedY != 0) {
                    counts[2]++;
                    found = 1;
                } else if (dx >= 0 && dx <= 48 && alignedY != 0) {
                    counts[3]++;
                    found = 1;
                } else if (dy <= 0 && dy >= -48 && alignedX != 0) {
                    counts[0]++;
                    found = 1;
                } else if (dy >= 0 && dy <= 48 && alignedX != 0) {
                    counts[1]++;
                    found = 1;
                }
            }
        }
        if (counts[direction] == 0 && found != 0) {
            int best = -1;
            byte bestCount = 0;
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] > bestCount) {
                    bestCount = counts[i];
                    best = i;
                }
            }
            if (best != direction) {
                direction = best;
                redraw();
            }
            return;
        }
    }

    /**
     * Ignored in trial mode while in form 1, and when the form is unchanged; the animation
     * restarts under the new form.
     */
    public final void setForm(int form) {
        if (GameState.hud.isTrialMode && this.form == 1) {
            return;
        }
        if (this.form == form) {
            return;
        }
        this.form = form;
        restartAnimation();
        hidden = false;
        restartAnimation();
    }

    /**
     * Form 2 always counts as attacking, form 1 never, and form 0 only in state 0.
     */
    public final boolean isAttacking() {
        if (form == 2) {
            return true;
        }
        if (form == 1) {
            return false;
        }
        if (state == 0) {
            return true;
        }
        return false;
    }

    /**
     * Fires four projectiles, one per direction, 30 px above the hero. Each calls getAttackPower
     * separately, so each rolls its own crit.
     */
    public final void castUltimate() {
        GameState.addStat("Ph\u00e1t T\u1ea5t S\u00e1t K\u1ef9", 1);
        ItemData ultimate = GameState.hud.ultimateData;
        for (int i = 0; i <= 3; i++) {
            Npc projectile;
            (projectile = new Npc()).posX = posX;
            projectile.posY = posY - 30;
            projectile.init(ultimate);
            projectile.attack = GameState.player.getAttackPower() * ultimate.damagePercent / 100;
            projectile.animation = ultimate.flyAnim;
            projectile.setDirection(i);
            projectile.restartAnimation();
            world.addProjectile(projectile);
            GameState.topLayer.place(projectile, projectile.posX, projectile.posY);
            projectile.spawnTick = GameCanvas.playTicks;
        }
    }

    /**
     * Uses the slot-5 skill. Type 1 fires a projectile 40 px ahead whose percent rises by 0, 35 or
     * 85 with level; at attack 200, percent 150 and level 2 it deals 200*185/100 = 370. Type 5
     * summons an actor 30 px up at 120, 180 or 250 percent of attack. Type 6 fires a projectile
     * with a flat +1000, +1500 or +2000.
     */
    public final void castWeaponSkill() {
        Buff skill = equipped[5];
        // A random number is appended to the label, so spawned objects get distinct labels within
        // that range.
        String name = new StringBuffer("ptskill").append(GameState.randomRange(0, 10000)).toString();
        switch (skill.template.typeId) {
            case 1:
                {
                    Npc projectile;
                    (projectile = new Npc()).label = name;
                    projectile.init(GameState.hud.skillProjectile);
                    projectile.posX = posX;
                    projectile.posY = posY;
                    if (direction == 0) {
                        projectile.posY -= 40;
                    }
                    if (direction == 1) {
                        projectile.posY += 40;
                    }
                    if (direction == 2) {
                        projectile.posX -= 40;
                    }
                    if (direction == 3) {
                        projectile.posX += 40;
                    }
                    if (skill.level == 1) {
                        projectile.attack = attack * projectile.config.damagePercent / 100;
                    } else if (skill.level == 2) {
                        projectile.attack = attack * (projectile.config.damagePercent + 35) / 100;
                    } else if (skill.level == 3) {
                        projectile.attack = attack * (projectile.config.damagePercent + 85) / 100;
                    }
                    projectile.spawnTick = GameCanvas.playTicks;
                    GameState.topLayer.place(projectile, projectile.posX, projectile.posY);
                    projectile.setDirection(direction);
                    projectile.restartAnimation();
                    world.addProjectile(projectile);
                    return;
                }
            case 5:
                {
                    Actor summon = new Actor();
                    if (skill.level == 1) {
                        summon.attack = attack * 120 / 100;
                    } else if (skill.level == 2) {
                        summon.attack = attack * 180 / 100;
                    } else if (skill.level == 3) {
                        summon.attack = attack * 250 / 100;
                    }
                    summon.state = 2;
                    summon.label = name;
                    summon.template = GameState.hud.animSet;
                    summon.restartAnimation();
                    summon.placeAt(posX, posY - 30);
                    summon.setHomePosition(posX, posY - 30); // its home, where a save keeps it (Actor.saveState)
                    world.addMonster(summon);
                    break;
                }
            case 6:
                {
                    Npc projectile;
                    (projectile = new Npc()).init(GameState.hud.skillProjectile);
                    projectile.posX = posX;
                    projectile.posY = posY;
                    if (direction == 0) {
                        projectile.posY -= 40;
                    }
                    if (direction == 1) {
                        projectile.posY += 40;
                    }
                    if (direction == 2) {
                        projectile.posX -= 40;
                        projectile.posY -= 10;
                    }
                    // Sideways type 6 projectiles also start 10 px higher than the hero.
                    if (direction == 3) {
                        projectile.posX += 40;
                        projectile.posY -= 10;
                    }
                    projectile.attack = attack;
                    projectile.spawnTick = GameCanvas.playTicks;
                    GameState.topLayer.place(projectile, projectile.posX, projectile.posY);
                    if (skill.level == 1) {
                        projectile.attack = attack + 1000;
                    } else if (skill.level == 2) {
                        projectile.attack = attack + 1500;
                    } else if (skill.level == 3) {
                        projectile.attack = attack + 2000;
                    }
                    projectile.setDirection(direction);
                    projectile.restartAnimation();
                    world.addProjectile(projectile);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Called after MP is paid. It starts a 10-tick cooldown, then acts on the slot-5 type:
     * projectiles, animation only, toggles, a summon, transformation, or a longer-cooldown
     * animation.
     */
    private void castSpecialSkill() {
        if (activeSkillType < 0) {
            return;
        }
        Buff skill;
        if ((skill = equipped[5]) == null) {
            return;
        }
        skillCooldown = 10;
        skillCooldownMax = 10;
        String name = new StringBuffer("ptskill").append(GameState.randomRange(0, 10000)).toString();
        switch (skill.template.typeId) {
            case 0:
                // Type 0 places three projectiles in a line ahead, 30 px apart and each with its
                // own config. The final damage is attack*(percent + 50*(level-1))/100; at attack
                // 200, percent 100 and level 3 that is 400.
                for (int i = 0; i < 3; i++) {
                    int x = posX;
                    int y = posY;
                    Npc projectile;
                    (projectile = new Npc()).label = new StringBuffer().append(name).append(i).toString();
                    if (i == 0) {
                        projectile.init(GameState.hud.skillProjectile);
                    }
                    if (i == 1) {
                        projectile.init(GameState.hud.secondProjectile);
                    }
                    if (i == 2) {
                        projectile.init(GameState.hud.thirdProjectile);
                    }
                    if (direction == 0) {
                        y -= 45 + i * 30;
                    }
                    if (direction == 1) {
                        y += 40 + i * 30;
                    }
                    if (direction == 2) {
                        x -= 40 + i * 30;
                    }
                    if (direction == 3) {
                        x += 40 + i * 30;
                    }
                    projectile.posX = x;
                    projectile.posY = y;
                    if (skill.level == 1) {
                        projectile.attack = attack * projectile.config.damagePercent / 100;
                    } else if (skill.level == 2) {
                        projectile.attack = attack * (projectile.config.damagePercent + 30) / 100;
                    } else if (skill.level == 3) {
                        projectile.attack = attack * (projectile.config.damagePercent + 70) / 100;
                    }
                    projectile.attack = attack * (projectile.config.damagePercent + (skill.level - 1) * 50) / 100;
                    projectile.spawnTick = GameCanvas.playTicks;
                    GameState.topLayer.place(projectile, projectile.posX, projectile.posY);
                    projectile.setDirection(direction);
                    projectile.restartAnimation();
                    world.addProjectile(projectile);
                }
                currentSkill = attackSkills[1];
                state = 0;
                currentSkill.start();
                animation = currentSkill.animation;
                setFrame(true);
                animation.apply(this);
                skillActive = true;
                return;
            // Types 1 and 6 here only play skill animation 1.
            case 1:
            case 6:
                skillActive = true;
                currentSkill = attackSkills[1];
                state = 0;
                currentSkill.start();
                animation = currentSkill.animation;
                setFrame(true);
                animation.apply(this);
                return;
            // Toggle types cost no cooldown. Their effect lives in updateLogic while MP stays
            // above zero.
            case 2:
            case 7:
            case 8:
                skillCooldown = 0;
                skillCooldownMax = 0;
                break;
            case 3:
                {
                    skillActive = true;
                    locked = true;
                    Actor summon = new Actor();
                    if (skill.level == 1) {
                        summon.attack = attack + 100;
                    } else if (skill.level == 2) {
                        summon.attack = attack + 200;
                    } else if (skill.level == 3) {
                        summon.attack = attack + 280;
                    }
                    summon.state = 2;
                    summon.label = name;
                    summon.template = GameState.hud.animSet;
                    summon.direction = direction;
                    summon.restartAnimation();
                    summon.placeAt(posX, posY);
                    summon.setHomePosition(posX, posY); // its home, where a save keeps it (Actor.saveState)
                    world.addMonster(summon);
                    currentSkill = attackSkills[0];
                    state = 0;
                    currentSkill.start();
                    animation = currentSkill.animation;
                    setFrame(true);
                    animation.apply(this);
                    return;
                }
            // Transforms for 40 ticks; getAttackPower adds damage while in form 2.
            case 4:
                skillActive = true;
                transformTimer = 40;
                setForm(2);
                return;
            // Type 5 overrides the cooldown to 50 ticks.
            case 5:
                skillActive = true;
                skillCooldown = 50;
                skillCooldownMax = 50;
                currentSkill = attackSkills[1];
                state = 0;
                currentSkill.start();
                animation = currentSkill.animation;
                setFrame(true);
                animation.apply(this);
                return;
            default:
                break;
        }
    }

    /**
     * Lazily creates the aura and ultimate data, completes a pending skill switch, and, when slot
     * 5 changes type, releases the previous skill's animations and loads the new ones. Cost is
     * raised 10 per level above 1 unless it is 0, so type 3 at level 2 costs 60.
     */
    public final void refreshSkillSet() {
        if (auraSprite == null) {
            auraSprite = new Sprite();
            registry.register((short) 114, auraSprite);
            auraSprite.restart();
        }
        if (skillSwitchDelay > 0) {
            skillSwitchDelay--;
            if (skillSwitchDelay != 0) {
                return;
            }
            // The switch swaps slot 5 for the inventory entry of selectedSkill, which
            // cycleSelectedSkill only picks from owned ids.
            equipped[5].unequip();
            equipped[5] = getInventoryItem(selectedSkill);
            equipped[5].equip();
        }
        if (selectedSkill < 0 && equipped[5] != null) {
            selectedSkill = equipped[5].template.typeId;
        }
        if (GameState.hud.ultimateData == null) {
            GameState.hud.ultimateData = new ItemData();
            GameState.hud.ultimateData.load("role92.dat");
        }
        Buff skill;
        if ((skill = equipped[5]) == null) {
            activeSkillType = -1;
            return;
        }
        if (skill.template.typeId == activeSkillType) {
            return;
        }
        activeSkillType = skill.template.typeId;
        if (GameState.hud.animSet != null) {
            ObjectRegistry.getInstance().release(GameState.hud.animSet.getAnimation(1).animationId);
            GameState.hud.animSet = null;
        }
        if (GameState.hud.skillProjectile != null) {
            ObjectRegistry.getInstance().release(GameState.hud.skillProjectile.flyAnim.animationId);
            GameState.hud.skillProjectile = null;
            GameState.hud.secondProjectile = null;
            GameState.hud.thirdProjectile = null;
        }
        switch (skill.template.typeId) {
            case 0:
                skillMpCost = 20;
                GameState.hud.skillProjectile = new ItemData();
                GameState.hud.secondProjectile = new ItemData();
                GameState.hud.thirdProjectile = new ItemData();
                GameState.hud.skillProjectile.load("role103.dat");
                GameState.hud.secondProjectile.load("role104.dat");
                GameState.hud.thirdProjectile.load("role105.dat");
                break;
            case 1:
                skillMpCost = 30;
                GameState.hud.skillProjectile = new ItemData();
                GameState.hud.skillProjectile.load("role106.dat");
                break;
            case 2:
            case 7:
            case 8:
                skillMpCost = 0;
                break;
            case 3:
                skillMpCost = 50;
                GameState.hud.animSet = new AnimationSet();
                GameState.hud.animSet.typeId = 81; // its role number, as script op 3 sets it (Actor.saveState)
                GameState.hud.animSet.load("role81.dat");
                break;
            case 4:
                skillMpCost = 60;
                GameState.hud.animSet = null;
                break;
            case 5:
                skillMpCost = 30;
                GameState.hud.animSet = new AnimationSet();
                GameState.hud.animSet.typeId = 67; // its role number, as script op 3 sets it (Actor.saveState)
                GameState.hud.animSet.load("role67.dat");
                break;
            case 6:
                skillMpCost = 30;
                GameState.hud.skillProjectile = new ItemData();
                GameState.hud.skillProjectile.load("role107.dat");
                break;
            default:
                break;
        }
        if (skillMpCost != 0) {
            skillMpCost += (skill.level - 1) * 10;
        }
    }

    /**
     * Repeating the same walk does nothing; walkTicks resets only when walking begins from another
     * state.
     */
    private void startWalking(int walkDirection) {
        if (state == 1 && direction == walkDirection) {
            return;
        }
        if (state != 1) {
            walkTicks = 0;
        }
        state = 1;
        direction = walkDirection;
        restartAnimation();
    }

    public final void moveTo(int x, int y) {
        GameState.actorLayer.place(this, x, y);
    }

    /** Halts the hero where it stands (script op 101). */
    public final void stop() {
        running = false;
        finished = false;
        state = 2;
        restartAnimation();
    }

    public final void resetPosition() {
        GameState.actorLayer.place(this, posX, posY);
    }

    /**
     * The ailment is drawn even while disabled. The aura advances one frame per draw while any
     * boost or invincibility is on, and the potion effect plays once and then resets.
     */
    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        if (ailment != null) {
            ailment.renderEffect(graphics, this);
        }
        if (!enabled) {
            return;
        }
        if (auraSprite != null && (defenseBoost != 0 || attackBoost != 0 || speedBonus != 0 || invincible)) {
            auraSprite.posX = posX;
            auraSprite.posY = posY;
            auraSprite.draw(graphics, offsetX, offsetY);
            auraSprite.tick();
        }
        drawAt(graphics, offsetX, offsetY);
        if (showPotionEffect) {
            GameState.hud.potionEffect.posX = posX;
            GameState.hud.potionEffect.posY = posY;
            GameState.hud.potionEffect.drawAt(graphics, offsetX, offsetY);
            if (GameState.hud.potionEffect.isLastFrame()) {
                showPotionEffect = false;
                GameState.hud.potionEffect.resetAnimation();
                return;
            }
            GameState.hud.potionEffect.advanceFrame();
        }
    }

    /**
     * Searches owned skill ids 0 to 8, downward for KEY_NUM1 and upward for KEY_NUM7, wrapping at
     * the ends. For example, from 3 with ids 0 and 3 owned, going down visits 2 and 1 and lands on
     * 0. A new choice waits 10 ticks, or 1 for toggle types 2, 7 and 8.
     */
    private void cycleSelectedSkill(int keyCode) {
        if (this.selectedSkill < 0) {
            return;
        }
        short current = this.selectedSkill;
        if (keyCode == Canvas.KEY_NUM1) {
            short candidate = (short) (current > 0 ? current - 1 : 8);
            while (candidate >= 0 && getItemCount(candidate) == 0) {
                if (--candidate < 0) {
                    candidate = 8;
                }
            }
            if (this.selectedSkill == candidate) {
                return;
            }
            skillCooldown = 10;
            skillCooldownMax = 10;
            this.selectedSkill = candidate;
            skillSwitchDelay = 10;
            if (this.selectedSkill == 8 || this.selectedSkill == 7 || this.selectedSkill == 2) {
                skillSwitchDelay = 1;
            }
            return;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            short candidate = (short) (current < 8 ? current + 1 : 0);
            while (candidate <= 8 && getItemCount(candidate) == 0) {
                if (++candidate > 8) {
                    candidate = 0;
                }
            }
            if (this.selectedSkill == candidate) {
                return;
            }
            this.selectedSkill = candidate;
            skillSwitchDelay = 10;
            skillCooldown = 10;
            skillCooldownMax = 10;
            if (this.selectedSkill == 8 || this.selectedSkill == 7 || this.selectedSkill == 2) {
                skillSwitchDelay = 1;
            }
            return;
        }
    }

    /**
     * Only the fire keys are handled, and nothing happens while locked, while the HUD is restoring
     * facing or showing a menu, or while a script runs. In order it tries to talk to an actor
     * ahead, then to use a prop in reach, and otherwise queues an attack.
     */
    public final void handleKey(int keyCode) {
        if (locked) {
            return;
        }
        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                {
                    if (!GameState.hud.restoreFacing && !GameState.hud.menuActive) {
                        if (GameState.runningScript != null && !GameState.runningScript.isFinished()) {
                            break;
                        }
                        int size = world.actorsByLabel.size();
                        Hero player = GameState.player;
                        int facing = player.direction;
                        int playerX = player.posX;
                        int playerY = player.posY;
                        ScriptRunner talkScript = null;
                        for (int i = 0; i < size; i++) {
                            Actor monster;
                            if ((monster = world.actors[i]).enemy || !monster.enabled) {
                                continue;
                            }
                            int dx = monster.posX - playerX;
                            int dy = monster.posY - playerY;
                            // An actor counts as in front when it lies within a 16 px box on the
                            // facing side; for facing 0 that means dx in [-16,16) and dy in
                            // [-16,0].
                            if ((facing != 0 || dx < -16 || dx >= 16 || dy < -16 || dy > 0)
                                    && (facing != 1 || dx < -16 || dx >= 16 || dy > 16 || dy < 0)
                                    && (facing != 2 || dy < -16 || dy >= 16 || dx < -16 || dx > 0)
                                    && (facing != 3 || dy < -16 || dy >= 16 || dx > 16 || dx < 0)) {
                                continue;
                            }
                            ScriptRunner script;
                            if ((script = monster.getSlot(0)) != null) {
                                script.reset();
                                player.state = 2;
                                player.restartAnimation();
                                GameState.hud.talkPartner = monster;
                                GameState.hud.savedDirection = monster.direction;
                                // The partner is turned to face the hero: facing 0 sets 1, 1 sets
                                // 0, 2 sets 3 and 3 sets 2. Its old direction is saved so the HUD
                                // can restore it.
                                if (facing != 0 && facing != 2) {
                                    monster.direction = player.direction - 1;
                                } else {
                                    monster.direction = player.direction + 1;
                                }
                                monster.redraw();
                                talkScript = script;
                            }
                            // only the first monster in front is considered
                            break;
                        }
                        if (talkScript != null) {
                            GameState.hud.restoreFacing = true;
                            GameState.runningScript = talkScript;
                            GameState.hud.keyState.pressed = 0;
                            return;
                        }
                        SpriteEntity target = null;
                        findProp: {
                            Hero searcher;
                            if ((searcher = GameState.player) != null) {
                                int searchDirection = searcher.direction;
                                int searchX = searcher.posX;
                                int searchY = searcher.posY;
                                // A props qualifies when it is enabled, in state 2, has a script,
                                // and has bounds that intersect the box around the hero. It must
                                // also pass the direction and overlap tests below, and the first
                                // such prop in list order is used.
                                world.searchRect.set(searchX - 8, searchY - 8, searchX + 16, searchY + 8);
                                for (int i = 0; i < world.spriteCount; i++) {
                                    SpriteEntity prop = world.spriteList[i];
                                    if (prop.state == 2 && prop.enabled && prop.currentScript() != null) {
                                        prop.fillBounds(world.tempRect);
                                        if (!world.tempRect.isEmpty()) {
                                            world.tempRect.translate(prop.posX, prop.posY);
                                            if (world.tempRect.intersects(world.searchRect)) {
                                                if ((searchDirection != 0 || prop.posY > searchY)
                                                        && (searchDirection != 1 || prop.posY < searchY)
                                                        && (searchDirection != 2 || prop.posX > searchX)
                                                        && (searchDirection != 3 || prop.posX < searchX)) {
                                                    Rect bounds = world.tempRect;
                                                    Rect area = world.searchRect;
                                                    if ((!bounds.intersects(area) ? 0
                                                            : bounds.top < area.top ? bounds.bottom - area.top
                                                                    : area.bottom - bounds.top)
                                                            <= world.searchRect.getHeight()) {
                                                        continue;
                                                    }
                                                    if ((!bounds.intersects(area) ? 0
                                                            : bounds.left < area.left ? bounds.right - area.left
                                                                    : area.right - bounds.left)
                                                            <= area.right - area.left) {
                                                        continue;
                                                    }
                                                }
                                                searcher.state = 2;
                                                searcher.restartAnimation();
                                                target = prop;
                                                break findProp;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        ScriptRunner propScript;
                        if (target != null && (propScript = target.currentScript()) != null) {
                            GameState.hud.menuActive = true;
                            propScript.reset();
                            GameState.runningScript = propScript;
                            GameState.hud.activeMenu = target;
                            GameState.hud.keyState.pressed = 0;
                            return;
                        }
                        if (!attackQueued) {
                            attackQueued = true;
                        }
                        break;
                    }
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Ignored while invincible. The monster's hit effect moves to the hero once, and the monster's
     * own copy is cleared. A type 5 equipment effect reflects power% of the monster's attack onto
     * it, and an idle hero turns toward the attacker.
     */
    public final void onHitByMonster(Actor monster) {
        if (invincible) {
            return;
        }
        if (monster.hitEffect != null) {
            ailment = monster.hitEffect.copy();
            monster.hitEffect = null;
        }
        if (equipEffect != null) {
            Effect guard = equipEffect;
            if (guard.active) {
                switch (guard.type) {
                    case 5:
                        {
                            int reflected = monster.attack * guard.power / 100;
                            monster.hp -= reflected;
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        if (state != 0) {
            if (monster.direction != 0 && monster.direction != 2) {
                direction = monster.direction - 1;
            } else {
                direction = monster.direction + 1;
            }
        }
        int rawDamage = monster.getEffectiveAttack();
        int roll = GameState.randomRange(0, 100);
        // Dodge chance is dodge / 5 + 10 percent, so 50 dodge avoids 20 percent of hits.
        if (dodge / 5 + 10 > roll) {
            return;
        }
        // Damage is attack minus defense, varied by up to ±10 percent and then reduced by
        // damageReduction percent. Raw 300, defense 100, a roll of 25 and reduction 10 give 200 +
        // 10 = 210, then 189. Only a negative result becomes 1, so zero stays zero.
        int damage = rawDamage - defense;
        int varied = damage + damage * GameState.randomRange(-50, 50) / 500;
        int taken;
        if ((taken = varied - varied * damageReduction / 100) < 0) {
            taken = 1;
        }
        lastHp = hp;
        // low 24 bits carry the damage, the high bit marks a critical hit
        hp -= taken & 0xffffff;
        autoUseHealthPotion();
        // In save slot 2 without payment the hero cannot die from a hit; HP stops at 1.
        if (GameState.slot == 2 && !Platform.paymentEnabled && hp <= 0) {
            hp = 1;
        }
        if (hp <= 0) {
            die();
            return;
        }
        if (currentSkill != null) {
            currentSkill.stop();
            currentSkill = null;
        }
        // A hit stops any skill in use. Unless a skill, ultimate or transformation is active, the
        // hero staggers: state 5 if the monster was attacking, else state 4.
        if (!skillActive && !ultimateActive) {
            if (isTransformed()) {
                return;
            }
            GameState.hud.onFrameEvent(0);
            if (monster.attacking) {
                state = 5;
                restartAnimation();
                return;
            }
            state = 4;
            restartAnimation();
            return;
        }
    }

    /**
     * Below half of maxHp it uses one potion, reports it, and keeps lastHp from lagging behind the
     * healed value. It then repeats itself until HP reaches half or the potions run out.
     */
    private void autoUseHealthPotion() {
        if (hpPotion == null) {
            return;
        }
        if (hp >= maxHp >> 1) {
            return;
        }
        hpPotion.use();
        hpPotion.quantity--;
        if (lastHp < hp) {
            lastHp = hp;
        }
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("T\u1ef1 \u0111\u1ed9ng s\u1eed d\u1ee5ng");
        buffer.append(hpPotion.template.name);
        buffer.append("Kh\u00f4i ph\u1ee5c sinh m\u1ec7nh");
        GameState.hud.addMessage(buffer.toString().toCharArray());
        if (hpPotion.quantity == 0) {
            inventory.remove(hpPotion.getId());
            hpPotion = null;
            refreshPotions();
        }
        showPotionEffect = true;
        autoUseHealthPotion();
        GameState.hud.refresh();
        MissionManager.getInstance().onItemUsed();
    }

    /**
     * Picks the first owned stack in order of preference: id 9, then 11, for HP; id 10, then 12,
     * for MP; and id 17 for energy.
     */
    public final void refreshPotions() {
        hpPotion = null;
        mpPotion = null;
        energyPotion = null;
        short[] hpPotionIds = {9, 11};
        for (short id : hpPotionIds) {
            Buff item;
            if ((item = getInventoryItem(id)) != null) {
                hpPotion = item;
                break;
            }
        }
        short[] mpPotionIds = {10, 12};
        int length = hpPotionIds.length;
        for (int i = 0; i < length; i++) {
            Buff item;
            if ((item = getInventoryItem(mpPotionIds[i])) != null) {
                mpPotion = item;
                break;
            }
        }
        energyPotion = getInventoryItem((short) 17);
    }

    /**
     * Single-hit projectiles hit once, and the hit is marked used even when the hero is
     * invincible. The ailment applies only on the first hit and only if no active ailment is
     * present. Single-hit projectiles that don't start at screen center are moved onto the hero.
     * Damage and dodge work as for monster hits, and the stagger is always state 4.
     */
    public final void onHitBySkill(Npc projectile) {
        if (projectile.hasHit && !projectile.config.multiHit) {
            return;
        }
        boolean firstHit = !projectile.hasHit;
        projectile.hasHit = true;
        if (invincible) {
            return;
        }
        if (projectile.config.effect != null && firstHit) {
            if (GameState.player.ailment == null || !GameState.player.ailment.active) {
                GameState.player.ailment = projectile.config.effect.copy();
            }
            projectile.hasHit = true;
            if (!projectile.config.multiHit && !projectile.config.startsAtScreenCenter) {
                GameState.topLayer.place(projectile, GameState.player.posX, GameState.player.posY);
            }
        }
        if (state != 0) {
            if (projectile.direction != 0 && projectile.direction != 2) {
                direction = projectile.direction - 1;
            } else {
                direction = projectile.direction + 1;
            }
        }
        int rawDamage = projectile.attack;
        int roll = GameState.randomRange(0, 100);
        if (dodge / 5 + 10 > roll) {
            return;
        }
        int variation = GameState.randomRange(-50, 50);
        int damage = rawDamage - defense;
        int varied = damage + damage * variation / 500;
        int taken;
        if ((taken = varied - varied * damageReduction / 100) < 0) {
            taken = 1;
        }
        lastHp = hp;
        hp -= taken & 0xffffff;
        autoUseHealthPotion();
        if (GameState.slot == 2 && !Platform.paymentEnabled && hp <= 0) {
            hp = 1;
        }
        if (hp <= 0) {
            die();
            return;
        }
        if (currentSkill != null) {
            currentSkill.stop();
            currentSkill = null;
        }
        if (!skillActive && !ultimateActive) {
            if (isTransformed()) {
                return;
            }
            GameState.hud.onFrameEvent(0);
            state = 4;
            restartAnimation();
            return;
        }
    }

    /**
     * A revive script is used at most once and keeps the hero at 1 HP. Otherwise death fires once,
     * until a tick with HP above zero clears dead: it ends any script, unlocks input and shows the
     * options dialog with pending action 109.
     */
    private void die() {
        if (reviveScript != null) {
            hp = 1;
            reviveScript.reset();
            GameState.runningScript = reviveScript;
            reviveScript = null;
            GameState.runningScript.run();
            return;
        }
        if (dead) {
            return;
        }
        hp = 0;
        dead = true;
        if (GameState.runningScript != null) {
            GameState.runningScript.jumpToEnd();
        }
        GameState.hud.inputLocked = false;
        GameState.runningScript = null;
        GameState.hud.callback = null;
        GameState.hud.dialogBox.pendingAction = 109;
        GameState.hud.dialogBox.showOptions(TextTable.getInstance().getChars((short) 132));
    }

    /**
     * Also re-enables the hero and ends any ailment through its deactivate call, so the effect's
     * changes are undone.
     */
    public final void setInvincible() {
        invincible = true;
        invincibleStart = GameCanvas.frameTicks;
        invincibleDuration = 80;
        GameState.player.enabled = true;
        if (GameState.player.ailment != null) {
            GameState.player.ailment.deactivate(GameState.player);
            GameState.player.ailment = null;
        }
    }

    /**
     * Non-stackable items are stored under their id, and an entry with the same id is replaced;
     * kind 6 and kinds 1 to 5 bump their counter stats. For a stackable id already owned, the
     * existing stack gains one and the passed object is not kept.
     */
    private void addItemStack(Buff item) {
        if (!item.isStackable()) {
            inventory.put(item.getId(), item);
            if (item.template.kind == 6) {
                GameState.addStat("\u0110\u1ea1t \u0111\u01b0\u1ee3c th\u1ebb v\u00f5 t\u01b0\u1edbng", 1);
            }
            if (item.template.kind > 0 && item.template.kind <= 5) {
                GameState.addStat("\u0110\u1ea1t \u0111\u01b0\u1ee3c trang b\u1ecb", 1);
            }
            return;
        }
        Buff existing;
        if ((existing = (Buff) inventory.get(item.getId())) != null) {
            existing.quantity++;
            return;
        }
        inventory.put(item.getId(), item);
        refreshPotions();
    }

    public final void addItem(short id) {
        addItemCount(id, 1);
    }

    /**
     * Unknown ids are ignored. Stackable kinds add count to the stack, creating it if needed.
     * Non-stackable kinds keep one entry per id, ignore count, do nothing when already owned, and
     * bump collection stats by kind and quality (quality ≥ 4 for the rare ones).
     */
    public final void addItemCount(short id, int count) {
        Item item;
        if ((item = GameState.getItem(id)) == null) {
            return;
        }
        Buff owned = (Buff) inventory.get(id);
        if (Buff.isStackableKind(item.kind)) {
            if (owned == null) {
                Buff stack;
                (stack = new Buff(id)).quantity = count;
                inventory.put(id, stack);
                refreshPotions();
                return;
            }
            owned.quantity += count;
            return;
        }
        if (owned != null) {
            return;
        }
        if (item.kind == 6) {
            GameState.addStat("\u0110\u1ea1t \u0111\u01b0\u1ee3c th\u1ebb v\u00f5 t\u01b0\u1edbng", 1);
        }
        if (item.kind == 1 && item.quality >= 4) {
            GameState.addStat("V\u0169 kh\u00ed tuy\u1ec7t ph\u1ea9m", 1);
        }
        if (item.kind > 0 && item.kind <= 5) {
            GameState.addStat("\u0110\u1ea1t \u0111\u01b0\u1ee3c trang b\u1ecb", 1);
        }
        if (item.kind > 1 && item.kind <= 5 && item.quality >= 4) {
            GameState.addStat("Trang b\u1ecb tuy\u1ec7t ph\u1ea9m", 1);
        }
        inventory.put(id, new Buff(item));
    }

    /**
     * The first slot holding the same type decides the result: it is true when that item has no
     * levels, or its level is at least minLevel.
     */
    public final boolean hasEquipped(Item item, int minLevel) {
        if (item == null) {
            return false;
        }
        int length = equipped.length;
        for (int i = 0; i < length; i++) {
            Buff equippedItem;
            if ((equippedItem = equipped[i]) != null && equippedItem.template.typeId == item.typeId) {
                boolean leveled;
                if ((leveled = equippedItem.hasLevels()) && equippedItem.level >= minLevel) {
                    return true;
                }
                if (!leveled) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public final Buff getInventoryItem(short id) {
        return (Buff) inventory.get(id);
    }

    public final int getItemCount(short id) {
        Buff item;
        if ((item = (Buff) inventory.get(id)) == null) {
            return 0;
        }
        return item.quantity;
    }

    /**
     * Stackable items lose count and are removed at zero or below. Non-stackable items ignore
     * count: they are unequipped from slot kind-1 if worn there, their collection stats drop by
     * one, and they are removed.
     */
    public final void removeItemCount(short id, int count) {
        Buff item;
        if ((item = (Buff) inventory.get(id)) == null) {
            return;
        }
        if (item.isStackable()) {
            item.quantity -= count;
            if (item.quantity <= 0) {
                inventory.remove(id);
                refreshPotions();
            }
            return;
        }
        if (item.template.isEquipment() && equipped[item.template.kind - 1] != null
                && equipped[item.template.kind - 1].template.typeId == id) {
            equipped[item.template.kind - 1].unequip();
            equipped[item.template.kind - 1] = null;
        }
        if (item.template.kind == 6) {
            GameState.setStat("\u0110\u1ea1t \u0111\u01b0\u1ee3c th\u1ebb v\u00f5 t\u01b0\u1edbng",
                    GameState.getStat("\u0110\u1ea1t \u0111\u01b0\u1ee3c th\u1ebb v\u00f5 t\u01b0\u1edbng") - 1);
        }
        if (item.template.kind > 0 && item.template.kind <= 5) {
            GameState.setStat("\u0110\u1ea1t \u0111\u01b0\u1ee3c trang b\u1ecb",
                    GameState.getStat("\u0110\u1ea1t \u0111\u01b0\u1ee3c trang b\u1ecb") - 1);
        }
        inventory.remove(id);
    }

    /**
     * Form 2 adds 300 plus 100 per slot-5 level above 1, and combo step 3 doubles the damage. Crit
     * chance is critRate / 5 + 10 percent. For example, attack 200 at level 2 transformed is 600,
     * or 1200 on step 3, and 40 crit gives an 18 percent chance.
     */
    public final int getAttackPower() {
        int damage = attack;
        if (form == 2) {
            damage += 300 + (equipped[5].level - 1) * 100;
        }
        if (frameIndex == 3) {
            damage <<= 1;
        }
        // the high bit marks a critical hit
        if (GameState.randomRange(0, 100) < critRate / 5 + 10) {
            damage |= 0x80000000;
        }
        return damage;
    }

    public final void removeItem(short id) {
        removeItemCount(id, 1);
    }

    /**
     * Collects kind 8 items in inventory order into an array sized exactly to the count.
     */
    public final Buff[] getGems() {
        Buff[] found = new Buff[inventory.size()];
        int count = 0;
        int size = inventory.size();
        for (int i = 0; i < size; i++) {
            Buff item;
            if ((item = (Buff) inventory.valueAt(i)).template.kind == 8) {
                found[count] = item;
                count++;
            }
        }
        Buff[] result = new Buff[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    /**
     * Only form 1 blocks action.
     */
    public final boolean canAct() {
        if (form != 1) {
            return true;
        }
        return false;
    }
}
