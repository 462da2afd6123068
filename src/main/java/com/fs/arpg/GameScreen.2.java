package com.fs.arpg;

import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Listener, Runnable {
    private int screenMode;
    private Image offscreenImage;
    private byte[] resourceData;
    private Sprite activeMap;
    Camera helper;
    private int[] slotIds = new int[100];
    private int animTick;
    public String[] labels;
    private int listOffset;
    private int cursorRow;
    private Image iconImage2;
    private Image iconImage;
    private Image portraitFrames;
    private Image bgImage;
    private String[] hintLines;
    private int itemCount;
    private int pageCount;
    public ScriptRunner player;
    private int classIndex;
    private int pendingAction;
    private int selectedIndex;
    private int[] classList = PlayerProgress.getInstance().getSortedIds(classIndex);
    private boolean running = true;
    int viewX;
    int viewY;
    private boolean paused;
    private boolean dialogDone;
    Sprite currentMap;
    private boolean battleActive;
    private Image fadeImage;
    private int[] glowPixels;
    private int fadeSteps = 34;
    public Sprite dialogPanel;
    public long lastSaveTime;
    boolean menuOpen;
    private Image titleImage;
    Image avatarImage;
    char[] hudLines;
    short hudIndex;
    private Image arrowImage3;
    private Image applyChoice;
    private Sprite nextMap;
    ScriptRunner callback;
    TextRenderer textRenderer;
    boolean paused2;
    int lastSlot;
    private int spriteTimer = -1;
    long cooldownTime;
    GameMap2 world;
    private ImageCache imageBank;
    private TextTable stringTable;
    private int fadeStep;
    private int animFrame;
    private Platform audioPlayer;
    DialogBox dialogBox;
    boolean introActive;
    boolean inputLocked;
    boolean fadingOut;
    char[] caption;
    int captionPos;
    int captionLen;
    boolean closing;
    int closeAlpha;
    boolean exitPending;
    private int equipIndex;
    private boolean confirmed;
    private Buff[] actors;
    private int actorIndex;
    private int actionIndex;
    private boolean active;
    private int menuMode;
    private int actionMode;
    private int cursorSlot;
    private int itemScroll;
    private Buff[] equipItems;
    private Buff selectedItem;
    private boolean cursorHidden;
    private int equipCount;
    boolean inMenu;
    private int[] craftMenuOptions;
    private int drawCount;
    private int drawIndex;
    private boolean confirmOpen;
    private int helpScroll;
    private int helpHeight;
    private boolean hasItemLines;
    private boolean bottomActive;
    private boolean materialMode;
    private int cursorSlot2;
    private int materialCursor;
    private int materialScroll;
    private int leftCursor;
    private int leftScroll;
    private Quest[] materialSlots;
    private Quest[] leftEntries;
    private boolean craftRunning;
    private boolean craftConfirmed;
    private Quest detailEntry;
    boolean dialogOpen;
    private int actionCount;
    private int actionIndex2;
    private char[] actionText;
    private int[] actionCodes;
    private int actionBaseX;
    private int actionBaseY;
    private boolean refreshed;
    boolean autoSave;
    private short[] itemIds;
    private short[] allItemIds;
    private boolean sellMode;
    private int expMultiplier;
    private int buyLimit;
    private boolean countChanged;
    private boolean arrowFlag;
    private int firstPage;
    private int cursorIndex;
    private Buff selectedEntry;
    private short selectedRecipe;
    private char[] descriptionText;
    private char[] descriptionBytes;
    private boolean forgeMode;
    private Buff currentTask;
    private Buff forgeResult;
    private int forgeCost;
    private boolean forgeRowChanged;
    private boolean forgeColChanged;
    private short[][] recipeGrid;
    private int forgeCol;
    private int forgeRow;
    private boolean hasAllMaterials;
    private boolean hasPartialMaterials;
    private int forgeCostTotal;
    private String missingItemName;
    private boolean resetPending;
    public boolean isTrialMode;
    private boolean shouldRestart;
    private int forgeTimer;
    private boolean pendingAction2;
    private int actionCounter;
    private int shopState;

    // Drains the queued key events; the high half of each entry is the key code,
    // a low half of zero marks a press, anything else a release.
    private synchronized void processKeyEvents() {
        for (int slot = 0; slot != animTick; slot++) {
            if (slot >= this.slotIds.length) {
                slot = 0;
            }
            int keyCode = this.slotIds[slot] >> 16;
            if ((this.slotIds[slot] & 0xffff) == 0) {
                if (resetPending) {
                    this.glowPixels = null;
                    this.resetPending = false;
                    this.callback.onCallback(0, null);
                } else if (this.paused && this.dialogDone) {
                    if (keyCode == -7) {
                        GameState.setStat("GAMEOVER", 1);
                    }
                } else if (this.introActive) {
                    if (keyCode == -7) {
                        this.introActive = false;
                        this.callback.resumeChain();
                    }
                } else if (this.fadingOut) {
                    switch (keyCode) {
                        case -5:
                        case 53:
                            if (!this.closing) {
                                int end;
                                if ((end = this.captionPos + this.captionLen) == this.caption.length - 1) {
                                    this.closing = true;
                                    this.closeAlpha = 255;
                                    break;
                                }
                                if (this.caption[end] != '$') {
                                    int length = this.caption.length;
                                    for (int i = end; i < length; i++) {
                                        if (this.caption[i] == '$' || i == length - 1) {
                                            this.captionLen = i - this.captionPos;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                this.captionPos += this.captionLen + 1;
                                this.captionLen = 0;
                                if (this.captionPos >= this.caption.length) {
                                    this.closing = true;
                                    this.closeAlpha = 255;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if (this.battleActive) {
                    if ((keyCode == -5 || keyCode == 53) && this.fadeStep > this.fadeSteps) {
                        this.battleActive = false;
                        this.fadeImage = null;
                        this.glowPixels = null;
                        this.callback.endTransition();
                        this.callback.run();
                    }
                } else {
                    if (this.shouldRestart) {
                        // guided steps only let the expected key through
                        boolean consumed;
                        if (keyCode != -7) {
                            switch (this.shopState) {
                                case 203:
                                    if (keyCode != -5 && keyCode != 53) {
                                        consumed = true;
                                        break;
                                    }
                                    this.dialogBox.close();
                                    this.pendingAction2 = false;
                                    this.actionCounter++;
                                    consumed = true;
                                    break;
                                case 204:
                                    if (this.forgeTimer == 0 && (keyCode == -1 || keyCode == 50)) {
                                        this.slotIds = new int[100];
                                        this.pendingAction2 = false;
                                        this.actionCounter++;
                                        consumed = false;
                                        break;
                                    }
                                    if (this.forgeTimer == 1 && (keyCode == -2 || keyCode == 56)) {
                                        this.slotIds = new int[100];
                                        this.pendingAction2 = false;
                                        this.actionCounter++;
                                        consumed = false;
                                        break;
                                    }
                                    if (this.forgeTimer == 2 && (keyCode == -3 || keyCode == 52)) {
                                        this.slotIds = new int[100];
                                        this.pendingAction2 = false;
                                        this.actionCounter++;
                                        consumed = false;
                                        break;
                                    }
                                    if (this.forgeTimer == 3 && (keyCode == -4 || keyCode == 54)) {
                                        this.slotIds = new int[100];
                                        this.pendingAction2 = false;
                                        this.actionCounter++;
                                        consumed = false;
                                        break;
                                    }
                                    if (this.forgeTimer == 10 && (keyCode == -5 || keyCode == 53 || keyCode == -6)) {
                                        this.slotIds = new int[100];
                                        this.pendingAction2 = false;
                                        this.actionCounter++;
                                        consumed = false;
                                        break;
                                    }
                                    if (this.forgeTimer == 11 && (keyCode == -5 || keyCode == 53 || keyCode == -6)) {
                                        this.slotIds = new int[100];
                                        this.pendingAction2 = false;
                                        this.actionCounter++;
                                        consumed = false;
                                        break;
                                    }
                                    if (this.forgeTimer == 12 && keyCode == -7) {
                                        this.slotIds = new int[100];
                                        this.pendingAction2 = false;
                                        this.actionCounter++;
                                        consumed = false;
                                        break;
                                    }
                                    consumed = true;
                                    break;
                                default:
                                    consumed = true;
                                    break;
                            }
                        } else {
                            consumed = true;
                        }
                        if (consumed) {
                            continue;
                        }
                    }
                    if (this.menuOpen) {
                        this.helper.clearKeys();
                        this.helper.pressKey(keyCode);
                    } else if (this.refreshed) {
                        if (!this.active) {
                            switch (keyCode) {
                                case -7:
                                    this.refreshed = false;
                                    this.autoSave = false;
                                    if (this.callback != null) {
                                        this.callback.onCallback(100, null);
                                    }
                                    break;
                                case -6:
                                case -5:
                                case -2:
                                case 53:
                                case 56:
                                    {
                                        this.active = true;
                                        this.descriptionText = null;
                                        this.descriptionBytes = null;
                                        this.refreshSelection();
                                        break;
                                    }
                                case -4:
                                case -3:
                                case 52:
                                case 54:
                                    {
                                        if (this.menuMode == 8) {
                                            this.menuMode = 9;
                                            this.updateSellItems();
                                        } else {
                                            this.menuMode = 8;
                                            this.setItems(this.allItemIds);
                                        }
                                        this.cursorIndex = 0;
                                        this.firstPage = 0;
                                        this.descriptionText = null;
                                        this.descriptionBytes = null;
                                        this.refreshSelection();
                                        break;
                                    }
                                default:
                                    break;
                            }
                        } else if (this.audioPlayer.isOpen()) {
                            this.audioPlayer.handleKey(keyCode);
                        } else if (this.sellMode) {
                            switch (keyCode) {
                                case -7:
                                    this.sellMode = false;
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    this.sellMode = false;
                                    if (this.expMultiplier != 0) {
                                        if (this.menuMode == 8) {
                                            ItemDef def = GameState.getItem(this.selectedRecipe);
                                            int cost = this.expMultiplier * def.getPrice();
                                            Player player = GameState.player;
                                            if (cost > player.money) {
                                                this.showNotEnoughMoney();
                                                break;
                                            }
                                            player.money -= cost;
                                            player.addItemCount(this.selectedRecipe, this.expMultiplier);
                                            StringBuffer buffer;
                                            (buffer = new StringBuffer())
                                                    .append("V\u1eadt ph\u1ea9m mua s\u1eafm th\u00e0nh c\u00f4ng, ti\u00eau hao");
                                            buffer.append(cost);
                                            buffer.append("Kim");
                                            this.dialogBox.show(buffer.toString().toCharArray());
                                            this.refreshSelection();
                                            GameState.hud.refresh();
                                            MissionManager.getInstance().tickAll();
                                            break;
                                        }
                                        this.dialogBox.pendingAction = 5;
                                        this.dialogBox.showOptions("B\u1ea1n c\u00f3 mu\u1ed1n b\u00e1n \u0111i kh\u00f4ng?"
                                                .toCharArray());
                                    }
                                    break;
                                case -4:
                                case 54:
                                    this.arrowFlag = false;
                                    if (this.menuMode == 9) {
                                        if (this.expMultiplier < this.selectedEntry.serial) {
                                            this.expMultiplier++;
                                            this.computeTextWidth();
                                            this.countChanged = true;
                                        }
                                        break;
                                    }
                                    if (this.expMultiplier < this.buyLimit) {
                                        this.expMultiplier++;
                                        this.computeTextWidth();
                                        this.countChanged = true;
                                    }
                                    break;
                                case -3:
                                case 52:
                                    this.arrowFlag = true;
                                    if (this.expMultiplier > 0) {
                                        this.expMultiplier--;
                                        this.computeTextWidth();
                                        this.countChanged = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (this.dialogBox.isActive()) {
                            this.dialogBox.handleKey(keyCode);
                        } else {
                            switch (keyCode) {
                                case -7:
                                    this.active = false;
                                    this.descriptionText = null;
                                    this.descriptionBytes = null;
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    {
                                        if (this.menuMode == 9) {
                                            if (this.selectedEntry != null) {
                                                if (this.selectedEntry.item.grade >= 3) {
                                                    this.dialogBox.show(new StringBuffer().append(this.selectedEntry.item.getDisplayName())
                                                            .append("V\u1eadt ph\u1ea9m kh\u00f4ng th\u1ec3 b\u00e1n \u0111i.")
                                                            .toString());
                                                    break;
                                                }
                                                if (this.selectedEntry.serial > 1) {
                                                    this.sellMode = true;
                                                    this.expMultiplier = this.selectedEntry.serial;
                                                    this.computeTextWidth();
                                                    break;
                                                }
                                                this.dialogBox.pendingAction = 5;
                                                this.dialogBox.showOptions("B\u1ea1n c\u00f3 mu\u1ed1n b\u00e1n \u0111i kh\u00f4ng?"
                                                        .toCharArray());
                                            }
                                            break;
                                        }
                                        if (this.selectedRecipe == 13 && Buff.scratchE >= 3 || this.selectedRecipe == 14 && Buff.scratchC >= 3) {
                                            this.dialogBox.show("V\u1eadt ph\u1ea9m ch\u1ec9 c\u00f3 th\u1ec3 mua s\u1eafm 3 l\u1ea7n, b\u1ea1n \u0111\u00e3 mua ba l\u01b0\u1ee3t, kh\u00f4ng th\u1ec3 mua n\u1eefa.");
                                            break;
                                        }
                                        Buff owned;
                                        if ((owned = GameState.player.getItem(this.selectedRecipe)) != null && owned.item.type > 0 && owned.item.type <= 5) {
                                            StringBuffer buffer;
                                            (buffer = new StringBuffer()).append("\u0110\u00e3 mua").append(owned.item.name);
                                            this.dialogBox.show(buffer.toString());
                                            break;
                                        }
                                        if (this.selectedRecipe == 13 || this.selectedRecipe == 14 || this.selectedRecipe == 15
                                                || this.selectedRecipe == 16 || this.selectedRecipe == 115 || this.selectedRecipe == 125) {
                                            StringBuffer buffer = new StringBuffer();
                                            ItemDef def = GameState.getItem(this.selectedRecipe);
                                            buffer.append("Mua s\u1eafm");
                                            buffer.append(def.name);
                                            buffer.append("C\u1ea7n ti\u00eau hao");
                                            buffer.append(def.getPrice());
                                            buffer.append(", x\u00e1c nh\u1eadn mua s\u1eafm");
                                            this.dialogBox.pendingAction = 113;
                                            this.dialogBox.showOptions(buffer.toString().toCharArray());
                                            break;
                                        }
                                        ItemDef def;
                                        if ((def = GameState.getItem(this.selectedRecipe)).type > 0 && def.type <= 5) {
                                            this.buyLimit = 1;
                                        } else {
                                            this.buyLimit = 1000;
                                        }
                                        this.sellMode = true;
                                        this.expMultiplier = 1;
                                        this.computeTextWidth();
                                        break;
                                    }
                                case -4:
                                case 54:
                                    if (this.cursorIndex < this.itemIds.length - 1) {
                                        this.cursorIndex++;
                                        if (this.cursorIndex / 6 - this.firstPage >= 4) {
                                            this.firstPage++;
                                        }
                                        this.refreshSelection();
                                    }
                                    break;
                                case -3:
                                case 52:
                                    {
                                        if (this.firstPage == 0 && this.cursorIndex == 0) {
                                            break;
                                        }
                                        this.cursorIndex--;
                                        if (this.cursorIndex < this.firstPage * 6) {
                                            this.firstPage--;
                                        }
                                        this.refreshSelection();
                                        break;
                                    }
                                case -2:
                                case 56:
                                    {
                                        if (this.itemIds.length - this.cursorIndex > 6) {
                                            this.cursorIndex += 6;
                                        } else {
                                            this.cursorIndex = this.itemIds.length - 1;
                                        }
                                        if (this.cursorIndex / 6 - this.firstPage >= 4) {
                                            this.firstPage++;
                                        }
                                        this.refreshSelection();
                                        break;
                                    }
                                case -1:
                                case 50:
                                    {
                                        if (this.cursorIndex == 0) {
                                            this.active = false;
                                            this.descriptionText = null;
                                            this.descriptionBytes = null;
                                            break;
                                        }
                                        if (this.cursorIndex < 6) {
                                            this.cursorIndex = 0;
                                            this.refreshSelection();
                                            break;
                                        }
                                        this.cursorIndex -= 6;
                                        if (this.cursorIndex < this.firstPage * 6) {
                                            this.firstPage--;
                                        }
                                        this.refreshSelection();
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    } else if (this.dialogBox.isActive()) {
                        this.helper.clearKeys();
                        this.helper.pressKey(keyCode);
                    } else if (this.audioPlayer != null && this.audioPlayer.isOpen()) {
                        this.audioPlayer.handleKey(keyCode);
                    } else if (this.forgeMode) {
                        switch (keyCode) {
                            case -7:
                                this.closeForge();
                                this.forgeMode = false;
                                if (this.callback != null) {
                                    this.callback.onCallback(0, null);
                                }
                                break;
                            case -6:
                            case -5:
                            case 53:
                                {
                                    this.loadTask(new Buff(this.recipeGrid[this.forgeRow][this.forgeCol]));
                                    if (!this.hasAllMaterials) {
                                        if (this.missingItemName != null) {
                                            StringBuffer buffer;
                                            (buffer = new StringBuffer()).append("Thi\u1ebfu khuy\u1ebft {")
                                                    .append(this.missingItemName).append("} kh\u00f4ng th\u1ec3 ch\u1ebf t\u1ea1o");
                                            this.dialogBox.show(buffer.toString());
                                            break;
                                        }
                                        if (this.missingItemName == null && !this.hasPartialMaterials) {
                                            this.dialogBox.show("T\u01b0 li\u1ec7u kh\u00f4ng \u0111\u1ee7, kh\u00f4ng th\u1ec3 ch\u1ebf t\u1ea1o");
                                            break;
                                        }
                                        if (GameState.player.money < this.forgeCost) {
                                            this.showNotEnoughMoney();
                                            break;
                                        }
                                        if (this.hasPartialMaterials) {
                                            int[][] costs = {{1500, 3000, 5000, 7500}, {3000, 5000, 7500, 10000},
                                                    {5000, 7500, 10000, 13500}, {7500, 10000, 13500, 20000},
                                                    {0, 10000, 13500, 20000, 28000}};
                                            StringBuffer buffer = new StringBuffer("T\u01b0 li\u1ec7u kh\u00f4ng \u0111\u1ee7, kh\u00f4ng th\u1ec3 ch\u1ebf t\u1ea1o");
                                            this.forgeCostTotal = costs[this.forgeRow][this.forgeCol];
                                            buffer.append("C\u00f3 ti\u00eau hao kh\u00f4ng").append(this.forgeCostTotal)
                                                    .append("Kim mua \u0111\u1ee7 t\u01b0 li\u1ec7u c\u0169ng d\u00f9ng 100% x\u00e1c xu\u1ea5t ch\u1ebf t\u1ea1o th\u00e0nh c\u00f4ng?");
                                            this.dialogBox.pendingAction = 121;
                                            this.dialogBox.showOptions(buffer.toString().toCharArray());
                                        }
                                        break;
                                    }
                                    if (this.shouldRestart) {
                                        this.currentTask.apply();
                                        this.loadTask(new Buff(this.recipeGrid[this.forgeRow][this.forgeCol]));
                                        if (GameState.player.getItemCount(this.forgeResult.item.id) == 0) {
                                            this.dialogBox.show("R\u1ea5t ti\u1ebfc, ch\u1ebf t\u1ea1o th\u1ea5t b\u1ea1i");
                                            break;
                                        }
                                        GameState.addStat("Ch\u1ebf t\u1ea1o trang b\u1ecb", 1);
                                        this.dialogBox.show(new StringBuffer("Ch\u00fac m\u1eebng b\u1ea1n ch\u1ebf t\u1ea1o th\u00e0nh c\u00f4ng! \u0110\u1ea1t \u0111\u01b0\u1ee3c")
                                                .append(new String(this.forgeResult.item.name)).toString());
                                        break;
                                    }
                                    StringBuffer buffer = new StringBuffer("C\u00f3 ch\u1ebf t\u1ea1o kh\u00f4ng")
                                            .append(this.forgeResult.item.name).append("?");
                                    this.dialogBox.pendingAction = 117;
                                    this.dialogBox.showOptions(buffer.toString().toCharArray());
                                    break;
                                }
                            case -4:
                            case 54:
                                if (this.forgeRow < this.recipeGrid.length - 1) {
                                    this.forgeRow++;
                                } else {
                                    this.forgeRow = 0;
                                }
                                this.forgeCol = 0;
                                this.forgeColChanged = true;
                                this.loadTask(new Buff(this.recipeGrid[this.forgeRow][this.forgeCol]));
                                break;
                            case -3:
                            case 52:
                                if (this.forgeRow > 0) {
                                    this.forgeRow--;
                                } else {
                                    this.forgeRow = this.recipeGrid.length - 1;
                                }
                                this.forgeCol = 0;
                                this.forgeRowChanged = true;
                                this.loadTask(new Buff(this.recipeGrid[this.forgeRow][this.forgeCol]));
                                break;
                            case -2:
                            case 56:
                                if (this.forgeCol < this.recipeGrid[this.forgeRow].length - 1) {
                                    this.forgeCol++;
                                    this.loadTask(new Buff(this.recipeGrid[this.forgeRow][this.forgeCol]));
                                }
                                break;
                            case -1:
                            case 50:
                                if (this.forgeCol > 0) {
                                    this.forgeCol--;
                                    this.loadTask(new Buff(this.recipeGrid[this.forgeRow][this.forgeCol]));
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (this.inMenu) {
                        if (this.menuMode == 4) {
                            this.helper.pressKey(keyCode);
                        }
                        if (!this.active) {
                            switch (keyCode) {
                                case -7:
                                    this.inMenu = false;
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    this.openSubMenu();
                                    this.active = true;
                                    break;
                                case -2:
                                case 56:
                                    if (this.menuMode < 6) {
                                        this.menuMode++;
                                        break;
                                    }
                                    this.menuMode = 0;
                                    break;
                                case -1:
                                case 50:
                                    if (this.menuMode > 0) {
                                        this.menuMode--;
                                        break;
                                    }
                                    this.menuMode = 6;
                                    break;
                                default:
                                    break;
                            }
                        } else if (GameState.dialog == null || GameState.dialog.isDone()) {
                            menuKeys: switch (this.menuMode) {
                                case 0:
                                    {
                                        if (keyCode == -7) {
                                            this.active = false;
                                        }
                                        break;
                                    }
                                case 1:
                                    {
                                        if (this.dialogOpen) {
                                            this.handleKeyAction(keyCode);
                                            break;
                                        }
                                        if (this.cursorHidden) {
                                            this.cursorSlot = 0;
                                            switch (keyCode) {
                                                case -7:
                                                    this.active = false;
                                                    if (this.callback != null) {
                                                        this.callback.onCallback(200, null);
                                                        this.callback = null;
                                                    }
                                                    break;
                                                case -6:
                                                case -5:
                                                case 53:
                                                    this.cursorHidden = false;
                                                    this.refreshItems(this.actionMode);
                                                    this.selectedItem = this.equipItems[this.cursorSlot];
                                                    break;
                                                case -4:
                                                case 54:
                                                    if (this.actionMode < this.equipCount - 1) {
                                                        this.actionMode++;
                                                        this.refreshItems(this.actionMode);
                                                    }
                                                    break;
                                                case -3:
                                                case 52:
                                                    if (this.actionMode > 0) {
                                                        this.actionMode--;
                                                        this.refreshItems(this.actionMode);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        if (keyCode == -7) {
                                            this.selectedItem = null;
                                            this.cursorSlot = 0;
                                            this.itemScroll = 0;
                                            this.cursorHidden = true;
                                            break;
                                        }
                                        if (this.equipItems.length != 0) {
                                            itemKeys: switch (keyCode) {
                                                case -6:
                                                case -5:
                                                case 53:
                                                    {
                                                        Buff chosen = this.selectedItem;
                                                        if (chosen != null && chosen.item.id != 57 && chosen.item.type != 7) {
                                                            int kind = chosen.getKind();
                                                            this.dialogOpen = true;
                                                            this.actionIndex2 = 0;
                                                            StringBuffer buffer = new StringBuffer();
                                                            int count = 0;
                                                            switch (kind) {
                                                                case 0:
                                                                    {
                                                                        this.stringTable.appendText((short) 54, buffer);
                                                                        buffer.append(' ');
                                                                        this.actionCodes[0] = 5;
                                                                        count++;
                                                                        break;
                                                                    }
                                                                case 1:
                                                                case 2:
                                                                case 3:
                                                                case 4:
                                                                case 5:
                                                                    {
                                                                        this.stringTable.appendText((short) 52, buffer);
                                                                        buffer.append(' ');
                                                                        this.actionCodes[0] = 2;
                                                                        count++;
                                                                        this.stringTable.appendText((short) 50, buffer);
                                                                        buffer.append(' ');
                                                                        this.actionCodes[1] = 0;
                                                                        count++;
                                                                        break;
                                                                    }
                                                                case 8:
                                                                    {
                                                                        this.stringTable.appendText((short) 50, buffer);
                                                                        buffer.append(' ');
                                                                        this.actionCodes[0] = 0;
                                                                        count++;
                                                                        break;
                                                                    }
                                                                case 9:
                                                                    this.dialogOpen = false;
                                                                    break itemKeys;
                                                                default:
                                                                    break;
                                                            }
                                                            this.stringTable.appendText((short) 53, buffer);
                                                            this.actionCodes[count] = 4;
                                                            count++;
                                                            this.actionCount = count;
                                                            this.actionText = buffer.toString().toCharArray();
                                                            this.actionBaseX = this.actionCount << 4;
                                                            this.actionBaseY = this.textRenderer.getLineHeight() << 1;
                                                        }
                                                        break;
                                                    }
                                                case -4:
                                                case 54:
                                                    if (this.cursorSlot < this.equipItems.length - 1) {
                                                        this.cursorSlot++;
                                                        if (this.cursorSlot - (this.itemScroll << 2) >= 32) {
                                                            this.itemScroll++;
                                                        }
                                                    }
                                                    break;
                                                case -3:
                                                case 52:
                                                    if (this.cursorSlot > 0) {
                                                        this.cursorSlot--;
                                                        if (this.cursorSlot < this.itemScroll << 2) {
                                                            this.itemScroll--;
                                                        }
                                                    }
                                                    break;
                                                case -2:
                                                case 56:
                                                    if (this.cursorSlot < this.equipItems.length - 4) {
                                                        this.cursorSlot += 4;
                                                    } else if (this.equipItems.length - this.cursorSlot <= 4) {
                                                        this.cursorSlot = this.equipItems.length - 1;
                                                    }
                                                    if (this.cursorSlot - (this.itemScroll << 2) >= 32) {
                                                        this.itemScroll++;
                                                    }
                                                    break;
                                                case -1:
                                                case 50:
                                                    if (this.cursorSlot >= 4) {
                                                        this.cursorSlot -= 4;
                                                        if (this.cursorSlot < this.itemScroll << 2) {
                                                            this.itemScroll--;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            this.selectedItem = this.equipItems[this.cursorSlot];
                                        }
                                        break;
                                    }
                                case 2:
                                    {
                                        switch (keyCode) {
                                            case -7:
                                                this.active = false;
                                                break;
                                            case -6:
                                            case -5:
                                            case 53:
                                                {
                                                    Buff card = new Buff((short) Buff.indices[this.equipIndex]);
                                                    if (GameState.player.getItemCount(card.getId()) != 0) {
                                                        if (GameState.player.equipped[5] != null) {
                                                            GameState.player.equipped[5].unequip();
                                                        }
                                                        GameState.player.equipped[5] = card;
                                                        GameState.player.equipped[5].equip();
                                                        GameState.player.selectedSkill = GameState.player.equipped[5].item.id;
                                                        this.dialogBox.show("Th\u1ebb v\u00f5 t\u01b0\u1edbng \u0111\u01b0\u1ee3c trang b\u1ecb");
                                                        break;
                                                    }
                                                    this.dialogBox.show("Kh\u00f4ng c\u00f3 th\u1ebb v\u00f5 t\u01b0\u1edbng, Kh\u00f4ng th\u1ec3 trang b\u1ecb");
                                                    break;
                                                }
                                            case -2:
                                            case 56:
                                                this.equipIndex++;
                                                if (this.equipIndex > 8) {
                                                    this.equipIndex = 0;
                                                }
                                                this.loadEquipStats();
                                                break;
                                            case -1:
                                            case 50:
                                                this.equipIndex--;
                                                if (this.equipIndex < 0) {
                                                    this.equipIndex = 8;
                                                }
                                                this.loadEquipStats();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 3:
                                    {
                                        if (this.craftRunning && !this.craftConfirmed) {
                                            if (keyCode == -7) {
                                                this.craftRunning = false;
                                            }
                                            if (keyCode == -6 && this.hasItemLines) {
                                                this.craftConfirmed = true;
                                            }
                                            break;
                                        }
                                        if (this.craftRunning && this.craftConfirmed) {
                                            if (keyCode == -7) {
                                                this.craftConfirmed = false;
                                            }
                                            break;
                                        }
                                        switch (keyCode) {
                                            case -7:
                                                if (!this.materialMode && !this.bottomActive) {
                                                    this.active = false;
                                                    break menuKeys;
                                                }
                                                if (!this.materialMode && !this.bottomActive) {
                                                    break menuKeys;
                                                }
                                                this.materialMode = false;
                                                this.bottomActive = false;
                                                this.materialCursor = 0;
                                                this.materialScroll = 0;
                                                break menuKeys;
                                            case -6:
                                            case -5:
                                            case 53:
                                                break;
                                            case -2:
                                            case 56:
                                                if (!this.bottomActive && !this.materialMode) {
                                                    this.cursorSlot2++;
                                                    if (this.cursorSlot2 > 1) {
                                                        this.cursorSlot2 = 1;
                                                    }
                                                    break menuKeys;
                                                }
                                                if (this.bottomActive) {
                                                    if (this.leftCursor < this.leftEntries.length - 1) {
                                                        this.leftCursor++;
                                                        if (this.leftScroll + 4 - 1 < this.leftCursor) {
                                                            this.leftScroll++;
                                                        }
                                                    }
                                                    break menuKeys;
                                                }
                                                if (this.materialMode && this.materialSlots != null) {
                                                    if (this.materialCursor < this.materialSlots.length - 1) {
                                                        this.materialCursor++;
                                                        if (this.materialScroll + 4 - 1 < this.materialCursor) {
                                                            this.materialScroll++;
                                                        }
                                                    }
                                                    break menuKeys;
                                                }
                                                break;
                                            case -1:
                                            case 50:
                                                if (!this.bottomActive && !this.materialMode) {
                                                    this.cursorSlot2--;
                                                    if (this.cursorSlot2 < 0) {
                                                        this.cursorSlot2 = 0;
                                                    }
                                                    break menuKeys;
                                                }
                                                if (this.bottomActive && this.leftCursor > 0) {
                                                    this.leftCursor--;
                                                    if (this.leftCursor < this.leftScroll) {
                                                        this.leftScroll = this.leftCursor;
                                                    }
                                                    break menuKeys;
                                                }
                                                if (this.materialMode && this.materialSlots != null && this.materialCursor > 0) {
                                                    this.materialCursor--;
                                                    if (this.materialCursor < this.materialScroll) {
                                                        this.materialScroll = this.materialCursor;
                                                    }
                                                }
                                                break menuKeys;
                                            default:
                                                break menuKeys;
                                        }
                                        if (!this.bottomActive && !this.materialMode) {
                                            if (this.cursorSlot2 == 0) {
                                                this.bottomActive = true;
                                            }
                                            if (this.cursorSlot2 == 1 && this.materialSlots != null) {
                                                this.materialMode = true;
                                            }
                                            break;
                                        }
                                        if (this.bottomActive) {
                                            this.detailEntry = this.leftEntries[this.leftCursor];
                                            if (!this.detailEntry.completed && !this.detailEntry.accepted) {
                                                break;
                                            }
                                            this.craftRunning = true;
                                            break;
                                        }
                                        if (this.materialMode) {
                                            this.detailEntry = this.materialSlots[this.materialCursor];
                                            if (!this.detailEntry.completed && !this.detailEntry.accepted) {
                                                break;
                                            }
                                            this.detailEntry = this.materialSlots[this.materialCursor];
                                            this.craftRunning = true;
                                            break;
                                        }
                                        if (this.detailEntry != null) {}
                                        break;
                                    }
                                case 4:
                                    {
                                        switch (keyCode) {
                                            case -7:
                                                this.active = false;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 5:
                                    {
                                        if (this.running) {
                                            switch (keyCode) {
                                                case -7:
                                                    this.classIndex = 0;
                                                    this.classList = PlayerProgress.getInstance().getSortedIds(this.classIndex);
                                                    this.pendingAction = 0;
                                                    this.selectedIndex = 0;
                                                    this.active = false;
                                                    break menuKeys;
                                                case -6:
                                                case -5:
                                                case 53:
                                                    if (this.classList != null) {
                                                        this.running = false;
                                                        break;
                                                    }
                                                    break menuKeys;
                                                case -2:
                                                case 56:
                                                    if (this.classIndex < 4) {
                                                        this.classIndex++;
                                                    }
                                                    if (this.classIndex == 4) {
                                                        this.classList = null;
                                                        break;
                                                    }
                                                    this.classList = PlayerProgress.getInstance().getSortedIds(this.classIndex);
                                                    break;
                                                case -1:
                                                case 50:
                                                    if (this.classIndex > 0) {
                                                        this.classIndex--;
                                                    }
                                                    this.classList = PlayerProgress.getInstance().getSortedIds(this.classIndex);
                                                    break;
                                                default:
                                                    break menuKeys;
                                            }
                                            this.pendingAction = 0;
                                            this.selectedIndex = 0;
                                            break;
                                        }
                                        switch (keyCode) {
                                            case -7:
                                                this.running = true;
                                                break;
                                            case -2:
                                            case 56:
                                                if (this.classList != null && this.selectedIndex < this.classList.length - 1) {
                                                    if (this.selectedIndex - this.pendingAction >= 4) {
                                                        this.pendingAction++;
                                                    }
                                                    this.selectedIndex++;
                                                }
                                                break;
                                            case -1:
                                            case 50:
                                                if (this.classList != null && this.selectedIndex > 0) {
                                                    if (this.pendingAction == this.selectedIndex) {
                                                        this.pendingAction--;
                                                    }
                                                    this.selectedIndex--;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 6:
                                    {
                                        switch (this.drawIndex) {
                                            case 0:
                                                {
                                                    switch (keyCode) {
                                                        case -7:
                                                            this.active = false;
                                                            break;
                                                        case -6:
                                                        case -5:
                                                        case 53:
                                                            {
                                                                if (!this.confirmOpen) {
                                                                    int option = this.craftMenuOptions[this.drawCount];
                                                                    switch (option) {
                                                                        case 0:
                                                                            {
                                                                                char[] text = this.stringTable.getChars((short) 185);
                                                                                if (this.world.event != null && this.world.event.running
                                                                                        && this.world.event.blocking) {
                                                                                    this.dialogBox.show(text);
                                                                                    this.callback = null;
                                                                                    break;
                                                                                }
                                                                                if (GameState.config.progress == 0) {
                                                                                    this.dialogBox.show(text);
                                                                                    break;
                                                                                }
                                                                                if (this.isTrialMode) {
                                                                                    this.dialogBox.show(text);
                                                                                    this.callback = null;
                                                                                    break;
                                                                                }
                                                                                this.dialogBox.pendingAction = 10;
                                                                                char[] question = this.stringTable.getChars((short) 182);
                                                                                this.dialogBox.showOptions(question);
                                                                                break;
                                                                            }
                                                                        case 1:
                                                                            {
                                                                                if (!GameState.hasSave()) {
                                                                                    this.dialogBox.show("Kh\u00f4ng c\u00f3 l\u01b0u tr\u1eef"
                                                                                            .toCharArray());
                                                                                    break;
                                                                                }
                                                                                this.dialogBox.callback = this;
                                                                                this.dialogBox.pendingAction = 6;
                                                                                char[] text = this.stringTable.getChars((short) 104);
                                                                                this.dialogBox.showOptions(text);
                                                                                break;
                                                                            }
                                                                        case 2:
                                                                            this.drawIndex = 3;
                                                                            break;
                                                                        case 3:
                                                                            this.drawIndex = 4;
                                                                            this.helpScroll = 0;
                                                                            break;
                                                                        case 4:
                                                                            {
                                                                                char[] text = this.stringTable.getChars((short) 70);
                                                                                this.dialogBox.pendingAction = 4;
                                                                                this.dialogBox.showOptions(text);
                                                                                break;
                                                                            }
                                                                        default:
                                                                            break;
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                        case -2:
                                                        case 56:
                                                            if (this.drawCount < this.craftMenuOptions.length - 1) {
                                                                this.drawCount++;
                                                            }
                                                            break;
                                                        case -1:
                                                        case 50:
                                                            if (this.drawCount > 0) {
                                                                this.drawCount--;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                            case 3:
                                                {
                                                    switch (keyCode) {
                                                        case -7:
                                                            this.drawIndex = 0;
                                                            break;
                                                        case -4:
                                                        case 54:
                                                            SoundManager.getInstance().volumeUp();
                                                            break;
                                                        case -3:
                                                        case 52:
                                                            SoundManager.getInstance().volumeDown();
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                            case 4:
                                                {
                                                    switch (keyCode) {
                                                        case -7:
                                                            this.drawIndex = 0;
                                                            break;
                                                        case -2:
                                                        case 56:
                                                            if (this.helpHeight > 170) {
                                                                this.helpScroll += 16;
                                                                if (this.helpScroll >= this.helpHeight - 32) {
                                                                    this.helpScroll = this.helpHeight - 32;
                                                                }
                                                            }
                                                            break;
                                                        case -1:
                                                        case 50:
                                                            if (this.helpHeight > 170) {
                                                                this.helpScroll -= 16;
                                                                if (this.helpScroll < 0) {
                                                                    this.helpScroll = 0;
                                                                }
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 7:
                                    {
                                        switch (keyCode) {
                                            case -7:
                                                this.menuMode = 1;
                                                this.actorIndex = 0;
                                                this.actionIndex = 0;
                                                if (this.callback != null) {
                                                    this.callback.onCallback(200, null);
                                                    this.callback = null;
                                                }
                                                break;
                                            case -6:
                                            case -5:
                                            case 53:
                                                {
                                                    if (this.shouldRestart) {
                                                        this.guidedEnchant();
                                                        break;
                                                    }
                                                    Buff target = this.confirmed ? this.selectedItem : this.actors[this.actorIndex];
                                                    Buff source;
                                                    if ((source = !this.confirmed ? this.selectedItem : this.actors[this.actorIndex]).item.requiredType != 0
                                                            && target.item.type != source.item.requiredType) {
                                                        StringBuffer buffer;
                                                        (buffer = new StringBuffer()).append(source.item.name)
                                                                .append("Ch\u1ec9 c\u00f3 th\u1ec3 cho {")
                                                                .append(ItemDef.typeName(source.item.requiredType)).append("} Ph\u1ee5 Ma.");
                                                        this.dialogBox.show(buffer.toString());
                                                        break;
                                                    }
                                                    if (target.item.grade < source.item.grade) {
                                                        StringBuffer buffer;
                                                        (buffer = new StringBuffer()).append(target.item.name)
                                                                .append(" \u0111\u1eb3ng c\u1ea5p v\u1eadt ph\u1ea9m kh\u00f4ng \u0111\u1ea1t t\u1edbi {")
                                                                .append(ItemDef.gradeName(source.item.grade)).append("}");
                                                        this.dialogBox.show(buffer.toString());
                                                        break;
                                                    }
                                                    this.dialogBox.pendingAction = 111;
                                                    if (target.isEnchanted()) {
                                                        this.dialogBox.showOptions("L\u1ef1a ch\u1ecdn Ph\u1ee5 Ma { g\u1ed3m c\u1ea3 hi\u1ec7u qu\u1ea3 Ph\u1ee5 Ma }, c\u00f3 ti\u1ebfp t\u1ee5c kh\u00f4ng"
                                                                .toCharArray());
                                                        break;
                                                    }
                                                    this.dialogBox.showOptions("B\u1ea1n c\u00f3 l\u1eadp t\u1ee9c ti\u1ebfn h\u00e0nh Ph\u1ee5 Ma kh\u00f4ng"
                                                            .toCharArray());
                                                    break;
                                                }
                                            case -2:
                                            case 56:
                                                this.actorIndex++;
                                                if (this.actorIndex - this.actionIndex >= 9) {
                                                    this.actionIndex++;
                                                }
                                                if (this.actorIndex > this.actors.length - 1) {
                                                    this.actorIndex = 0;
                                                    this.actionIndex = 0;
                                                }
                                                break;
                                            case -1:
                                            case 50:
                                                this.actorIndex--;
                                                if (this.actorIndex < this.actionIndex) {
                                                    this.actionIndex--;
                                                }
                                                if (this.actorIndex < 0) {
                                                    this.actorIndex = this.actors.length - 1;
                                                    this.actionIndex = this.actors.length > 9 ? this.actorIndex - 9 + 1 : 0;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        if (this.menuMode != 4) {
                            this.helper.clearKeys();
                        }
                    } else if (!this.paused2) {
                        if (keyCode == -6 && !GameState.player.isTransformed() && !this.inputLocked) {
                            this.inMenu = true;
                            this.updateScroll();
                            this.active = false;
                            this.menuMode = 0;
                            this.drawIndex = 0;
                            switch (this.menuMode) {
                                case 0:
                                    this.showPlayerStatus();
                                    break;
                                case 1:
                                    this.active = true;
                                    break;
                                case 2:
                                    this.active = true;
                                    break;
                                case 3:
                                    this.active = true;
                                    break;
                                case 4:
                                    this.active = true;
                                    this.updateScroll();
                                    break;
                                case 5:
                                    this.classIndex = 0;
                                    this.selectedIndex = 0;
                                    this.pendingAction = 0;
                                    this.active = true;
                                    break;
                                case 6:
                                    this.drawCount = 0;
                                    this.active = true;
                                    break;
                                default:
                                    break;
                            }
                        } else if (keyCode == -7 && !this.inputLocked) {
                            if (this.audioPlayer != null) {
                                this.dialogOpen = false;
                                this.audioPlayer.open();
                            }
                        } else {
                            this.helper.pressKey(keyCode);
                            if (GameState.player != null) {
                                GameState.player.handleKey(keyCode);
                            }
                        }
                    }
                }
            } else {
                if (exitPending) {
                    if (keyCode == 0) {
                        this.exitPending = false;
                        this.callback.onCallback(0, null);
                    }
                } else if (!this.menuOpen && (!this.paused2 || this.inMenu)) {
                    Camera camera = this.helper;
                    int bit;
                    if ((bit = Camera.keyBit(keyCode)) >= 0) {
                        camera.keyState &= ~(1 << bit);
                        System.currentTimeMillis();
                    }
                }
            }
        }
        animTick = 0;
    }
}
