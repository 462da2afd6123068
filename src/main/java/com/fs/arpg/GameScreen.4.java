package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Listener, Runnable {
    private Image coverImage;
    private byte[] dataBuffer;
    private Sprite map;
    Camera camera;
    private int[] spawnList = new int[100];
    public String[] chapterList;
    private Image titleImage;
    private Image frameImg;
    private Image panelImage;
    private Image iconImg;
    private Sprite dialogSprite;
    private Image cornerImage;
    private Image borderImage;
    private String[] labels;
    public ScriptRunner player;
    private int[] missions = PlayerProgress.getInstance().getSortedIds(missionGroup);
    int viewX;
    int viewY;
    private boolean haltRequested;
    private boolean dialogShown;
    private boolean dialogClosing;
    private boolean cameraFollow;
    private char[] dialogText;
    Sprite overlaySprite;
    private Image fadeImg;
    private int[] selectedProps;
    public Sprite scriptSprite;
    int screenMode = 0;
    public long lastSync;
    CharTable inventory;
    boolean closeSelection;
    private Image hudTopImage;
    private Image barBg;
    Image barImg;
    char[] subtitleChars;
    char[] subtitleBuffer;
    short barState;
    boolean barActive = true;
    Sprite subtitleSprite;
    private Image otherImg;
    private Sprite statusSprite;
    int subtitleX = 3;
    int subtitleY = 0;
    int subtitleAlpha = 10;
    boolean subtitleDirty = true;
    private Sprite lootSprite;
    int subtitleCount;
    int subtitleMaxAlpha;
    ScriptRunner subtitleOwner;
    TextRenderer subtitleRenderer;
    boolean subtitleActive;
    boolean storyFlag;
    int scrollX;
    int scrollY;
    int scrollStep;
    int SPRITE_WIDTH = 240;
    int SPRITE_HEIGHT = 281;
    private Image footerImg;
    private Image critDigitsImage;
    private Image critLabelImage;
    private byte[] digitBuffer;
    private int floatCount;
    private byte[] digitOffsets;
    private boolean[] floatCritical;
    private Mover[] floatTargets;
    private short[] floatHeights;
    private byte[] floatRise;
    private byte[] digitCounts;
    private byte[] floatNext;
    private byte[] floatPrev;
    private int floatHead = -1;
    private int floatTail = -1;
    private Sprite[] newEffects = new Sprite[10];
    private boolean[] effectFlags = new boolean[10];
    private String[] effectNames = new String[10];
    private boolean[] effectOneShot = new boolean[10];
    Monster subtitleGlyph;
    private boolean hasPendingMessages;
    private char[][] messageBuffer = new char[100][];
    private int messageBufferIndex = 0;
    private int currentMessageIndex = 0;
    GameMap2 world;
    private int pendingEvent;
    public boolean showMessageLoadingScreen;
    private int fadeColor;
    private boolean gameOver;
    private int gameOverTimer = 0;
    public ItemData itemData;
    public AnimationSet skillData;
    public ItemData dialogData;
    public ItemData choiceData;
    public ItemData hintData;
    private Sprite lightningSprite;
    private boolean lightningActive;
    private int[] strikePoints;
    private short[] strikeShapes;
    private byte[][] rotatedSprites;
    private int[] boltPatterns;
    private int lightningFrame;
    private int lightningPhase;
    public boolean finaleActive;
    private int finaleTimer;
    ObjectRegistry objReg;
    boolean screenShake;
    private int[] eventQueue = new int[20];
    private int eventCount;
    private int focusTarget = -1;
    private int flagCount;
    private Hashtable variables;
    private int checkpointX;
    private int checkpointY;
    private int lightningOrigin;
    private int lightningStep;
    boolean hasSavedData;
    char[] savedData;

    public final void resetObjects() {
        int n = this.world.mobs.size();
        for (int i = 0; i < n; ++i) {
            Monster monster;
            if (!(monster = this.world.mobList[i]).boss) {
                monster.setAlert(false);
                monster.setFrozen(false);
                monster.setConfused(false);
                if (monster.skillSprite == null) continue;
                monster.skillSprite.pause();
                monster.skillSprite.stop();
            }
        }
    }

    private void drawEffects(Graphics graphics) {
        for (int i = 0; i < 10; ++i) {
            Sprite sprite;
            if ((sprite = this.newEffects[i]) == null) continue;
            sprite.draw(graphics, this.viewX, this.viewY);
            if (sprite.isFinished()) {
                if (this.subtitleOwner != null && this.effectFlags[i]) {
                    this.subtitleOwner.notifyNpcInit();
                    this.effectFlags[i] = false;
                }
                if (this.effectOneShot[i]) {
                    this.newEffects[i].releaseImages();
                    this.newEffects[i] = null;
                    this.effectNames[i] = null;
                    this.effectFlags[i] = false;
                    continue;
                }
                sprite.restart();
                continue;
            }
            sprite.advanceFrame();
        }
    }

    public final void resetLightning() {
        this.lightningStep = 0;
    }

    private void drawLightning(Graphics graphics) {
        if (!this.lightningActive) {
            return;
        }
        int length = this.strikePoints.length;
        for (int i = 0; i < length; i++) {
            boolean flash = false;
            // Each point packs x in the high half and y in the low half; the sign bit marks a flash
            int x = (this.strikePoints[i] >> 16 & 0x7fff) - this.viewX;
            int y = (this.strikePoints[i] & 0xffff) - this.viewY;
            if (this.strikePoints[i] < 0) {
                flash = true;
            }
            if (x > 0 || y > 0) {
                this.lightningSprite.frameSet.drawFrame(graphics, this.lightningPhase, this.lightningFrame, x, y, this.lightningSprite);
                graphics.setColor(16777215);
                if (flash) {
                    this.lightningOrigin = this.strikePoints[i] & 0x7fffffff;
                    if (this.lightningStep <= 3) {
                        graphics.setColor(16777215);
                        int originX = (this.lightningOrigin >> 16 & 0x7fff) - this.viewX;
                        int originY = (this.lightningOrigin & 0xffff) - this.viewY;
                        if (this.lightningStep == 0) {
                            drawRays(graphics, originX, originY, 11, 0);
                            drawRays(graphics, originX, originY, 11, 1);
                            drawRays(graphics, originX, originY, 11, 2);
                            drawRays(graphics, originX, originY, 11, 3);
                        } else if (this.lightningStep == 1) {
                            drawRays(graphics, originX + 60, originY - 60, 7, 0);
                            drawRays(graphics, originX + 60, originY + 60, 7, 1);
                            drawRays(graphics, originX - 60, originY + 60, 7, 2);
                            drawRays(graphics, originX - 60, originY - 60, 7, 3);
                        } else if (this.lightningStep == 2) {
                            drawRays(graphics, originX + 100, originY - 100, 3, 0);
                            drawRays(graphics, originX + 100, originY + 100, 3, 1);
                            drawRays(graphics, originX - 100, originY + 100, 3, 2);
                            drawRays(graphics, originX - 100, originY - 100, 3, 3);
                        } else if (this.lightningStep == 3) {
                            drawRays(graphics, originX + 140, originY - 140, 1, 0);
                            drawRays(graphics, originX + 140, originY + 140, 1, 1);
                            drawRays(graphics, originX - 140, originY + 140, 1, 2);
                            drawRays(graphics, originX - 140, originY - 140, 1, 3);
                        }
                    }
                } else {
                    int pattern = this.boltPatterns[this.strikeShapes[i]];
                    if (this.lightningFrame != 3) {
                        for (int j = 1; j < 4; j++) {
                            int segment = pattern >> (j << 3) & 0xff;
                            byte startX = this.rotatedSprites[segment][1];
                            int startY = this.rotatedSprites[segment][0] * startX / 10;
                            byte endX = this.rotatedSprites[segment][this.lightningFrame + 2];
                            int endY = this.rotatedSprites[segment][0] * endX / 10;
                            graphics.drawLine(x + startX, y + startY, x + endX, y + endY);
                            graphics.drawLine(x + startX + 1, y + startY, x + endX + 1, y + endY);
                            graphics.drawLine(x + startX - 1, y + startY, x + endX - 1, y + endY);
                        }
                    }
                }
            }
        }
        this.lightningPhase = this.lightningPhase == 0 ? 1 : 0;
        this.lightningFrame++;
        if (this.lightningFrame >= this.lightningSprite.frameSet.getFrameCount(this.lightningPhase)) {
            this.lightningFrame = 0;
            this.lightningActive = false;
        }
        this.lightningStep++;
    }

    private static void drawRays(Graphics graphics, int n, int n2, int n3, int n4) {
        if (n4 == 0) {
            for (int i = 0; i < n3; ++i) {
                int n5 = GameState.randomRange(-5, 5);
                graphics.drawLine(n + n5, n2 + i - n5, n + 320, n2 - 320 + i);
            }
        } else if (n4 == 1) {
            for (int j = 0; j < n3; ++j) {
                int n6 = GameState.randomRange(-5, 5);
                graphics.drawLine(n + n6, n2 + j + n6, n + 320, n2 + 320 + j);
            }
        } else if (n4 == 2) {
            for (int k = 0; k < n3; ++k) {
                int n7 = GameState.randomRange(-5, 5);
                graphics.drawLine(n + n7, n2 + k - n7, n - 320, n2 + 320 + k);
            }
        } else if (n4 == 3) {
            for (int l = 0; l < n3; ++l) {
                int n8 = GameState.randomRange(-5, 5);
                graphics.drawLine(n + n8, n2 + l + n8, n - 320, n2 - 320 + l);
            }
        }
    }

    final void save(int n) {
        switch (n) {
            case 0: {
                this.showMessageLoadingScreen = false;
                return;
            }
            case 1: {
                this.showMessageLoadingScreen = true;
                this.fadeColor = 0xFFFFFF;
                return;
            }
            case 2: {
                this.showMessageLoadingScreen = true;
                this.fadeColor = 0;
                return;
            }
            case 3: {
                this.setGameOver();
                return;
            }
            case 4: {
                try {
                    Thread.sleep(50L);
                    return;
                }
                catch (Exception ignored) {
                    return;
                }
            }
            case 5: {
                GameState.player.handleSwitch();
                return;
            }
            case 6: {
                this.haltRequested = true;
                return;
            }
            case 7: {
                return;
            }
            case 8: {
                return;
            }
            case 9: {
                return;
            }
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                return;
            }
            case 17: {
                GameState.player.showText();
                return;
            }
            case 18: {
                this.finaleActive = true;
                this.finaleTimer = 0;
                this.world.hero.controlLocked = true;
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void releaseResources() {
        int n;
        final int[] array = {48, 80, 85, 88, 89, 92, 93, 96, 51};
        for (int i = 0; i < array.length; ++i) {
            n = array[i];
            this.objReg.release(n);
        }
        if (this.skillData != null) {
            ObjectRegistry.getInstance().release((int) this.skillData.frameSet.id);
            GameState.hud.skillData = null;
        }
        if (this.itemData != null) {
            ObjectRegistry.getInstance().release((int) this.itemData.frameSet.id);
            this.itemData = null;
        }
        if (this.dialogData != null) {
            ObjectRegistry.getInstance().release((int) this.dialogData.frameSet.id);
            this.dialogData = null;
            this.choiceData = null;
            this.hintData = null;
        }
        GameState.player.choiceIndex = -1;
    }

    public final void restartLevel() {
        if (GameState.player != null && GameState.player.savedPc != null) {
            GameState.player.pc = GameState.player.savedPc;
            GameState.player.codeLength = GameState.player.savedLength;
            GameState.player.resetState();
            GameState.player.savedPc = null;
            GameState.player.run();
            GameState.player.running = false;
        }
        for (int i = 0; i < this.newEffects.length; ++i) {
            if (this.newEffects[i] != null) {
                this.newEffects[i].releaseImages();
                this.newEffects[i] = null;
            }
            this.effectNames[i] = null;
            this.effectFlags[i] = false;
            this.effectOneShot[i] = false;
        }
        this.screenShake = false;
        this.viewX = 0;
        this.viewY = 0;
        this.save(0);
        this.hasSavedData = false;
        this.savedData = null;
        if (GameState.player == null) {
            return;
        }
        if (this.screenMode == 1) {
            return;
        }
        this.eventQueue = new int[20];
        this.eventCount = 0;
        GameMap2.dirtyFlag = false;
        GameState.player.items = null;
        this.camera.pos = 0;
        GameState.player.runState = 2;
        GameState.player.run();
        GameState.player.setPosition(0);
        this.lastSync = 0L;
        final int[] array = {69, 67, 70, 71, 72, 74};
        int n;
        for (int i = 0; i < array.length; ++i) {
            n = array[i];
            this.objReg.release(n);
        }
        this.subtitleSprite.releaseImages();
        this.releaseResources();
        if (GameState.config != null) {
            GameState.config.releaseImages();
        }
        GameState.lastTask.clear();
        GameState.pendingTask.clear();
        GameState.activeTask.clear();
        GameState.lastTask.reset();
        GameState.pendingTask.reset();
        GameState.activeTask.reset();
        DepthSortedList.resetPool();
        GameState.player.listener = null;
        this.subtitleGlyph = null;
        GameState.player.label = null;
        final GameMap2 world;
        int i = (world = this.world).mobs.size();
        for (int j = 0; j < i; ++j) {
            world.mobList[j].releaseImages();
        }
        final GameMap2 world2 = this.world;
        for (int j = 0; j < world2.npcCount; ++j) {
            world2.npcList[j].releaseImages();
        }
        final GameMap2 world3 = this.world;
        for (int j = 0; j < world3.spriteCount; ++j) {
            world3.spriteList[j].releaseImages();
        }
        final GameMap2 world4 = this.world;
        ObjectRegistry.getInstance();
        for (int j = 0; j < world4.talkNpcCount; ++j) {
            Npc npc;
            if ((npc = world4.talkNpcList[j]).sprite.ownsImages) {
                npc.releaseImages();
            }
        }
        this.selectedProps = null;
        this.world.init();
        GameState.player.pendingSelection = null;
        GameState.player.ready = false;
        Frame.reset();
    }

    private void saveState(DataOutputStream dataOutputStream) throws IOException {
        final GameMap2 gameMap2 = this.world;
        dataOutputStream.writeBoolean(GameMap2.dirtyFlag);
        dataOutputStream.writeShort(gameMap2.mobs.size());
        int n = gameMap2.mobs.size();
        for (int i = 0; i < n; ++i) {
            gameMap2.mobList[i].save(dataOutputStream);
        }
        dataOutputStream.writeShort(gameMap2.npcCount);
        for (int i = 0; i < gameMap2.npcCount; ++i) {
            gameMap2.npcList[i].saveState(dataOutputStream);
            dataOutputStream.writeInt(gameMap2.npcCustomData[i]);
        }
        dataOutputStream.writeShort(gameMap2.spriteCount);
        for (int i = 0; i < gameMap2.spriteCount; ++i) {
            final SpriteEntity spriteEntity = gameMap2.spriteList[i];
            dataOutputStream.writeShort(spriteEntity.sprite.frameNum);
            dataOutputStream.writeByte(spriteEntity.state);
            dataOutputStream.writeShort(spriteEntity.posX);
            dataOutputStream.writeShort(spriteEntity.posY);
            dataOutputStream.writeBoolean(spriteEntity.enabled);
            dataOutputStream.writeByte(spriteEntity.direction);
            dataOutputStream.writeUTF(spriteEntity.label);
            GameMap2.writeFrames(dataOutputStream, spriteEntity.frameA);
            GameMap2.writeFrames(dataOutputStream, spriteEntity.frameB);
        }
        dataOutputStream.writeShort(0);
        GameState.config.save(dataOutputStream);
        GameState.player.write(dataOutputStream);
        MissionManager.getInstance().save(dataOutputStream);
        GameState.writeStats(dataOutputStream);
        PlayerProgress.getInstance().saveState(dataOutputStream);
        MusicPlayer.getInstance().write(dataOutputStream);
        ScriptRunner scriptRunner;
        if ((scriptRunner = GameState.menu) != null && !scriptRunner.isFinished()) {
            dataOutputStream.writeBoolean(true);
            dataOutputStream.writeUTF(scriptRunner.scriptName);
            dataOutputStream.writeInt(scriptRunner.pc);
        } else {
            dataOutputStream.writeBoolean(false);
        }
        dataOutputStream.writeShort(GameState.player.savedSlot);
        dataOutputStream.writeBoolean(this.subtitleActive);
        dataOutputStream.writeBoolean(this.storyFlag);
        dataOutputStream.writeInt(this.focusTarget);
        dataOutputStream.writeBoolean(this.cameraFollow);
        dataOutputStream.writeInt(this.checkpointX);
        dataOutputStream.writeInt(this.checkpointY);
        dataOutputStream.writeBoolean(Buff.initialized);
        Enumeration enumeration = this.variables.keys();
        dataOutputStream.writeByte(this.variables.size());
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            Integer value = (Integer) this.variables.get(key);
            dataOutputStream.writeUTF(key);
            dataOutputStream.writeShort(value);
        }
        dataOutputStream.writeShort(this.flagCount);
        int length = this.newEffects.length;
        for (int k = 0; k < length; ++k) {
            if (this.newEffects[k] != null) {
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeShort(this.newEffects[k].frameSet.id);
                dataOutputStream.writeShort(this.newEffects[k].sequenceId);
                dataOutputStream.writeShort(this.newEffects[k].posX);
                dataOutputStream.writeShort(this.newEffects[k].posY);
                dataOutputStream.writeBoolean(this.effectFlags[k]);
                dataOutputStream.writeUTF(this.effectNames[k]);
                dataOutputStream.writeBoolean(this.effectOneShot[k]);
            } else {
                dataOutputStream.writeBoolean(false);
            }
        }
    }

    private void loadState(DataInputStream dataInputStream) throws IOException {
        this.newEffects = new Sprite[10];
        this.effectFlags = new boolean[10];
        this.effectNames = new String[10];
        this.effectOneShot = new boolean[10];
        for (int i = 0; i < 10; ++i) {
            if (dataInputStream.readBoolean()) {
                this.newEffects[i] = new Sprite();
                this.objReg.load(dataInputStream.readShort(), this.newEffects[i]);
                this.newEffects[i].sequenceId = dataInputStream.readShort();
                this.newEffects[i].posX = dataInputStream.readShort();
                this.newEffects[i].posY = dataInputStream.readShort();
                this.effectFlags[i] = dataInputStream.readBoolean();
                this.effectNames[i] = dataInputStream.readUTF();
                this.effectOneShot[i] = dataInputStream.readBoolean();
                this.newEffects[i].restart();
            }
        }
    }

    public final void setGameOver() {
        if (this.gameOver) {
            return;
        }
        this.gameOver = true;
        this.gameOverTimer = 0;
    }

    public final void addMessage(char[] array) {
        this.messageBuffer[this.messageBufferIndex] = array;
        this.messageBufferIndex++;
        if (this.messageBufferIndex >= 100) {
            this.messageBufferIndex = 0;
        }
        this.currentMessageIndex++;
        this.hasPendingMessages = true;
    }

    // Floating numbers are kept in a linked list of 20 slots, from floatHead to floatTail
    public final void addFloatingText(Mover movingSprite, int number, boolean isFloatingText) {
        if (number > 99999) {
            number = 99999;
        }
        if (this.floatCount >= 20) {
            return;
        }
        int s = 0;
        if (this.floatTail >= 0) {
            for (int i = 0; i < 20; ++i) {
                if (this.floatTargets[i] == null) {
                    s = i;
                    break;
                }
            }
        }
        this.floatCritical[s] = isFloatingText;
        this.floatTargets[s] = movingSprite;
        movingSprite.queryBounds(Sprite.scratchRect);
        this.floatHeights[s] = (short) Sprite.scratchRect.getHeight();
        if (movingSprite.posY - this.floatHeights[s] - this.viewY < 10) {
            this.floatHeights[s] >>= 1;
        }
        final byte b = this.digitOffsets[s];
        byte b2 = 0;
        if (number > 0) {
            while (number != 0) {
                int digit = number % 10;
                this.digitBuffer[b + b2] = (byte) digit;
                number /= 10;
                b2++;
            }
        }
        this.digitCounts[s] = b2;
        this.floatNext[s] = -1;
        this.floatPrev[s] = (byte) this.floatTail;
        if (this.floatHead < 0) {
            this.floatHead = s;
        }
        if (this.floatTail >= 0) {
            this.floatNext[this.floatTail] = (byte) s;
        }
        this.floatTail = s;
        ++this.floatCount;
    }

    private void drawFloatingTexts(Graphics graphics) {
        if (this.floatCount == 0) {
            return;
        }
        for (int i = this.floatHead; i >= 0; i = this.floatNext[i]) {
            final byte b = this.floatRise[i];
            Mover movingSprite;
            final int n = (movingSprite = this.floatTargets[i]).posX - this.viewX;
            final byte b2 = this.digitOffsets[i];
            final byte b3 = this.digitCounts[i];
            if (this.floatCritical[i]) {
                final int n2 = movingSprite.posY - this.floatHeights[i] - this.critLabelImage.getHeight() - this.critDigitsImage.getHeight() - this.viewY + 39;
                graphics.drawImage(this.critLabelImage, n - (this.critLabelImage.getWidth() >> 1), n2, 0);
                final int n4 = this.critDigitsImage.getWidth() / 10;
                int n6 = n + (b3 * n4 >> 1) - n4;
                final int n7 = n2 + this.critLabelImage.getHeight();
                for (int j = 0; j < b3; ++j) {
                    DrawUtil.drawClipped(graphics, this.critDigitsImage, n6, n7, n4 * this.digitBuffer[b2 + j], 0, n4, this.critDigitsImage.getHeight());
                    n6 -= n4 - 3;
                }
                return;
            }
            final int n8 = movingSprite.posY - this.floatHeights[i] - this.viewY - (b << 3) + 39;
            final int n10 = this.footerImg.getWidth() / 10;
            final int height = this.footerImg.getHeight();
            int n12 = n + (b3 * n10 >> 1) - n10;
            for (int k = 0; k < b3; ++k) {
                DrawUtil.drawClipped(graphics, this.footerImg, n12, n8, n10 * this.digitBuffer[b2 + k], 0, n10, height);
                n12 -= n10 - 2;
            }
        }
    }

    public final void syncView() {
        this.viewX = this.scrollX;
        this.viewY = this.scrollY;
    }

    public final void centerView(int n, int n2) {
        this.scrollX = n - (this.SPRITE_WIDTH >> 1);
        this.scrollY = n2 - (this.SPRITE_HEIGHT >> 1);
        if (this.scrollX < 0) {
            this.scrollX = 0;
        } else if (GameState.config.pixelWidth - this.SPRITE_WIDTH <= this.scrollX) {
            this.scrollX = GameState.config.pixelWidth - this.SPRITE_WIDTH;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
            return;
        }
        if (GameState.config.pixelHeight - this.SPRITE_HEIGHT <= this.scrollY) {
            this.scrollY = GameState.config.pixelHeight - this.SPRITE_HEIGHT;
        }
    }

    public final void showDialog(String s) {
        if (GameCanvas.screenCount > 1) {
            GameCanvas.popScreen();
        }
        this.dialogShown = true;
        this.dialogClosing = false;
        this.startTransition(11);
        this.dialogText = s.toCharArray();
    }

    private void drawHud(Graphics graphics) {
        if (!this.closeSelection) {
            return;
        }
        graphics.setColor(0);
        graphics.drawLine(0, 265, 240, 265);
        graphics.setColor(16777211);
        graphics.drawLine(0, 266, 240, 266);
        graphics.setColor(9024914);
        graphics.drawLine(0, 267, 240, 267);
        graphics.setColor(13492143);
        graphics.drawLine(0, 268, 240, 268);
        graphics.setColor(8630415);
        graphics.drawLine(0, 269, 240, 269);
        graphics.setColor(0);
        graphics.drawLine(0, 270, 240, 270);
        graphics.setColor(733751);
        graphics.drawLine(0, 271, 240, 271);
        graphics.setColor(6720673);
        graphics.drawLine(0, 272, 240, 272);
        graphics.setColor(15594984);
        graphics.drawLine(0, 273, 240, 273);
        graphics.setColor(11191486);
        graphics.fillRect(0, 272, 240, 50);
        graphics.setColor(7444891);
        graphics.drawRect(0, 318, 240, 318);
        graphics.setColor(0);
        graphics.drawLine(0, 319, 240, 319);
        graphics.drawImage(this.hudTopImage, 0, 265, 0);
        DrawUtil.drawAligned(graphics, this.hudTopImage, 0, 0, this.hudTopImage.getWidth(), this.hudTopImage.getHeight(), 2, 240 - this.hudTopImage.getWidth(), 265, 0);
        graphics.drawImage(this.barImg, 0, 320 - this.barImg.getHeight(), 0);
        DrawUtil.drawAligned(graphics, this.barImg, 0, 0, this.barImg.getWidth(), this.barImg.getHeight(), 2, 240 - this.barImg.getWidth(), 320 - this.barImg.getHeight(), 0);
        if (this.barState > 0) {
            this.subtitleSprite.posY = 265 - this.subtitleY;
            this.subtitleSprite.posX = this.subtitleX;
            this.subtitleSprite.draw(graphics, 0, 0);
        }
        int n3 = 3;
        final int n;
        final int n2 = (n = this.barBg.getWidth()) << 1;
        if (this.barActive && this.barState > 0) {
            n3 = 237 - n2;
        }
        final int n5 = 265 - this.barBg.getHeight() - 3;
        graphics.drawImage(this.barBg, n3, n5, 0);
        DrawUtil.drawAligned(graphics, this.barBg, 0, 0, n, this.barBg.getHeight(), 2, n3 + n, n5, 0);
        graphics.setColor(16777215);
        final int n6 = n3 + (n2 - this.subtitleRenderer.textWidth(this.subtitleChars) >> 1);
        TextRenderer.drawChars(graphics, this.subtitleChars, 0, this.subtitleChars.length, n6, n5 + 6);
        if (this.subtitleAlpha >= 240) {
            this.subtitleDirty = false;
        } else {
            if ((this.subtitleAlpha += 60) > 240) {
                this.subtitleAlpha = 240;
            }
            if (this.barActive) {
                this.subtitleX += 12;
            } else {
                this.subtitleX -= 12;
            }
        }
        this.subtitleMaxAlpha = this.subtitleRenderer.drawFormattedText(graphics, this.subtitleBuffer, this.subtitleCount, this.subtitleBuffer.length, 22, 280, 4079679, 16267311, 16252904, 1);
        this.statusSprite.draw(graphics, 0, 0);
        this.statusSprite.update();
    }
}
