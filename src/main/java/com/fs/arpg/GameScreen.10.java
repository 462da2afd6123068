package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Listener, Runnable
{
    private Image background;
    private byte[] dataBytes;
    private Sprite activeMap;
    private boolean dirty;
    Camera helper;
    private int[] slotIds = new int[100];
    public String[] labels;
    private Image arrowImage;
    private Image frameImage;
    private Image barImage2;
    private Image iconImage;
    private Image bgImage;
    public ScriptRunner player;
    private int[] classList = PlayerProgress.getInstance().getSortedIds(this.classIndex);
    int cameraX2;
    int cameraY;
    public long lastSaveTime;
    private Image background2;
    private Image barImageU;
    private Image detailPanel;
    private Image barImageW;
    private Image barImageX;
    private Image arrowImage3;
    private Image panelImage;
    TextRenderer textRenderer;
    int lastY = 281;
    private Image footerImage;
    private int selectedSlot = -1;
    int lastPlayerId;
    private ImageCache imageBank;
    private int frameCount;
    DialogBox dialogBox;
    ObjectRegistry commandSink;
    private Image digitImage;
    private Image bootsImage;
    private Image ringImage;
    private Image gemImage;
    private Image amuletImage;
    private Image detailBgImage;
    private Image shieldImage;
    private Image slotImage;
    private Image hintImage;
    Image cellImage;
    private Image axeImage;
    private Image bandBgImage;
    private boolean active;
    private int menuMode;
    private int actionMode;
    private int cursorSlot;
    private int itemScroll;
    private Buff[] equipItems;
    private Buff selectedItem;
    private boolean cursorHidden;
    private char[] statNameHp;
    private char[] statNameMp;
    private char[] statNameAtk;
    private char[] statNameDef;
    private char[] statNameSpd;
    private int[] craftMenuOptions;
    private int drawCount;
    private int drawIndex;
    private boolean confirmOpen;
    private char[] tickerText;
    private int tickerPos;
    private char[] helpText2;
    private int helpScroll;
    private int helpHeight;
    private char[] hpLabel;
    private char[] mpLabel;
    private char[] spdLabel;
    private char[] luckLabel;
    private char[] atkLabel;
    private char[] defLabel;
    boolean dialogOpen;
    private char[] actionText;
    private Sprite effectAnim;
    private long[] glowEntries;
    private int glowCount;
    private int[] barEntries;
    private int barCount;
    private int animTick2;

    private final void paintPanel(final Graphics graphics) {
        if (!this.active) {
            final int imageIndex = this.gemImage.getWidth();
            final int n = this.gemImage.getHeight() / 7;
            final int n2 = this.shieldImage.getWidth();
            final int n3 = this.shieldImage.getHeight() >> 1;
            for (int i = 0; i < 7; ++i) {
                if (i == this.menuMode) {
                    DrawUtil.drawClipped(graphics, this.shieldImage, 1, 125 + i * 21, 0, n3, n2, n3);
                    DrawUtil.drawClipped(graphics, this.gemImage, 3, 125 + i * 21 + 5, 0, i * n, imageIndex, n);
                }
                else {
                    DrawUtil.drawClipped(graphics, this.shieldImage, 1, 125 + i * 21, 0, 0, n2, n3);
                    DrawUtil.drawClipped(graphics, this.amuletImage, 3, 125 + i * 21 + 5, 0, i * n, imageIndex, n);
                }
            }
            return;
        }
        this.drawBackdrop(graphics, this.menuMode);
        switch (this.menuMode) {
            case 0: {
                this.drawStatusBar(graphics, 22);
                final int i = 190 - (this.detailBgImage.getHeight() - 78);
                DrawUtil.drawClipped(graphics, this.detailBgImage, 120, i, 0, 78, this.detailBgImage.getWidth(), this.detailBgImage.getHeight() - 78);
                DrawUtil.drawClipped(graphics, this.detailBgImage, 0, i, 0, 78, this.detailBgImage.getWidth(), this.detailBgImage.getHeight() - 78);
                DrawUtil.drawClipped(graphics, this.bgImage, 81, 87, 0, 15, this.bgImage.getWidth(), this.bgImage.getHeight() - 15);
                GameState.player.sprite.drawSprite(graphics, 1, (this.animTick2 >> 1) % 4, 120, 140, GameState.player);
                ++this.animTick2;
                final char[][] array = { this.hpLabel, this.mpLabel, this.atkLabel, this.defLabel, this.spdLabel, this.luckLabel };
                final int[] array2 = { GameState.player.hp, GameState.player.mp, GameState.player.atk, GameState.player.def, GameState.player.spd, GameState.player.luck };
                final StringBuffer sb = new StringBuffer();
                for (int j = 0; j < 3; ++j) {
                    final int n4 = 77 + j * 31;
                    this.drawHeaderBox(graphics, 8, n4, 75);
                    this.drawHeaderBox(graphics, 157, n4, 75);
                    graphics.setColor(16682253);
                    this.textRenderer.drawTextAt(graphics, array[j << 1], 13, n4 + 5);
                    this.textRenderer.drawTextAt(graphics, array[(j << 1) + 1], 162, n4 + 5);
                    graphics.setColor(15007085);
                    if (j == 2) {
                        graphics.setColor(14222594);
                    }
                    sb.delete(0, sb.length());
                    sb.append(array2[j << 1]);
                    this.textRenderer.drawAlignedString(graphics, sb.toString(), 53, n4 + 5, 0);
                    sb.delete(0, sb.length());
                    sb.append(array2[(j << 1) + 1]);
                    this.textRenderer.drawAlignedString(graphics, sb.toString(), 202, n4 + 5, 0);
                }
                final int n5 = this.slotImage.getWidth() / 6;
                final int height = this.slotImage.getHeight();
                final int n6 = 154 - n5 - 4;
                final int[][] array3 = { { 1, 187 }, { 1, 220 }, { 1, 253 }, { n6, 187 }, { n6, 220 }, { n6, 253 } };
                for (int length = array3.length, l = 0; l < length; ++l) {
                    DrawUtil.drawClipped(graphics, this.slotImage, array3[l][0], array3[l][1], l * n5, 0, n5, height);
                    final Buff buff = GameState.player.equipped[l];
                    this.drawHeaderBox(graphics, array3[l][0] + n5 + 2, array3[l][1] + 4, 85);
                    if (buff != null) {
                        graphics.setColor(Buff.getColor(buff.template.tier));
                        this.textRenderer.drawTextAt(graphics, buff.template.name, array3[l][0] + n5 + 4, array3[l][1] + 6);
                    }
                }
                this.paintFooter(graphics);
                this.drawHint(graphics, false);
                return;
            }
            case 1: {
                this.paintItemGrid(graphics);
                return;
            }
            case 2: {
                this.drawEquipPanel(graphics);
                return;
            }
            case 3: {
                this.drawTradeScreen(graphics);
                return;
            }
            case 4: {
                this.drawSkillTree(graphics);
                return;
            }
            case 5: {
                this.drawTabMenu(graphics);
                return;
            }
            case 6: {
                switch (this.drawIndex) {
                    case 0: {
                        int i = 40;
                        int j = 0;
                        while (j < this.craftMenuOptions.length) {
                            this.drawPanel(graphics, 60, i, 120, 40, 4152954);
                            if (j == this.drawCount) {
                                graphics.setColor(15919813);
                            }
                            else {
                                graphics.setColor(11900693);
                            }
                            char[] array5 = null;
                            switch (this.craftMenuOptions[j]) {
                                case 0: {
                                    array5 = this.statNameHp;
                                    break;
                                }
                                case 1: {
                                    array5 = this.statNameMp;
                                    break;
                                }
                                case 2: {
                                    array5 = this.statNameAtk;
                                    break;
                                }
                                case 3: {
                                    array5 = this.statNameDef;
                                    break;
                                }
                                case 4: {
                                    array5 = this.statNameSpd;
                                    break;
                                }
                            }
                            final int n7 = this.textRenderer.textWidth(array5);
                            this.textRenderer.drawTextAt(graphics, array5, 240 - n7 >> 1, i + 12);
                            i += 50;
                            ++j;
                        }
                        this.drawHint(graphics, true);
                        break;
                    }
                    case 3: {
                        this.dialogBox.drawRating(graphics, 16777215, 359906, 654687);
                        this.drawHint(graphics, false);
                        return;
                    }
                    case 4: {
                        graphics.setClip(20, 60, 196, 210);
                        graphics.setColor(16777215);
                        this.helpHeight = TextRenderer.drawWrappedText(graphics, this.helpText2, 20, 60 - this.helpScroll, 196);
                        graphics.setClip(0, 0, 240, 320);
                        this.textRenderer.drawScrollBar(graphics, 226, 60, 210, this.helpScroll, this.helpHeight - 32);
                        this.drawHint(graphics, false);
                        return;
                    }
                    default: {
                        break;
                    }
                }
                if (this.confirmOpen) {
                    DialogBox.drawFrame(graphics, 70, 160, 100, 24);
                    graphics.setColor(4208452);
                    // tickerPos cycles 0..3, revealing the trailing characters one by one
                    this.textRenderer.drawCenteredText(graphics, this.tickerText, this.tickerText.length - 3 + this.tickerPos, 164);
                    ++this.tickerPos;
                    if (this.tickerPos >= 4) {
                        this.tickerPos = 0;
                    }
                }
                return;
            }
            case 7: {
                this.drawMemberList(graphics);
                break;
            }
            default: {
                break;
            }
        }
    }

    private final void paintItemGrid(final Graphics graphics) {
        final int width = this.axeImage.getWidth();
        final int n = this.axeImage.getHeight() / 10;
        for (int i = 0; i < 3; ++i) {
            if (i == this.actionMode) {
                DrawUtil.drawClipped(graphics, this.bandBgImage, 21 + i * 72, 31, 0, 0, this.bandBgImage.getWidth(), this.bandBgImage.getHeight() >> 1);
                DrawUtil.drawClipped(graphics, this.axeImage, 21 + i * 72 + 18, 40, 0, n * i, width, n);
            }
            else {
                DrawUtil.drawClipped(graphics, this.bandBgImage, 21 + i * 72, 31, 0, this.bandBgImage.getHeight() >> 1, this.bandBgImage.getWidth(), this.bandBgImage.getHeight() >> 1);
                DrawUtil.drawClipped(graphics, this.axeImage, 21 + i * 72 + 18, 40, 0, n * (i + 5), width, n);
            }
        }
        this.drawPanel(graphics, 5, 66, 127, 225, 5599589);
        // number of rows of four cells needed for all items
        final int rows = this.equipItems.length % 4 == 0 ? this.equipItems.length / 4 : this.equipItems.length / 4 + 1;
        this.textRenderer.drawScrollBar(graphics, 122, 81, 195, this.cursorSlot / 4, rows);
        int n7 = 0;
        int n8 = 0;
        int n9 = this.itemScroll << 2;
        final int n10 = this.digitImage.getWidth() / 10;
        for (int j = 0; j < 8; ++j) {
            for (int k = 0; k < 4; ++k) {
                final int n11 = 14 + k * 27;
                final int n12 = 74 + j * 26;
                graphics.drawImage(this.cellImage, n11, n12, 0);
                if (this.equipItems != null && n9 < this.equipItems.length) {
                    final Buff buff = this.equipItems[n9];
                    buff.template.drawIcon(graphics, n11 + 2, n12 + 2);
                    if (buff.template.isUsable() && GameState.player.equipped[buff.template.level - 1] == buff) {
                        graphics.drawImage(this.bootsImage, n11 + this.cellImage.getWidth() - 2, n12 + this.cellImage.getHeight() - 2, 40);
                    }
                    if (buff.serial > 1) {
                        this.drawDigits(graphics, buff.serial, this.digitImage, n10, 0, n11 + 18, n12 + 12);
                    }
                }
                if (!this.cursorHidden && n9 == this.cursorSlot) {
                    n7 = n11;
                    n8 = n12;
                    graphics.setColor(15138619);
                    graphics.drawRect(n11 - 1, n12 - 1, this.cellImage.getWidth() + 2, this.cellImage.getHeight() + 2);
                    graphics.setColor(36276);
                    graphics.drawRect(n11, n12, this.cellImage.getWidth(), this.cellImage.getHeight());
                }
                ++n9;
            }
        }
        if (this.selectedItem == null) {
            this.drawHint(graphics, true);
            return;
        }
        this.paintItemDetail(graphics, this.selectedItem, 140, 66, 95, 140);
        if (this.active && this.dialogOpen) {
            this.drawTextBubble(graphics, this.actionText, n7 - 6, n8);
        }
        this.drawHint(graphics, true);
    }

    private void paintItemDetail(final Graphics graphics, final Buff buff, final int n, final int n2, final int n3, final int n4) {
        final int n5 = n2 + 8;
        final int n6 = n + 5;
        final Image image = this.detailBgImage;
        this.detailBgImage.getWidth();
        final int n7 = this.detailBgImage.getHeight() - 78;
        graphics.setColor(2572372);
        graphics.fillRect(n, n2, n3, n4);
        DrawUtil.drawClipped(graphics, image, n, n2 + n4 - n7, 0, 78, n3, n7);
        DrawUtil.drawAligned(graphics, image, 0, 78, n3, n7, 1, n, n2, 0);
        this.drawPanelFrame(graphics, n, n2, n3, n4);
        graphics.setColor(Buff.getColor(buff.template.tier));
        this.textRenderer.drawTextAt(graphics, buff.template.name, n6, n5);
        int n9 = n5 + 16;
        if (buff.template.level >= 7 || buff.template.level == 0) {
            graphics.setColor(15007602);
            TextRenderer.drawWrappedText(graphics, buff.template.description, n6, n9, n3 - 5);
            return;
        }
        final int tier = buff.template.tier;
        int n11 = n6;
        final int n13 = this.ringImage.getWidth() >> 1;
        final int height = this.ringImage.getHeight();
        // one filled ring per tier level, empty rings for the rest
        for (int i = 0; i < 5; ++i) {
            if (i <= tier) {
                DrawUtil.drawClipped(graphics, this.ringImage, n11, n9, 0, 0, n13, height);
                n11 += n13;
            }
            else {
                DrawUtil.drawClipped(graphics, this.ringImage, n11, n9, n13, 0, n13, height);
                n11 += n13;
            }
        }
        n9 += 16;
        final String[] split = DrawUtil.split(buff.describeEffects(), ' ');
        if (split != null) {
            for (int n14 = split.length, j = 0; j < n14; j += 2) {
                graphics.setColor(16747793);
                this.textRenderer.drawAlignedString(graphics, split[j], n6, n9, 0);
                graphics.setColor(14156801);
                this.textRenderer.drawAlignedString(graphics, split[j + 1], n6 + 54, n9, 0);
                n9 += 16;
            }
        }
        graphics.setColor(16747793);
        this.textRenderer.drawAlignedString(graphics, "Đẳng cấp", n6, n9, 0);
        graphics.setColor(buff.template.getRankColor());
        this.textRenderer.drawAlignedString(graphics, buff.template.getRankName(), n6 + 54, n9, 0);
        n9 += 16;
        graphics.setColor(16747793);
        this.textRenderer.drawAlignedString(graphics, "Cấp sử dụng", n6, n9, 0);
        graphics.setColor(15007602);
        this.textRenderer.drawAlignedString(graphics, String.valueOf(buff.template.usageCount), n6 + 54, n9, 0);
        n9 += 16;
        if (this.actionMode == 0) {
            graphics.setColor(16747793);
            this.textRenderer.drawAlignedString(graphics, "Phụ Ma", n6, n9, 0);
            graphics.setColor(15007602);
            if (!buff.isActive()) {
                this.textRenderer.drawAlignedString(graphics, "Không", n6 + 54, n9, 0);
                return;
            }
            graphics.setColor(Buff.getColor(GameState.getItem(buff.state).tier));
            this.textRenderer.drawAlignedText(graphics, GameState.getItem(buff.state).name, n6 + n3 - 5, n9, 24);
        }
    }

    private final void paintFooter(final Graphics graphics) {
        graphics.setColor(16445858);
        final Graphics graphics2 = graphics;
        graphics.setColor(16445858);
        this.textRenderer.drawTextAt(graphics2, GameState.player.name, 120, 305);
        graphics2.drawImage(this.hintImage, 100, 305, 0);
    }

    public final void toggleEffect(final boolean b, final int i) {
        if (b) {
            if (this.effectAnim == null) {
                this.effectAnim = new Sprite();
                this.commandSink.register((short)119, this.effectAnim);
                this.effectAnim.restart();
            }
            this.glowEntries[this.glowCount] = i;
            ++this.glowCount;
            return;
        }
        int n = -1;
        for (int k = 0; k < this.glowCount; ++k) {
            if ((this.glowEntries[k] & 0xFFFFFFFFL) == i) {
                n = k;
            }
        }
        if (n < 0) {
            return;
        }
        this.glowEntries[n] = this.glowEntries[this.glowCount - 1];
        this.glowEntries[this.glowCount - 1] = 0L;
        --this.glowCount;
        this.barEntries[this.barCount] = i;
        ++this.barCount;
    }

    // each entry packs the animation step in bits 16-31, the tile column in bits 8-15 and the tile row in bits 0-7
    private void paintBars(final Graphics graphics) {
        if (this.barCount == 0) {
            return;
        }
        for (int i = 0; i < this.barCount; ++i) {
            final int n = this.barEntries[i];
            if (n != 0) {
                final int n2 = 0xFFFF & n >> 16;
                final int n3 = (0xFF & n >> 8) << 4;
                final int n4 = (0xFF & n) << 4;
                final int n5 = n3 + 8;
                final int n6 = n2;
                final Graphics g = graphics;
                graphics.setColor(16777215);
                if (n6 == 3) {
                    g.setColor(16777215);
                    g.fillRect(n5, n4 - 238, 1, 48);
                }
                if (n6 == 2) {
                    g.setColor(16777215);
                    g.fillRect(n5, n4 - 238, 1, 238);
                }
                if (n6 == 1) {
                    g.setColor(1058047);
                    g.fillRect(n5 - 5, n4 - 238, 10, 238);
                    g.setColor(3992575);
                    g.fillRect(n5 - 4, n4 - 238, 8, 238);
                    g.setColor(16777215);
                    g.fillRect(n5 - 3, n4 - 238, 6, 238);
                }
                if (n6 == 0) {
                    g.setColor(1058047);
                    g.fillRect(n5 - 10, n4 - 238, 20, 238);
                    g.setColor(3992575);
                    g.fillRect(n5 - 9, n4 - 238, 18, 238);
                    g.setColor(16777215);
                    g.fillRect(n5 - 8, n4 - 238, 16, 238);
                }
                int n8;
                final int n7 = n8 = n2 + 1;
                if (n8 >= 3) {
                    this.barEntries[i] = this.barEntries[this.barCount - 1];
                    --this.barCount;
                    --i;
                }
                else {
                    this.barEntries[i] = ((n & 0xFFFF) | n7 << 16);
                }
            }
        }
        if (this.barCount == 0 && this.effectAnim != null) {
            this.effectAnim.releaseImages();
            this.effectAnim = null;
        }
    }

    // each entry packs the animation step above bit 32, x in bits 16-31 and y in bits 0-15
    private void paintRays(final Graphics graphics) {
        if (this.glowCount == 0) {
            return;
        }
        for (int i = 0; i < this.glowCount; ++i) {
            final long n = this.glowEntries[i];
            if (n != 0L) {
                final long n2 = (int)(0xFFFFL & n >> 32);
                final int n3 = (int)(0xFFFFL & n >> 16);
                final int n4 = (int)(n & 0xFFFFL);
                final int n5 = n3;
                final int j = (int)n2;
                final Graphics g = graphics;
                final int[] array = { 398785, 1189631, 17659, 3177215, 514559, 3468031, 8712959, 16777215 };
                g.setColor(16777215);
                if (j == 0) {
                    g.setColor(16777215);
                    g.fillRect(n5, n4 - 238, 1, 48);
                }
                if (j == 1) {
                    g.setColor(16777215);
                    g.fillRect(n5, n4 - 238, 1, 238);
                }
                if (j == 2) {
                    g.setColor(1058047);
                    g.fillRect(n5 - 5, n4 - 238, 10, 238);
                    g.setColor(3992575);
                    g.fillRect(n5 - 4, n4 - 238, 8, 238);
                    g.setColor(16777215);
                    g.fillRect(n5 - 3, n4 - 238, 6, 238);
                }
                if (j == 3) {
                    g.setColor(1058047);
                    g.fillRect(n5 - 10, n4 - 238, 20, 238);
                    g.setColor(3992575);
                    g.fillRect(n5 - 9, n4 - 238, 18, 238);
                    g.setColor(16777215);
                    g.fillRect(n5 - 8, n4 - 238, 16, 238);
                }
                if (j == 4) {
                    g.setColor(1058047);
                    g.fillRect(n5 - 13, n4 - 238, 26, 238);
                    g.setColor(3992575);
                    g.fillRect(n5 - 12, n4 - 238, 24, 238);
                    g.setColor(16777215);
                    g.fillRect(n5 - 11, n4 - 238, 22, 238);
                }
                int n6 = 30;
                if ((j >> 1 & 0x1) == 0x1) {
                    n6 = 29;
                }
                for (int k = 0; k < array.length; ++k) {
                    g.setColor(array[k]);
                    g.fillRect(n5 - n6, n4 - 238, n6 << 1, 238);
                    --n6;
                }
                this.glowEntries[i] = ((n & 0xFFFFFFFFL) | 1L + n2 << 32);
            }
        }
    }

    private void paintEffects(final Graphics graphics) {
        if (this.glowCount == 0) {
            return;
        }
        for (int i = 0; i < this.glowCount; ++i) {
            final long n = this.glowEntries[i];
            if (n != 0L) {
                final int n2 = (int)(0xFFFFL & n >> 16);
                final int n3 = (int)(n & 0xFFFFL);
                this.effectAnim.posX = n2;
                this.effectAnim.posY = n3 + 10;
                this.effectAnim.draw(graphics, 0, 0);
            }
        }
        this.effectAnim.update();
    }
}
