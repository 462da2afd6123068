package com.fs.arpg;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Listener, Runnable {
    private int clearedFlag;
    private Image backgroundImage;
    private byte[] stateData;
    private Sprite activeMap;
    private int frameCount;
    private int tick;

    Camera helper;

    private int[] slotIds = new int[100];

    public String[] labels;
    private int messageIndex;

    private Image indicatorImage;
    private Image arrowImage;
    private Image panelImage;
    private Image iconImage;
    private Image overlayImage;

    public ScriptRunner player;
    private int stage;

    private int[] classList = DataTable.getInstance().getClassList(classIndex);
    private boolean firstUpdate = true;

    int cameraX2;
    int cameraY;

    private boolean paused;
    private boolean dialogDone;
    private boolean busy;
    private Image statusIcon;
    Sprite currentMap;
    private Image shadowImage;
    private int[] overlayPixels;
    private boolean overlayEnabled;
    public Sprite target;

    int loadMode = 0;
    private boolean threadStarted;
    private int modeTimer;

    boolean returnToMenu;
    public long startTime;
    private Image titleImage;
    short selectedId;
    private Image hudImage;
    private Image menuImage;
    ScriptRunner dialogScript;
    TextRenderer textRenderer;
    private Element[] elements;

    private int selectedSlot = -1;
    int counter;
    private ImageBank imageBank;
    private StringTable stringTable;
    private byte[][] randomTable;

    private int[] particleTypes;
    private int animFrame;

    private Platform audioPlayer;

    DialogBox dialogBox;
    boolean exiting;
    boolean suspended;
    private ScriptRunner leaveScreen;

    private short[] mapIds;
    private char[][] labels2;
    private short[] mapScrollX;
    private short[] mapHeights;
    private int cellWidth;
    private int cellHeight;
    private short[] edgeFrom;
    private short[] edgeTo;
    private byte[] edgeType;
    private char[] minimapTitle;
    private char[] helpText;
    private Image highlightImage;
    private Image markerImage;
    private int scrollX;
    private int scrollY;
    private int mapMaxW;
    private int mapHeight;

    private boolean minimapVisible;

    char[] minimapLabel;
    private int minimapPan;
    private int minimapYOffset;
    private int minimapXOffset;
    private int equipIndex;
    private Image slotFrame;
    private Image helpIcon;
    private Image[] tabIcons;
    private Image[] midImages;
    private Image[] botImages;
    private Image coinImage;
    private byte[] statValues;
    private char[] itemDescription;
    private int menuMode;
    private char[] footerText2;
    private boolean continueRequested;
    private int continueStep;
    private char[] footerText;
    boolean syncOnPurchase;
    private int sellCount;
    private int shopPage;
    private int shopCursor;

    private Buff selectedEntry;
    private short selectedRecipe;
    private Buff currentTask;
    private Buff forgeResult;
    private short[] materialIds;
    private short[] materialCounts;
    private int forgeRefund;
    private short[][] recipeTable;
    private int recipeIndex;
    private int recipeGroup;
    private int forgeCost;

    public final void onConfirm() {
        Hero hero = GameState.player;
        switch (dialogBox.dialogId) {
            case 4:
                resetGame();
                return;
            case 5:
                if (selectedEntry != null) {
                    Hero seller = GameState.player;
                    int count = 1;
                    if (selectedEntry.count > 1) {
                        count = sellCount;
                    }
                    // Items sell for a quarter of their price.
                    int earned = (selectedEntry.item.getPrice() >> 2) * count;
                    seller.gold += earned;
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("V\u1eadt ph\u1ea9m b\u00e1n \u0111i th\u00e0nh c\u00f4ng, \u0111\u1ea1t \u0111\u01b0\u1ee3c");
                    buffer.append(earned);
                    buffer.append("Kim");
                    dialogBox.show(buffer.toString().toCharArray());
                    seller.removeItem(selectedEntry.getId(), count);
                    seller.refreshInventory();
                    GameState.menu.refresh();
                    GameData.getInstance().save();
                    if (!refreshShopPage() && (shopPage != 0 || shopCursor != 0)) {
                        shopCursor--;
                        if (shopCursor < 0) {
                            shopCursor = 5;
                            shopPage--;
                            refreshShopPage();
                        }
                    }
                }
                return;
            case 6:
                restartGame();
                return;
            case 7:
            case 115:
            case 118:
                if (dialogScript != null) {
                    dialogScript.start(200, null);
                    return;
                }
                break;
            case 8:
                if (dialogScript != null) {
                    dialogScript.start(200, null);
                }
                if (audioPlayer != null) {
                    audioPlayer.play(1);
                    return;
                }
                break;
            case 9:
                ((Sprite) null).release();
                return;
            case 10:
                continueRequested = true;
                continueStep = 0;
                loadMode = 4;
                modeTimer = 0;
                startThread();
                return;
            case 12:
                audioPlayer.play(2);
                return;
            case 13:
                audioPlayer.play(8);
                return;
            case 14:
                if (hero.gold > 20000) {
                    hero.gold -= 20000;
                    dialogBox.show("T\u00f9y t\u1eebng th\u1eddi \u0111i\u1ec3m l\u01b0u tr\u1eef".toCharArray());
                    return;
                }
                showNoMoney();
                return;
            case 20:
                GameState.events.trigger(GameState.events.pendingId);
                return;
            case 109:
                if (audioPlayer != null) {
                    audioPlayer.play(3);
                    return;
                }
                break;
            case 110:
                if (dialogScript != null) {
                    dialogScript.start(200, null);
                    return;
                }
                break;
            case 111:
                openSubMenu();
                return;
            case 112:
                {
                    Item item = GameState.getItem((short) 0);
                    if (item.requiredLevel > hero.getLevel()) {
                        dialogBox.show(StringTable.getInstance().getChars((short) 34));
                        return;
                    }
                    Buff current = hero.equipped[item.slot - 1];
                    if (current != null) {
                        current.unequip();
                    }
                    Buff replacement = hero.getItem((short) 0);
                    replacement.equip();
                    hero.equipped[item.slot - 1] = replacement;
                    return;
                }
            case 113:
                {
                    Item item = GameState.getItem(selectedRecipe);
                    Buff shopItem = Buff.shopItem;
                    shopItem.item = item;
                    int price = item.getPrice();
                    Hero buyer = GameState.player;
                    if (buyer.gold < price) {
                        showNoMoney();
                    } else {
                        switch (item.typeId) {
                            case 13:
                                buyer.gold -= price;
                                shopItem.use();
                                Buff.hpBoosts++;
                                if (syncOnPurchase) {
                                    Platform.resetGame();
                                }
                                buyer.recalcStats();
                                buyer.hp = buyer.maxHp;
                                dialogBox.show("Thi\u00ean Linh \u0110an mua s\u1eafm c\u0169ng \u0111\u00e3 s\u1eed d\u1ee5ng, gia t\u0103ng sinh m\u1ec7nh h\u1ea1n m\u1ee9c cao nh\u1ea5t"
                                        .toCharArray());
                                break;
                            case 14:
                                buyer.gold -= price;
                                shopItem.use();
                                buyer.recalcStats();
                                buyer.mp = buyer.maxMp;
                                Buff.mpBoosts++;
                                if (syncOnPurchase) {
                                    Platform.resetGame();
                                }
                                dialogBox.show("Linh \u0111an mua s\u1eafm c\u0169ng \u0111\u00e3 s\u1eed d\u1ee5ng, gia t\u0103ng ch\u00e2n kh\u00ed h\u1ea1n m\u1ee9c cao nh\u1ea5t"
                                        .toCharArray());
                                break;
                            case 15:
                                buyer.gold -= price;
                                shopItem.use();
                                Buff.attackBoosts++;
                                dialogBox.show("N\u0103ng L\u01b0\u1ee3ng Linh Th\u1ea1ch mua s\u1eafm c\u0169ng \u0111\u00e3 s\u1eed d\u1ee5ng, l\u1ef1c c\u00f4ng k\u00edch gia t\u0103ng 10 \u0111i\u1ec3m"
                                        .toCharArray());
                                break;
                            case 16:
                                buyer.gold -= price;
                                shopItem.use();
                                Buff.defenseBoosts++;
                                dialogBox.show("Th\u1ee7 H\u1ed9 Linh Th\u1ea1ch mua s\u1eafm c\u0169ng \u0111\u00e3 s\u1eed d\u1ee5ng, ph\u00f2ng ng\u1ef1 gia t\u0103ng 3 \u0111i\u1ec3m"
                                        .toCharArray());
                                break;
                            default:
                                break;
                        }
                    }
                    refreshShopPage();
                    return;
                }
            case 114:
                Platform.resetGame();
                return;
            case 116:
                audioPlayer.play(6);
                return;
            case 117:
                currentTask.use();
                setForgeResult(new Buff(recipeTable[recipeGroup][recipeIndex]));
                if (GameState.player.getItemCount(forgeResult.item.typeId) == 0) {
                    dialogBox.show("R\u1ea5t ti\u1ebfc, ch\u1ebf t\u1ea1o th\u1ea5t b\u1ea1i");
                    return;
                }
                GameState.addRecord("Ch\u1ebf t\u1ea1o trang b\u1ecb", 1);
                dialogBox.show(new StringBuffer("Ch\u00fac m\u1eebng b\u1ea1n ch\u1ebf t\u1ea1o th\u00e0nh c\u00f4ng! \u0110\u1ea1t \u0111\u01b0\u1ee3c")
                        .append(new String(forgeResult.item.name)).toString());
                return;
            case 121:
                if (GameState.player.gold < forgeCost) {
                    showNoMoney();
                    return;
                }
                GameState.player.gold += forgeRefund;
                GameState.player.gold -= forgeCost;
                for (int i = 0; i < materialCounts.length; i++) {
                    GameState.player.addItem(materialIds[i], materialCounts[i]);
                }
                GameState.dirty = true;
                currentTask.use();
                setForgeResult(new Buff(recipeTable[recipeGroup][recipeIndex]));
                if (GameState.player.getItemCount(forgeResult.item.typeId) == 0) {
                    dialogBox.show("R\u1ea5t ti\u1ebfc, ch\u1ebf t\u1ea1o th\u1ea5t b\u1ea1i");
                    return;
                }
                GameState.addRecord("Ch\u1ebf t\u1ea1o trang b\u1ecb", 1);
                dialogBox.show(new StringBuffer("Ch\u00fac m\u1eebng b\u1ea1n ch\u1ebf t\u1ea1o th\u00e0nh c\u00f4ng! \u0110\u1ea1t \u0111\u01b0\u1ee3c")
                        .append(new String(forgeResult.item.name)).toString());
                break;
            default:
                break;
        }
    }

    public final void restartGame() {
        GameData.getInstance().reset();
        Progress.getInstance().reset();
        TitleScreen titleScreen = new TitleScreen();
        titleScreen.start2();
        GameCanvas.pushScreen(titleScreen);
        loadMode = 3;
        modeTimer = 0;
        startThread();
    }

    public final void onCancel() {
        switch (dialogBox.dialogId) {
            case 7:
            case 12:
            case 115:
            case 118:
                if (dialogScript != null) {
                    dialogScript.start(400, null);
                    return;
                }
                break;
            case 8:
                if (dialogScript != null) {
                    dialogScript.start(400, null);
                    return;
                }
                break;
            case 20:
                GameState.events.script.start(0, null);
                return;
            case 109:
                GameState.menu.open(Hero.itemMenu);
                return;
            case 110:
                if (dialogScript != null) {
                    dialogScript.start(400, null);
                }
                break;
            default:
                break;
        }
    }

    public final void beginMode(int mode) {
        queueKeyEvent(mode, 1);
    }

    public final void returnToTitle() {
        createScreen();
        GameState.pendingScreen = null;
        loadMode = 1;
        modeTimer = 0;
        returnToMenu = true;
        startThread();
    }

    private void startThread() {
        threadStarted = true;
        new Thread(this).start();
    }

    public final TitleScreen createScreen() {
        returnToMenu = true;
        TitleScreen titleScreen = new TitleScreen();
        titleScreen.start2();
        GameCanvas.pushScreen(titleScreen);
        return titleScreen;
    }

    private void initRandomTables() {
        randomTable = new byte[100][5];
        int rowCount = randomTable.length;
        for (int row = 0; row < rowCount; row++) {
            randomTable[row][0] = (byte) GameState.randomRange(-20, 20);
            byte base = (byte) GameState.randomRange(-20, 20);
            for (int col = 1; col < 5; col++) {
                randomTable[row][col] = base;
                if (base > 0) {
                    base = (byte) (base + GameState.randomRange(1, 15));
                } else {
                    base = (byte) (base - GameState.randomRange(1, 15));
                }
            }
        }
        particleTypes = new int[400];
        for (int k = 0; k < particleTypes.length; k++) {
            particleTypes[k] = (GameState.randomRange(0, 99) << 24) | (GameState.randomRange(0, 99) << 16) | (GameState.randomRange(0, 99) << 8) | (GameState.randomRange(0, 99) & 0xFF);
        }
    }

    private void resetState() {
        clearedFlag = 0;
        leaveScreen = null;
        player = new ScriptRunner("leave");
    }

    public final void updateCamera() {
        if (exiting) {
            return;
        }
        if (suspended) {
            return;
        }
        GameMap gameMap = GameState.config;
        if (gameMap == null) {
            return;
        }
        Hero hero = GameState.player;
        if (hero == null) {
            return;
        }
        int posX = hero.posX;
        int posY = hero.posY;
        if (hero.isRiding()) {
            posX = hero.mount.posX;
            posY = hero.mount.posY;
        }
        int dx = posX - cameraX2;
        int dy = posY - cameraY;
        if (dx < 100) {
            cameraX2 -= (100 - dx);
            if (cameraX2 < 0) {
                cameraX2 = 0;
            }
        }
        if (dy < 170) {
            cameraY -= (170 - dy);
            if (cameraY < 0) {
                cameraY = 0;
            }
        }
        int rx = 240 - dx;
        int ry = 320 - dy;
        if (rx < 100) {
            cameraX2 += (100 - rx);
            int maxX = gameMap.pixelWidth - 240;
            if (cameraX2 > maxX) {
                cameraX2 = maxX;
            }
        }
        if (ry < 130) {
            cameraY += (130 - ry);
            int maxY = gameMap.pixelHeight - 281;
            if (cameraY > maxY) {
                cameraY = maxY;
            }
        }
    }

    public final void resetScroll() {
        minimapVisible = true;
        minimapPan = 0;
        minimapXOffset = 0;
        minimapYOffset = 0;
        updateMinimapName();
    }

    public final void updateMinimapName() {
        int mapId = GameState.config.mapId;
        int length = labels2.length;
        for (int i = 0; i < length; i++) {
            if (mapIds[i] == mapId) {
                minimapLabel = labels2[i];
                return;
            }
        }
        minimapLabel = "Không biết".toCharArray();
    }

    private final void drawEquipPanel(Graphics graphics) {
        drawPanel(graphics, 7, 46, 60, 233, 16313003);
        Buff items = new Buff((short) Buff.indices[equipIndex]);
        Buff equipItem = GameState.player.equipped[5];

        for (int i = 0; i < 9; i++) {
            int index = i;
            if (GameState.player.getItemCount((short) Buff.indices[i]) == 0) {
                index = 9;
            }
            if (i == equipIndex) {
                drawPanelBox(graphics, 8, 66 + i * 20 - 3, 59, 20);
                graphics.setColor(16766751);
                textRenderer.drawAlignedString(graphics, Item.NAMES[index], 37, 66 + i * 20 + 1, 17);
            } else {
                if (equipItem != null && Buff.indices[i] == equipItem.getId()) {
                    graphics.drawImage(helpIcon, 7, 66 + i * 20 - 2, 0);
                }
                graphics.setColor(7828056);
                textRenderer.drawAlignedString(graphics, Item.NAMES[index], 37, 66 + i * 20 + 1, 17);
            }
        }
        Image top = tabIcons[0];
        int width = top.getWidth() << 1;
        int h = botImages[0].getHeight() + top.getHeight() + midImages[0].getHeight();
        int[] colors = {2837365, 7756343, 11546147};
        int i2 = 0;
        if (GameState.player.getItemCount(items.getId()) != 0) {
            Buff buff = GameState.player.getItem(items.getId());
            i2 = buff.level - 1;
        }
        graphics.setColor(colors[i2]);
        graphics.fillRect(72, 50, width, h);
        graphics.setClip(72, 50, width, h);
        graphics.drawImage(tabIcons[i2], 72, 50, 0);
        graphics.drawImage(botImages[i2], 72, 50 + top.getHeight(), 0);
        graphics.drawImage(midImages[i2], 72, h + 50, 36);
        DrawUtil.drawAligned(graphics, tabIcons[i2], 0, 0, top.getWidth(), top.getHeight(), 2, width + 72, 50, 24);
        DrawUtil.drawAligned(graphics, botImages[i2], 0, 0, botImages[0].getWidth(), botImages[0].getHeight(), 2, width + 72, 50 + top.getHeight(), 24);
        DrawUtil.drawAligned(graphics, midImages[i2], 0, 0, midImages[0].getWidth(), midImages[0].getHeight(), 2, width + 72, h + 50, 40);
        graphics.setClip(0, 0, 240, 320);
        int x = 72 + botImages[0].getWidth() + 4;
        int y = 50 + top.getHeight();
        if (GameState.player.getItemCount(items.getId()) == 0) {
            graphics.setColor(9023680);
            textRenderer.drawAlignedString(graphics, Item.NAMES[9], x, y, 0);
        } else {
            graphics.setColor(9023680);
            textRenderer.drawAlignedString(graphics, Item.NAMES[equipIndex], x, y, 0);
        }
        y += 28;
        int x2 = 172;
        String[] c = {"Th\u1ec3 l\u1ef1c", "V\u0169 l\u1ef1c", "Tr\u00ed l\u1ef1c", "M\u1ecb l\u1ef1c"};
        for (int i3 = 0; i3 < c.length; i3++) {
            graphics.setColor(6684559);
            textRenderer.drawAlignedString(graphics, c[i3], x2, y, 0);
            graphics.setColor(14941809);

            if (statValues == null) {
                textRenderer.drawAlignedString(graphics, "???", x2 + 30, y, 0);
            } else {
                textRenderer.drawNumber(graphics, statValues[i3], x2 + 30, y);
            }
            // Stats are laid out two per row.
            y += (i3 & 1) == 1 ? 15 : 0;
            x2 += (i3 & 1) == 1 ? 85 : -85;
        }
        graphics.setColor(16121697);

        TextRenderer.drawWrappedText(graphics, itemDescription, 90, 190, width - 30);
        x = 72 + botImages[0].getWidth();
        graphics.drawImage(slotFrame, x, 152, 0);
        graphics.drawImage(coinImage, x + 30, 156, 0);
        drawMessages(graphics, footerText, footerText2);
    }

    private final void loadEquipStats() {
        Item item = GameState.getItem((short) Buff.indices[equipIndex]);
        if (GameState.player.getItemCount(item.typeId) == 0) {
            "???".toCharArray();
            itemDescription = "???".toCharArray();

            statValues = null;
            return;
        }
        Buff buff = GameState.player.getItem(item.typeId);
        String s = new String(item.description);
        String[] strings = DrawUtil.split(s, '&');

        strings[1].toCharArray();

        itemDescription = strings[2 + buff.level - 1].toCharArray();

        strings = DrawUtil.split(strings[0], '|');

        statValues = new byte[4];

        for (int i = 0; i < 4; i++) {
            statValues[i] = (byte) Integer.parseInt(strings[i]);
        }
    }

    private static void drawPanelBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(2425640);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(11868696);
        graphics.drawLine(x, y + 1, (x + w) - 1, y + 1);
        graphics.drawLine(x, (y + h) - 2, (x + w) - 1, (y + h) - 2);
    }

    private final void updateMinimapScroll() {
        if (GameState.effect != null) {
            GameState.effect.update();
            if (GameState.effect.isFinished()) {
                GameState.effect = null;
            }
        }
        switch (menuMode) {
            case 4:
                if (helper.isKeyDown(10) || helper.isKeyDown(4)) {
                    scrollX -= 10;
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                }
                if ((helper.isKeyDown(12) || helper.isKeyDown(6)) && mapMaxW > 240) {
                    scrollX += 10;
                    if (scrollX > mapMaxW - 240 + 20) {
                        scrollX = mapMaxW - 240 + 20;
                    }
                }
                if (helper.isKeyDown(11) || helper.isKeyDown(2)) {
                    scrollY -= 10;
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                }
                if (!helper.isKeyDown(13) && !helper.isKeyDown(8) || mapHeight <= 320) {
                    break;
                }
                scrollY += 10;
                if (scrollY > mapHeight - 320 + 80) {
                    scrollY = mapHeight - 320 + 80;
                }
                break;
            default:
                break;
        }
    }

    private final void loadMinimap() {
        highlightImage = imageBank.getImage((short) 54);
        markerImage = imageBank.getImage((short) 53);
        minimapTitle = stringTable.getChars((short) 74);
        helpText = stringTable.getChars((short) 158);

        try {
            DataInputStream stream = DrawUtil.openDataStream("/minimap");
            cellWidth = stream.readByte();
            cellHeight = stream.readByte();
            short count = stream.readShort();
            mapIds = new short[count];
            mapScrollX = new short[count];
            mapHeights = new short[count];
            labels2 = new char[count][];
            for (int i = 0; i < count; i++) {
                mapIds[i] = stream.readShort();
                short mapW = stream.readShort();
                short mapH = stream.readShort();
                labels2[i] = stream.readUTF().toCharArray();
                mapScrollX[i] = mapW;
                mapHeights[i] = mapH;
                if (mapMaxW < mapW) {
                    mapMaxW = mapW;
                }
                if (mapHeight < mapH) {
                    mapHeight = mapH;
                }
            }
            mapMaxW += 20;
            mapHeight += 20;
            short edgeCount = stream.readShort();
            edgeFrom = new short[edgeCount];
            edgeTo = new short[edgeCount];
            edgeType = new byte[edgeCount];
            for (int i = 0; i < edgeCount; i++) {
                edgeFrom[i] = stream.readShort();
                edgeTo[i] = stream.readShort();
                edgeType[i] = stream.readByte();
            }
            try {
                stream.close();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
    }

    public final void setOverlay(boolean enabled, int percent, int color) {
        overlayEnabled = enabled;
        if (enabled) {
            // percent is the transparency; convert it to an alpha byte.
            int alpha = 255 - (percent * 255) / 100;
            overlayPixels = new int[240 * 80];
            int length = overlayPixels.length;
            for (int i = 0; i < length; i++) {
                overlayPixels[i] = (alpha << 24) | color;
            }
        } else {
            overlayPixels = null;
        }
    }
}
