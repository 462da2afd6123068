package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Listener, Runnable {
    private Image background;
    private byte[] dataBytes;
    private Sprite activeMap;
    Camera helper;
    private int[] slotIds = new int[100];
    private int animFrame;
    private int animTick;
    public String[] labels;
    private Image menuBackground;
    private Image frameImage;
    private Image iconImage2;
    private Image iconImage;
    private Sprite tooltipPanel;
    private Image barImage3;
    private Image expBarFrame;
    private Image barEndImage;
    private Image portraitImage;
    private Image portraitFrames;
    private Image bgImage;
    public ScriptRunner player;
    private int[] classList = DataStore.getInstance().getIntArray(tableIndex);
    public Sprite dialogPanel;
    private Image background2;
    short moveTarget;
    boolean visible = true;
    private Image barImageU;
    TextRenderer textRenderer;
    private ImageCache imageBank;
    private int frameCount;
    DialogBox dialogBox;
    boolean scrollingHp;
    int hpScroll;
    boolean scrollingMp;
    int mpScroll;
    private short[] mapIds;
    private char[][] mapLabels;
    private short[] mapScrollX;
    private short[] mapHeights;
    private int cellWidth;
    private int cellHeight;
    private short[] edgeFrom;
    private short[] edgeTo;
    private byte[] edgeType;
    private char[] currentLabel;
    private char[] helpText;
    private Image highlightImage;
    private Image targetImage;
    private int pendingCount;
    private int scrollOffsetX;
    private int scrollOffsetY;
    private int hpBarShown;
    private Image frameTile;
    private Image scrollImage;
    private Image helmImage;
    private Image armorImage;
    private Image expBar;
    private Image digitImage;
    private Image ringImage;
    private Image bootsImage;
    private Image cursorImage;
    private Image hudBackground;
    private Image gemImage;
    private Image amuletImage;
    private Image detailBgImage;
    private Image bagImage;
    private Image shieldImage;
    private Image slotImage;
    private Image hintImage;
    private Image bowImage;
    private Image slotFrame;
    private Image daggerImage;
    Image cellImage;
    private Image axeImage;
    private Image bandBgImage;
    private Image helpIcon;
    private Image[] tabIcons;
    private Image[] midImages;
    private Image[] botImages;
    private Image coinImage;
    private Image keyImage;
    private boolean confirmed;
    private Buff[] actors;
    private int actorIndex;
    private boolean active;
    private int menuMode;
    private int actionMode;
    private int cursorSlot;
    private Buff[] equipItems;
    private Buff selectedItem;
    boolean dialogOpen;
    private int actionCount;
    private int actionIndex2;
    private char[] actionText;
    private int[] actionCodes;
    private int actionBaseX;
    private int actionBaseY;

    private final void drawSkillTree(Graphics g) {
        g.setClip(0, 35, 240, 250);
        g.setColor(6900314);
        int edgeCount = this.edgeFrom.length;

        for (int i = 0; i < edgeCount; i++) {
            short from = this.edgeFrom[i];
            short to = this.edgeTo[i];
            int x1 = this.mapScrollX[from] - this.scrollOffsetX;
            int y1 = this.mapHeights[from] - this.scrollOffsetY + 35;
            int x2 = this.mapScrollX[to] - this.scrollOffsetX;
            int y2 = this.mapHeights[to] - this.scrollOffsetY + 35;
            switch (this.edgeType[i]) {
            case 0:
                g.drawLine(x1, y1, x2, y2);
                continue;
            case 1:
                if (y1 >= y2) {
                    g.drawLine(x1, y1, x1, y2);
                    g.drawLine(x1, y2, x2, y2);
                    continue;
                }
                break;
            case 2:
                if (y1 < y2) {
                    g.drawLine(x1, y1, x1, y2);
                    g.drawLine(x1, y2, x2, y2);
                    continue;
                }
                break;
            default:
                continue;
            }
            // horizontal first, then vertical
            g.drawLine(x1, y1, x2, y1);
            g.drawLine(x2, y1, x2, y2);
        }

        int cellW = this.cellWidth;
        int cellH = this.cellHeight;
        int halfW = cellW >> 1;
        int halfH = cellH >> 1;
        int focusId = GameState.config.focusId;
        int nodeCount = this.mapIds.length;

        for (int i = 0; i < nodeCount; i++) {
            Image image = null;
            short mapId = this.mapIds[i];
            int x = this.mapScrollX[i] - halfW - this.scrollOffsetX;
            int y = this.mapHeights[i] - halfH - this.scrollOffsetY;
            if (x + cellW >= 0 && y + cellH >= 0 && x <= 240 && y <= 320) {
                if (mapId == focusId) {
                    image = this.highlightImage;
                    g.setColor(16771441);
                } else {
                    g.setColor(3090741);
                }

                y += 35;
                g.fillRect(x, y, cellW, cellH);
                g.setColor(6900314);
                g.drawRect(x, y, cellW, cellH);
                g.setColor(14428435);
                char[] label = this.mapLabels[i];
                int labelLength = label.length;
                if (labelLength < 3) {
                    int textWidth = this.textRenderer.textWidth(label);
                    this.textRenderer.drawTextAt(g, this.mapLabels[i], x + (cellW - textWidth >> 1), y + 14);
                } else {
                    // long labels are split into two lines after the third character
                    int textWidth = TextRenderer.textWidthRange(label, 0, 3);
                    TextRenderer.drawText(g, label, 0, 3, x + (cellW - textWidth >> 1), y + 2);
                    textWidth = TextRenderer.textWidthRange(label, 3, labelLength - 3);
                    TextRenderer.drawText(g, label, 3, labelLength - 3, x + (cellW - textWidth >> 1), y + 16);
                }

                if (image != null && mapId == this.pendingCount) {
                    g.drawImage(this.targetImage, x + 30, y + 8, 0);
                    g.drawImage(image, x + 10, y + 8, 0);
                } else {
                    if (image == null && mapId == this.pendingCount) {
                        image = this.targetImage;
                    }

                    if (image != null) {
                        g.drawImage(image, x + 20, y + 8, 0);
                    }
                }
            }
        }

        g.setClip(0, 0, 240, 320);
        g.setColor(15850876);
        g.drawLine(0, 287, 240, 287);
        g.setColor(16689227);
        g.drawImage(this.highlightImage, 5, 288, 0);
        this.textRenderer.drawTextAt(g, this.currentLabel, 39, 296);
        g.drawImage(this.targetImage, 110, 292, 0);
        this.textRenderer.drawTextAt(g, this.helpText, 125, 296);
        if (!this.active) {
            this.drawHint(g, true);
            return;
        }
        this.drawHint(g, false);
    }

    private void drawStatusBar(Graphics g, int yOffset) {
        g.drawImage(this.hudBackground, 0, yOffset, 0);
        int potionY = yOffset + 11;
        int hpY = yOffset + 6;
        int dw = this.digitImage.getWidth() / 10;
        if (GameState.player.hpPotion != null) {
            GameState.player.hpPotion.template.draw(g, 208, potionY);
            drawDigits(g, GameState.player.hpPotion.serial, this.digitImage, dw, 0, 220, potionY + 8);
        }

        if (GameState.player.mpPotion != null) {
            GameState.player.mpPotion.template.draw(g, 224, hpY);
            drawDigits(g, GameState.player.mpPotion.serial, this.digitImage, dw, 0, 236, hpY + 8);
        }

        int maxHp = GameState.player.maxHp;
        int maxMana = GameState.player.maxMana;
        if (this.scrollingHp) {
            maxHp = this.hpScroll;
            GameState.player.hp = this.hpScroll;
            this.hpScroll += 5;
            if (this.hpScroll >= GameState.player.maxHp) {
                this.scrollingHp = false;
            }
        }

        if (this.scrollingMp) {
            maxMana = this.mpScroll;
            GameState.player.mana = this.mpScroll;
            this.mpScroll += 5;
            if (this.mpScroll >= GameState.player.maxMana) {
                this.scrollingMp = false;
            }
        }

        int hpWidth = maxHp * 124 / Hero.initialHp;
        int mpWidth = maxMana * 124 / Hero.initialMp;
        int iconWidth = this.expBarFrame.getWidth();
        int frameBase = this.expBarFrame.getHeight() >> 2;
        int endBarWidth = this.barEndImage.getWidth();
        int endBarBase = this.barEndImage.getHeight() / 3;
        if (GameState.player.hp > 0) {
            DrawUtil.drawClipped(g, this.expBarFrame, 74, hpY, 0, 0, iconWidth, frameBase);
        }

        if (GameState.player.mana > 0) {
            DrawUtil.drawClipped(g, this.expBarFrame, 74, yOffset + 18, 0, frameBase, iconWidth, frameBase);
        }

        int progressHp = hpWidth * GameState.player.hp / maxHp;
        int progressMp = mpWidth * GameState.player.mana / maxMana;
        progressHp = progressHp > hpWidth ? hpWidth : progressHp;
        progressMp = progressMp > mpWidth ? mpWidth : progressMp;
        int barHeight = this.barImage3.getHeight() >> 1;
        DrawUtil.drawClipped(g, this.barImage3, iconWidth + 74, hpY - 3, 0, 0, hpWidth, barHeight);
        DrawUtil.drawClipped(g, this.barImage3, iconWidth + 74, yOffset + 18 - 2, 0, barHeight, mpWidth, barHeight);
        g.setColor(1967104);
        g.fillRect(iconWidth + 74 + progressHp, hpY - 1, hpWidth - progressHp, barHeight - 4);
        g.fillRect(iconWidth + 74 + progressMp, yOffset + 18, mpWidth - progressMp, barHeight - 4);
        if (this.hpBarShown == 0) {
            this.hpBarShown = GameState.player.hp;
        }

        // white trail that shrinks towards the current hp after damage
        if (this.hpBarShown > GameState.player.hp) {
            g.setColor(16777215);
            g.fillRect(iconWidth + 74 + progressHp, hpY - 1, hpWidth * this.hpBarShown / GameState.player.maxHp - progressHp, barHeight - 4);
            this.hpBarShown -= 15;
            if (this.hpBarShown < GameState.player.hp) {
                this.hpBarShown = GameState.player.hp;
            }
        }

        DrawUtil.drawClipped(g, this.barEndImage, hpWidth + 74 + endBarWidth - 2, hpY - 3, 0, endBarBase << 1, endBarWidth, endBarBase);
        DrawUtil.drawClipped(g, this.barEndImage, mpWidth + 74 + endBarWidth - 2, yOffset + 18 - 2, 0, endBarBase << 1, endBarWidth, endBarBase);
        if (this.scrollingHp) {
            this.tooltipPanel.posX = hpWidth + 74 + endBarWidth;
            this.tooltipPanel.posY = hpY + 12;
            this.tooltipPanel.draw(g, 0, 0);
            this.tooltipPanel.update();
        }

        if (this.scrollingMp) {
            this.tooltipPanel.posX = mpWidth + 74 + endBarWidth;
            this.tooltipPanel.posY = yOffset + 18 + 13;
            this.tooltipPanel.draw(g, 0, 0);
            this.tooltipPanel.update();
        }

        g.setColor(244, 236, 66);
        g.fillRect(33, yOffset + 34, GameState.player.exp * 205 / GameState.player.expToNextLevel, 2);
        int levelDigitWidth = this.expBar.getWidth() / 10;
        drawDigitsRight(g, GameState.player.getLevel(), this.expBar, levelDigitWidth, 0, 14, yOffset + 30);
        if (!GameState.player.hasSpecial) {
            return;
        }

        int portraitWidth = this.portraitImage.getWidth();
        int portraitHeight = this.portraitImage.getHeight();
        int frameWidth = this.portraitFrames.getWidth() / 3;
        int frameY = yOffset + 10;
        if (GameState.player.fury < 100) {
            // fill the portrait from the bottom in proportion to fury
            int filled = GameState.player.fury * portraitHeight / 100;
            g.setClip(40, yOffset + 3 + (portraitHeight - filled), portraitWidth, filled);
            g.drawImage(this.portraitImage, 40, yOffset + 3, 0);
            g.setClip(0, 0, 240, 320);
            return;
        }

        if ((GameCanvas.spawnCount & 3) == 0) {
            g.drawImage(this.portraitImage, 40, yOffset + 3, 0);
            DrawUtil.drawClipped(g, this.portraitFrames, 58, frameY, 0, 0, frameWidth, this.portraitFrames.getHeight());
            return;
        }

        if ((GameCanvas.spawnCount & 3) == 1) {
            g.drawImage(this.portraitImage, 40, yOffset + 3, 0);
            DrawUtil.drawClipped(g, this.portraitFrames, 58, frameY, frameWidth, 0, frameWidth, this.portraitFrames.getHeight());
            return;
        }

        g.drawImage(this.portraitImage, 40, yOffset + 3, 0);
    }

	public final void drawDialog2(Graphics g) {
		int dx = 240 - actionBaseY >> 1;
		int dy = 320 - actionBaseX >> 1;
		this.drawTextBubble(g, this.actionText, dx - 8, dy);
	}

	private final void drawTextBubble(Graphics g, char[] text, int x, int y) {
		if (text == null) {
			return;
		}
		int w = this.actionBaseY + 16;
		int h = this.actionBaseX + 8;
		if (x + w > 240) {
			x -= w + 5;
		}
		g.setColor(15325093);
		g.fillRect(x, y, w, h);
		g.setColor(0);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		int ny = y + 4;
		int line = 0;
		int i = 0;
		int tlen = text.length;
		while (i < tlen) {
			int wlen = 0;
			int j = i;
			while (j < text.length && text[j] != ' ') {
				++wlen;
				++j;
			}
			if (line == this.actionIndex2) {
				g.setColor(4472368);
				g.fillRect(x + 4, ny - 1, w - 8, 16);
				g.setColor(7532029);
			} else {
				g.setColor(0);
			}
			int twidth = this.textRenderer.textWidthRange(text, i, wlen);
			this.textRenderer.drawText(g, text, i, wlen, x + 8 + 1 + (this.actionBaseY - twidth >> 1), ny);
			ny += 16;
			++line;
			i += wlen + 1;
		}
	}

    public final void handleKeyAction(int key) {
        Hero h;
        switch(key) {
        case -7:
            this.dialogOpen = false;
            this.actionText = null;
            return;
        case -6:
        case -5:
        case 53:
            if (this.selectedItem == null) {
                return;
            }

            Buff[] equipped = (h = GameState.player).equipped;
            int kind = this.selectedItem.getKind();
            short itemId = this.selectedItem.getId();
            switch(this.actionCodes[this.actionIndex2]) {
            case 0:
                if (this.actionMode == 0) {
                    this.confirmed = true;
                } else if (this.actionMode == 1) {
                    this.confirmed = false;
                }

                if (this.getItemList(this.confirmed) != null && this.getItemList(this.confirmed).length != 0) {
                    this.menuMode = 7;
                    break;
                }
                this.dialogBox.show("Không có vật phẩm Phụ Ma, không thể Phụ Ma");
                return;
            case 2:
                Buff current;
                if ((current = equipped[kind - 1]) != this.selectedItem) {
                    if (this.selectedItem.template.requiredLevel > GameState.player.getLevel()) {
                        StringBuffer message;
                        (message = new StringBuffer()).append(this.selectedItem.template.name)
                        		.append("Cần đẳng cấp").append(this.selectedItem.template.requiredLevel).append("Đẳng cấp hiện tại")
                        		.append(GameState.player.getLevel());
                        if (GameState.slot == 2 && !Platform.isDemo) {
                        	message.append(", đẳng cấp không đủ Không thể trang bị.");
                        	this.dialogBox.show(message.toString().toCharArray());
                        	break;
                        }
                        message.append((new StringBuffer(", bạn có mua không")).append(Platform.getPurchaseInfo()).toString());
                        this.dialogBox.pendingAction = 12;
                        this.dialogBox.showOptions(message.toString().toCharArray());
                        break;
                    }

                    if (current != null) {
                        current.removeStats();
                    }

                    this.selectedItem.addStats();
                    equipped[kind - 1] = this.selectedItem;
                    h.recalculateStats();
                }
                break;
            case 5:
                h.removeItem(this.selectedItem.getId());
                this.selectedItem.apply();
                if (Buff.isRecoveryKind(itemId)) {
                    h.refreshPotions();
                }

                this.refreshItems(this.actionMode);
                this.selectedItem = null;
                if (this.cursorSlot >= this.equipItems.length) {
                    this.cursorSlot = this.equipItems.length - 1;
                }

                if (this.cursorSlot != -1) {
                    this.selectedItem = this.equipItems[this.cursorSlot];
                }

                GameState.hud.refresh();
                MissionManager.getInstance().tickAll();
                break;
            default:
                break;
            }

            this.dialogOpen = false;
            return;
        case -2:
        case 56:
            if (this.actionIndex2 < this.actionCount - 1) {
                ++this.actionIndex2;
            }

            return;
        case -1:
        case 50:
            if (this.actionIndex2 > 0) {
                --this.actionIndex2;
            }

            return;
        default:
        }

    }

    private Buff[] getItemList(boolean fromSpecial) {
        this.actorIndex = 0;
        if (fromSpecial) {
            this.actors = GameState.player.getSpecialItems();
        } else {
            this.actors = filterItems(0);
        }

        return this.actors == null ? null : this.actors;
    }

    private void releaseImages() {
        if (GameState.getStat("progess") < 102 && GameState.getStat("progess") > 100) {
            return;
        }

        this.detailBgImage = null;
        this.imageBank.release((short) 43);
        this.helmImage = null;
        this.imageBank.release((short) 47);
        this.armorImage = null;
        this.imageBank.release((short) 46);
        this.bootsImage = null;
        this.imageBank.release((short) 55);
        this.scrollImage = null;
        this.imageBank.release((short) 48);
        this.slotImage = null;
        this.imageBank.release((short) 93);
        this.bagImage = null;
        this.imageBank.release((short) 59);
        this.gemImage = null;
        this.imageBank.release((short) 96);
        this.amuletImage = null;
        this.imageBank.release((short) 95);
        this.axeImage = null;
        this.imageBank.release((short) 84);
        this.bandBgImage = null;
        this.imageBank.release((short) 85);
        this.slotFrame = null;
        this.imageBank.release((short) 45);
        this.daggerImage = null;
        this.imageBank.release((short) 75);
        this.shieldImage = null;
        this.imageBank.release((short) 94);
        this.hintImage = null;
        this.imageBank.release((short) 60);
        this.frameTile = null;
        ImageCache.getInstance().release((short) 44);
        this.cellImage = null;
        this.imageBank.release((short) 86);
        this.ringImage = null;
        this.imageBank.release((short) 58);
        this.helpIcon = null;
        this.imageBank.release((short) 80);
        this.frameImage = null;
        this.imageBank.release((short) 49);
        this.menuBackground = null;
        this.imageBank.release((short) 52);
        this.iconImage2 = null;
        this.imageBank.release((short) 51);
        this.coinImage = null;
        this.imageBank.release((short) 117);
        this.cursorImage = null;
        this.imageBank.release((short) 87);
        this.keyImage = null;
        this.imageBank.release((short) 56);
        this.iconImage = null;
        this.imageBank.release((short) 50);
        this.bgImage = null;
        this.imageBank.release((short) 161);
    }

    private final void loadImages() {
        this.actionCodes = new int[6];
        this.detailBgImage = imageBank.loadImage((short) 43);
        this.helmImage = imageBank.loadImage((short) 47);
        this.armorImage = imageBank.loadImage((short) 46);
        this.expBar = imageBank.loadImage((short) 89);
        this.digitImage = imageBank.loadImage((short) 88);
        this.bootsImage = imageBank.loadImage((short) 55);
        this.scrollImage = imageBank.loadImage((short) 48);
        this.slotImage = imageBank.loadImage((short) 93);
        this.bagImage = imageBank.loadImage((short) 59);
        this.gemImage = imageBank.loadImage((short) 96);
        this.amuletImage = imageBank.loadImage((short) 95);
        this.axeImage = imageBank.loadImage((short) 84);
        this.bandBgImage = imageBank.loadImage((short) 85);
        this.slotFrame = imageBank.loadImage((short) 45);
        this.daggerImage = imageBank.loadImage((short) 75);
        this.shieldImage = imageBank.loadImage((short) 94);
        this.hintImage = imageBank.loadImage((short) 60);
        this.bowImage = imageBank.loadImage((short) 76);
        this.frameTile = ImageCache.getInstance().loadImage((short) 44);
        this.cellImage = imageBank.loadImage((short) 86);
        this.ringImage = imageBank.loadImage((short) 58);
        this.helpIcon = imageBank.loadImage((short) 80);
        this.tabIcons = new Image[3];
        this.botImages = new Image[3];
        this.midImages = new Image[3];
        short resourceId = 104;

        // three images per tab, ids 105..113, filled from the last tab backwards
        for(int tab = 2; tab >= 0; tab--) {
            this.tabIcons[tab] = imageBank.loadImage(++resourceId);
            this.botImages[tab] = imageBank.loadImage(++resourceId);
            this.midImages[tab] = imageBank.loadImage(++resourceId);
        }

        this.frameImage = imageBank.loadImage((short) 49);
        this.menuBackground = imageBank.loadImage((short) 52);
        this.iconImage2 = imageBank.loadImage((short) 51);
        this.coinImage = imageBank.loadImage((short) 117);
        this.cursorImage = imageBank.loadImage((short) 87);
        this.keyImage = imageBank.loadImage((short) 56);
        this.iconImage = imageBank.loadImage((short) 50);
        this.portraitFrames =imageBank.loadImage((short) 61);
        this.bgImage = imageBank.loadImage((short) 161);
        this.portraitImage  = imageBank.loadImage((short) 66);
        this.expBarFrame = imageBank.loadImage((short) 67);
        this.barEndImage = imageBank.loadImage((short) 68);
        this.barImage3 = imageBank.loadImage((short) 153);
    }

}
