/*
 * Models one map actor on top of Mover. Each frame updateLogic runs its rule-driven AI, its
 * movement and patrol-area limit, and draw renders the actor with its summon, hit HP-bar
 * animation, effect sprite, marker icon and ailment overlay. The hit handlers onHit, onHitByHero
 * and onHitByProjectile turn a packed attack value into damage and switch the actor to the hurt
 * state 4 or the dying state 7. When the dying animation ends, onAnimationEnd sets the death-done
 * flag bit, and the next updateLogic hands out kill counters, experience, money, item drops and
 * the death script. Stats come from the shared statTable through loadStats, and saveState and
 * loadState read and write the same field order.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor extends Mover {

    int level;
    /**
     * Kept apart from Mover.state; only isState and setState read or change it.
     */
    private int state3 = 1;
    public int moveSpeed;
    int stateA;
    int stateB;
    /**
     * Script slot 3; setSlot, getSlot and the save format reach it by that index.
     */
    ScriptRunner slot3;
    ScriptRunner target;
    /**
     * Script slot 0, stored and saved with the actor.
     */
    private ScriptRunner talkScript;
    /**
     * Script slot 1; updateLogic resets and runs it after a kill has been processed.
     */
    private ScriptRunner deathScript;
    /**
     * Script slot 2; assigning it through setSlot also records the home position.
     */
    private ScriptRunner slot2;

    /**
     * Registered under id 102 with sequence 6 in the constructor; while showingHpBar is set, draw
     * plays it once and hides the actor's body, and logic and hits are ignored.
     */
    private Sprite hpBar = new Sprite();
    boolean showingHpBar;
    boolean intendedDirty;
    AnimationSet template;

    /**
     * Set the first time the AI runs; a boss's clear time in seconds is measured from it.
     */
    private long spawnTime;
    boolean enemy;
    /**
     * Range 0 to 100, kept in step with hp by updateHpPercent.
     */
    int hpPercent = 100;
    /**
     * Frame tick count at the moment the current rule began.
     */
    long stepStartTime;
    /* home position: x in the high 16 bits, y in the low 16 bits */
    int homePosition;
    boolean attacking;
    /**
     * Index into template.rules of the rule in progress, and the position of its current action in
     * that rule's actions.
     */
    int ruleIndex;
    int stepIndex;
    /**
     * When set, all three hit handlers return before any damage is done.
     */
    boolean invulnerable;
    /**
     * getEffectiveAttack reads these; finishing a rule action sets currentAction back to -1.
     */
    int currentAction;
    int actionValue;
    /**
     * Stops a surviving hit from switching the actor into a hurt state.
     */
    boolean stunned;
    /**
     * Drawn at the actor's position in place of its own attack box; summonFrames drops by one for
     * each draw.
     */
    Sprite summon;
    int summonFrames;
    /**
     * Applied on each logic tick while hp is positive; a type 3 ailment replaces the actor's body
     * when drawing.
     */
    Effect ailment;
    /**
     * Effect copied onto actors this one hits, when the effect allows it.
     */
    Effect hitEffect;
    /**
     * Experience the player gets on a kill, set by loadStats.
     */
    private int killExp;
    /**
     * Half of it is subtracted from each incoming hit's power.
     */
    private int defense;
    /**
     * Bits: 0 target mark, 1 start mark, 2 confused, 4 death done, 5 rooted, 6 silenced, 7 killed.
     * The clear masks are 8 bits wide, so clearing any bit also clears everything above bit 7.
     */
    private int flags;
    public static int levelCount;
    public static int statStride;
    /**
     * Rows of statStride ints; loadStats reads offsets 0 to 9 of a row, so a row needs at least
     * ten entries.
     */
    public static int[] statTable;
    /**
     * Created only for templates with an effect; drawn 35 pixels above the actor.
     */
    private Sprite effectSprite;
    /**
     * Image 359, a strip of five icons of equal width.
     */
    private Image markerIcons;

    /**
     * -1 means no target; saved and restored as a short.
     */
    int targetId = -1;
    /**
     * Static scratch rectangle shared by every actor, so its contents only hold within a single
     * call.
     */
    private static Rect tmpRect = new Rect();
    /**
     * Result of the last hit taken; each hit handler sets it afresh.
     */
    boolean critical;

    /**
     * Zeroes hp and the displayed percentage directly, without entering the dying state 7 or
     * changing the killed flag.
     */
    public final void resetHealth(int snapshot) {
        hp = 0;
        hpPercent = 0;
    }

    /**
     * Recomputes the HP percentage shown over the actor.
     */
    private void updateHpPercent() {
        // Overkill leaves hp negative, which would give a negative percentage, so it is clamped to
        // 0.
        if (hp < 0) {
            hpPercent = 0;
            return;
        }
        // Integer division truncates: hp 37 of maxHp 120 gives 3700 / 120 = 30. maxHp must not be
        // zero here.
        hpPercent = hp * 100 / maxHp;
    }

    /**
     * Stores a script in slot 0 (talk), 1 (death), 2 or 3; any other index is ignored.
     */
    public final void setSlot(ScriptRunner slot, int index) {
        switch (index) {
            case 0:
                talkScript = slot;
                break;
            case 1:
                deathScript = slot;
                break;
            case 2:
                slot2 = slot;
                // Remember the current position as the home position.
                homePosition = posX << 16 | posY & 0xFFFF;
                break;
            case 3:
                slot3 = slot;
                break;
            default:
        }
    }

    /**
     * Mirror of setSlot; returns null both for an empty slot and for an index outside 0 to 3.
     */
    public final ScriptRunner getSlot(int index) {
        switch (index) {
            case 0:
                return talkScript;
            case 1:
                return deathScript;
            case 2:
                return slot2;
            case 3:
                return slot3;
            default:
                return null;
        }
    }

    /**
     * Sets the home position the actor returns to on respawn.
     */
    public final void setHomePosition(int x, int y) {
        // Packing example: x 300 and y 200 give 300 << 16 | 200 = 0x012C00C8. y is masked to 16
        // bits so a negative y cannot spill into x, and respawn unpacks both halves as unsigned
        // values.
        homePosition = x << 16 | y & 0xFFFF;
    }

    public final void setLocation(int x, int y) {
        // The layer holding the actor is chosen by template.onTopLayer; placeAt, onStop, respawn
        // and onDeath make the same choice.
        if (template.onTopLayer) {
            GameState.topLayer.place(this, x, y);
        } else {
            GameState.actorLayer.place(this, x, y);
        }
    }

    public final void onPrepare() {
        // State 0 keeps the current animation; any other state takes the template's animation for
        // that state.
        if (state != 0) {
            animation = template.getAnimation(state);
        }
    }

    public final void fillAttackBox(Rect r) {
        // While a summon is active, its current frame supplies the attack box instead of the
        // actor's own.
        if (summon != null) {
            summon.frameSet.getAttackBox(summon.sequenceId, summon.frameNum, r);
        } else {
            frameSet.getAttackBox(sequenceId, frameNum, r);
        }
    }

    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        // The summon is drawn and advanced even when the actor is locked or disabled, and its
        // attack box is copied into scratchRect every frame.
        if (summon != null) {
            summon.posX = posX;
            summon.posY = posY;
            summon.draw(graphics, offsetX, offsetY);
            summon.advanceFrame();
            summonFrames--;
            fillAttackBox(scratchRect);
        }

        if (locked) {
            return;
        }

        if (!enabled) {
            return;
        }

        // While the HP bar plays, only the bar is drawn; on its last frame the flag clears and the
        // actor draws normally in the same call.
        if (showingHpBar) {
            hpBar.posX = posX;
            hpBar.posY = posY;
            hpBar.drawAt(graphics, offsetX, offsetY);
            if (hpBar.isLastFrame()) {
                showingHpBar = false;
                hpBar.resetAnimation();
            } else {
                hpBar.advanceFrame();
                return;
            }
        }

        // A type 3 ailment draws the actor itself, so the body, icon and overlay are skipped.
        if (ailment != null && ailment.type == 3) {
            ailment.renderEffect(graphics, this);
            return;
        }

        if (effectSprite != null) {
            fillBounds(tmpRect);
            effectSprite.posX = posX;
            effectSprite.posY = posY - 35;
            // Sequence 0 when the actor faces direction 2, sequence 1 for any other direction.
            effectSprite.sequenceId = (short) ((direction != 2) ? 1 : 0);
            effectSprite.draw(graphics, offsetX, offsetY);
            effectSprite.advanceFrame();
        }

        drawAt(graphics, offsetX, offsetY);

        if (!enemy) {
            // Five icons share the strip: a 100-pixel-wide image gives 20-pixel icons, icon k
            // starting at k * 20.
            int iconWidth = markerIcons.getWidth() / 5;
            int iconHeight = markerIcons.getHeight();
            // The map's viewRect is overwritten with this actor's bounds; its height lifts the
            // icon above the actor, centred on posX.
            Rect bounds = GameMap2.getInstance().viewRect;
            fillBounds(bounds);
            int x = posX - offsetX;
            int y = posY - offsetY;
            // Only one icon is drawn, by priority: flag bit 0 uses icon 1, bit 2 icon 2, bit 1
            // icon 0, then a non-zero template rank icon 4, then elite icon 3.
            if ((flags & 1) == 1) {
                DrawUtil.drawClipped(graphics, markerIcons, x - (iconWidth >> 1), y - bounds.getHeight() - iconHeight, iconWidth, 0, iconWidth, iconHeight);
            } else if ((flags >> 2 & 1) == 1) {
                DrawUtil.drawClipped(
                        graphics, markerIcons, x - (iconWidth >> 1), y - bounds.getHeight() - iconHeight, iconWidth * 2, 0, iconWidth, iconHeight);
            } else if ((flags >> 1 & 1) == 1) {
                DrawUtil.drawClipped(graphics, markerIcons, x - (iconWidth >> 1), y - bounds.getHeight() - iconHeight, 0, 0, iconWidth, iconHeight);
            } else if (template.rank != 0) {
                DrawUtil.drawClipped(
                        graphics, markerIcons, x - (iconWidth >> 1), y - bounds.getHeight() - iconHeight, iconWidth * 4, 0, iconWidth, iconHeight);
            } else if (template.elite) {
                DrawUtil.drawClipped(
                        graphics, markerIcons, x - (iconWidth >> 1), y - bounds.getHeight() - iconHeight, iconWidth * 3, 0, iconWidth, iconHeight);
            }
        }

        // Other ailments are drawn over the finished body.
        if (ailment != null) {
            ailment.renderEffect(graphics, this);
        }
    }

    /** Drops the status effect on the actor before a script hides or removes it. */
    public final void removeStats() {
        ailment = null;
        frozen = false;
    }

    /**
     * Restores full health and puts the actor back at its home position.
     */
    public final void respawn() {
        ailment = null;
        frozen = false;
        state = 2;
        hp = maxHp;
        updateHpPercent();
        // Both halves are read as unsigned 16-bit values, so the respawn point comes back exactly
        // as it was packed.
        posX = homePosition >> 16 & 0xFFFF;
        posY = homePosition & 0xFFFF;
        // Clearing death-done and killed lets updateLogic treat the actor as alive again; it is
        // then re-inserted into the layer that onDeath removes it from.
        setDeathDone(false);
        setKilled(false);
        restartAnimation();
        if (template.onTopLayer) {
            GameState.topLayer.insertSprite(this);
        } else {
            GameState.actorLayer.insertSprite(this);
        }
    }

    public final void updateCarrier() {
        // A carrier is only looked up when riding is enabled, none is held and the actor is idle
        // in state 2; an existing carrier is kept until riding is turned off.
        if (GameMap2.ridingEnabled && carrier == null && state == 2) {
            carrier = GameMap2.getInstance().findCarrier(this);
            return;
        }
        if (!GameMap2.ridingEnabled) {
            carrier = null;
        }
    }

    public final void updateLogic() {
        // Disabled actors, those with a pending next frame set and those showing the HP bar get no
        // logic this frame.
        if (!enabled) {
            return;
        }

        if (next != null) {
            return;
        }

        if (showingHpBar) {
            return;
        }

        // Death animation has finished: record the kill, hand out rewards and run the death script.
        if ((flags >> 4 & 1) == 1) {
            // Rewards wait while another script is still running, so the death script never
            // replaces a running one.
            if (GameState.runningScript != null && !GameState.runningScript.isFinished()) {
                return;
            }

            // Named kill counters by template type; each type falls in at most one group, and the
            // general kill counter below is added for every kill.
            if (template.typeId == 2 || template.typeId == 3 || template.typeId == 7 || template.typeId == 77 || template.typeId == 75 || template.typeId == 76
                    || template.typeId == 80 || template.typeId == 50) {
                GameState.addStat("Tiêu diệt bộ binh", 1);
            }
            if (template.typeId == 10 || template.typeId == 79) {
                GameState.addStat("Tiêu diệt kỵ binh", 1);
            }
            if (template.typeId == 4 || template.typeId == 78 || template.typeId == 74) {
                GameState.addStat("Tiêu diệt cung tiễn", 1);
            }
            if (template.typeId == 28 || template.typeId == 29) {
                GameState.addStat("Đập bình rượu", 1);
            }
            if (template.typeId >= 24 && template.typeId <= 27) {
                GameState.addStat("Đập thùng gỗ", 1);
            }
            GameState.hud.targetLocked = false;
            GameState.addStat("Tiêu diệt kẻ địch", 1);
            setKilled(true);
            // Boss kills record the boss position, notify the map and HUD and update the best
            // clear time.
            if (template.isBoss) {
                GameState.setStat("BOSSX", posX);
                GameState.setStat("BOSSY", posY);
                GameMap2.getInstance().onBossDefeated();
                GameState.hud.onBossKilled();
                PlayerProgress progress = PlayerProgress.getInstance();
                // The millisecond difference is cast first and then divided: 95400 ms gives 95
                // seconds.
                int elapsed = (int) (System.currentTimeMillis() - spawnTime) / 1000;
                // Keep the best (shortest) clear time per boss type.
                switch (template.typeId) {
                    case 30:
                        // A stored 0 means no record yet; otherwise a record is only replaced by
                        // an equal or shorter time: stored 120 and elapsed 95 overwrites, elapsed
                        // 130 keeps 120.
                        if (progress.truongGiacTime != 0 && progress.truongGiacTime < elapsed) {
                            break;
                        }
                        progress.truongGiacTime = elapsed;
                        break;
                    // Type 31 has no body of its own and falls into case 38, sharing that record.
                    case 31:

                    case 38:
                        if (progress.laBoTime != 0 && progress.laBoTime < elapsed) {
                            break;
                        }
                        progress.laBoTime = elapsed;
                        break;
                    case 32:
                        if (progress.dongTracTime != 0 && progress.dongTracTime < elapsed) {
                            break;
                        }
                        progress.dongTracTime = elapsed;
                        break;
                    case 33:
                        if (progress.dienViTime != 0 && progress.dienViTime < elapsed) {
                            break;
                        }
                        progress.dienViTime = elapsed;
                        break;
                    case 34:
                        if (progress.vienThieuTime != 0 && progress.vienThieuTime < elapsed) {
                            break;
                        }
                        progress.vienThieuTime = elapsed;
                        break;
                    case 35:
                        if (progress.haHauDonTime != 0 && progress.haHauDonTime < elapsed) {
                            break;
                        }
                        progress.haHauDonTime = elapsed;
                        break;
                    case 36:
                        if (progress.huaTruTime != 0 && progress.huaTruTime < elapsed) {
                            break;
                        }
                        progress.huaTruTime = elapsed;
                        break;
                    case 37:
                        if (progress.truongHopTime != 0 && progress.truongHopTime < elapsed) {
                            break;
                        }
                        progress.truongHopTime = elapsed;
                        break;
                }
            }

            // Map 0 gives no experience, money or items.
            if (GameState.map.mapId != 0) {
                Hero player = GameState.player;
                int reward = killExp;
                // Fast mode triples the experience before the level check.
                if (Platform.fastMode) {
                    reward *= 3;
                }
                // A player ten or more levels above the actor gets one fifth: a reward of 250
                // becomes 50.
                if (player.getLevel() - level >= 10) {
                    player.addExp(reward / 5);
                } else {
                    player.addExp(reward);
                }

                // Money is expReward plus 1 percent, dropped as item 1400 for each full 400 above
                // and one item 1000 plus the rest: 1010 becomes 1020, giving two 1400 drops and
                // one 1220 drop.
                int money = template.expReward;
                int amount;
                for (amount = money + money / 100; amount > 400; amount -= 400) {
                    GameState.map.addDrop((short) 1400, posX, posY, 48, 160);
                }
                if (amount > 0) {
                    GameState.map.addDrop((short) (1000 + amount), posX, posY, 48, 160);
                }
                if (template.hasEffect) {
                    GameState.hud.killCount++;
                }

                // With a boss chest no items drop; the player's drop point is set to the boss
                // position instead.
                if (template.isBoss && GameState.hud.bossChest) {
                    GameState.player.dropX = posX;
                    GameState.player.dropY = posY;
                } else {
                    // dropEntries holds triples; only the item id at offset 0 and the chance at
                    // offset 2 are read.
                    int length = template.dropEntries.length;
                    for (int i = 0; i < length; i += 3) {
                        int roll = GameState.randomRange(0, 100);
                        // dropLuck percent shrinks the roll: roll 60 with luck 25 gives 60 - 15 =
                        // 45, which drops the item if its chance is at least 45.
                        int adjusted = roll - roll * GameState.player.dropLuck / 100;
                        if (adjusted <= template.dropEntries[i + 2]) {
                            short itemId = template.dropEntries[i];
                            Item item = GameState.getItem(template.dropEntries[i]);
                            GameState.map.addDrop(itemId, posX, posY, item.imageX, item.imageY);
                        }
                    }
                }
            }

            // The death script starts at once; if one run does not finish it, it becomes the
            // running script, which also holds back other actors' rewards through the check above.
            if (deathScript != null) {
                deathScript.reset();
                deathScript.run();
                if (!deathScript.isFinished()) {
                    GameState.runningScript = deathScript;
                }
            }

            return;
        }

        // Finished ailments of type 2 or 3 are dropped; other types stay until replaced.
        if (ailment != null && !ailment.active && (ailment.type == 2 || ailment.type == 3)) {
            ailment = null;
        }

        updateCarrier();

        if (hp > 0 && ailment != null) {
            ailment.applyEffect(this);
        }

        // A frozen actor gets neither AI nor movement this frame.
        if (frozen) {
            return;
        }

        // Enemies run AI once the HUD has a non-zero lastSaveTime and is not paused, unless in
        // state 3, 5 or 7; non-bosses also pause in hurt state 4, so bosses keep acting while
        // hurt. Non-enemies run AI only when their template does not block the path.
        if (!template.isBoss && GameState.hud.lastSaveTime != 0 && !GameState.hud.paused && state != 4 && state != 7 && state != 3 && state != 5
                && enemy
                || template.isBoss && GameState.hud.lastSaveTime != 0 && !GameState.hud.paused && state != 7 && state != 3 && state != 5 && enemy
                || !enemy && !template.blocksPath) {
            if (spawnTime == 0) {
                spawnTime = System.currentTimeMillis();
            }

            AnimationSet anim = template;
            aiStep:
            if (anim.rules != null) {
                // Continue the running attack; a new one is only chosen once it is over.
                if (attacking) {
                    // When an action completes, the next action of the same rule begins; after the
                    // last one, attacking clears and the loop below may pick a new rule in the
                    // same frame.
                    if (anim.rules[ruleIndex].isFinished(this)) {
                        anim.rules[ruleIndex].finish(this);
                        currentAction = -1;
                        stepIndex++;
                        if (stepIndex < anim.rules[ruleIndex].actions.length) {
                            anim.rules[ruleIndex].begin(this);
                            break aiStep;
                        }
                        attacking = false;
                    } else {
                        anim.rules[ruleIndex].step(this);
                        break aiStep;
                    }
                }

                for (int i = 0, frameCount = anim.rules.length; i < frameCount; i++) {
                    // Bosses and type 62 skip rules still cooling down.
                    if ((anim.isBoss || anim.typeId == 62) && Frame.isCoolingDown(this, i)) {
                        continue;
                    }
                    // Cleared before each check so that only the rule just started can leave a
                    // value; a non-zero value then starts that rule's cooldown, timed from
                    // lastSaveTime.
                    Frame.pendingCooldown = 0;
                    if (anim.rules[i].check(this)) {
                        attacking = true;
                        ruleIndex = i;
                        stepIndex = 0;
                        stepStartTime = GameCanvas.frameTicks;
                        anim.rules[i].begin(this);

                        if (Frame.pendingCooldown != 0) {
                            Frame.startCooldown(this, i, (int) (GameCanvas.frameTicks - GameState.hud.lastSaveTime), Frame.pendingCooldown);
                        }
                        break;
                    }
                }
            }
        }

        // An actor following a path or a finished sequence only applies its animation and
        // advances, with no free movement.
        if (running) {
            animation.apply(this);
            stepPath(template.onTopLayer);
            return;
        }

        if (finished) {
            animation.apply(this);
            advance();
            return;
        }

        animation.apply(this);

        // Without speed or a carrier there is no step to take.
        if (speed == 0 && !hasCarrier()) {
            return;
        }

        // Computes nextX and nextY one step of speed in the facing direction; blocked actors keep
        // their position.
        applyOffset(this, direction, speed);
        if (blocked) {
            nextX = posX;
            nextY = posY;
        }

        // Stay inside the template's patrol area, if it has one.
        if (posX != nextX || posY != nextY) {
            // An all-zero area means no limit; otherwise the step must land strictly inside. With
            // areaX 100 and width 50, nextX must be 101 to 149, and a step to the edge is
            // cancelled and the actor goes idle.
            if (template.areaX != 0 || template.areaY != 0 || template.areaWidth != 0 || template.areaHeight != 0) {
                if (nextX <= template.areaX || nextX >= template.areaX + template.areaWidth || nextY <= template.areaY || nextY >= template.areaY + template.areaHeight) {
                    nextX = posX;
                    nextY = posY;
                    state = 2;
                    restartAnimation();
                }
            }
        }

        // canPass templates are placed straight through their layer without the map collision
        // check; others move through the map's moveEntity, which gets both the old and new
        // position.
        if (template.canPass || GameMap2.getInstance().canMoveTo(this, nextX, nextY)) {
            if (template.canPass) {
                if (template.onTopLayer) {
                    GameState.topLayer.place(this, nextX, nextY);
                } else {
                    GameState.actorLayer.place(this, nextX, nextY);
                }
            } else {
                GameState.map.moveEntity(this, direction, posX, posY, nextX, nextY, template.onTopLayer);
            }
        }
    }

    /**
     * Bit 7; set once rewards have been handed out, cleared by respawn.
     */
    private void setKilled(boolean killed) {
        if (killed) {
            flags |= 0x80;
        } else {
            flags &= 0x7F;
        }
    }

    /**
     * Reads bit 7 of flags.
     */
    public final boolean isKilled() {
        if ((flags >> 7 & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Bit 6 of flags.
     */
    public final void setSilenced(boolean silenced) {
        if (silenced) {
            flags |= 0x40;
        } else {
            flags &= 0xBF;
        }
    }

    public final boolean isSilenced() {
        if ((flags >> 6 & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Bit 5 of flags; new actors start rooted and the bit is saved with the actor.
     */
    public final void setRooted(boolean rooted) {
        if (rooted) {
            flags |= 0x20;
        } else {
            flags &= 0xDF;
        }
    }

    public final boolean isRooted() {
        if ((flags >> 5 & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Bit 4; onAnimationEnd sets it when the dying animation ends, and updateLogic then processes
     * the kill.
     */
    final void setDeathDone(boolean done) {
        if (done) {
            flags |= 0x10;
        } else {
            flags &= 0xEF;
        }
    }

    /**
     * Bit 0; selects marker icon 1, the highest-priority icon in draw.
     */
    public final void setTargetMark(boolean marked) {
        if (marked) {
            flags |= 0x1;
        } else {
            flags &= 0xFE;
        }
    }

    /**
     * Bit 1; selects marker icon 0 in draw.
     */
    public final void setStartMark(boolean marked) {
        if (marked) {
            flags |= 0x2;
        } else {
            flags &= 0xFD;
        }
    }

    /**
     * Bit 2; selects marker icon 2 in draw.
     */
    public final void setConfused(boolean confused) {
        if (confused) {
            flags |= 0x4;
        } else {
            flags &= 0xFB;
        }
    }

    public Actor() {
        // A template must be set through setTemplate or loadState before logic or drawing, since
        // both read it without a null check.
        markerIcons = ImageCache.getInstance().loadImage((short) 359);
        ObjectRegistry.getInstance().register((short) 102, hpBar);
        hpBar.sequenceId = 6;
        hpBar.restart();
        setRooted(true);
    }

    /**
     * Advances the animation and plays the sound bound to a newly reached frame.
     */
    public final void update() {
        byte oldFrame = frameNum;
        tick();
        int triggerId;
        // Only a change of frame triggers; a non-negative event id from the animation goes to the
        // HUD, a negative one means no event.
        if (frameNum != oldFrame && (triggerId = animation.frameEvent(frameIndex, frameNum)) >= 0) {
            GameState.hud.onFrameEvent(triggerId);
        }
    }

    final void onHitByProjectile(Npc source) {
        // Hit from a projectile; it is ignored while invulnerable, while the HP bar shows, while
        // dying in state 7, or when the packed attack is zero.
        if (invulnerable) {
            return;
        }

        if (showingHpBar) {
            return;
        }

        if (state == 7) {
            return;
        }

        int packedHit = source.attack;
        if (packedHit == 0) {
            return;
        }

        // The projectile's effect replaces any current ailment when it can trigger on this actor.
        if (source.config.effect != null && source.config.effect.canTrigger(this)) {
            ailment = source.config.effect.copy();
        }
        GameState.hud.onHitLanded();

        critical = false;

        // Bit 31 of the packed hit marks a critical hit; the low 24 bits carry the power.
        if ((packedHit >> 31 & 1) == 1) {
            critical = true;
        }

        // Damage is power minus half the defense, then varied by up to 10 percent: power 200 and
        // defense 60 give 170, and a roll of 30 adds 170 * 30 / 500 = 10 for 180.
        int damage = (packedHit & 0xFFFFFF) - (defense >> 1);
        int variance = damage * GameState.randomRange(-50, 50) / 500;
        damage += variance;
        // A negative result becomes 1; a result of exactly 0 stays 0.
        if (damage < 0) {
            damage = 1;
        }

        if (critical) {
            damage <<= 1;
            GameState.hud.showDamage(this, damage, true);
            GameState.hud.shake();
            GameState.hud.flash();
        } else {
            GameState.hud.showDamage(this, damage, false);
        }

        PlayerProgress.getInstance().recordDamage(damage);
        hp -= damage;
        updateHpPercent();
        // Without a dying animation for state 7 the actor stays at 1 hp and cannot be killed by
        // hits.
        if (hp <= 0) {
            attacking = false;
            if (template.getAnimation(7) == null) {
                hp = 1;
                return;
            }
            state = 7;
            restartAnimation();
            return;
        }
        // A surviving hit puts the actor in hurt state 4 unless stunned, on the top layer, or
        // already in state 3 or 4; clearing attacking lets the AI choose afresh afterwards.
        if (!stunned && !template.onTopLayer && state != 4 && state != 3) {
            if (template.getAnimation(4) == null) {
                return;
            }
            state = 4;
            attacking = false;
            ruleIndex = 0;
            restartAnimation();
        }
    }

    public final boolean isState(int expected) {
        return state3 == expected;
    }

    public final void setState(int newState) {
        if (state3 == newState) {
            return;
        }

        state3 = newState;
    }

    /**
     * Takes the actor out of its layer; respawn puts it back.
     */
    public final void onDeath() {
        if (template.onTopLayer) {
            GameState.topLayer.removeSprite(this);
        } else {
            GameState.actorLayer.removeSprite(this);
        }
    }

    /**
     * Tries the directions in random order and starts walking in the first
     * passable one, with a 30% chance per candidate.
     */
    final void chooseDirection() {
        int dir = direction;
        int tried = 0;
        // Up to four directions are tried. After a miss the direction is marked tried and the
        // choice-th untried direction in index order is taken next; if every attempt fails,
        // direction and state stay unchanged.
        int retries = 4;
        for (int i = 0; i < 4; i++) {
            // The step size comes from the walk animation of state 1; a zero speed in that
            // direction counts as impassable.
            int newSpeed = template.getAnimation(1).baseSpeed(dir);
            boolean passable;
            if (newSpeed == 0) {
                passable = false;
            } else {
                applyOffset(this, dir, newSpeed);
                // Positions shifted right by 4 give 16-pixel tile coordinates for the walkable
                // check.
                if (GameState.map.isWalkable(nextX >> 4, nextY >> 4)) {
                    if (template.canPass) {
                        passable = true;
                    } else {
                        passable = GameMap2.getInstance().canMoveTo(this, nextX, nextY);
                    }
                } else {
                    passable = false;
                }
            }
            if (passable && GameState.randomRange(0, 100) < 30) {
                direction = dir;
                state = 1;
                restartAnimation();
                return;
            }

            tried |= 1 << dir;
            int choice = GameState.randomRange(1, retries);
            retries--;

            int count = 0;
            for (int candidate = 0; candidate < 4; candidate++) {
                if ((tried & 1 << candidate) == 0) {
                    count++;
                    if (count == choice) {
                        dir = candidate;
                    }
                }
            }
        }
    }

    final void onAnimationEnd() {
        // Animations of several parts move on to the next part, its sequence picked by direction
        // and part index.
        if (frameIndex < animation.count - 1) {
            frameIndex++;
            sequenceId = animation.lookup(direction, frameIndex);
            resetAnimation();
            animation.apply(this);
            return;
        }

        animation.apply(this);

        // At the end of the last part: dying sets death-done, states 4 and 5 return to idle, any
        // other state loops.
        if (state == 7) {
            setDeathDone(true);
            attacking = false;
            return;
        }

        if (state == 4 || state == 5) {
            state = 2;
            restartAnimation();
            return;
        }

        resetAnimation();
    }

    public final void loadStats() {
        // Uses template.statRow when it lies from 0 up to levelCount - 2; otherwise the last row.
        int row = levelCount - 1;
        if (template.statRow < levelCount - 1 && template.statRow >= 0) {
            row = template.statRow;
        }
        int base = row * statStride;
        // Each stat is base plus level times growth: base hp 100, growth 20 and level 5 give 200.
        maxHp = hp = statTable[base] + level * statTable[base + 1];
        attack = statTable[base + 2] + level * statTable[base + 3];
        defense = statTable[base + 4] + level * statTable[base + 5];
        killExp = statTable[base + 6] + level * statTable[base + 7];
        // Offset 8 is a level threshold; at or above it hp gains offset 9 times level more.
        if (level - statTable[base + 8] >= 0) {
            maxHp = hp += statTable[base + 9] * level;
        }
        hpPercent = 100;
    }

    public final void moveToward(int targetX, int targetY) {
        // Path search runs in tile units; 10 means no direction is found.
        int dir = GameState.map.findPathDirection(this, posX >> 4, posY >> 4, targetX >> 4, targetY >> 4, template.canPass);
        // Keeping the same direction while already walking does not restart the animation.
        if (dir == 10 || dir == direction && state == 1) {
            return;
        }
        direction = dir;
        state = 1;
        restartAnimation();
    }

    public final void onStop() {
        if (template.onTopLayer) {
            GameState.topLayer.place(this, posX, posY);
        } else {
            GameState.actorLayer.place(this, posX, posY);
        }
    }

    public final void placeAt(int x, int y) {
        if (template.onTopLayer) {
            GameState.topLayer.place(this, x, y);
        } else {
            GameState.actorLayer.place(this, x, y);
        }
    }

    /**
     * Moves toward a pixel target by setting direction rather than position, except for snapping
     * once within one step; reaching the target puts the actor into idle state 2.
     */
    public final void moveTowards(int newX, int newY) {
        int xDiff = newX - posX;
        int yDiff = newY - posY;
        if (xDiff == 0 && yDiff == 0) {
            if (state != 2) {
                state = 2;
                restartAnimation();
            }
            return;
        }

        // Snap to the target on an axis once it is closer than one step.
        if (Math.abs(xDiff) < speed && xDiff != 0) {
            nextX = newX;
            nextY = posY;
            placeAt(nextX, nextY);
            xDiff = 0;
        }

        if (Math.abs(yDiff) < speed && yDiff != 0) {
            nextY = newY;
            nextX = posX;
            placeAt(nextX, nextY);
            yDiff = 0;
        }

        if (xDiff == 0 && yDiff == 0) {
            if (state != 2) {
                state = 2;
                restartAnimation();
            }
            return;
        }

        // Horizontal distance is closed first: direction 2 heads toward smaller x, 3 larger;
        // vertically 0 heads toward smaller y, 1 larger.
        if (xDiff != 0) {
            int newDirection = 2;
            if (posX < newX) {
                newDirection = 3;
            }

            if (newDirection != direction) {
                direction = newDirection;
                redraw();
            }
        } else if (yDiff != 0) {
            int newDirection = 0;
            if (posY < newY) {
                newDirection = 1;
            }

            if (newDirection != direction) {
                direction = newDirection;
                redraw();
            }
        }
    }

    private void faceMover(Mover attacker) {
        // Faces the attacker by pairing 0 with 1 and 2 with 3: an attacker facing 2 makes this
        // actor face 3.
        if (attacker.direction == 0 || attacker.direction == 2) {
            direction = attacker.direction + 1;
        } else {
            direction = attacker.direction - 1;
        }
    }

    public final void onHit(Actor attacker) {
        // Hit from another actor, with the same damage rule as onHitByProjectile; it is also
        // ignored in state 5.
        if (invulnerable) {
            return;
        }

        if (showingHpBar) {
            return;
        }

        if (state == 7 || state == 5) {
            return;
        }

        int packedHit = attacker.attack;
        if (packedHit == 0) {
            return;
        }

        GameState.hud.onHitLanded();
        if (attacker.hitEffect != null && attacker.hitEffect.canTrigger(this)) {
            ailment = attacker.hitEffect.copy();
        } else if (attacker.hitEffect != null && attacker.hitEffect.type == 4 && attacker.hitEffect.isReady()) {
            attacker.hitEffect.applyEffect(this);
        }

        critical = false;
        if ((packedHit >> 31 & 1) == 1) {
            critical = true;
        }

        int damage = (packedHit & 0xFFFFFF) - (defense >> 1);
        int variance = damage * GameState.randomRange(-50, 50) / 500;
        damage += variance;
        if (damage < 0) {
            damage = 1;
        }

        if (critical) {
            damage <<= 1;
            GameState.hud.showDamage(this, damage, true);
            GameState.hud.shake();
            GameState.hud.flash();
        } else {
            GameState.hud.showDamage(this, damage, false);
        }

        hp -= damage;
        PlayerProgress.getInstance().recordDamage(damage);
        updateHpPercent();
        if (hp <= 0) {
            attacking = false;
            if (template.getAnimation(7) == null) {
                hp = 1;
                return;

            }
            state = 7;
            restartAnimation();
            return;
        }

        // Unlike a projectile hit, also no hurt reaction in state 5; the actor turns toward its
        // attacker when it enters state 4.
        if (stunned || template.onTopLayer || state == 4 || state == 5 || state == 3) {
            return;
        }
        if (template.getAnimation(4) == null) {
            return;

        }
        state = 4;
        faceMover(attacker);
        attacking = false;
        ruleIndex = 0;
        restartAnimation();
    }

    public final void onHitByHero(Hero hero) {
        if (invulnerable) {
            return;
        }

        if (showingHpBar) {
            return;
        }

        if (state == 7 || state == 5) {
            return;

        }
        // Packed value from the hero: bit 31 marks a critical hit, the low 24 bits carry the
        // power.
        int packedHit = hero.getAttackPower();
        if (packedHit == 0) {
            return;
        }

        GameState.hud.onHitLanded();

        if (hero.equipEffect != null && hero.equipEffect.canTrigger(this)) {
            ailment = hero.equipEffect.copy();
        } else if (hero.equipEffect != null && hero.equipEffect.type == 4 && hero.equipEffect.isReady()) {
            hero.equipEffect.applyEffect(this);
        }

        critical = false;

        if ((packedHit >> 31 & 1) == 1) {
            critical = true;
        }

        int damage = (packedHit & 0xFFFFFF) - (defense >> 1);
        int variance = damage * GameState.randomRange(-50, 50) / 500;
        damage += variance;
        if (damage < 0) {
            damage = 1;
        }

        if (critical) {
            // Critical damage is one and a half times when hero.defense is 0, else double: 100
            // becomes 150 or 200.
            if (hero.defense == 0) {
                damage = damage * 3 >> 1;
            } else {
                damage <<= 1;

            }
            GameState.hud.showDamage(this, damage, true);
            GameState.hud.shake();
            GameState.hud.flash();
        } else {
            GameState.hud.showDamage(this, damage, false);

        }
        hp -= damage;
        PlayerProgress.getInstance().recordDamage(damage);
        updateHpPercent();
        if (hp <= 0) {
            attacking = false;
            if (template.getAnimation(7) == null) {
                hp = 1;
                return;

            }
            state = 7;
            restartAnimation();
            return;

        }
        if (stunned || template.onTopLayer || state == 4 || state == 5 || state == 3) {
            return;
        }
        if (template.getAnimation(4) == null) {
            return;
        }

        // A repeatable current skill sends the actor into state 5 when the template has a
        // non-empty state 5 animation; unlike state 4, attacking and ruleIndex are left as they
        // are.
        if (hero.currentSkill != null && hero.currentSkill.repeatable && template.getAnimation(5) != null && !template.getAnimation(5).isEmpty()) {
            state = 5;
            faceMover(hero);
            restartAnimation();
            return;
        }
        state = 4;
        faceMover(hero);
        attacking = false;
        ruleIndex = 0;
        restartAnimation();
    }

    public final int getEffectiveAttack() {
        int base = attack;
        // Action 6 with value 25 raises an attack of 80 to 80 + 20 = 100.
        if (currentAction == 6 && actionValue > 0) {
            base += base * actionValue / 100;
        }
        return base;
    }

    public final void saveState(DataOutputStream output) throws IOException {
        // Field order must match loadState: type, level, x, y, direction, label, enemy, enabled,
        // rooted, four scripts, inScene, targetId, then an optional block for a pending frame set.
        output.writeShort(template.typeId);

        // Written as one byte, so loadState reads the level back in the range 0 to 255.
        output.writeByte(this.level & 0xFF);

        // Actors driven by rules are saved at their home position.
        if (enemy || template.blocksPath || template.rules == null || template.rules.length == 0) {
            output.writeShort(posX);
            output.writeShort(posY);
        } else {
            output.writeShort(homePosition >> 16 & 0xFFFF);
            output.writeShort(homePosition & 0xFFFF);
        }
        output.writeByte(direction);

        output.writeUTF(label);
        output.writeBoolean(enemy);
        output.writeBoolean(enabled);
        output.writeBoolean(isRooted());
        GameMap2.writeScript(output, talkScript);

        GameMap2.writeScript(output, deathScript);
        GameMap2.writeScript(output, slot2);
        GameMap2.writeScript(output, slot3);
        output.writeBoolean(inScene);
        output.writeShort(targetId);
        // A flag says whether the frame-set block follows, so loadState knows whether to read it.
        if (next != null) {
            output.writeBoolean(true);
            output.writeShort(frameSet.id);
            output.writeShort(sequenceId);
            output.writeBoolean(ended);
            output.writeBoolean(hasNext);
        } else {
            output.writeBoolean(false);
        }
    }

    public final void setTemplate(AnimationSet newTemplate) {
        template = newTemplate;
        // Only templates with an effect get a fresh effect sprite, registered under id 53;
        // otherwise effectSprite keeps whatever it held.
        if (template.hasEffect) {
            effectSprite = new Sprite();
            ObjectRegistry.getInstance().register((short) 53, effectSprite);
            effectSprite.restart();
        }
    }

    public final void loadState(DataInputStream input) throws IOException {
        short spawnType = input.readShort();
        template = GameMap2.getInstance().getTemplate(spawnType);
        if (template.hasEffect) {
            effectSprite = new Sprite();
            ObjectRegistry.getInstance().register((short) 53, effectSprite);
            effectSprite.restart();
        }
        level = input.readByte() & 0xFF;
        posX = input.readShort();
        posY = input.readShort();
        direction = input.readByte();
        label = input.readUTF();
        enemy = input.readBoolean();
        enabled = input.readBoolean();
        setRooted(input.readBoolean());
        // Restored actors start idle with full stats from loadStats, which needs the level and
        // template read above, and their home is the loaded position.
        state = 2;
        restartAnimation();
        loadStats();
        homePosition = posX << 16 | posY & 0xFFFF;
        talkScript = GameMap2.readScript(input);
        deathScript = GameMap2.readScript(input);
        slot2 = GameMap2.readScript(input);
        slot3 = GameMap2.readScript(input);
        inScene = input.readBoolean();
        targetId = input.readShort();
        if (input.readBoolean()) {
            short frameSetId = input.readShort();
            short sequence = input.readShort();
            ended = input.readBoolean();
            hasNext = input.readBoolean();
            // The current frame set and sequence are moved into next and nextFrame, the actor is
            // registered under the saved frame-set id, and the saved sequence is started.
            next = frameSet;
            nextFrame = sequenceId;
            ObjectRegistry.getInstance().register(frameSetId, this);
            sequenceId = sequence;
            restart();
        }
    }

    /**
     * Releases the images of this actor that no other actor still uses.
     */
    public final void removeFromWorld() {
        if (template == null) {
            return;
        }
        // Templates whose walk animation has id 1 are left untouched.
        if (template.getAnimation(1).animationId == 1) {
            return;
        }

        GameMap2 map = GameMap2.getInstance();

        SpriteLoader loader = (SpriteLoader) ObjectRegistry.getInstance().loaders.get(frameSet.id);
        // Candidate image ids to release: the loader's single image or its whole list.
        short[] toRemove = loader.singleImage ? new short[]{loader.imageId} : loader.imageIds;

        boolean shouldTrim = true;
        int numObjects = map.actorsByLabel.size();
        // If any other actor shares this template, no images are released.
        for (int i = 0; i < numObjects; i++) {
            Actor actor = map.actors[i];
            if (actor != this) {
                if (actor.template != null) {
                    if (actor.template == template) {
                        shouldTrim = false;
                        break;
                    }
                }
            }
        }

        if (shouldTrim) {
            numObjects = map.actorsByLabel.size();
            // Each other actor's images are filtered out of the candidates; kept ids shift to the
            // front and the rest of the array stays 0, so a leading 0 means nothing is left to
            // release.
            for (int i = 0; i < numObjects; i++) {
                Actor actor = map.actors[i];

                if (actor == this) {
                    continue;
                }

                if (actor.template == null) {
                    continue;
                }

                short[] candidates = toRemove;

                short[] kept = new short[candidates.length];
                int keptCount = 0;

                SpriteLoader otherLoader = (SpriteLoader) ObjectRegistry.getInstance().loaders.get(actor.frameSet.id);
                if (otherLoader.singleImage) {
                    for (int c = 0, candidateCount = candidates.length; c < candidateCount; c++) {
                        if (candidates[c] != otherLoader.imageId) {
                            kept[keptCount] = candidates[c];
                            keptCount++;
                        }
                    }
                    toRemove = kept;
                } else {
                    short[] otherIds = otherLoader.imageIds;
                    for (int c = 0, candidateCount = candidates.length; c < candidateCount; c++) {
                        boolean found = true;
                        for (int j = 0, otherCount = otherIds.length; j < otherCount; j++) {
                            if (candidates[c] == otherIds[j]) {
                                found = false;
                                break;
                            }
                        }
                        if (found) {
                            kept[keptCount] = candidates[c];
                            keptCount++;
                        }
                    }

                    toRemove = kept;
                }

                if (toRemove[0] == 0) {
                    break;
                }
            }

            // Zero entries are padding from the filtering and are skipped.
            for (int i = 0, idCount = toRemove.length; i < idCount; i++) {
                if (toRemove[i] == 0) {
                    continue;
                }
                ImageCache.getInstance().release(toRemove[i]);
            }
        }

        // The template and this actor's loader are dropped whether or not any images were
        // released.
        template = null;

        ObjectRegistry registry = ObjectRegistry.getInstance();
        if (frameSet != null) {
            SpriteLoader ownLoader = (SpriteLoader) registry.loaders.get(frameSet.id);
            if (ownLoader != null) {
                registry.loaders.remove(ownLoader.id);
            }
        }

        // With a pending frame set, both it and the current frame set go back to the registry.
        if (next != null) {
            ObjectRegistry.getInstance().release(next);
            ObjectRegistry.getInstance().release(frameSet);
        }
    }
}
