package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Listener, Runnable {
    private int clearedFlag;
    private Image backgroundImage;
    private byte[] rawData;
    private Sprite sprite;
    private boolean initialized;
    private int counter;
    KeyInput helper;
    private int[] slotIds = new int[100];
    public String[] labels;
    private int listOffset;
    private int cursorRow;
    private Image arrowImage2;
    private Image arrowImage;
    private Image iconImage;
    private Image frameImage;
    private Image panelImage;
    private Image barImage;
    private Image cursorImage;
    private Image titleImage;
    private String[] options;
    private int optionIndex;
    public ScriptRunner script;
    private int[] classList = PlayerProgress.getInstance().getTable(tableId);
    private boolean firstFrame = true;
    int cameraX;
    int cameraY;
    private boolean paused;
    private boolean paused2;
    private Image shadowImage;
    Sprite focusSprite;
    private Image hintImage;
    public Sprite hoverSprite;
    int mode = 0;
    private boolean threadStarted;
    private int modeTimer;
    boolean returnToMenu;
    public long lastSaveTime;
    boolean menuOpen;
    private Image popupImage;
    Image snapshot;
    char[] nameChars;
    char[] textChars;
    short cursorIndex2;
    short scrollIndex;
    boolean readyFlag = true;
    Sprite cursor;
    private Image leftImage;
    private Image rightImage;
    private Image bottomImage;
    boolean pendingReady = true;
    private Sprite selectedSprite;
    int stepIndex;
    int scrollStep;
    int pathIndex;
    ScriptRunner callback;
    TextRenderer textRenderer;
    boolean frozen;
    boolean loadedFlag;
    boolean panning;
    int scrollX2;
    int scrollY;
    int scrollStepX;
    int scrollStepY;
    private Image mapImage;
    private byte[] buffer;
    private int usedSlots;
    private byte[] offsets;
    private Mover[] items;
    private byte[] levels;
    private byte[] counts;
    private byte[] prevSlot;
    private int selectedSlot = -1;
    private int lastSlot = -1;
    long cooldownTime;
    boolean dirty2;
    Target cameraTarget;
    int lastPlayerId;
    private int offsetX = 0;
    private int offsetY = 0;
    GameMap2 world;
    public Sprite[] slotSprites = new Sprite[3];
    private int selectionIndex;
    private Platform audioPlayer;
    DialogBox dialogBox;
    boolean menuActive;
    boolean suspended;
    boolean exiting;
    String targetName;
    private int animFrame;
    MenuPanel activeMenu;
    private ScriptRunner leaveScreen;
    private boolean minimapVisible;
    char[] minimapLabel;
    private int minimapPan;
    private int minimapPanY;
    private int minimapPanX;
    private boolean active;
    private int menuMode;
    boolean inMenu;
    private boolean confirmOpen;
    private boolean refreshed;
    private boolean forgeMode;
    private boolean resetPending;
    public boolean loadingShown;
    private boolean confirmForge;
    private int forgeTimer;
    private ScriptReader scriptReader;
    private boolean pendingAction2;
    private int textLength;
    private int actionCounter;
    private int shopState;
    private int blinkX;
    private int blinkY;
    private int blinkW;
    private int blinkH;
    private boolean blinking;

    // ── Main loop ────────────────────────────────────────────────
    public final void tick() {
        switch (mode) {
            case 2: {
                GameScreen self = this;
                if (this.labels != null) {
                    if (!self.threadStarted) {
                        self.updateMenuState();
                    }
                    return;
                }
                self.processKeyEvents();
                PlayerProgress progress = PlayerProgress.getInstance();
                int currentMoney = GameState.player.money;
                PlayerProgress progressRef = progress;
                if (GameState.getStat("Tiền hiện có") != progressRef.kills) {
                    GameState.setStat("Tiền hiện có", progressRef.kills);
                }
                if (progressRef.kills <= currentMoney) {
                    progressRef.kills = currentMoney;
                    GameState.setStat("Tiền hiện có", currentMoney);
                }
                if (!self.resetPending) {
                    if (self.paused) {
                        if (GameState.getStat("GAMEOVER") == 1) {
                            GameState.screen.pendingReady = false;
                            GameState.screen.pendingRepaint = false;
                            GameState.screen.pendingLayout = false;
                            GameState.screen.pendingInput = false;
                            GameCanvas.popScreen();
                            GameState.hud.clearLevel();
                            GameState.menu = null;
                            GameState.hud.frozen = false;
                            resetGame();
                        }
                        return;
                    }
                    // Runs the queued script commands until one of them waits
                    scriptBlock: {
                        if (self.confirmForge) {
                            GameScreen reader = self;
                            if (self.confirmForge && !reader.pendingAction2) {
                                while (reader.actionCounter < reader.textLength) {
                                    reader.scriptReader.readShort();
                                    reader.shopState = reader.scriptReader.readByte() & 0xff;
                                    switch (reader.shopState) {
                                        case 200: {
                                            switch (reader.scriptReader.readShort()) {
                                                case 0:
                                                    reader.inMenu = true;
                                                    reader.menuMode = 1;
                                                    reader.enterPhase();
                                                    reader.active = true;
                                                    break;
                                                case 1:
                                                    GameState.hud.setPhase(0);
                                                    reader.initGrid(0);
                                                    break;
                                                case 2:
                                                    reader.inMenu = true;
                                                    reader.menuMode = 3;
                                                    reader.enterPhase();
                                                    reader.active = true;
                                                    break;
                                                case 3:
                                                    reader.inMenu = true;
                                                    reader.menuMode = 4;
                                                    reader.enterPhase();
                                                    reader.active = true;
                                                    break;
                                                case 4:
                                                    reader.inMenu = true;
                                                    reader.menuMode = 2;
                                                    reader.enterPhase();
                                                    reader.active = true;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        case 201: {
                                            reader.blinkX = reader.scriptReader.readShort();
                                            reader.blinkY = reader.scriptReader.readShort();
                                            reader.blinkW = reader.scriptReader.readShort();
                                            reader.blinkH = reader.scriptReader.readShort();
                                            reader.blinking = true;
                                            break;
                                        }
                                        case 202:
                                            reader.blinking = false;
                                            reader.blinkX = 0;
                                            reader.blinkY = 0;
                                            reader.blinkW = 0;
                                            reader.blinkH = 0;
                                            break;
                                        case 203: {
                                            String text = reader.scriptReader.readString();
                                            short offset = reader.scriptReader.readShort();
                                            reader.dialogBox.scrollOffset = offset;
                                            reader.dialogBox.show(text);
                                            reader.pendingAction2 = true;
                                            break;
                                        }
                                        case 204: {
                                            reader.pendingAction2 = true;
                                            reader.forgeTimer = (int) reader.scriptReader.readLong();
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    if (reader.pendingAction2) {
                                        break scriptBlock;
                                    }
                                    reader.actionCounter++;
                                }
                                reader.confirmForge = false;
                                reader.inMenu = false;
                                reader.active = false;
                                reader.forgeMode = false;
                                if (reader.callback != null) {
                                    reader.callback.onCallback(0, null);
                                    reader.callback = null;
                                }
                            }
                        }
                    }
                    if (self.forgeMode) {
                        if (self.dialogBox.isActive()) {
                            self.dialogBox.update();
                            return;
                        }
                        self.restartLevel();
                        return;
                    }
                    if (!self.inMenu) {
                        GameCanvas.frameCounter++;
                    }
                    GameScreen self2 = self;
                    if (GameState.menu == null || GameState.menu.isFinished()) {
                        PlayerProgress.getInstance().refresh();
                        long unlocked;
                        if ((unlocked = PlayerProgress.getInstance().unlockedMask) != 0L) {
                            int count = 0;
                            String[] names = new String[64];
                            for (int bit = 0; bit < 64; bit++) {
                                if ((unlocked >> bit & 1L) != 0L) {
                                    names[count] = PlayerProgress.getInstance().titles[bit];
                                    count++;
                                }
                            }
                            self2.listOffset = 0;
                            self2.cursorRow = 0;
                            self2.labels = new String[count];
                            System.arraycopy(names, 0, self2.labels, 0, count);
                        }
                    }
                    int length = self.slotSprites.length;
                    for (int s = 0; s < length; s++) {
                        self.slotSprites[s].update();
                    }
                    if (self.menuOpen) {
                        self.world.update();
                        self.updateWorld();
                        GameScreen self3 = self;
                        if (!self3.pendingReady) {
                            if (!self3.helper.isKeyDown(14) && !self3.helper.isKeyDown(5)) {
                                self3.helper.keys = 0;
                                return;
                            }
                            self3.helper.keys = 0;
                            if (self3.pathIndex != 0) {
                                if (self3.pathIndex < self3.textChars.length - 1) {
                                    self3.stepIndex = self3.pathIndex;
                                    return;
                                }
                                GameScreen self4 = self3;
                                self3.callback.onCallback(0, null);
                                ObjectRegistry.getInstance().release(self4.cursor.frameSet);
                                self4.cursor.image = null;
                                self4.cursor.frameSet = null;
                                self4.menuOpen = false;
                                self4.cursorIndex2 = 0;
                                self4.readyFlag = true;
                                self3.stepIndex = self3.pathIndex;
                                self3.scrollStep = 0;
                            }
                        }
                        return;
                    }
                    if (self.panning) {
                        GameScreen pan = self;
                        if (self.cameraX == pan.scrollX2 && pan.cameraY == pan.scrollY) {
                            pan.panning = false;
                            if (pan.callback != null) {
                                pan.callback.onCallback(0, null);
                                pan.callback = null;
                            }
                        } else {
                            if (pan.cameraX != pan.scrollX2) {
                                if (Math.abs(pan.cameraX - pan.scrollX2) < 15) {
                                    pan.cameraX = pan.scrollX2;
                                } else {
                                    pan.cameraX += pan.scrollStepX;
                                }
                            }
                            if (pan.cameraY != pan.scrollY) {
                                if (Math.abs(pan.cameraY - pan.scrollY) < 15) {
                                    pan.cameraY = pan.scrollY;
                                } else {
                                    pan.cameraY += pan.scrollStepY;
                                }
                            }
                        }
                        self.world.update();
                        self.updateWorld();
                        return;
                    }
                    if (self.inMenu) {
                        if (self.dialogBox.isActive()) {
                            self.dialogBox.update();
                            return;
                        }
                        self.restartLevel();
                        return;
                    }
                    if (self.dialogBox.isActive()) {
                        GameState.pendingTask.update();
                        GameState.activeTask.update();
                        GameState.finalTask.update();
                        self.dialogBox.update();
                        return;
                    }
                    if (!self.audioPlayer.isPlaying() && !self.refreshed) {
                        if (!self.threadStarted) {
                            self.updateMenuState();
                        }
                        GameScreen delay = self;
                        if (self.clearedFlag != 0) {
                            delay.clearedFlag--;
                            if (delay.clearedFlag <= 0 && delay.leaveScreen != null) {
                                GameState.menu = null;
                                delay.leaveScreen.reset();
                                GameState.menu = delay.leaveScreen;
                                delay.leaveScreen = null;
                                GameState.menu.execute();
                            }
                        }
                        self.updateWorld();
                        GameScreen saveTimer = self;
                        if (self.lastSaveTime == 0L && GameState.menu == null
                                || GameState.menu != null && GameState.menu.isFinished()) {
                            saveTimer.lastSaveTime = GameCanvas.spawnCount;
                        }

                        // Ages the linked item slots and unlinks those that expire
                        GameScreen selfAging = self;
                        if (self.selectedSlot >= 0) {
                            int idx = selfAging.selectedSlot;
                            while (idx >= 0) {
                                selfAging.levels[idx]++;
                                byte next = selfAging.counts[idx];
                                if (selfAging.levels[idx] >= 8) {
                                    selfAging.items[idx] = null;
                                    byte offset = selfAging.offsets[idx];
                                    for (int k = 0; k < 5; k++) {
                                        selfAging.buffer[offset + k] = 0;
                                    }
                                    byte prev = selfAging.prevSlot[idx];
                                    selfAging.counts[idx] = -1;
                                    selfAging.prevSlot[idx] = -1;
                                    selfAging.levels[idx] = 0;
                                    selfAging.usedSlots--;
                                    if (selfAging.usedSlots == 0) {
                                        selfAging.lastSlot = -1;
                                    }
                                    if (selfAging.selectedSlot == idx) {
                                        selfAging.selectedSlot = next;
                                        if (next >= 0) {
                                            selfAging.prevSlot[next] = -1;
                                        }
                                        idx = next;
                                        continue;
                                    }
                                    selfAging.counts[prev] = next;
                                    selfAging.prevSlot[next] = prev;
                                }
                                idx = next;
                            }
                        }

                        // Keeps the followed actor inside the visible area
                        GameScreen selfConfig = self;
                        Buffer config;
                        if (!self.suspended && selfConfig.exiting && (config = GameState.config) != null) {
                            Mover dest;
                            if ((dest = GameMap2.getInstance().findActor(selfConfig.targetName)) == null) {
                                selfConfig.exiting = false;
                            } else {
                                int targetX = dest.x;
                                int targetY = dest.y;
                                if (dest.hasParent()) {
                                    targetX = dest.parent.x;
                                    targetY = dest.parent.y;
                                }
                                int dx = targetX - selfConfig.cameraX;
                                int dy = targetY - selfConfig.cameraY;
                                if (dx < 100) {
                                    selfConfig.cameraX -= 100 - dx;
                                    if (selfConfig.cameraX < 0) {
                                        selfConfig.cameraX = 0;
                                    }
                                }
                                if (dy < 170) {
                                    selfConfig.cameraY -= 170 - dy;
                                    if (selfConfig.cameraY < 0) {
                                        selfConfig.cameraY = 0;
                                    }
                                }
                                int rightSpace = 240 - dx;
                                int bottomSpace = 320 - dy;
                                if (rightSpace < 100) {
                                    selfConfig.cameraX += 100 - rightSpace;
                                    int maxX = config.width - 240;
                                    if (selfConfig.cameraX > maxX) {
                                        selfConfig.cameraX = maxX;
                                    }
                                }
                                if (bottomSpace < 130) {
                                    selfConfig.cameraY += 130 - bottomSpace;
                                    int maxY = config.height - 281;
                                    if (selfConfig.cameraY > maxY) {
                                        selfConfig.cameraY = maxY;
                                    }
                                }
                            }
                        }
                        self.world.updateTriggers();
                        GameScreen selfCool = self;
                        if (self.cooldownTime != 0L) {
                            selfCool.cooldownTime -= 100L;
                            if (selfCool.cooldownTime <= 0L) {
                                selfCool.cooldownTime = 0L;
                                if (selfCool.callback != null && selfCool.callback.opcode == 42) {
                                    selfCool.callback.onCallback(0, null);
                                }
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // ── Threaded async loading ───────────────────────────────────
    public final void run() {
        try {
            while (this.threadStarted) {
                Scene.running = false;
                switch (mode) {
                    case 1: {
                        GameScreen self = this;
                        switch (modeTimer) {
                            case 0:
                                GameCanvas.initGame();
                                self.loadingShown = false;
                                self.initRandomTables();
                                Platform.init();
                                self.audioPlayer.stop();
                                break;
                            case 1:
                                self.prepareLevel();
                                self.resetState();
                                self.loadingShown = false;
                                break;
                            case 2:
                                GameState.menu = new ScriptRunner("C1005");
                                break;
                            default:
                                self.updateMenuState();
                                if (GameState.menu != null && self.mode == 1) {
                                    break;
                                }
                                self.threadStarted = false;
                                break;
                        }
                        self.modeTimer++;
                        continue;
                    }
                    case 3: {
                        GameScreen gs = this;
                        try {
                            switch (gs.modeTimer) {
                                case 1:
                                    gs.menuActive = false;
                                    gs.activeMenu = null;
                                    GameState.menu = null;
                                    gs.prepareLevel();
                                    gs.initRandomTables();
                                    gs.resetState();
                                    break;
                                case 2:
                                    if (GameState.player == null) {
                                        Hero hero;
                                        (hero = new Hero()).name = "V\u0103n Thanh H\u00f2e";
                                        GameState.player = hero;
                                        hero.loadRoleFile("role1.dat");
                                        hero.direction = 1;
                                        hero.init();
                                    }
                                    break;
                                case 3: {
                                    gs.clearLevel();
                                    ByteArrayInputStream bis = new ByteArrayInputStream(GameState.saveData);
                                    DataInputStream dis = new DataInputStream(bis);
                                    GameScreen loader = gs;
                                    dis.readShort();
                                    dis.readInt();
                                    loader.minimapLabel = dis.readUTF().toCharArray();
                                    loader.world.load(dis);
                                    GameState.config.load(dis);
                                    loader.resetScroll();
                                    GameState.player.load(dis);
                                    MissionManager.getInstance().restore(dis);
                                    GameState.readStats(dis);
                                    PlayerProgress.getInstance().loadState(dis);
                                    MusicPlayer.getInstance().read(dis);
                                    if (dis.readBoolean()) {
                                        String scriptName = dis.readUTF();
                                        loader.callback = new ScriptRunner(scriptName);
                                        loader.callback.pc = dis.readInt();
                                    }
                                    GameState.player.fury = dis.readShort();
                                    loader.frozen = dis.readBoolean();
                                    loader.frozen = false;
                                    loader.loadedFlag = dis.readBoolean();
                                    loader.setMode(dis.readInt(), dis.readBoolean(), dis.readInt(),
                                            dis.readInt());
                                    Buff.enabled = dis.readBoolean();
                                    GameState.player.refreshStats();
                                    loader.loadLookup(dis);
                                    loader.loadState(dis);
                                    GameState.hud.afterLoad();
                                    MissionManager.getInstance().tickAll();
                                    if (GameState.hud.loadedFlag) {
                                        GameState.player.applyLoadedState();
                                        break;
                                    }
                                    GameState.player.applyDefaultState();
                                    break;
                                }
                                case 4: {
                                    gs.inMenu = false;
                                    gs.mode = 2;
                                    GameCanvas.popScreen();
                                    gs.suspended = false;
                                    gs.exiting = false;
                                    gs.panning = false;
                                    gs.updateCamera();
                                    MissionManager.getInstance().tickAll();
                                    GameState.setStat("saveStatus", 1);
                                    gs.runCommand(0);
                                    gs.threadStarted = false;
                                    GameState.pendingTask.attach(GameState.player);
                                    GameScreen minimap = gs;
                                    gs.minimapVisible = true;
                                    minimap.minimapPan = 0;
                                    minimap.minimapPanX = 0;
                                    minimap.minimapPanY = 0;
                                    Platform.resume();
                                    break;
                                }
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                        }
                        gs.modeTimer++;
                        continue;
                    }
                    case 4: {
                        GameScreen gs = this;
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bos);
                        try {
                            dos.writeShort(GameState.player.getLevel());
                            dos.writeInt(GameState.player.money);
                            dos.writeUTF(new String(gs.minimapLabel));
                            gs.saveState(dos);
                            GameState.writeSave(bos.toByteArray());
                            dos.close();
                            bos.close();
                            Thread.sleep(1000L);
                        } catch (Exception exSave) {
                        }
                        gs.audioPlayer.stop();
                        gs.mode = 2;
                        gs.confirmOpen = false;
                        gs.threadStarted = false;
                        return;
                    }
                    default:
                        continue;
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // ── Message / menu overlay ───────────────────────────────────
    private void drawMessages(Graphics graphics) {
        if (this.labels == null) return;
        Graphics canvas = graphics;
        GameScreen self = this;
        int[] ys = {-30, 17, 110, 100, 110, 108};
        if (self.cursorRow < ys.length) {
            canvas.drawImage(self.arrowImage2, 120, ys[self.cursorRow], 24);
            DrawUtil.drawRegion(canvas, self.arrowImage2, 0, 0, self.arrowImage2.getWidth(), self.arrowImage2.getHeight(), 2, 120, ys[self.cursorRow], 0);
        } else {
            canvas.drawImage(self.arrowImage2, 120, ys[ys.length - 1], 24);
            DrawUtil.drawRegion(canvas, self.arrowImage2, 0, 0, self.arrowImage2.getWidth(), self.arrowImage2.getHeight(), 2, 120, ys[ys.length - 1], 0);
            canvas.setColor(16774541);
            self.textRenderer.drawString(canvas, self.labels[self.listOffset], 120, ys[ys.length - 1] + 30, 17);
            canvas.drawImage(self.arrowImage, 120, ys[ys.length - 1] + 14, 33);
        }
        boolean done = self.cursorRow >= 20;
        this.cursorRow++;
        if (!done) return;
        if (this.listOffset < this.labels.length - 1) {
            this.cursorRow = 0;
            this.listOffset++;
            return;
        }
        helper.keys = 0;
        this.labels = null;
    }

    // ── Delayed screen transition ────────────────────────────────
    public final void scheduleMenu(String menuName, int delay, boolean enable) {
        if (!enable) {
            this.clearedFlag = 0;
            this.leaveScreen = null;
            return;
        }
        this.clearedFlag = delay * 10;
        this.leaveScreen = new ScriptRunner(menuName);
    }

    // ── Update UI menu transitions ───────────────────────────────
    private void updateMenuState() {
        ScriptRunner uiMenu;
        if ((uiMenu = GameState.menu) == null) return;

        if (uiMenu.isFinished()) {
            if (this.callback == GameState.menu) {
                this.callback = null;
            }
            GameState.menu = null;
            if (this.activeMenu != null) {
                this.activeMenu = null;
                this.menuActive = false;
            }
            return;
        }
        this.runCommand(0);
        if (!uiMenu.isReady()) return;
        uiMenu.execute();
    }

    // ── Main entity update ───────────────────────────────────────
    private void updateWorld() {
        if (GameState.player != null) {
            GameState.player.update();
        }

        GameState.pendingTask.update();
        this.world.prepare();
        GameMap2 mgr = this.world;
        for (int i = 0; i < mgr.actorCount; i++) {
            mgr.actors[i].update();
        }
        GameState.activeTask.update();
        this.world.update();
        GameState.finalTask.update();

        GameScreen selfAim = this;
        if (dirty2 && (GameState.menu == null || GameState.menu.isFinished())) {
            selfAim.dirty2 = false;
            if (selfAim.cameraTarget != null) {
                selfAim.cameraTarget.state = selfAim.lastPlayerId;
                selfAim.cameraTarget.activate();
                selfAim.cameraTarget = null;
            }
        }
    }

    public final void requestScript(int message) {
        if (!this.confirmOpen && !this.returnToMenu && (!this.paused || this.paused2)) {
            queueKeyEvent(message, 0);
            return;
        }
    }

    public final ScriptRunner getOwner() {
        return this.callback;
    }

    private static void resetGame() {
        if (GameState.screen != null) {
            GameState.screen.pendingReady = false;
            GameState.screen.pendingRepaint = false;
            GameState.screen.pendingLayout = false;
            GameState.screen.pendingInput = false;
        }
        GameCanvas.popScreen();
        GameState.hud = null;
        GameState.menu = null;
        MenuScreen newMenu;
        GameCanvas.pushScreen(newMenu = new MenuScreen());
        newMenu.startLoading();
    }
}
