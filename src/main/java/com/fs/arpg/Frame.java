package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * One AI rule of an NPC template: when all its conditions hold, its actions
 * run one after another, each for its number of ticks.
 */
public final class Frame {
    /** Cooldown of the rule that check() has just accepted. */
    static int pendingCooldown;
    /** Actor -> int[] battle tick at which each of its rules is ready again. */
    private static Hashtable cooldowns = new Hashtable();

    private int cooldown;
    private byte[] conditions;
    private short[] limits;
    byte[] actions;
    private short[] durations;
    private short[] params;
    private short[] values;
    private Instruction[] animations;
    private PathData[] summons;
    private ItemData[] shots;

    // s2 cooldown | s1 n | n x {s1 condition, s2 value} | s1 m | m x {s1 action, s2 ticks, s2 param, s2 value, Instruction animation | action 7: PathData}
    final void read(DataInputStream in) throws IOException {
        cooldown = in.readShort();
        int n = in.readByte();
        conditions = new byte[n];
        limits = new short[n];
        for (int i = 0; i < n; i++) {
            conditions[i] = in.readByte();
            limits[i] = in.readShort();
        }
        int m = in.readByte();
        actions = new byte[m];
        durations = new short[m];
        params = new short[m];
        values = new short[m];
        animations = new Instruction[m];
        summons = new PathData[m];
        shots = new ItemData[m];
        for (int i = 0; i < m; i++) {
            actions[i] = in.readByte();
            durations[i] = in.readShort();
            params[i] = in.readShort();
            values[i] = in.readShort();
            animations[i] = Instruction.readInstance(in);
            if (actions[i] == 7) {
                (summons[i] = new PathData()).read(in);
            }
        }
    }

    /**
     * Chebyshev distance, the larger axis gap: offsets (3, 10) give 10.
     */
    private static int distance(Mover a, int x, int y) {
        return Math.max(Math.abs(x - a.posX), Math.abs(y - a.posY));
    }

    /**
     * Whom the rules of a are about: the hero for a hostile actor; for an ally (not hostile, rules running: the
     * summons of Hero.castSpecialSkill) the nearest hostile actor within 160 px, or the hero it keeps beside.
     */
    static Mover foe(Actor a) {
        Mover foe = GameState.player;
        if (!a.enemy) {
            GameMap2 world = GameMap2.getInstance();
            // Starting at 161 lets only actors at most 160 px away win; with none, the foe stays
            // the hero.
            int best = 161;
            // The size of actorsByLabel is how many leading entries of actors are filled.
            for (int i = world.actorsByLabel.size() - 1; i >= 0; i--) {
                Actor m = world.actors[i];
                int d = distance(a, m.posX, m.posY);
                // State 7 is the dying state that onBossDefeated sets together with hp 0.
                if (m.enemy && m.enabled && m.hp > 0 && m.state != 7 && d < best) {
                    best = d;
                    foe = m;
                }
            }
        }
        return foe;
    }

    /** Conditions: 0 foe (the hero, see foe) within value px, 1 foe farther, 2 chance %, 3 HP % at most value, 4 farther than value px from home. */
    final boolean check(Actor a) {
        Mover foe = foe(a);
        int dist = distance(a, foe.posX, foe.posY);
        // Every condition must hold. No conditions means the rule always passes, and an unknown
        // code is ignored.
        for (int i = 0; i < conditions.length; i++) {
            int limit = limits[i];
            switch (conditions[i]) {
                case 0:
                    if (dist > limit) {
                        return false;
                    }
                    break;
                case 1:
                    if (dist <= limit) {
                        return false;
                    }
                    break;
                case 2:
                    // With draws 0 to 99, a limit of 30 passes on 30 of the 100 values.
                    if (GameState.randomRange(0, 99) >= limit) {
                        return false;
                    }
                    break;
                case 3:
                    if (a.hpPercent > limit) {
                        return false;
                    }
                    break;
                case 4:
                    // homePosition packs x into the high 16 bits and y into the low 16: (100, 50)
                    // is 0x00640032.
                    if (distance(a, a.homePosition >> 16 & 0xFFFF, a.homePosition & 0xFFFF) <= limit) {
                        return false;
                    }
                    break;
            }
        }
        // This is set only on success, so it belongs to the last rule accepted.
        pendingCooldown = cooldown;
        return true;
    }

    /**
     * Starts step a.stepIndex. Actions: 0 wait, 1 wander, 2 chase the foe, 3 walk home,
     * 4 attack (param = reach), 5 shoot (param = projectile role file number), 6 strong attack
     * (param = reach, value = attack bonus %), 7 summon, 8 run script slot param, 9 leave the map (an ally's end).
     */
    final void begin(Actor a) {
        int s = a.stepIndex;
        // isFinished measures durations[s] from this tick.
        a.stepStartTime = GameCanvas.frameTicks;
        a.currentAction = actions[s];
        a.actionValue = values[s];
        Mover foe = foe(a);
        switch (actions[s]) {
            case 1:
                a.chooseDirection();
                break;
            case 2:
                a.moveToward(foe.posX, foe.posY);
                break;
            case 3:
                a.state = 1;
                a.restartAnimation();
                break;
            case 4:
            case 5:
            case 6:
                int dx = foe.posX - a.posX;
                int dy = foe.posY - a.posY;
                // The foe decides the facing by its larger axis, and a tie counts as vertical.
                // Directions are 0 up, 1 down, 2 left, 3 right.
                if (Math.abs(dx) > Math.abs(dy)) {
                    a.direction = dx < 0 ? 2 : 3;
                } else {
                    a.direction = dy < 0 ? 0 : 1;
                }
                break;
            case 8:
                // The script runs at once. If it has not finished, it stays as
                // GameState.runningScript to carry on.
                ScriptRunner script = a.getSlot(params[s]);
                if (script != null) {
                    script.reset();
                    script.run();
                    if (!script.isFinished()) {
                        GameState.runningScript = script;
                    }
                }
                break;
            case 9:
                a.removeStats();                        // as script op 80 removes an actor; it ends here, no rule follows
                a.inScene = false;
                GameMap2.getInstance().remove(a);
                break;
        }
        // A step animation replaces the state set above, such as the walk home's state 1, with
        // state 0.
        if (animations[s] != null) {
            a.animation = animations[s];
            a.state = 0;
            a.restartAnimation();
        }
    }

    final boolean isFinished(Actor a) {
        int s = a.stepIndex;
        Mover foe = foe(a);
        // A chase ends early once the foe is within params[s]. A walk home ends once state is 2.
        if (actions[s] == 2 && distance(a, foe.posX, foe.posY) <= params[s]) {
            return true;
        }
        if (actions[s] == 3 && a.state == 2) {
            return true;
        }
        // A duration of 0 ends the step the first time it is checked.
        return GameCanvas.frameTicks - a.stepStartTime >= durations[s];
    }

    final void step(Actor a) {
        int s = a.stepIndex;
        if (actions[s] == 2) {
            Mover foe = foe(a);
            a.moveToward(foe.posX, foe.posY);
        } else if (actions[s] == 3) {
            a.moveTowards(a.homePosition >> 16 & 0xFFFF, a.homePosition & 0xFFFF);
        }
    }

    final void finish(Actor a) {
        int s = a.stepIndex;
        switch (actions[s]) {
            case 4:
            case 6:
                Mover foe = foe(a);
                // The blow lands only if the foe is still within reach when the step ends. The
                // hero is hit only by a hostile actor.
                if (distance(a, foe.posX, foe.posY) <= params[s]) {
                    if (foe instanceof Actor) {
                        ((Actor) foe).onHit(a);             // an ally's blow
                    } else if (a.enemy) {
                        GameState.player.onHitByMonster(a);
                    }
                }
                break;
            case 5:
                // The projectile template is read from its role file the first time the step
                // fires, then kept in shots[s].
                if (shots[s] == null) {
                    (shots[s] = new ItemData()).load("role" + params[s] + ".dat");
                }
                Npc shot = new Npc();
                shot.init(shots[s]);
                shot.attack = a.getEffectiveAttack();
                shot.spawnTick = GameCanvas.playTicks;
                shot.posX = a.posX;
                shot.posY = a.posY;
                shot.setDirection(a.direction);
                shot.restartAnimation();
                GameMap2.getInstance().addProjectile(shot);
                break;
            case 7:
                // Only action 7 reads a PathData, so group is set here.
                PathData group = summons[s];
                for (int k = 0; k < group.ids.length; k++) {
                    // the k-th summon of a summoner is "<summoner>#k" (scripts remove it by that name); it comes back only once gone
                    if (GameMap2.getInstance().findMonster(a.label + '#' + k) != null) {
                        continue;
                    }
                    Actor m = new Actor();
                    m.setTemplate(GameMap2.getInstance().getTemplate(group.ids[k]));
                    m.level = a.level;
                    m.enemy = a.enemy;
                    m.direction = a.direction;
                    m.loadStats();
                    m.label = a.label + '#' + k;
                    m.posX = a.posX + group.offsetsX[k];
                    m.posY = a.posY + group.offsetsY[k];
                    m.setHomePosition(m.posX, m.posY);
                    m.state = 2;
                    m.restartAnimation();
                    GameMap2.getInstance().addMonster(m);
                }
                break;
        }
        // Every step ends in state 2.
        if (a.state != 2) {
            a.state = 2;
            a.restartAnimation();
        }
    }

    static boolean isCoolingDown(Actor a, int rule) {
        int[] readyAt = (int[]) cooldowns.get(a);
        // readyAt is compared with frameTicks - hud.lastSaveTime, so the elapsed value given to
        // startCooldown must count on that same clock.
        return readyAt != null && readyAt[rule] > GameCanvas.frameTicks - GameState.hud.lastSaveTime;
    }

    static void startCooldown(Actor a, int rule, int elapsed, int ticks) {
        int[] readyAt = (int[]) cooldowns.get(a);
        if (readyAt == null) {
            // This holds one slot per template rule and is made at the first cooldown of the
            // actor.
            cooldowns.put(a, readyAt = new int[a.template.rules.length]);
        }
        readyAt[rule] = elapsed + ticks;
    }

    static void reset() {
        // Entries are keyed by Actor object, so stale actors remain until this is called.
        cooldowns.clear();
    }
}
