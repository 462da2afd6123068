/*
 * Loads a script's bytes and steps through them as numbered instructions, each a short chunk
 * length followed by an opcode byte and its operands. One named file is read straight from the
 * classpath, and every other script comes from a shared resource pack opened by initArchive, which
 * must therefore run first. run() executes instructions until one sets waiting; such blocking
 * opcodes usually make this runner the HUD callback, and the HUD later calls onCallback, which
 * uses the stored opcode to decide when resumeChain clears the wait. A runner can own a child
 * script that run() drives first, and a static replacement table shared by every runner
 * substitutes variables into shown text.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Interpreted bytecode-like script engine used for cutscenes, NPC talks,
 * monster behaviour and map events. Each instruction is length- and
 * opcode-prefixed and the end of the script is reached when {@link #pc}
 * runs past {@link #codeLength}.
 */
public final class ScriptRunner {
    /**
     * Opcode of the instruction last executed; it keeps its value while the runner waits, which is
     * how onCallback knows which instruction the HUD is reporting on.
     */
    int opcode = 0;

    /**
     * Set by blocking instructions; run() stops after the instruction that set it, and
     * resumeChain, jumpToEnd and reset clear it.
     */
    boolean waiting;

    /**
     * Index of the next instruction, not a byte offset: run() adds one per instruction and skipTo
     * counts whole chunks, while the reader tracks the byte position separately.
     */
    public int pc;

    /**
     * Instruction count read from the first two bytes of the script; pc reaching it marks the end.
     */
    private int codeLength;

    /**
     * Besides naming the resource, it is compared by removeTileScripts and setActorScripts to find
     * runners of the same script, and opcode 3 checks it for a role swap.
     */
    public String scriptName;

    /** Raw instruction bytes loaded from a resource or the resource pack. */
    private byte[] code;

    /**
     * Cursor over code; its byte position must stay in step with pc, which is why opcodes read
     * every operand even when they ignore some of them.
     */
    private ByteReader reader;

    /** Child script currently being executed by this runner, if any. */
    private ScriptRunner subScript;

    /** Loop limit or bookkeeping register used by several opcodes. */
    private int limit;

    /** Running counter / loop iteration tracker shared across opcodes. */
    private int counter;

    /** Step counter of the item-gain dialog; also holds the effect count of opcode 64. */
    private int loopCount;

    /**
     * Holds the first boolean operand of opcodes 30 and 51; for opcode 51 it decides whether the
     * runner blocks.
     */
    private boolean flag;

    /** Stat that receives the choice made in a text dialog. */
    private String choiceStat;

    /**
     * Set by opcode 20; onEventDone resumes the script only while it is true.
     */
    private boolean waitForActors;

    /** Counter used to generate default chest names. */
    private static int chestCounter;

    /** Variable substitution table filled by opcodes 110 and 111. */
    private static Hashtable replacements;

    static {
        // One table for all runners: a value set by one script is visible to text shown by any
        // other, until reset() on any runner clears it.
        replacements = new Hashtable();
    }

    /**
     * Shared resource pack for every script except the one loaded directly from the classpath; it
     * stays null until initArchive runs.
     */
    private static ResourcePack archive = null;

    /**
     * Opens the pack once; later calls return at once, so repeated calls cost nothing.
     */
    public static void initArchive() {
        if (archive != null) {
            return;
        }

        archive = new ResourcePack("/out.idx", "/out.pkg");
    }

    /**
     * Loads the bytes, then reads the instruction count so the reader is left on the first
     * instruction.
     */
    public ScriptRunner(String scriptName) {
        super();
        this.scriptName = scriptName;
        try {
            // This single name is read as its own resource at the classpath root, as the path
            // /ts1.dat; every other name comes from the pack, so initArchive must have run before
            // such a runner is built.
            if (this.scriptName.equals("ts1.dat")) {
                this.code = DrawUtil.loadResource(new StringBuffer()
                        .append("/")
                        .append(this.scriptName)
                        .toString());
            } else {
                this.code = archive.readBytes(this.scriptName);
            }
        } catch (Exception ex) {
        }
        this.reader = new ByteReader();

        this.reader.setData(this.code);
        this.codeLength = this.reader.readShort();
    }

    /**
     * Exact-key lookup: returns the stored value for the whole string, or the input unchanged when
     * the table is empty or has no such key. Example: with A mapped to x, translate of A gives x,
     * but translate of AB stays AB.
     */
    public static String translate(String variable) {
        if (replacements.isEmpty()) {
            return variable;
        }


        String r = (String) replacements.get(variable);
        if (r != null) {
            return r;
        } else {
            return variable;
        }
    }

    /**
     * Replaces every occurrence of each key found inside val, unlike translate, which needs the
     * whole string to match. Keys are visited in Hashtable enumeration order, which is
     * unspecified, so when one value contains another key the result can depend on that order.
     */
    private static String translateAll(String val) {
        if (replacements.isEmpty()) {
            return val;
        }
        Enumeration e = replacements.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (val.indexOf(key) == -1) {
                continue;
            }
            val = DrawUtil.replaceAll(val, key, (String) replacements.get(key));
        }
        return val;
    }

    /**
     * Leaves code, reader and name unset; setActorScripts fills scriptName, reader and codeLength
     * itself so that several copies share one byte array.
     */
    public ScriptRunner() {

    }

    /**
     * Follows subScript links to the deepest runner and reports whether that runner can execute,
     * meaning it is neither past its end nor waiting. A waiting or finished child therefore makes
     * the whole chain non-idle.
     */
    public final boolean isIdle() {
        ScriptRunner cur = this;
        while (cur.subScript != null) {
            cur = cur.subScript;
        }
        return !cur.isFinished() && !cur.waiting;
    }

    /**
     * Rewinds to the first instruction: byte position 0, then skipping the two-byte count header.
     * Clearing replacements affects every runner, since the table is static.
     */
    public final void reset() {
        this.reader.pos = 0;
        this.waiting = false;
        this.pc = 0;
        this.reader.skip(2);
        replacements.clear();
    }

    /**
     * Marks the script finished without moving the reader, so running it again needs reset() to
     * realign the bytes with pc.
     */
    public final void jumpToEnd() {
        this.waiting = false;
        this.pc = this.codeLength;
    }

    public final void pause() {
        this.waiting = true;
    }

    /**
     * Descends only through children that are idle and clears waiting on the last runner reached.
     * Example: if this runner has a child that is itself waiting, the child is not idle, so the
     * descent stops here and this runner is released while the child keeps waiting.
     */
    public final void resumeChain() {
        ScriptRunner idleSub = this;
        while (idleSub.subScript != null && idleSub.subScript.isIdle()) {
            idleSub = idleSub.subScript;
        }
        idleSub.waiting = false;
    }

    /**
     * Executes one round: either one round of the child script, or this script's instructions up
     * to the next blocking one or the end.
     */
    public final void run() {
        // Nothing runs while the deepest runner in the chain is waiting or finished.
        if (!this.isIdle()) {
            return;
        }

        // A runnable child gets the round instead; once it is finished, onCallback with the stored
        // opcode, which is 27 because only that opcode creates a child, drops the child and
        // releases this runner.
        if (this.subScript != null && this.subScript.isIdle()) {
            this.subScript.run();
            if (this.subScript.isFinished()) {
                this.onCallback(0, null);
            }
            return;
        }
        // Runs instructions back to back until one leaves waiting set or pc passes codeLength.
        while (this.pc < this.codeLength) {
            try {
                // chunk length, only needed when skipping instructions
                int chunkLen = this.reader.readShort();
                this.opcode = this.reader.readByte();

                switch (this.opcode) {
                    // Creates the hero once; if a player already exists, the name operand is still
                    // consumed and nothing else happens. hp and mp are filled to their maxima only
                    // after the second init and refreshSkillSet have run.
                    case 2: {
                        String actorName = this.reader.readString();
                        if (GameState.player != null) {
                            System.out.println("CreateActor ERROR:Actor has existed!");
                            break;
                        }
                        GameState.player = new Hero();
                        GameState.player.label = actorName;
                        final Hero hero = GameState.player;
                        hero.loadRoleFile("role1.dat");
                        hero.init();
                        Platform.reset();
                        hero.direction = 1;
                        hero.onStart();
                        hero.activeSkillType = -1;
                        hero.init();
                        hero.refreshSkillSet();
                        hero.hp = hero.maxHp;
                        hero.mp = hero.maxMp;
                    }

                    break;
                    case 3: {
                        String roleName = this.reader.readString();
                        String monsterName = this.reader.readString();
                        byte level = this.reader.readByte();

                        // Script C008 loads role10.dat wherever it asks for role9.dat.
                        if (this.scriptName.equals("C008") && roleName.equals("role9.dat")) {
                            roleName = "role10.dat";
                        }

                        // Templates are cached in actorTemplates by the number parsed from the
                        // role file name, so each role file is loaded at most once; an actor is
                        // created only when no actor with that label exists, so repeating the
                        // spawn does nothing more.
                        GameMap2 engine = GameMap2.getInstance();
                        short animId = GameMap2.parseRoleNumber(roleName);
                        AnimationSet animation = (AnimationSet) engine.actorTemplates.get(animId);
                        if (animation == null) {
                            animation = new AnimationSet();
                            animation.typeId = animId;
                            animation.load(roleName);
                            engine.actorTemplates.put(animId, animation);
                        }

                        if (!engine.actorsByLabel.containsKey(monsterName)) {
                            Actor actor = new Actor();
                            actor.setTemplate(animation);
                            actor.label = monsterName;
                            actor.level = level;
                            actor.setState(0);
                            actor.enabled = animation.startsActive;
                            actor.state = 2;
                            // Templates of kind 1 give an actor that is neither an enemy nor
                            // rooted.
                            if (animation.kind == 1) {
                                actor.enemy = false;
                                actor.setRooted(false);
                            }
                            actor.restartAnimation();
                            actor.loadStats();
                            engine.addMonster(actor);
                        }


                    }

                    break;
                    case 4: {

                        String roleName = this.reader.readString();
                        // Direction is read as an unsigned byte. Lookup order is monster, then
                        // player label, then map sprite; the first match wins, and an unknown name
                        // changes nothing.
                        int direction = this.reader.readByte() & 255;

                        SpriteEntity sprite;
                        Actor actor;
                        if ((actor = GameMap2.getInstance().findMonster(roleName)) != null) {
                            actor.direction = direction;
                            actor.restartAnimation();
                        } else if (roleName.equals(GameState.player.label)) {
                            GameState.player.direction = direction;
                            GameState.player.onStart();
                        } else if ((sprite = GameMap2.getInstance().findSprite(roleName)) != null) {
                            sprite.direction = direction;
                            sprite.onPrepare();
                        }

                        break;
                    }
                    case 5: {

                        String roleName = this.reader.readString();
                        short x = this.reader.readShort();
                        short y = this.reader.readShort();
                        boolean isRooted = this.reader.readBoolean();

                        SpriteEntity sprite;
                        Actor actor;
                        // A monster also gets the position as its home; the rooted operand is
                        // applied only when the actor is currently rooted, so this can unroot an
                        // actor but cannot root a free one.
                        if ((actor = GameMap2.getInstance().findMonster(roleName)) != null) {
                            actor.placeAt(x, y);
                            actor.setHomePosition(x, y);
                            if (actor.isRooted()) {
                                actor.setRooted(isRooted);
                            }
                        } else if (roleName.equals(GameState.player.label)) {
                            GameState.player.moveTo(x, y);
                            GameState.hud.updateCamera();
                            // The view recentres on the hero unless the camera follows a target or
                            // is suspended.
                            if (!GameState.hud.followingTarget && !GameState.hud.suspended && GameState.player != null) {

                                GameState.hud.centerView(GameState.player.posX, GameState.player.posY);
                                GameState.hud.syncView();
                            }
                        } else {
                            if ((sprite = GameMap2.getInstance().findSprite(roleName)) != null) {
                                GameState.actorLayer.place(sprite, x, y);
                            }
                        }


                    }

                    break;
                    case 6: {
                        String roleName = this.reader.readString();
                        boolean visible = this.reader.readBoolean();

                        SpriteEntity sprite;
                        Actor actor;
                        if ((actor = GameMap2.getInstance().findMonster(roleName)) != null) {
                            // Hiding a disabled monster also drops its image from the cache, while
                            // an enabled monster keeps its image.
                            if (!visible) {
                                actor.removeStats();
                                actor.inScene = false;
                                SpriteLoader loader;
                                if (!actor.enabled && (loader = (SpriteLoader) ObjectRegistry.getInstance().loaders.get(actor.template.typeId)) != null) {
                                    actor.image = null;
                                    ImageCache.getInstance().release(loader.imageId);
                                }
                            } else if (!actor.inScene) {
                                SpriteLoader loader = (SpriteLoader) ObjectRegistry.getInstance().loaders.get(actor.template.typeId);
                                if (loader != null) {
                                    actor.image = ImageCache.getInstance().loadImage(loader.imageId);
                                    actor.inScene = true;

                                    GameMap2.getInstance().relink(actor);
                                    actor.restartAnimation();
                                    if (actor.template.isBoss) {
                                        GameState.topLayer.insertSprite(actor);
                                    } else {
                                        GameState.actorLayer.insertSprite(actor);
                                    }
                                }
                            }
                        } else if ((sprite = GameMap2.getInstance().findSprite(roleName)) != null) {
                            if (!visible) {
                                sprite.inScene = false;
                                GameState.actorLayer.removeSprite(sprite);
                            } else {
                                sprite.inScene = true;
                                GameState.actorLayer.insertSprite(sprite);
                            }
                        } else if (roleName.equals(GameState.player.label)) {
                            // Showing the hero inserts it only when it is out of the scene, so
                            // repeated show instructions do not insert it twice.
                            if (!visible) {
                                GameState.actorLayer.removeSprite(GameState.player);
                                GameState.player.inScene = false;
                            } else if (!GameState.player.inScene) {
                                GameState.player.inScene = true;
                                GameState.actorLayer.insertSprite(GameState.player);
                            }
                        }

                    }

                    break;
                    case 7: {
                        startPaths();
                    }
                    break;
                    case 8: {
                        // Blocks until the speech box reports back, and onCallback resumes for
                        // opcode 8. Operands come in this order: speaker, text, portrait id,
                        // portrait sequence, left flag.
                        this.waiting = true;

                        GameScreen hud = GameState.hud;


                        hud.speakerName = this.reader.readString().toCharArray();
                        hud.speechText = this.reader.readString().toCharArray();

                        hud.portraitId = this.reader.readShort();
                        hud.portraitSequence = this.reader.readByte();
                        hud.portraitLeft = this.reader.readBoolean();

                        Rect bounds = new Rect();
                        hud.speechSlide = 10;
                        hud.pendingStep = 0;
                        hud.failCount = 0;
                        hud.pageStart = 0;
                        hud.pageEnd = 0;
                        // ids 69 and 72 carry no portrait
                        if (hud.portraitId > 0 && hud.portraitId != 69 && hud.portraitId != 72) {
                            hud.cs.register(hud.portraitId, hud.portrait);
                            hud.portrait.sequenceId = hud.portraitSequence;
                            hud.portrait.restart();
                            // The portrait is drawn at x 3 on the left or at x 237 on the right,
                            // and portraitOffsetY takes the width of its draw box. An id that is
                            // not positive, or is one of the excluded ids, is normalised to 0.
                            hud.portraitX = 3;
                            hud.portrait.fillDrawBox(bounds);
                            hud.portraitOffsetY = bounds.right - bounds.left;
                            if (!hud.portraitLeft) {
                                hud.portraitX = 237;
                            }
                        } else {
                            hud.portraitId = 0;
                        }
                        hud.speechOpen = true;
                        hud.speechSliding = true;

                        hud.callback = this;
                        hud.keyState.pressed = 0;
                    }
                    break;
                    case 9: {


                        // true sets redrawPending and unloads the hero icon; false unblocks
                        // attacks, stops leaping and reloads the icon unless input is locked.
                        boolean visible = this.reader.readBoolean();
                        if (!visible) {
                            GameState.hud.attacksBlocked = false;
                        }
                        GameState.hud.redrawPending = visible;
                        if (!visible) {
                            GameState.player.leaping = false;
                        }
                        if (visible) {
                            GameState.player.unloadIcon();

                        } else if (!visible && !GameState.hud.inputLocked) {
                            GameState.player.loadIcon();
                        }


                        break;
                    }
                    case 10: {
                        boolean locked = this.reader.readBoolean();
                        GameState.hud.inputLocked = locked;
                    }
                    break;
                    case 11: {
                        String fileName = this.reader.readString();
                        // Objects of the current map are removed before the new map replaces it,
                        // then scrolling is reset.
                        GameState.map.removeObjects();
                        GameState.map = new GameMap(fileName);
                        GameState.hud.resetScroll();
                    }
                    break;
                    // Opcodes 12 and 13 both run the same conditional jump.
                    case 12: {
                        jumpIfCondition();
                    }
                    break;
                    case 13: {
                        jumpIfCondition();
                    }
                    break;
                    case 16: {//SET_STAT
                        GameState.setStat(reader.readString(), reader.readInt());
                    }
                    break;
                    case 17: {//ADD_STAT
                        GameState.addStat(reader.readString(), reader.readInt());
                    }
                    break;
                    case 18: {
                        // waiting is set before panCamera because an instant pan calls resumeChain
                        // at once, which clears it again and lets the script go on in the same
                        // round; a smooth pan keeps it waiting for the HUD callback.
                        this.waiting = true;
                        panCamera(this.reader.readShort(), this.reader.readShort(), this.reader.readBoolean());
                        break;
                    }
                    case 19: {
                        String name = this.reader.readString();
                        boolean active = this.reader.readBoolean();

                        GameMap2 mapEngine = GameMap2.getInstance();
                        Actor monster = mapEngine.findMonster(name);
                        monster.enabled = active;
                    }
                    break;
                    case 20: {

                        playAnimations();

                    }
                    break;
                    case 21: {

                        placeTileScripts();

                    }
                    break;
                    case 22: {

                        setActorScripts();

                    }
                    break;
                    case 23: {
                        GameState.hud.callback = this;
                        GameState.hud.pause();
                        MissionManager.getInstance().tickAll();
                        this.waiting = GameState.hud.quest != null; // waits while a fulfilled quest pays its lines (onCallback 23)
                    }

                    break;
                    case 24: {
                        this.waiting = true;
                        GameState.hud.callback = this;
                        // The image id is kept in limit so that endTransition releases the same
                        // image when the HUD calls back.
                        this.limit = this.reader.readShort();
                        Image snapshot = ImageCache.getInstance().loadImage((short) this.limit);
                        GameState.hud.setSnapshot(snapshot);
                    }
                    break;
                    case 25: {//CompleteQuest
                        short questId = this.reader.readShort();

                        Quest quest = MissionManager.getInstance().getMission(questId);

                        // Only the first completion shows the dialog and blocks; completing a
                        // quest that is already done continues at once. The message is text-table
                        // entry 23, a colon and the quest title.
                        if (!quest.completed) {
                            this.waiting = true;
                            quest.completed = true;

                            quest.reset();

                            StringBuffer text = new StringBuffer();
                            TextTable.getInstance().appendChars((short) 23, text);
                            text.append(":");
                            text.append(quest.title);

                            GameState.hud.callback = this;
                            GameState.hud.dialogBox.show(text.toString().toCharArray());
                        }
                    }

                    break;
                    case 27: {

                        // Starts another script as a child; run() drives the child from the next
                        // round while this runner waits, and TitleScreen.running stays set until
                        // onCallback 27 drops the child. The subtitle becomes the tooltip that
                        // opcode 33 later shows, or null when it is empty.
                        this.waiting = true;
                        TitleScreen.running = true;
                        GameState.hud.exitPending = false;
                        String title = this.reader.readString();
                        String subtitle = this.reader.readString();
                        if (subtitle != null && subtitle.length() > 0) {
                            GameState.hud.tooltipText = subtitle.toCharArray();
                        } else {
                            GameState.hud.tooltipText = null;
                        }
                        this.subScript = new ScriptRunner(title);
                    }
                    break;
                    case 28: {

                        showChoice();

                    }

                    break;
                    case 29: {//!STOP
                        // With pc at codeLength, the increment after the switch puts it one past
                        // the end, which still ends the loop and counts as finished.
                        this.pc = this.codeLength;
                    }

                    break;
                    case 30: {
                        gainItems();
                    }
                    break;
                    case 32: {
                        // The counter advances for every chest instruction, even when the chest is
                        // skipped, so default names depend on how many chest instructions ran
                        // before.
                        chestCounter++;

                        String templateName = reader.readString();
                        String xText = reader.readString();
                        String yText = reader.readString();
                        String scriptAName = reader.readString();
                        String scriptBName = reader.readString();
                        String chestName = reader.readString();
                        if (chestName.length() == 0) {
                            chestName = new StringBuffer()
                                    .append("Bảo rương tên")
                                    .append(chestCounter)
                                    .toString();
                        }

                        // The key is the chest name plus the minimap label; a non-zero stat means
                        // the chest was already taken, which opcode 82 action 2 records under the
                        // same key.
                        StringBuffer key = new StringBuffer();
                        key.append(chestName).append(GameState.hud.minimapLabel);
                        if (GameState.getStat(key.toString()) == 0) {
                            GameMap2 map = GameMap2.getInstance();
                            EntityTemplate template = map.findTemplate(templateName);
                            int x = 0;
                            int y = 0;
                            // Only the first character is tested: a coordinate that starts with a
                            // digit is parsed, anything else is read as a stat name. Example: 120
                            // gives 120, while CX reads the stat CX.
                            if (Character.isDigit(xText.charAt(0))) {
                                x = Integer.parseInt(xText);
                            } else {
                                x = GameState.getStat(xText);
                            }
                            if (Character.isDigit(yText.charAt(0))) {
                                y = Integer.parseInt(yText);
                            } else {
                                y = GameState.getStat(yText);
                            }
                            SpriteEntity sprite = new SpriteEntity(chestName, x, y);

                            sprite.propTemplate = template;
                            ObjectRegistry.getInstance().register(template.id, sprite);
                            ScriptRunner scriptA = null;
                            ScriptRunner scriptB = null;
                            // An empty name or the word null means no script for that state.
                            if (scriptAName.length() > 0 && !scriptAName.equals("null")) {
                                scriptA = new ScriptRunner(scriptAName);
                            }
                            if (scriptBName.length() > 0 && !scriptBName.equals("null")) {
                                scriptB = new ScriptRunner(scriptBName);
                            }
                            sprite.closedScript = scriptA;
                            sprite.openedScript = scriptB;
                            sprite.onPrepare();
                            sprite.restart();
                            GameState.actorLayer.insertSprite(sprite);
                            map.attach(sprite);
                        }
                    }

                    break;
                    case 33: {
                        boolean transition = this.reader.readBoolean();
                        GameScreen hud = GameState.hud;
                        // true finishes a transition: it pops the menu screen if one was open,
                        // ticks quests, applies the scene level table, and shows a pending tooltip
                        // and waits. false releases actor images and, unless the game is returning
                        // to the menu, resets the view.
                        if (transition) {
                            TitleScreen.repaintNeeded = false;
                            if (hud.returnToMenu) {
                                hud.screenState = 2;
                                hud.returnToMenu = false;
                                GameCanvas.popScreen();
                            }
                            hud.finishTransition();
                            GameState.hud.pause();
                            MissionManager.getInstance().tickAll();
                            applySceneLevels();
                            if ((hud.tooltipText == null) || (hud.tooltipText.length == 0)) {
                                // This break leaves only the switch, so without a tooltip the
                                // script goes on at once.
                                break;
                            }
                            hud.callback = this;
                            hud.dialogBox.showNotice(hud.tooltipText);
                            this.waiting = true;
                        } else {
                            GameState.actorLayer.releaseAllImages();
                            if (!hud.returnToMenu) {
                                hud.resetView();
                                hud.releaseResources();
                            }
                        }


                    }

                    break;
                    case 34: {
                        this.waiting = true;
                        boolean learn = this.reader.readBoolean();
                        short kind = this.reader.readShort();
                        short index = this.reader.readShort();
                        Skill skill = null;
                        // kind 0 picks an attack skill; kind 2 picks a move skill, which also
                        // becomes the active skill type.
                        switch (kind) {
                            case 0: {
                                skill = GameState.player.attackSkills[index];
                                break;
                            }
                            case 2: {
                                skill = GameState.player.moveSkills[index];
                                GameState.player.activeSkillType = index;
                                break;
                            }
                        }

                        // Forgetting a skill needs no dialog: resumeChain clears the wait set
                        // above within the same round.
                        if (!learn) {
                            skill.learned = false;
                            this.resumeChain();

                        } else {
                            if (!skill.learned) {
                                // Learning attack skill 0 sets its type instead of its learned
                                // flag.
                                if (kind == 0 && index == 0) {
                                    skill.type = 0;
                                } else {
                                    skill.learned = true;
                                }

                            }

                            StringBuffer text = new StringBuffer();
                            text.append("Đạt được kỹ năng: ");
                            text.append(skill.name);
                            GameState.hud.callback = this;
                            GameState.player.refreshSkillSet();
                            GameState.hud.dialogBox.show(text.toString().toCharArray());
                        }


                    }

                    break;
                    case 36: {
                        boolean locked = this.reader.readBoolean();

                        GameState.hud.setShaking(locked);


                    }

                    break;
                    case 37: {
                        // The first boolean is read only to keep the reader aligned.
                        this.reader.readBoolean();
                        String fileName = this.reader.readString();
                        MusicPlayer.getInstance().setTrack(fileName);
                        System.out.println("LoadMusic " + fileName);
                    }

                    break;
                    case 38: {
                        // The screen fade and the music fade run together in the same direction.
                        boolean fadeIn = this.reader.readBoolean();
                        int color = this.reader.readInt();

                        GameState.hud.setFade(fadeIn, color);
                        if (fadeIn) {
                            MusicPlayer.fadeIn();
                        } else {
                            MusicPlayer.fadeOut();
                        }

                    }

                    break;
                    case 39: {
                        restoreAnimations();

                    }

                    break;
                    case 42: {//Delay
                        // Blocks with this runner as the HUD callback and the duration in
                        // cooldownTime; onCallback 42 resumes it.
                        this.waiting = true;
                        short duration = this.reader.readShort();

                        final GameScreen hud = GameState.hud;
                        hud.callback = this;
                        hud.cooldownTime = duration;

                    }
                    break;
                    case 43: {
                        this.waiting = true;
                        boolean up = this.reader.readBoolean();
                        short statId = this.reader.readShort();
                        short statValue = this.reader.readShort();
                        StringBuffer msg = new StringBuffer();
                        // Stat 11 changes nothing and resumes at once. Other stats are raised or
                        // lowered by statValue and announced with text-table entry 24 or 25 and
                        // the stat name, and the stat id is kept in limit.
                        if (statId == 11) {
                            resumeChain();
                        } else {
                            if (up) {
                                msg.append(TextTable.getInstance().getChars((short) 24));
                            } else {
                                msg.append(TextTable.getInstance().getChars((short) 25));
                            }
                            GameState.player.applyBonus(statId, up ? statValue : -statValue);

                            GameState.hud.callback = this;
                            msg.append(Hero.getStatName(statId)).append(statValue);
                            GameState.hud.dialogBox.show(msg.toString().toCharArray());
                            this.limit = statId;
                        }
                    }

                    break;
                    case 45: {//talk message
                        this.waiting = true;
                        // Variables set by opcodes 110 and 111 are substituted anywhere in the
                        // message; the long form has an extra long operand that is passed to the
                        // dialog as a timeout.
                        String message = this.reader.readString();
                        message = translateAll(message);
                        boolean longMessage = this.reader.readBoolean();

                        GameState.hud.callback = this;
                        if (longMessage) {
                            long timeout = this.reader.readLong();
                            GameState.hud.dialogBox.showUntilDigit(message.toCharArray(), timeout);
                        } else {
                            GameState.hud.dialogBox.show(message.toCharArray());
                        }
                    }
                    break;
                    case 46: {
                        int status = this.reader.readByte();

                        // Status 2 also fires HUD frame event 0. The hero stops leaping and
                        // running and restarts its animation in the new state.
                        if (status == 2) {
                            GameState.hud.onFrameEvent(0);
                        }

                        GameState.player.leaping = false;
                        GameState.player.running = false;

                        GameState.player.state = status;
                        GameState.player.onStart();
                        GameState.player.restartAnimation();
                        GameState.hud.keyState.pressed = 0;
                    }

                    break;
                    case 48: {

                        this.waiting = true;
                        boolean instant = this.reader.readBoolean();
                        int actorX = GameState.player.posX;
                        int actorY = GameState.player.posY;

                        // With a foreground layer and the hero at y 170 or more, the target y
                        // moves up by 170 minus half the view height. Example: a view height of
                        // 320 and a hero at y 200 give 200 - (170 - 160) = 190.
                        if ((GameMap2.getInstance().foreground != null) && (actorY >= 170)) {
                            actorY -= 170 - (GameState.hud.viewHeight >> 1);
                        }

                        panCamera(actorX, actorY, instant);

                    }

                    break;
                    case 49: {

                        String roleName = this.reader.readString();
                        boolean deathDone = this.reader.readBoolean();
                        GameMap2 mapEngine = GameMap2.getInstance();
                        Actor ae = mapEngine.findMonster(roleName);
                        if (ae != null) {
                            ae.setDeathDone(deathDone);
                        }

                    }

                    break;
                    case 50: {
                        // Waits on the item panel; onCallback 50 resumes only when the choice is
                        // 100.
                        openItemPanel();
                    }
                    break;
                    case 51: {

                        String actorName = this.reader.readString();
                        short animId = this.reader.readShort();
                        short frame = this.reader.readShort();
                        short x = this.reader.readShort();
                        short y = this.reader.readShort();
                        boolean centerCamera = this.reader.readBoolean();
                        // flag decides whether the runner blocks until the effect reports back;
                        // with false the script continues while the effect plays.
                        this.flag = this.reader.readBoolean();
                        if (this.flag) {
                            this.waiting = true;
                        }
                        boolean useTracking = this.reader.readBoolean();
                        Sprite sprite = new Sprite();
                        ObjectRegistry.getInstance().register(animId, sprite);

                        sprite.sequenceId = frame;
                        sprite.posX = x;
                        sprite.posY = y;
                        sprite.restart();

                        GameState.hud.callback = this;
                        GameState.hud.setEffect(sprite, actorName, centerCamera, this.flag, useTracking);

                    }

                    break;
                    case 52: {
                        String actorName = this.reader.readString();

                        // Passing a null sprite clears the effect for the named actor.
                        GameState.hud.setEffect(null, actorName, true, false, false);


                    }

                    break;
                    case 53: {

                        showBubbles();

                    }

                    break;
                    case 55: {
                        this.waiting = true;
                        GameState.player.state = 2;
                        GameState.player.onStart();
                        GameState.hud.onFrameEvent(0);
                        GameScreen hud = GameState.hud;
                        // The status text slides in from offset -200 while the runner waits for
                        // the HUD callback.
                        hud.introActive = true;
                        hud.introOffset = -200;
                        hud.statusChars = this.reader.readString().toCharArray();
                        hud.callback = this;
                        this.waiting = true;
                    }
                    break;
                    case 57: {
                        boolean showRegionEffect = this.reader.readBoolean();

                        GameMap2 engine = GameMap2.getInstance();
                        if (showRegionEffect) {
                            engine.enableRegionEffect();
                        } else {
                            engine.disableRegionEffect();
                        }

                    }

                    break;
                    case 58: {
                        // The form is read as an unsigned byte.
                        int form = this.reader.readByte() & 255;
                        GameState.player.setForm(form);

                    }

                    break;
                    case 60: {
                        short mode = this.reader.readShort();
                        GameState.player.setMode(mode);
                    }

                    break;
                    case 61: {

                        this.waiting = true;

                        // screen.subScript points at this runner while the offer is pending, and
                        // onCallback 61 clears it. A feature that is already unlocked sets the
                        // stat to 1 and continues at once; otherwise the stat is 0 and an options
                        // dialog with pending action 20 appears, with the code kept in
                        // screen.serial.
                        byte promotionCode = this.reader.readByte();

                        final String statName = new String(
                                TextTable.getInstance().getChars((short) 113));
                        GameState.screen.subScript = this;
                        if (promotionCode == 0 && Platform.gameUnlocked) {
                            GameState.setStat(statName, 1);
                            resumeChain();
                        } else if (promotionCode == 5 && Platform.chestBreakerUnlocked) {
                            GameState.setStat(statName, 1);
                            resumeChain();
                        } else {
                            GameState.setStat(statName, 0);
                            StringBuffer str = new StringBuffer();
                            if (promotionCode == 0) {
                                str.append("Mở ra toàn bộ nội dung tiếp theo của trò chơi hưởng thụ niềm vui thú! Tặng {20000 kim, 5 Tứ Đẳng Thiết, 5  Tứ Đẳng Bố, 3 Thần Thủy }.");
                                str.append("& Lập tức mở toàn bộ nội dung trò chơi không?");
                            } else if (promotionCode == 5) {
                                str.append("Phá Bảo Quyết: Mở bảo rương bị khóa { không cần chìa khóa }; Đồng thời tặng { gấp đôi tiền tài }.");
                                str.append("& Có lập tức mở Phá Bảo Quyết không?");
                            }
                            GameState.hud.dialogBox.pendingAction = 20;
                            GameState.hud.dialogBox.showOptions(str.toString().toCharArray());
                            GameState.screen.serial = promotionCode;

                        }
                    }

                    break;
                    case 64: {
                        spawnEffects();
                    }
                    break;
                    case 67: {//SetMap
                        boolean enabled = this.reader.readBoolean();
                        GameMap2 engine = GameMap2.getInstance();
                        // Carriers are forgotten before the flag changes; with riding on, the hero
                        // picks its carrier again.
                        engine.forgetCarriers();

                        GameMap2.ridingEnabled = enabled;
                        if (enabled) {
                            GameState.player.updateCarrier();
                        }
                    }
                    break;
                    case 75: {


                        // Unconditional jump to the instruction whose index is tag.
                        short tag = this.reader.readShort();
                        skipTo(tag);
                        System.out.println("Jump " + tag);
                    }

                    break;
                    case 76: {

                        ObjectRegistry.getInstance();
                        short index = this.reader.readShort();
                        short name = this.reader.readShort();
                        byte kind = this.reader.readByte();

                        GameMap map = GameState.map;
                        map.addEntity(index, name, kind);


                    }

                    break;
                    case 78: {
                        this.waiting = true;
                        // ops 0 and 1 wait for the HUD phase to report back; ops 2 and 3 release
                        // the wait straight away.
                        int op = this.reader.readByte() & 255;
                        GameState.hud.callback = this;
                        if (op == 1) {
                            GameState.hud.resetPhase();
                        } else if (op == 0) {
                            GameState.hud.endPhase();
                        } else if (op == 2) {
                            GameState.hud.startPhaseTimer();
                            this.resumeChain();
                        } else if (op == 3) {
                            GameState.hud.unlockInput();
                            this.resumeChain();
                        }
                    }

                    break;

                    case 79: {//caption
                        this.waiting = true;
                        // The first int becomes the caption background colour and the second its
                        // text colour; display restarts at position 0 with full alpha.
                        int x = this.reader.readInt();
                        int color = this.reader.readInt();
                        char[] text = this.reader.readString().toCharArray();
                        GameState.hud.callback = this;
                        GameState.hud.captionShown = true;

                        GameState.hud.caption = text;
                        GameState.hud.captionBgColor = x;
                        GameState.hud.captionColor = color;
                        GameState.hud.captionPos = 0;
                        GameState.hud.captionLen = 0;
                        GameState.hud.textAlpha = 255;
                        GameState.hud.closing = false;
                    }
                    break;
                    case 80: {
                        String actorName = this.reader.readString();

                        Actor actor;
                        // Removal tries the monster, the map sprite and the hero in that order; a
                        // name that matches none of them ends all projectiles instead.
                        if ((actor = GameMap2.getInstance().findMonster(actorName)) != null) {
                            actor.removeStats();
                            actor.inScene = false;
                            GameMap2.getInstance().remove(actor);
                            actor.removeFromWorld();
                        } else {
                            SpriteEntity sprite;
                            if ((sprite = GameMap2.getInstance().findSprite(actorName)) != null) {

                                sprite.inScene = false;

                                GameMap2.getInstance().detach(sprite);
                                GameState.actorLayer.removeSprite(sprite);
                                sprite.releaseImages();

                            } else if (actorName.equals(GameState.player.label)) {
                                GameState.actorLayer.removeSprite(GameState.player);
                                GameState.player.inScene = false;
                            } else {
                                GameMap2.getInstance().endProjectiles();


                            }
                        }
                    }

                    break;
                    case 81: {

                        this.waiting = true;
                        int luckyNumber = this.reader.readByte();

                        GameState.hud.callback = this;
                        // 0 means a random number from randomRange(1, 8).
                        if (luckyNumber == 0) {
                            luckyNumber = GameState.randomRange(1, 8);
                        }

                        GameState.hud.rollDice(luckyNumber);


                    }

                    break;
                    case 82: {

                        String actorName = this.reader.readString();
                        byte action = this.reader.readByte();
                        // The name curbox refers to the label of the active menu entity.
                        if (actorName.equals("curbox")) {
                            actorName = GameState.hud.activeMenu.label;
                        }
                        GameScreen hud = GameState.hud;
                        SpriteEntity sprite = GameMap2.getInstance().findSprite(actorName);
                        if (sprite != null) {
                            switch (action) {
                                case 0: {
                                    sprite.state = 2;
                                    sprite.onPrepare();
                                    break;
                                }
                                case 1: {
                                    sprite.state = 7;
                                    sprite.onPrepare();
                                    break;
                                }
                                // Action 2 records the same name-plus-minimap stat that opcode 32
                                // checks, so the chest is not created again, and takes the sprite
                                // off the map.
                                case 2: {
                                    StringBuffer key = new StringBuffer();
                                    key.append(actorName).append(hud.minimapLabel);
                                    GameState.setStat(key.toString(), 1);
                                    GameMap2.getInstance().detach(sprite);
                                    GameState.actorLayer.removeSprite(sprite);
                                    break;
                                }

                            }
                        }


                    }

                    break;
                    case 83: {
                        boolean followingTarget = this.reader.readBoolean();
                        GameState.hud.followingTarget = followingTarget;

                    }

                    break;
                    case 84: {
                        // Values 0 to 9 do nothing; any other value starts a hint and sets this
                        // runner as callback without waiting, so the script keeps running and
                        // onCallback 84 later calls resumeChain.
                        switch (this.reader.readByte()) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                break;

                            default: {
                                GameState.hud.hintPending = true;
                                GameState.hud.hintTimer = 0;
                                GameState.hud.callback = this;
                                break;
                            }
                        }

                    }

                    break;
                    case 85://MapStage
                    {
                        // Changing the stage id also resets scrolling.
                        short stageId = this.reader.readShort();

                        GameState.map.mapId = stageId;
                        GameState.hud.resetScroll();
                    }

                    break;
                    case 86: {

                        // Overwrites the registers that advance() and the completion callbacks
                        // compare, reading both as signed bytes.
                        this.limit = this.reader.readByte();
                        this.counter = this.reader.readByte();


                    }

                    break;
                    case 87: {
                        String roleName = this.reader.readString();
                        boolean enemy = this.reader.readBoolean();
                        short slot = this.reader.readShort();
                        String scriptPath = this.reader.readString();

                        Actor actor;
                        if ((actor = GameMap2.getInstance().findMonster(roleName)) != null) {
                            // An empty path leaves the slot unchanged; the enemy flag is set
                            // either way.
                            if (scriptPath != null && scriptPath.length() != 0) {
                                actor.setSlot(new ScriptRunner(scriptPath), slot);
                            }
                            actor.enemy = enemy;
                        }


                    }

                    break;
                    case 88: {//SetActorHurt
                        String actorName = this.reader.readString();
                        short targetId = this.reader.readShort();
                        // The third operand is read and discarded to keep the reader aligned.
                        this.reader.readString();

                        Actor actor = GameMap2.getInstance().findMonster(actorName);
                        if (actor != null) {
                            actor.targetId = targetId;
                        }
                    }

                    break;
                    case 89: {

                        setActorLevels();


                    }

                    break;
                    case 91://TouchAward
                    {

                        this.waiting = true;
                        GameState.hud.callback = this;
                        // The award panel stays up until onCallback 91 hides it and resumes.
                        GameState.hud.showAward(true);


                    }

                    break;

                    case 92://ShowCurSpeedTip
                    {

                        String roleName = this.reader.readString();

                        GameState.hud.showSpeedTip(roleName);

                    }

                    break;
                    case 94://PutbagSpace
                    {

                        boolean put = this.reader.readBoolean();
                        byte count = this.reader.readByte();
                        int itemId = this.reader.readInt();

                        GameState.hud.changeItemCount(put, count, itemId);


                    }

                    break;
                    case 95://PlayTransition
                    {

                        String caption = this.reader.readString();

                        GameScreen hud = GameState.hud;
                        hud.transitionActive = true;
                        hud.caption = caption.toCharArray();
                        hud.captionPos = 0;
                        hud.captionLen = 0;


                    }

                    break;
                    case 96: {

                        boolean suspended = this.reader.readBoolean();
                        String targetName = this.reader.readString();

                        GameState.hud.suspended = suspended;
                        GameState.hud.followName = targetName;

                    }

                    break;
                    case 97://Creature
                    {

                        boolean playAnim = this.reader.readBoolean();
                        short templateId = this.reader.readShort();
                        int minRange = this.reader.readInt();
                        int maxRange = this.reader.readInt();
                        GameState.hud.spawnCreature(templateId, playAnim, minRange, maxRange);


                    }

                    break;
                    case 98://ProcessQuest
                    {

                        short questId = this.reader.readShort();
                        short questStage = this.reader.readShort();

                        Quest quest = MissionManager.getInstance().getMission(questId);

                        // Only stage 0 is handled: it starts the quest, shows its title with the
                        // done label and ticks quests, without blocking the script.
                        switch (questStage) {
                            case 0: {
                                quest.completed = false;
                                quest.started = true;

                                StringBuffer text = new StringBuffer();
                                text.append(quest.title).append(" ").append(GameState.hud.doneLabel);

                                GameState.hud.dialogBox.show(text.toString().toCharArray());
                                GameState.hud.pause();
                                MissionManager.getInstance().tickAll();
                                break;
                            }
                        }
                    }

                    break;

                    case 99://TutorialState
                    {

                        // Values 0, 1, 2 and 4 block until the guide calls back; 0 also sets the
                        // stat that onCallback 30 checks before offering kind 8 items. Other
                        // values do nothing.
                        switch (this.reader.readByte()) {
                            case 0:
                                GameState.setStat("Bài giảng Phụ Ma", 1);
                                this.waiting = true;
                                GameState.hud.callback = this;
                                GameState.hud.startGuide("t1");
                                break;
                            case 1:
                                this.waiting = true;
                                GameState.hud.callback = this;
                                GameState.hud.startGuide("t2");
                                break;
                            case 2:
                                this.waiting = true;
                                GameState.hud.callback = this;
                                GameState.hud.startGuide("t3");
                                break;
                            case 4:
                                this.waiting = true;
                                GameState.hud.callback = this;
                                GameState.hud.startGuide("t4");
                                break;
                        }
                    }
                    break;

                    case 100: {

                        setHeroRoute();


                    }

                    break;
                    case 101://MoveObj
                    {
                        boolean stop = this.reader.readBoolean();

                        // false drops the hero's route; true stops the hero and registers the
                        // callback without setting waiting.
                        if (!stop) {
                            GameState.player.route = null;
                        } else {
                            GameState.hud.callback = this;
                            GameState.player.stop();
                        }


                    }

                    break;
                    case 102://StainRandom
                    {

                        String statName = this.reader.readString();
                        short minValue = this.reader.readShort();
                        int maxValue = this.reader.readShort();
                        // A non-zero rollMaxCut lowers the upper bound. Example: 1 to 10 with a
                        // cut of 3 draws randomRange(1, 7).
                        if (GameState.player.rollMaxCut != 0) {
                            maxValue -= GameState.player.rollMaxCut;
                        }
                        GameState.setStat(statName, GameState.randomRange(minValue, maxValue));
                    }

                    break;
                    case 103: {

                        this.waiting = true;
                        short animId = this.reader.readShort();
                        short frame = this.reader.readShort();
                        short x = this.reader.readShort();
                        short y = this.reader.readShort();
                        // Unlike opcode 51, the camera and interaction operands are read here as
                        // shorts.
                        short centerCamera = this.reader.readShort();
                        short interact = this.reader.readShort();
                        Sprite sprite = new Sprite();
                        ObjectRegistry.getInstance().register(animId, sprite);

                        sprite.sequenceId = frame;
                        sprite.posX = x;
                        sprite.posY = y;
                        sprite.restart();
                        GameState.hud.callback = this;

                        ImageCache.getInstance().releaseImage(sprite.image);
                        GameState.hud.setSlidingSprite(sprite, true, centerCamera, interact);


                    }

                    break;
                    case 104: {
                        GameState.hud.setSlidingSprite(null, false, 0, 0);

                    }

                    break;
                    case 105: {

                        handleEvent();
                    }

                    break;
                    case 106: {
                        removeTileScripts();
                    }
                    break;
                    case 107: {

                        loadMoves();

                    }
                    break;
                    case 108: {
                        if (this.reader.readBoolean()) {
                            GameState.map.unstashScripts();
                        } else {
                            GameState.map.stashScripts();
                        }

                    }
                    break;
                    case 109://Action method
                    {

                        boolean enable = this.reader.readBoolean();
                        int delay = this.reader.readInt();
                        String menuName = this.reader.readString();
                        GameState.hud.scheduleMenu(menuName, delay, enable);
                    }

                    break;
                    case 110: {//SetVar
                        String variable = this.reader.readString();
                        String value = this.reader.readString();
                        // Overwrites any earlier value for the variable.
                        replacements.put(variable, value);
                    }
                    break;
                    case 111: {
                        String variable = this.reader.readString();
                        String suffix = this.reader.readString();
                        // The suffix is first looked up as a whole variable name, then appended to
                        // the variable's current value. Example: with A set to x and B set to y,
                        // appending B to A makes A equal xy.
                        suffix = translate(suffix);
                        if (replacements.get(variable) != null) {
                            suffix = replacements.get(variable) + suffix;
                        }
                        replacements.put(variable, suffix);
                    }

                    break;
                    default:
                        // Unknown opcodes are skipped: chunkLen counts the opcode byte plus the
                        // operands, and the opcode byte has already been read, hence minus one.
                        this.reader.skip(chunkLen - 1);
                        break;

                }
            } catch (Exception ex) {
            }

            // pc moves on even when an instruction threw, and a blocking instruction returns here
            // so that the next round starts at the following instruction.
            this.pc++;
            if (this.waiting) {
                return;
            }
        }
    }

    /**
     * A last instruction that waits keeps the script unfinished until its callback arrives.
     */
    public final boolean isFinished() {
        return ((this.pc >= this.codeLength) && (!this.waiting));
    }

    /**
     * Called by the HUD, by movers and by run() when a child ends; the stored opcode selects the
     * reaction, and opcodes without a case do nothing.
     */
    public final void onCallback(int choice, Object target) {
        switch (this.opcode) {
            // Each path completion from opcode 7 is counted by advance.
            case 7: {
                this.advance();
                return;
            }
            case 8:
            case 18:
                this.resumeChain();
                return;
            case 20: {
                this.onEventDone(target);
                return;
            }
            case 23: {
                // hud.quest is set while a fulfilled quest pays out; each callback advances it,
                // and the script resumes once advance returns true, which also clears both
                // callback and quest.
                Quest quest = GameState.hud.quest;
                if ((quest != null) && (quest.advance(choice))) {
                    this.resumeChain();
                    GameState.hud.callback = null;
                    GameState.hud.quest = null;
                }
                return;
            }
            case 24: {
                this.endTransition();
                return;
            }
            case 25: {
                this.resumeChain();
                GameState.hud.pause();
                MissionManager.getInstance().tickAll();
                return;
            }
            case 27: {
                TitleScreen.running = false;
                this.subScript = null;
                this.resumeChain();
                return;
            }
            case 28: {
                GameState.setStat(this.choiceStat, choice);
                this.resumeChain();
                return;
            }
            case 30: {
                // Step machine for the item-gain dialog: loopCount counts callbacks since
                // gainItems set it to 0, and the item id sits in the upper 16 bits of limit.
                // Example: item 5 with count 3 is stored as 5 << 16 | 3 = 327683, and 327683 >> 16
                // gives 5.
                this.loopCount++;
                int itemId = this.limit >> 16;

                // First callback, after the gain dialog: items in the craft-hint list show one
                // more message, cards of kind 6 ask whether to equip, and kind 8 items ask about
                // enchanting when the guide stat is 1; anything else resumes.
                if (this.loopCount == 1) {
                    short[] craftHintIds = new short[]{101, 107, 112, 119, 125, 130, 136, 142, 148, 154, 159, 165, 171, 177, 183, 188, 194, 200, 206, 212, 217, 223, 229, 235};
                    boolean craftHint = false;
                    for (int i = 0; i < craftHintIds.length; i++) {
                        if (itemId == craftHintIds[i]) {
                            craftHint = true;
                            break;
                        }
                    }
                    if (craftHint) {
                        GameState.hud.callback = this;
                        GameState.hud.dialogBox.show("Có trang bị mới có thể chế tạo!");
                    } else if (GameState.getItem((short) itemId).kind == 6) {
                        // Item 0 resumes without asking.
                        if (itemId == 0) {
                            this.resumeChain();
                            return;
                        }
                        GameState.hud.callback = this;
                        StringBuffer prompt = new StringBuffer();
                        prompt.append("Bạn có muốn trang bị thẻ võ tướng mới không {").append(GameState.getItem((short) itemId).name).append("}?");
                        GameState.hud.dialogBox.pendingAction = 115;
                        GameState.hud.dialogBox.showOptions(prompt.toString().toCharArray());
                    } else {
                        if (GameState.getItem((short) itemId).kind == 8 && GameState.getStat("Bài giảng Phụ Ma") == 1) {
                            Item item = GameState.getItem((short) itemId);
                            StringBuffer prompt = new StringBuffer("Đạt được {").append(item.name).append("}, Chức năng: ").append(item.description).append("Có ngay lập tức Phụ Ma không?");
                            GameState.hud.dialogBox.pendingAction = 118;
                            GameState.hud.dialogBox.showOptions(prompt.toString().toCharArray());
                            return;
                        }
                        this.resumeChain();
                    }

                } else if (this.loopCount == 2) {
                    // Second callback: choice 200 on a card replaces whatever card sits in slot 5
                    // and selects its skill; choice 200 on a kind 8 item opens enchanting and
                    // keeps the runner waiting for a further callback.
                    if (choice == 200 && GameState.getItem((short) itemId).kind == 6) {
                        if (GameState.player.equipped[5] != null) {
                            GameState.player.equipped[5].unequip();
                        }
                        Buff card = GameState.player.getInventoryItem((short) itemId);
                        card.equip();

                        GameState.player.equipped[5] = card;

                        GameState.player.selectedSkill = GameState.player.equipped[5].template.typeId;
                    }
                    if (choice == 200 && GameState.getItem((short) itemId).kind == 8) {
                        GameState.hud.openEnchant((short) itemId);
                        return;
                    }
                    this.resumeChain();
                    return;
                }
                // Later callbacks come from enchanting: a choice other than 200 on a kind 8 item
                // keeps waiting, while 200 clears enchantPending and resumes.
                if (choice != 200 && GameState.getItem((short) itemId).kind == 8) {
                    return;
                }
                if (choice == 200 && GameState.getItem((short) itemId).kind == 8) {
                    GameState.hud.enchantPending = false;
                }
                this.resumeChain();
                return;
            }
            case 33: {
                this.resumeChain();
                return;
            }
            case 34: {
                // While the stat named by text-table entry 118 is still 0, the callback only sets
                // it and leaves the runner waiting; once it is set, callbacks resume.
                final String trophyFlag = new String(
                        TextTable.getInstance().getChars((short) 118));
                if (GameState.getStat(trophyFlag) == 0) {
                    GameState.setStat(trophyFlag, 1);
                } else {
                    this.resumeChain();
                }
                return;
            }
            case 42:
            case 43:
            case 45:
            case 48:
                this.resumeChain();
                return;
            case 50: {
                // Other choices leave the panel and the wait in place.
                if (choice == 100) {
                    this.resumeChain();
                }
                return;
            }
            case 51:
            case 53:
            case 55:
                this.resumeChain();
                return;
            case 61: {
                // Clears the link that opcode 61 set on the screen before resuming.
                final ScriptRunner s = this;
                GameState.screen.subScript = null;
                s.resumeChain();
                return;
            }
            // A callback after these opcodes is ignored.
            case 64:
            case 66:
                return;
            case 78:
            case 79:
            case 81:
            case 84: {
                this.resumeChain();
                return;
            }
            case 86:
                return;
            case 91: {
                GameState.hud.showAward(false);
                this.resumeChain();
                return;
            }
            case 99:
            case 101: {
                this.resumeChain();
                return;
            }
            case 102:
                return;
            case 103: {
                this.resumeChain();
                return;
            }
            case 105: {
                this.resumeChain();
                // limit 2 with counter 1 is the trial-result case of handleEvent; after resuming,
                // the trial stage is cleared and the trial ended.
                if (this.limit == 2 && this.counter == 1) {
                    GameState.hud.trialStage = 0;
                    GameState.hud.endTrial();
                }
                return;
            }
            case 107: {
                // Counts one finished mover of opcode 107; the script resumes once all roleCount
                // movers have reported.
                this.counter++;
                if (this.counter >= this.limit) {
                    this.resumeChain();
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Called when a mover started by playAnimations finishes.
     */
    public final void onEventDone(Object target) {
        Mover mover = (Mover) target;
        if (target == null) {
            return;
        }

        // Only movers marked dirty, which playAnimations does when waiting for actors, count
        // towards the total kept in limit.
        if (mover.dirty) {
            this.limit++;
        }
        mover.listener = null;
        // Movers played with both the before and after flags are removed from the world once done.
        if (mover.hidden) {
            Actor actor;
            if ((actor = GameMap2.getInstance().findMonster(mover.label)) != null) {
                GameMap2.getInstance().remove(actor);
                actor.removeStats();
                actor.removeFromWorld();
            } else {
                SpriteEntity sprite;
                sprite = GameMap2.getInstance().findSprite(mover.label);
                if (sprite != null) {
                    GameMap2.getInstance().detach(sprite);
                    sprite.releaseImages();
                    GameState.actorLayer.removeSprite(sprite);
                }
            }
        }
        // Resumes when the count reaches the entry count from opcode 20, then resets the count.
        // Example: counter 3 and three dirty movers reporting bring limit to 3 and release the
        // script.
        if (this.limit >= this.counter && (this.waitForActors)) {
            this.resumeChain();
            this.limit = 0;
        }
    }

    /**
     * Reads the hero's target point and route; a negative coordinate takes both values from the
     * BOSSX and BOSSY stats.
     */
    private void setHeroRoute() {
        int x = this.reader.readShort();
        int y = this.reader.readShort();
        int routeLength = this.reader.readByte();
        if ((x < 0) || (y < 0)) {
            x = GameState.getStat("BOSSX");
            y = GameState.getStat("BOSSY");
        }


        final short[] route = new short[routeLength];

        for (int i = 0; i < routeLength; i++) {
            route[i] = this.reader.readShort();
        }


        GameState.player.route = route;
        GameState.player.targetX = x;
        GameState.player.targetY = y;


    }

    /**
     * Gives each listed mover a step list of direction, duration, step count and reverse flag,
     * read as unsigned bytes; names with no matching monster fall back to the hero. limit becomes
     * the mover count and counter 0, so onCallback 107 can count completions.
     */
    private void loadMoves() {
        this.waiting = true;

        short roleCount = this.reader.readShort();
        this.limit = roleCount;
        this.counter = 0;

        for (int i = 0; i < roleCount; i++) {
            String roleName = this.reader.readString();

            int moveCount = this.reader.readByte() & 255;

            int[] directions = new int[moveCount];
            int[] durations = new int[moveCount];
            int[] steps = new int[moveCount];
            boolean[] reverse = new boolean[moveCount];

            for (int j = 0; j < moveCount; j++) {
                directions[j] = this.reader.readByte() & 255;
                durations[j] = this.reader.readByte() & 255;
                steps[j] = this.reader.readByte() & 255;
                reverse[j] = this.reader.readBoolean();
            }

            Mover mover = GameMap2.getInstance().findMonster(roleName);
            if (mover == null) {
                mover = GameState.player;
            }


            mover.index = 0;
            mover.finished = true;

            mover.directions = directions;
            mover.durations = durations;
            mover.steps = steps;
            mover.reverse = reverse;

            GameState.hud.callback = this;
        }
    }

    /**
     * Collects the matching keys first and removes them after the scan, since removing during the
     * indexed scan would shift later entries.
     */
    private void removeTileScripts() {
        String name = this.reader.readString();

        short[] keys = new short[GameState.map.tileScripts.size()];

        int count = 0;
        for (int i = 0, size = GameState.map.tileScripts.size(); i < size; i++) {
            if (((ScriptRunner) GameState.map.tileScripts.valueAt(i)).scriptName.equals(name)) {
                keys[count++] = GameState.map.tileScripts.keyAt(i);
            }
        }

        for (int index = 0; index < count; index++) {
            GameState.map.tileScripts.remove(keys[index]);
        }
    }

    /**
     * Releases the snapshot image whose id opcode 24 kept in limit, then resumes.
     */
    public final void endTransition() {

        ImageCache.getInstance().release((short) this.limit);

        this.resumeChain();
    }

    public final void releaseWait() {

        this.resumeChain();
    }

    /**
     * Undoes playAnimations: each listed mover gets back the frame set and sequence saved in next,
     * and next is cleared so a later play saves afresh. Movers with nothing saved are left alone,
     * and names with no monster fall back to the hero.
     */
    private void restoreAnimations() {
        short entityCount = this.reader.readShort();
        GameMap2 map = GameMap2.getInstance();
        for (int i = 0; i < entityCount; i++) {
            String roleName = this.reader.readString();

            Mover mover;
            if ((mover = map.findMonster(roleName)) == null) {
                mover = GameState.player;
            }

            if (mover.next != null) {
                mover.frameSet = mover.next;
                mover.sequenceId = mover.nextFrame;
                mover.restart();
                mover.next = null;
                mover.onStart();
                mover.ended = false;

            }
        }
    }

    /**
     * Called with the reader just past the current instruction and pc still on it. Moves pc to the
     * next instruction and skips whole chunks until pc equals tag, then steps back one because
     * run() adds one after the switch. Example: pc 4 and tag 7 skip instructions 5 and 6 and leave
     * pc at 6, which run() turns into 7. A tag at or before the current instruction is never met,
     * so the skip runs to the end.
     */
    private void skipTo(int tag) {
        this.pc++;
        while (this.pc != tag && this.pc < this.codeLength) {
            short chunkLen = this.reader.readShort();
            this.reader.skip(chunkLen);
            this.pc++;
        }
        this.pc--;
    }

    /**
     * Counts path completions from opcode 7 against the limit set in startPaths.
     */
    public final void advance() {
        this.counter++;
        if (this.counter >= this.limit) {
            this.resumeChain();
        }
    }

    /**
     * The condition is read before the target so that the reader stays aligned; a non-zero result
     * falls through, and zero jumps to dest.
     */
    private void jumpIfCondition() {
        final ComparisonExpr condition = new ComparisonExpr();
        condition.readFrom(this.reader);

        short dest = this.reader.readShort();
        if (condition.evaluate() != 0) {
            return;
        }
        this.skipTo(dest);
    }

    /**
     * Places one bubble sprite above each listed actor: 40 pixels above the hero, or the height of
     * its draw box above a monster. Every bubble uses animation id 73, and the HUD calls back
     * through setSprites when they end.
     */
    private void showBubbles() {
        this.waiting = true;

        byte roleCount = this.reader.readByte();

        final Sprite[] sprites = new Sprite[roleCount];
        ObjectRegistry registry = ObjectRegistry.getInstance();
        GameMap2 engine = GameMap2.getInstance();
        Rect bounds = new Rect();
        for (int i = 0; i < roleCount; i++) {
            String roleName = this.reader.readString();
            short sequenceId = this.reader.readByte();

            Mover mover = engine.findMonster(roleName);
            final Sprite sprite = new Sprite();
            sprites[i] = sprite;
            if (mover == null) {
                mover = GameState.player;
                mover.fillDrawBox(bounds);
                sprites[i].posY = mover.posY - 40;
            } else {
                mover.fillDrawBox(bounds);
                sprites[i].posY = mover.posY - bounds.getHeight();
            }

            registry.register((short) 73, sprite);


            sprite.sequenceId = sequenceId;
            sprite.restart();
            sprite.posX = mover.posX;

        }

        GameState.hud.setSprites(sprites, this);
    }

    /**
     * Lists the given item ids, dropping ids 13 and 14 once three of the matching pill have been
     * bought. Example: [13, 5, 14] with three max-HP pills and one max-MP pill bought gives [5,
     * 14].
     */
    private void openItemPanel() {

        this.waiting = true;

        short itemCount = this.reader.readShort();

        short[] itemIds = new short[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemIds[i] = this.reader.readShort();
        }

        final short[] shown = new short[itemCount];

        int count = 0;
        final int total = shown.length;
        for (int i = 0; i < total; i++) {
            if ((itemIds[i] != 13 || Buff.maxHpPillsBought < 3) && (itemIds[i] != 14 || Buff.maxMpPillsBought < 3)) {
                shown[count] = itemIds[i];
                count++;
            }
        }
        final short[] result = new short[count];
        System.arraycopy(shown, 0, result, 0, count);

        GameState.hud.callback = this;
        GameState.hud.setItems(result);
    }

    /**
     * Looks up the level table of the current map and the stage progess / 100, so 1250 gives stage
     * 12; a stage above maxSceneStage changes nothing.
     */
    private static void applySceneLevels() {
        byte[] data = (byte[]) GameState.sceneLevels.get(String.valueOf(GameState.map.mapId));
        if (data == null) {
            return;
        }

        int stage = GameState.getStat("progess") / 100;
        if (stage > GameState.maxSceneStage) {
            return;
        }

        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Skips one length-prefixed record per earlier stage to reach this stage's record.
            for (int idx = 0; idx < stage; idx++) {
                short length;
                if ((length = in.readShort()) != 0) {
                    in.skip(length);
                }

            }

            // A zero length means this stage has no levels; otherwise the record holds a common
            // level, then a count of per-label overrides.
            if (in.readShort() == 0) {
                return;
            }
            short level = in.readShort();
            short namedCount = in.readShort();

            GameMap2 engine = GameMap2.getInstance();
            // Applies the common level to each slot of actors below actorsByLabel.size() whose
            // actor is enabled or has a scaled template; during a trial, elite actors gain
            // trialStage - 1 and the others trialLevelBonus.
            for (int j = 0; j < engine.actorsByLabel.size(); j++) {
                final Actor actor = engine.actors[j];
                if ((actor == null) || (!actor.enabled && !actor.template.scaled)) {
                    continue;
                }
                actor.level = level;
                if ((actor.template.elite) && (GameState.hud.trialStage != 0)) {
                    actor.level += GameState.hud.trialStage - 1;
                } else if (GameState.hud.trialStage != 0) {
                    actor.level += GameState.hud.trialLevelBonus;
                }
                actor.loadStats();
            }
            if (namedCount == 0) {
                in.close();
            } else {
                // Overrides are read as a UTF label and a level and get the same trial bonus;
                // labels not present on the map are skipped.
                for (int k = 0; k < namedCount; k++) {
                    String key = in.readUTF();
                    short namedLevel = in.readShort();

                    Actor actor;
                    if ((actor = (Actor) engine.actorsByLabel.get(key)) == null) {
                        continue;
                    }
                    actor.level = namedLevel;
                    if ((actor.template.elite) && (GameState.hud.trialStage != 0)) {
                        actor.level += GameState.hud.trialStage - 1;
                    } else if (GameState.hud.trialStage != 0) {
                        actor.level += GameState.hud.trialLevelBonus;
                    }
                    actor.loadStats();
                }
                in.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Starts a path for each listed role, with names that match no monster moving the hero, and
     * reads coordinates as unsigned 16-bit values. limit and counter are set after the loop, so
     * each completion reported to onCallback 7 is counted by advance.
     */
    private void startPaths() {
        this.waiting = true;
        short roleCount = this.reader.readShort();

        GameMap2 map = GameMap2.getInstance();

        for (int i = 0; i < roleCount; ++i) {
            String roleName = this.reader.readString();

            int pointCount = this.reader.readByte() & 255;

            int pathX[] = new int[pointCount];
            int pathY[] = new int[pointCount];

            for (int j = 0; j < pointCount; ++j) {
                pathX[j] = this.reader.readShort() & 65535;
                pathY[j] = this.reader.readShort() & 65535;
            }

            Actor actor;
            if ((actor = map.findMonster(roleName)) != null) {
                actor.startPath(this, pathX, pathY);
            } else {
                GameState.player.startPath(this, pathX, pathY);
            }
        }

        this.limit = roleCount;
        this.counter = 0;
    }

    /**
     * The effect id is the number between index 4 and the first dot of the file name, so a name
     * whose characters from index 4 to the dot are 12 gives id 12. Each copy is placed on the top
     * layer at its own position moved by dx and dy, and loopCount keeps the number spawned.
     */
    private void spawnEffects() {
        String fileName = this.reader.readString();
        int effectId = Integer.parseInt(fileName.substring(4, fileName.indexOf(".")));
        int count = this.reader.readByte() & 255;
        short[] dx = new short[count];
        short[] dy = new short[count];
        short[] frames = new short[count];

        for (int j = 0; j < count; j++) {
            dx[j] = this.reader.readShort();
            dy[j] = this.reader.readShort();
            frames[j] = this.reader.readShort();
        }

        for (int j = 0; j < count; j++) {
            SpriteEntity effect = new SpriteEntity();
            effect.lastTrapTime = GameCanvas.lastTick;

            effect.setSprite(GameMap2.getInstance().loadTemplate((short) effectId));
            effect.setFrame(frames[j]);

            GameState.topLayer.place(effect, effect.posX + dx[j], effect.posY + dy[j]);
            effect.activate();
            GameMap2.getInstance().attach(effect);
        }
        this.loopCount = count;
    }

    /**
     * flag false removes count items and continues at once. Items of kind 7 are added without a
     * dialog; other kinds show the gain dialog and are then either used count times as combat
     * buffs or added to the inventory.
     */
    private void gainItems() {
        this.waiting = true;
        this.flag = this.reader.readBoolean();

        short itemId = this.reader.readShort();
        int count = this.reader.readByte();
        byte grade = this.reader.readByte();
        if (!this.flag) {
            GameState.player.removeItemCount(itemId, count);
            this.resumeChain();
            return;
        }
        GameState.hud.callback = this;
        if (GameState.getItem(itemId).kind != 7) {
            GameState.hud.dialogBox.showItemGain(this.flag, GameState.getItem(itemId), grade, count);
        } else if (GameState.getItem(itemId).kind == 7 && this.flag) {
            GameState.player.addItemCount(itemId, count);
            this.resumeChain();
            return;
        }

        if (this.flag) {
            if (Buff.isCombatBuff(itemId)) {
                final Buff buff = new Buff(itemId);
                while (count > 0) {
                    buff.use();
                    --count;
                }
            } else {
                GameState.player.addItemCount(itemId, count);
            }
        }
        // Packs item id and count for onCallback 30, keeps the grade in counter and restarts the
        // step count.
        this.limit = itemId << 16 | count & 0xffff;

        this.counter = grade;
        this.loopCount = 0;
    }

    /**
     * The choice stat is zeroed before the list opens; the segments are joined into one text and
     * their lengths passed along so the dialog can split the options again, and onCallback 28
     * stores the picked index.
     */
    private void showChoice() {
        this.waiting = true;
        String title = this.reader.readString();
        title = translateAll(title);
        this.choiceStat = this.reader.readString();
        GameState.setStat(this.choiceStat, 0);
        byte segmentCount = this.reader.readByte();
        String text;
        StringBuffer msg = new StringBuffer();
        int[] segmentLengths = new int[segmentCount];
        for (int index = 0; index < segmentCount; index++) {
            String segment = reader.readString();
            msg.append(segment);
            segmentLengths[index] = segment.length();
        }
        text = msg.toString();
        GameState.hud.callback = this;
        GameState.hud.dialogBox.showList(text.toCharArray(), title.toCharArray(), segmentLengths);
    }

    /**
     * counter holds the number of entries; when waiting for actors and not returning to the menu,
     * limit is zeroed for onEventDone to count, and otherwise the script keeps running.
     */
    private void playAnimations() {
        this.waitForActors = this.reader.readBoolean();
        this.counter = this.reader.readShort();

        if (this.waitForActors && !(GameState.hud.returnToMenu)) {
            this.limit = 0;
            this.waiting = true;
        }

        GameMap2 engine = GameMap2.getInstance();
        final ObjectRegistry registry = ObjectRegistry.getInstance();
        for (int i = 0; i < this.counter; i++) {
            String roleName = this.reader.readString();
            short actionId = this.reader.readShort();

            short sequenceId = this.reader.readShort();
            boolean isBefore = this.reader.readBoolean();
            boolean isAfter = this.reader.readBoolean();

            Mover mover = engine.findMonster(roleName);
            if (mover == null) {
                mover = engine.findSprite(roleName);
            }
            if (mover == null) {
                mover = GameState.player;

            }

            // The frame set and sequence are saved only when nothing is saved yet, so
            // restoreAnimations returns to the state before the first of several plays.
            if (mover.next == null) {
                mover.next = mover.frameSet;
                mover.nextFrame = mover.sequenceId;
            }
            mover.ended = false;
            mover.hasNext = false;
            mover.framesLoaded = false;
            mover.hidden = false;
            registry.register(actionId, mover);
            mover.sequenceId = sequenceId;
            mover.dirty = this.waitForActors;
            mover.restart();
            mover.listener = this;

            // The flags map as follows: neither marks the animation ended, after alone sets
            // hasNext, before alone clears both, and both hide the mover so that onEventDone
            // removes it.
            if (!isBefore && !isAfter) {
                mover.ended = true;
                mover.hasNext = false;
            } else if (!isBefore && isAfter) {
                mover.ended = false;
                mover.hasNext = true;
            } else if (isBefore && !isAfter) {
                mover.ended = false;
                mover.hasNext = false;
            } else {
                mover.hidden = true;
            }
        }
    }

    /**
     * One runner instance is placed on every listed tile, so all of them share its state; pixel
     * positions become tile indices by dividing by 16, so 40, 72 lands on tile 2, 4.
     */
    private void placeTileScripts() {
        String name = this.reader.readString();
        ScriptRunner script = new ScriptRunner(name);
        byte monsterCount = this.reader.readByte();
        for (int i = 0; i < monsterCount; i++) {
            short posX = this.reader.readShort();
            short posY = this.reader.readShort();

            GameState.map.placeScript(script, posX >> 4, posY >> 4);
        }
    }

    private void setActorScripts() {
        String actorName = this.reader.readString();
        byte slot = this.reader.readByte();
        String scriptPath = this.reader.readString();

        GameMap2 engine = GameMap2.getInstance();
        final ScriptRunner script = new ScriptRunner(scriptPath);
        // A name starting with the all-NPC prefix targets every actor; the text after the prefix
        // is a list of substrings separated by '^', and actors whose label contains any of them
        // are skipped.
        if (actorName.startsWith("Tất cả NPC")) {
            String[] filters = null;
            int filterCount = 0;
            if (!actorName.equals("Tất cả NPC")) {
                filters = DrawUtil.split(actorName.substring("Tất cả NPC".length()), '^');
                filterCount = filters.length;
            }
            for (int i = 0; i < engine.actorsByLabel.size(); i++) {
                final Actor actor = engine.actors[i];
                if (actor == null) {
                    continue;
                }
                boolean match = true;
                for (int j = 0; j < filterCount; j++) {
                    if (actor.label.indexOf(filters[j]) != -1) {
                        match = false;
                        break;
                    }
                }
                // Actors whose slot already holds a script of the same name keep it.
                if (match && (actor.getSlot(slot) == null
                        || !actor.getSlot(slot).scriptName.equals(script.scriptName))) {
                    // share the loaded bytes instead of reading the script again
                    ScriptRunner copy = new ScriptRunner();
                    copy.scriptName = script.scriptName;
                    copy.reader = new ByteReader();
                    copy.reader.setData(script.code);
                    copy.codeLength = copy.reader.readShort();
                    actor.setSlot(copy, slot);
                }
            }
            return;
        }
        // A single name sets the slot of that monster; when no monster matches and the name is the
        // hero's, the runner becomes the hero's revive script.
        Actor actor = engine.findMonster(actorName);
        ScriptRunner runner = new ScriptRunner(scriptPath);
        if ((actor == null) && (actorName.equals(GameState.player.label))) {
            GameState.player.reviveScript = runner;
            return;
        }
        actor.setSlot(runner, slot);
    }

    /**
     * Sets the level for each entry and reloads stats; the all-NPC name sets every actor, and any
     * other unknown name is ignored.
     */
    private final void setActorLevels() {
        short count = this.reader.readShort();
        for (int i = 0; i < count; ++i) {
            String name = this.reader.readString();
            short level = this.reader.readShort();

            GameMap2 engine = GameMap2.getInstance();
            Actor actor = null;
            if ((actor = engine.findMonster(name)) == null) {
                if (name.equals("Tất cả NPC")) {
                    int size = engine.actorsByLabel.size();
                    for (int j = 0; j < size; j++) {
                        final Actor monster = engine.actors[j];
                        if (monster == null) {
                            continue;
                        }
                        monster.level = level;
                        monster.loadStats();
                    }
                }
            } else {
                actor.level = level;
                actor.loadStats();
            }
        }
    }

    /**
     * An instant pan centres the view and resumes at once. A smooth pan keeps the runner as
     * callback and sets a step of 15 on each axis, whose sign points from the current camera
     * position towards the target.
     */
    private void panCamera(int targetX, int targetY, boolean instant) {
        if (instant) {
            GameState.hud.centerView(targetX, targetY);
            GameState.hud.syncView();
            this.resumeChain();
        } else {
            final GameScreen hud = GameState.hud;
            hud.callback = this;
            hud.centerView(targetX, targetY);
            hud.clipLeft = hud.clipTop; // the pan (GameScreen tick) aims at (clipLeft, clipTop); centerView leaves (clipTop, clipRight)
            hud.clipTop = hud.clipRight;
            hud.cameraPanning = true;
            hud.clipRight = hud.clipLeft >= hud.cameraX ? 15 : -15;
            hud.clipBottom = hud.clipTop >= hud.cameraY ? 15 : -15;
        }
    }

    /**
     * mode and value are kept in limit and counter, which onCallback 105 checks, and the key
     * operand is translated by exact lookup. Only mode 1, mode 2 with value 1, and mode 3 block.
     */
    private void handleEvent() {

        short mode = this.reader.readShort();

        short value = this.reader.readShort();

        this.limit = mode;
        this.counter = value;
        String key = this.reader.readString();
        key = translate(key);
        // Mode 1 starts trial value and shows its intro.
        if (mode == 1) {
            this.waiting = true;
            GameState.hud.startTrial(value);
            GameState.hud.showTrialIntro(value);
            GameState.hud.callback = this;
            return;
        } else if (mode == 2) {
            // Values 1, 2 and 3 restore progess from progessBuffer. Value 1 also keeps the best
            // stage in the key stat and waits for the result screen, value 2 leaves trial mode
            // silently, value 3 ends the trial, and value 4 saves the current progess in the
            // buffer before setting a fixed one.
            if (value == 1) {
                GameState.setStat("progess", GameState.getStat("progessBuffer"));
                GameState.hud.trialLevelBonus = 0;
                this.waiting = true;
                if (GameState.getStat(key) < GameState.hud.trialStage) {
                    GameState.setStat(key, GameState.hud.trialStage);
                }
                GameState.hud.callback = this;
                GameState.hud.showTrialResult();
                GameState.hud.recordTrial();
                return;


            } else if (value == 2) {
                GameState.setStat("progess", GameState.getStat("progessBuffer"));
                GameState.hud.trialLevelBonus = 0;
                GameState.hud.trialStage = 0;
                GameState.hud.isTrialMode = false;

                return;
            } else if (value == 0) {
                GameState.hud.openTrialMenu();
                return;
            } else if (value == 3) {
                GameState.setStat("progess", GameState.getStat("progessBuffer"));
                GameState.hud.trialLevelBonus = 0;
                GameState.hud.trialStage = 0;
                GameState.hud.endTrial();
                return;
            } else if (value == 4) {
                int progress = GameState.getStat("progess");
                GameState.setStat("progess", 2200);
                GameState.setStat("progessBuffer", progress);

                return;
            }
        }
        if (mode == 3) {
            this.limit = mode;
            this.waiting = true;
            GameState.hud.callback = this;
            GameState.hud.showStory(key);
            return;
        } else if (mode == 4) {
            // Mode 4 value 0 takes off equipment slots 0, 2 and 1 and puts on three fixed buffs;
            // value 1 reverses that.
            if (value == 0) {
                if (GameState.player.equipped[0] != null) {
                    GameState.player.equipped[0].unequip();
                }
                if (GameState.player.equipped[2] != null) {
                    GameState.player.equipped[2].unequip();
                }
                if (GameState.player.equipped[1] != null) {
                    GameState.player.equipped[1].unequip();
                }
                Buff buff = new Buff((short) 129);
                buff.equip();

                buff = new Buff((short) 158);
                buff.equip();

                buff = new Buff((short) 187);
                buff.equip();

            } else if (value == 1) {
                Buff buff = new Buff((short) 129);
                buff.unequip();

                buff = new Buff((short) 158);
                buff.unequip();

                buff = new Buff((short) 187);
                buff.unequip();

                if (GameState.player.equipped[0] != null) {
                    GameState.player.equipped[0].equip();
                }
                if (GameState.player.equipped[2] != null) {
                    GameState.player.equipped[2].equip();
                }
                if (GameState.player.equipped[1] != null) {
                    GameState.player.equipped[1].equip();
                }
            }
            return;
        } else if (mode == 5) {
            if (value == 0) {
                GameState.hud.trialStage = 0;
                GameState.hud.trialLevelBonus = 0;
                return;
            }
            // Mode 5 sets the difficulty; the level bonus comes from the row given by the key
            // parsed as a number and the column value - 1. Example: key 3 and value 2 give
            // floors[3][1] = 3.
            GameState.hud.trialStage = value;
            GameState.setStat("Phụ bản Nan Độ", value);
            int action = Integer.parseInt(key);
            int[][] floors = {
                    {0, 2, 4},
                    {0, 2, 4},
                    {0, 2, 4},
                    {0, 3, 5},
                    {0, 3, 5},
                    {0, 3, 5},
                    {0, 4, 7},
                    {0, 4, 7},
                    {0, 4, 7}
            };
            GameState.hud.trialLevelBonus = floors[action][value - 1];
            return;
        } else if (mode == 6) {
            // Mode 6 raises a skill level and charges 2000 when it reaches level 2, otherwise
            // 3000.
            Buff skill = GameState.player.getInventoryItem(value);
            skill.level++;
            GameState.player.money -= (skill.level == 2 ? 2000 : 3000);
            return;
        } else if (mode == 7) {
            // tile coordinates packed as high byte x, low byte y
            int warpX = (value >> 8 & 0xFF) << 4;
            int warpY = (value & 0xFF) << 4;
            // The tile becomes a pixel point 8 right of its left edge and 8 above its top, made
            // relative to the camera, then packed with x in the high and y in the low 16 bits.
            // Example: value 0x0305 with the camera at 0, 0 gives x 56 and y 72.
            warpX += 8;
            warpY -= 8;
            warpX -= GameState.hud.cameraX;
            warpY -= GameState.hud.cameraY;
            warpY = warpX << 16 | warpY & 65535;
            if (key.equals("ON")) {
                GameState.hud.toggleEffect(true, warpY);
            } else {
                GameState.hud.toggleEffect(false, warpY);
            }


            return;
        } else if (mode == 8) {
            // Mode 8 fills rage for value 0, empties fury for value 1, and enables the ultimate
            // for any value.
            if (value == 0) {
                GameState.player.fillRage();
            }
            if (value == 1) {
                GameState.player.fury = 0;
            }
            GameState.player.hasUltimate = true;
            return;
        } else if (mode == 9) {
            // Mode 9 takes off the card in slot 5, removes items 0 to 8 because the loop bound is
            // the mode itself, and releases the skill animations held by the HUD.
            if (GameState.player.equipped[5] != null) {
                GameState.player.equipped[5].unequip();
            }
            GameState.player.equipped[5] = null;
            for (short b = 0; b < mode; b++) {
                GameState.player.removeItem(b);
            }
            GameState.player.selectedSkill = -1;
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
            GameState.player.activeSkillType = -1;
            return;
        } else if (mode == 10) {
            // Mode 10 selects a description to scroll from x 240; a negative value stores the
            // index without measuring any text.
            GameScreen hud = GameState.hud;
            hud.scrollIndex = value;
            if (hud.scrollIndex >= 0) {
                hud.scrollWidth = TextRenderer.stringWidth(hud.descriptions[hud.scrollIndex]);
                hud.scrollXAlt = 240;
            }
            return;
        }
    }

}
