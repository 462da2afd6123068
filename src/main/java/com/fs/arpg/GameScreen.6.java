package com.fs.arpg;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Listener, Runnable {

    private Image backgroundImage;
    private byte[] iBg2;
    Camera camera;
    private int[] slotTiles = new int[100];
    private int frameTimer;
    private int animFrame;
    public String[] rankLabels;
    private Image winCountIco;
    private Image livesIcon;
    private Image potionIcon;
    private Image menuHighlight;
    private Image winCountIco10;
    private Sprite statsHintTr;
    private Image starBarImage;
    private Image hudFrameImage;
    private Image statsBarImage;
    private Image skillsBarImage;
    Sprite barBadge;
    private Image passivesBarImage;
    private int[] trailPixels;
    private int trailLen = 34;
    public Sprite dialogPanel;
    Message message;
    int messageTimer;
    private Image backToGameBtn;
    private Image bgPanelSpr2;
    Image panelImage;
    private Image imgSt;
    private Image tga;
    private Image iSt;
    private Image jt;
    private Image imgShopPanelBg;
    private Image jt1;
    private Sprite panelSprite;
    private Sprite eventMenu;
    private Sprite bottomDock;
    ScriptRunner scriptRunner;
    TextRenderer textRenderer;
    private Sprite currentMap;
    private Image iJt3;
    private Image refreshBtn;
    private Image iJt;
    private Image jt2;
    private Image jt3;
    private Image tga1;
    private Image imgQ;
    private short[] pauseMapBarTile;
    private int barLeft = 0;
    private int barRight = 0;
    private ImageCache iImage;
    private TextTable st;
    private int alphaMode;
    private boolean alphaDir;
    private boolean shaking;
    private int shakeTicks;
    private int trailStep;
    public Sprite[] barSprites = new Sprite[3];
    private Sprite selectPickTr;
    private int glowTimer;
    CharTable cs;
    boolean inputLocked;
    private int phase;
    private int phaseTimer;
    boolean fadingOut;
    char[] _sm;
    int captionX;
    int captionColor;
    int _sp;
    int _sn;
    private int captionTick;
    boolean _se;
    int closeAlpha;
    private short[] idMap;
    private char[][] menuText;
    private short[] coorx;
    private short[] coory;
    private int cellW;
    private int cellH;
    private short[] from;
    private short[] to;
    private byte[] fmapdata;
    private char[] mcMsgLabel;
    private char[] labelBg;
    private Image imgHi;
    private Image imgE2;
    private int mapw;
    private int maph;
    private Image imgMeter;
    private char[] shopText;
    private char[] keyCombo;
    private char[] tipText;
    private char[] statIcon1;
    private char[] statIcon2;
    private char[] statIcon3;
    private char[] statIcon4;
    private char[] statIcon5;
    private char[] sndSetTrName;
    private char[] start;
    private char[] eventStrengthLbl;
    private char[] eventPrevLbl;
    private char[] eventRankLbl;
    private char[] eventCharLbl;
    private char[] eventQtyLbl;
    private char[] eventTalentLbl;
    private char[] eventDisLbl;
    private char[] slotLocked;
    private char[] classNoItemMsg;
    private char[] continueLabel;
    private char[] priceItem;
    private char[] partyHeader;
    private char[] eventCountLbl;
    private char[] eventLeaveLbl;
    private char[] normalLabel;
    private char[] lockedLabel;
    private char[] registered;
    private char[] trialExpiredLbl;
    char[] rankWinMsgLbl;
    private int core_proc;
    private Image imgStar20;
    private Image drawBg2;
    private Image imgTreasureBar2;
    private Image lvlPanelBg;
    private Image imgTreasureBar;
    private Image imgPotion6;
    private Image imgBox4;
    private Image iPlayerMarker;
    private Image dtSt3;
    private Image imgEnd;
    public boolean isTrialMode;

    private void initAssets() {

        bgPanelSpr2 = iImage.getImage((short) 361);
        backToGameBtn = iImage.getImage((short) 414);
        panelImage = iImage.getImage((short) 415);

        panelSprite = new Sprite();
        cs.attachSprite((short) 75, panelSprite);
        panelSprite.posX = 225;
        panelSprite.posY = 313;
        panelSprite.resetAnimation();

        MusicPlayer.getInstance().skipTicks = 60;
        loadImages();

        st = TextTable.getInstance();

        shopText = st.getChars((short) 27);
        keyCombo = st.getChars((short) 28);
        tipText = st.getChars((short) 195);
        statIcon1 = st.getChars((short) 61);
        statIcon2 = st.getChars((short) 62);
        statIcon3 = st.getChars((short) 63);
        statIcon4 = st.getChars((short) 64);
        statIcon5 = st.getChars((short) 65);
        sndSetTrName = st.getChars((short) 68);
        start = GameState.title;

        eventStrengthLbl = st.getChars((short) 133);
        eventPrevLbl = st.getChars((short) 134);
        st.getChars((short) 135);
        eventRankLbl = st.getChars((short) 136);
        eventTalentLbl = st.getChars((short) 137);
        eventQtyLbl = st.getChars((short) 138);
        eventCharLbl = st.getChars((short) 139);
        st.getChars((short) 140);
        st.getChars((short) 141);
        eventDisLbl = st.getChars((short) 142);
        slotLocked = st.getChars((short) 56);
        st.getChars((short) 96);
        classNoItemMsg = st.getChars((short) 57);
        continueLabel = st.getChars((short) 52);
        priceItem = st.getChars((short) 157);
        partyHeader = st.getChars((short) 83);
        eventCountLbl = st.getChars((short) 135);
        normalLabel = st.getChars((short) 21);
        lockedLabel = st.getChars((short) 22);
        registered = st.getChars((short) 98);
        rankWinMsgLbl = st.getChars((short) 192);
        trialExpiredLbl = st.getChars((short) 97);
        eventLeaveLbl = st.getChars((short) 146);

        imgHi = iImage.getImage((short) 54);
        imgE2 = iImage.getImage((short) 53);
        mcMsgLabel = st.getChars((short) 74);
        labelBg = st.getChars((short) 158);
        // minimap: cell size, map nodes (id, position, name), then routes between nodes
        try {

            DataInputStream ditty = DrawUtil.openDataStream("/minimap");
            cellW = ditty.readByte();
            cellH = ditty.readByte();
            short mapsnbr = ditty.readShort();
            idMap = new short[mapsnbr];
            coorx = new short[mapsnbr];
            coory = new short[mapsnbr];
            menuText = new char[mapsnbr][];
            for (int i = 0; i < mapsnbr; i++) {
                idMap[i] = ditty.readShort();
                short x = ditty.readShort();
                short y = ditty.readShort();
                menuText[i] = ditty.readUTF().toCharArray();
                coorx[i] = x;
                coory[i] = y;
                if (mapw < x) {
                    mapw = x;
                }
                if (maph < y) {
                    maph = y;
                }
            }
            mapw += 20;
            maph += 20;
            short routes_nbr = ditty.readShort();
            from = new short[routes_nbr];
            to = new short[routes_nbr];
            fmapdata = new byte[routes_nbr];
            for (int i = 0; i < routes_nbr; i++) {
                from[i] = ditty.readShort();
                to[i] = ditty.readShort();
                fmapdata[i] = ditty.readByte();

            }
            try {
                ditty.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        imgMeter = iImage.getImage((short) 97);
        dialogPanel = new Sprite();

        cs.attachSprite((short) 116, dialogPanel);
        dialogPanel.restart();

        selectPickTr = new Sprite();
        cs.attachSprite((short) 39, selectPickTr);
        selectPickTr.restart();

        imgSt = iImage.getImage((short) 409);
        iSt = iImage.getImage((short) 410);
        jt = iImage.getImage((short) 411);
        imgShopPanelBg = iImage.getImage((short) 422);
        jt1 = iImage.getImage((short) 423);

        // translucent overlay the size of imgSt
        int[] tinycop = new int[imgSt.getWidth() * imgSt.getHeight()];
        for (int i = 0; i < tinycop.length; i++) {
            tinycop[i] = -1271449810;
        }
        tga = Image.createRGBImage(tinycop, imgSt.getWidth(), imgSt.getHeight(), true);

        statsHintTr = new Sprite();
        cs.attachSprite((short) 117, statsHintTr);
        statsHintTr.restart();

        menuHighlight = iImage.getImage((short) 90);
        winCountIco10 = iImage.getImage((short) 91);
        winCountIco = iImage.getImage((short) 400);
        livesIcon = iImage.getImage((short) 401);
        imgQ = iImage.getImage((short) 157);
        tga1 = iImage.getImage((short) 62);
        iJt = iImage.getImage((short) 65);
        jt2 = iImage.getImage((short) 64);
        jt3 = iImage.getImage((short) 63);
        iJt3 = iImage.getImage((short) 156);
        refreshBtn = iImage.getImage((short) 155);

        currentMap = new Sprite();
        cs.attachSprite((short) 38, currentMap);
        currentMap.restart();

        barBadge = new Sprite();
        cs.attachSprite((short) 115, barBadge);
        barBadge.sequenceId = 0;
        barBadge.restart();

        short sprite_index[] = new short[]{121, 120, 120};
        short image_location[] = new short[]{0, 0, 0};

        int len = barSprites.length;

        for (int i = 0; i < len; i++) {

            barSprites[i] = new Sprite();
            cs.attachSprite(sprite_index[i], barSprites[i]);
            barSprites[i].sequenceId = image_location[i];
            barSprites[i].restart();
        }
        try {
            iBg2 = iImage.loadBytes(227);
        } catch (Exception e) {
        }

    }

    public final void loadStage(int stage) {
        if (stage == 1) {
            for (short i = 119; i < 124; i++) {
                iImage.getImage(i);
            }
        }

        if (stage == 2) {
            for (short i = 124; i < 129; i++) {
                iImage.getImage(i);
            }
        }

        if (stage == 0) {
            eventMenu = new Sprite();
            cs.attachSprite((short) 35, eventMenu);
            eventMenu.restart();

            bottomDock = new Sprite();
            cs.attachSprite((short) 36, bottomDock);
            bottomDock.restart();
        }

    }

    private void applyChoice() {
        if (core_proc == 0) {
            eventMenu.releaseImages();
            bottomDock.releaseImages();
            eventMenu = null;
            bottomDock = null;
        } else if (core_proc == 1) {
            short OptionList[] = GameState.player.getSlotIds();

            GameState.player.slotImages[0] = iImage.getImage(OptionList[0]);
            for (short i = 119; i < 124; i++) {
                if (i != OptionList[0]) {
                    iImage.releaseImage(i);
                }
            }
        } else if (core_proc == 2) {

            short OptionList[] = GameState.player.getSlotIds();
            GameState.player.slotImages[1] = iImage.getImage(OptionList[1]);
            for (short i = 124; i < 129; i++) {
                if (i != OptionList[1]) {
                    iImage.releaseImage(i);
                }
            }

        }
    }

    public final void loadHudImages() {
        imgStar20 = iImage.getImage((short) 92);
        imgBox4 = iImage.getImage((short) 69);
        imgPotion6 = iImage.getImage((short) 70);
        imgTreasureBar2 = iImage.getImage((short) 71);
        imgTreasureBar = iImage.getImage((short) 72);
        drawBg2 = iImage.getImage((short) 73);
        lvlPanelBg = iImage.getImage((short) 74);
        iPlayerMarker = iImage.getImage((short) 42);
        dtSt3 = iImage.getImage((short) 78);
        imgEnd = iImage.getImage((short) 160);

    }

    public final void releaseHudImages() {
        iImage.releaseImage((short) 92);
        iImage.releaseImage((short) 69);
        iImage.releaseImage((short) 70);
        iImage.releaseImage((short) 71);
        iImage.releaseImage((short) 72);
        iImage.releaseImage((short) 73);
        iImage.releaseImage((short) 74);
        iImage.releaseImage((short) 42);
        iImage.releaseImage((short) 78);
        iImage.releaseImage((short) 160);

        imgStar20 = null;
        imgBox4 = null;
        imgPotion6 = null;
        imgTreasureBar2 = null;
        imgTreasureBar = null;
        drawBg2 = null;
        lvlPanelBg = null;
        iPlayerMarker = null;
        dtSt3 = null;
        imgEnd = null;

        isTrialMode = false;
    }

    private void drawMessage(Graphics g) {
        if (message == null) {
            return;
        }

        g.setColor(message.count);
        g.setFont(TextRenderer.font);

        int lineY = 0;
        int max = message.ranges.length;

        for (int i = 0; i < max; i += 2) {
            g.drawChars(message.chars, message.ranges[i], (message.ranges[i + 1]),
                    120, lineY + 160, 33);
            lineY += TextRenderer.font.getHeight();
        }

        g.setFont(TextRenderer.font);
        messageTimer++;
        if (messageTimer > 30) {
            message = null;
            messageTimer = 0;
        }

    }

    public final void setFade(boolean fm, int f) {
        alphaDir = fm;
        alphaMode = f;
    }

    private void shakeView(Graphics g) {

        if (!shaking) {
            return;
        }

        shakeTicks++;
        if ((shakeTicks & 1) == 0) {
            g.translate(0, 3);
        } else {
            g.translate(0, -3);
        }
    }

    private void drawGlow(Graphics g) {
        if (trailStep > trailLen) {
            return;
        }

        int pixels = trailPixels.length;
        // alpha rises during the first half of the trail, then falls
        for (int i = 0; i < pixels; i++) {
            trailPixels[i] &= 0x00ffffff;

            if (trailStep <= (trailLen >> 1)) {
                trailPixels[i] |= (trailStep * 15) << 24;
            } else {
                trailPixels[i] |= (510 - (trailStep * 15)) << 24;
            }
        }

        DrawUtil.drawPixels2(g, trailPixels, 120, 0, 0, 120, 160);
        DrawUtil.drawPixels2(g, trailPixels, 120, 0, 160, 120, 160);
        DrawUtil.drawPixels2(g, trailPixels, 120, 120, 0, 120, 160);
        DrawUtil.drawPixels2(g, trailPixels, 120, 120, 160, 120, 160);

    }

    private void drawCaption(Graphics g) {
        DrawUtil.fillScreen(g, captionX);
        g.setColor((captionColor));
        textRenderer.lineSpacing = (closeAlpha);

        drawText(g, _sm, 2, 0);

        textRenderer.release();

        if (_se) {
            closeAlpha -= 25;
            if (closeAlpha < 0) {
                _se = false;
                closeAlpha = 255;
                fadingOut = false;

                scriptRunner.onCallback(0, null);

            }

        } else {
            panelSprite.draw(g, panelSprite.posX - 120, 0);
            panelSprite.update();
        }
    }


    private void drawText(Graphics g, char[] str, int TICKPERCHAR, int targetX) {
        int boxWidth = 16;
        int textWidth = (0);
        int i = _sp;
        int length = str.length;

        // measure the height of the wrapped text: '&' breaks a line, '$' ends the text
        for (; i < length; i++) {
            char c = str[i];

            if (c == '&') {
                boxWidth += 16;

            } else if (c == '$') {
                break;

            } else {
                int w = TextRenderer.charWidth(c);
                if (textWidth + w > 200) {
                    boxWidth += 16;
                    textWidth = w;
                } else {
                    textWidth += w;
                }
            }

        }

        textRenderer.drawFormattedText(g, str, _sp, _sn,
                320, (320 - boxWidth >> 1) - targetX,
                captionColor, 0x00ff0000, 0, 0);

        captionTick++;

        if (captionTick < TICKPERCHAR) {
            return;
        }

        captionTick = 0;

        // reveal one more character, skipping line breaks
        int idx = this._sp + this._sn;

        if (idx >= str.length - 1) {
            return;
        }

        int c = str[idx];

        if (c == '$') {
            return;
        }

        idx += 1;
        c = str[idx];
        while (c == '&') {
            idx += 1;
            if (idx >= str.length) {
                break;
            }
            c = str[idx];
        }

        _sn = idx - _sp;

    }

    public final void resetPhase() {
        releaseImages();

        inputLocked = true;
        phase = 0;
        phaseTimer = 0;
    }

    public final void endPhase() {
        loadImages();
        phase = 2;
    }

    public final void startPhaseTimer() {
        releaseImages();

        inputLocked = true;
        phase = 1;
        phaseTimer = 40;
    }

    public final void unlockInput() {
        loadImages();

        inputLocked = false;
    }
}
