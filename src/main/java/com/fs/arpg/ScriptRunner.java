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
    int opcode = 0;

    boolean waiting;

    public int pc;

    private int codeLength;

    public String scriptName;

    /** Raw instruction bytes loaded from a resource or the resource pack. */
    private byte[] code;

    private ByteReader reader;

    /** Child script currently being executed by this runner, if any. */
    private ScriptRunner subScript;

    /** Loop limit or bookkeeping register used by several opcodes. */
    private int limit;

    /** Running counter / loop iteration tracker shared across opcodes. */
    private int counter;

    /** Step counter of the item-gain dialog; also holds the effect count of opcode 64. */
    private int loopCount;

    private boolean flag;

    /** Stat that receives the choice made in a text dialog. */
    private String label;

    private boolean repeat;

    /** Counter used to generate default chest names. */
    private static int sequence;

    /** Variable substitution table filled by opcodes 110 and 111. */
    private static Hashtable replacements;

    static {
        replacements = new Hashtable();
    }

    private static ResourcePack archive = null;

    public static void initArchive() {
        if (archive != null) {
            return;
        }

        archive = new ResourcePack("/out.idx", "/out.pkg");
    }

    public ScriptRunner(String scriptName) {
        super();
        this.scriptName = scriptName;
        try {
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

    public ScriptRunner() {

    }

    public final boolean isIdle() {
        ScriptRunner cur = this;
        while (cur.subScript != null) {
            cur = cur.subScript;
        }
        return !cur.isFinished() && !cur.waiting;
    }

    public final void reset() {
        this.reader.pos = 0;
        this.waiting = false;
        this.pc = 0;
        this.reader.skip(2);
        replacements.clear();
    }

    public final void jumpToEnd() {
        this.waiting = false;
        this.pc = this.codeLength;
    }

    public final void pause() {
        this.waiting = true;
    }

    public final void resumeChain() {
        ScriptRunner idleSub = this;
        while (idleSub.subScript != null && idleSub.subScript.isIdle()) {
            idleSub = idleSub.subScript;
        }
        idleSub.waiting = false;
    }

    public final void run() {
        if (!this.isIdle()) {
            return;
        }

        if (this.subScript != null && this.subScript.isIdle()) {
            this.subScript.run();
            if (this.subScript.isFinished()) {
                this.onCallback(0, null);
            }
            return;
        }
        while (this.pc < this.codeLength) {
            try {
                // chunk length, only needed when skipping instructions
                int chunkLen = this.reader.readShort();
                this.opcode = this.reader.readByte();

                switch (this.opcode) {
                    case 2: {
                        String actorName = this.reader.readString();
                        if (GameState.player != null) {
                            System.out.println("CreateActor ERROR:Actor has existed!");
                            break;
                        }
                        GameState.player = new Hero();
                        GameState.player.label = actorName;
                        final Hero h = GameState.player;
                        h.loadRoleFile("role1.dat");
                        h.init();
                        Platform.reset();
                        h.direction = 1;
                        h.onStart();
                        h.activeSkillType = -1;
                        h.init();
                        h.refreshSkillSet();
                        h.hp = h.maxHp;
                        h.mp = h.maxMp;
                    }

                    break;
                    case 3: {
                        String roleName = this.reader.readString();
                        String monsterName = this.reader.readString();
                        byte level = this.reader.readByte();

                        if (this.scriptName.equals("C008") && roleName.equals("role9.dat")) {
                            roleName = "role10.dat";
                        }

                        GameMap2 engine = GameMap2.getInstance();
                        short animId = GameMap2.animationId(roleName);
                        AnimationSet animation = (AnimationSet) engine.animations.get(animId);
                        if (animation == null) {
                            animation = new AnimationSet();
                            animation.typeId = animId;
                            animation.load(roleName);
                            engine.animations.put(animId, animation);
                        }

                        if (!engine.monsterMap.containsKey(monsterName)) {
                            Actor ae = new Actor();
                            ae.setTemplate(animation);
                            ae.label = monsterName;
                            ae.level = level;
                            ae.setState(0);
                            ae.enabled = animation.startsActive;
                            ae.state = 2;
                            if (animation.kind == 1) {
                                ae.friendly = false;
                                ae.setRooted(false);
                            }
                            ae.restartAnimation();
                            ae.loadStats();
                            engine.addMonster(ae);
                        }


                    }

                    break;
                    case 4: {

                        String roleName = this.reader.readString();
                        int direction = this.reader.readByte() & 255;

                        SpriteEntity ai1;
                        Actor ae;
                        if ((ae = GameMap2.getInstance().findMonster(roleName)) != null) {
                            ae.direction = direction;
                            ae.restartAnimation();
                        } else if (roleName.equals(GameState.player.label)) {
                            GameState.player.direction = direction;
                            GameState.player.onStart();
                        } else if ((ai1 = GameMap2.getInstance().findSprite(roleName)) != null) {
                            ai1.direction = direction;
                            ai1.onPrepare();
                        }

                        break;
                    }
                    case 5: {

                        String roleName = this.reader.readString();
                        short x = this.reader.readShort();
                        short y = this.reader.readShort();
                        boolean isRooted = this.reader.readBoolean();

                        SpriteEntity ai1;
                        Actor ae;
                        if ((ae = GameMap2.getInstance().findMonster(roleName)) != null) {
                            ae.placeAt(x, y);
                            ae.setPosition(x, y);
                            if (ae.isRooted()) {
                                ae.setRooted(isRooted);
                            }
                        } else if (roleName.equals(GameState.player.label)) {
                            GameState.player.moveTo(x, y);
                            GameState.hud.updateCamera();
                            if (!GameState.hud.exiting && !GameState.hud.suspended && GameState.player != null) {

                                GameState.hud.centerView(GameState.player.posX, GameState.player.posY);
                                GameState.hud.syncView();
                            }
                        } else {
                            if ((ai1 = GameMap2.getInstance().findSprite(roleName)) != null) {
                                GameState.pendingTask.place(ai1, x, y);
                            }
                        }


                    }

                    break;
                    case 6: {
                        String roleName = this.reader.readString();
                        boolean visible = this.reader.readBoolean();

                        SpriteEntity ai1;
                        Actor ae;
                        if ((ae = GameMap2.getInstance().findMonster(roleName)) != null) {
                            if (!visible) {
                                ae.removeStats();
                                ae.visible2 = false;
                                SpriteLoader q;
                                if (!ae.enabled && (q = (SpriteLoader) ObjectRegistry.getInstance().loaders.get(ae.template.typeId)) != null) {
                                    ae.image = null;
                                    ImageCache.getInstance().release(q.imageId);
                                }
                            } else if (!ae.visible2) {
                                SpriteLoader q = (SpriteLoader) ObjectRegistry.getInstance().loaders.get(ae.template.typeId);
                                if (q != null) {
                                    ae.image = ImageCache.getInstance().loadImage(q.imageId);
                                    ae.visible2 = true;

                                    GameMap2.getInstance().relink(ae);
                                    ae.restartAnimation();
                                    if (ae.template.isBoss) {
                                        GameState.lastTask.insertSprite(ae);
                                    } else {
                                        GameState.pendingTask.insertSprite(ae);
                                    }
                                }
                            }
                        } else if ((ai1 = GameMap2.getInstance().findSprite(roleName)) != null) {
                            if (!visible) {
                                ai1.visible2 = false;
                                GameState.pendingTask.removeSprite(ai1);
                            } else {
                                ai1.visible2 = true;
                                GameState.pendingTask.insertSprite(ai1);
                            }
                        } else if (roleName.equals(GameState.player.label)) {
                            if (!visible) {
                                GameState.pendingTask.removeSprite(GameState.player);
                                GameState.player.visible2 = false;
                            } else if (!GameState.player.visible2) {
                                GameState.player.visible2 = true;
                                GameState.pendingTask.insertSprite(GameState.player);
                            }
                        }

                    }

                    break;
                    case 7: {
                        loadLayers();
                    }
                    break;
                    case 8: {
                        this.waiting = true;

                        GameScreen hud = GameState.hud;


                        hud.chatBuffer = this.reader.readString().toCharArray();
                        hud.hudLines = this.reader.readString().toCharArray();

                        hud.cursorIndex2 = this.reader.readShort();
                        hud.hudIndex = (short) this.reader.readByte();
                        hud.barLeft = this.reader.readBoolean();

                        Rect bounds = new Rect();
                        hud.barSlide = 10;
                        hud.pendingStep = 0;
                        hud.failCount = 0;
                        hud.highlightIndex = 0;
                        hud.sequenceIndex = 0;
                        // ids 69 and 72 carry no portrait
                        if (hud.cursorIndex2 > 0 && hud.cursorIndex2 != 69 && hud.cursorIndex2 != 72) {
                            hud.cs.register(hud.cursorIndex2, hud.cursor);
                            hud.cursor.sequenceId = hud.hudIndex;
                            hud.cursor.restart();
                            hud.barX = 3;
                            hud.cursor.queryTo(bounds);
                            hud.barY = bounds.right - bounds.left;
                            if (!hud.barLeft) {
                                hud.barX = 237;
                            }
                        } else {
                            hud.cursorIndex2 = 0;
                        }
                        hud.menuOpen = true;
                        hud.footerText = true;

                        hud.callback = this;
                        hud.helper.pressed = 0;
                    }
                    break;
                    case 9: {


                        boolean visible = this.reader.readBoolean();
                        if (!visible) {
                            GameState.hud.menuOpen2 = false;
                        }
                        GameState.hud.redrawPending = visible;
                        if (!visible) {
                            GameState.player.pendingMove = false;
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
                        GameState.config.removeObjects();
                        GameState.config = new GameMap(fileName);
                        GameState.hud.resetScroll();
                    }
                    break;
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
                        this.waiting = true;
                        moveActor(this.reader.readShort(), this.reader.readShort(), this.reader.readBoolean());
                        break;
                    }
                    case 19: {
                        String name = this.reader.readString();
                        boolean active = this.reader.readBoolean();

                        GameMap2 mapEngine = GameMap2.getInstance();
                        Actor mon = mapEngine.findMonster(name);
                        mon.enabled = active;
                    }
                    break;
                    case 20: {

                        loadCharacters();

                    }
                    break;
                    case 21: {

                        spawnScripts();

                    }
                    break;
                    case 22: {

                        updateActorCount();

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
                        this.limit = this.reader.readShort();
                        Image snapshot = ImageCache.getInstance().loadImage((short) this.limit);
                        GameState.hud.setSnapshot(snapshot);
                    }
                    break;
                    case 25: {//CompleteQuest
                        short questId = this.reader.readShort();

                        Quest q = MissionManager.getInstance().getMission(questId);

                        if (!q.completed) {
                            this.waiting = true;
                            q.completed = true;

                            q.reset();

                            StringBuffer text = new StringBuffer();
                            TextTable.getInstance().appendChars((short) 23, text);
                            text.append(":");
                            text.append(q.title);

                            GameState.hud.callback = this;
                            GameState.hud.dialogBox.show(text.toString().toCharArray());
                        }
                    }

                    break;
                    case 27: {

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

                        showText();

                    }

                    break;
                    case 29: {//!STOP
                        this.pc = this.codeLength;
                    }

                    break;
                    case 30: {
                        handleSwitch();
                    }
                    break;
                    case 32: {
                        sequence++;

                        String dialogText = reader.readString();
                        String minMineCount = reader.readString();
                        String maxMineCount = reader.readString();
                        String minSpawnChance = reader.readString();
                        String maxSpawnChance = reader.readString();
                        String chestName = reader.readString();
                        if (chestName.length() == 0) {
                            chestName = new StringBuffer()
                                    .append("Bảo rương tên")
                                    .append(sequence)
                                    .toString();
                        }

                        StringBuffer key = new StringBuffer();
                        key.append(chestName).append(GameState.hud.minimapLabel);
                        if (GameState.getStat(key.toString()) == 0) {
                            GameMap2 me = GameMap2.getInstance();
                            EntityTemplate template = me.findTemplate(dialogText);
                            int min_mine = 0;
                            int max_mine = 0;
                            if (Character.isDigit(minMineCount.charAt(0))) {
                                min_mine = Integer.parseInt(minMineCount);
                            } else {
                                min_mine = GameState.getStat(minMineCount);
                            }
                            if (Character.isDigit(maxMineCount.charAt(0))) {
                                max_mine = Integer.parseInt(maxMineCount);
                            } else {
                                max_mine = GameState.getStat(maxMineCount);
                            }
                            SpriteEntity sprite = new SpriteEntity(chestName, min_mine, max_mine);

                            sprite.sprite = template;
                            ObjectRegistry.getInstance().register(template.id, sprite);
                            ScriptRunner frameAcr = null;
                            ScriptRunner frameBcr = null;
                            if (minSpawnChance.length() > 0 && !minSpawnChance.equals("null")) {
                                frameAcr = new ScriptRunner(minSpawnChance);
                            }
                            if (maxSpawnChance.length() > 0 && !maxSpawnChance.equals("null")) {
                                frameBcr = new ScriptRunner(maxSpawnChance);
                            }
                            sprite.frameA = frameAcr;
                            sprite.frameB = frameBcr;
                            sprite.onPrepare();
                            sprite.restart();
                            GameState.pendingTask.insertSprite(sprite);
                            me.attach(sprite);
                        }
                    }

                    break;
                    case 33: {
                        boolean transition = this.reader.readBoolean();
                        GameScreen hud = GameState.hud;
                        if (transition) {
                            TitleScreen.repaintNeeded = false;
                            if (hud.returnToMenu) {
                                hud.mode3 = 2;
                                hud.returnToMenu = false;
                                GameCanvas.popScreen();
                            }
                            hud.finishTransition();
                            GameState.hud.pause();
                            MissionManager.getInstance().tickAll();
                            loadStepData();
                            if ((hud.tooltipText == null) || (hud.tooltipText.length == 0)) {
                                break;
                            }
                            hud.callback = this;
                            hud.dialogBox.showNotice(hud.tooltipText);
                            this.waiting = true;
                        } else {
                            GameState.pendingTask.tickAll();
                            if (!hud.returnToMenu) {
                                hud.resetView();
                                hud.releaseResources();
                            }
                        }


                    }

                    break;
                    case 34: {
                        this.waiting = true;
                        boolean f = this.reader.readBoolean();
                        short kind = this.reader.readShort();
                        short index = this.reader.readShort();
                        Skill skill = null;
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

                        if (!f) {
                            skill.hidden = false;
                            this.resumeChain();

                        } else {
                            if (!skill.hidden) {
                                if (kind == 0 && index == 0) {
                                    skill.type = 0;
                                } else {
                                    skill.hidden = true;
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
                        boolean visible = this.reader.readBoolean();

                        GameState.hud.setLocked(visible);


                    }

                    break;
                    case 37: {
                        this.reader.readBoolean();
                        String fileName = this.reader.readString();
                        MusicPlayer.getInstance().setTrack(fileName);
                        System.out.println("LoadMusic " + fileName);
                    }

                    break;
                    case 38: {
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
                        spawnSprites2();

                    }

                    break;
                    case 42: {//Delay
                        this.waiting = true;
                        short duration = this.reader.readShort();

                        final GameScreen g = GameState.hud;
                        final ScriptRunner s = this;
                        g.callback = s;
                        g.cooldownTime = duration;

                    }
                    break;
                    case 43: {
                        this.waiting = true;
                        boolean up = this.reader.readBoolean();
                        short statId = this.reader.readShort();
                        short statValue = this.reader.readShort();
                        StringBuffer msg = new StringBuffer();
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
                        String message = this.reader.readString();
                        message = translateAll(message);
                        boolean longMessage = this.reader.readBoolean();

                        GameState.hud.callback = this;
                        if (longMessage) {
                            long timeout = this.reader.readLong();
                            GameState.hud.dialogBox.showTimed(message.toCharArray(), timeout);
                        } else {
                            GameState.hud.dialogBox.show(message.toCharArray());
                        }
                    }
                    break;
                    case 46: {
                        int status = this.reader.readByte();

                        if (status == 2) {
                            GameState.hud.onFrameEvent(0);
                        }

                        GameState.player.pendingMove = false;
                        GameState.player.running = false;

                        GameState.player.state = status;
                        GameState.player.onStart();
                        GameState.player.restartAnimation();
                        GameState.hud.helper.pressed = 0;
                    }

                    break;
                    case 48: {

                        this.waiting = true;
                        boolean instant = this.reader.readBoolean();
                        int actorX = GameState.player.posX;
                        int actorY = GameState.player.posY;

                        if ((GameMap2.getInstance().foreground != null) && (actorY >= 170)) {
                            actorY -= 170 - (GameState.hud.lastY >> 1);
                        }

                        moveActor(actorX, actorY, instant);

                    }

                    break;
                    case 49: {//blind

                        String roleName = this.reader.readString();
                        boolean blinded = this.reader.readBoolean();
                        GameMap2 mapEngine = GameMap2.getInstance();
                        Actor ae = mapEngine.findMonster(roleName);
                        if (ae != null) {
                            ae.setBlinded(blinded);
                        }

                    }

                    break;
                    case 50: {
                        loadSkills();
                    }
                    break;
                    case 51: {

                        String actorName = this.reader.readString();
                        short anim_id = this.reader.readShort();
                        short frame = this.reader.readShort();
                        short x = this.reader.readShort();
                        short y = this.reader.readShort();
                        boolean centerCamera = this.reader.readBoolean();
                        this.flag = this.reader.readBoolean();
                        if (this.flag) {
                            this.waiting = true;
                        }
                        boolean useTracking = this.reader.readBoolean();
                        Sprite ae = new Sprite();
                        ObjectRegistry.getInstance().register(anim_id, ae);

                        ae.sequenceId = frame;
                        ae.posX = x;
                        ae.posY = y;
                        ae.restart();

                        GameState.hud.callback = this;
                        GameState.hud.setUnit(ae, actorName, centerCamera, this.flag, useTracking);

                    }

                    break;
                    case 52: {
                        String actorName = this.reader.readString();

                        GameState.hud.setUnit(null, actorName, true, false, false);


                    }

                    break;
                    case 53: {

                        spawnNpcs();

                    }

                    break;
                    case 55: {
                        this.waiting = true;
                        GameState.player.state = 2;
                        GameState.player.onStart();
                        GameState.hud.onFrameEvent(0);
                        GameScreen g = GameState.hud;
                        g.introActive = true;
                        g.introOffset = -200;
                        g.statusChars = this.reader.readString().toCharArray();
                        g.callback = this;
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
                        int state = this.reader.readByte() & 255;
                        GameState.player.setForm(state);

                    }

                    break;
                    case 60: {
                        short stattype = this.reader.readShort();
                        GameState.player.setMode(stattype);
                    }

                    break;
                    case 61: {

                        this.waiting = true;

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
                        playAudio();
                    }
                    break;
                    case 67: {//SetMap
                        boolean enabled = this.reader.readBoolean();
                        GameMap2 engine = GameMap2.getInstance();
                        engine.reset();

                        GameMap2.markersEnabled = enabled;
                        if (enabled) {
                            GameState.player.updateFollower();
                        }
                    }
                    break;
                    case 75: {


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

                        GameMap map = GameState.config;
                        map.addEntity(index, name, kind);


                    }

                    break;
                    case 78: {
                        this.waiting = true;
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
                        int b1 = this.reader.readInt();
                        int b2 = this.reader.readInt();
                        char[] t = this.reader.readString().toCharArray();
                        GameState.hud.callback = this;
                        GameState.hud.fadingOut = true;

                        GameState.hud.caption = t;
                        GameState.hud.captionX = b1;
                        GameState.hud.captionColor = b2;
                        GameState.hud.captionPos = 0;
                        GameState.hud.captionLen = 0;
                        GameState.hud.closeAlpha = 255;
                        GameState.hud.closing = false;
                    }
                    break;
                    case 80: {
                        String actorName = this.reader.readString();

                        Actor ae;
                        if ((ae = GameMap2.getInstance().findMonster(actorName)) != null) {
                            ae.removeStats();
                            ae.visible2 = false;
                            GameMap2.getInstance().remove(ae);
                            ae.removeFromWorld();
                        } else {
                            SpriteEntity sprite;
                            if ((sprite = GameMap2.getInstance().findSprite(actorName)) != null) {

                                sprite.visible2 = false;

                                GameMap2.getInstance().removeActor(sprite);
                                GameState.pendingTask.removeSprite(sprite);
                                sprite.releaseImages();

                            } else if (actorName.equals(GameState.player.label)) {
                                GameState.pendingTask.removeSprite(GameState.player);
                                GameState.player.visible2 = false;
                            } else {
                                GameMap2.getInstance().clear();


                            }
                        }
                    }

                    break;
                    case 81: {

                        this.waiting = true;
                        int luckyNumber = this.reader.readByte();

                        GameState.hud.callback = this;
                        if (luckyNumber == 0) {
                            luckyNumber = GameState.randomRange(1, 8);
                        }

                        GameState.hud.rollDice(luckyNumber);


                    }

                    break;
                    case 82: {

                        String actorName = this.reader.readString();
                        byte flag = this.reader.readByte();
                        if (actorName.equals("curbox")) {
                            actorName = GameState.hud.activeMenu.label;
                        }
                        GameScreen hud = GameState.hud;
                        SpriteEntity sprite = GameMap2.getInstance().findSprite(actorName);
                        if (sprite != null) {
                            switch (flag) {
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
                                case 2: {
                                    StringBuffer key = new StringBuffer();
                                    key.append(actorName).append(hud.minimapLabel);
                                    GameState.setStat(key.toString(), 1);
                                    GameMap2.getInstance().removeActor(sprite);
                                    GameState.pendingTask.removeSprite(sprite);
                                    break;
                                }

                            }
                        }


                    }

                    break;
                    case 83: {
                        boolean b = this.reader.readBoolean();
                        GameState.hud.exiting = b;

                    }

                    break;
                    case 84: {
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
                        short stageId = this.reader.readShort();

                        GameState.config.mapId = stageId;
                        GameState.hud.resetScroll();
                    }

                    break;
                    case 86: {

                        this.limit = this.reader.readByte();
                        this.counter = this.reader.readByte();


                    }

                    break;
                    case 87: {
                        String roleName = this.reader.readString();
                        boolean friendly = this.reader.readBoolean();
                        short slot = this.reader.readShort();
                        String scriptPath = this.reader.readString();

                        Actor ae;
                        if ((ae = GameMap2.getInstance().findMonster(roleName)) != null) {
                            if (scriptPath != null && scriptPath.length() != 0) {
                                ae.setSlot(new ScriptRunner(scriptPath), slot);
                            }
                            ae.friendly = friendly;
                        }


                    }

                    break;
                    case 88: {//SetActorHurt
                        String key = this.reader.readString();
                        short tag = this.reader.readShort();
                        this.reader.readString();

                        Actor actor = GameMap2.getInstance().findMonster(key);
                        if (actor != null) {
                            actor.targetId = tag;
                        }
                    }

                    break;
                    case 89: {

                        updateCounters();


                    }

                    break;
                    case 91://TouchAward
                    {

                        this.waiting = true;
                        GameState.hud.callback = this;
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

                        boolean b = this.reader.readBoolean();
                        byte action = this.reader.readByte();
                        int descriptorId = this.reader.readInt();

                        GameState.hud.putBagSpace(b, action, descriptorId);


                    }

                    break;
                    case 95://PlayTransition
                    {

                        String actionMap = this.reader.readString();

                        GameScreen hud = GameState.hud;
                        hud.transitionActive = true;
                        hud.caption = actionMap.toCharArray();
                        hud.captionPos = 0;
                        hud.captionLen = 0;


                    }

                    break;
                    case 96: {

                        boolean visible = this.reader.readBoolean();
                        String s = this.reader.readString();

                        GameState.hud.suspended = visible;
                        GameState.hud.targetName = s;

                    }

                    break;
                    case 97://Creature
                    {

                        boolean playAnim = this.reader.readBoolean();
                        short npcRoot = this.reader.readShort();
                        int minRange = this.reader.readInt();
                        int maxRange = this.reader.readInt();
                        GameState.hud.spawnCreature(npcRoot, playAnim, minRange, maxRange);


                    }

                    break;
                    case 98://ProcessQuest
                    {

                        short questId = this.reader.readShort();
                        short questStage = this.reader.readShort();

                        Quest q = MissionManager.getInstance().getMission(questId);

                        switch (questStage) {
                            case 0: {
                                q.completed = false;
                                q.started = true;

                                StringBuffer text = new StringBuffer();
                                text.append(q.title).append(" ").append(GameState.hud.doneLabel);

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

                        switch (this.reader.readByte()) {
                            case 0:
                                GameState.setStat("Bài giảng Phụ Ma", 1);
                                this.waiting = true;
                                GameState.hud.callback = this;
                                GameState.hud.loadResource("t1");
                                break;
                            case 1:
                                this.waiting = true;
                                GameState.hud.callback = this;
                                GameState.hud.loadResource("t2");
                                break;
                            case 2:
                                this.waiting = true;
                                GameState.hud.callback = this;
                                GameState.hud.loadResource("t3");
                                break;
                            case 4:
                                this.waiting = true;
                                GameState.hud.callback = this;
                                GameState.hud.loadResource("t4");
                                break;
                        }
                    }
                    break;

                    case 100: {

                        resumeMenu();


                    }

                    break;
                    case 101://MoveObj
                    {
                        boolean stop = this.reader.readBoolean();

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

                        String s1 = this.reader.readString();
                        short minValue = this.reader.readShort();
                        int maxValue = this.reader.readShort();
                        if (GameState.player.stateTimer != 0) {
                            maxValue -= GameState.player.stateTimer;
                        }
                        GameState.setStat(s1, GameState.randomRange(minValue, maxValue));
                    }

                    break;
                    case 103: {

                        this.waiting = true;
                        short animId = this.reader.readShort();
                        short frame = this.reader.readShort();
                        short x = this.reader.readShort();
                        short y = this.reader.readShort();
                        short centerCamera = this.reader.readShort();
                        short interact = this.reader.readShort();
                        Sprite ae = new Sprite();
                        ObjectRegistry.getInstance().register(animId, ae);

                        ae.sequenceId = frame;
                        ae.posX = x;
                        ae.posY = y;
                        ae.restart();
                        GameState.hud.callback = this;

                        ImageCache.getInstance().releaseImage(ae.image);
                        GameState.hud.setTarget(ae, true, centerCamera, interact);


                    }

                    break;
                    case 104: {
                        GameState.hud.setTarget(null, false, 0, 0);

                    }

                    break;
                    case 105: {

                        handleEvent();
                    }

                    break;
                    case 106: {
                        loadNpcData();
                    }
                    break;
                    case 107: {

                        loadRoleMap();

                    }
                    break;
                    case 108: {
                        if (this.reader.readBoolean()) {
                            GameState.config.restoreMonsters();
                        } else {
                            GameState.config.backupMonsters();
                        }

                    }
                    break;
                    case 109://Action method
                    {

                        boolean visible = this.reader.readBoolean();
                        int anim_index = this.reader.readInt();
                        String roleName = this.reader.readString();
                        GameState.hud.scheduleMenu(roleName, anim_index, visible);
                    }

                    break;
                    case 110: {//SetVar
                        String targetScene = this.reader.readString();
                        String targetNpc = this.reader.readString();
                        replacements.put(targetScene, targetNpc);
                    }
                    break;
                    case 111: {
                        String variable = this.reader.readString();
                        String suffix = this.reader.readString();
                        suffix = translate(suffix);
                        if (replacements.get(variable) != null) {
                            suffix = replacements.get(variable) + suffix;
                        }
                        replacements.put(variable, suffix);
                    }

                    break;
                    default:
                        this.reader.skip(chunkLen - 1);
                        break;

                }
            } catch (Exception ex) {
            }

            this.pc++;
            if (this.waiting) {
                return;
            }
        }
    }

    public final boolean isFinished() {
        return ((this.pc >= this.codeLength) && (!this.waiting));
    }

    public final void onCallback(int choice, Object target) {
        switch (this.opcode) {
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
                int idx = choice;
                final ScriptRunner s = this;
                Quest q = GameState.hud.quest;
                if ((q != null) && (q.advance(idx))) {
                    s.resumeChain();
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
                final ScriptRunner s = this;
                TitleScreen.running = false;
                s.subScript = null;
                s.resumeChain();
                return;
            }
            case 28: {
                int idx = choice;
                final ScriptRunner s = this;
                GameState.setStat(this.label, idx);
                s.resumeChain();
                return;
            }
            case 30: {
                int idx = choice;
                final ScriptRunner s = this;
                this.loopCount++;
                int itemId = s.limit >> 16;

                if (s.loopCount == 1) {
                    short[] nongtrang = new short[]{101, 107, 112, 119, 125, 130, 136, 142, 148, 154, 159, 165, 171, 177, 183, 188, 194, 200, 206, 212, 217, 223, 229, 235};
                    boolean isHeo = false;
                    for (int i = 0; i < nongtrang.length; i++) {
                        if (itemId == nongtrang[i]) {
                            isHeo = true;
                            break;
                        }
                    }
                    if (isHeo) {
                        GameState.hud.callback = s;
                        GameState.hud.dialogBox.show("Có trang bị mới có thể chế tạo!");
                    } else if (GameState.getItem((short) itemId).tier == 6) {
                        if (itemId == 0) {
                            s.resumeChain();
                            return;
                        }
                        GameState.hud.callback = s;
                        StringBuffer m = new StringBuffer();
                        m.append("Bạn có muốn trang bị thẻ võ tướng mới không {").append(GameState.getItem((short) itemId).name).append("}?");
                        GameState.hud.dialogBox.pendingAction = 115;
                        GameState.hud.dialogBox.showOptions(m.toString().toCharArray());
                    } else {
                        if (GameState.getItem((short) itemId).tier == 8 && GameState.getStat("Bài giảng Phụ Ma") == 1) {
                            Item item = GameState.getItem((short) itemId);
                            StringBuffer m = new StringBuffer("Đạt được {").append(item.name).append("}, Chức năng: ").append(item.description).append("Có ngay lập tức Phụ Ma không?");
                            GameState.hud.dialogBox.pendingAction = 118;
                            GameState.hud.dialogBox.showOptions(m.toString().toCharArray());
                            return;
                        }
                        s.resumeChain();
                    }

                } else if (s.loopCount == 2) {
                    if (idx == 200 && GameState.getItem((short) itemId).tier == 6) {
                        if (GameState.player.equipped[5] != null) {
                            GameState.player.equipped[5].unequip();
                        }
                        Buff r = GameState.player.getInventoryItem((short) itemId);
                        r.equip();

                        GameState.player.equipped[5] = r;

                        GameState.player.selectedSkill = GameState.player.equipped[5].template.typeId;
                    }
                    if (idx == 200 && GameState.getItem((short) itemId).tier == 8) {
                        GameState.hud.openEnchant((short) itemId);
                        return;
                    }
                    s.resumeChain();
                    return;
                }
                if (idx != 200 && GameState.getItem((short) itemId).tier == 8) {
                    return;
                }
                if (idx == 200 && GameState.getItem((short) itemId).tier == 8) {
                    GameState.hud.enchantPending = false;
                }
                s.resumeChain();
                return;
            }
            case 33: {
                this.resumeChain();
                return;
            }
            case 34: {
                final ScriptRunner s = this;
                final String trophyFlag = new String(
                        TextTable.getInstance().getChars((short) 118));
                if (GameState.getStat(trophyFlag) == 0) {
                    GameState.setStat(trophyFlag, 1);
                } else {
                    s.resumeChain();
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
                int idx = choice;
                final ScriptRunner s = this;
                if (idx == 100) {
                    s.resumeChain();
                }
                return;
            }
            case 51:
            case 53:
            case 55:
                this.resumeChain();
                return;
            case 61: {
                final ScriptRunner s = this;
                GameState.screen.subScript = null;
                s.resumeChain();
                return;
            }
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
                final ScriptRunner s = this;
                GameState.hud.showAward(false);
                s.resumeChain();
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
                final ScriptRunner s = this;
                this.resumeChain();
                if (s.limit == 2 && s.counter == 1) {
                    GameState.hud.level = 0;
                    GameState.hud.endTrial();
                }
                return;
            }
            case 107: {
                final ScriptRunner s = this;
                s.counter++;
                if (s.counter >= s.limit) {
                    s.resumeChain();
                }
                break;
            }
            default:
                break;
        }

    }

    public final void onEventDone(Object target) {
        Mover e = (Mover) target;
        if (target == null) {
            return;
        }

        if (e.dirty) {
            this.limit++;
        }
        e.listener = null;
        if (e.hidden) {
            Actor ae;
            if ((ae = GameMap2.getInstance().findMonster(e.label)) != null) {
                GameMap2.getInstance().remove(ae);
                ae.removeStats();
                ae.removeFromWorld();
            } else {
                SpriteEntity ai1;
                ai1 = GameMap2.getInstance().findSprite(e.label);
                if (ai1 != null) {
                    GameMap2.getInstance().removeActor(ai1);
                    ai1.releaseImages();
                    GameState.pendingTask.removeSprite(ai1);
                }
            }
        }
        if (this.limit >= this.counter && (this.repeat)) {
            this.resumeChain();
            this.limit = 0;
        }
    }

    private void resumeMenu() {
        int X = this.reader.readShort();
        int Y = this.reader.readShort();
        int realCount = this.reader.readByte();
        if ((X < 0) || (Y < 0)) {
            X = GameState.getStat("BOSSX");
            Y = GameState.getStat("BOSSY");
        }


        final short[] route = new short[realCount];

        for (int i = 0; i < realCount; i++) {
            route[i] = this.reader.readShort();
        }


        GameState.player.route = route;
        GameState.player.targetX = X;
        GameState.player.targetY = Y;


    }

    private void loadRoleMap() {
        this.waiting = true;

        short roleCount = this.reader.readShort();
        this.limit = roleCount;
        this.counter = 0;

        for (int i = 0; i < roleCount; i++) {
            String roleName = this.reader.readString();

            int roleLen = this.reader.readByte() & 255;

            int[] frameMapx = new int[roleLen];
            int[] frameMapy = new int[roleLen];
            int[] frameIndex = new int[roleLen];
            boolean[] flipFlag = new boolean[roleLen];

            for (int j = 0; j < roleLen; j++) {
                frameMapx[j] = this.reader.readByte() & 255;
                frameMapy[j] = this.reader.readByte() & 255;
                frameIndex[j] = this.reader.readByte() & 255;
                flipFlag[j] = this.reader.readBoolean();
            }

            Mover mover = GameMap2.getInstance().findMonster(roleName);
            if (mover == null) {
                mover = GameState.player;
            }


            mover.index = 0;
            mover.finished = true;

            mover.directions = frameMapx;
            mover.durations = frameMapy;
            mover.steps = frameIndex;
            mover.reverse = flipFlag;

            GameState.hud.callback = this;
        }
    }

    private void loadNpcData() {
        String roleName = this.reader.readString();

        short[] npcRoots = new short[GameState.config.monsters.size()];

        int npcCount = 0;
        for (int i = 0, size = GameState.config.monsters.size(); i < size; i++) {
            if (((ScriptRunner) GameState.config.monsters.valueAt(i)).scriptName.equals(roleName)) {
                npcRoots[npcCount++] = GameState.config.monsters.keyAt(i);
            }
        }

        for (int index = 0; index < npcCount; index++) {
            GameState.config.monsters.remove(npcRoots[index]);
        }
    }

    public final void endTransition() {

        ImageCache.getInstance().release((short) this.limit);

        this.resumeChain();
    }

    public final void releaseWait() {

        this.resumeChain();
    }

    private void spawnSprites2() {
        short entityCount = this.reader.readShort();
        GameMap2 me = GameMap2.getInstance();
        for (int i = 0; i < entityCount; i++) {
            String roleName = this.reader.readString();

            Mover mover;
            if ((mover = me.findMonster(roleName)) == null) {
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

    private void skipTo(int tag) {
        this.pc++;
        while (this.pc != tag && this.pc < this.codeLength) {
            short chunkLen = this.reader.readShort();
            this.reader.skip(chunkLen);
            this.pc++;
        }
        this.pc--;
    }

    public final void advance() {
        this.counter++;
        if (this.counter >= this.limit) {
            this.resumeChain();
        }
    }

    private void jumpIfCondition() {
        final ComparisonExpr condition = new ComparisonExpr();
        condition.readFrom(this.reader);

        short dest = this.reader.readShort();
        if (condition.evaluate() != 0) {
            return;
        }
        this.skipTo(dest);
    }

    private void spawnNpcs() {
        this.waiting = true;

        byte roleCount = this.reader.readByte();

        final Sprite[] s = new Sprite[roleCount];
        ObjectRegistry v = ObjectRegistry.getInstance();
        GameMap2 engine = GameMap2.getInstance();
        Rect bounds = new Rect();
        for (int i = 0; i < roleCount; i++) {
            String roleName = this.reader.readString();
            short file = (short) this.reader.readByte();

            Mover me = engine.findMonster(roleName);
            final Sprite sp = new Sprite();
            s[i] = sp;
            if (me == null) {
                me = GameState.player;
                me.queryTo(bounds);
                s[i].posY = me.posY - 40;
            } else {
                me.queryTo(bounds);
                s[i].posY = me.posY - bounds.getHeight();
            }

            v.register((short) 73, sp);


            sp.sequenceId = file;
            sp.restart();
            sp.posX = me.posX;

        }

        GameState.hud.setSprites(s, this);
    }

    private void loadSkills() {

        this.waiting = true;

        short skillCount = this.reader.readShort();

        short[] roots = new short[skillCount];
        for (int i = 0; i < skillCount; i++) {
            roots[i] = this.reader.readShort();
        }

        final short[] others = new short[skillCount];

        int count = 0;
        final int oversize = others.length;
        for (int i = 0; i < oversize; i++) {
            if ((roots[i] != 13 || Buff.scratchE < 3) && (roots[i] != 14 || Buff.scratchC < 3)) {
                others[count] = roots[i];
                count++;
            }
        }
        final short[] c = new short[count];
        System.arraycopy(others, 0, c, 0, count);

        GameState.hud.callback = this;
        GameState.hud.setItems(c);
    }

    private static void loadStepData() {
        byte[] data = (byte[]) GameState.sceneScripts.get(String.valueOf(GameState.config.mapId));
        if (data == null) {
            return;
        }

        int index = GameState.getStat("progess") / 100;
        if (index > GameState.sceneLevel) {
            return;
        }

        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int idx = 0; idx < index; idx++) {
                short len5;
                if ((len5 = in.readShort()) != 0) {
                    in.skip(len5);
                }

            }

            if (in.readShort() == 0) {
                return;
            }
            short hp = in.readShort();
            short exp = in.readShort();

            GameMap2 engine = GameMap2.getInstance();
            for (int j = 0; j < engine.monsterMap.size(); j++) {
                final Actor ae = engine.actors[j];
                if ((ae == null) || (!ae.enabled && !ae.template.scaled)) {
                    continue;
                }
                ae.level = hp;
                if ((ae.template.elite) && (GameState.hud.level != 0)) {
                    ae.level += GameState.hud.level - 1;
                } else if (GameState.hud.level != 0) {
                    ae.level += GameState.hud.lineCount;
                }
                ae.loadStats();
            }
            if (exp == 0) {
                in.close();
            } else {
                for (int k = 0; k < exp; k++) {
                    String key = in.readUTF();
                    short hp_infinity_step = in.readShort();

                    Actor ae;
                    if ((ae = (Actor) engine.monsterMap.get(key)) == null) {
                        continue;
                    }
                    ae.level = hp_infinity_step;
                    if ((ae.template.elite) && (GameState.hud.level != 0)) {
                        ae.level += GameState.hud.level - 1;
                    } else if (GameState.hud.level != 0) {
                        ae.level += GameState.hud.lineCount;
                    }
                    ae.loadStats();
                }
                in.close();
            }
        } catch (Exception ex) {
        }
    }

    private void loadLayers() {
        this.waiting = true;
        short roleCount = this.reader.readShort();

        GameMap2 me = GameMap2.getInstance();

        for (int i = 0; i < roleCount; ++i) {
            String roleName = this.reader.readString();

            int steps = this.reader.readByte() & 255;

            int arrX[] = new int[steps];
            int arrY[] = new int[steps];

            for (int j = 0; j < steps; ++j) {
                arrX[j] = (int) (this.reader.readShort() & 65535);
                arrY[j] = (int) (this.reader.readShort() & 65535);
            }

            Actor m;
            if ((m = me.findMonster(roleName)) != null) {
                m.startPath(this, arrX, arrY);
            } else {
                GameState.player.startPath(this, arrX, arrY);
            }
        }

        this.limit = (int) roleCount;
        this.counter = 0;
    }

    private void playAudio() {
        String key = this.reader.readString();
        int id = Integer.parseInt(key.substring(4, key.indexOf(".")));
        int render_len = this.reader.readByte() & 255;
        short[] dx = new short[render_len];
        short[] dy = new short[render_len];
        short[] renderArr = new short[render_len];

        for (int j = 0; j < render_len; j++) {
            dx[j] = this.reader.readShort();
            dy[j] = this.reader.readShort();
            renderArr[j] = this.reader.readShort();
        }

        for (int j = 0; j < render_len; j++) {
            SpriteEntity ai1 = new SpriteEntity();
            ai1.startTime = GameCanvas.lastTick;

            ai1.setSprite(GameMap2.getInstance().findImage((short) id));
            ai1.setFrame(renderArr[j]);

            GameState.lastTask.place(ai1, ai1.posX + dx[j], ai1.posY + dy[j]);
            ai1.activate();
            GameMap2.getInstance().attach(ai1);
        }
        this.loopCount = render_len;
    }

    private void handleSwitch() {
        this.waiting = true;
        this.flag = this.reader.readBoolean();

        short itemSlot = this.reader.readShort();
        int slotIdex = this.reader.readByte();
        byte expected_count = this.reader.readByte();
        if (!this.flag) {
            GameState.player.removeItemCount(itemSlot, slotIdex);
            this.resumeChain();
            return;
        }
        GameState.hud.callback = this;
        if (GameState.getItem(itemSlot).tier != 7) {
            GameState.hud.dialogBox.showItemGain(this.flag, GameState.getItem(itemSlot), expected_count, slotIdex);
        } else if (GameState.getItem(itemSlot).tier == 7 && this.flag) {
            GameState.player.addItemCount(itemSlot, slotIdex);
            this.resumeChain();
            return;
        }

        if (this.flag) {
            if (Buff.isCombatBuff(itemSlot)) {
                final Buff p = new Buff(itemSlot);
                while (slotIdex > 0) {
                    p.use();
                    --slotIdex;
                }
            } else {
                GameState.player.addItemCount(itemSlot, slotIdex);
            }
        }
        this.limit = itemSlot << 16 | slotIdex & 0xffff;

        this.counter = (int) expected_count;
        this.loopCount = 0;
    }

    private void showText() {
        this.waiting = true;
        String dialogId = this.reader.readString();
        dialogId = translateAll(dialogId);
        this.label = this.reader.readString();
        GameState.setStat(this.label, 0);
        byte seg_count = this.reader.readByte();
        String dialogText;
        StringBuffer msg = new StringBuffer();
        int[] targetColors = new int[seg_count];
        for (int index = 0; index < seg_count; index++) {
            String seg = reader.readString();
            msg.append(seg);
            targetColors[index] = seg.length();
        }
        dialogText = msg.toString();
        GameState.hud.callback = this;
        GameState.hud.dialogBox.showList(dialogText.toCharArray(), dialogId.toCharArray(), targetColors);
    }

    private void loadCharacters() {
        this.repeat = this.reader.readBoolean();
        this.counter = this.reader.readShort();

        if (this.repeat && !(GameState.hud.returnToMenu)) {
            this.limit = 0;
            this.waiting = true;
        }

        GameMap2 engine = GameMap2.getInstance();
        final ObjectRegistry descs = ObjectRegistry.getInstance();
        for (int i = 0; i < this.counter; i++) {
            String roleName = this.reader.readString();
            short actionId = this.reader.readShort();

            short idx = this.reader.readShort();
            boolean isBefore = this.reader.readBoolean();
            boolean isAfter = this.reader.readBoolean();

            Mover e = engine.findMonster(roleName);
            if (e == null) {
                e = engine.findSprite(roleName);
            }
            if (e == null) {
                e = GameState.player;

            }

            if (e.next == null) {
                e.next = e.frameSet;
                e.nextFrame = e.sequenceId;
            }
            e.ended = false;
            e.hasNext = false;
            e.flipped = false;
            e.hidden = false;
            descs.register(actionId, e);
            e.sequenceId = idx;
            e.dirty = this.repeat;
            e.restart();
            e.listener = this;

            if (!isBefore && !isAfter) {
                e.ended = true;
                e.hasNext = false;
            } else if (!isBefore && isAfter) {
                e.ended = false;
                e.hasNext = true;
            } else if (isBefore && !isAfter) {
                e.ended = false;
                e.hasNext = false;
            } else {
                e.hidden = true;
            }
        }
    }

    private void spawnScripts() {
        String strMapId = this.reader.readString();
        ScriptRunner task = new ScriptRunner(strMapId);
        byte monsterCount = this.reader.readByte();
        for (int i = 0; i < monsterCount; i++) {
            short posX = this.reader.readShort();
            short posY = this.reader.readShort();

            GameState.config.placeMonster(task, posX >> 4, posY >> 4);
        }
    }

    private void updateActorCount() {
        String targetTask = this.reader.readString();
        byte targetId = this.reader.readByte();
        String scriptPath = this.reader.readString();

        GameMap2 engine = GameMap2.getInstance();
        final ScriptRunner s = new ScriptRunner(scriptPath);
        if (targetTask.startsWith("Tất cả NPC")) {
            String[] filters = null;
            int filterCount = 0;
            if (!targetTask.equals("Tất cả NPC")) {
                filters = DrawUtil.split(targetTask.substring("Tất cả NPC".length()), '^');
                filterCount = filters.length;
            }
            for (int i = 0; i < engine.monsterMap.size(); i++) {
                final Actor ae = engine.actors[i];
                if (ae == null) {
                    continue;
                }
                boolean match = true;
                for (int j = 0; j < filterCount; j++) {
                    if (ae.label.indexOf(filters[j]) != -1) {
                        match = false;
                        break;
                    }
                }
                if (match && (ae.getSlot(targetId) == null
                        || !ae.getSlot(targetId).scriptName.equals(s.scriptName))) {
                    // share the loaded bytes instead of reading the script again
                    ScriptRunner r = new ScriptRunner();
                    r.scriptName = s.scriptName;
                    r.reader = new ByteReader();
                    r.reader.setData(s.code);
                    r.codeLength = r.reader.readShort();
                    ae.setSlot(r, targetId);
                }
            }
            return;
        }
        Actor ae = engine.findMonster(targetTask);
        ScriptRunner r = new ScriptRunner(scriptPath);
        if ((ae == null) && (targetTask.equals(GameState.player.label))) {
            GameState.player.reviveScript = r;
            return;
        }
        ae.setSlot(r, targetId);
    }

    private final void updateCounters() {
        short count = this.reader.readShort();
        for (int i = 0; i < (int) count; ++i) {
            String k = this.reader.readString();
            short hp = this.reader.readShort();

            GameMap2 engine = GameMap2.getInstance();
            Actor ae = null;
            if ((ae = engine.findMonster(k)) == null) {
                if (k.equals("Tất cả NPC")) {
                    int size = engine.monsterMap.size();
                    for (int j = 0; j < size; j++) {
                        final Actor kill = engine.actors[j];
                        if (kill == null) {
                            continue;
                        }
                        kill.level = hp;
                        kill.loadStats();
                    }
                }
            } else {
                ae.level = hp;
                ae.loadStats();
            }
        }
    }

    private void moveActor(int targetX, int targetY, boolean instant) {
        if (instant) {
            GameState.hud.centerView(targetX, targetY);
            GameState.hud.syncView();
            this.resumeChain();
        } else {
            final GameScreen g = GameState.hud;
            final int y = targetY, x = targetX;
            final ScriptRunner s = this;
            g.callback = s;
            g.centerView(x, y);
            g.clipLeft = g.clipTop; // the pan (GameScreen tick) aims at (clipLeft, clipTop); centerView leaves (clipTop, clipRight)
            g.clipTop = g.clipRight;
            g.updatePending = true;
            g.clipRight = g.clipLeft >= g.cameraX2 ? 15 : -15;
            g.clipBottom = g.clipTop >= g.cameraY ? 15 : -15;
        }
    }

    private void handleEvent() {

        short mode = this.reader.readShort();

        short val3 = this.reader.readShort();

        this.limit = mode;
        this.counter = val3;
        String key = this.reader.readString();
        key = translate(key);
        if (mode == 1) {
            this.waiting = true;
            GameState.hud.startTrial(val3);
            GameState.hud.showTrialIntro(val3);
            GameState.hud.callback = this;
            return;
        } else if (mode == 2) {
            if (val3 == 1) {
                GameState.setStat("progess", GameState.getStat("progessBuffer"));
                GameState.hud.lineCount = 0;
                this.waiting = true;
                if (GameState.getStat(key) < GameState.hud.level) {
                    GameState.setStat(key, GameState.hud.level);
                }
                GameState.hud.callback = this;
                GameState.hud.showTrialResult();
                GameState.hud.recordTrial();
                return;


            } else if (val3 == 2) {
                GameState.setStat("progess", GameState.getStat("progessBuffer"));
                GameState.hud.lineCount = 0;
                GameState.hud.level = 0;
                GameState.hud.isTrialMode = false;

                return;
            } else if (val3 == 0) {
                GameState.hud.openTrialMenu();
                return;
            } else if (val3 == 3) {
                GameState.setStat("progess", GameState.getStat("progessBuffer"));
                GameState.hud.lineCount = 0;
                GameState.hud.level = 0;
                GameState.hud.endTrial();
                return;
            } else if (val3 == 4) {
                int val300 = GameState.getStat("progess");
                GameState.setStat("progess", 2200);
                GameState.setStat("progessBuffer", val300);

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
            if (val3 == 0) {
                if (GameState.player.equipped[0] != null) {
                    GameState.player.equipped[0].unequip();
                }
                if (GameState.player.equipped[2] != null) {
                    GameState.player.equipped[2].unequip();
                }
                if (GameState.player.equipped[1] != null) {
                    GameState.player.equipped[1].unequip();
                }
                Buff r = new Buff((short) 129);
                r.equip();

                r = new Buff((short) 158);
                r.equip();

                r = new Buff((short) 187);
                r.equip();

            } else if (val3 == 1) {
                Buff r = new Buff((short) 129);
                r.unequip();

                r = new Buff((short) 158);
                r.unequip();

                r = new Buff((short) 187);
                r.unequip();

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
            if (val3 == 0) {
                GameState.hud.level = 0;
                GameState.hud.lineCount = 0;
                return;
            }
            GameState.hud.level = val3;
            GameState.setStat("Phụ bản Nan Độ", val3);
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
            GameState.hud.lineCount = floors[action][val3 - 1];
            return;
        } else if (mode == 6) {
            Buff skill = GameState.player.getInventoryItem((short) val3);
            skill.level++;
            GameState.player.money -= (skill.level == 2 ? 2000 : 3000);
            return;
        } else if (mode == 7) {
            // tile coordinates packed as high byte x, low byte y
            int warpX = (val3 >> 8 & 0xFF) << 4;
            int warpY = (val3 & 0xFF) << 4;
            warpX += 8;
            warpY -= 8;
            warpX -= GameState.hud.cameraX2;
            warpY -= GameState.hud.cameraY;
            warpY = warpX << 16 | warpY & 65535;
            if (key.equals("ON")) {
                GameState.hud.toggleEffect(true, warpY);
            } else {
                GameState.hud.toggleEffect(false, warpY);
            }


            return;
        } else if (mode == 8) {
            if (val3 == 0) {
                GameState.player.fillRage();
            }
            if (val3 == 1) {
                GameState.player.fury = 0;
            }
            GameState.player.hasUltimate = true;
            return;
        } else if (mode == 9) {
            if (GameState.player.equipped[5] != null) {
                GameState.player.equipped[5].unequip();
            }
            GameState.player.equipped[5] = null;
            for (short b = 0; b < mode; b++) {
                GameState.player.removeItem(b);
            }
            GameState.player.selectedSkill = -1;
            if (GameState.hud.animSet != null) {
                ObjectRegistry.getInstance().release((int) GameState.hud.animSet.getAnimation(1).type);
                GameState.hud.animSet = null;
            }
            if (GameState.hud.weaponData != null) {
                ObjectRegistry.getInstance().release((int) GameState.hud.weaponData.attack.type);
                GameState.hud.weaponData = null;
                GameState.hud.weaponData2 = null;
                GameState.hud.weaponData3 = null;
            }
            GameState.player.activeSkillType = -1;
            return;
        } else if (mode == 10) {
            GameScreen hud = GameState.hud;
            hud.scrollIndex = val3;
            if (hud.scrollIndex >= 0) {
                hud.scrollWidth = TextRenderer.stringWidth(hud.descriptions[hud.scrollIndex]);
                hud.scrollXAlt = 240;
            }
            return;
        }
    }

}
