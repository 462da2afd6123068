/*
 * Runs the game's main menu as a screen. startLoading pushes a title screen and sets needsLoad.
 * After that, each update call performs one load step (images, labels, network name, gallery data,
 * sprites, save), and the last step pops that title screen. Once loaded, render draws either the
 * menu (a tab strip between two arrow buttons, drifting sprite particles, an optional growing
 * panel and the dialog box) or, when inGallery is set, a rotating gallery of thumbnails read from
 * an encrypted resource. keyPressed changes menuState, panelOpen and inGallery, which render reads
 * on the next frame, and starts a new or saved game by handing control to GameState.hud.
 */
package com.fs.arpg;

import unnamed.ScreenManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Listener so the screen can be set as its DialogBox's callback; onStart and onStop
 * both act on the dialog's pendingAction.
 */
public final class MenuScreen extends BaseScreen implements Listener {
    /**
     * Set by the left/right menu keys and cleared by the next render after it nudges that arrow
     * button 2 pixels outward, giving one frame of press feedback.
     */
    private boolean shiftLeft;
    private boolean shiftRight;
    /**
     * Current menu tab: 0 to 5, or 10 for the link panel. Without network the right key cycles
     * 0..5 and wraps; with network the right-key order is 0,1,2,3,4,10,5,0 and the left key walks
     * the same ring backwards. It also picks the tab frame render draws and the action the select
     * key takes.
     */
    private int menuState;
    /**
     * Gallery index into thumbnails, titles and links; render also advances it each time
     * progressWidth fills, wrapping to 0.
     */
    private int selected;
    private boolean inGallery;
    /**
     * True only when loadResources parsed at least one gallery entry and its image table; gates
     * entering the gallery and drawing the background image.
     */
    private boolean hasData;
    private Image[] thumbnails;
    private Image background;
    private Image arrowImage;
    private Image indicatorStrip;
    private Image selectorImage;
    private String[] titles;
    private String[] links;
    /**
     * Soft-key labels fetched from the text table (ids 27 and 28) in load step 1.
     */
    private char[] leftLabel;
    private char[] rightLabel;
    /**
     * Whether a panel for the current menuState is open; while set, keys go to the panel instead
     * of moving between tabs.
     */
    private boolean panelOpen;
    private Image bottomBanner;
    private Image buttonImage;
    private Image softKeyImage;
    private int softKeyWidth;
    private Image tabImage;
    private int tabFrameHeight;
    private TextRenderer textRenderer;
    /**
     * Current panel height in pixels. It is reset to 10 on select, then grows by 30 per frame and
     * is clamped at 200 (10, 40, ..., 190, then 200 on the seventh frame). Panel contents appear
     * only once it reaches 200.
     */
    private int panelHeight = 10;
    private MusicPlayer musicPlayer;
    /**
     * Vertical scroll of the message text, kept between 0 and textHeight - 32 by handleScrollKey;
     * textHeight is the height returned by the last drawWrappedText call in drawMessage.
     */
    private int scrollOffset;
    private int textHeight;
    /**
     * needsLoad makes update run the staged loader instead of the dialog; loadStep selects the
     * stage and counts up to 4.
     */
    private boolean needsLoad = true;
    private int loadStep = 0;
    /**
     * Four Sprite templates indexed by particle type; the parallel int arrays below describe ten
     * particles, each drawn with the template chosen by its spriteType.
     */
    private Sprite[] sprites;
    private int[] spriteFrame;
    private int[] spriteFrameLimit;
    private int[] spriteDx;
    private int[] spriteDy;
    private int[] spriteX;
    private int[] spriteY;
    /**
     * Horizontal jitter per particle type, with one row per type, so its length (4) is the number
     * of types. Each row sums to 0 (2+1+0+0-1-2), so the randomly picked offset adds no net drift
     * beyond spriteDx.
     */
    private final int[][] wavePattern = {
        {2, 1, 0, 0, -1, -2},
        {2, 1, 0, 0, -1, -2},
        {2, 1, 0, 0, -1, -2},
        {2, 1, 0, 0, -1, -2},
    };
    private int[] spriteType;
    private int[] waveIndex;
    private int[] frameCounter;
    private DialogBox dialog;
    /**
     * Result of screenManager.isEnabled in load step 2; it switches the tab strip to seven frames
     * and changes the tab order and the link-panel keys.
     */
    private boolean hasNetwork = false;
    /**
     * Fixed question text with the account name inserted; built in load step 2 and shown in the
     * menuState 10 panel.
     */
    private char[] messageText = null;
    private String accountName = null;
    /**
     * Outlined account-name image drawn in place of the tab strip when menuState is 10; it stays
     * null unless there is network and a usable name.
     */
    private Image nameBanner = null;
    /**
     * Width of the gallery progress fill. It grows by 4 per frame, and reaching 178 advances to
     * the next item, so each item shows for 45 frames (44 * 4 = 176 is still below 178).
     */
    private int progressWidth;
    /**
     * Set to 2 by the gallery left/right keys; render moves the matching arrow 2 pixels outward
     * for one frame and then clears both.
     */
    private int prevShift = 0;
    private int nextShift = 0;

    /**
     * Starts visible and sets this screen as the dialog's callback, so the dialog can call back
     * into it.
     */
    public MenuScreen() {
        this.visible = true;
        this.dialog = new DialogBox();
        this.dialog.callback = this;
    }

    /**
     * Pushes a title screen to show while loading and arms the staged loader; update pops that
     * screen after the final load step.
     */
    public final void startLoading() {
        TitleScreen title = new TitleScreen();
        title.startRepaints();
        GameCanvas.pushScreen(title);
        this.needsLoad = true;
    }

    /**
     * Finishes the new-game confirmation: clears the save, frees menu resources and hands control
     * to a fresh game screen. Other pending actions are ignored here.
     */
    public final void onStart() {
        // 120 marks the "start a new game over the existing save" confirmation
        if (this.dialog.pendingAction == 120) {
            panelOpen = false;
            // Overwrites the stored save with zero bytes before the new game starts.
            GameState.writeSave(new byte[0]);
            releaseResources();
            MissionManager.getInstance().resetAll();
            MusicPlayer.getInstance().stop();
            GameCanvas.popScreen();
            // GameState.hud is read only after releaseResources has replaced it with a new
            // GameScreen, so that new screen is the one pushed and told to return to title.
            GameScreen gameScreen = GameState.hud;
            GameCanvas.pushScreen(GameState.hud);
            gameScreen.returnToTitle();
            return;
        }
    }

    public final ScriptRunner getOwner() {
        return null;
    }

    /**
     * Creates a new GameState.hud, releases cache entries by id, and drops this screen's
     * references to gallery and banner images so they can be collected.
     */
    private void releaseResources() {
        ImageCache imageCache = ImageCache.getInstance();
        GameState.hud = new GameScreen();
        imageCache.release((short) 415);
        imageCache.release((short) 417);
        imageCache.release((short) 76);
        imageCache.release((short) 418);
        imageCache.release((short) 416);
        imageCache.release((short) 110);
        imageCache.release((short) 27);
        imageCache.release((short) 28);
        this.background = null;
        this.arrowImage = null;
        this.indicatorStrip = null;
        this.selectorImage = null;
        this.thumbnails = null;
        this.nameBanner = null;
    }

    /**
     * Builds the particle system: four Sprite templates are registered under id 122 and restarted,
     * then ten particles are created. Each particle is first respawned, which picks its type,
     * speed and frame. It is then scattered over the screen (x from randomRange(0, 240), y from
     * randomRange(100, 320)), so the first frame is not bunched at the bottom-left spawn area.
     */
    private void initSprites() {
        this.textRenderer = TextRenderer.getInstance();
        this.musicPlayer = MusicPlayer.getInstance();
        this.sprites = new Sprite[4];
        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i] = new Sprite();
            ObjectRegistry.getInstance().register((short) 122, this.sprites[i]);
            this.sprites[i].restart();
        }
        this.spriteX = new int[10];
        this.spriteY = new int[10];
        this.spriteDx = new int[10];
        this.spriteDy = new int[10];
        this.spriteType = new int[10];
        this.waveIndex = new int[10];
        this.frameCounter = new int[10];
        this.spriteFrame = new int[10];
        this.spriteFrameLimit = new int[10];
        int i = 0;
        while (i < 10) {
            respawnSprite(i);
            this.spriteX[i] = GameState.randomRange(0, 240);
            this.spriteY[i] = GameState.randomRange(100, 320);
            i++;
        }
    }

    /**
     * Besides drawing, this advances animation state (gallery progress, particle positions and
     * frames, panel growth), so animation speed follows the render rate.
     */
    public final void render(Graphics graphics) {
        if (this.inGallery) {
            // The selector image holds two stacked frames of height selH: the top one marks the
            // selected item and the bottom one the others.
            int selW = this.selectorImage.getWidth();
            int selH = this.selectorImage.getHeight() >> 1;
            // left is the x of the centred thumbnail's left edge, and step spreads the selector
            // marks evenly across its width. Example: a thumbnail 200 wide, a selector 20 wide and
            // 4 items give step (200 - 20) / 3 = 60. The marks then sit at left, left+60, left+120
            // and left+180, the last ending at the thumbnail's right edge.
            int left = 120 - (this.thumbnails[this.selected].getWidth() >> 1);
            int step = (this.thumbnails[this.selected].getWidth() - selW) / (this.thumbnails.length - 1);
            // indicatorStrip holds one cell per gallery item side by side, each dotW wide.
            int dotW = this.indicatorStrip.getWidth() / this.thumbnails.length;
            int dotH = this.indicatorStrip.getHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            int y = 20;
            graphics.drawImage(this.thumbnails[this.selected], 120, 20, Graphics.HCENTER | Graphics.TOP);
            int textY = y + this.thumbnails[this.selected].getHeight() + 10;
            graphics.setColor(0xFFFFFF);
            // The text width 240 - 2*left equals the thumbnail width, so the title wraps within
            // the thumbnail's columns.
            this.textRenderer.drawWrappedText(graphics, this.titles[this.selected].toCharArray(), left, textY, 240 - (left << 1));
            // Draws the left arrow at x 10 and a second copy through drawAligned with flag 2 at x
            // 230; the shifts move them outward for the frame after a key press and are then
            // cleared.
            graphics.drawImage(this.arrowImage, 10 - this.prevShift, 214, 0);
            DrawUtil.drawAligned(graphics, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, 230 + this.nextShift, 214, 24);
            this.nextShift = 0;
            this.prevShift = 0;
            // Progress bar: a 182-pixel frame with the fill inset by 2 pixels; the fill grows by 4
            // pixels per frame.
            graphics.setColor(14423575);
            graphics.drawRect(29, 263, 182, 13);
            graphics.setColor(10921638);
            graphics.fillRect(31, 265, this.progressWidth, 9);
            this.progressWidth += 4;
            if (this.progressWidth >= 178) {
                this.progressWidth = 0;
                this.selected++;
                if (this.selected >= this.thumbnails.length) {
                    this.selected = 0;
                }
            }
            int count = this.thumbnails.length;
            for (int i = 0; i < count; i++) {
                // Each item's strip cell sits 6 pixels right of its selector mark.
                DrawUtil.drawClipped(graphics, this.indicatorStrip, left + 6 + (step * i), 216, i * dotW, 0, dotW, dotH);
                if (this.selected == i) {
                    DrawUtil.drawClipped(graphics, this.selectorImage, left + (step * i), 212, 0, 0, selW, selH);
                } else {
                    DrawUtil.drawClipped(graphics, this.selectorImage, left + (step * i), 212, 0, selH, selW, selH);
                }
            }
            graphics.setColor(0xFFFFFF);
            // Fixed labels in the bottom corners, right- and left-aligned to the screen edges.
            this.textRenderer.drawAlignedString(graphics, "R\u1eddi kh\u1ecfi", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
            this.textRenderer.drawAlignedString(graphics, "Mi\u1ec5n ph\u00ed download", 0, 320, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            graphics.drawImage(this.bottomBanner, 0, 320, Graphics.LEFT | Graphics.BOTTOM);
            // x centres the tab strip; the left button sits its width plus 12 pixels left of it,
            // and the right button mirrors it. Example: a tab 100 wide and a button 20 wide give x
            // 70, the left button at 38 and the right button at 240 - 38 - 20 + 1 = 183.
            int x = (240 - this.tabImage.getWidth()) >> 1;
            int buttonWidth = this.buttonImage.getWidth() + 12;
            int leftButtonX = x - buttonWidth;
            int rightButtonX = 240 - leftButtonX - this.buttonImage.getWidth() + 1;

            if (this.shiftLeft) {
                leftButtonX = leftButtonX - 2;
                this.shiftLeft = false;
            }

            DrawUtil.drawAligned(graphics, this.buttonImage, 0, 0, this.buttonImage.getWidth(), this.buttonImage.getHeight(), 2, leftButtonX, 294, 0);

            if (this.shiftRight) {
                rightButtonX = rightButtonX + 2;
                this.shiftRight = false;
            }

            graphics.drawImage(this.buttonImage, rightButtonX, 294, 0);

            if (this.hasData) {
                // background is drawn only when gallery data loaded, since it comes from the same
                // resource.
                graphics.drawImage(this.background, 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
            }

            // Tab strip frame: menuState 10 uses frame 5, and with network menuState 5 uses frame
            // 6 of the seven-frame strip; otherwise the frame equals menuState. When the name
            // banner exists and menuState is 10, the banner replaces the strip.
            if (this.nameBanner == null || this.menuState != 10) {
                int tabState = this.menuState;
                if (this.menuState == 10) {
                    tabState = 5;
                } else if (this.hasNetwork && this.menuState == 5) {
                    tabState = 6;
                }

                DrawUtil.drawClipped(graphics, this.tabImage, x, 296, 0,
                        this.tabFrameHeight * tabState, this.tabImage.getWidth(),
                        this.tabFrameHeight);
            } else {
                graphics.drawImage(this.nameBanner, (240 - this.nameBanner.getWidth()) >> 1, 297, 0);
            }

            // For each of the ten particles: it is drawn only while its frame is below the
            // template's lastFrame and respawned once it leaves the 240x320 area. It is then moved
            // right by spriteDx plus a jitter and up by spriteDy.
            for (int i = 0; i < 10; i++) {
                if (this.spriteFrame[i] < this.sprites[this.spriteType[i]].lastFrame) {
                    this.sprites[this.spriteType[i]].frameSet.draw(graphics, 0,
                            this.spriteFrame[i], this.spriteX[i], this.spriteY[i],
                            this.sprites[this.spriteType[i]]);
                }

                if (this.spriteY[i] < 0 || this.spriteX[i] < 0
                        || this.spriteY[i] > 320 || this.spriteX[i] > 240) {
                    respawnSprite(i);
                }

                this.spriteX[i] = this.spriteX[i]
                        + this.spriteDx[i]
                        + this.wavePattern[this.spriteType[i]][this.waveIndex[i]];
                this.spriteY[i] = this.spriteY[i] - this.spriteDy[i];

                // Every third frame a new jitter column is picked for the particle.
                this.frameCounter[i]++;
                if (this.frameCounter[i] >= 3) {
                    this.waveIndex[i] = GameState.randomRange(
                            0, this.wavePattern[this.spriteType[i]].length - 1);
                    this.frameCounter[i] = 0;
                }

                // Animation frames advance on even frame ticks only, so at half the render rate.
                if ((GameCanvas.frameTicks & 1) == 0) {
                    this.spriteFrame[i]++;
                }

                // Frames from lastFrame up to lastFrame + spriteFrameLimit are not drawn, giving a
                // hidden pause of spriteFrameLimit + 1 steps (3 to 6) before the animation
                // restarts at 0.
                if (this.spriteFrame[i] > this.sprites[this.spriteType[i]].lastFrame
                        + this.spriteFrameLimit[i]) {
                    this.spriteFrame[i] = 0;
                }
            }

            // Panel content by menuState: 2 is the volume control, 3 and 4 show GameState.title
            // and GameState.subtitle, and 10 shows messageText with the link soft keys. Each one
            // grows the panel before drawing its content.
            if (this.panelOpen) {
                switch (this.menuState) {
                    case 2:
                        drawPanel(graphics);

                        if (this.panelHeight < 200) {
                            this.panelHeight += 30;
                            if (this.panelHeight >= 200) {
                                this.panelHeight = 200;
                            }
                        } else {
                            // The volume panel draws its controls, with only the right soft key,
                            // once it is fully open.
                            this.dialog.drawVolume(graphics, 0, 0, 4208452);
                            drawSoftKeys(graphics, null, this.rightLabel);
                        }
                        break;
                    case 3:
                        drawMessage(graphics, GameState.title);
                        break;
                    case 4:
                        drawMessage(graphics, GameState.subtitle);
                        break;
                    case 10:
                        drawPanel(graphics);

                        if (this.panelHeight < 200) {
                            this.panelHeight += 30;
                            if (this.panelHeight >= 200) {
                                this.panelHeight = 200;
                            }
                        } else {
                            graphics.setColor(0);
                            TextRenderer.drawSystemText(graphics, this.messageText, 20, 70, 196);

                            if (this.hasNetwork) {
                                drawSoftKeys(graphics, this.leftLabel, this.rightLabel);
                            } else {
                                // Without network the right soft key shows a fixed label instead
                                // of rightLabel; in keyPressed that key then stops the canvas
                                // rather than closing the panel.
                                drawSoftKeys(graphics, this.leftLabel, "H\u1ee7y b\u1ecf".toCharArray());
                            }
                        }
                        break;
                }
            }

            // The dialog is drawn last so it sits above the menu and any panel.
            if (this.dialog.isActive()) {
                this.dialog.render(graphics);
            }
        }
    }

    private void drawPanel(Graphics graphics) {
        // Shift binds more loosely than minus, so this is (318 - panelHeight) >> 1, the top y that
        // centres the panel vertically; at height 200 it is 59.
        int centerY = 318 - this.panelHeight >> 1;

        // Three one-pixel outline rectangles in different colours, then a filled interior inset by
        // 3 pixels.
        graphics.setColor(0);
        graphics.drawRect(0, centerY, 240, this.panelHeight);
        graphics.setColor(9395514);
        graphics.drawRect(1, centerY + 1, 238, this.panelHeight - 2);
        graphics.setColor(2103569);
        graphics.drawRect(2, centerY + 2, 236, this.panelHeight - 4);
        graphics.setColor(11261628);
        graphics.fillRect(3, centerY + 3, 235, this.panelHeight - 5);

        Image avatarImage = GameState.hud.bottomCornerImage;
        int avatarHeight = avatarImage.getHeight();

        if (this.panelHeight < avatarHeight << 1) {
            return;
        }
    }

    /**
     * Draws each soft key whose label is non-null: the left one at x 7 and the right one mirrored
     * 7 pixels from the right edge. Each label is inset 6 pixels and sits 5 pixels below the
     * button top.
     */
    private void drawSoftKeys(Graphics graphics, char[] leftLabel, char[] rightLabel) {
        if (leftLabel != null) {
            DrawUtil.drawClipped(graphics, this.softKeyImage, 7, 235, 0, 0,
                    this.softKeyWidth, this.softKeyImage.getHeight());
            TextRenderer.getInstance().drawShadowedText(graphics, leftLabel, 13, 240, 15919813, 0);
        }

        if (rightLabel != null) {
            DrawUtil.drawClipped(graphics, this.softKeyImage,
                    240 - this.softKeyWidth - 7, 235, 0, 0,
                    this.softKeyWidth, this.softKeyImage.getHeight());
            TextRenderer.getInstance().drawShadowedText(graphics, rightLabel,
                    240 - this.softKeyWidth - 7 + 6, 240, 15919813, 0);
        }
    }

    /**
     * While loading, this runs one load step per call and returns, so loading spreads over several
     * frames behind the title screen; afterwards it only forwards updates to an active dialog.
     */
    public final void update() {
        if (this.needsLoad) {
            TitleScreen.running = false;

            switch (this.loadStep) {
                // Step 0 has no break, so the first call stops music, initialises the game and
                // also runs the step 1 image loading.
                case 0:
                    MusicPlayer.getInstance().stop();
                    GameCanvas.initGame();
                case 1:
                    GameState.player = null;
                    if (GameState.map != null) {
                        GameState.map.unload();
                    }

                    ImageCache imageCache = ImageCache.getInstance();

                    // A fresh GameScreen becomes GameState.hud here because drawPanel reads its
                    // bottomCornerImage.
                    GameState.hud = new GameScreen();
                    GameState.hud.bottomCornerImage = imageCache.loadImage((short) 415);
                    this.buttonImage = imageCache.loadImage((short) 417);
                    this.softKeyImage = imageCache.loadImage((short) 76);
                    this.softKeyWidth = this.softKeyImage.getWidth();
                    this.tabImage = imageCache.loadImage((short) 418);
                    // The tab image is a vertical strip of six equal frames; step 2 re-divides it
                    // into seven when network is enabled.
                    this.tabFrameHeight = this.tabImage.getHeight() / 6;
                    imageCache.loadImage((short) 425);
                    this.bottomBanner = imageCache.loadImage((short) 416);
                    TextRenderer.getInstance().loadThumbImage();
                    TextTable.getInstance().getChars((short) 110);
                    this.leftLabel = TextTable.getInstance().getChars((short) 27);
                    this.rightLabel = TextTable.getInstance().getChars((short) 28);
                    break;
                case 2:
                    // The account name defaults to the player's name; with network it is replaced
                    // by the screen manager's default address.
                    this.accountName = GameState.playerName;
                    this.hasNetwork = GameState.screenManager.isEnabled();

                    if (this.hasNetwork) {
                        this.tabFrameHeight = this.tabImage.getHeight() / 7;
                        this.accountName = ScreenManager.getDefaultAddress();
                    }

                    StringBuffer sb = new StringBuffer();
                    sb.append("B\u1ea1n c\u00f3 \u0111\u0103ng k\u00fd kh\u00f4ng \u201c");
                    sb.append(this.accountName);
                    sb.append("\u201d? T\u1ef1 \u0111\u1ed9ng k\u1ebft n\u1ed1i internet, ");
                    sb.append("Tr\u00ecnh t\u1ef1 tho\u00e1t, ");
                    sb.append("B\u1ea1n c\u00f3 x\u00e1c \u0111\u1ecbnh kh\u00f4ng?");
                    this.messageText = sb.toString().toCharArray();

                    // The banner is built only with network and a name that is neither null, empty
                    // nor the fixed placeholder text.
                    if (this.hasNetwork && this.accountName != null && !this.accountName.equals("QQ trong tr\u00f2 ch\u01a1i") && !this.accountName.equals("")) {
                        // Render the account name with an outline, then make the fill colour transparent
                        char[] accountChars = this.accountName.toCharArray();
                        // Each character advances by its width plus 5 pixels, so the width is the
                        // text width plus 5 per character; the height adds 4 for the 2-pixel
                        // outline above and below.
                        int innerWidth = TextRenderer.font.charsWidth(accountChars, 0, accountChars.length) + (accountChars.length * 5);
                        int bannerHeight = TextRenderer.font.getHeight() + 4;
                        int drawX = 2;
                        // Sixteen offsets at distance 2 (including ±1 steps along that ring) draw
                        // the outer outline, and eight offsets at distance 1 draw the inner black
                        // one. Drawing starts at (2, 2) so the -2 offsets stay inside the image.
                        int[] edgeDx = {-2, -2, 2, 2, 0, 0, 2, -2, 2, -2, 2, -2, 1, -1, 1, -1};
                        int[] edgeDy = {-2, 2, -2, 2, -2, 2, 0, 0, -1, -1, 1, 1, -2, -2, 2, 2};
                        int[] centerDx = {-1, -1, 1, 1, 0, 0, 1, -1};
                        int[] centerDy = {-1, 1, -1, 1, -1, 1, 0, 0};

                        this.nameBanner = Image.createImage(innerWidth, bannerHeight);
                        Graphics bannerGraphics = this.nameBanner.getGraphics();
                        bannerGraphics.setFont(TextRenderer.font);
                        // Fills the image with 0x00FFFF first; that colour is the key made
                        // transparent below, so it must not appear in the outline or text colours.
                        bannerGraphics.setColor(65535);
                        bannerGraphics.fillRect(0, 0, innerWidth, bannerHeight);

                        for (int i = 0; i < accountChars.length; i++) {
                            bannerGraphics.setColor(5764603);

                            for (int j = 0; j < edgeDx.length; j++) {
                                bannerGraphics.drawChar(accountChars[i], drawX + edgeDx[j], 2 + edgeDy[j], 0);
                            }

                            bannerGraphics.setColor(0);

                            for (int j = 0; j < centerDx.length; j++) {
                                bannerGraphics.drawChar(accountChars[i], drawX + centerDx[j], 2 + centerDy[j], 0);
                            }

                            bannerGraphics.setColor(16767894);
                            bannerGraphics.drawChar(accountChars[i], drawX, 2, 0);
                            drawX += TextRenderer.font.charWidth(accountChars[i]) + 5;
                        }

                        // Reads the pixels back and zeroes every one whose RGB (alpha masked off)
                        // equals the key, which makes it fully transparent in the image created
                        // with alpha processing on.
                        int[] pixels = new int[innerWidth * bannerHeight];
                        this.nameBanner.getRGB(pixels, 0, innerWidth, 0, 0, innerWidth, bannerHeight);

                        for (int i = 0; i < pixels.length; i++) {
                            if ((pixels[i] & 16777215) == 65535) {
                                pixels[i] = 0;
                            }
                        }

                        this.nameBanner = Image.createRGBImage(pixels, innerWidth, bannerHeight, true);
                    }

                    // initSprites also fetches the textRenderer and musicPlayer fields that render
                    // and keyPressed use.
                    loadResources();
                    initSprites();
                    break;

                case 3:
                    // Step 3 loads the save; the final call (loadStep 4) matches no case and falls
                    // through to the finish below.
                    GameState.loadSave();
                    break;
            }

            // Each of loadStep 0 to 3 ends here after incrementing, so finishing takes five calls
            // in all.
            if (this.loadStep < 4) {
                this.loadStep++;
                return;
            }

            // With a non-empty save the menu opens on tab 1 instead of 0.
            if (GameState.saveData != null && GameState.saveData.length > 0) {
                this.menuState = 1;
            }

            this.needsLoad = false;
            MusicPlayer.getInstance().setTrack("main.mid");
            // Pops the title screen pushed by startLoading.
            GameCanvas.popScreen();
        } else {
            if (this.dialog.isActive()) {
                this.dialog.update();
            }
        }
    }

    /**
     * Shared by menuState 3 and 4. While the panel is still growing it only grows it; then it
     * draws the text scrolled inside a 196x160 clip box at (20, 70), with a scroll bar and the
     * right soft key. A null text shows just the soft key.
     */
    private void drawMessage(Graphics graphics, char[] text) {
        drawPanel(graphics);

        if (this.panelHeight < 200) {
            this.panelHeight += 30;
            if (this.panelHeight >= 200) {
                this.panelHeight = 200;
            }
            return;
        }

        if (text == null) {
            drawSoftKeys(graphics, null, this.rightLabel);
            return;
        }

        graphics.setClip(20, 70, 196, 160);
        graphics.setColor(0);
        // The returned wrapped-text height is kept for handleScrollKey's limits.
        this.textHeight = this.textRenderer.drawWrappedText(graphics, text, 20, 70 - this.scrollOffset, 196);
        // The clip is restored to the full screen before the scroll bar and soft keys are drawn
        // outside the box.
        graphics.setClip(0, 0, 240, 320);
        this.textRenderer.drawScrollBar(graphics, 226, 70, 160, this.scrollOffset, this.textHeight - 32);
        drawSoftKeys(graphics, null, this.rightLabel);
    }

    /**
     * Routes keys in priority order: an active dialog, then the open panel for menuState, then the
     * menu tabs, and finally the gallery when inGallery is set.
     */
    public final void keyPressed(int keyCode) {
        if (this.dialog.isActive()) {
            this.dialog.handleKey(keyCode);
        } else {
            if (!this.inGallery) {
                if (panelOpen) {
                    if (this.dialog.isActive()) {
                        this.dialog.handleKey(keyCode);
                        return;
                    }

                    // Panel keys by menuState: 2 adjusts volume, 3 and 4 scroll the text, and 10
                    // closes the panel or opens the link.
                    switch (this.menuState) {
                        case 2:
                            switch (keyCode) {
                                case -7:
                                    panelOpen = false;
                                    break;
                                case -4:
                                case Canvas.KEY_NUM6:
                                    musicPlayer.volumeUp();
                                    break;
                                case -3:
                                case Canvas.KEY_NUM4:
                                    musicPlayer.volumeDown();
                                    break;
                            }
                            break;
                        case 3:
                        case 4:
                            handleScrollKey(keyCode);
                            break;
                        case 10:
                            switch (keyCode) {
                                case -7:
                                    // With network the right key only closes the panel; without
                                    // it, the right key stops the canvas loop.
                                    if (this.hasNetwork) {
                                        panelOpen = false;
                                    } else {
                                        GameState.canvas.running = false;
                                    }
                                    break;
                                case -6:
                                    // In both branches the canvas loop is stopped before the
                                    // platform request; any exception from the request is
                                    // swallowed.
                                    try {
                                        if (this.hasNetwork) {
                                            GameState.canvas.running = false;
                                            GameState.midlet.platformRequest(ScreenManager.getDefaultText());
                                        } else {
                                            GameState.canvas.running = false;
                                            GameState.midlet.platformRequest(GameState.linkUrl);
                                        }
                                        return;
                                    } catch (Exception ex) {
                                        return;
                                    }
                            }
                            break;
                    }
                    // Returning here keeps panel keys from also moving menu tabs.
                    return;
                }

                switch (keyCode) {
                    case -7:
                        // The gallery opens only when its data loaded, and it starts at item 0.
                        if (!this.hasData) {
                            return;
                        }
                        this.inGallery = true;
                        this.selected = 0;
                        break;
                    case -5:
                    case '5':
                        // Resets the panel to its starting height so any panel opened below grows
                        // from 10 again.
                        this.panelHeight = 10;

                        switch (this.menuState) {
                            case 0:
                                // Tab 0 starts a new game. With an existing save it asks for
                                // confirmation through the dialog with pendingAction 120, finished
                                // in onStart. Without one it runs the same hand-off directly,
                                // minus clearing the save.
                                if (GameState.hasSave()) {
                                    panelOpen = true;
                                    this.dialog.showOptions("B\u1eaft \u0111\u1ea7u ch\u01a1i m\u1edbi s\u1ed1 li\u1ec7u s\u1ebd ghi \u0111\u00e8 l\u00ean s\u1ed1 li\u1ec7u hi\u1ec7n c\u00f3. B\u1ea1n c\u00f3 kh\u1edfi \u0111\u1ed9ng l\u1ea1i kh\u00f4ng?".toCharArray());
                                    this.dialog.pendingAction = 120;
                                } else {
                                    releaseResources();
                                    MissionManager.getInstance().resetAll();
                                    MusicPlayer.getInstance().stop();
                                    GameCanvas.popScreen();
                                    GameScreen gameScreen = GameState.hud;
                                    GameCanvas.pushScreen(GameState.hud);
                                    gameScreen.returnToTitle();
                                }
                                break;
                            case 1:
                                // Tab 1 continues from the save and shows a message when there is
                                // none. Otherwise it builds a new GameScreen, makes it
                                // GameState.hud and restarts it after music is stopped and
                                // disposed.
                                if (!GameState.hasSave()) {
                                    this.dialog.show("Kh\u00f4ng c\u00f3 l\u01b0u tr\u1eef".toCharArray());
                                    return;
                                }

                                releaseResources();
                                GameCanvas.popScreen();
                                GameScreen gameScreen = new GameScreen();
                                MusicPlayer.getInstance().stop();
                                MusicPlayer.getInstance().dispose();
                                GameCanvas.pushScreen(gameScreen);
                                // Assigned after releaseResources, which also replaced
                                // GameState.hud, so this screen is the one left in place.
                                GameState.hud = gameScreen;
                                gameScreen.restartGame();
                                break;
                            case 2:
                            case 3:
                            case 4:
                                panelOpen = true;
                                break;
                            case 5:
                                // Tab 5 stops the canvas when no link is configured (null or the
                                // literal text "null"); otherwise it switches to tab 10 and falls
                                // through into that case.
                                if (GameState.linkUrl == null || GameState.linkUrl.equals("null")) {
                                    GameState.canvas.running = false;
                                    return;
                                }

                                this.menuState = 10;
                                panelOpen = true;
                            case 10:
                                this.menuState = 10;
                                panelOpen = true;
                                break;
                        }
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        // Left key: decrements, then remaps. With network, 4 goes to 10 and 10
                        // (via 9) goes to 4; below 0 wraps to 5.
                        this.menuState--;

                        if (this.hasNetwork && this.menuState == 4) {
                            this.menuState = 10;
                        } else if (this.hasNetwork && this.menuState == 9) {
                            this.menuState = 4;
                        } else if (this.menuState < 0) {
                            this.menuState = 5;
                        }

                        this.shiftLeft = true;
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // Right key: with network, 4 goes to 10 and 10 (via 11) goes to 5; any
                        // value reaching 6 wraps to 0.
                        this.menuState++;

                        if (this.hasNetwork && this.menuState == 5) {
                            this.menuState = 10;
                        } else if (this.hasNetwork && this.menuState == 11) {
                            this.menuState = 5;
                        } else if (this.hasNetwork && this.menuState > 6) {
                            this.menuState = 0;
                        } else if (this.menuState >= 6) {
                            this.menuState = 0;
                        }

                        this.shiftRight = true;
                        break;
                }
                return;
            }

            // Gallery keys: the right soft key leaves the gallery, and select opens the current
            // item's link with errors ignored. Left and right step with wrap-around, reset the
            // progress bar and nudge the matching arrow.
            switch (keyCode) {
                case -7:
                    this.inGallery = false;
                    break;
                case -6:
                case -5:
                case '5':
                    try {
                        GameState.midlet.platformRequest(this.links[this.selected]);
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                case -4:
                case '6':
                    if (this.selected < this.thumbnails.length - 1) {
                        this.selected++;
                    } else {
                        this.selected = 0;
                    }

                    this.progressWidth = 0;
                    this.nextShift = 2;
                    break;
                case -3:
                case '4':
                    if (this.selected > 0) {
                        this.selected--;
                    } else {
                        this.selected = this.thumbnails.length - 1;
                    }

                    this.progressWidth = 0;
                    this.prevShift = 2;
                    break;
            }
        }
    }

    /**
     * Scrolls only when the wrapped text is taller than 170 pixels, in 16-pixel steps clamped to
     * 0..textHeight - 32. Example: text 250 tall allows offsets 0 to 218, so from 208 one down
     * step gives 224, clamped to 218. The right soft key closes the panel and resets the scroll.
     */
    private void handleScrollKey(int keyCode) {
        switch (keyCode) {
            case -7:
                panelOpen = false;
                this.scrollOffset = 0;
                break;
            case -2:
            case '8':
                if (this.textHeight <= 170) {
                    return;
                }

                this.scrollOffset += 16;
                if (this.scrollOffset >= this.textHeight - 32) {
                    this.scrollOffset = this.textHeight - 32;
                }
                break;
            case -1:
            case '2':
                if (this.textHeight <= 170) {
                    return;
                }

                this.scrollOffset -= 16;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
                break;
        }
    }

    /**
     * Spawns a particle near the bottom-left: x from randomRange(0, 80), y from randomRange(240,
     * 320), a random type 0..3, and speeds that grow with type. Example: type 3 gets spriteDx r %
     * 7 + 3 (3 to 9) and spriteDy r % 3 + 7 (7 to 9), while type 0 gets 0 to 3 and 1 to 3. The
     * pause limit is 2 to 5, and the start frame is random within the template's visible frames.
     */
    private void respawnSprite(int index) {
        this.spriteFrameLimit[index] = GameState.randomRange(0, 100) % 4 + 2;
        this.spriteX[index] = GameState.randomRange(0, 80);
        this.spriteY[index] = GameState.randomRange(240, 320);
        this.spriteType[index] = GameState.randomRange(0, 100) % this.wavePattern.length;
        this.spriteDx[index] = GameState.randomRange(0, 100) % (4 + this.spriteType[index]) + this.spriteType[index];
        this.spriteDy[index] = GameState.randomRange(0, 100) % 3 + (this.spriteType[index] << 1) + 1;
        this.waveIndex[index] = GameState.randomRange(0, this.wavePattern[this.spriteType[index]].length - 1);
        this.frameCounter[index] = 0;
        this.spriteFrame[index] = GameState.randomRange(0, 100) % this.sprites[this.spriteType[index]].lastFrame;
    }

    /**
     * Cancel side of the new-game confirmation: closes the panel without touching the save.
     */
    public final void onStop() {
        if (this.dialog.pendingAction == 120) {
            panelOpen = false;
        }
    }

    /**
     * Stops the canvas loop, then asks the platform to open the network default text or, without
     * network, GameState.linkUrl; exceptions are ignored. Same body as the select-key branch for
     * menuState 10.
     */
    private void openPlatformLink() {
        try {
            if (this.hasNetwork) {
                GameState.canvas.running = false;
                GameState.midlet.platformRequest(ScreenManager.getDefaultText());
            } else {
                GameState.canvas.running = false;
                GameState.midlet.platformRequest(GameState.linkUrl);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the gallery from the decrypted /1.link resource: an unsigned count byte, then for each
     * item an unsigned-short length, that many image bytes, a UTF title and a UTF link. After a
     * skipped short comes an unsigned count byte of named images (UTF name, short length, bytes),
     * from which four names supply the background, arrow, selector and indicator strip. Any
     * exception leaves hasData false.
     */
    private void loadResources() {
        try {
            byte[] data = DrawUtil.loadResource("/1.link");
            data = DrawUtil.decryptWithHeader(data);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            int count = dis.readByte() & 0xFF;
            this.thumbnails = new Image[count];
            this.titles = new String[count];
            this.links = new String[count];

            for (int i = 0; i < count; i++) {
                int length = dis.readShort() & 0xFFFF;
                byte[] imgData = new byte[length];
                dis.read(imgData);
                this.thumbnails[i] = Image.createImage(imgData, 0, imgData.length);
                this.titles[i] = dis.readUTF();
                this.links[i] = dis.readUTF();

                // In slot 2 the MIDlet's Term application property is appended to each link.
                if (GameState.slot == 2) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(this.links[i]);
                    sb.append(GameState.midlet.getAppProperty("Term"));
                    this.links[i] = sb.toString();
                }
            }

            // With no items there is no gallery, and the named-image table is not read.
            if (count <= 0) {
                this.hasData = false;
                return;
            }

            Hashtable table = new Hashtable();
            dis.readShort();
            int tableSize = dis.readByte() & 0xFF;

            for (int i = 0; i < tableSize; i++) {
                String key = dis.readUTF();
                int valueLength = dis.readShort();
                byte[] valueData = new byte[valueLength];
                dis.read(valueData);
                table.put(key, Image.createImage(valueData, 0, valueData.length));
            }

            this.background = (Image) table.get("0.png");
            this.arrowImage = (Image) table.get("1.png");
            this.indicatorStrip = (Image) table.get("3.png");
            this.selectorImage = (Image) table.get("2.png");
            this.hasData = true;
        } catch (Exception ex) {
            this.hasData = false;
        }
    }
}
