package com.fs.arpg;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;



public final class GameScreen extends BaseScreen implements Listener, Runnable {

    private int screenMode;
    private Image offscreenImage;
    private byte[] resourceData;

    private Sprite slidingSprite;

    private boolean slidingShown;
    private int slidingX;
    private int slidingTargetX;

    Camera keyState;

    /** Circular queue of packed key events. */
    private int[] keyQueue = new int[100];

    private int animFrame;
    /**
     * Write position in keyQueue. processKeyEvents drains slots 0 up to this index and then sets
     * it back to 0.
     */
    private int keyQueueEnd;

    public String[] unlockedTitles;
    private int titleIndex;
    private int titleFrame;

    private Image titleBanner;
    private Image arrowImage;
    private Image frameImage;
    private Image forgeCategoryImage;
    private Image forgeIcons;
    private Image iconImage;
    private Image targetHpFrame;
    private Image targetHpFill;
    private Sprite tooltipPanel;
    private Image hpMpBarImage;
    private Image hpMpIcons;
    private Image barEndImage;
    private Image portraitImage;
    private Image portraitFrames;
    private Image bgImage;
    /** Lines shown one after another by the dialog. */
    private String[] storyLines;
    /** Index of the line currently fading in. */
    private int storyLine;
    /** Frames spent on the current line. */
    private int storyLineFrames;
    public ScriptRunner leaveScript;
    private int achievementTab;
    private int achievementScroll;
    private int achievementCursor;
    /**
     * Field initializers run before the constructor body, so PlayerProgress must already answer
     * getSortedIds when a GameScreen is created. achievementTab is still 0 here.
     */
    private int[] achievementIds = PlayerProgress.getInstance().getSortedIds(achievementTab);
    private boolean tabFocused = true;
    int cameraX;
    int cameraY;
    private boolean beamActive;
    boolean paused;
    private boolean dialogDone;

    private Image iconQ;

    private boolean modeVisible;
    private char[] dialogText;

    Sprite potionEffect;
    private boolean battleActive;
    private Image fadeImage;
    private int[] fb;
    private int[] overlayPixels;
    private boolean overlayEnabled;
    /**
     * Fades run while their step is at most fadeSteps >> 1 = 17. With transitionStep 15 the alpha
     * then reaches 17 * 15 = 255.
     */
    private int fadeSteps = 34;
    private int transitionStep = 15;

    public Sprite dialogPanel;
    public boolean effectActive;

    /**
     * States used here: 1 the new-game loader thread, 2 playing, 3 the save loader thread, 4
     * saving. render draws only 2 and 4, and update only acts in 2.
     */
    int screenState = 0;
    private boolean threadStarted;
    private int loadStep;
    boolean returnToMenu;
    public long lastSaveTime;

    CharTable message;

    int messageTimer;

    boolean speechOpen;

    private Image topCornerImage;

    private Image nameplateImage;

    Image bottomCornerImage;

    char[] speakerName;
    char[] speechText;

    short portraitId;

    short portraitSequence;

    boolean portraitLeft = true;

    Sprite portrait;

    private Image skillSlotFrame;
    private Image cooldownShade;
    private Image skillIcons;
    private Image extraSkillIcons;

    private Image skillSlotTop;

    private Image cardBadge;

    private Sprite panelSprite;

    int portraitX = 3;
    int portraitOffsetY = 0;
    int speechSlide = 10;

    boolean speechSliding = true;

    private Sprite forgePreview;

    private Sprite forgeOverlay;

    int pendingStep;
    int failCount;
    int pageStart;
    int pageEnd;
    ScriptRunner callback;
    TextRenderer textRenderer;
    boolean redrawPending;
    boolean inputBlocked;
    boolean cameraPanning;
    int clipLeft;
    int clipTop;
    int clipRight;
    int clipBottom;

    /**
     * The field is 320 - 39 = 281 px high because render draws it below the 39-px status bar.
     */
    int viewWidth = 240;
    int viewHeight = 281;

    private Sprite comboSprite;
    private Image countdownDigits;
    private Image iconC;
    private Image iconZ;
    private Image iconD;
    private Image iconF;
    private Image iconG;
    private Image iconH;

    private byte[] floatDigits;

    private int floatCount;

    private byte[] floatDigitStart;

    private boolean[] floatCritical;

    private Mover[] floatMovers;

    private short[] floatHeights;

    private byte[] floatAge;

    private byte[] floatDigitCount;

    private byte[] floatNext;

    private byte[] floatPrev;

    /**
     * floatHead and floatTail are -1 while no floating number is shown.
     */
    private int floatHead = -1;

    private int floatTail = -1;

    private Sprite[] effectSprites = new Sprite[10];
    private boolean[] effectNotifyAtEnd = new boolean[10];
    private String[] effectNames = new String[10];
    private boolean[] effectOneShot = new boolean[10];
    private Sprite[] transitionSprites;

    private int spriteTimer;

    long cooldownTime;

    boolean restoreFacing;

    Actor talkPartner;

    int savedDirection;

    char[] hudText;

    private boolean messagesShowing;

    private char[][] messageQueue = new char[100][];

    /**
     * messageIndex is the tip on screen, messageHead the next free slot of the 100-entry ring, and
     * messageCount the tips still to show.
     */
    private int messageIndex = 0;

    private int messageHead = 0;
    private int messageCount = 0;

    private int messageSlide;

    GameMap2 world;

    private ImageCache imageBank;

    private TextTable stringTable;

    private int fadeValue;

    private boolean fadeIn;

    private boolean shaking;

    private int shakeTimer;

    public boolean flashOn;

    private int fadeStep;
    /** Frames left of a hit's flash; 0 while an animation holds the white. */
    private int flashFrames;

    private boolean joltPending;

    private int joltStep = 0;

    public ItemData ultimateData;
    public AnimationSet animSet;

    public ItemData skillProjectile;

    public ItemData secondProjectile;
    public ItemData thirdProjectile;
    public Sprite[] slotSprites = new Sprite[3];

    private Sprite strikeSprite;

    private boolean strikesActive;

    private int[] strikePoints;
    private short[] strikeShapes;
    private byte[][] randomTable;
    private int[] particleTypes;
    private int frameCount;
    private int lightningPhase;

    public boolean pillarActive;

    private int pillarTimer;

    private Platform audioPlayer;

    DialogBox dialogBox;

    boolean introActive;
    char[] statusChars;

    int introOffset;

    ObjectRegistry cs;

    /**
     * Entry 0 is the pillar's full width (40 px). The others are the insets of its inner bands,
     * each band drawn narrower by twice its inset.
     */
    private int[] lightOffsets = {0x28, 2, 3, 5, 7};

    boolean inputLocked;

    private int phase;

    private int phaseTimer;

    boolean captionShown;

    char[] caption;
    int captionBgColor;

    int captionColor;
    int captionPos;

    int captionLen;

    private int captionTick;

    boolean closing;

    /** Alpha of the dialog line currently fading. */
    int textAlpha;

    boolean transitionActive;

    boolean targetLocked;

    boolean bossChest;

    boolean hintPending;

    int hintTimer;

    boolean enchantPending;

    boolean followerShown;

    private int transitionType;

    private int transitionPos;

    private boolean toggle;

    private char[] titleChars;

    private char[] subtitleChars;
    boolean attacksBlocked;

    boolean followingTarget;

    boolean suspended;

    String followName;

    private int[] eventList = new int[20];
    private int eventHead;
    private int eventCount;

    boolean exitPending;

    int ticker;

    Quest quest;

    private int mode = -1;

    private int version;

    private Hashtable lookup;

    SpriteEntity activeMenu;
    boolean menuActive;

    private int tintColor;

    private int tintOpacity;

    /**
     * A particle's wave row and phase pick one of these sideways offsets each frame.
     */
    private final int[][] waveOffsets = {
        { 2,  1,  0,  0, -1, -2},
        { 2,  1,  0,  0, -1, -2},
        { 2,  1,  0,  0, -1, -2},
        { 2,  1,  0,  0, -1, -2},
        { 2,  1,  0,  0, -1, -2},
        { 2,  1,  0,  0, -1, -2},
    };

    private Sprite effectSprite;

    private int[] particleAges;
    private int[] particleDx;
    private int[] particleDy;
    private int[] particleX;
    private int[] particleY;
    private int[] particleWave;
    private int[] particleWavePhase;
    private int[] particleTicks;
    private int[] triangleBorderPos;

    private int shakeX;

    private int animStep;

    private boolean refreshing;

    boolean helpOpen;

    char[] tooltipText;

    private ScriptRunner scheduledScript;

    boolean wasPaused;
    int hpScroll;
    boolean scrollingMp;

    int spawnCount;

    private short[] mapIds;

    private char[][] mapNames;

    private short[] mapNodeX;

    private short[] mapNodeY;

    private int cellWidth;
    private int cellHeight;

    private short[] edgeFrom;

    private short[] edgeTo;

    private byte[] edgeType;

    private char[] hereLabel;

    private char[] goalLabel;

    private Image hereMarker;

    private Image goalMarker;

    private int goalMapId;

    private int scrollOffsetX;

    private int scrollOffsetY;

    private int mapMaxX;

    private int mapMaxY;

    private boolean minimapVisible;

    char[] minimapLabel;

    private int minimapPan;

    private int minimapPanY;

    private int minimapPanX;

    private int equipIndex;

    private int hpBarShown;

    private Image frameTile;
    private Image scrollImage;
    private Image helmImage;

    private Image armorImage;

    private Image levelDigitImage;
    private Image digitImage;

    private Image cursorImage;
    private Image equippedMark;
    private Image ringImage;

    private Image hudBackground;

    private Image selectedTabIcons;

    private Image plainTabIcons;

    private Image detailBgImage;

    private Image bagImage;

    private Image tabBackground;

    private Image equipSlotIcons;

    private Image hintImage;

    private Image bowImage;
    private Image slotFrame;

    private Image daggerImage;

    Image cellImage;

    private Image itemTabIcons;

    private Image itemTabBackground;

    private Image equippedCardMark;

    private Image[] cardFrameTops;

    private Image[] cardFrameBottoms;

    private Image[] cardFrameSides;

    private Image coinImage;

    private byte[] statValues;

    private char[] itemDescription;

    private Image keyImage;

    private boolean confirmed;
    private Buff[] enchantChoices;
    private int enchantCursor;
    /** First visible row of the enchant list. */
    private int enchantScroll;

    private boolean active;

    private int menuMode;

    private int bagTab;

    private int cursorSlot;

    private int itemScroll;

    private Buff[] bagItems;

    private Buff selectedItem;

    private boolean cursorHidden;

    private int equipCount;

    boolean inMenu;
    private char[] hintText;

    private char[] selectLabel;
    private char[] descChars;
    private char[] saveLabel;

    private char[] loadLabel;

    private char[] volumeLabel;

    private char[] helpLabel;

    private char[] quitLabel;

    private int[] optionEntries;
    private int optionsCursor;

    private int optionsPage;

    private boolean scrolling;
    private char[] tickerText;

    private int tickerPos;

    private char[] helpPageText;

    private int helpScroll;
    private int helpHeight;

    private char[] hpLabel;
    private char[] mpLabel;
    private char[] spdLabel;

    private char[] luckLabel;

    private char[] atkLabel;

    private char[] defLabel;

    private char[] statusText;

    private boolean hasItemLines;

    private char[] failText;

    private char[] okText;

    private char[] footerTextBuf;

    private char[] priceText;
    private char[] qtyPrefix;
    private char[] countPrefix;

    private char[] itemName;

    private char[] itemDesc;

    private boolean openListShown;
    private boolean doneListShown;
    private int questHeadingCursor;

    private int doneQuestCursor;

    private int doneQuestScroll;

    private int openQuestCursor;
    private int openQuestScroll;

    private Quest[] doneQuests;

    private Quest[] openQuests;

    private boolean questDetailShown;

    private boolean craftConfirmed;

    private Quest detailQuest;

    private char[] chatChars;

    private char[] openQuestsLabel;

    private char[] doneQuestsLabel;

    private char[] readyLabel;

    private char[] emptyLabel;

    char[] doneLabel;

    boolean dialogOpen;

    private int actionCount;
    private int actionCursor;
    private char[] labelBuy;
    private char[] actionText;
    private int[] actionCodes;
    private int actionBoxHeight;
    private int actionBoxWidth;

    private Sprite selectedSprite;

    private long[] glowEntries;
    private int glowCount;
    private int[] barEntries;
    private int barCount;

    /** Frame counter for the hero animation in the member list. */
    private int heroAnimTick;
    private boolean refreshed;
    boolean autoSave;
    private short[] itemIds;
    private short[] allItemIds;

    private boolean countPickerOpen;

    private char[] labelUse;

    private char[] labelUseAlt;

    private char[] labelEquip;

    private char[] labelEquipAlt;

    private char[] labelSell;

    private int tradeCount;

    private int buyLimit;

    private int tradeCountWidth;

    private boolean selling;

    private boolean arrowFlag;

    private int firstPage;

    private int cursorIndex;

    private Buff selectedEntry;

    private short selectedItemId;

    private char[] descriptionText;

    private char[] selectedItemName;

    private int priceCost;

    private boolean forgeMode;

    private int forgeCategory;

    private Buff currentRecipe;

    private Buff forgeResult;

    private short[] costIds;

    private short[] costNeeded;

    private short[] costHave;

    private int forgeCost;

    private int taskReward;

    private boolean forgeRowChanged;

    private boolean forgeColChanged;

    private short[][] recipeGrid;

    private int forgeCol;

    private int forgeRow;

    private boolean hasAllMaterials;

    private boolean hasPartialMaterials;

    private int forgeCostTotal;

    private String missingItemName;

    private boolean comboShowing;

    private int lastHitTime;

    private int comboCount;

    private int bestTapCount;

    private int comboShown;

    private int comboFrame;

    private boolean resetPending;

    private Image starImage;

    private Image barImage;

    private Image headImage;

    private Image gaugeImage;

    private Image rowImage;

    private Image badgeImage;

    private Image ribbonImage;

    private Image rankImage;

    private Image resultDigitImage;

    private Image colonImage;

    public int trialStage;
    /** Trial floor bonus added to the level of scaled actors. */
    int trialLevelBonus;

    public int scrollSpeed;

    private int elapsedSeconds;
    private int startTime;

    public boolean isTrialMode;

    public int killCount;

    private int rankIndex;

    private int resultStep;

    private boolean guideRunning;

    private int guideKeyStep;

    private ByteReader scriptReader;

    private boolean guideWaiting;

    private int guideCommandCount;

    private int guideCommand;

    private int guideOp;

    private int blinkX;
    private int blinkY;
    private int blinkW;
    private int blinkH;
    private boolean blinking;
    private int blinkFrame;
    String[] descriptions;

    int scrollIndex;
    int scrollXAlt;

    int scrollWidth;

    /**
     * Splits the text at {@code &} into lines that the dialog then shows one
     * after another.
     */
    final void showStory(String text)
    {
        storyLines = DrawUtil.split(text, '&');
        storyLine = 0;
        textAlpha = 0;
        storyLineFrames = 0;
    }

    /**
     * Draws the dialog lines shown so far and fades the current one in. Once
     * every line is shown they fade out together and the callback is notified.
     */
    private void drawStory(Graphics graphics)
    {
        if (storyLines == null)
        {
            return;
        }
        int y = 40;
        // Lines before the current one are drawn first, 15 px apart from y 40.
        for (int line = 0; line <= storyLine - 1; line++)
        {
            if (storyLine >= storyLines.length)
            {
                // Once every line is shown, the earlier lines share the fading alpha. Before that,
                // release() makes them draw at the renderer's default.
                textRenderer.lineSpacing = textAlpha;
            } else
            {
                textRenderer.release();
            }
            textRenderer.drawTitleText(graphics, storyLines[line], y);
            y += 15;
            textRenderer.release();
        }

        if (storyLine < storyLines.length)
        {
            textRenderer.lineSpacing = textAlpha;
            textRenderer.drawTitleText(graphics, storyLines[storyLine], y);
            textRenderer.release();
        }
        storyLineFrames++;

        // A line gains 25 alpha a frame for nine frames, reaching 225. On the tenth frame the next
        // line starts again from 0.
        if (storyLineFrames < 10 && storyLine < storyLines.length)
        {
            textAlpha += 25;
        } else
        if (storyLineFrames < 15 && storyLine >= storyLines.length)
        {
            // The fade-out starts at 255 and drops below zero on its 11th frame, inside the
            // 15-frame window. The lines are then cleared and the callback told once.
            textAlpha -= 25;
            if (textAlpha < 0)
            {
                storyLines = null;
                if (callback != null)
                {
                    callback.onCallback(0, null);
                    callback = null;
                }
            }
        } else
        {
            textAlpha = 0;
            storyLineFrames = 0;
            storyLine++;
            if (storyLine >= storyLines.length)
            {
                textAlpha = 255;
                storyLine = storyLines.length;
            }
        }
    }

    /** Appends an event, packed with its parameter, to the circular key queue. */
    private synchronized void queueKeyEvent(int event, int param)
    {
        // The event goes in the high half and is read back with >> 16, so negative key codes keep
        // their sign. param is 0 for a press and 1 for a release.
        keyQueue[keyQueueEnd] = event << 16 | param;
        keyQueueEnd++;
        if (keyQueueEnd >= keyQueue.length)
        {
            keyQueueEnd = 0;
        }
    }

    /**
     * Draws the records panel: one row per record, its title on the left and
     * its value right-aligned.
     */
    private static void drawRecordStats(Graphics graphics)
    {
        String[] titles = {
            "Thương tổn cao nhất", "Tài phú cao nhất", "Đẳng cấp cao nhất",
            "Số lượng kẻ địch đã giết", "Hạ Trương Giác",
            "Hạ Lã Bố", "Hạ Đổng Trác",
            "Hạ Điển Vi", "Hạ Viên Thiệu",
            "Hạ Hạ Hầu Đôn",
            "Hạ Hứa Trử", "Hạ Trương Hợp"
        };
        // values must hold at least as many lines as titles, one per row.
        String[] values = PlayerProgress.getInstance().getStatLines();
        int count = titles.length;
        for (int row = 0; row < count; row++) {
            graphics.setColor(2039583);
            graphics.fillRect(66, 42 + row * 20, 157, 15);
            graphics.setColor(13355193);
            TextRenderer.getInstance().drawAlignedString(graphics, titles[row], 72, 42 + row * 20 + 2, 0);
            TextRenderer.getInstance().drawAlignedString(graphics, values[row], 223, 42 + row * 20 + 2, 24);
        }
    }

    /**
     * Draws the tab strip on the left and the achievement list of the current
     * tab, or the records panel when the tab has no entries.
     */
    private void drawTabMenu(Graphics graphics)
    {
        drawPanel(graphics, 65, 36, 170, 260, 4152954);
        String[] tabs = {
            "Phát triển", "Thu thập", "Nhiệm vụ", "Hành động", "Bản ghi chép"
        };
        int count = tabs.length;
        for (int tab = 0; tab < count; tab++)
        {
            // Five tabs, 21 px apart.
            int y = 44 + tab * 21;
            int highlighted;
            graphics.setColor((highlighted = achievementTab == tab && active ? 1 : 0) != 0 ? 12686417 : 2498099);
            graphics.drawRect(15, y, 44, 20);
            graphics.setColor(highlighted != 0 ? 1052947 : 394760);
            graphics.drawRect(16, y + 1, 42, 18);
            graphics.setColor(highlighted != 0 ? 3151883 : 526603);
            graphics.fillRect(17, y + 2, 40, 16);
            graphics.setColor(highlighted != 0 ? 16709858 : 4607084);
            TextRenderer.getInstance().drawAlignedString(graphics, tabs[tab], 29, y + 4, 0);
        }

        if (tabFocused && active)
        {
            graphics.drawImage(cursorImage, 37, 44 + achievementTab * 21 + 20, Graphics.TOP | Graphics.LEFT);
        }
        drawMessages(graphics, hintText, selectLabel);

        // Achievement points under the tab strip
        graphics.setColor(14852120);
        TextRenderer.getInstance().drawAlignedString(graphics, "Thành tích điểm", 15, 250, 0);
        graphics.setColor(16642469);
        String score = new StringBuffer().append(PlayerProgress.getInstance().score).toString();
        TextRenderer.getInstance().drawAlignedString(graphics, score, 15, 282, 0);
        // Tab 4 sets achievementIds to null, and it, like an empty tab, shows the records panel
        // instead of a list.
        if (achievementIds == null || achievementIds.length == 0)
        {
            drawRecordStats(graphics);
            return;
        }

        // Five rows of 35 px are drawn, starting at achievementScroll.
        for (int index = achievementScroll; index < achievementScroll + 5; index++)
        {
            int row = index - achievementScroll;
            boolean claimed;
            graphics.setColor((claimed = PlayerProgress.getInstance().claimed[achievementIds[index]]) ? 14721048 : 3093837);
            int y = 49 + row * 35;
            int helmWidth = helmImage.getWidth(), helmHalfHeight = helmImage.getHeight() >> 1;
            int armorHalfWidth = armorImage.getWidth() >> 1, armorHeight = armorImage.getHeight();
            int scrollImgWidth = scrollImage.getWidth(), scrollHalfHeight = scrollImage.getHeight() >> 1;
            // The upper half of each image is the claimed look, the lower half the unclaimed one
            if (claimed)
            {
                DrawUtil.drawClipped(graphics, helmImage, 69, y + 1, 0,
                        0, helmWidth, helmHalfHeight);
                // armorImage is split into left and right halves instead of upper and lower ones;
                // the left half is the claimed look.
                DrawUtil.drawClipped(graphics, armorImage, 222 - armorHalfWidth - 5, y + 6,
                        0, 0, armorHalfWidth, armorHeight);
                DrawUtil.drawClipped(graphics, scrollImage, 69, y + 1, 0,
                        0, scrollImgWidth, scrollHalfHeight);
            } else
            {
                DrawUtil.drawClipped(graphics, helmImage, 69, y + 1, 0,
                        helmHalfHeight, helmWidth, helmHalfHeight);
                DrawUtil.drawClipped(graphics, armorImage, 222 - armorHalfWidth - 5, y + 6,
                        armorHalfWidth, 0, armorHalfWidth, armorHeight);
                DrawUtil.drawClipped(graphics, scrollImage, 69, y + 1, 0,
                        scrollHalfHeight, scrollImgWidth, scrollHalfHeight);
            }

            int baseColor = claimed ? 11304476 : 3093839;
            graphics.setColor(index == achievementCursor ? 16777215 : baseColor);
            TextRenderer.getInstance().drawAlignedString(graphics, PlayerProgress.getInstance().titles[achievementIds[index]],
                    148, y + 10, 17);
            short points = PlayerProgress.getInstance().pointValues[achievementIds[index]];
            // A 100-point value is drawn 2 px further right.
            drawDigits(graphics, points, claimed ? levelDigitImage : digitImage, 5, 0,
                    (points == 100 ? 2 : 0) + 213, y + 11);
            if (index == achievementCursor && !tabFocused)
            {
                graphics.drawImage(cursorImage, 222, y + 30, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        TextRenderer.getInstance().drawScrollBarColored(graphics, 224, 46, 175, achievementCursor, achievementIds.length, 0);

        char[] description = PlayerProgress.getInstance().getDescription(achievementIds[achievementCursor]);
        graphics.setColor(7461076);
        graphics.fillRect(65, 230, 170, 1);
        graphics.setColor(2429711);
        graphics.fillRect(65, 231, 170, 1);
        graphics.setColor(16005390);
        TextRenderer.drawWrappedText(graphics, description, 74, 236, 159);
    }

    /**
     * Draws the two item cards at the top, the scrolling item list with the
     * detail of the highlighted item, and the hero animation.
     */
    private void drawEnchantMenu(Graphics graphics)
    {
        graphics.drawImage(cellImage, 8, 28, 0);
        graphics.drawImage(cellImage, 128, 28, 0);
        // With confirmed set, the bag item sits in the left card and the list choice in the right
        // one; otherwise they swap. The outline marks the card that the list changes.
        int selectedX = confirmed ? 8 : 128;
        int otherX = !confirmed ? 8 : 128;
        selectedItem.template.draw(graphics, selectedX + 2, 30);
        graphics.setColor(Buff.getColor(selectedItem.template.quality));
        textRenderer.drawTextAt(graphics, selectedItem.template.name, selectedX + cellImage.getWidth() + 4, 28 + (cellImage.getHeight() - 11 >> 1));
        enchantChoices[enchantCursor].template.draw(graphics, otherX + 2, 30);
        graphics.setColor(Buff.getColor(enchantChoices[enchantCursor].template.quality));
        textRenderer.drawTextAt(graphics, enchantChoices[enchantCursor].template.name, otherX + cellImage.getWidth() + 4, 28 + (cellImage.getHeight() - 11 >> 1));
        graphics.setColor(15073082);
        graphics.drawRect((confirmed ? 128 : 8) + 2, 30, cellImage.getWidth() - 5, cellImage.getHeight() - 5);
        drawPanel(graphics, 8, 68, 120, 220, 2572372);
        graphics.drawImage(slotFrame, 8, 68, 0);
        // The lower half of keyImage is used when confirmed is set.
        DrawUtil.drawClipped(graphics, keyImage, 35, 74, 0, (keyImage
                .getHeight() >> 1) * (confirmed ? 1 : 0), keyImage
                .getWidth(), keyImage.getHeight() >> 1);
        // Nine rows are shown, starting at enchantScroll.
        for (int row = enchantScroll; row < enchantChoices.length && row - enchantScroll < 9; row++)
        {
            graphics.setColor(16086801);
            if (enchantCursor == row)
            {
                drawPanelBox(graphics, 9, 100 + 20 * (row - enchantScroll) - 4, 119, 20);
                graphics.setColor(9305875);
            }
            textRenderer.drawTextAt(graphics, enchantChoices[row].template.name, 18, 100 + 20 * (row - enchantScroll));
            // When the list holds equipment, the piece the hero wears is marked.
            if (!confirmed && enchantChoices[row].template.isEquipment() && GameState.player.equipped[enchantChoices[row].template.kind - 1] == enchantChoices[row])
            {
                int markX = textRenderer.textWidth(enchantChoices[row].template.name) + 3;
                graphics.drawImage(equippedMark, markX + 18, 100 + 20 * (row - enchantScroll) + 12, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        textRenderer.drawScrollBar(graphics, 121, 88, 185, enchantCursor, enchantChoices.length);
        paintItemDetail(graphics, enchantChoices[enchantCursor], 138, 68, 94, 126);
        GameState.player.frameSet.draw(graphics, 1, (heroAnimTick >> 1) % 4, 191, 272, GameState.player);
        heroAnimTick++;
        drawMessages(graphics, "Phụ Ma".toCharArray(), selectLabel);
    }

    /**
     * Shows a sprite that slides along x from startX to targetX, 6 a frame; the callback is told when it arrives.
     *
     * @param sprite  sprite to show
     * @param shown   false to hide it
     * @param startX  x it starts at
     * @param targetX x it slides to
     */
    public final void setSlidingSprite(Sprite sprite, boolean shown, int startX, int targetX)
    {
        slidingSprite = sprite;
        slidingShown = shown;
        slidingX = startX;
        slidingTargetX = targetX;
    }

    /** Draws {@code value} with the digit cells (width {@code w}) of a 10-cell strip, left to right from x. */
    void drawDigits(Graphics g, int value, Image strip, int w, int gap, int x, int y)
    {
        // value must not be negative, since a '-' would pick a cell left of the strip.
        String digits = String.valueOf(value);
        for (int i = 0; i < digits.length(); i++)
            DrawUtil.drawClipped(g, strip, x + i * (w + gap), y, (digits.charAt(i) - '0') * w, 0, w, strip.getHeight());
    }

    /** Soft-key labels in the bottom corners. */
    void drawMessages(Graphics g, char[] left, char[] right)
    {
        textRenderer.drawTextAt(g, left, 3, 303);
        textRenderer.drawTextAt(g, right, 237 - textRenderer.textWidth(right), 303);
    }

    void drawPanel(Graphics g, int x, int y, int w, int h, int color)
    {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
    boolean keysIgnored;
    private boolean confirmOpen;
    private boolean countChanged;

    // Drains the queued key events; the high half of each entry is the key code,
    // a low half of zero marks a press, anything else a release.
    private synchronized void processKeyEvents() {
        for (int slot = 0; slot != keyQueueEnd; slot++) {
            if (slot >= this.keyQueue.length) {
                slot = 0;
            }
            int keyCode = this.keyQueue[slot] >> 16;
            if ((this.keyQueue[slot] & 0xffff) == 0) {
                // Modal states are checked in this order, and the first that applies takes the
                // key: result board, game-over text, intro, caption, battle fade, then the field
                // and its menus.
                if (resetPending) {
                    this.fb = null;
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
                } else if (this.captionShown) {
                    switch (keyCode) {
                        case -5:
                        case Canvas.KEY_NUM5:
                            if (!this.closing) {
                                int end;
                                // The caption is split into pages by '$', and captionPos ..
                                // captionPos + captionLen is the part revealed so far. Reaching
                                // the last character starts the fade-out at full alpha.
                                if ((end = this.captionPos + this.captionLen) == this.caption.length - 1) {
                                    this.closing = true;
                                    this.textAlpha = 255;
                                    break;
                                }
                                // Mid-page, the key reveals the rest of the page up to the next
                                // '$' at once.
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
                                // At a '$' the key skips it and starts the next page with nothing
                                // revealed.
                                this.captionPos += this.captionLen + 1;
                                this.captionLen = 0;
                                if (this.captionPos >= this.caption.length) {
                                    this.closing = true;
                                    this.textAlpha = 255;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if (this.battleActive) {
                    // The key only ends the battle fade after drawGlow has run all fadeSteps.
                    if ((keyCode == -5 || keyCode == Canvas.KEY_NUM5) && this.fadeStep > this.fadeSteps) {
                        this.battleActive = false;
                        this.fadeImage = null;
                        this.fb = null;
                        this.callback.endTransition();
                        this.callback.run();
                    }
                } else {
                    if (this.guideRunning) {
                        // guided steps only let the expected key through
                        boolean consumed;
                        // During the guide every key except the awaited one is swallowed, and -7
                        // is always swallowed.
                        if (keyCode != -7) {
                            switch (this.guideOp) {
                                case 203:
                                    if (keyCode != -5 && keyCode != Canvas.KEY_NUM5) {
                                        consumed = true;
                                        break;
                                    }
                                    this.dialogBox.close();
                                    this.guideWaiting = false;
                                    this.guideCommand++;
                                    consumed = true;
                                    break;
                                case 204:
                                    // guideKeyStep comes from op 204: 0..3 wait for the four
                                    // direction pairs, 10 and 11 for -5, KEY_NUM5 or -6, and 12
                                    // for -7. The awaited key is then passed on (consumed false)
                                    // so it also takes effect below.
                                    if (this.guideKeyStep == 0 && (keyCode == -1 || keyCode == Canvas.KEY_NUM2)) {
                                        this.keyQueue = new int[100];
                                        this.guideWaiting = false;
                                        this.guideCommand++;
                                        consumed = false;
                                        break;
                                    }
                                    if (this.guideKeyStep == 1 && (keyCode == -2 || keyCode == Canvas.KEY_NUM8)) {
                                        this.keyQueue = new int[100];
                                        this.guideWaiting = false;
                                        this.guideCommand++;
                                        consumed = false;
                                        break;
                                    }
                                    if (this.guideKeyStep == 2 && (keyCode == -3 || keyCode == Canvas.KEY_NUM4)) {
                                        this.keyQueue = new int[100];
                                        this.guideWaiting = false;
                                        this.guideCommand++;
                                        consumed = false;
                                        break;
                                    }
                                    if (this.guideKeyStep == 3 && (keyCode == -4 || keyCode == Canvas.KEY_NUM6)) {
                                        this.keyQueue = new int[100];
                                        this.guideWaiting = false;
                                        this.guideCommand++;
                                        consumed = false;
                                        break;
                                    }
                                    if (this.guideKeyStep == 10 && (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6)) {
                                        this.keyQueue = new int[100];
                                        this.guideWaiting = false;
                                        this.guideCommand++;
                                        consumed = false;
                                        break;
                                    }
                                    if (this.guideKeyStep == 11 && (keyCode == -5 || keyCode == Canvas.KEY_NUM5 || keyCode == -6)) {
                                        this.keyQueue = new int[100];
                                        this.guideWaiting = false;
                                        this.guideCommand++;
                                        consumed = false;
                                        break;
                                    }
                                    if (this.guideKeyStep == 12 && keyCode == -7) {
                                        this.keyQueue = new int[100];
                                        this.guideWaiting = false;
                                        this.guideCommand++;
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
                    // While a speech box is open the key only marks keyState; update() turns the
                    // page.
                    if (this.speechOpen) {
                        this.keyState.clearKeys();
                        this.keyState.pressKey(keyCode);
                    } else if (this.refreshed) {
                        if (!this.active) {
                            switch (keyCode) {
                                case -7:
                                    this.refreshed = false;
                                    this.autoSave = false;
                                    if (this.callback != null) {
                                        // The waiting script gets 100 when the shop is left.
                                        this.callback.onCallback(100, null);
                                    }
                                    break;
                                case -6:
                                case -5:
                                case -2:
                                case Canvas.KEY_NUM5:
                                case Canvas.KEY_NUM8:
                                    {
                                        this.active = true;
                                        this.descriptionText = null;
                                        this.selectedItemName = null;
                                        this.refreshSelection();
                                        break;
                                    }
                                case -4:
                                case -3:
                                case Canvas.KEY_NUM4:
                                case Canvas.KEY_NUM6:
                                    {
                                        // The side keys switch between the buy list
                                        // (MENU_ITEM_PANEL) and the sell list (MENU_SELL),
                                        // starting again at the first cell.
                                        if (this.menuMode == MENU_ITEM_PANEL) {
                                            this.menuMode = MENU_SELL;
                                            this.collectMaterials();
                                        } else {
                                            this.menuMode = MENU_ITEM_PANEL;
                                            this.setItems(this.allItemIds);
                                        }
                                        this.cursorIndex = 0;
                                        this.firstPage = 0;
                                        this.descriptionText = null;
                                        this.selectedItemName = null;
                                        this.refreshSelection();
                                        break;
                                    }
                                default:
                                    break;
                            }
                        } else if (this.audioPlayer.isShowing()) {
                            this.audioPlayer.handleKey(keyCode);
                        } else if (this.countPickerOpen) {
                            switch (keyCode) {
                                case -7:
                                    this.countPickerOpen = false;
                                    break;
                                case -6:
                                case -5:
                                case Canvas.KEY_NUM5:
                                    this.countPickerOpen = false;
                                    // A count of zero only closes the picker.
                                    if (this.tradeCount != 0) {
                                        if (this.menuMode == MENU_ITEM_PANEL) {
                                            Item item = GameState.getItem(this.selectedItemId);
                                            // For example, 3 items at 50 each cost 150. The
                                            // purchase is refused when money is short.
                                            int cost = this.tradeCount * item.getPrice();
                                            Hero player = GameState.player;
                                            if (cost > player.money) {
                                                this.showNotEnoughMoney();
                                                break;
                                            }
                                            player.money -= cost;
                                            player.addItemCount(this.selectedItemId, this.tradeCount);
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
                                        // Selling asks first, and onStart case 5 carries it out.
                                        this.dialogBox.pendingAction = 5;
                                        this.dialogBox.showOptions("B\u1ea1n c\u00f3 mu\u1ed1n b\u00e1n \u0111i kh\u00f4ng?"
                                                .toCharArray());
                                    }
                                    break;
                                case -4:
                                case Canvas.KEY_NUM6:
                                    this.arrowFlag = false;
                                    if (this.menuMode == MENU_SELL) {
                                        // Sell counts stop at the stack size, buy counts at
                                        // buyLimit.
                                        if (this.tradeCount < this.selectedEntry.quantity) {
                                            this.tradeCount++;
                                            this.computeTextWidth();
                                            this.countChanged = true;
                                        }
                                        break;
                                    }
                                    if (this.tradeCount < this.buyLimit) {
                                        this.tradeCount++;
                                        this.computeTextWidth();
                                        this.countChanged = true;
                                    }
                                    break;
                                case -3:
                                case Canvas.KEY_NUM4:
                                    this.arrowFlag = true;
                                    if (this.tradeCount > 0) {
                                        this.tradeCount--;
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
                                    this.selectedItemName = null;
                                    break;
                                case -6:
                                case -5:
                                case Canvas.KEY_NUM5:
                                    {
                                        if (this.menuMode == MENU_SELL) {
                                            if (this.selectedEntry != null) {
                                                // Items of quality 3 or more cannot be sold.
                                                if (this.selectedEntry.template.quality >= 3) {
                                                    this.dialogBox.show(new StringBuffer().append(new String(this.selectedEntry.template.name))
                                                            .append("V\u1eadt ph\u1ea9m kh\u00f4ng th\u1ec3 b\u00e1n \u0111i.")
                                                            .toString());
                                                    break;
                                                }
                                                // A stack opens the count picker, starting at the
                                                // whole stack.
                                                if (this.selectedEntry.quantity > 1) {
                                                    this.countPickerOpen = true;
                                                    this.tradeCount = this.selectedEntry.quantity;
                                                    this.computeTextWidth();
                                                    break;
                                                }
                                                this.dialogBox.pendingAction = 5;
                                                this.dialogBox.showOptions("B\u1ea1n c\u00f3 mu\u1ed1n b\u00e1n \u0111i kh\u00f4ng?"
                                                        .toCharArray());
                                            }
                                            break;
                                        }
                                        // Items 13 and 14 can each be bought three times; the
                                        // counts are kept in Buff.
                                        if (this.selectedItemId == 13 && Buff.maxHpPillsBought >= 3 || this.selectedItemId == 14 && Buff.maxMpPillsBought >= 3) {
                                            this.dialogBox.show("V\u1eadt ph\u1ea9m ch\u1ec9 c\u00f3 th\u1ec3 mua s\u1eafm 3 l\u1ea7n, b\u1ea1n \u0111\u00e3 mua ba l\u01b0\u1ee3t, kh\u00f4ng th\u1ec3 mua n\u1eefa.");
                                            break;
                                        }
                                        Buff owned;
                                        // An owned item of type 1..5 is not sold again.
                                        if ((owned = GameState.player.getInventoryItem(this.selectedItemId)) != null && owned.template.type > 0 && owned.template.type <= 5) {
                                            StringBuffer buffer;
                                            (buffer = new StringBuffer()).append("\u0110\u00e3 mua").append(owned.template.name);
                                            this.dialogBox.show(buffer.toString());
                                            break;
                                        }
                                        // These ids are bought one at a time through a yes/no box,
                                        // and onStart case 113 does the purchase.
                                        if (this.selectedItemId == 13 || this.selectedItemId == 14 || this.selectedItemId == 15
                                                || this.selectedItemId == 16 || this.selectedItemId == 115 || this.selectedItemId == 125) {
                                            StringBuffer buffer = new StringBuffer();
                                            Item item = GameState.getItem(this.selectedItemId);
                                            buffer.append("Mua s\u1eafm");
                                            buffer.append(item.name);
                                            buffer.append("C\u1ea7n ti\u00eau hao");
                                            buffer.append(item.getPrice());
                                            buffer.append(", x\u00e1c nh\u1eadn mua s\u1eafm");
                                            this.dialogBox.pendingAction = 113;
                                            this.dialogBox.showOptions(buffer.toString().toCharArray());
                                            break;
                                        }
                                        Item item;
                                        // Type 1..5 items are bought singly, others up to 1000 at
                                        // once.
                                        if ((item = GameState.getItem(this.selectedItemId)).type > 0 && item.type <= 5) {
                                            this.buyLimit = 1;
                                        } else {
                                            this.buyLimit = 1000;
                                        }
                                        this.countPickerOpen = true;
                                        this.tradeCount = 1;
                                        this.computeTextWidth();
                                        break;
                                    }
                                case -4:
                                case Canvas.KEY_NUM6:
                                    // The shop grid is 6 cells wide with 4 rows visible from row
                                    // firstPage. For example, moving the cursor from 23 to 24
                                    // reaches row 4, so with firstPage 0 the view scrolls one row.
                                    if (this.cursorIndex < this.itemIds.length - 1) {
                                        this.cursorIndex++;
                                        if (this.cursorIndex / 6 - this.firstPage >= 4) {
                                            this.firstPage++;
                                        }
                                        this.refreshSelection();
                                    }
                                    break;
                                case -3:
                                case Canvas.KEY_NUM4:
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
                                case Canvas.KEY_NUM8:
                                    {
                                        // Down moves one row, or to the last item when less than a
                                        // row remains.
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
                                case Canvas.KEY_NUM2:
                                    {
                                        // Up from the first cell gives focus back to the tabs.
                                        if (this.cursorIndex == 0) {
                                            this.active = false;
                                            this.descriptionText = null;
                                            this.selectedItemName = null;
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
                        this.keyState.clearKeys();
                        this.keyState.pressKey(keyCode);
                    } else if (this.audioPlayer != null && this.audioPlayer.isShowing()) {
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
                            case Canvas.KEY_NUM5:
                                {
                                    // The recipe is reloaded so the material and money flags are
                                    // current.
                                    this.loadRecipe(new Buff(this.recipeGrid[this.forgeRow][this.forgeCol]));
                                    if (!this.hasAllMaterials) {
                                        // A short last material blocks forging with its name. When
                                        // the reason is only a material of kind 9, the generic
                                        // "not enough materials" box shows instead.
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
                                        // When the shortfall can be bought, its price comes from
                                        // costs[forgeRow][forgeCol], whose last row has five
                                        // entries like recipeGrid's last row. onStart case 121
                                        // handles the answer.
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
                                    // In the guide the recipe is forged at once, without the
                                    // confirmation box.
                                    if (this.guideRunning) {
                                        this.currentRecipe.use();
                                        this.loadRecipe(new Buff(this.recipeGrid[this.forgeRow][this.forgeCol]));
                                        if (GameState.player.getItemCount(this.forgeResult.template.typeId) == 0) {
                                            this.dialogBox.show("R\u1ea5t ti\u1ebfc, ch\u1ebf t\u1ea1o th\u1ea5t b\u1ea1i");
                                            break;
                                        }
                                        GameState.addStat("Ch\u1ebf t\u1ea1o trang b\u1ecb", 1);
                                        this.dialogBox.show(new StringBuffer("Ch\u00fac m\u1eebng b\u1ea1n ch\u1ebf t\u1ea1o th\u00e0nh c\u00f4ng! \u0110\u1ea1t \u0111\u01b0\u1ee3c")
                                                .append(new String(this.forgeResult.template.name)).toString());
                                        break;
                                    }
                                    StringBuffer buffer = new StringBuffer("C\u00f3 ch\u1ebf t\u1ea1o kh\u00f4ng")
                                            .append(this.forgeResult.template.name).append("?");
                                    this.dialogBox.pendingAction = 117;
                                    this.dialogBox.showOptions(buffer.toString().toCharArray());
                                    break;
                                }
                            case -4:
                            case Canvas.KEY_NUM6:
                                // The side keys cycle through the recipe rows with wrap-around. Up
                                // and down move inside a row without wrapping.
                                if (this.forgeRow < this.recipeGrid.length - 1) {
                                    this.forgeRow++;
                                } else {
                                    this.forgeRow = 0;
                                }
                                this.forgeCol = 0;
                                this.forgeColChanged = true;
                                this.loadRecipe(new Buff(this.recipeGrid[this.forgeRow][this.forgeCol]));
                                break;
                            case -3:
                            case Canvas.KEY_NUM4:
                                if (this.forgeRow > 0) {
                                    this.forgeRow--;
                                } else {
                                    this.forgeRow = this.recipeGrid.length - 1;
                                }
                                this.forgeCol = 0;
                                this.forgeRowChanged = true;
                                this.loadRecipe(new Buff(this.recipeGrid[this.forgeRow][this.forgeCol]));
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                                if (this.forgeCol < this.recipeGrid[this.forgeRow].length - 1) {
                                    this.forgeCol++;
                                    this.loadRecipe(new Buff(this.recipeGrid[this.forgeRow][this.forgeCol]));
                                }
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                if (this.forgeCol > 0) {
                                    this.forgeCol--;
                                    this.loadRecipe(new Buff(this.recipeGrid[this.forgeRow][this.forgeCol]));
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (this.inMenu) {
                        // On the world-map page keys also go to keyState, so held keys scroll it
                        // in updateMinimapScroll. Other pages clear keyState afterwards.
                        if (this.menuMode == 4) {
                            this.keyState.pressKey(keyCode);
                        }
                        if (!this.active) {
                            switch (keyCode) {
                                case -7:
                                    this.inMenu = false;
                                    break;
                                case -6:
                                case -5:
                                case Canvas.KEY_NUM5:
                                    this.openSubMenu();
                                    this.active = true;
                                    break;
                                case -2:
                                case Canvas.KEY_NUM8:
                                    // The tab strip cycles through pages 0..6.
                                    if (this.menuMode < 6) {
                                        this.menuMode++;
                                        break;
                                    }
                                    this.menuMode = 0;
                                    break;
                                case -1:
                                case Canvas.KEY_NUM2:
                                    if (this.menuMode > 0) {
                                        this.menuMode--;
                                        break;
                                    }
                                    this.menuMode = 6;
                                    break;
                                default:
                                    break;
                            }
                        } else if (GameState.itemScript == null || GameState.itemScript.isFinished()) {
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
                                        // cursorHidden means focus is on the three bag tabs above
                                        // the grid.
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
                                                case Canvas.KEY_NUM5:
                                                    this.cursorHidden = false;
                                                    this.refreshItems(this.bagTab);
                                                    if (this.bagItems.length != 0) {
                                                        this.selectedItem = this.bagItems[this.cursorSlot];
                                                    }
                                                    break;
                                                case -4:
                                                case Canvas.KEY_NUM6:
                                                    if (this.bagTab < this.equipCount - 1) {
                                                        this.bagTab++;
                                                        this.refreshItems(this.bagTab);
                                                    }
                                                    break;
                                                case -3:
                                                case Canvas.KEY_NUM4:
                                                    if (this.bagTab > 0) {
                                                        this.bagTab--;
                                                        this.refreshItems(this.bagTab);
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
                                        if (this.bagItems.length != 0) {
                                            itemKeys: switch (keyCode) {
                                                case -6:
                                                case -5:
                                                case Canvas.KEY_NUM5:
                                                    {
                                                        Buff chosen = this.selectedItem;
                                                        // Type id 57 and type 7 items get no action box.
                                                        if (chosen != null && chosen.template.typeId != 57 && chosen.template.type != 7) {
                                                            int kind = chosen.getKind();
                                                            this.dialogOpen = true;
                                                            this.actionCursor = 0;
                                                            StringBuffer buffer = new StringBuffer();
                                                            int count = 0;
                                                            // Each case appends a string-table label and its
                                                            // action code. Labels are separated by spaces, and
                                                            // handleKeyAction reads actionCodes[actionCursor]: 5
                                                            // use, 2 equip, 0 enchant. The last entry, code 4,
                                                            // only closes the box.
                                                            switch (kind) {
                                                                case 0:
                                                                    {
                                                                        this.stringTable.appendChars((short) 54, buffer);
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
                                                                        this.stringTable.appendChars((short) 52, buffer);
                                                                        buffer.append(' ');
                                                                        this.actionCodes[0] = 2;
                                                                        count++;
                                                                        this.stringTable.appendChars((short) 50, buffer);
                                                                        buffer.append(' ');
                                                                        this.actionCodes[1] = 0;
                                                                        count++;
                                                                        break;
                                                                    }
                                                                case 8:
                                                                    {
                                                                        this.stringTable.appendChars((short) 50, buffer);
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
                                                            this.stringTable.appendChars((short) 53, buffer);
                                                            this.actionCodes[count] = 4;
                                                            count++;
                                                            this.actionCount = count;
                                                            this.actionText = buffer.toString().toCharArray();
                                                            // Each line of the box is 16 px high.
                                                            this.actionBoxHeight = this.actionCount << 4;
                                                            this.actionBoxWidth = this.textRenderer.getLineHeight() << 1;
                                                        }
                                                        break;
                                                    }
                                                case -4:
                                                case Canvas.KEY_NUM6:
                                                    if (this.cursorSlot < this.bagItems.length - 1) {
                                                        this.cursorSlot++;
                                                        // The bag shows 8 rows of 4 cells (32) from row
                                                        // itemScroll. For example, with itemScroll 0 the
                                                        // cursor reaching 32 scrolls one row.
                                                        if (this.cursorSlot - (this.itemScroll << 2) >= 32) {
                                                            this.itemScroll++;
                                                        }
                                                    }
                                                    break;
                                                case -3:
                                                case Canvas.KEY_NUM4:
                                                    if (this.cursorSlot > 0) {
                                                        this.cursorSlot--;
                                                        if (this.cursorSlot < this.itemScroll << 2) {
                                                            this.itemScroll--;
                                                        }
                                                    }
                                                    break;
                                                case -2:
                                                case Canvas.KEY_NUM8:
                                                    if (this.cursorSlot < this.bagItems.length - 4) {
                                                        this.cursorSlot += 4;
                                                    } else if (this.bagItems.length - this.cursorSlot <= 4) {
                                                        this.cursorSlot = this.bagItems.length - 1;
                                                    }
                                                    if (this.cursorSlot - (this.itemScroll << 2) >= 32) {
                                                        this.itemScroll++;
                                                    }
                                                    break;
                                                case -1:
                                                case Canvas.KEY_NUM2:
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
                                            // The selected item always follows the cursor after a
                                            // move.
                                            this.selectedItem = this.bagItems[this.cursorSlot];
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
                                            case Canvas.KEY_NUM5:
                                                {
                                                    // Page 2 lists the nine cards of Buff.cardIds.
                                                    // equipped[5] is the card slot, and the card's
                                                    // typeId becomes the selected skill.
                                                    Buff card = new Buff((short) Buff.cardIds[this.equipIndex]);
                                                    if (GameState.player.getItemCount(card.getId()) != 0) {
                                                        if (GameState.player.equipped[5] != null) {
                                                            GameState.player.equipped[5].unequip();
                                                        }
                                                        GameState.player.equipped[5] = card;
                                                        GameState.player.equipped[5].equip();
                                                        GameState.player.selectedSkill = GameState.player.equipped[5].template.typeId;
                                                        this.dialogBox.show("Th\u1ebb v\u00f5 t\u01b0\u1edbng \u0111\u01b0\u1ee3c trang b\u1ecb");
                                                        break;
                                                    }
                                                    this.dialogBox.show("Kh\u00f4ng c\u00f3 th\u1ebb v\u00f5 t\u01b0\u1edbng, Kh\u00f4ng th\u1ec3 trang b\u1ecb");
                                                    break;
                                                }
                                            case -2:
                                            case Canvas.KEY_NUM8:
                                                this.equipIndex++;
                                                // The card cursor wraps within 0..8.
                                                if (this.equipIndex > 8) {
                                                    this.equipIndex = 0;
                                                }
                                                this.loadEquipStats();
                                                break;
                                            case -1:
                                            case Canvas.KEY_NUM2:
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
                                        // In the quest detail, -6 switches to the item lines when
                                        // the quest has any, and -7 steps back one level.
                                        if (this.questDetailShown && !this.craftConfirmed) {
                                            if (keyCode == -7) {
                                                this.questDetailShown = false;
                                            }
                                            if (keyCode == -6 && this.hasItemLines) {
                                                this.craftConfirmed = true;
                                            }
                                            break;
                                        }
                                        if (this.questDetailShown && this.craftConfirmed) {
                                            if (keyCode == -7) {
                                                this.craftConfirmed = false;
                                            }
                                            break;
                                        }
                                        switch (keyCode) {
                                            case -7:
                                                if (!this.doneListShown && !this.openListShown) {
                                                    this.active = false;
                                                    break menuKeys;
                                                }
                                                if (!this.doneListShown && !this.openListShown) {
                                                    break menuKeys;
                                                }
                                                this.doneListShown = false;
                                                this.openListShown = false;
                                                this.doneQuestCursor = 0;
                                                this.doneQuestScroll = 0;
                                                break menuKeys;
                                            case -6:
                                            case -5:
                                            case Canvas.KEY_NUM5:
                                                break;
                                            case -2:
                                            case Canvas.KEY_NUM8:
                                                if (!this.openListShown && !this.doneListShown) {
                                                    this.questHeadingCursor++;
                                                    // The heading cursor is clamped to 0 (open quests)
                                                    // and 1 (done quests).
                                                    if (this.questHeadingCursor > 1) {
                                                        this.questHeadingCursor = 1;
                                                    }
                                                    break menuKeys;
                                                }
                                                if (this.openListShown) {
                                                    if (this.openQuestCursor < this.openQuests.length - 1) {
                                                        this.openQuestCursor++;
                                                        // Lists show four rows, and the scroll follows the
                                                        // cursor.
                                                        if (this.openQuestScroll + 4 - 1 < this.openQuestCursor) {
                                                            this.openQuestScroll++;
                                                        }
                                                    }
                                                    break menuKeys;
                                                }
                                                if (this.doneListShown && this.doneQuests != null) {
                                                    if (this.doneQuestCursor < this.doneQuests.length - 1) {
                                                        this.doneQuestCursor++;
                                                        if (this.doneQuestScroll + 4 - 1 < this.doneQuestCursor) {
                                                            this.doneQuestScroll++;
                                                        }
                                                    }
                                                    break menuKeys;
                                                }
                                                break;
                                            case -1:
                                            case Canvas.KEY_NUM2:
                                                if (!this.openListShown && !this.doneListShown) {
                                                    this.questHeadingCursor--;
                                                    if (this.questHeadingCursor < 0) {
                                                        this.questHeadingCursor = 0;
                                                    }
                                                    break menuKeys;
                                                }
                                                if (this.openListShown && this.openQuestCursor > 0) {
                                                    this.openQuestCursor--;
                                                    if (this.openQuestCursor < this.openQuestScroll) {
                                                        this.openQuestScroll = this.openQuestCursor;
                                                    }
                                                    break menuKeys;
                                                }
                                                if (this.doneListShown && this.doneQuests != null && this.doneQuestCursor > 0) {
                                                    this.doneQuestCursor--;
                                                    if (this.doneQuestCursor < this.doneQuestScroll) {
                                                        this.doneQuestScroll = this.doneQuestCursor;
                                                    }
                                                }
                                                break menuKeys;
                                            default:
                                                break menuKeys;
                                        }
                                        // Fire on a heading opens its list, but only if that list
                                        // exists.
                                        if (!this.openListShown && !this.doneListShown) {
                                            if (this.questHeadingCursor == 0 && this.openQuests != null) {
                                                this.openListShown = true;
                                            }
                                            if (this.questHeadingCursor == 1 && this.doneQuests != null) {
                                                this.doneListShown = true;
                                            }
                                            break;
                                        }
                                        if (this.openListShown) {
                                            this.detailQuest = this.openQuests[this.openQuestCursor];
                                            // Only completed or fulfilled quests open a detail.
                                            if (!this.detailQuest.completed && !this.detailQuest.fulfilled) {
                                                break;
                                            }
                                            this.questDetailShown = true;
                                            break;
                                        }
                                        if (this.doneListShown) {
                                            this.detailQuest = this.doneQuests[this.doneQuestCursor];
                                            if (!this.detailQuest.completed && !this.detailQuest.fulfilled) {
                                                break;
                                            }
                                            this.detailQuest = this.doneQuests[this.doneQuestCursor];
                                            this.questDetailShown = true;
                                            break;
                                        }
                                        if (this.detailQuest != null) {}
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
                                        // While tabFocused is set, keys move between the five
                                        // tabs; otherwise they move inside the list.
                                        if (this.tabFocused) {
                                            switch (keyCode) {
                                                case -7:
                                                    this.achievementTab = 0;
                                                    this.achievementIds = PlayerProgress.getInstance().getSortedIds(this.achievementTab);
                                                    this.achievementScroll = 0;
                                                    this.achievementCursor = 0;
                                                    this.active = false;
                                                    break menuKeys;
                                                case -6:
                                                case -5:
                                                case Canvas.KEY_NUM5:
                                                    if (this.achievementIds != null) {
                                                        this.tabFocused = false;
                                                        break;
                                                    }
                                                    break menuKeys;
                                                case -2:
                                                case Canvas.KEY_NUM8:
                                                    if (this.achievementTab < 4) {
                                                        this.achievementTab++;
                                                    }
                                                    // Tab 4 is the records panel, which has no ids.
                                                    if (this.achievementTab == 4) {
                                                        this.achievementIds = null;
                                                        break;
                                                    }
                                                    this.achievementIds = PlayerProgress.getInstance().getSortedIds(this.achievementTab);
                                                    break;
                                                case -1:
                                                case Canvas.KEY_NUM2:
                                                    if (this.achievementTab > 0) {
                                                        this.achievementTab--;
                                                    }
                                                    this.achievementIds = PlayerProgress.getInstance().getSortedIds(this.achievementTab);
                                                    break;
                                                default:
                                                    break menuKeys;
                                            }
                                            this.achievementScroll = 0;
                                            this.achievementCursor = 0;
                                            break;
                                        }
                                        switch (keyCode) {
                                            case -7:
                                                this.tabFocused = true;
                                                break;
                                            case -2:
                                            case Canvas.KEY_NUM8:
                                                if (this.achievementIds != null && this.achievementCursor < this.achievementIds.length - 1) {
                                                    // Five rows are visible, so moving past the fifth
                                                    // scrolls. For example, scroll 0 with the cursor
                                                    // going from 4 to 5 makes the scroll 1.
                                                    if (this.achievementCursor - this.achievementScroll >= 4) {
                                                        this.achievementScroll++;
                                                    }
                                                    this.achievementCursor++;
                                                }
                                                break;
                                            case -1:
                                            case Canvas.KEY_NUM2:
                                                if (this.achievementIds != null && this.achievementCursor > 0) {
                                                    if (this.achievementScroll == this.achievementCursor) {
                                                        this.achievementScroll--;
                                                    }
                                                    this.achievementCursor--;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 6:
                                    {
                                        switch (this.optionsPage) {
                                            case 0:
                                                {
                                                    switch (keyCode) {
                                                        case -7:
                                                            this.active = false;
                                                            break;
                                                        case -6:
                                                        case -5:
                                                        case Canvas.KEY_NUM5:
                                                            {
                                                                if (!this.confirmOpen) {
                                                                    // Option codes: 0 save, 1 load, 2 volume page, 3
                                                                    // help page, 4 quit.
                                                                    int option = this.optionEntries[this.optionsCursor];
                                                                    switch (option) {
                                                                        case 0:
                                                                            {
                                                                                char[] text = this.stringTable.getChars((short) 185);
                                                                                // Saving is refused while a script runs, on map 0
                                                                                // and during a trial. A yes goes to onStart case 10.
                                                                                if (GameState.runningScript != null && !GameState.runningScript.isFinished()) {
                                                                                    this.dialogBox.show(text);
                                                                                    this.callback = null;
                                                                                    break;
                                                                                }
                                                                                if (GameState.map.mapId == 0) {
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
                                                                                // A yes reloads the save through onStart case 6.
                                                                                this.dialogBox.callback = this;
                                                                                this.dialogBox.pendingAction = 6;
                                                                                char[] text = this.stringTable.getChars((short) 104);
                                                                                this.dialogBox.showOptions(text);
                                                                                break;
                                                                            }
                                                                        case 2:
                                                                            this.optionsPage = 3;
                                                                            break;
                                                                        case 3:
                                                                            this.optionsPage = 4;
                                                                            this.helpScroll = 0;
                                                                            break;
                                                                        case 4:
                                                                            {
                                                                                char[] text = this.stringTable.getChars((short) 70);
                                                                                // Quitting is confirmed through onStart case 4.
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
                                                        case Canvas.KEY_NUM8:
                                                            if (this.optionsCursor < this.optionEntries.length - 1) {
                                                                this.optionsCursor++;
                                                            }
                                                            break;
                                                        case -1:
                                                        case Canvas.KEY_NUM2:
                                                            if (this.optionsCursor > 0) {
                                                                this.optionsCursor--;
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
                                                            this.optionsPage = 0;
                                                            break;
                                                        case -4:
                                                        case Canvas.KEY_NUM6:
                                                            MusicPlayer.getInstance().volumeUp();
                                                            break;
                                                        case -3:
                                                        case Canvas.KEY_NUM4:
                                                            MusicPlayer.getInstance().volumeDown();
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
                                                            this.optionsPage = 0;
                                                            break;
                                                        case -2:
                                                        case Canvas.KEY_NUM8:
                                                            // Help only scrolls when its text is taller than 170
                                                            // px, 16 px a step, up to helpHeight - 32.
                                                            if (this.helpHeight > 170) {
                                                                this.helpScroll += 16;
                                                                if (this.helpScroll >= this.helpHeight - 32) {
                                                                    this.helpScroll = this.helpHeight - 32;
                                                                }
                                                            }
                                                            break;
                                                        case -1:
                                                        case Canvas.KEY_NUM2:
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
                                                // Leaving the enchant page goes back to the bag, and
                                                // the waiting script gets 200.
                                                this.menuMode = 1;
                                                this.enchantCursor = 0;
                                                this.enchantScroll = 0;
                                                if (this.callback != null) {
                                                    this.callback.onCallback(200, null);
                                                    this.callback = null;
                                                }
                                                break;
                                            case -6:
                                            case -5:
                                            case Canvas.KEY_NUM5:
                                                {
                                                    if (this.guideRunning) {
                                                        this.guidedEnchant();
                                                        break;
                                                    }
                                                    // confirmed tells which side is which: true means
                                                    // the bag item is the equipment and the list holds
                                                    // gems, false the reverse.
                                                    Buff target = this.confirmed ? this.selectedItem : this.enchantChoices[this.enchantCursor];
                                                    Buff source;
                                                    // A requiredType of 0 lets the source go on any
                                                    // type.
                                                    if ((source = !this.confirmed ? this.selectedItem : this.enchantChoices[this.enchantCursor]).template.requiredType != 0
                                                            && target.template.type != source.template.requiredType) {
                                                        StringBuffer buffer;
                                                        (buffer = new StringBuffer()).append(source.template.name)
                                                                .append("Ch\u1ec9 c\u00f3 th\u1ec3 cho {")
                                                                .append(Item.typeName(source.template.requiredType)).append("} Ph\u1ee5 Ma.");
                                                        this.dialogBox.show(buffer.toString());
                                                        break;
                                                    }
                                                    // The target's quality must be at least the
                                                    // source's.
                                                    if (target.template.quality < source.template.quality) {
                                                        StringBuffer buffer;
                                                        (buffer = new StringBuffer()).append(target.template.name)
                                                                .append(" \u0111\u1eb3ng c\u1ea5p v\u1eadt ph\u1ea9m kh\u00f4ng \u0111\u1ea1t t\u1edbi {")
                                                                .append(Item.qualityName(source.template.quality)).append("}");
                                                        this.dialogBox.show(buffer.toString());
                                                        break;
                                                    }
                                                    // After a yes, onStart case 111 carries out the
                                                    // enchant.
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
                                            case Canvas.KEY_NUM8:
                                                this.enchantCursor++;
                                                // Nine rows are visible, and the cursor wraps at
                                                // both ends.
                                                if (this.enchantCursor - this.enchantScroll >= 9) {
                                                    this.enchantScroll++;
                                                }
                                                if (this.enchantCursor > this.enchantChoices.length - 1) {
                                                    this.enchantCursor = 0;
                                                    this.enchantScroll = 0;
                                                }
                                                break;
                                            case -1:
                                            case Canvas.KEY_NUM2:
                                                this.enchantCursor--;
                                                if (this.enchantCursor < this.enchantScroll) {
                                                    this.enchantScroll--;
                                                }
                                                if (this.enchantCursor < 0) {
                                                    this.enchantCursor = this.enchantChoices.length - 1;
                                                    // Wrapping to the end shows the last nine rows. For
                                                    // example, 12 choices give cursor 11 and scroll 3.
                                                    this.enchantScroll = this.enchantChoices.length > 9 ? this.enchantCursor - 9 + 1 : 0;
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
                            this.keyState.clearKeys();
                        }
                    } else if (!this.keysIgnored) {
                        // -6 on the field opens the menu on the status page, except while the hero
                        // is transformed or input is locked.
                        if (keyCode == -6 && !GameState.player.isTransformed() && !this.inputLocked) {
                            this.inMenu = true;
                            this.loadWorldMap();
                            this.active = false;
                            this.menuMode = 0;
                            this.optionsPage = 0;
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
                                    this.loadWorldMap();
                                    break;
                                case 5:
                                    this.achievementTab = 0;
                                    this.achievementCursor = 0;
                                    this.achievementScroll = 0;
                                    this.active = true;
                                    break;
                                case 6:
                                    this.optionsCursor = 0;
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
                            // Any other key goes to keyState and to the hero.
                            this.keyState.pressKey(keyCode);
                            if (GameState.player != null) {
                                GameState.player.handleKey(keyCode);
                            }
                        }
                    }
                }
            } else {
                // exitPending ends on the release of key code 0.
                if (exitPending) {
                    if (keyCode == 0) {
                        this.exitPending = false;
                        this.callback.onCallback(0, null);
                    }
                } else if (!this.speechOpen && (!this.keysIgnored || this.inMenu)) {
                    int bit;
                    // A release clears that key's bit in keyState.pressed, except while a speech
                    // box is open or keys are ignored outside the menu.
                    if ((bit = Camera.keyToIndex(keyCode)) >= 0) {
                        this.keyState.pressed &= ~(1 << bit);
                        System.currentTimeMillis();
                    }
                }
            }
        }
        // The queue is drained in full on each call, so writing restarts at slot 0.
        keyQueueEnd = 0;
    }
	private boolean[] effectDone = new boolean[ 10 ];
	private int pageNumber;
	private int pageOffset;
	int selectedCard;

	public GameScreen()
	{
		hpBarShown = 0;
		confirmed = false;
		enchantChoices = null;
		enchantCursor = 0;
		enchantScroll = 0;
		active = false;
		// The menu's first page is the bag (1) until a caller sets another.
		menuMode = 1;
		equipCount = 3;
		optionEntries = new int[] { 0, 1, 2, 3, 4 };
		optionsCursor = 0;
		glowEntries = new long[ 20 ];
		glowCount = 0;
		barEntries = new int[ 20 ];
		barCount = 0;
		pageNumber = 1;
		pageOffset = 0;
		descriptions = new String[] {
			"Th\u1ebb v\u00f5 t\u01b0\u1edbng c\u00f3 th\u1ec3 \u0111\u1ea1t \u0111\u01b0\u1ee3c trong tr\u1eadn \u0111\u00e1nh, c\u00e0ng kh\u00f3 kh\u0103n th\u1ebb v\u00f5 t\u01b0\u1edbng \u0111\u1ea1t \u0111\u01b0\u1ee3c ph\u1ea9m c\u1ea5p c\u00e0ng t\u1ed1t.",
			"Sau khi ti\u00eau di\u1ec7t BOSS c\u00f3 th\u1ec3 \u0111\u1ea1t \u0111\u01b0\u1ee3c th\u1ebb v\u00f5 t\u01b0\u1edbng."
		};
		selectedCard = -1;
		scrollIndex = -1; // the card tip ticker stays off until a script (op 105 mode 10) picks a line
		visible = true;
		textRenderer = TextRenderer.getInstance();
		portrait = new Sprite();
		floatDigits = new byte[ 100 ];
		floatDigitStart = new byte[ 20 ];
		this.floatHeights = new short[ 20 ];
		floatCritical = new boolean[ 20 ];
		floatMovers = new Mover[ 20 ];
		floatDigitCount = new byte[ 20 ];
		floatNext = new byte[ 20 ];
		floatPrev = new byte[ 20 ];
		floatAge = new byte[ 20 ];
		// offsets grow in steps of 5
		int offset = 0;
		for( int i = 0; i < 20; i++ )
		{
			// Slot i keeps its digits at 5i .. 5i + 4; for example, slot 19 uses 95..99. This fits
			// floatDigits' 100 bytes and showDamage's five-digit cap.
			floatDigitStart[ i ] = (byte) offset;
			offset += 5;
		}
		world = GameMap2.getInstance();
		world.init();
		imageBank = ImageCache.getInstance();
		cs = ObjectRegistry.getInstance();
		stringTable = TextTable.getInstance();
		dialogBox = new DialogBox();
		dialogBox.callback = this;
		keyState = new Camera();
		audioPlayer = GameState.screen;
		titleChars = stringTable.getChars( (short) 144 );
		subtitleChars = stringTable.getChars( (short) 145 );
		stringTable.getChars( (short) 189 );
		lookup = new Hashtable();
	}

	/**
	 * Reads what saveState writes after Buff.halfPrice: a byte count, that many UTF keys each with
	 * a short id, then the version short.
	 */
	private void loadLookup( DataInputStream dataStream ) throws IOException
	{
		lookup = new Hashtable();
		byte count = dataStream.readByte();
		for( int i=0; i< count; i++ )
		{
			String key = dataStream.readUTF();
			short id = dataStream.readShort();		
			lookup.put( key,new Integer( id ) );


		}
		
		version = dataStream.readShort();
	}	

	/**
	 * Opens the options tab straight on page 1 with the hero stopped. false does nothing.
	 */
	final void activate(
		final boolean open )
	{
		if( !open )
		{
			return;
		}
		
		GameState.player.state = 2;
		GameState.player.stop();
		active = true;
		inMenu = true;
		menuMode = 6;
		enterPhase();
		this.optionsPage = 1;
		
	}
	
	/**
	 * Starts the battle fade over a captured frame. drawGlow fades the white buffer in and out,
	 * and render shows the snapshot during the second half.
	 */
	final void setSnapshot(
	    Image fadeImage )
	{
		fadeStep = 0;
		battleActive = true;
		this.fadeImage = fadeImage;
		// fb is one 120x160 quarter (19200 pixels). Each draw copies it into all four quarters of
		// the 240x320 screen.
		fb = new int[ 160 * 120 ];
		for( int length = fb.length, i = 0; i < length; i++ )
		{
			fb[ i ] = 0xffffff;
		}
		
	}
	
	/**
	 * Each type sets transitionPos to the value drawTransition counts from. Types 9 and 10 need a
	 * white buffer in fb, and 11 a black, fully transparent one.
	 */
	public final void startTransition(
	    int type )
	{
		restoreFacing = false;
		talkPartner = null;
		transitionActive = true;
		transitionType = type;
		switch( type )
		{
		case 9:
			int [] pixels = new int[ 19200 ];
			for( int i = 0, length = pixels.length; i < length; i++ )
			{
				pixels[ i ] = 0xffffff;
			}
			fb = pixels;
			transitionPos = 0;
			break;
		case 11:
			fb = new int[ 160 * 120 ];
			transitionPos = 0;
			break;
		case 5:
			transitionPos = 0;
			break;
		case 10:
			fb = new int[ 19200 ];
			for( int i = 0,length= fb.length;i < length;i++ )
			{
				fb[i] = 0xffffff;
			}
			transitionPos = 0;
			break;
		case 1:
			transitionPos = 10;
			break;
		case 6:
			transitionPos = 200;
			break;
		case 2:
		case 3:
		case 4:
		case 8:
		case 7:
			transitionPos = 0;
			break;
		case 107:
			transitionPos = 45;
			break;
		}
		
	}
	
	// each event packs x in bits 14..27, y in bits 0..13 and its age in bits 28..31
	public final void addEvent(
	    int x,
	    int y )
	{	if( eventCount < (20) )
		{
			
			eventCount ++;
		}else
		{
			// With 20 entries the oldest is dropped by moving the head.
			eventHead ++;
			if( eventHead >= 20 ){eventHead = 0;}
		}
		// For example, head 3 with 20 entries puts the new one at (3 + 19) % 20 = 2.
		int pos = ((eventHead + eventCount - 1) % (20));
		
		// The age bits start at 0. x keeps 14 bits, so it must stay under 16384.
		eventList[ pos ] = ((x << 14) | (y & 0x3fff));
		
	}
	private void drawEvents(
	    Graphics g )
	{
		if( eventCount == 0 ) return;
		int x, 
		i = eventHead,  remaining = eventCount;
		
		// The ring is walked in two parts: from head to the end of the array, then from 0.
		for( ;i < 20  &&  remaining > 0; remaining--, i++ )
		{
			 
			x =  (( eventList[ i ] >> 14 ) & 0x3fff);
			int y = eventList[ i ] & 0x3fff;
			int age = eventList[ i ] >> 28 & 0xf;
			drawMarker(g, x, y, age);
			age ++;
			// The new age is written into bits 28..31 without touching x and y.
			eventList[ i ] &= ( (1 << 28) - 1 );
			eventList[ i ] |= (age << 28);
		}
		
		if( remaining > 0 )
		for( 
				 i = 0; i < (eventHead ) && remaining > 0; i++ )
		{
			 
			x =  (( eventList[ i ] >> 14 ) & 0x3fff);
			int y = eventList[ i ] & 0x3fff;
			int age = eventList[ i ] >> 28 & 0xf;
			drawMarker(g, x, y, age);
			age ++;
			remaining--;
			eventList[ i ] &= ( (1 << 28) - 1 );
			eventList[ i ] |= (age << 28);
		}
		
		// Markers are dropped from the head once they reach age 5, so each one shows ages 0..4.
		while( (eventList[ eventHead ] >> 28 & 0xf) >= (5 ))
		{
			
			eventList[ eventHead ] = 0;
			eventCount --;
			eventHead ++;
			
			if (eventHead >= 20) eventHead = 0;
		
		}
    	}
	
	public final void setMode(
	    final int newMode,
	    final boolean shown,
	    final int color,
	    final int opacity )
	{
		// modeVisible is stored even when the mode does not change.
		modeVisible = shown;
		
		// Setting the same mode again is ignored, except for mode 3, whose tint is rebuilt with
		// the new colour and opacity.
		if( mode == newMode )
		{
			if( mode != 3 ) 
				return;
		}
  
		tintColor = color;
		tintOpacity = opacity;
		  
		offscreenImage = null;
		mode = newMode;
 

		switch( mode )
		{
		case 1:
			return;
		case 4:
			// Mode 4 builds a white mask from resourceData, which prepareLevel loads.
			offscreenImage = Image.createImage(
			    resourceData,
			    0,
			    resourceData.length );
			offscreenImage = DrawUtil.toWhiteMask( offscreenImage );
			
			
			
			break;
           
		case 2:
			effectSprite = new Sprite();
			
			ObjectRegistry.getInstance().register( (short)122, effectSprite );
			effectSprite.sequenceId = 4;
			effectSprite.restart();
			particleX = new int[ 20 ];
			particleY = new int[ 20 ];
			particleDx = new int[ 20 ];
			particleDy = new int[ 20 ];
			particleWave = new int[ 20 ];
			particleWavePhase = new int[ 20 ];
			particleTicks = new int[ 20 ];
			particleAges = new int[ 20 ];
			for( int count = 20, i = 0; i < count; i++ )
			{
				resetParticle( i );
			}
			break;
		case 3:
			   
			fb = new int[ 19200 ];
			// opacity is a percentage; for example, 40 gives alpha 102.
			int rgb = ( opacity * 255 / 100 << 24 ) | color;
			for( int i = 0, length = fb.length; i < length; i++ )
			{
				fb[ i ] =rgb;
			}
			
			break;
		case 5:
			return;
		default:
			// Every other mode drops the pixel buffer.
			fb = null;
			break;
		}
		
	}

	private void drawParticles( Graphics g )
	{
		int i;
		// Nothing is drawn while the screen flash is on.
		if( flashOn ) return;
		switch( mode )
		{
		case 0: return;
		case 2:
			for( i = 0; i < 20; i ++ )
			{
				
				effectSprite.frameSet.draw( g,
					4, particleAges[ i ],         
					particleX[ i ], particleY[ i ],
					effectSprite );
				 
				// A particle that has left the 240x320 screen is respawned before it moves.
				if( particleY[ i ] < 0 ||
				        particleX[ i ] < 0 ||
				        particleY[ i ] > 320 ||
				        particleX[ i ] > 240 )
				{
					resetParticle( i );
				}
				// Each frame it drifts sideways by dx plus the current wave offset and rises by
				// dy.
				particleX[ i ] += particleDx[ i ] + waveOffsets[ particleWave[ i ] ][ particleWavePhase[ i ] ];
				particleY[ i ] -= particleDy[ i ];
				particleTicks[ i ] ++;
				// Every third frame a new wave phase is picked at random.
				if( particleTicks[ i ] >= 3 ) 
				{
					particleWavePhase[ i ] = GameState.randomRange( 0, waveOffsets[ particleWave[ i ] ].length - 1);
					particleTicks[ i ] = 0;
			
				}

				particleAges[ i ] ++;
				if( particleAges[ i ] > effectSprite.lastFrame )
				{
					particleAges[ i ] = 0;
				}
			}
			break;
		case 3:
		case 7:
		case 8:
			// Modes 3, 7 and 8 lay the fb tint over the screen in four quarters.
			if( fb == null ) return;
			DrawUtil.drawPixelBlock( 
				g, fb, 
				120,
				0, 0, 
				120, 160 );
			DrawUtil.drawPixelBlock(
				g, fb,
				120,
				0, 160,
				120, 160 );
			DrawUtil.drawPixelBlock(
				g, fb,
				120,
				120, 0,
				120, 160 );
			DrawUtil.drawPixelBlock(
				g, fb,
				120,
				120, 160,
				120, 160 );
			break;
		}
		
	}
   
	private void resetParticle(
	    int index )
	{
		// With viewWidth 240 the range is 0..240.
		particleX[ index ] = GameState.randomRange( (240 - viewWidth) >> 1,viewWidth );
		particleY[ index ] = GameState.randomRange(100, 320  );
		particleDx[ index ] = GameState.randomRange(0, 100) % (2 + particleWave[ index ]) + particleWave[ index ];
		particleDy[ index ] = GameState.randomRange( 0, 100 ) % 3 + (particleWave[ index ] << 1) + 1;
		particleWave[ index ] = GameState.randomRange( 0, 100 ) % waveOffsets.length;
		particleWavePhase[ index ] = GameState.randomRange( 0, waveOffsets[ particleWave[ index ] ].length - 1);
       
		particleTicks[ index ] = 0;
		// Ages start at a random frame so the particles do not animate in step.
		particleAges[ index ] = GameState.randomRange(0, 100) % (effectSprite.lastFrame  + 1);
	}
	private Sprite ripple;
	private void drawMarker(
		Graphics g,
		int x,
		int y,
		int frame )
	{
		x-= cameraX;
		y-= cameraY;
		g.setColor( 0xff00 );
		if( ripple == null )
		{
			// water ripple: animation 303, sequence 0, a frame per step of the ripple
			ripple = new Sprite();
			cs.register( (short) 303, ripple );
		}
		ripple.frameSet.draw(
			g,
			0,
			frame,
			x,
			y,
			ripple );
		

	}

	private void drawTransition(
	    Graphics g )
	{
		// Each type draws one step per frame and then calls the callback once. Only type 107
		// checks it for null, so every other type needs a callback set.
		if( !transitionActive ) return;
		switch( transitionType )
		{
		// Type 3: a black square grows from the top-left of every 20x20 cell, 2 px a frame. After
		// 11 frames the screen is covered.
		case 3:
			g.setColor( 0 );
			for( int y = 0; y < 320; y +=20 )
			{
				for( int x = 0; x < 240; x +=20 )
				{
					g.fillRect( x, y, transitionPos, transitionPos );
				}
			}
			transitionPos += 2;
			if( transitionPos > 20 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
			break;
		// Type 4: the squares grow from each cell's centre; for example, size 10 gives an inset of
		// 5.
		case 4:
			g.setColor( 0 );
			int inset = (20 - transitionPos) >> 1;
			for( int y = 0; y < 320; y +=20 )
			{
				for( int x = 0; x < 240; x +=20 )
				{
					g.fillRect( x + inset, y + inset, transitionPos, transitionPos );
				}
			}
			transitionPos += 2;
			if( transitionPos > 20 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
			break;
		// Type 1: a black curtain moves right 10 px a frame with two flickering bars at its edge,
		// and ends at 240.
		case 1:
			g.setColor( 0 );
			g.fillRect( 0, 0, transitionPos, 320 );
			int w = 10; 
			int h = 5;
			// The bars alternate between widths 12 and 3 and widths 8 and 7 every frame.
			if( toggle )
			{
				w += 2;
				h -= 2;
			}else
			{
				w -= 2;
				h += 2;
			}
			toggle = !toggle;
			g.fillRect( 10 + transitionPos, 0, w, 320 );
			g.fillRect( 25 + transitionPos, 0, h, 320 );
			
			
			transitionPos += 10;
			
			if( transitionPos >= 240 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
    
			break;
		// Type 5: a centred black circle grows 30 px a frame until it is wider than 320.
		case 5:
			g.setColor( 0 );
			g.fillArc( 
			    (240 - transitionPos) >> 1,
			    (320 - transitionPos) >> 1,
			                transitionPos,
			                transitionPos,
			                0,
			                360 );
			transitionPos += 30;
			if( transitionPos > 320 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
			break;
		// Type 10: the white buffer fades out with alpha 255 - pos * 15, which is 0 at pos 17.
		// Once pos passes 17, mode 3 gets a fixed tint back in fb and other modes drop fb.
		case 10:
	
			if( transitionPos > (fadeSteps >> 1 ) )
			{
				transitionActive = false;
				if( mode == 3 )
				{
					for( int u = 0,l = fb.length;u < l;u++ )
					{
						fb[u] = 0x8c5e39b2;
					}
				}else
				{
					fb = null;
				}
				callback.onCallback( 0, null );
				return;
			}
			{
				for( int u = 0,l = fb.length;u < l;u++ )
				{
					fb[u] &= 0xffffff;
					fb[u] |= ( (255 - transitionPos * transitionStep) << 24 );
				}
				transitionPos++;
				DrawUtil.drawPixelBlock(
			           g,
			           fb,
			           120,
			           0, 0, 
			           120, 160 );
			     
				DrawUtil.drawPixelBlock(
			           g,
			           fb,
			           120,
			           0, 160,
			           120, 160 );
			     
				DrawUtil.drawPixelBlock(
			           g,
			           fb,
			           120,
			           120, 0,
			           120, 160 );
			     
				DrawUtil.drawPixelBlock(
			           g,
			           fb,
			           120,
			           120, 160,
			           120, 160 );
			}
			break;
	     
		// Types 9 and 11 fade the buffer in with alpha pos * 15, reaching 255 at pos 17. Type 9's
		// buffer is white and 11's black.
		case 9:
		case 11:
 
			if( transitionPos > ( fadeSteps >> 1 ) )
			{
				// After showDialog the screen stays black, and dialogDone lets render show the
				// text instead of calling back.
				if( paused )
				{
					dialogDone = true;
					fb = null;
					transitionActive = false;
					g.setColor( 0 );
					g.fillRect( 0, 0, 240, 320 );
				}else
				{
					g.setColor( 0xffffff );
					g.fillRect( 0, 0, 240, 320 );
					fb = null;
					transitionActive = false;
					callback.onCallback( 0, null );
				}
				return;
			}
			{
				for( int u = 0,l = fb.length;u < l;u++ )
				{
					fb[u] &= 0xffffff;
					fb[u] |= ( (transitionPos * transitionStep) << 24 );
				}
				transitionPos++;
				DrawUtil.drawPixelBlock(
			           g,
			           fb,
			           120,
			           0, 0, 
			           120, 160 );
			     
				DrawUtil.drawPixelBlock(
			           g,
			           fb,
			           120,
			           0, 160,
			           120, 160 );
			     
				DrawUtil.drawPixelBlock(
			           g,
			           fb,
			           120,
			           120, 0,
			           120, 160 );
			     
				DrawUtil.drawPixelBlock(
			           g,
			           fb,
			           120,
			           120, 160,
			           120, 160 );
			}
			return;
		case 0:
			break;
		// Type 2: vertical black stripes every 15 px widen 2 px a frame until they meet.
		case 2:
			g.setColor( 0 );
			for( int k = 0; k < 240; k += 15 )
			{
				g.fillRect( k, 0, transitionPos, 320  );
			}
			transitionPos += 2;
			
			if( transitionPos > 15 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
			break;
		// Type 6: rows of nine squares, each 4 px bigger than the one before, march left 30 px a
		// frame from 200 with solid black behind them. It ends below -240.
		case 6:
			g.setColor( 0 );
			int  squareSize = 0, squareX = transitionPos; 
			for( int i = 0; i < 320; i += 36 )
			{
				squareSize = 0;
				squareX = transitionPos;
				for( int v = 0; v < 9; v++ )
				{
					g.fillRect( squareX, i + ((36 - squareSize) >> 1 ), squareSize, squareSize );
					squareSize += 4;
					squareX += 30;
					
				}
				
			}
			
			squareX += 5;
			g.fillRect( squareX, 0, 240 - squareX, 320 );
			transitionPos -= 30;
			if( transitionPos < -240 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
			
			break;
		// Type 7: twelve wedges 30 degrees apart widen 2 degrees a frame. At 30 they cover the
		// full ellipse, which is larger than the screen.
		case 7:
			int angle = transitionPos;
			g.setColor( 0 );
			for( int k = 0; k < 12; k++ )
			{
				g.fillArc( -40, -40, 320, 400, angle, transitionPos );
				angle += 30;
			}
			transitionPos += 2;
			if( transitionPos > 30 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
			break;
		// Type 107: eight wedges 45 degrees apart shrink from 45 to 0, which uncovers the screen.
		case 107:
			angle = transitionPos;
			g.setColor( 0 );
			for( int k = 0; k < 8; k++ )
			{
				g.fillArc( -40, -40, 320, 400, angle, transitionPos );
				angle += 45;
			}
			transitionPos -= 1;
			if( transitionPos <= 0 )
			{
				transitionActive = false;
				if( callback != null )
				callback.onCallback( 0, null );
			}
			break;
		// Type 8: 4-px stripes, alternate ones sliding in from the left and the right, 20 px a
		// frame.
		case 8:
			g.setColor( 0 );
			// y advances 8 per pass: one stripe from the left at y, one from the right at y + 4.
			for( int y = 0; y < 320; y += 4, y += 4 )
			{
				g.fillRect( 0, y, transitionPos, 4 );
				g.fillRect( 240 - transitionPos, y + 4, transitionPos, 4 );
			}
			transitionPos += 20;

			if( transitionPos > 240 )
			{
				transitionActive = false;
				callback.onCallback( 0, null );
			}
			break;
		}
		
	}
    
	/**
	 * Only while the hero is in state 7: ten yellow triangles run around the screen edge, each
	 * pointing at the hero.
	 */
	private void drawTriangles( Graphics g )
	{
		if( GameMap2.getInstance().hero == null ) return;
		if( GameMap2.getInstance().hero.state != 7 ) return;
		int tailPos = 0, point = 0;
		if( triangleBorderPos == null )
		{
			triangleBorderPos = new int[10];
			for( int i = 0; i < triangleBorderPos.length; i++ )
			{
				// 1120 is the screen perimeter, 2 * (240 + 320), so the ten heads start 112 apart.
				triangleBorderPos[i] = i * (1120/10);
			}
		}
		for( int k = 0, l = triangleBorderPos.length; k < l; k++ )
		{
			// Each head moves 40 a frame and wraps, so a lap takes 28 frames.
			triangleBorderPos[k] += (1120/28);
			if( triangleBorderPos[k] > 1120 )
			{ triangleBorderPos[k] -= 1120;
			}
			int headX = 0, headY = 0, tailX = 0, tailY = 0;
			
			point = encodeCoords( triangleBorderPos[k] );
			
			headX = (( point >> 16 ) & 0xffff);
			headY = ( point & 0xffff );
	
			// The tail trails 30 behind the head along the edge.
			tailPos = triangleBorderPos[k] - 30;
			if( tailPos < 0 ) tailPos += 1120;
			point = encodeCoords( tailPos );
			
			tailX = (( point >> 16 ) & 0xffff);
			tailY = ( point & 0xffff );
			int heroX = GameMap2.getInstance().hero.posX  - cameraX;
			int heroY = GameMap2.getInstance().hero.posY  - cameraY;
			g.setColor( 0xffff00 );
			g.fillTriangle( 
			    headX, headY, 
			    tailX, tailY,
			                heroX, heroY );
		}
		
	}
	 
	// maps a position along the 240x320 screen border to a point packed as (x << 16) | y
	private static int encodeCoords(
	    int pos )
	{
		int point = 0;
		// For example: 100 gives (100, 0), 300 gives (240, 60), 700 gives (100, 320) and 900 gives
		// (0, 220).
		if( pos < 240 )
		{
			point = (pos << 16);
		}else if( pos < (560) )
		{
			point = (240 << 16) | (pos - 240 );
		}else if( pos < (560 + 240) )
		{
			point = ((800 - pos ) << 16 ) | (320);
			
		}else
		{
			point = ( (1120 - pos) );
		}
		return point;
	}
  
	public final void startStrikes(
	    int[] points,
	    int count )
	{
		// A new burst is ignored while one runs. particleTypes must exist, so initRandomTables has
		// to have run first.
		if( strikesActive ) return;
	
		strikesActive = true;
		frameCount = 0;
		strikePoints = new int[ count ];
		strikeShapes = new short[ count ];
		for( int i = 0; i < count; i++ )
		{
			// Points use the packing drawLightning reads: x in the high half, y in the low half,
			// the sign bit marking a flash.
			strikePoints[ i ] = points[ i ];
			strikeShapes[ i ] = (short) 
			GameState.randomRange( 0, particleTypes.length - 1);
		}

	}
	
	final void setSprites(
	    Sprite [] sprites,
	    ScriptRunner listener )
	{
		transitionSprites = sprites;
		callback = listener;
		spriteTimer = 0;
	}
	
	final void setShaking(
	    boolean on )
	{
		shaking = on;
		shakeTimer = 0;
		
	}
	
	private void drawSprites(
	    Graphics gPtr )
	{
		if( transitionSprites == null  )
		{
			return;
		}
		
		// The sprites play for 10 frames. Then a waiting op 0x35 script is handed loadStep and the
		// list is dropped.
		spriteTimer ++;
		
		if( spriteTimer >= 10 )
		{
			if( callback != null && callback.opcode == 0x35 )
			{
				  
			      callback.onCallback( loadStep, null );
			}
			
			transitionSprites = null;
			return;
		}
		
		for( int i = 0; i < transitionSprites.length; i ++)
		{

			transitionSprites[ i ].draw( gPtr, cameraX, cameraY );
			transitionSprites[i].advanceFrame();
		}
		            
	}
    
	/**
	 * Returns the first index whose name equals name, with null matching null. setEffect looks up
	 * null to find a free slot.
	 */
	private static final int indexOf(
	    final String [] names,
	    final String name )
	{
		final int count = names.length;
		for( int i = 0;i < count; i++ )
		{
			if( names[ i ] == null && name == null )
			{
				return i;
			}
			if( names[i] != null && names[ i ].equals( name ) )
			{
				return i;
			}
		}
		return -1;  
	}

	/**
	 * Adds a named sprite to the ten effect slots; a null sprite instead removes the slot of that
	 * name. When all ten slots are in use the new effect is dropped.
	 */
	final void setEffect(
	    Sprite sprite,
	    String name,
	    boolean stopActors,
	    boolean notifyAtEnd,
	    boolean oneShot )
	{
		if( sprite == null )
		{
			int i;
			if( ( i = indexOf( effectNames,name ) ) >= 0 )
			{
				effectSprites[ i ].releaseImages();
				effectSprites[ i] = null;
				effectNames[ i ] = null;
				effectNotifyAtEnd[ i ] = false;
			}
			return;
		}
		int i  = indexOf( effectNames, null);
		if( i < 0 ) return;
		
		effectSprites[ i ] = sprite;
		effectNotifyAtEnd[ i ] = notifyAtEnd;
		effectNames[ i ] = name;
		effectOneShot[ i ] = oneShot;
		// stopActors halts every actor, projectile and the hero. Otherwise the hero is put back in
		// the actor layer, the actors get onDeath and the projectiles leave the top layer.
		if( stopActors )
		{
    		final int actorCount = world.actorsByLabel.size();
    		
    		for( int j= 0; j < actorCount; j++ )
    		{
    			world.actors[ j ].onStop();
    		}
    		
    		final int npcCount = world.projectileCount;
    		
    		for( int k = 0; k < npcCount; k ++ )
    		{
    			world.projectiles[ k ].onStop();
    		}
    		
    		GameState.player.onStop();
		}else
		{
			GameState.actorLayer.insertSprite( GameState.player );
			int actorCount = world.actorsByLabel.size();
			for( int i1 = 0; i1 < actorCount; i1++ )
			{
				world.actors[i1].onDeath();
			}
			int npcCount = world.projectileCount;
			for( int i1 = 0; i1 < npcCount; i1 ++)
			{
				Npc npc = world.projectiles[ i1 ];
				
				GameState.topLayer.removeSprite( npc );
			}
			
			
		}
		
	}
    private int lightningOrigin;
    private int lightningStep;
    boolean hasSavedData;
    char[] savedData;

    /**
     * Clears marks, confusion and added stats from every actor that is not a boss.
     */
    public final void resetObjects() {
        int count = this.world.actorsByLabel.size();
        for (int i = 0; i < count; ++i) {
            Actor monster;
            if (!(monster = this.world.actors[i]).template.isBoss) {
                monster.setTargetMark(false);
                monster.setStartMark(false);
                monster.setConfused(false);
                monster.removeStats();
            }
        }
    }

    private void drawScriptEffects(Graphics graphics) {
        for (int i = 0; i < 10; ++i) {
            Sprite sprite;
            if ((sprite = this.effectSprites[i]) == null) continue;
            sprite.draw(graphics, this.cameraX, this.cameraY);
            // At its last frame an effect tells the callback once if asked, then is freed if it is
            // one-shot or loops otherwise.
            if (sprite.isLastFrame()) {
                if (this.callback != null && this.effectNotifyAtEnd[i]) {
                    this.callback.onCallback(0, null);
                    this.effectNotifyAtEnd[i] = false;
                }
                if (this.effectOneShot[i]) {
                    this.effectSprites[i].releaseImages();
                    this.effectSprites[i] = null;
                    this.effectNames[i] = null;
                    this.effectNotifyAtEnd[i] = false;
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
        if (!this.strikesActive) {
            return;
        }
        int length = this.strikePoints.length;
        for (int i = 0; i < length; i++) {
            boolean flash = false;
            // Each point packs x in the high half and y in the low half; the sign bit marks a flash
            int x = (this.strikePoints[i] >> 16 & 0x7fff) - this.cameraX;
            int y = (this.strikePoints[i] & 0xffff) - this.cameraY;
            if (this.strikePoints[i] < 0) {
                flash = true;
            }
            // A strike is skipped only when both x and y are at or before the view's origin.
            if (x > 0 || y > 0) {
                this.strikeSprite.frameSet.draw(graphics, this.lightningPhase, this.frameCount, x, y, this.strikeSprite);
                graphics.setColor(16777215);
                if (flash) {
                    this.lightningOrigin = this.strikePoints[i] & 0x7fffffff;
                    // The burst of rays lasts four lightning steps and moves outward: 11, 7, 3 and
                    // 1 lines at offsets 0, 60, 100 and 140 px.
                    if (this.lightningStep <= 3) {
                        graphics.setColor(16777215);
                        int originX = (this.lightningOrigin >> 16 & 0x7fff) - this.cameraX;
                        int originY = (this.lightningOrigin & 0xffff) - this.cameraY;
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
                    // Bytes 1..3 of the pattern pick three randomTable rows; byte 0 is not read.
                    // Each row is a segment whose end moves outward with frameCount.
                    int pattern = this.particleTypes[this.strikeShapes[i]];
                    // Frame 3 shows the sprite only.
                    if (this.frameCount != 3) {
                        for (int j = 1; j < 4; j++) {
                            int segment = pattern >> (j << 3) & 0xff;
                            byte startX = this.randomTable[segment][1];
                            // y follows the row's slope in tenths; for example, slope 15 and x 8
                            // give y 12.
                            int startY = this.randomTable[segment][0] * startX / 10;
                            byte endX = this.randomTable[segment][this.frameCount + 2];
                            int endY = this.randomTable[segment][0] * endX / 10;
                            // Each segment is drawn three pixels wide.
                            graphics.drawLine(x + startX, y + startY, x + endX, y + endY);
                            graphics.drawLine(x + startX + 1, y + startY, x + endX + 1, y + endY);
                            graphics.drawLine(x + startX - 1, y + startY, x + endX - 1, y + endY);
                        }
                    }
                }
            }
        }
        // The sprite alternates between groups 0 and 1 every frame. The burst ends when frameCount
        // reaches the size of the current group.
        this.lightningPhase = this.lightningPhase == 0 ? 1 : 0;
        this.frameCount++;
        if (this.frameCount >= this.strikeSprite.frameSet.groupSize(this.lightningPhase)) {
            this.frameCount = 0;
            this.strikesActive = false;
        }
        this.lightningStep++;
    }

    /**
     * Draws count parallel lines, each 320 px along a diagonal from (x, y): direction 0 up-right,
     * 1 down-right, 2 down-left, 3 up-left. Each start is jittered by up to 5 px.
     */
    private static void drawRays(Graphics graphics, int x, int y, int count, int direction) {
        if (direction == 0) {
            for (int i = 0; i < count; ++i) {
                int jitter = GameState.randomRange(-5, 5);
                graphics.drawLine(x + jitter, y + i - jitter, x + 320, y - 320 + i);
            }
        } else if (direction == 1) {
            for (int j = 0; j < count; ++j) {
                int jitter = GameState.randomRange(-5, 5);
                graphics.drawLine(x + jitter, y + j + jitter, x + 320, y + 320 + j);
            }
        } else if (direction == 2) {
            for (int k = 0; k < count; ++k) {
                int jitter = GameState.randomRange(-5, 5);
                graphics.drawLine(x + jitter, y + k - jitter, x - 320, y + 320 + k);
            }
        } else if (direction == 3) {
            for (int l = 0; l < count; ++l) {
                int jitter = GameState.randomRange(-5, 5);
                graphics.drawLine(x + jitter, y + l + jitter, x - 320, y - 320 + l);
            }
        }
    }

    /**
     * Frame event codes: 0 ends the flash. 1 and 2 start a white or black flash that lasts until
     * event 0, because flashFrames is 0. 3 jolts the view. 4 sleeps 50 ms on the calling thread. 6
     * draws the beam for one frame. 18 starts the scrolling intro and locks the hero.
     */
    final void onFrameEvent(int event) {
        switch (event) {
            case 0: {
                this.flashOn = false;
                return;
            }
            case 1: {
                this.flashOn = true;
                this.fadeStep = 0xFFFFFF;
                this.flashFrames = 0;
                return;
            }
            case 2: {
                this.flashOn = true;
                this.fadeStep = 0;
                this.flashFrames = 0;
                return;
            }
            case 3: {
                this.shake();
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
                GameState.player.castWeaponSkill();
                return;
            }
            case 6: {
                this.beamActive = true;
                return;
            }
            case 7: {
                GameState.player.castUltimate(); // the ultimate's blow (frame event of role1's third attack skill)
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
                GameState.player.setInvincible();
                return;
            }
            case 18: {
                this.introActive = true;
                this.introOffset = 0;
                this.world.hero.locked = true;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Frees the shared effect animations and the hero's skill animations, and clears the fields so
     * no skill stays active.
     */
    public final void releaseResources() {
        final int[] spriteIds = {48, 80, 85, 88, 89, 92, 93, 96, 51};
        for (int i = 0; i < spriteIds.length; ++i) {
            this.cs.release(spriteIds[i]);
        }
        if (this.animSet != null) {
            ObjectRegistry.getInstance().release(this.animSet.walkAnim.animationId);
            this.animSet = null;
        }
        if (this.ultimateData != null) {
            ObjectRegistry.getInstance().release(this.ultimateData.flyAnim.animationId);
            this.ultimateData = null;
        }
        if (this.skillProjectile != null) {
            ObjectRegistry.getInstance().release(this.skillProjectile.flyAnim.animationId);
            this.skillProjectile = null;
            this.secondProjectile = null;
            this.thirdProjectile = null;
        }
        GameState.player.activeSkillType = -1;
    }

    /**
     * Clears effects and the view. Without a hero, or while the new-game loader runs (screenState
     * 1), it stops there; otherwise it also empties the layers, frees actor images and
     * reinitialises the world.
     */
    public final void restartLevel() {
        for (int i = 0; i < this.effectSprites.length; ++i) {
            if (this.effectSprites[i] != null) {
                this.effectSprites[i].releaseImages();
                this.effectSprites[i] = null;
            }
            this.effectNames[i] = null;
            this.effectNotifyAtEnd[i] = false;
            this.effectOneShot[i] = false;
        }
        this.suspended = false;
        this.cameraX = 0;
        this.cameraY = 0;
        this.onFrameEvent(0);
        this.hasSavedData = false;
        this.savedData = null;
        if (GameState.player == null) {
            return;
        }
        if (this.screenState == 1) {
            return;
        }
        this.eventList = new int[20];
        this.eventCount = 0;
        GameMap2.dirtyFlag = false;
        this.keyState.pressed = 0;
        GameState.player.stop();
        this.lastSaveTime = 0L;
        final int[] spriteIds = {69, 67, 70, 71, 72, 74};
        for (int i = 0; i < spriteIds.length; ++i) {
            this.cs.release(spriteIds[i]);
        }
        this.portrait.releaseImages();
        this.releaseResources();
        if (GameState.map != null) {
            GameState.map.releaseImages();
        }
        GameState.topLayer.clear();
        GameState.actorLayer.clear();
        GameState.groundLayer.clear();
        DepthSortedList.resetPool();
        GameState.player.listener = null;
        this.talkPartner = null;
        GameState.player.label = null;
        int monsterCount = this.world.actorsByLabel.size();
        for (int j = 0; j < monsterCount; ++j) {
            world.actors[j].releaseImages();
        }
        for (int j = 0; j < world.projectileCount; ++j) {
            world.projectiles[j].releaseImages();
        }
        for (int j = 0; j < world.spriteCount; ++j) {
            world.spriteList[j].releaseImages();
        }
        ObjectRegistry.getInstance();
        for (int j = 0; j < world.projectileCount; ++j) {
            Npc npc;
            if ((npc = world.projectiles[j]) != null) {
                npc.releaseImages();
            }
        }
        this.overlayPixels = null;
        this.world.init();
        Frame.reset();
    }

    /**
     * The order here must match the reads in run() at loadStep 3, then loadLookup and loadState.
     */
    private void saveState(DataOutputStream out) throws IOException {
        out.writeBoolean(GameMap2.dirtyFlag);
        out.writeShort(world.actorsByLabel.size());
        int monsterCount = world.actorsByLabel.size();
        for (int i = 0; i < monsterCount; ++i) {
            world.actors[i].saveState(out);
        }
        out.writeShort(world.projectileCount);
        for (int i = 0; i < world.projectileCount; ++i) {
            world.projectiles[i].saveState(out);
            out.writeInt(world.projectileCustomData[i]);
        }
        out.writeShort(world.spriteCount);
        for (int i = 0; i < world.spriteCount; ++i) {
            final SpriteEntity spriteEntity = world.spriteList[i];
            out.writeShort(spriteEntity.propTemplate.roleNumber);
            out.writeByte(spriteEntity.state);
            out.writeShort(spriteEntity.posX);
            out.writeShort(spriteEntity.posY);
            out.writeBoolean(spriteEntity.enabled);
            out.writeByte(spriteEntity.direction);
            out.writeUTF(spriteEntity.label);
            GameMap2.writeScript(out, spriteEntity.closedScript);
            GameMap2.writeScript(out, spriteEntity.openedScript);
        }
        out.writeShort(0);
        GameState.map.save(out);
        GameState.player.saveState(out);
        MissionManager.getInstance().save(out);
        GameState.writeStats(out);
        PlayerProgress.getInstance().saveState(out);
        MusicPlayer.getInstance().write(out);
        ScriptRunner scriptRunner;
        // An unfinished script is stored by name and position so it resumes after loading.
        if ((scriptRunner = GameState.runningScript) != null && !scriptRunner.isFinished()) {
            out.writeBoolean(true);
            out.writeUTF(scriptRunner.scriptName);
            out.writeInt(scriptRunner.pc);
        } else {
            out.writeBoolean(false);
        }
        out.writeShort(GameState.player.fury);
        out.writeBoolean(this.inputBlocked);
        out.writeBoolean(this.cameraPanning);
        out.writeInt(this.mode);
        out.writeBoolean(this.modeVisible);
        out.writeInt(this.tintColor);
        out.writeInt(this.tintOpacity);
        out.writeBoolean(Buff.halfPrice);
        Enumeration keys = this.lookup.keys();
        // The count is written as a byte and read back signed, so the table must hold at most 127
        // entries to load again.
        out.writeByte(this.lookup.size());
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Integer value = (Integer) this.lookup.get(key);
            out.writeUTF(key);
            out.writeShort(value);
        }
        out.writeShort(this.version);
        // Each of the ten effect slots is written in order, behind a presence flag.
        int length = this.effectSprites.length;
        for (int k = 0; k < length; ++k) {
            if (this.effectSprites[k] != null) {
                out.writeBoolean(true);
                out.writeShort(this.effectSprites[k].frameSet.id);
                out.writeShort(this.effectSprites[k].sequenceId);
                out.writeShort(this.effectSprites[k].posX);
                out.writeShort(this.effectSprites[k].posY);
                out.writeBoolean(this.effectNotifyAtEnd[k]);
                out.writeUTF(this.effectNames[k]);
                out.writeBoolean(this.effectOneShot[k]);
            } else {
                out.writeBoolean(false);
            }
        }
    }

    /**
     * Reads the effect slots written at the end of saveState. Each animation restarts from its
     * first frame, since the frame is not saved.
     */
    private void loadState(DataInputStream in) throws IOException {
        this.effectSprites = new Sprite[10];
        this.effectNotifyAtEnd = new boolean[10];
        this.effectNames = new String[10];
        this.effectOneShot = new boolean[10];
        for (int i = 0; i < 10; ++i) {
            if (in.readBoolean()) {
                this.effectSprites[i] = new Sprite();
                this.cs.register(in.readShort(), this.effectSprites[i]);
                this.effectSprites[i].sequenceId = in.readShort();
                this.effectSprites[i].posX = in.readShort();
                this.effectSprites[i].posY = in.readShort();
                this.effectNotifyAtEnd[i] = in.readBoolean();
                this.effectNames[i] = in.readUTF();
                this.effectOneShot[i] = in.readBoolean();
                this.effectSprites[i].restart();
            }
        }
    }

    /**
     * A second call before render has used the first is ignored. render shifts the view 2 px down
     * for one frame and 2 px up the next.
     */
    public final void shake() {
        if (this.joltPending) {
            return;
        }
        this.joltPending = true;
        this.joltStep = 0;
    }

    /**
     * Queues a tip in the 100-entry ring. render shows one at a time, each sliding up for about
     * nine frames.
     */
    public final void addMessage(char[] text) {
        this.messageQueue[this.messageHead] = text;
        this.messageHead++;
        if (this.messageHead >= 100) {
            this.messageHead = 0;
        }
        this.messageCount++;
        this.messagesShowing = true;
    }

    // Floating numbers are kept in a linked list of 20 slots, from floatHead to floatTail
    public final void showDamage(Mover mover, int number, boolean critical) {
        // Five digits fit a slot, so larger numbers show as 99999.
        if (number > 99999) {
            number = 99999;
        }
        // While 20 numbers are on screen, further ones are dropped.
        if (this.floatCount >= 20) {
            return;
        }
        int slot = 0;
        // An empty list always takes slot 0; otherwise the first slot without a mover is used.
        if (this.floatTail >= 0) {
            for (int i = 0; i < 20; ++i) {
                if (this.floatMovers[i] == null) {
                    slot = i;
                    break;
                }
            }
        }
        this.floatCritical[slot] = critical;
        this.floatMovers[slot] = mover;
        mover.fillDrawBox(Sprite.scratchRect);
        this.floatHeights[slot] = (short) Sprite.scratchRect.getHeight();
        // Near the top of the view the number starts at half the sprite's height.
        if (mover.posY - this.floatHeights[slot] - this.cameraY < 10) {
            this.floatHeights[slot] >>= 1;
        }
        final byte digitStart = this.floatDigitStart[slot];
        byte digitCount = 0;
        // Digits are stored least significant first; for example, 305 becomes 5, 0, 3. Zero or a
        // negative number stores none.
        if (number > 0) {
            while (number != 0) {
                int digit = number % 10;
                this.floatDigits[digitStart + digitCount] = (byte) digit;
                number /= 10;
                digitCount++;
            }
        }
        this.floatDigitCount[slot] = digitCount;
        this.floatNext[slot] = -1;
        this.floatPrev[slot] = (byte) this.floatTail;
        if (this.floatHead < 0) {
            this.floatHead = slot;
        }
        if (this.floatTail >= 0) {
            this.floatNext[this.floatTail] = (byte) slot;
        }
        this.floatTail = slot;
        ++this.floatCount;
    }

    private void drawFloatingTexts(Graphics graphics) {
        if (this.floatCount == 0) {
            return;
        }
        for (int i = this.floatHead; i >= 0; i = this.floatNext[i]) {
            final byte age = this.floatAge[i];
            Mover mover;
            final int x = (mover = this.floatMovers[i]).posX - this.cameraX;
            final byte digitStart = this.floatDigitStart[i];
            final byte digitCount = this.floatDigitCount[i];
            if (this.floatCritical[i]) {
                // Critical hits draw the iconH label with iconG digits below it and do not rise.
                // Normal numbers rise 8 px per frame of age.
                final int y = mover.posY - this.floatHeights[i] - this.iconH.getHeight() - this.iconG.getHeight() - this.cameraY + 39;
                graphics.drawImage(this.iconH, x - (this.iconH.getWidth() >> 1), y, 0);
                final int digitW = this.iconG.getWidth() / 10;
                // Digits go right to left from the rightmost cell so the number is centred on x.
                // For example, 3 digits of width 8 start at x + 4 and step 6 px left.
                int digitX = x + (digitCount * digitW >> 1) - digitW;
                final int digitY = y + this.iconH.getHeight();
                for (int j = 0; j < digitCount; ++j) {
                    DrawUtil.drawClipped(graphics, this.iconG, digitX, digitY, digitW * this.floatDigits[digitStart + j], 0, digitW, this.iconG.getHeight());
                    digitX -= digitW - 3;
                }
                continue;
            }
            final int y = mover.posY - this.floatHeights[i] - this.cameraY - (age << 3) + 39;
            final int digitW = this.iconF.getWidth() / 10;
            final int height = this.iconF.getHeight();
            int digitX = x + (digitCount * digitW >> 1) - digitW;
            for (int k = 0; k < digitCount; ++k) {
                DrawUtil.drawClipped(graphics, this.iconF, digitX, y, digitW * this.floatDigits[digitStart + k], 0, digitW, height);
                digitX -= digitW - 2;
            }
        }
    }

    public final void syncView() {
        this.cameraX = this.clipTop;
        this.cameraY = this.clipRight;
    }

    /**
     * Stores the clamped camera target in clipTop (x) and clipRight (y), which syncView copies
     * into the camera. For example, x 100 with viewWidth 240 clamps to 0.
     */
    public final void centerView(int x, int y) {
        this.clipTop = x - (this.viewWidth >> 1);
        this.clipRight = y - (this.viewHeight >> 1);
        if (this.clipTop < 0) {
            this.clipTop = 0;
        } else if (GameState.map.pixelWidth - this.viewWidth <= this.clipTop) {
            this.clipTop = GameState.map.pixelWidth - this.viewWidth;
        }
        if (this.clipRight < 0) {
            this.clipRight = 0;
            return;
        }
        if (GameState.map.pixelHeight - this.viewHeight <= this.clipRight) {
            this.clipRight = GameState.map.pixelHeight - this.viewHeight;
        }
    }

    /**
     * End-of-game text: drops any screen above this one, pauses, fades to black with type 11 and
     * then shows the text. Only -7 is read after that, and it sets the GAMEOVER stat that update()
     * acts on.
     */
    public final void showDialog(String text) {
        if (GameCanvas.screenCount > 1) {
            GameCanvas.popScreen();
        }
        this.paused = true;
        this.dialogDone = false;
        this.startTransition(11);
        this.dialogText = text.toCharArray();
    }

    private void drawSpeechBox(Graphics graphics) {
        if (!this.speechOpen) {
            return;
        }
        graphics.setColor(0);
        // The box's top edge is a band of one-pixel coloured lines at y 265..273.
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
        graphics.drawImage(this.topCornerImage, 0, 265, 0);
        DrawUtil.drawAligned(graphics, this.topCornerImage, 0, 0, this.topCornerImage.getWidth(), this.topCornerImage.getHeight(), 2, 240 - this.topCornerImage.getWidth(), 265, 0);
        graphics.drawImage(this.bottomCornerImage, 0, 320 - this.bottomCornerImage.getHeight(), 0);
        DrawUtil.drawAligned(graphics, this.bottomCornerImage, 0, 0, this.bottomCornerImage.getWidth(), this.bottomCornerImage.getHeight(), 2, 240 - this.bottomCornerImage.getWidth(), 320 - this.bottomCornerImage.getHeight(), 0);
        // A portraitSequence of 0 means no portrait.
        if (this.portraitSequence > 0) {
            this.portrait.posY = 265 - this.portraitOffsetY;
            this.portrait.posX = this.portraitX;
            this.portrait.draw(graphics, 0, 0);
        }
        int titleX = 3;
        final int titleW;
        final int titleBoxW = (titleW = this.nameplateImage.getWidth()) << 1;
        // With the portrait on the left, the name plate moves to the right edge.
        if (this.portraitLeft && this.portraitSequence > 0) {
            titleX = 237 - titleBoxW;
        }
        final int titleY = 265 - this.nameplateImage.getHeight() - 3;
        graphics.drawImage(this.nameplateImage, titleX, titleY, 0);
        DrawUtil.drawAligned(graphics, this.nameplateImage, 0, 0, titleW, this.nameplateImage.getHeight(), 2, titleX + titleW, titleY, 0);
        graphics.setColor(16777215);
        final int textX = titleX + (titleBoxW - this.textRenderer.textWidth(this.speakerName) >> 1);
        TextRenderer.drawText(graphics, this.speakerName, 0, this.speakerName.length, textX, titleY + 6);
        // The opening slide lasts four frames, speechSlide going 10, 70, 130, 190, 240, and the
        // portrait moves 12 px a frame towards its side.
        if (this.speechSlide >= 240) {
            this.speechSliding = false;
        } else {
            if ((this.speechSlide += 60) > 240) {
                this.speechSlide = 240;
            }
            if (this.portraitLeft) {
                this.portraitX += 12;
            } else {
                this.portraitX -= 12;
            }
        }
        // pageEnd is where this page stopped; update() starts the next page there.
        this.pageEnd = this.textRenderer.drawFormattedText(graphics, this.speechText, this.pageStart, this.speechText.length, 22, 280, 4079679, 16267311, 16252904, 1);
        this.panelSprite.draw(graphics, 0, 0);
        this.panelSprite.update();
    }
	private int menuCountdown;

	/**
	 * Draws a frame for states 2 and 4. The first branch that applies returns, so the full field
	 * is drawn only when no cover screen is up.
	 */
	public final void render(Graphics g) {
		switch (screenState) {
			case 2:
			case 4:
				// setFade covers the field with a plain colour; only script sprites and the
				// caption or speech box show over it.
				if (fadeIn) {
					shakeView(g);
					g.setColor(fadeValue);
					g.fillRect(0, 0, 240, 320);
					this.drawSprites(g);
					if (captionShown) {
						this.drawCaption(g);
					} else {
						this.drawSpeechBox(g);
						// shakeView's translation is undone before the dialog is drawn.
						g.translate(-g.getTranslateX(), -g.getTranslateY());
						if (dialogBox.isActive()) {
							dialogBox.render(g);
						}
					}
					return;
				}
				if (this.paused && this.dialogDone) {
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setColor(0xFFFFFF);
					int lineOffset = this.textRenderer.measureWrappedHeight(this.dialogText, 200) >> 1; // 多行文本垂直居中
					TextRenderer.drawWrappedText(g, this.dialogText, 20, 160 - lineOffset, 200);
					this.textRenderer.drawAlignedString(g, "Trở lại menu chính", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
					return;
				}
				if (this.captionShown) {
					this.drawCaption(g);
					return;
				}
				// 锻造界面
				if (forgeMode) {
					this.drawTopLayer(g);
					drawBackdrop(g, 0x0A);
					g.setColor(12051967);
					DrawUtil.drawAligned(g, detailBgImage, 0, 78, detailBgImage.getWidth(), detailBgImage.getHeight() - 78, 1, 0, 184, 0);
					DrawUtil.drawAligned(g, detailBgImage, 0, 78, detailBgImage.getWidth(), detailBgImage.getHeight() - 78, 3, 120, 184, 0);
					g.fillRect(0, 184, 240, 1);
					g.drawImage(bgImage, 0, 200, 0);
					g.setColor(1452623);
					g.fillRect(80, 193, 153, 17);
					g.setColor(16313003);
					g.fillRect(80, 210, 153, 83);
					this.drawPanelFrame(g, 80, 193, 153, 100);
					this.drawPanel(g, 4, 50, 128, 128, 16313003);
					this.paintItemDetail(g, this.forgeResult, 138, 50, 100, 128);
					g.fillRect(0, 20, 240, 1);
					// 价格与概率: 图标分三帧
					int priceIconW = this.forgeIcons.getWidth();
					int frameH = this.forgeIcons.getHeight() / 3;
					DrawUtil.drawClipped(g, this.forgeIcons, 128, 23, 0, frameH, priceIconW, frameH);
					g.setColor(15386675);
					this.textRenderer.drawAlignedString(g, new StringBuffer().append(this.forgeCost).toString(),
							128 + (priceIconW >> 1), frameH + 23 + 2, Graphics.HCENTER | Graphics.TOP);
					DrawUtil.drawClipped(g, this.forgeIcons, 195, 23, 0, frameH << 1, priceIconW, frameH);
					this.textRenderer.drawAlignedString(g, new StringBuffer().append(this.taskReward).append("%").toString(), 195 + (priceIconW >> 1), frameH + 23 + 2, Graphics.HCENTER | Graphics.TOP);
					g.drawImage(this.cellImage, 4, 23, 0);
					g.setColor(Buff.getColor(this.forgeResult.template.quality)); // 武器 名字 颜色
					this.textRenderer.drawTextAt(g, this.forgeResult.template.name, 27, 29); // 武器 名字
					this.forgeResult.template.draw(g, 6, 25); // 武器 图标
					g.setColor(15179265);
					g.fillRect(22, 2, 56, 16);
					g.setColor(0);
					g.fillRect(23, 3, 54, 14);
					// 当前配方行 / 总行数
					StringBuffer forgeRowDisplay;
					(forgeRowDisplay = new StringBuffer()).append(this.forgeRow + 1).append("/").append(this.recipeGrid.length);
					g.setColor(16777215);
					this.textRenderer.drawAlignedString(g, forgeRowDisplay.toString(), 50, 4, Graphics.HCENTER | Graphics.TOP);
					// The arrows beside the row counter move 2 px for the one frame after a row
					// change.
					int shiftX = this.forgeRowChanged ? 2 : 0;
					int shiftY = this.forgeColChanged ? 2 : 0;
					g.drawImage(this.iconImage, 17 - shiftX, 2, Graphics.RIGHT | Graphics.TOP);
					DrawUtil.drawAligned(g, this.iconImage, 0, 0, this.iconImage.getWidth(), this.iconImage.getHeight(), 2, 83 + shiftY, 2, 0);
					this.forgeRowChanged = false;
					this.forgeColChanged = false;

					int arrowW = this.forgeCategoryImage.getWidth();
					int arrowH = this.forgeCategoryImage.getHeight() / 5;
					DrawUtil.drawClipped(g, this.forgeCategoryImage, 240 - arrowW, 0, 0, arrowH * this.forgeCategory, arrowW, arrowH);
					g.drawImage(this.frameImage, 81, 193, 0);
					this.paintFooter(g);

					g.drawImage(this.slotFrame, 5, 51, 0);
					DrawUtil.drawClipped(g, this.forgeIcons, 39, 56, 0, 0, priceIconW, frameH);
					g.setColor(4137752);
					int rowHeight = 25;
					// Five-recipe rows use 20-px spacing instead of 25.
					if (this.recipeGrid[this.forgeRow].length == 5) {
						rowHeight = 20;
					}
					for (int row = 0; row < this.recipeGrid[this.forgeRow].length; row++) {
						Item item = GameState.getItem(this.recipeGrid[this.forgeRow][row]);
						if (row == this.forgeCol) {
							this.drawPanelBox(g, 5, 77 + row * rowHeight - 6, 126, 24);
						} else {
							g.setColor(4137752);
						}
						this.textRenderer.drawTextAt(g, item.name, 14, 77 + row * rowHeight);
					}
					// 锻造材料
					g.setColor(1907219);
					int rowY = 218;
					g.setColor(1518416);
					g.drawRect(175, 195, 1, 96); // x, y, w, h
					g.drawRect(203, 195, 1, 96);
					int length = this.costIds.length;
					for (int index = 0; index < length; index++) {
						g.setColor(1907219);
						Item item = GameState.getItem(this.costIds[index]);
						this.textRenderer.drawAlignedText(g, item.name, 125, rowY, Graphics.HCENTER | Graphics.TOP); // 材料名字
						this.textRenderer.drawAlignedString(g, new StringBuffer().append(this.costNeeded[index]).toString(), 189, rowY, Graphics.HCENTER | Graphics.TOP); // 需求
						if (this.costHave[index] < this.costNeeded[index]) { // 持有 不足时颜色变红
							g.setColor(16711680);
						}
						this.textRenderer.drawAlignedString(g, new StringBuffer().append(this.costHave[index]).toString(), 218, rowY, Graphics.HCENTER | Graphics.TOP); // 持有
						rowY += 18;
					}
					// Category 0 previews with forgePreview, three sequences per row; for example,
					// row 1 column 2 gives 3 + 2 = 5. The other categories draw the hero wearing
					// image 119 + row or 124 + row, which loadForgeImages loads.
					if (this.forgeCategory == 0) {
						if (this.forgeRow < 4) {
							this.forgePreview.sequenceId = (short) (this.forgeRow * 3 + ((this.forgeCol >> 1) + 1));
							this.forgePreview.posX = 40;
							this.forgePreview.posY = 276;
							this.forgePreview.draw(g, 0, 0);
							this.forgePreview.update();
							if (this.forgeCol >= 3) {
								this.forgeOverlay.sequenceId = 1;
								this.forgeOverlay.posX = 40;
								this.forgeOverlay.posY = 252;
								this.forgeOverlay.draw(g, 0, 0);
								this.forgeOverlay.update();
							} else if (this.forgeCol == 1) {
								this.forgeOverlay.sequenceId = 0;
								this.forgeOverlay.posX = 40;
								this.forgeOverlay.posY = 252;
								this.forgeOverlay.draw(g, 0, 0);
								this.forgeOverlay.update();
							}
						} else {
							this.forgePreview.sequenceId = (short) (this.forgeRow * 3 + (this.forgeCol + 1 >> 1));
							this.forgePreview.posX = 40;
							this.forgePreview.posY = 276;
							this.forgePreview.draw(g, 0, 0);
							this.forgePreview.update();
							if (this.forgeCol >= 4) {
								this.forgeOverlay.sequenceId = 1;
								this.forgeOverlay.posX = 40;
								this.forgeOverlay.posY = 252;
								this.forgeOverlay.draw(g, 0, 0);
								this.forgeOverlay.update();
							} else if (this.forgeCol == 2) {
								this.forgeOverlay.sequenceId = 0;
								this.forgeOverlay.posX = 40;
								this.forgeOverlay.posY = 252;
								this.forgeOverlay.draw(g, 0, 0);
								this.forgeOverlay.update();
							}
						}
						if (this.forgePreview.sequenceId >= 15) {
							this.forgePreview.sequenceId = 14;
						}
					} else {
						if (this.forgeCategory == 1) {
							short itemId = (short) (119 + this.forgeRow);
							if (GameState.player.frames[0] != this.imageBank.loadImage(itemId)) {
								GameState.player.frames[0] = this.imageBank.loadImage(itemId);
							}
						}
						if (this.forgeCategory == 2) {
							short itemId = (short) (124 + this.forgeRow);
							if (GameState.player.frames[1] != this.imageBank.loadImage(itemId)) {
								GameState.player.frames[1] = this.imageBank.loadImage(itemId);
							}
						}
						// 绘制玩家角色
						GameState.player.frameSet.draw(g, 1, (this.heroAnimTick >> 1) % 4, 40, 268, GameState.player);
						this.heroAnimTick++;
					}
					this.drawMessages(g, this.descChars, this.selectLabel);
					if (this.guideRunning) {
						this.drawBlink(g);
					}
					if (this.dialogBox.isActive() && !this.audioPlayer.isShowing()) {
						this.dialogBox.render(g);
					}
					if (this.audioPlayer.isShowing()) {
						this.audioPlayer.render(g);
						if (this.dialogBox.isActive()) {
							this.dialogBox.render(g);
						}
						this.drawTopLayer(g);
						break;
					} else {
						// While the forge shows, the field is not drawn.
						return;
					}
				}

				// Second half of the battle fade: the captured frame replaces the field, and
				// drawGlow fades the white out.
				if (battleActive && fadeStep > fadeSteps >> 1) {
					++fadeStep;
					g.setColor(0);
					if (this.fadeImage != null) {
						g.drawImage(this.fadeImage, 0, 0, 0);
						this.panelSprite.draw(g, this.panelSprite.posX - 120, 0);
						this.panelSprite.update();
					}
					this.drawGlow(g);
				} else {
					// The intro text scrolls 3 px a frame. When drawWrappedColored reports its end
					// the script resumes; -7 skips it in processKeyEvents.
					if (this.introActive) {
						DrawUtil.fillScreen(g, 0); // 黑色

						// 文本向上滚动, 滚完后结束
						g.setClip(20, 20, 200, 280);
						int introX = 20 - this.introOffset;
						int textEnd = this.textRenderer.drawWrappedColored(g, this.statusChars, 170, 20, introX, 0xFFFFFF, 0xFF0000, -1);
						this.introOffset += 3; // 滚动速度
						if (this.introOffset >= textEnd) {
							this.introActive = false;
							this.introOffset = 0;
							this.callback.resumeChain();
						}

						g.setClip(0, 0, 240, 320);
						g.setColor(0xffffff);
						this.textRenderer.drawAlignedString(g, "bỏ qua", 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
						return;
					}
					// Menu pages replace the field, and break skips the rest of the frame.
					if (this.inMenu && this.active) {
						paintPanel(g);

						if (this.guideRunning) {
							this.drawBlink(g);
						}

						try {
							if (this.dialogBox.isActive() && !this.audioPlayer.isShowing()) {
								this.dialogBox.render(g);
							}
							if (this.audioPlayer.isShowing()) {
								this.audioPlayer.render(g);
								if (this.dialogBox.isActive()) {
									this.dialogBox.render(g);
								}
								this.drawTopLayer(g);
								break;
							} else {
								this.drawTopLayer(g);
								break;
							}
						} catch (Exception ex) {
						}
					}
					// The shop panel replaces the field as well.
					if (this.refreshed) {
						this.drawPanel(g);
						if (this.dialogBox.isActive()) {
							this.dialogBox.render(g);
						}
						if (this.audioPlayer.isShowing()) {
							this.audioPlayer.render(g);
							this.drawTopLayer(g);
							break;
						} else {
							this.drawTopLayer(g);
							break;
						}
					}
					shakeView(g);
					// 受击时画面上下偏移
					if (!this.joltPending) {
						if (this.joltStep == 1) {
							g.translate(0, -2);
							++this.joltStep;
						}
					} else {
						this.joltPending = false;
						g.translate(0, 2);
						++this.joltStep;
					}
					// The field is drawn 39 px down, below the status bar, which is why viewHeight
					// is 281.
					g.translate(0, 39);

					int viewX = this.cameraX;
					int viewY = this.cameraY;
					// 背景绘制
					if (this.flashOn) {
						g.setColor(this.fadeStep);
						g.fillRect(-20, -20, 280, 360);
						// A hit flash counts down its frames. An animation flash (flashFrames 0)
						// stays until event 0.
						if (this.flashFrames > 0 && --this.flashFrames == 0) this.flashOn = false;
					} else {
						GameState.map.render(g, viewX, viewY);
					}
					// Layer order: ground, markers, rays, bars, actors, glow effects, beam,
					// triangles, map entities, drops, top layer, script sprites.
					GameState.groundLayer.draw(g, viewX, viewY);
					this.drawEvents(g);
					this.paintRays(g);
					this.paintBars(g);
					GameState.actorLayer.draw(g, cameraX, cameraY);
					this.paintEffects(g);
					// Event 6 shows the beam for this one frame, in the hero's direction.
					if (this.beamActive) {
						final Rect selectionRect = new Rect();
						final int beamX = GameState.player.posX - viewX;
						final int beamY = GameState.player.posY - viewY;
						GameState.player.fillDrawBox(selectionRect);

						final int[] beamWidths = {34, 32, 28, 24};
						switch (GameState.player.direction) {
							case 0: // up
								final int upX = beamX - 20;
								final int upHeight = beamY - 50;
								g.setColor(46577);
								g.fillRect(upX, 0, beamWidths[0], upHeight);
								g.setColor(978167);
								g.fillRect(upX + 1, 0, beamWidths[1], upHeight);
								g.setColor(13892349);
								g.fillRect(upX + 2, 0, beamWidths[2], upHeight);
								g.setColor(16777215);
								g.fillRect(upX + 5, 0, beamWidths[3], upHeight);
								break;
							case 1: // down
								final int downX = beamX - 15;
								final int downY = beamY + 10;
								g.setColor(46577);
								g.fillRect(downX, downY, beamWidths[0], 320);
								g.setColor(978167);
								g.fillRect(downX + 1, downY, beamWidths[1], 320);
								g.setColor(13892349);
								g.fillRect(downX + 2, downY, beamWidths[2], 320);
								g.setColor(16777215);
								g.fillRect(downX + 5, downY, beamWidths[3], 320);
								break;
							case 2: // left
								final int leftWidth = beamX - 30;
								final int leftY = beamY - 40;
								g.setColor(46577);
								g.fillRect(0, leftY, leftWidth, beamWidths[0]);
								g.setColor(978167);
								g.fillRect(0, leftY + 1, leftWidth, beamWidths[1]);
								g.setColor(13892349);
								g.fillRect(0, leftY + 2, leftWidth, beamWidths[2]);
								g.setColor(16777215);
								g.fillRect(0, leftY + 5, leftWidth, beamWidths[3]);
								break;
							case 3: // right
								final int rightX = beamX + 30;
								final int rightY = beamY - 40;
								final int rightWidth = 240 - rightX;
								g.setColor(46577);
								g.fillRect(rightX, rightY, rightWidth, beamWidths[0]);
								g.setColor(978167);
								g.fillRect(rightX, rightY + 1, rightWidth, beamWidths[1]);
								g.setColor(13892349);
								g.fillRect(rightX, rightY + 2, rightWidth, beamWidths[2]);
								g.setColor(16777215);
								g.fillRect(rightX, rightY + 5, rightWidth, beamWidths[3]);
								break;
						}
						this.beamActive = false;
					}
					this.drawTriangles(g);
					GameState.map.drawEntities(g, cameraX, cameraY);
					GameState.map.drawDrops(g, cameraX, cameraY);
					GameState.topLayer.draw(g, cameraX, cameraY);
					this.drawSprites(g);
					if (this.slidingShown && this.slidingSprite != null) {
						// While moving, the sprite's x comes from slidingX, and the callback is
						// told once on arrival.
						if (this.slidingX != this.slidingTargetX) {
							this.slidingSprite.posX = this.slidingX;
						}
						this.slidingSprite.draw(g, cameraX, cameraY);
						if (this.slidingSprite.isLastFrame()) {
							this.slidingSprite.resetAnimation();
						} else {
							this.slidingSprite.advanceFrame();
						}
						// 每帧移动 6, 到达目标后通知回调
						if (this.slidingX != this.slidingTargetX) {
							if (this.slidingX < this.slidingTargetX) {
								this.slidingX += 6;
								if (this.slidingX >= this.slidingTargetX) {
									this.slidingX = this.slidingTargetX;
									if (this.callback != null) {
										this.callback.onCallback(0, null);
										this.callback = null;
									}
								}
							} else {
								this.slidingX -= 6;
								if (this.slidingX <= this.slidingTargetX) {
									this.slidingX = this.slidingTargetX;
									if (this.callback != null) {
										this.callback.onCallback(0, null);
										this.callback = null;
									}
								}
							}
						}
					}

					// The pillar stays for 7 frames. It hits the hero whenever his x is inside its
					// 40-px width, whatever his y.
					if (this.pillarActive && this.world.mapBoss != null) {
						final int lightX = this.world.mapBoss.posX - viewX;
						final int lightY = this.world.mapBoss.posY - 40 - viewY;
						final int lightWidth = this.lightOffsets[0];
						g.setColor(22949);
						g.fillRect(lightX - (lightWidth >> 1), lightY, lightWidth, 320);
						g.setColor(1617041);
						g.fillRect(lightX - (lightWidth >> 1) + this.lightOffsets[1], lightY, lightWidth - (this.lightOffsets[1] << 1), 320);
						g.setColor(3211134);
						g.fillRect(lightX - (lightWidth >> 1) + this.lightOffsets[2], lightY, lightWidth - (this.lightOffsets[2] << 1), 320);
						g.setColor(10026943);
						g.fillRect(lightX - (lightWidth >> 1) + this.lightOffsets[3], lightY, lightWidth - (this.lightOffsets[3] << 1), 320);
						g.setColor(16777215);
						g.fillRect(lightX - (lightWidth >> 1) + this.lightOffsets[4], lightY, lightWidth - (this.lightOffsets[4] << 1), 320);
						// 玩家处于光柱范围内
						if (lightX - (lightWidth >> 1) <= GameState.player.posX - viewX && lightX - (lightWidth >> 1) + this.lightOffsets[0] >= GameState.player.posX - viewX) {
							GameState.player.onHitByMonster(this.world.mapBoss);
						}
						this.pillarTimer++;
						if (this.pillarTimer >= 7) {
							this.pillarActive = false;
						}
					}

					this.drawFloatingTexts(g);
					if (this.minimapVisible) { // 区域名
						g.setColor(16777215);
						final int minimapW = this.textRenderer.textWidth(this.minimapLabel);
						final int lineWidth = minimapW + 4;
						final int minimapX = 240 - lineWidth >> 1;
						g.drawLine(minimapX, 100, minimapX + lineWidth, 100);
						g.drawLine(minimapX, 101, minimapX + lineWidth, 101);
						final int textX = 240 - minimapW >> 1;
						g.setClip(textX, 100 - this.minimapPanX, minimapW, this.minimapPanX);
						this.textRenderer.drawShadowedText(g, this.minimapLabel, textX, 100 - this.minimapPanX, 16777215, 0);
						g.setClip(0, 0, 240, 320);
						// The name rises into view 1 px a frame for 16 frames, holds for 10
						// frames, then sinks back and the banner hides.
						switch (this.minimapPan) {
							case 0: {
								++this.minimapPanX;
								if (this.minimapPanX >= 16) {
									this.minimapPanX = 16;
									this.minimapPan = 1;
								}
								break;
							}
							case 1: {
								++this.minimapPanY;
								if (this.minimapPanY >= 10) {
									this.minimapPan = 2;
									break;
								}
								break;
							}
							case 2: {
								--this.minimapPanX;
								if (this.minimapPanX <= 0) {
									this.minimapVisible = false;
									break;
								}
								break;
							}
						}
					}
					if (!this.speechOpen) {
						if (this.messagesShowing) {
							final char[] tipText = this.messageQueue[this.messageIndex];
							final int tipWidth = this.textRenderer.textWidth(tipText);
							final int tipInnerWidth = tipWidth + 4;
							final int boxWidth = tipInnerWidth + 10;
							g.setColor(16766827);
							g.fillRect(3, 240 - this.messageSlide, boxWidth, 25);
							g.setColor(531216);
							g.fillRect(5, 240 - this.messageSlide + 2, boxWidth - 4, 21);
							g.setColor(16777215);
							this.textRenderer.drawTextAt(g, tipText, 10, 247 - this.messageSlide);
							// Each tip slides up 3 px a frame. At 25 the next tip starts, and when
							// none are left the ring indexes go back to 0.
							if (this.messageSlide < 25) {
								this.messageSlide += 3;
								if (this.messageSlide >= 25) {
									this.messageSlide = 0;
									++this.messageIndex;
									if (this.messageIndex >= 100) {
										this.messageIndex = 0;
									}
									--this.messageCount;
									if (this.messageCount == 0) {
										this.messagesShowing = false;
										this.messageIndex = 0;
										this.messageHead = 0;
									}
								}
							}
						}
					}
					this.drawParticles(g);
					g.translate(0, -39);
					g.setClip(0, 0, 240, 320);
					// The status bar is hidden while the letterbox is fully shown.
					if (!this.inputLocked || this.phase != 1) {
						this.drawStatusBar(g, 0);
					}
					this.drawMessage(g);
					if (this.effectActive) {
						this.dialogPanel.posX = GameState.player.posX;
						this.dialogPanel.posY = GameState.player.posY + 40;
						this.dialogPanel.draw(g, cameraX, cameraY);
						this.dialogPanel.advanceFrame();
						if (this.dialogPanel.isLastFrame()) {
							this.effectActive = false;
						}
					}
					g.translate(-g.getTranslateX(), -g.getTranslateY());
					if (this.helpOpen) {
						this.captionColor = 16776960;
						this.drawText(g, this.tooltipText, 5, 30);
					}
					g.setClip(0, 0, 240, 320);
					this.drawStory(g);
					// 上下黑边: 0 展开, 2 收起
					if (this.inputLocked) {
						if (this.phaseTimer > 0) {
							g.setColor(0);
							g.fillRect(0, 0, 240, this.phaseTimer);
							g.fillRect(0, 320 - this.phaseTimer, 240, this.phaseTimer);
						}
						if (this.phase == 0) {
							if (this.phaseTimer < 40) {
								this.phaseTimer += 2;
							}
							if (this.phaseTimer >= 40) {
								this.phaseTimer = 40;
								this.phase = 1;
								this.callback.onCallback(0, null);
							}
						} else if (this.phase == 2) {
							this.phaseTimer -= 2;
							if (this.phaseTimer <= 0) {
								this.phaseTimer = 0;
								this.inputLocked = false;
								this.callback.onCallback(0, null);
							}
						}
					}
					this.drawTransition(g);
					this.drawActionBubble(g);
					// Soft-key labels show only with no script running, no audio screen and no
					// menu.
					if ((GameState.runningScript == null || !this.paused && GameState.runningScript != null && GameState.runningScript.isFinished()) && !this.audioPlayer.isShowing() && !this.inMenu) {
						this.drawMessages(g, this.titleChars, this.subtitleChars);
						if (this.isTrialMode) {
							g.setColor(16711680); // 红色
							this.textRenderer.drawAlignedString(g, "Nhấn nút 0 rời khỏi chiến trường", 120, 317, Graphics.HCENTER | Graphics.BOTTOM);
						}
					}

					// 目标血条
					Actor actor = this.world.mapBoss;
					// The boss bar shows while no script runs. Its fill is fillW * hpPercent / 100
					// px wide.
					if (!this.paused && (GameState.runningScript == null || GameState.runningScript.isFinished()) && actor != null && actor.visible && actor.enemy) {
						final int fillH = this.targetHpFill.getHeight();
						final int fillW = this.targetHpFill.getWidth();
						g.drawImage(this.targetHpFrame, 120, 290, Graphics.HCENTER | Graphics.TOP);
						DrawUtil.drawClipped(g, this.targetHpFill, (240 >> 1) - (fillW >> 1), 295, 0, 0, fillW * actor.hpPercent / 100, fillH);
					}

					this.drawSpeechBox(g);

					if (this.overlayEnabled) {
						DrawUtil.drawPixelBlock(g, this.overlayPixels, 120, 0, 0, 120, 160);
						DrawUtil.drawPixelBlock(g, this.overlayPixels, 120, 0, 160, 120, 160);
						DrawUtil.drawPixelBlock(g, this.overlayPixels, 120, 120, 0, 120, 160);
						DrawUtil.drawPixelBlock(g, this.overlayPixels, 120, 120, 160, 120, 160);
						g.setClip(0, 0, 240, 320);
					}

					// Combo: frames 0..3 play the pop-in, and frame 4 holds until 20 ticks pass
					// without a hit.
					if (this.comboShowing) {
						int digitW = this.iconZ.getWidth() / 10;
						int iconW = this.iconG.getWidth() / 10;
						if (this.comboFrame == 0) {
							this.drawDigits(g, this.comboShown, this.iconD, digitW, 0, 168, 81);
							this.drawDigits(g, this.comboShown, this.iconZ, digitW, 0, 166, 79);
						}
						if (this.comboFrame == 1) {
							this.drawDigits(g, this.comboShown, this.iconG, iconW, 0, 172, 71);
						}
						if (this.comboFrame == 2) {
							// Frame 2 takes the current count; counts of ten or more draw the tens
							// digit one cell to the left.
							this.comboShown = this.comboCount;
							if (this.comboShown >= 10) {
								this.drawDigits(g, this.comboShown / 10, this.iconZ, digitW, 0, 166 - digitW, 79);
							}
							this.drawDigits(g, this.comboShown % 10, this.iconD, digitW, 0, 168, 81);
							this.drawDigits(g, this.comboShown % 10, this.iconF, digitW, 0, 166, 79);
						}
						if (this.comboFrame == 3) {
							this.drawDigits(g, this.comboShown, this.iconD, digitW, 0, 168, 81);
							this.drawDigits(g, this.comboShown, this.iconZ, digitW, 0, 166, 79);
						}
						if (this.comboFrame >= 0 && this.comboFrame < 4) {
							this.comboSprite.posX = 204;
							this.comboSprite.posY = 105;
							this.comboSprite.sequenceId = 0;
							this.comboSprite.frameNum = (byte) this.comboFrame;
							this.comboSprite.draw(g, 0, 0);
							++this.comboFrame;
						} else if (comboFrame == 4) {
							this.drawDigits(g, this.comboShown, this.iconD, digitW, 0, 168, 81);
							this.drawDigits(g, this.comboShown, this.iconZ, digitW, 0, 166, 79);
							this.comboSprite.posX = 204;
							this.comboSprite.posY = 105;
							this.comboSprite.sequenceId = 1;
							this.comboSprite.frameNum = 0;
							this.comboSprite.draw(g, 0, 0);
							if (GameCanvas.frameTicks - this.lastHitTime >= 20) {
								this.comboShown = 1;
								this.comboCount = 0;
								this.comboShowing = false;
							}
						}
					}
					short skillSlot;
					// The skill slot shows while no script runs, or while neither the letterbox
					// nor a speech box is up.
					if ((GameState.runningScript == null || GameState.runningScript.isFinished() || !this.inputLocked && !this.speechOpen) && (skillSlot
							= GameState.player.selectedSkill) >= 0) {
						g.drawImage(this.skillSlotFrame, 204, 240, 0);
						int iconX = 0;
						// skillIcons has cells of uneven width, so each skill has its own x and
						// width. Skills 0, 6 and 8 use the three-frame extraSkillIcons instead, 8
						// taking frame 0.
						if (skillSlot != 6 && skillSlot != 8 && skillSlot != 0) {
							int iconWidth = 0;
							switch (skillSlot) {
								case 1: {
									iconX = 0;
									iconWidth = 20;
									break;
								}
								case 2: {
									iconX = 20;
									iconWidth = 26;
									break;
								}
								case 3: {
									iconX = 46;
									iconWidth = 26;
									break;
								}
								case 4: {
									iconX = 72;
									iconWidth = 28;
									break;
								}
								case 5: {
									iconX = 100;
									iconWidth = 25;
									break;
								}
								case 7: {
									iconX = 125;
									iconWidth = 26;
									break;
								}
							}
							DrawUtil.drawClipped(g, this.skillIcons, 208, 247, iconX, 0, iconWidth, this.skillIcons.getHeight());
						} else {
							final int frameWidth = this.extraSkillIcons.getWidth() / 3;
							switch (skillSlot) {
								case 0: {
									iconX = frameWidth;
									break;
								}
								case 6: {
									iconX = frameWidth << 1;
									break;
								}
							}
							DrawUtil.drawClipped(g, this.extraSkillIcons, 210, 243, iconX, 0, frameWidth, this.extraSkillIcons.getHeight());
						}
						if (GameState.player.skillCooldown != 0) { // 右下角冷却效果
							// The shade covers the part still cooling down, from the bottom. For
							// example, max 100, cooldown 25 and a 40-px frame give offset 30 and a
							// 10-px shade.
							final int cooldownOffset = (GameState.player.skillCooldownMax - GameState.player.skillCooldown) * this.skillSlotFrame.getHeight() / GameState.player.skillCooldownMax;
							DrawUtil.drawClipped(g, this.cooldownShade, 204, cooldownOffset + 240, 0, 0, this.skillSlotFrame.getWidth(), this.skillSlotFrame.getHeight() - cooldownOffset);
						}
						g.drawImage(this.skillSlotTop, 214, 240 - skillSlotTop.getHeight() - 1, 0);

						if (GameState.getStat("Đạt được thẻ võ tướng") > 1) {
							g.drawImage(this.cardBadge, 204, 240 + this.skillSlotFrame.getHeight(), 0);
						}
					}
					// With no page open, the tab strip is drawn over the field.
					if (this.inMenu && !this.active) {
						this.paintPanel(g);
						if (this.guideRunning) {
							this.drawBlink(g);
						}
						this.drawMessages(g, this.hintText, this.selectLabel);
						this.drawTopLayer(g); // an achievement banner stops the keys until it has been shown
						return;
					}
					if (this.audioPlayer.isShowing()) {
						this.audioPlayer.render(g);
						if (this.dialogBox.isActive()) {
							this.dialogBox.render(g);
						}
						this.drawTopLayer(g);
						return;
					}
					if (this.dialogBox.isActive()) {
						this.dialogBox.render(g);
					}
					// The first half of the battle fade is drawn over the live field.
					if (this.battleActive && this.fadeStep <= this.fadeSteps >> 1) {
						++this.fadeStep;
						this.drawGlow(g);
						return;
					}
					this.drawTopLayer(g);
					if (this.resetPending) {
						this.drawResults(g);
					}
					// 底部滚动文字
					if (this.scrollIndex >= 0) {
						g.setColor(3086097);
						g.fillRect(0, 280, 240, 16);
						g.setColor(4849460);
						this.textRenderer.drawAlignedString(g, this.descriptions[this.scrollIndex], this.scrollXAlt, 282, 0);
						// The ticker moves 3 px a frame and restarts at 240 once it is fully off
						// the left edge.
						this.scrollXAlt -= 3;
						if (this.scrollXAlt < -this.scrollWidth) {
							this.scrollXAlt = 240;
						}
					}
					this.drawScriptEffects(g);
					if (this.menuCountdown != 0) {
						int digitW = this.countdownDigits.getWidth() / 10;
						g.setColor(16711680);
						// The digit shown is menuCountdown / 10.
						this.drawDigits(g, this.menuCountdown / 10, this.countdownDigits, digitW, 0, 230, 44);
						// 边框隔帧闪烁
						if ((GameCanvas.frameTicks & 1) == 0) {
							g.drawRect(0, 39, 239, 280);
						} else {
							g.drawRect(1, 40, 237, 278);
							g.drawRect(2, 41, 235, 276);
							g.drawRect(3, 42, 233, 274);
						}
					}
					// This class advances frameTicks only here, at the end of the full field path.
					// Combo timing and trial time, which read it, stand still while a menu, the
					// shop or a cover screen is up.
					GameCanvas.frameTicks++;
				}
				break;
			default:
				break;
		}
	}

    private Image backgroundImage;
    Camera camera;
    private int[] slotTiles = new int[100];
    private int frameTimer;
    public String[] rankLabels;
    private Image potionIcon;
    private Image starBarImage;
    private Image hudFrameImage;
    private Image statsBarImage;
    private Image skillsBarImage;
    private Image passivesBarImage;
    private short[] pauseMapBarTile;
    private int barRight = 0;
    private ImageCache iImage = ImageCache.getInstance();
    private TextTable st;
    private int glowTimer;

    /**
     * Loads what the field, the speech box and the HUD need, on the loader thread.
     */
    private void prepareLevel() {

        nameplateImage = iImage.loadImage((short) 361);
        topCornerImage = iImage.loadImage((short) 414);
        bottomCornerImage = iImage.loadImage((short) 415);

        panelSprite = new Sprite();
        cs.register((short) 75, panelSprite);
        panelSprite.posX = 225;
        panelSprite.posY = 313;
        panelSprite.resetAnimation();

        MusicPlayer.getInstance().skipTicks = 60;
        loadImages();

        st = TextTable.getInstance();

        itemDescription = st.getChars((short) 27);
        hintText = st.getChars((short) 28);
        selectLabel = st.getChars((short) 195);
        descChars = st.getChars((short) 61);
        saveLabel = st.getChars((short) 62);
        loadLabel = st.getChars((short) 63);
        volumeLabel = st.getChars((short) 64);
        helpLabel = st.getChars((short) 65);
        quitLabel = st.getChars((short) 68);
        tickerText = "\u0110ang l\u01b0u...".toCharArray(); // the box while loader mode 4 saves; its dots appear one by one

        helpPageText = st.getChars((short) 133);
        hpLabel = st.getChars((short) 134);
        st.getChars((short) 135);
        mpLabel = st.getChars((short) 136);
        atkLabel = st.getChars((short) 137);
        luckLabel = st.getChars((short) 138);
        spdLabel = st.getChars((short) 139);
        st.getChars((short) 140);
        st.getChars((short) 141);
        defLabel = st.getChars((short) 142);
        statusText = st.getChars((short) 56);
        st.getChars((short) 96);
        failText = st.getChars((short) 57);
        okText = st.getChars((short) 52);
        footerTextBuf = st.getChars((short) 157);
        priceText = st.getChars((short) 83);
        qtyPrefix = st.getChars((short) 135);
        openQuestsLabel = st.getChars((short) 21);
        doneQuestsLabel = st.getChars((short) 22);
        readyLabel = st.getChars((short) 98);
        doneLabel = st.getChars((short) 192);
        emptyLabel = st.getChars((short) 97);
        countPrefix = st.getChars((short) 146);

        hereMarker = iImage.loadImage((short) 54);
        goalMarker = iImage.loadImage((short) 53);
        hereLabel = st.getChars((short) 74);
        goalLabel = st.getChars((short) 158);
        // minimap: cell size, map nodes (id, position, name), then routes between nodes
        try {

            DataInputStream in = DrawUtil.openDataStream("/minimap");
            cellWidth = in.readByte();
            cellHeight = in.readByte();
            short mapCount = in.readShort();
            mapIds = new short[mapCount];
            mapNodeX = new short[mapCount];
            mapNodeY = new short[mapCount];
            mapNames = new char[mapCount][];
            for (int i = 0; i < mapCount; i++) {
                mapIds[i] = in.readShort();
                short x = in.readShort();
                short y = in.readShort();
                mapNames[i] = in.readUTF().toCharArray();
                mapNodeX[i] = x;
                mapNodeY[i] = y;
                if (mapMaxX < x) {
                    mapMaxX = x;
                }
                if (mapMaxY < y) {
                    mapMaxY = y;
                }
            }
            // 20 px of margin past the furthest node.
            mapMaxX += 20;
            mapMaxY += 20;
            short routeCount = in.readShort();
            edgeFrom = new short[routeCount];
            edgeTo = new short[routeCount];
            edgeType = new byte[routeCount];
            for (int i = 0; i < routeCount; i++) {
                edgeFrom[i] = in.readShort();
                edgeTo[i] = in.readShort();
                edgeType[i] = in.readByte();

            }
            try {
                in.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        frameTile = iImage.loadImage((short) 97);
        dialogPanel = new Sprite();

        cs.register((short) 116, dialogPanel);
        dialogPanel.restart();

        strikeSprite = new Sprite();
        cs.register((short) 39, strikeSprite);
        strikeSprite.restart();

        skillSlotFrame = iImage.loadImage((short) 409);
        skillIcons = iImage.loadImage((short) 410);
        extraSkillIcons = iImage.loadImage((short) 411);
        skillSlotTop = iImage.loadImage((short) 422);
        cardBadge = iImage.loadImage((short) 423);

        // translucent overlay the size of skillSlotFrame
        int[] pixels = new int[skillSlotFrame.getWidth() * skillSlotFrame.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = -1271449810;
        }
        cooldownShade = Image.createRGBImage(pixels, skillSlotFrame.getWidth(), skillSlotFrame.getHeight(), true);

        tooltipPanel = new Sprite();
        cs.register((short) 117, tooltipPanel);
        tooltipPanel.restart();

        forgeCategoryImage = iImage.loadImage((short) 90);
        forgeIcons = iImage.loadImage((short) 91);
        titleBanner = iImage.loadImage((short) 400);
        arrowImage = iImage.loadImage((short) 401);
        iconH = iImage.loadImage((short) 157);
        iconG = iImage.loadImage((short) 62);
        iconZ = iImage.loadImage((short) 65);
        iconD = iImage.loadImage((short) 64);
        iconF = iImage.loadImage((short) 63);
        countdownDigits = iImage.loadImage((short) 156);
        iconC = iImage.loadImage((short) 155);
        targetHpFrame = iImage.loadImage((short) 98);   // the target's HP bar under the field: frame
        targetHpFill = iImage.loadImage((short) 99); // and its fill, cut to the HP percent

        comboSprite = new Sprite();
        cs.register((short) 38, comboSprite);
        comboSprite.restart();

        potionEffect = new Sprite();
        cs.register((short) 115, potionEffect);
        potionEffect.sequenceId = 0;
        potionEffect.restart();

        // Skill slot sprites: animation 121 for the first and 120 for the other two, all on
        // sequence 0.
        short spriteIds[] = new short[]{121, 120, 120};
        short sequenceIds[] = new short[]{0, 0, 0};

        int len = slotSprites.length;

        for (int i = 0; i < len; i++) {

            slotSprites[i] = new Sprite();
            cs.register(spriteIds[i], slotSprites[i]);
            slotSprites[i].sequenceId = sequenceIds[i];
            slotSprites[i].restart();
        }
        try {
            // Image bytes for setMode(4). A failed load leaves resourceData null.
            resourceData = iImage.loadBytes(227);
        } catch (Exception e) {
        }

    }

    /**
     * Stage 1 preloads hero images 119..123 and stage 2 images 124..128, which the forge swaps in
     * for categories 1 and 2. Stage 0 creates the two preview sprites.
     */
    public final void loadForgeImages(int stage) {
        if (stage == 1) {
            for (short i = 119; i < 124; i++) {
                iImage.loadImage(i);
            }
        }

        if (stage == 2) {
            for (short i = 124; i < 129; i++) {
                iImage.loadImage(i);
            }
        }

        if (stage == 0) {
            forgePreview = new Sprite();
            cs.register((short) 35, forgePreview);
            forgePreview.restart();

            forgeOverlay = new Sprite();
            cs.register((short) 36, forgeOverlay);
            forgeOverlay.restart();
        }

    }

    /**
     * actionCount picks what to free: 0 frees the preview sprites. 1 or 2 restores the hero's own
     * image and frees the rest of 119..123 or 124..128.
     */
    private void releaseForgeImages() {
        if (actionCount == 0) {
            forgePreview.releaseImages();
            forgeOverlay.releaseImages();
            forgePreview = null;
            forgeOverlay = null;
        } else if (actionCount == 1) {
            short imageIds[] = GameState.player.getImageIds();

            GameState.player.frames[0] = iImage.loadImage(imageIds[0]);
            for (short i = 119; i < 124; i++) {
                if (i != imageIds[0]) {
                    iImage.release(i);
                }
            }
        } else if (actionCount == 2) {

            short imageIds[] = GameState.player.getImageIds();
            GameState.player.frames[1] = iImage.loadImage(imageIds[1]);
            for (short i = 124; i < 129; i++) {
                if (i != imageIds[1]) {
                    iImage.release(i);
                }
            }

        }
    }

    /**
     * Result-board images; releaseHudImages frees the same ten ids.
     */
    public final void loadHudImages() {
        starImage = iImage.loadImage((short) 92);
        ribbonImage = iImage.loadImage((short) 69);
        badgeImage = iImage.loadImage((short) 70);
        headImage = iImage.loadImage((short) 71);
        rowImage = iImage.loadImage((short) 72);
        barImage = iImage.loadImage((short) 73);
        gaugeImage = iImage.loadImage((short) 74);
        rankImage = iImage.loadImage((short) 42);
        resultDigitImage = iImage.loadImage((short) 78);
        colonImage = iImage.loadImage((short) 160);

    }

    public final void releaseHudImages() {
        iImage.release((short) 92);
        iImage.release((short) 69);
        iImage.release((short) 70);
        iImage.release((short) 71);
        iImage.release((short) 72);
        iImage.release((short) 73);
        iImage.release((short) 74);
        iImage.release((short) 42);
        iImage.release((short) 78);
        iImage.release((short) 160);

        starImage = null;
        ribbonImage = null;
        badgeImage = null;
        headImage = null;
        rowImage = null;
        barImage = null;
        gaugeImage = null;
        rankImage = null;
        resultDigitImage = null;
        colonImage = null;

        // Releasing the board also ends trial mode.
        isTrialMode = false;
    }

    /**
     * Centred message lines: message.count is the colour and ranges holds offset/length pairs. The
     * message disappears after 30 frames.
     */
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
                    120, lineY + 160, Graphics.HCENTER | Graphics.BOTTOM);
            lineY += TextRenderer.font.getHeight();
        }

        g.setFont(TextRenderer.font);
        messageTimer++;
        if (messageTimer > 30) {
            message = null;
            messageTimer = 0;
        }

    }

    public final void setFade(boolean on, int color) {
        fadeIn = on;
        fadeValue = color;
    }

    /**
     * While shaking, the view alternates 3 px down and 3 px up every frame.
     */
    private void shakeView(Graphics g) {

        if (!shaking) {
            return;
        }

        shakeTimer++;
        if ((shakeTimer & 1) == 0) {
            g.translate(0, 3);
        } else {
            g.translate(0, -3);
        }
    }

    private void drawGlow(Graphics g) {
        if (fadeStep > fadeSteps) {
            return;
        }

        int pixels = fb.length;
        // alpha rises during the first half of the trail, then falls
        for (int i = 0; i < pixels; i++) {
            fb[i] &= 0x00ffffff;

            // With fadeSteps 34 the alpha is 15 at step 1, 255 at 17, and back to 0 at 34.
            if (fadeStep <= (fadeSteps >> 1)) {
                fb[i] |= (fadeStep * 15) << 24;
            } else {
                fb[i] |= (510 - (fadeStep * 15)) << 24;
            }
        }

        DrawUtil.drawPixelBlock(g, fb, 120, 0, 0, 120, 160);
        DrawUtil.drawPixelBlock(g, fb, 120, 0, 160, 120, 160);
        DrawUtil.drawPixelBlock(g, fb, 120, 120, 0, 120, 160);
        DrawUtil.drawPixelBlock(g, fb, 120, 120, 160, 120, 160);

    }

    /**
     * Full-screen caption. While closing, it fades 25 a frame and then notifies the callback.
     */
    private void drawCaption(Graphics g) {
        DrawUtil.fillScreen(g, captionBgColor);
        g.setColor(captionColor);
        textRenderer.lineSpacing = textAlpha;

        drawText(g, caption, 2, 0);

        textRenderer.release();

        if (closing) {
            textAlpha -= 25;
            if (textAlpha < 0) {
                closing = false;
                textAlpha = 255;
                captionShown = false;

                callback.onCallback(0, null);

            }

        } else {
            panelSprite.draw(g, panelSprite.posX - 120, 0);
            panelSprite.update();
        }
    }


    /**
     * Draws the revealed part of str from captionPos, and reveals one more character every
     * ticksPerChar frames.
     */
    private void drawText(Graphics g, char[] str, int ticksPerChar, int yOffset) {
        int textHeight = 16;
        int lineWidth = 0;
        int i = captionPos;
        int length = str.length;

        // measure the height of the wrapped text: '&' breaks a line, '$' ends the text
        for (; i < length; i++) {
            char c = str[i];

            if (c == '&') {
                textHeight += 16;

            } else if (c == '$') {
                break;

            } else {
                int w = TextRenderer.charWidth(c);
                if (lineWidth + w > 200) {
                    textHeight += 16;
                    lineWidth = w;
                } else {
                    lineWidth += w;
                }
            }

        }

        // Vertically centred; for example, three lines (48 px) start at (320 - 48) / 2 = 136, less
        // yOffset.
        textRenderer.drawFormattedText(g, str, captionPos, captionLen,
                320, (320 - textHeight >> 1) - yOffset,
                captionColor, 0x00ff0000, 0, 0);

        captionTick++;

        if (captionTick < ticksPerChar) {
            return;
        }

        captionTick = 0;

        // reveal one more character, skipping line breaks
        int idx = this.captionPos + this.captionLen;

        // The reveal stops one short of the end, and processKeyEvents treats that position as the
        // end of the caption.
        if (idx >= str.length - 1) {
            return;
        }

        int c = str[idx];

        if (c == '$') {
            return;
        }

        idx += 1;
        c = str[idx];
        // Line breaks are revealed together with the next character, so an '&' never takes a frame
        // of its own.
        while (c == '&') {
            idx += 1;
            if (idx >= str.length) {
                break;
            }
            c = str[idx];
        }

        captionLen = idx - captionPos;

    }

    /**
     * Letterbox phases: in 0 the bars slide in, in 1 they are fully shown, in 2 they slide out.
     * Menu images are released while the bars show and loaded again when input unlocks.
     */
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
    private byte[] rawData;
    private Sprite sprite;
    private int counter;
    private Image panelImage;
    private String[] options;
    private int optionIndex;
    private boolean firstFrame = true;
    private Image shadowImage;
    Sprite focusSprite;
    public Sprite hoverSprite;
    private Image popupImage;
    Image snapshot;
    char[] nameChars;
    private Image leftImage;
    private Image rightImage;
    private Image bottomImage;
    private Image mapImage;
    private int offsetX = 0;
    private int offsetY = 0;
    private int selectionIndex;

    // ── Main loop ────────────────────────────────────────────────
    public final void update() {
        switch (screenState) {
            case 2: {
                // An achievement banner holds back input and play until drawTopLayer clears it;
                // only the script still advances.
                if (this.unlockedTitles != null) {
                    if (!this.threadStarted) {
                        this.updateMenuState();
                    }
                    return;
                }
                this.processKeyEvents();
                PlayerProgress progress = PlayerProgress.getInstance();
                int currentMoney = GameState.player.money;
                // The money stat follows the most money ever held, which rises whenever current
                // money reaches it.
                if (GameState.getStat("Tiền hiện có") != progress.maxMoney) {
                    GameState.setStat("Tiền hiện có", progress.maxMoney);
                }
                if (progress.maxMoney <= currentMoney) {
                    progress.maxMoney = currentMoney;
                    GameState.setStat("Tiền hiện có", currentMoney);
                }
                if (!this.resetPending) {
                    if (this.paused) {
                        // After the game-over text, -7 has set GAMEOVER. The game is torn down
                        // here and the main menu opened.
                        if (GameState.getStat("GAMEOVER") == 1) {
                            GameState.screen.pendingReady = false;
                            GameState.screen.pendingRepaint = false;
                            GameState.screen.pendingLayout = false;
                            GameState.screen.pendingInput = false;
                            GameCanvas.popScreen();
                            GameState.hud.restartLevel();
                            GameState.runningScript = null;
                            GameState.hud.redrawPending = false;
                            resetGame();
                        }
                        return;
                    }
                    // Runs the queued script commands until one of them waits
                    scriptBlock: {
                        if (this.guideRunning) {
                            if (this.guideRunning && !this.guideWaiting) {
                                // Guide file: after a command-count short, each command is a short
                                // that is skipped, an op byte and its operands. Op 200 opens a
                                // page, 201 sets the blink rectangle, 202 clears it, 203 shows
                                // text and waits for fire, and 204 waits for the key in
                                // guideKeyStep.
                                while (this.guideCommand < this.guideCommandCount) {
                                    this.scriptReader.readShort();
                                    this.guideOp = this.scriptReader.readByte() & 0xff;
                                    switch (this.guideOp) {
                                        case 200: {
                                            switch (this.scriptReader.readShort()) {
                                                case 0:
                                                    this.inMenu = true;
                                                    this.menuMode = 1;
                                                    this.enterPhase();
                                                    this.active = true;
                                                    break;
                                                case 1:
                                                    GameState.hud.loadForgeImages(0);
                                                    this.initGrid(0);
                                                    break;
                                                case 2:
                                                    this.inMenu = true;
                                                    this.menuMode = 3;
                                                    this.enterPhase();
                                                    this.active = true;
                                                    break;
                                                case 3:
                                                    this.inMenu = true;
                                                    this.menuMode = 4;
                                                    this.enterPhase();
                                                    this.active = true;
                                                    break;
                                                case 4:
                                                    this.inMenu = true;
                                                    this.menuMode = 2;
                                                    this.enterPhase();
                                                    this.active = true;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        case 201: {
                                            this.blinkX = this.scriptReader.readShort();
                                            this.blinkY = this.scriptReader.readShort();
                                            this.blinkW = this.scriptReader.readShort();
                                            this.blinkH = this.scriptReader.readShort();
                                            this.blinking = true;
                                            break;
                                        }
                                        case 202:
                                            this.blinking = false;
                                            this.blinkX = 0;
                                            this.blinkY = 0;
                                            this.blinkW = 0;
                                            this.blinkH = 0;
                                            break;
                                        case 203: {
                                            String text = this.scriptReader.readString();
                                            short offset = this.scriptReader.readShort();
                                            this.dialogBox.scrollOffset = offset;
                                            this.dialogBox.show(text);
                                            this.guideWaiting = true;
                                            break;
                                        }
                                        case 204: {
                                            this.guideWaiting = true;
                                            this.guideKeyStep = (int) this.scriptReader.readLong();
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    if (this.guideWaiting) {
                                        break scriptBlock;
                                    }
                                    this.guideCommand++;
                                }
                                // With every command done, the guide closes the menus and the
                                // forge and resumes the script.
                                this.guideRunning = false;
                                this.inMenu = false;
                                this.active = false;
                                this.forgeMode = false;
                                if (this.callback != null) {
                                    this.callback.onCallback(0, null);
                                    this.callback = null;
                                }
                            }
                        }
                    }
                    if (this.forgeMode) {
                        if (this.dialogBox.isActive()) {
                            this.dialogBox.update();
                            return;
                        }
                        this.updateMinimapScroll();
                        return;
                    }
                    if (!this.inMenu) {
                        GameCanvas.playTicks++;
                    }
                    if (GameState.runningScript == null || GameState.runningScript.isFinished()) {
                        PlayerProgress.getInstance().refresh();
                        long unlocked;
                        // Each set bit i of unlockedMask names title i, and drawTopLayer shows
                        // them one after another.
                        if ((unlocked = PlayerProgress.getInstance().unlockedMask) != 0L) {
                            int count = 0;
                            String[] names = new String[64];
                            for (int bit = 0; bit < 64; bit++) {
                                if ((unlocked >> bit & 1L) != 0L) {
                                    names[count] = PlayerProgress.getInstance().titles[bit];
                                    count++;
                                }
                            }
                            this.titleIndex = 0;
                            this.titleFrame = 0;
                            this.unlockedTitles = new String[count];
                            System.arraycopy(names, 0, this.unlockedTitles, 0, count);
                        }
                    }
                    int length = this.slotSprites.length;
                    for (int s = 0; s < length; s++) {
                        this.slotSprites[s].update();
                    }
                    if (this.speechOpen) {
                        this.world.update();
                        this.updateWorld();
                        if (!this.speechSliding) {
                            // With the box fully open, keyState indices 14 or 5 turn the page. On
                            // the last page they close the box and resume the script.
                            if (!this.keyState.isPressed(14) && !this.keyState.isPressed(5)) {
                                this.keyState.pressed = 0;
                                return;
                            }
                            this.keyState.pressed = 0;
                            if (this.pageEnd != 0) {
                                // A pageEnd of 0 means the page has not been drawn yet.
                                if (this.pageEnd < this.speechText.length - 1) {
                                    this.pageStart = this.pageEnd;
                                    return;
                                }
                                this.callback.onCallback(0, null);
                                ObjectRegistry.getInstance().release(this.portrait.frameSet);
                                this.portrait.image = null;
                                this.portrait.frameSet = null;
                                this.speechOpen = false;
                                this.portraitId = 0;
                                this.portraitLeft = true;
                                this.pendingStep = this.pageStart;
                                this.failCount = 0;
                            }
                        }
                        return;
                    }
                    // Camera pan: clipLeft and clipTop are the target, and clipRight and
                    // clipBottom the step added each frame. Within 15 px the camera snaps to the
                    // target and the script resumes.
                    if (this.cameraPanning) {
                        if (this.cameraX == this.clipLeft && this.cameraY == this.clipTop) {
                            this.cameraPanning = false;
                            if (this.callback != null) {
                                this.callback.onCallback(0, null);
                                this.callback = null;
                            }
                        } else {
                            if (this.cameraX != this.clipLeft) {
                                if (Math.abs(this.cameraX - this.clipLeft) < 15) {
                                    this.cameraX = this.clipLeft;
                                } else {
                                    this.cameraX += this.clipRight;
                                }
                            }
                            if (this.cameraY != this.clipTop) {
                                if (Math.abs(this.cameraY - this.clipTop) < 15) {
                                    this.cameraY = this.clipTop;
                                } else {
                                    this.cameraY += this.clipBottom;
                                }
                            }
                        }
                        this.world.update();
                        this.updateWorld();
                        return;
                    }
                    if (this.inMenu) {
                        if (this.dialogBox.isActive()) {
                            this.dialogBox.update();
                            return;
                        }
                        this.updateMinimapScroll();
                        return;
                    }
                    if (this.dialogBox.isActive()) {
                        GameState.actorLayer.update();
                        GameState.groundLayer.update();
                        GameState.topLayer.update();
                        this.dialogBox.update();
                        return;
                    }
                    if (!this.audioPlayer.isShowing() && !this.refreshed) {
                        if (!this.threadStarted) {
                            this.updateMenuState();
                        }
                        if (this.menuCountdown != 0) {
                            this.menuCountdown--;
                            if (this.menuCountdown <= 0 && this.scheduledScript != null) {
                                GameState.runningScript = null;
                                this.scheduledScript.reset();
                                GameState.runningScript = this.scheduledScript;
                                this.scheduledScript = null;
                                GameState.runningScript.run();
                            }
                        }
                        this.updateWorld();
                        if (this.lastSaveTime == 0L && GameState.runningScript == null
                                || GameState.runningScript != null && GameState.runningScript.isFinished()) {
                            this.lastSaveTime = GameCanvas.frameTicks;
                        }

                        // Ages the linked item slots and unlinks those that expire
                        if (this.floatHead >= 0) {
                            int idx = this.floatHead;
                            while (idx >= 0) {
                                this.floatAge[idx]++;
                                byte next = this.floatNext[idx];
                                if (this.floatAge[idx] >= 8) {
                                    this.floatMovers[idx] = null;
                                    byte offset = this.floatDigitStart[idx];
                                    // A slot's five digits are cleared before it can be reused.
                                    for (int k = 0; k < 5; k++) {
                                        this.floatDigits[offset + k] = 0;
                                    }
                                    byte prev = this.floatPrev[idx];
                                    this.floatNext[idx] = -1;
                                    this.floatPrev[idx] = -1;
                                    this.floatAge[idx] = 0;
                                    this.floatCount--;
                                    if (this.floatCount == 0) {
                                        this.floatTail = -1;
                                    }
                                    if (this.floatHead == idx) {
                                        this.floatHead = next;
                                        if (next >= 0) {
                                            this.floatPrev[next] = -1;
                                        }
                                        idx = next;
                                        continue;
                                    }
                                    this.floatNext[prev] = next;
                                    this.floatPrev[next] = prev;
                                }
                                idx = next;
                            }
                        }

                        // Keeps the followed actor inside the visible area
                        GameMap config;
                        if (!this.inputLocked && this.followingTarget && (config = GameState.map) != null) {
                            Mover dest;
                            if ((dest = GameMap2.getInstance().findMonster(this.followName)) == null) {
                                this.followingTarget = false;
                            } else {
                                int targetX = dest.posX;
                                int targetY = dest.posY;
                                if (dest.hasCarrier()) {
                                    targetX = dest.nextInBucket.posX;
                                    targetY = dest.nextInBucket.posY;
                                }
                                int dx = targetX - this.cameraX;
                                int dy = targetY - this.cameraY;
                                // The followed actor is kept at least 100 px from the left and
                                // right, 170 px from the top and 130 px from the bottom. The
                                // camera is clamped to the map size less 240x281.
                                if (dx < 100) {
                                    this.cameraX -= 100 - dx;
                                    if (this.cameraX < 0) {
                                        this.cameraX = 0;
                                    }
                                }
                                if (dy < 170) {
                                    this.cameraY -= 170 - dy;
                                    if (this.cameraY < 0) {
                                        this.cameraY = 0;
                                    }
                                }
                                int rightSpace = 240 - dx;
                                int bottomSpace = 320 - dy;
                                if (rightSpace < 100) {
                                    this.cameraX += 100 - rightSpace;
                                    int maxX = config.pixelWidth - 240;
                                    if (this.cameraX > maxX) {
                                        this.cameraX = maxX;
                                    }
                                }
                                if (bottomSpace < 130) {
                                    this.cameraY += 130 - bottomSpace;
                                    int maxY = config.pixelHeight - 281;
                                    if (this.cameraY > maxY) {
                                        this.cameraY = maxY;
                                    }
                                }
                            }
                        }
                        this.world.updateHits();
                        if (this.cooldownTime != 0L) {
                            // cooldownTime counts down 100 a frame; at zero a waiting op 42 script
                            // resumes.
                            this.cooldownTime -= 100L;
                            if (this.cooldownTime <= 0L) {
                                this.cooldownTime = 0L;
                                if (this.callback != null && this.callback.opcode == 42) {
                                    this.callback.onCallback(0, null);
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
            // Runs until threadStarted is cleared, doing one loadStep per pass.
            while (this.threadStarted) {
                TitleScreen.running = false;
                switch (screenState) {
                    case 1: {
                        // New game: step 0 does the base setup, 1 loads the level resources, 2
                        // starts script C1005, and later steps run that script here until it ends
                        // or screenState changes.
                        switch (loadStep) {
                            case 0:
                                GameCanvas.initGame();
                                this.isTrialMode = false;
                                this.initRandomTables();
                                Platform.init();
                                this.audioPlayer.stop();
                                break;
                            case 1:
                                this.prepareLevel();
                                this.resetState();
                                this.isTrialMode = false;
                                break;
                            case 2:
                                GameState.runningScript = new ScriptRunner("C1005");
                                break;
                            default:
                                this.updateMenuState();
                                if (GameState.runningScript != null && this.screenState == 1) {
                                    break;
                                }
                                this.threadStarted = false;
                                break;
                        }
                        this.loadStep++;
                        continue;
                    }
                    case 3: {
                        try {
                            // Loading a save: step 1 loads resources, 2 creates a default hero if
                            // none exists, 3 reads the save, 4 switches to play. An exception is
                            // swallowed and the next step still runs.
                            switch (this.loadStep) {
                                case 1:
                                    this.menuActive = false;
                                    this.activeMenu = null;
                                    GameState.runningScript = null;
                                    this.prepareLevel();
                                    this.initRandomTables();
                                    this.resetState();
                                    break;
                                case 2:
                                    if (GameState.player == null) {
                                        Hero hero = new Hero();
                                        hero.label = "V\u0103n Thanh H\u00f2e";
                                        GameState.player = hero;
                                        hero.loadRoleFile("role1.dat");
                                        hero.direction = 1;
                                        hero.init();
                                    }
                                    break;
                                case 3: {
                                    this.restartLevel();
                                    ByteArrayInputStream bis = new ByteArrayInputStream(GameState.saveData);
                                    DataInputStream dis = new DataInputStream(bis);
                                    // The level and money at the head of the save are skipped; the
                                    // region name follows them.
                                    dis.readShort();
                                    dis.readInt();
                                    this.minimapLabel = dis.readUTF().toCharArray();
                                    this.world.load(dis);
                                    GameState.map.load(dis);
                                    this.resetScroll();
                                    GameState.player.loadState(dis);
                                    MissionManager.getInstance().restore(dis);
                                    GameState.readStats(dis);
                                    PlayerProgress.getInstance().loadState(dis);
                                    MusicPlayer.getInstance().read(dis);
                                    if (dis.readBoolean()) {
                                        String scriptName = dis.readUTF();
                                        this.callback = new ScriptRunner(scriptName);
                                        this.callback.pc = dis.readInt();
                                    }
                                    GameState.player.fury = dis.readShort();
                                    this.inputBlocked = dis.readBoolean();
                                    this.redrawPending = false;
                                    this.cameraPanning = dis.readBoolean();
                                    // Java evaluates the arguments left to right, so they are read
                                    // in the order saveState wrote them: mode, visible, colour,
                                    // opacity.
                                    this.setMode(dis.readInt(), dis.readBoolean(), dis.readInt(),
                                            dis.readInt());
                                    Buff.halfPrice = dis.readBoolean();
                                    GameState.player.recalculateStats();
                                    this.loadLookup(dis);
                                    this.loadState(dis);
                                    GameState.hud.afterLoad();
                                    MissionManager.getInstance().tickAll();
                                    if (GameState.hud.inputBlocked) {
                                        GameState.player.restartAnimation();
                                        break;
                                    }
                                    GameState.player.restartAnimation();
                                    break;
                                }
                                case 4: {
                                    this.inMenu = false;
                                    this.screenState = 2;
                                    GameCanvas.popScreen();
                                    this.inputLocked = false;
                                    this.followingTarget = false;
                                    this.cameraPanning = false;
                                    this.updateCamera();
                                    MissionManager.getInstance().tickAll();
                                    GameState.setStat("saveStatus", 1);
                                    this.onFrameEvent(0);
                                    this.threadStarted = false;
                                    GameState.actorLayer.insertSprite(GameState.player);
                                    this.minimapVisible = true;
                                    this.minimapPan = 0;
                                    this.minimapPanX = 0;
                                    this.minimapPanY = 0;
                                    Platform.resume();
                                    break;
                                }
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                        }
                        this.loadStep++;
                        continue;
                    }
                    case 4: {
                        // Saving: a header of level, money and region name, then saveState. A
                        // failed write shows string 185, and the 1-second sleep keeps the saving
                        // box on screen.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bos);
                        try {
                            dos.writeShort(GameState.player.getLevel());
                            dos.writeInt(GameState.player.money);
                            dos.writeUTF(new String(this.minimapLabel));
                            this.saveState(dos);
                            if (!GameState.writeSave(bos.toByteArray())) {
                                this.dialogBox.show(this.stringTable.getChars((short) 185));
                            }
                            dos.close();
                            bos.close();
                            Thread.sleep(1000L);
                        } catch (Exception ex) {
                        }
                        this.audioPlayer.stop();
                        this.screenState = 2;
                        this.confirmOpen = false;
                        this.threadStarted = false;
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
    private void drawTopLayer(Graphics graphics) {
        // Achievement banner: it drops in along ys over six frames, then shows the title. Each
        // title lasts 21 frames.
        if (this.unlockedTitles == null) return;
        int[] ys = {-30, 17, 110, 100, 110, 108};
        if (this.titleFrame < ys.length) {
            graphics.drawImage(this.titleBanner, 120, ys[this.titleFrame], Graphics.TOP | Graphics.RIGHT);
            DrawUtil.drawAligned(graphics, this.titleBanner, 0, 0, this.titleBanner.getWidth(), this.titleBanner.getHeight(), 2, 120, ys[this.titleFrame], 0);
        } else {
            graphics.drawImage(this.titleBanner, 120, ys[ys.length - 1], Graphics.TOP | Graphics.RIGHT);
            DrawUtil.drawAligned(graphics, this.titleBanner, 0, 0, this.titleBanner.getWidth(), this.titleBanner.getHeight(), 2, 120, ys[ys.length - 1], 0);
            graphics.setColor(16774541);
            this.textRenderer.drawAlignedString(graphics, this.unlockedTitles[this.titleIndex], 120, ys[ys.length - 1] + 30, 17);
            graphics.drawImage(this.arrowImage, 120, ys[ys.length - 1] + 14, Graphics.BOTTOM | Graphics.HCENTER);
        }
        boolean done = this.titleFrame >= 20;
        this.titleFrame++;
        if (!done) return;
        if (this.titleIndex < this.unlockedTitles.length - 1) {
            this.titleFrame = 0;
            this.titleIndex++;
            return;
        }
        // Keys held during the banner are dropped.
        keyState.pressed = 0;
        this.unlockedTitles = null;
    }

    // ── Delayed screen transition ────────────────────────────────
    public final void scheduleMenu(String menuName, int delay, boolean enable) {
        if (!enable) {
            this.menuCountdown = 0;
            this.scheduledScript = null;
            return;
        }
        this.menuCountdown = delay * 10;
        this.scheduledScript = new ScriptRunner(menuName);
    }

    // ── Update UI menu transitions ───────────────────────────────
    private void updateMenuState() {
        ScriptRunner uiMenu;
        if ((uiMenu = GameState.runningScript) == null) return;

        if (uiMenu.isFinished()) {
            if (this.callback == GameState.runningScript) {
                this.callback = null;
            }
            GameState.runningScript = null;
            if (this.activeMenu != null) {
                this.activeMenu = null;
                this.menuActive = false;
            }
            return;
        }
        this.onFrameEvent(0);
        if (!uiMenu.isIdle()) return;
        uiMenu.run();
    }

    // ── Main entity update ───────────────────────────────────────
    private void updateWorld() {
        if (GameState.player != null) {
            GameState.player.updateLogic();
        }

        GameState.actorLayer.update();
        this.world.prepare();
        for (int i = 0; i < this.world.actorsByLabel.size(); i++) {
            this.world.actors[i].updateLogic();
        }
        GameState.groundLayer.update();
        this.world.update();
        GameState.topLayer.update();

        if (restoreFacing && (GameState.runningScript == null || GameState.runningScript.isFinished())) {
            this.restoreFacing = false;
            if (this.talkPartner != null) {
                this.talkPartner.direction = this.savedDirection;
                this.talkPartner.redraw();
                this.talkPartner = null;
            }
        }
    }

    /**
     * Presses are ignored while saving, while returning to the menu, and during the game-over fade
     * until its text shows.
     */
    public final void keyPressed(int keyCode) {
        if (!this.confirmOpen && !this.returnToMenu && (!this.paused || this.dialogDone)) {
            queueKeyEvent(keyCode, 0);
            return;
        }
    }

    public final ScriptRunner getOwner() {
        return this.callback;
    }

    /**
     * Tears down the game and opens the main menu.
     */
    private static void resetGame() {
        if (GameState.screen != null) {
            GameState.screen.pendingReady = false;
            GameState.screen.pendingRepaint = false;
            GameState.screen.pendingLayout = false;
            GameState.screen.pendingInput = false;
        }
        GameCanvas.popScreen();
        GameState.hud = null;
        GameState.runningScript = null;
        MenuScreen menu = new MenuScreen();
        GameCanvas.pushScreen(menu);
        menu.startLoading();
    }
    private byte[] stateData;
    private int tick;

    private Image indicatorImage;
    private Image overlayImage;
    private int stage;
    private boolean firstUpdate = true;
    private boolean busy;
    private Image statusIcon;
    public Sprite target;
    short selectedId;
    private Image hudImage;
    private Image menuImage;
    boolean syncOnPurchase;

    /**
     * The yes answer of a dialog; pendingAction says which question was asked.
     */
    public final void onStart() {
        Hero hero = GameState.player;
        switch (dialogBox.pendingAction) {
            case 4:
                resetGame();
                return;
            case 5:
                if (selectedEntry != null) {
                    int count = 1;
                    if (selectedEntry.quantity > 1) {
                        count = tradeCount;
                    }
                    // Items sell for a quarter of their price.
                    int earned = (selectedEntry.template.getPrice() >> 2) * count;
                    // For example, a price of 100 and 3 items give 25 * 3 = 75.
                    hero.money += earned;
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("V\u1eadt ph\u1ea9m b\u00e1n \u0111i th\u00e0nh c\u00f4ng, \u0111\u1ea1t \u0111\u01b0\u1ee3c");
                    buffer.append(earned);
                    buffer.append("Kim");
                    dialogBox.show(buffer.toString().toCharArray());
                    hero.removeItemCount(selectedEntry.getId(), count);
                    hero.refreshPotions();
                    refresh();
                    PlayerProgress.getInstance().refresh();
                    // If the list shrank past the cursor it steps back one cell. Below 0 it moves
                    // to cell 5 of the row above.
                    if (!refreshSelection() && (firstPage != 0 || cursorIndex != 0)) {
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = 5;
                            firstPage--;
                            refreshSelection();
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
                if (callback != null) {
                    callback.onCallback(200, null);
                    return;
                }
                break;
            case 8:
                if (callback != null) {
                    callback.onCallback(200, null);
                }
                if (audioPlayer != null) {
                    audioPlayer.play(1);
                    return;
                }
                break;
            case 9:
                return;
            case 10:
                confirmOpen = true;
                tickerPos = 0;
                screenState = 4;
                loadStep = 0;
                startThread();
                return;
            case 12:
                audioPlayer.play(2);
                return;
            case 13:
                audioPlayer.play(8);
                return;
            case 14:
                // The fee is 20000, and holding exactly 20000 is not enough.
                if (hero.money > 20000) {
                    hero.money -= 20000;
                    dialogBox.show("T\u00f9y t\u1eebng th\u1eddi \u0111i\u1ec3m l\u01b0u tr\u1eef".toCharArray());
                    return;
                }
                showNotEnoughMoney();
                return;
            case 20:
                GameState.screen.trigger(GameState.screen.serial);
                return;
            case 109:
                if (audioPlayer != null) {
                    audioPlayer.play(3);
                    return;
                }
                break;
            case 110:
                if (callback != null) {
                    callback.onCallback(200, null);
                    return;
                }
                break;
            case 111:
                openSubMenu();
                return;
            case 112:
                {
                    Item item = GameState.getItem((short) 0);
                    if (item.type > hero.getLevel()) {
                        dialogBox.show(TextTable.getInstance().getChars((short) 34));
                        return;
                    }
                    Buff current = hero.equipped[item.kind - 1];
                    if (current != null) {
                        current.unequip();
                    }
                    Buff replacement = hero.getInventoryItem((short) 0);
                    replacement.equip();
                    hero.equipped[item.kind - 1] = replacement;
                    return;
                }
            case 113:
                {
                    Item item = GameState.getItem(selectedItemId);
                    Buff shopItem = Buff.shared;
                    shopItem.template = item;
                    int price = item.getPrice();
                    if (hero.money < price) {
                        showNotEnoughMoney();
                    } else {
                        switch (item.typeId) {
                            case 13:
                                hero.money -= price;
                                shopItem.use();
                                Buff.maxHpPillsBought++;
                                if (syncOnPurchase) {
                                    Platform.resetGame();
                                }
                                hero.recalculateStats();
                                hero.hp = hero.maxHp;
                                dialogBox.show("Thi\u00ean Linh \u0110an mua s\u1eafm c\u0169ng \u0111\u00e3 s\u1eed d\u1ee5ng, gia t\u0103ng sinh m\u1ec7nh h\u1ea1n m\u1ee9c cao nh\u1ea5t"
                                        .toCharArray());
                                break;
                            case 14:
                                hero.money -= price;
                                shopItem.use();
                                hero.recalculateStats();
                                hero.mp = hero.maxMp;
                                Buff.maxMpPillsBought++;
                                if (syncOnPurchase) {
                                    Platform.resetGame();
                                }
                                dialogBox.show("Linh \u0111an mua s\u1eafm c\u0169ng \u0111\u00e3 s\u1eed d\u1ee5ng, gia t\u0103ng ch\u00e2n kh\u00ed h\u1ea1n m\u1ee9c cao nh\u1ea5t"
                                        .toCharArray());
                                break;
                            case 15:
                                hero.money -= price;
                                shopItem.use();
                                Buff.attackStonesBought++;
                                dialogBox.show("N\u0103ng L\u01b0\u1ee3ng Linh Th\u1ea1ch mua s\u1eafm c\u0169ng \u0111\u00e3 s\u1eed d\u1ee5ng, l\u1ef1c c\u00f4ng k\u00edch gia t\u0103ng 10 \u0111i\u1ec3m"
                                        .toCharArray());
                                break;
                            case 16:
                                hero.money -= price;
                                shopItem.use();
                                Buff.defenseStonesBought++;
                                dialogBox.show("Th\u1ee7 H\u1ed9 Linh Th\u1ea1ch mua s\u1eafm c\u0169ng \u0111\u00e3 s\u1eed d\u1ee5ng, ph\u00f2ng ng\u1ef1 gia t\u0103ng 3 \u0111i\u1ec3m"
                                        .toCharArray());
                                break;
                            default:
                                break;
                        }
                    }
                    refreshSelection();
                    return;
                }
            case 114:
                Platform.resetGame();
                return;
            case 116:
                audioPlayer.play(6);
                return;
            case 117:
                currentRecipe.use();
                loadRecipe(new Buff(recipeGrid[forgeRow][forgeCol]));
                if (GameState.player.getItemCount(forgeResult.template.typeId) == 0) {
                    dialogBox.show("R\u1ea5t ti\u1ebfc, ch\u1ebf t\u1ea1o th\u1ea5t b\u1ea1i");
                    return;
                }
                GameState.addStat("Ch\u1ebf t\u1ea1o trang b\u1ecb", 1);
                dialogBox.show(new StringBuffer("Ch\u00fac m\u1eebng b\u1ea1n ch\u1ebf t\u1ea1o th\u00e0nh c\u00f4ng! \u0110\u1ea1t \u0111\u01b0\u1ee3c")
                        .append(new String(forgeResult.template.name)).toString());
                return;
            case 121:
                if (GameState.player.money < forgeCostTotal) {
                    showNotEnoughMoney();
                    return;
                }
                // forgeCost is added back and forgeCostTotal taken, and the missing materials are
                // added, before use() runs the recipe.
                GameState.player.money += forgeCost;
                GameState.player.money -= forgeCostTotal;
                for (int i = 0; i < costNeeded.length; i++) {
                    GameState.player.addItemCount(costIds[i], costNeeded[i]);
                }
                GameState.dirty = true;
                currentRecipe.use();
                loadRecipe(new Buff(recipeGrid[forgeRow][forgeCol]));
                if (GameState.player.getItemCount(forgeResult.template.typeId) == 0) {
                    dialogBox.show("R\u1ea5t ti\u1ebfc, ch\u1ebf t\u1ea1o th\u1ea5t b\u1ea1i");
                    return;
                }
                GameState.addStat("Ch\u1ebf t\u1ea1o trang b\u1ecb", 1);
                dialogBox.show(new StringBuffer("Ch\u00fac m\u1eebng b\u1ea1n ch\u1ebf t\u1ea1o th\u00e0nh c\u00f4ng! \u0110\u1ea1t \u0111\u01b0\u1ee3c")
                        .append(new String(forgeResult.template.name)).toString());
                break;
            default:
                break;
        }
    }

    /**
     * Loads the save: stats and progress are reset, a title screen covers the loading, and the
     * thread runs screenState 3.
     */
    public final void restartGame() {
        GameState.resetStats();
        PlayerProgress.getInstance().reset();
        TitleScreen titleScreen = new TitleScreen();
        titleScreen.startRepaints();
        GameCanvas.pushScreen(titleScreen);
        screenState = 3;
        loadStep = 0;
        startThread();
    }

    /**
     * The no answer of a dialog; waiting scripts get 400.
     */
    public final void onStop() {
        switch (dialogBox.pendingAction) {
            case 7:
            case 12:
            case 115:
            case 118:
                if (callback != null) {
                    callback.onCallback(400, null);
                    return;
                }
                break;
            case 8:
                if (callback != null) {
                    callback.onCallback(400, null);
                    return;
                }
                break;
            case 20:
                GameState.screen.subScript.onCallback(0, null);
                return;
            case 109:
                showDialog(Hero.endingText);
                return;
            case 110:
                if (callback != null) {
                    callback.onCallback(400, null);
                }
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        queueKeyEvent(keyCode, 1);
    }

    /**
     * Starts a new game: a title screen covers the loading while the thread runs screenState 1.
     */
    public final void returnToTitle() {
        createScreen();
        GameState.pendingScreen = null;
        screenState = 1;
        loadStep = 0;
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
        titleScreen.startRepaints();
        GameCanvas.pushScreen(titleScreen);
        return titleScreen;
    }

    /**
     * Row layout: [0] is a slope in tenths, -20..20; [1..4] are x offsets that move away from zero
     * by 1..15 per column.
     */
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
            // Four bytes of 0..99 each, so every byte is a valid row of randomTable.
            particleTypes[k] = (GameState.randomRange(0, 99) << 24) | (GameState.randomRange(0, 99) << 16) | (GameState.randomRange(0, 99) << 8) | (GameState.randomRange(0, 99) & 0xFF);
        }
    }

    private void resetState() {
        menuCountdown = 0;
        scheduledScript = null;
        leaveScript = new ScriptRunner("leave");
    }

    /**
     * Keeps the hero, or his carrier, at least 100 px from the left and right, 170 px from the top
     * and 130 px from the bottom. For example, a hero at screen x 60 moves the camera 40 px left.
     */
    public final void updateCamera() {
        if (followingTarget) {
            return;
        }
        if (cameraPanning) { // a script's camera pan (op 18 / 48) is running
            return;
        }
        if (suspended) {
            return;
        }
        GameMap gameMap = GameState.map;
        if (gameMap == null) {
            return;
        }
        Hero hero = GameState.player;
        if (hero == null) {
            return;
        }
        int posX = hero.posX;
        int posY = hero.posY;
        if (hero.hasCarrier()) {
            posX = hero.carrier.posX;
            posY = hero.carrier.posY;
        }
        int dx = posX - cameraX;
        int dy = posY - cameraY;
        if (dx < 100) {
            cameraX -= (100 - dx);
            if (cameraX < 0) {
                cameraX = 0;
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
            cameraX += (100 - rx);
            int maxX = gameMap.pixelWidth - 240;
            if (cameraX > maxX) {
                cameraX = maxX;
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
        minimapPanX = 0;
        minimapPanY = 0;
        updateMinimapName();
    }

    public final void updateMinimapName() {
        int mapId = GameState.map.mapId;
        int length = mapNames.length;
        for (int i = 0; i < length; i++) {
            if (mapIds[i] == mapId) {
                minimapLabel = mapNames[i];
                return;
            }
        }
        // Maps missing from the minimap get a fixed "unknown" name.
        minimapLabel = "Không biết".toCharArray();
    }

    private final void drawEquipPanel(Graphics graphics) {
        drawPanel(graphics, 7, 46, 60, 233, 16313003);
        Buff card = new Buff((short) Buff.cardIds[equipIndex]);
        Buff equippedCard = GameState.player.equipped[5];

        for (int i = 0; i < 9; i++) {
            int index = i;
            // Cards not owned are listed under NAMES[9].
            if (GameState.player.getItemCount((short) Buff.cardIds[i]) == 0) {
                index = 9;
            }
            if (i == equipIndex) {
                drawPanelBox(graphics, 8, 66 + i * 20 - 3, 59, 20);
                graphics.setColor(16766751);
                textRenderer.drawAlignedString(graphics, Item.NAMES[index], 37, 66 + i * 20 + 1, 17);
            } else {
                if (equippedCard != null && Buff.cardIds[i] == equippedCard.getId()) {
                    graphics.drawImage(equippedCardMark, 7, 66 + i * 20 - 2, 0);
                }
                graphics.setColor(7828056);
                textRenderer.drawAlignedString(graphics, Item.NAMES[index], 37, 66 + i * 20 + 1, 17);
            }
        }
        Image top = cardFrameTops[0];
        int width = top.getWidth() << 1;
        int h = cardFrameSides[0].getHeight() + top.getHeight() + cardFrameBottoms[0].getHeight();
        int[] colors = {2837365, 7756343, 11546147};
        // The card's level 1..3 picks the frame colour and images; a card not owned uses level
        // 1's.
        int levelIndex = 0;
        if (GameState.player.getItemCount(card.getId()) != 0) {
            Buff buff = GameState.player.getInventoryItem(card.getId());
            levelIndex = buff.level - 1;
        }
        graphics.setColor(colors[levelIndex]);
        graphics.fillRect(72, 50, width, h);
        graphics.setClip(72, 50, width, h);
        graphics.drawImage(cardFrameTops[levelIndex], 72, 50, 0);
        graphics.drawImage(cardFrameSides[levelIndex], 72, 50 + top.getHeight(), 0);
        graphics.drawImage(cardFrameBottoms[levelIndex], 72, h + 50, Graphics.BOTTOM | Graphics.LEFT);
        DrawUtil.drawAligned(graphics, cardFrameTops[levelIndex], 0, 0, top.getWidth(), top.getHeight(), 2, width + 72, 50, 24);
        DrawUtil.drawAligned(graphics, cardFrameSides[levelIndex], 0, 0, cardFrameSides[0].getWidth(), cardFrameSides[0].getHeight(), 2, width + 72, 50 + top.getHeight(), 24);
        DrawUtil.drawAligned(graphics, cardFrameBottoms[levelIndex], 0, 0, cardFrameBottoms[0].getWidth(), cardFrameBottoms[0].getHeight(), 2, width + 72, h + 50, 40);
        graphics.setClip(0, 0, 240, 320);
        int x = 72 + cardFrameSides[0].getWidth() + 4;
        int y = 50 + top.getHeight();
        if (GameState.player.getItemCount(card.getId()) == 0) {
            graphics.setColor(9023680);
            textRenderer.drawAlignedString(graphics, Item.NAMES[9], x, y, 0);
        } else {
            graphics.setColor(9023680);
            textRenderer.drawAlignedString(graphics, Item.NAMES[equipIndex], x, y, 0);
        }
        y += 28;
        int statX = 172;
        String[] statNames = {"Th\u1ec3 l\u1ef1c", "V\u0169 l\u1ef1c", "Tr\u00ed l\u1ef1c", "M\u1ecb l\u1ef1c"};
        for (int i = 0; i < statNames.length; i++) {
            graphics.setColor(6684559);
            textRenderer.drawAlignedString(graphics, statNames[i], statX, y, 0);
            graphics.setColor(14941809);

            if (statValues == null) {
                textRenderer.drawAlignedString(graphics, "???", statX + 30, y, 0);
            } else {
                textRenderer.drawNumber(graphics, statValues[i], statX + 30, y);
            }
            // Stats are laid out two per row.
            y += (i & 1) == 1 ? 15 : 0;
            statX += (i & 1) == 1 ? 85 : -85;
        }
        graphics.setColor(16121697);

        TextRenderer.drawWrappedText(graphics, itemDescription, 90, 190, width - 30);
        x = 72 + cardFrameSides[0].getWidth();
        graphics.drawImage(slotFrame, x, 152, 0);
        graphics.drawImage(coinImage, x + 30, 156, 0);
        drawMessages(graphics, descChars, selectLabel);
    }

    /**
     * The description is split by '&': part 0 holds four stats split by '|', and parts 2.. hold
     * the text for levels 1, 2 and 3. For example, level 2 shows part 3.
     */
    private final void loadEquipStats() {
        Item item = GameState.getItem((short) Buff.cardIds[equipIndex]);
        if (GameState.player.getItemCount(item.typeId) == 0) {
            itemDescription = "???".toCharArray();

            statValues = null;
            return;
        }
        Buff buff = GameState.player.getInventoryItem(item.typeId);
        String text = new String(item.description);
        String[] parts = DrawUtil.split(text, '&');

        itemDescription = parts[2 + buff.level - 1].toCharArray();

        parts = DrawUtil.split(parts[0], '|');

        statValues = new byte[4];

        for (int i = 0; i < 4; i++) {
            statValues[i] = (byte) Integer.parseInt(parts[i]);
        }
    }

    /**
     * Highlight bar with a light line one pixel inside its top and bottom.
     */
    private static void drawPanelBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(2425640);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(11868696);
        graphics.drawLine(x, y + 1, (x + w) - 1, y + 1);
        graphics.drawLine(x, (y + h) - 2, (x + w) - 1, (y + h) - 2);
    }

    /**
     * Held keys scroll the world map 10 px a frame, up to mapMaxX - 220 across and mapMaxY - 240
     * down. Right and down only scroll when the map is wider than 240 or taller than 320.
     */
    private final void updateMinimapScroll() {
        switch (menuMode) {
            case 4:
                if (keyState.isPressed(10) || keyState.isPressed(4)) {
                    scrollOffsetX -= 10;
                    if (scrollOffsetX < 0) {
                        scrollOffsetX = 0;
                    }
                }
                if ((keyState.isPressed(12) || keyState.isPressed(6)) && mapMaxX > 240) {
                    scrollOffsetX += 10;
                    if (scrollOffsetX > mapMaxX - 240 + 20) {
                        scrollOffsetX = mapMaxX - 240 + 20;
                    }
                }
                if (keyState.isPressed(11) || keyState.isPressed(2)) {
                    scrollOffsetY -= 10;
                    if (scrollOffsetY < 0) {
                        scrollOffsetY = 0;
                    }
                }
                if (!keyState.isPressed(13) && !keyState.isPressed(8) || mapMaxY <= 320) {
                    break;
                }
                scrollOffsetY += 10;
                if (scrollOffsetY > mapMaxY - 320 + 80) {
                    scrollOffsetY = mapMaxY - 320 + 80;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The minimap file is read again each time the menu opens.
     */
    private final void loadWorldMap() {
        hereMarker = imageBank.loadImage((short) 54);
        goalMarker = imageBank.loadImage((short) 53);
        hereLabel = stringTable.getChars((short) 74);
        goalLabel = stringTable.getChars((short) 158);

        try {
            DataInputStream stream = DrawUtil.openDataStream("/minimap");
            cellWidth = stream.readByte();
            cellHeight = stream.readByte();
            short count = stream.readShort();
            mapIds = new short[count];
            mapNodeX = new short[count];
            mapNodeY = new short[count];
            mapNames = new char[count][];
            mapMaxX = 0;
            mapMaxY = 0;
            for (int i = 0; i < count; i++) {
                mapIds[i] = stream.readShort();
                short nodeX = stream.readShort();
                short nodeY = stream.readShort();
                mapNames[i] = stream.readUTF().toCharArray();
                mapNodeX[i] = nodeX;
                mapNodeY[i] = nodeY;
                if (mapMaxX < nodeX) {
                    mapMaxX = nodeX;
                }
                if (mapMaxY < nodeY) {
                    mapMaxY = nodeY;
                }
            }
            mapMaxX += 20;
            mapMaxY += 20;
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
        // the world-map page draws these under their own names
        targetImage = goalMarker;
        currentLabel = hereLabel;
        mapLabels = mapNames;
    }

    public final void setOverlay(boolean enabled, int percent, int color) {
        overlayEnabled = enabled;
        if (enabled) {
            // percent is the transparency; convert it to an alpha byte.
            int alpha = 255 - (percent * 255) / 100;
            // For example, 25 % gives alpha 192. The buffer is one 120x160 quarter, drawn four
            // times by render.
            overlayPixels = new int[240 * 80];
            int length = overlayPixels.length;
            for (int i = 0; i < length; i++) {
                overlayPixels[i] = (alpha << 24) | color;
            }
        } else {
            overlayPixels = null;
        }
    }
    private Image background;
    private byte[] dataBytes;
    private Image menuBackground;
    short moveTarget;
    boolean scrollingHp;
    int mpScroll;
    private char[][] mapLabels;
    private char[] currentLabel;
    private Image targetImage;

    private final void drawWorldMap(Graphics g) {
        // Map coordinates start 35 px down and are clipped to a 250-px band.
        g.setClip(0, 35, 240, 250);
        g.setColor(6900314);
        int edgeCount = this.edgeFrom.length;

        for (int i = 0; i < edgeCount; i++) {
            short from = this.edgeFrom[i];
            short to = this.edgeTo[i];
            int x1 = this.mapNodeX[from] - this.scrollOffsetX;
            int y1 = this.mapNodeY[from] - this.scrollOffsetY + 35;
            int x2 = this.mapNodeX[to] - this.scrollOffsetX;
            int y2 = this.mapNodeY[to] - this.scrollOffsetY + 35;
            // Edge type 0 is a straight line. Type 1 goes vertical first when the route goes up
            // (y1 >= y2), type 2 when it goes down; otherwise both go horizontal first.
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
        int focusId = GameState.map.mapId;
        int nodeCount = this.mapIds.length;

        for (int i = 0; i < nodeCount; i++) {
            Image image = null;
            short mapId = this.mapIds[i];
            int x = this.mapNodeX[i] - halfW - this.scrollOffsetX;
            int y = this.mapNodeY[i] - halfH - this.scrollOffsetY;
            // Nodes entirely off screen are skipped.
            if (x + cellW >= 0 && y + cellH >= 0 && x <= 240 && y <= 320) {
                if (mapId == focusId) {
                    image = this.hereMarker;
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

                // When the current map is also the goal, both markers are drawn side by side.
                if (image != null && mapId == this.goalMapId) {
                    g.drawImage(this.targetImage, x + 30, y + 8, 0);
                    g.drawImage(image, x + 10, y + 8, 0);
                } else {
                    if (image == null && mapId == this.goalMapId) {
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
        g.drawImage(this.hereMarker, 5, 288, 0);
        this.textRenderer.drawTextAt(g, this.currentLabel, 39, 296);
        g.drawImage(this.targetImage, 110, 292, 0);
        this.textRenderer.drawTextAt(g, this.goalLabel, 125, 296);
        if (!this.active) {
            this.drawHint(g, true);
            return;
        }
        this.drawHint(g, false);
    }

    /**
     * yOffset is 0 on the field and 22 on the status page.
     */
    private void drawStatusBar(Graphics g, int yOffset) {
        g.drawImage(this.hudBackground, 0, yOffset, 0);
        int potionY = yOffset + 11;
        int hpY = yOffset + 6;
        int digitWidth = this.digitImage.getWidth() / 10;
        if (GameState.player.hpPotion != null) {
            GameState.player.hpPotion.template.draw(g, 208, potionY);
            drawDigits(g, GameState.player.hpPotion.quantity, this.digitImage, digitWidth, 0, 220, potionY + 8);
        }

        if (GameState.player.mpPotion != null) {
            GameState.player.mpPotion.template.draw(g, 224, hpY);
            drawDigits(g, GameState.player.mpPotion.quantity, this.digitImage, digitWidth, 0, 236, hpY + 8);
        }

        int maxHp = GameState.player.maxHp;
        int maxMana = GameState.player.maxMp;
        // A refill counts hp up 5 a frame towards maxHp and writes it into the hero.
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
            GameState.player.mp = this.mpScroll;
            this.mpScroll += 5;
            if (this.mpScroll >= GameState.player.maxMp) {
                this.scrollingMp = false;
            }
        }

        // Bars grow with the max values and are 124 px at the starting max. For example, maxHp at
        // 1.5 times Hero.initialHp gives 186 px.
        int hpWidth = maxHp * 124 / Hero.initialHp;
        int mpWidth = maxMana * 124 / Hero.initialMp;
        int iconWidth = this.hpMpIcons.getWidth();
        int frameBase = this.hpMpIcons.getHeight() >> 2;
        int endBarWidth = this.barEndImage.getWidth();
        int endBarBase = this.barEndImage.getHeight() / 3;
        if (GameState.player.hp > 0) {
            DrawUtil.drawClipped(g, this.hpMpIcons, 74, hpY, 0, 0, iconWidth, frameBase);
        }

        if (GameState.player.mp > 0) {
            DrawUtil.drawClipped(g, this.hpMpIcons, 74, yOffset + 18, 0, frameBase, iconWidth, frameBase);
        }

        int progressHp = hpWidth * GameState.player.hp / maxHp;
        int progressMp = mpWidth * GameState.player.mp / maxMana;
        progressHp = progressHp > hpWidth ? hpWidth : progressHp;
        progressMp = progressMp > mpWidth ? mpWidth : progressMp;
        int barHeight = this.hpMpBarImage.getHeight() >> 1;
        DrawUtil.drawClipped(g, this.hpMpBarImage, iconWidth + 74, hpY - 3, 0, 0, hpWidth, barHeight);
        DrawUtil.drawClipped(g, this.hpMpBarImage, iconWidth + 74, yOffset + 18 - 2, 0, barHeight, mpWidth, barHeight);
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
            // The trail shrinks 15 hp a frame.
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
        // The experience line is 205 px wide for a full level.
        g.fillRect(33, yOffset + 34, GameState.player.exp * 205 / GameState.player.expToNextLevel, 2);
        int levelDigitWidth = this.levelDigitImage.getWidth() / 10;
        drawDigitsRight(g, GameState.player.getLevel(), this.levelDigitImage, levelDigitWidth, 0, 14, yOffset + 30);
        if (!GameState.player.hasUltimate) {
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

        // At full fury the portrait glows in a four-frame cycle: frame 0 of portraitFrames, frame
        // 1, then two plain frames.
        if ((GameCanvas.frameTicks & 3) == 0) {
            g.drawImage(this.portraitImage, 40, yOffset + 3, 0);
            DrawUtil.drawClipped(g, this.portraitFrames, 58, frameY, 0, 0, frameWidth, this.portraitFrames.getHeight());
            return;
        }

        if ((GameCanvas.frameTicks & 3) == 1) {
            g.drawImage(this.portraitImage, 40, yOffset + 3, 0);
            DrawUtil.drawClipped(g, this.portraitFrames, 58, frameY, frameWidth, 0, frameWidth, this.portraitFrames.getHeight());
            return;
        }

        g.drawImage(this.portraitImage, 40, yOffset + 3, 0);
    }

	public final void drawActionBubble(Graphics g) {
		int x = 240 - actionBoxWidth >> 1;
		int y = 320 - actionBoxHeight >> 1;
		this.drawTextBubble(g, this.actionText, x - 8, y);
	}

	/**
	 * One line per space-separated label, centred in actionBoxWidth, 16 px apart. The bubble moves
	 * left of x if it would pass the right edge.
	 */
	private final void drawTextBubble(Graphics g, char[] text, int x, int y) {
		if (text == null) {
			return;
		}
		int w = this.actionBoxWidth + 16;
		int h = this.actionBoxHeight + 8;
		if (x + w > 240) {
			x -= w + 5;
		}
		g.setColor(15325093);
		g.fillRect(x, y, w, h);
		g.setColor(0);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		int lineY = y + 4;
		int line = 0;
		int i = 0;
		int length = text.length;
		while (i < length) {
			int wordLength = 0;
			int j = i;
			while (j < text.length && text[j] != ' ') {
				++wordLength;
				++j;
			}
			if (line == this.actionCursor) {
				g.setColor(4472368);
				g.fillRect(x + 4, lineY - 1, w - 8, 16);
				g.setColor(7532029);
			} else {
				g.setColor(0);
			}
			int wordWidth = this.textRenderer.textWidthRange(text, i, wordLength);
			this.textRenderer.drawText(g, text, i, wordLength, x + 8 + 1 + (this.actionBoxWidth - wordWidth >> 1), lineY);
			lineY += 16;
			++line;
			i += wordLength + 1;
		}
	}

    public final void handleKeyAction(int key) {
        switch(key) {
        case -7:
            this.dialogOpen = false;
            this.actionText = null;
            return;
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            if (this.selectedItem == null) {
                return;
            }

            Hero hero = GameState.player;
            Buff[] equipped = hero.equipped;
            int kind = this.selectedItem.getKind();
            short itemId = this.selectedItem.getId();
            // Action codes set in processKeyEvents: 0 enchant, 2 equip, 5 use.
            switch(this.actionCodes[this.actionCursor]) {
            case 0:
                // From the equipment tab the list offers gems; from the items tab it offers
                // equipment.
                if (this.bagTab == 0) {
                    this.confirmed = true;
                } else if (this.bagTab == 1) {
                    this.confirmed = false;
                }

                if (this.getItemList(this.confirmed) != null && this.getItemList(this.confirmed).length != 0) {
                    this.menuMode = 7;
                    break;
                }
                this.dialogBox.show("Không có vật phẩm Phụ Ma, không thể Phụ Ma");
                return;
            case 2:
                Buff current = equipped[kind - 1];
                if (current != this.selectedItem) {
                    // An item above the hero's level cannot be worn. Outside slot 2, or in the
                    // demo, the box offers a purchase through case 12 of onStart and onStop.
                    if (this.selectedItem.template.type > GameState.player.getLevel()) {
                        StringBuffer message;
                        (message = new StringBuffer()).append(this.selectedItem.template.name)
                        		.append("Cần đẳng cấp").append(this.selectedItem.template.type).append("Đẳng cấp hiện tại")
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
                        current.unequip();
                    }

                    this.selectedItem.equip();
                    equipped[kind - 1] = this.selectedItem;
                    hero.recalculateStats();
                }
                break;
            case 5:
                hero.removeItem(this.selectedItem.getId());
                this.selectedItem.use();
                if (Buff.isRecoveryKind(itemId)) {
                    hero.refreshPotions();
                }

                this.refreshItems(this.bagTab);
                this.selectedItem = null;
                // After use, the cursor is pulled back to the last item. On an empty bag it
                // becomes -1 and nothing is selected.
                if (this.cursorSlot >= this.bagItems.length) {
                    this.cursorSlot = this.bagItems.length - 1;
                }

                if (this.cursorSlot != -1) {
                    this.selectedItem = this.bagItems[this.cursorSlot];
                }

                GameState.hud.refresh();
                MissionManager.getInstance().tickAll();
                break;
            default:
                break;
            }

            this.dialogOpen = false;
            this.actionText = null;
            return;
        case -2:
        case Canvas.KEY_NUM8:
            if (this.actionCursor < this.actionCount - 1) {
                ++this.actionCursor;
            }

            return;
        case -1:
        case Canvas.KEY_NUM2:
            if (this.actionCursor > 0) {
                --this.actionCursor;
            }

            return;
        default:
        }

    }

    /**
     * Also resets the enchant cursor and keeps the list in enchantChoices.
     */
    private Buff[] getItemList(boolean fromSpecial) {
        this.enchantCursor = 0;
        if (fromSpecial) {
            this.enchantChoices = GameState.player.getGems();
        } else {
            this.enchantChoices = filterItems(0);
        }

        return this.enchantChoices;
    }

    private void releaseImages() {
        // Nothing is released while the progess stat is 101.
        if (GameState.getStat("progess") < 102 && GameState.getStat("progess") > 100) {
            return;
        }

        this.detailBgImage = null;
        this.imageBank.release((short) 43);
        this.helmImage = null;
        this.imageBank.release((short) 47);
        this.armorImage = null;
        this.imageBank.release((short) 46);
        this.equippedMark = null;
        this.imageBank.release((short) 55);
        this.scrollImage = null;
        this.imageBank.release((short) 48);
        this.equipSlotIcons = null;
        this.imageBank.release((short) 93);
        this.bagImage = null;
        this.imageBank.release((short) 59);
        this.selectedTabIcons = null;
        this.imageBank.release((short) 96);
        this.plainTabIcons = null;
        this.imageBank.release((short) 95);
        this.itemTabIcons = null;
        this.imageBank.release((short) 84);
        this.itemTabBackground = null;
        this.imageBank.release((short) 85);
        this.slotFrame = null;
        this.imageBank.release((short) 45);
        this.daggerImage = null;
        this.imageBank.release((short) 75);
        this.tabBackground = null;
        this.imageBank.release((short) 94);
        this.hintImage = null;
        this.imageBank.release((short) 60);
        this.frameTile = null;
        ImageCache.getInstance().release((short) 44);
        this.cellImage = null;
        this.imageBank.release((short) 86);
        this.ringImage = null;
        this.imageBank.release((short) 58);
        this.equippedCardMark = null;
        this.imageBank.release((short) 80);
        this.frameImage = null;
        this.imageBank.release((short) 49);
        this.menuBackground = null;
        this.imageBank.release((short) 52);
        this.forgeIcons = null;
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
        this.levelDigitImage = imageBank.loadImage((short) 89);
        this.digitImage = imageBank.loadImage((short) 88);
        this.equippedMark = imageBank.loadImage((short) 55);
        this.scrollImage = imageBank.loadImage((short) 48);
        this.equipSlotIcons = imageBank.loadImage((short) 93);
        this.bagImage = imageBank.loadImage((short) 59);
        this.selectedTabIcons = imageBank.loadImage((short) 96);
        this.plainTabIcons = imageBank.loadImage((short) 95);
        this.itemTabIcons = imageBank.loadImage((short) 84);
        this.itemTabBackground = imageBank.loadImage((short) 85);
        this.slotFrame = imageBank.loadImage((short) 45);
        this.daggerImage = imageBank.loadImage((short) 75);
        this.tabBackground = imageBank.loadImage((short) 94);
        this.hintImage = imageBank.loadImage((short) 60);
        this.bowImage = imageBank.loadImage((short) 76);
        this.frameTile = ImageCache.getInstance().loadImage((short) 44);
        this.cellImage = imageBank.loadImage((short) 86);
        this.ringImage = imageBank.loadImage((short) 58);
        this.equippedCardMark = imageBank.loadImage((short) 80);
        this.cardFrameTops = new Image[3];
        this.cardFrameSides = new Image[3];
        this.cardFrameBottoms = new Image[3];
        short resourceId = 104;

        // three images per tab, ids 105..113, filled from the last tab backwards
        for(int tab = 2; tab >= 0; tab--) {
            // Tab 2 gets ids 105..107, tab 1 gets 108..110 and tab 0 gets 111..113.
            this.cardFrameTops[tab] = imageBank.loadImage(++resourceId);
            this.cardFrameSides[tab] = imageBank.loadImage(++resourceId);
            this.cardFrameBottoms[tab] = imageBank.loadImage(++resourceId);
        }

        this.frameImage = imageBank.loadImage((short) 49);
        this.menuBackground = imageBank.loadImage((short) 52);
        this.hudBackground = this.menuBackground; // the status bar's background is the same picture
        this.forgeIcons = imageBank.loadImage((short) 51);
        this.coinImage = imageBank.loadImage((short) 117);
        this.cursorImage = imageBank.loadImage((short) 87);
        this.keyImage = imageBank.loadImage((short) 56);
        this.iconImage = imageBank.loadImage((short) 50);
        this.portraitFrames =imageBank.loadImage((short) 61);
        this.bgImage = imageBank.loadImage((short) 161);
        this.portraitImage  = imageBank.loadImage((short) 66);
        this.hpMpIcons = imageBank.loadImage((short) 67);
        this.barEndImage = imageBank.loadImage((short) 68);
        this.hpMpBarImage = imageBank.loadImage((short) 153);
    }
    private Sprite effectAnim;

    private final void paintPanel(final Graphics graphics) {
        // Tab strip: seven tabs 21 px apart, with tabBackground's lower half marking the current
        // one.
        if (!this.active) {
            final int iconWidth = this.selectedTabIcons.getWidth();
            final int iconHeight = this.selectedTabIcons.getHeight() / 7;
            final int tabWidth = this.tabBackground.getWidth();
            final int tabHeight = this.tabBackground.getHeight() >> 1;
            for (int i = 0; i < 7; ++i) {
                if (i == this.menuMode) {
                    DrawUtil.drawClipped(graphics, this.tabBackground, 1, 125 + i * 21, 0, tabHeight, tabWidth, tabHeight);
                    DrawUtil.drawClipped(graphics, this.selectedTabIcons, 3, 125 + i * 21 + 5, 0, i * iconHeight, iconWidth, iconHeight);
                }
                else {
                    DrawUtil.drawClipped(graphics, this.tabBackground, 1, 125 + i * 21, 0, 0, tabWidth, tabHeight);
                    DrawUtil.drawClipped(graphics, this.plainTabIcons, 3, 125 + i * 21 + 5, 0, i * iconHeight, iconWidth, iconHeight);
                }
            }
            return;
        }
        this.drawBackdrop(graphics, this.menuMode);
        switch (this.menuMode) {
            case 0: {
                this.drawStatusBar(graphics, 22);
                // The top 78 px of detailBgImage are not used for this panel.
                final int panelY = 190 - (this.detailBgImage.getHeight() - 78);
                DrawUtil.drawClipped(graphics, this.detailBgImage, 120, panelY, 0, 78, this.detailBgImage.getWidth(), this.detailBgImage.getHeight() - 78);
                DrawUtil.drawClipped(graphics, this.detailBgImage, 0, panelY, 0, 78, this.detailBgImage.getWidth(), this.detailBgImage.getHeight() - 78);
                DrawUtil.drawClipped(graphics, this.bgImage, 81, 87, 0, 15, this.bgImage.getWidth(), this.bgImage.getHeight() - 15);
                GameState.player.frameSet.draw(graphics, 1, (this.heroAnimTick >> 1) % 4, 120, 140, GameState.player);
                ++this.heroAnimTick;
                final char[][] statLabels = { this.hpLabel, this.mpLabel, this.atkLabel, this.defLabel, this.spdLabel, this.luckLabel };
                final int[] statNumbers = { GameState.player.hp, GameState.player.mp, GameState.player.attack, GameState.player.defense, GameState.player.critRate, GameState.player.dodge };
                final StringBuffer sb = new StringBuffer();
                // Stats go in three rows of two, and the third row has its own colour.
                for (int j = 0; j < 3; ++j) {
                    final int rowY = 77 + j * 31;
                    this.drawHeaderBox(graphics, 8, rowY, 75);
                    this.drawHeaderBox(graphics, 157, rowY, 75);
                    graphics.setColor(16682253);
                    this.textRenderer.drawTextAt(graphics, statLabels[j << 1], 13, rowY + 5);
                    this.textRenderer.drawTextAt(graphics, statLabels[(j << 1) + 1], 162, rowY + 5);
                    graphics.setColor(15007085);
                    if (j == 2) {
                        graphics.setColor(14222594);
                    }
                    sb.delete(0, sb.length());
                    sb.append(statNumbers[j << 1]);
                    this.textRenderer.drawAlignedString(graphics, sb.toString(), 53, rowY + 5, 0);
                    sb.delete(0, sb.length());
                    sb.append(statNumbers[(j << 1) + 1]);
                    this.textRenderer.drawAlignedString(graphics, sb.toString(), 202, rowY + 5, 0);
                }
                final int slotWidth = this.equipSlotIcons.getWidth() / 6;
                final int slotHeight = this.equipSlotIcons.getHeight();
                final int rightColumnX = 154 - slotWidth - 4;
                // Six equipment slots in two columns of three; the icon strip has one cell per
                // slot.
                final int[][] slotPositions = { { 1, 187 }, { 1, 220 }, { 1, 253 }, { rightColumnX, 187 }, { rightColumnX, 220 }, { rightColumnX, 253 } };
                for (int length = slotPositions.length, slot = 0; slot < length; ++slot) {
                    DrawUtil.drawClipped(graphics, this.equipSlotIcons, slotPositions[slot][0], slotPositions[slot][1], slot * slotWidth, 0, slotWidth, slotHeight);
                    final Buff buff = GameState.player.equipped[slot];
                    this.drawHeaderBox(graphics, slotPositions[slot][0] + slotWidth + 2, slotPositions[slot][1] + 4, 85);
                    if (buff != null) {
                        graphics.setColor(Buff.getColor(buff.template.quality));
                        this.textRenderer.drawTextAt(graphics, buff.template.name, slotPositions[slot][0] + slotWidth + 4, slotPositions[slot][1] + 6);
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
                this.drawQuestPage(graphics);
                return;
            }
            case 4: {
                this.drawWorldMap(graphics);
                return;
            }
            case 5: {
                this.drawTabMenu(graphics);
                return;
            }
            case 6: {
                switch (this.optionsPage) {
                    case 0: {
                        int y = 40;
                        int j = 0;
                        while (j < this.optionEntries.length) {
                            this.drawPanel(graphics, 60, y, 120, 40, 4152954);
                            if (j == this.optionsCursor) {
                                graphics.setColor(15919813);
                            }
                            else {
                                graphics.setColor(11900693);
                            }
                            char[] label = null;
                            switch (this.optionEntries[j]) {
                                case 0: {
                                    label = this.saveLabel;
                                    break;
                                }
                                case 1: {
                                    label = this.loadLabel;
                                    break;
                                }
                                case 2: {
                                    label = this.volumeLabel;
                                    break;
                                }
                                case 3: {
                                    label = this.helpLabel;
                                    break;
                                }
                                case 4: {
                                    label = this.quitLabel;
                                    break;
                                }
                            }
                            final int textWidth = this.textRenderer.textWidth(label);
                            this.textRenderer.drawTextAt(graphics, label, 240 - textWidth >> 1, y + 12);
                            y += 50;
                            ++j;
                        }
                        this.drawHint(graphics, true);
                        break;
                    }
                    case 3: {
                        this.dialogBox.drawVolume(graphics, 16777215, 359906, 654687);
                        this.drawHint(graphics, false);
                        return;
                    }
                    case 4: {
                        graphics.setClip(20, 60, 196, 210);
                        graphics.setColor(16777215);
                        this.helpHeight = TextRenderer.drawWrappedText(graphics, this.helpPageText, 20, 60 - this.helpScroll, 196);
                        graphics.setClip(0, 0, 240, 320);
                        this.textRenderer.drawScrollBar(graphics, 226, 60, 210, this.helpScroll, this.helpHeight - 32);
                        this.drawHint(graphics, false);
                        return;
                    }
                    default: {
                        break;
                    }
                }
                // While saving, the box shows the text with its last three characters revealed one
                // per frame.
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
                this.drawEnchantMenu(graphics);
                break;
            }
            default: {
                break;
            }
        }
    }

    private final void paintItemGrid(final Graphics graphics) {
        final int iconWidth = this.itemTabIcons.getWidth();
        final int iconHeight = this.itemTabIcons.getHeight() / 10;
        for (int i = 0; i < 3; ++i) {
            if (i == this.bagTab) {
                DrawUtil.drawClipped(graphics, this.itemTabBackground, 21 + i * 72, 31, 0, 0, this.itemTabBackground.getWidth(), this.itemTabBackground.getHeight() >> 1);
                DrawUtil.drawClipped(graphics, this.itemTabIcons, 21 + i * 72 + 18, 40, 0, iconHeight * i, iconWidth, iconHeight);
            }
            else {
                DrawUtil.drawClipped(graphics, this.itemTabBackground, 21 + i * 72, 31, 0, this.itemTabBackground.getHeight() >> 1, this.itemTabBackground.getWidth(), this.itemTabBackground.getHeight() >> 1);
                DrawUtil.drawClipped(graphics, this.itemTabIcons, 21 + i * 72 + 18, 40, 0, iconHeight * (i + 5), iconWidth, iconHeight);
            }
        }
        this.drawPanel(graphics, 5, 66, 127, 225, 5599589);
        // number of rows of four cells needed for all items
        final int rows = this.bagItems.length % 4 == 0 ? this.bagItems.length / 4 : this.bagItems.length / 4 + 1;
        this.textRenderer.drawScrollBar(graphics, 122, 81, 195, this.cursorSlot / 4, rows);
        int cursorX = 0;
        int cursorY = 0;
        // Cells start at the first item of row itemScroll.
        int itemIndex = this.itemScroll << 2;
        final int digitWidth = this.digitImage.getWidth() / 10;
        for (int j = 0; j < 8; ++j) {
            for (int k = 0; k < 4; ++k) {
                final int cellX = 14 + k * 27;
                final int cellY = 74 + j * 26;
                graphics.drawImage(this.cellImage, cellX, cellY, 0);
                if (this.bagItems != null && itemIndex < this.bagItems.length) {
                    final Buff buff = this.bagItems[itemIndex];
                    buff.template.draw(graphics, cellX + 2, cellY + 2);
                    if (buff.template.isEquipment() && GameState.player.equipped[buff.template.kind - 1] == buff) {
                        graphics.drawImage(this.equippedMark, cellX + this.cellImage.getWidth() - 2, cellY + this.cellImage.getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    if (buff.quantity > 1) {
                        this.drawDigits(graphics, buff.quantity, this.digitImage, digitWidth, 0, cellX + 18, cellY + 12);
                    }
                }
                if (!this.cursorHidden && itemIndex == this.cursorSlot) {
                    cursorX = cellX;
                    cursorY = cellY;
                    graphics.setColor(15138619);
                    graphics.drawRect(cellX - 1, cellY - 1, this.cellImage.getWidth() + 2, this.cellImage.getHeight() + 2);
                    graphics.setColor(36276);
                    graphics.drawRect(cellX, cellY, this.cellImage.getWidth(), this.cellImage.getHeight());
                }
                ++itemIndex;
            }
        }
        if (this.selectedItem == null) {
            this.drawHint(graphics, true);
            return;
        }
        this.paintItemDetail(graphics, this.selectedItem, 140, 66, 95, 140);
        if (this.active && this.dialogOpen) {
            this.drawTextBubble(graphics, this.actionText, cursorX - 6, cursorY);
        }
        this.drawHint(graphics, true);
    }

    private void paintItemDetail(final Graphics graphics, final Buff buff, final int x, final int y, final int width, final int height) {
        final int nameY = y + 8;
        final int textX = x + 5;
        final Image image = this.detailBgImage;
        final int lowerHeight = this.detailBgImage.getHeight() - 78;
        graphics.setColor(2572372);
        graphics.fillRect(x, y, width, height);
        DrawUtil.drawClipped(graphics, image, x, y + height - lowerHeight, 0, 78, width, lowerHeight);
        DrawUtil.drawAligned(graphics, image, 0, 78, width, lowerHeight, 1, x, y, 0);
        this.drawPanelFrame(graphics, x, y, width, height);
        graphics.setColor(Buff.getColor(buff.template.quality));
        this.textRenderer.drawTextAt(graphics, buff.template.name, textX, nameY);
        int lineY = nameY + 16;
        // Kinds 0 and 7 or above show only their description.
        if (buff.template.kind >= 7 || buff.template.kind == 0) {
            graphics.setColor(15007602);
            TextRenderer.drawWrappedText(graphics, buff.template.description, textX, lineY, width - 5);
            return;
        }
        final int quality = buff.template.quality;
        int ringX = textX;
        final int ringWidth = this.ringImage.getWidth() >> 1;
        final int ringHeight = this.ringImage.getHeight();
        // one filled ring per quality level, empty rings for the rest
        for (int i = 0; i < 5; ++i) {
            // Quality 0 fills one ring and quality 4 fills all five.
            if (i <= quality) {
                DrawUtil.drawClipped(graphics, this.ringImage, ringX, lineY, 0, 0, ringWidth, ringHeight);
                ringX += ringWidth;
            }
            else {
                DrawUtil.drawClipped(graphics, this.ringImage, ringX, lineY, ringWidth, 0, ringWidth, ringHeight);
                ringX += ringWidth;
            }
        }
        lineY += 16;
        final String[] effects = DrawUtil.split(buff.describeEffects(), ' ');
        if (effects != null) {
            // describeEffects gives name/value pairs separated by spaces.
            for (int count = effects.length, j = 0; j < count; j += 2) {
                graphics.setColor(16747793);
                this.textRenderer.drawAlignedString(graphics, effects[j], textX, lineY, 0);
                graphics.setColor(14156801);
                this.textRenderer.drawAlignedString(graphics, effects[j + 1], textX + 54, lineY, 0);
                lineY += 16;
            }
        }
        graphics.setColor(16747793);
        this.textRenderer.drawAlignedString(graphics, "Đẳng cấp", textX, lineY, 0);
        graphics.setColor(buff.template.getRankColor());
        this.textRenderer.drawAlignedString(graphics, buff.template.getRankName(), textX + 54, lineY, 0);
        lineY += 16;
        graphics.setColor(16747793);
        this.textRenderer.drawAlignedString(graphics, "Cấp sử dụng", textX, lineY, 0);
        graphics.setColor(15007602);
        this.textRenderer.drawAlignedString(graphics, String.valueOf(buff.template.type), textX + 54, lineY, 0);
        lineY += 16;
        // The enchant line appears only on the equipment tab.
        if (this.bagTab == 0) {
            graphics.setColor(16747793);
            this.textRenderer.drawAlignedString(graphics, "Phụ Ma", textX, lineY, 0);
            graphics.setColor(15007602);
            if (!buff.isEnchanted()) {
                this.textRenderer.drawAlignedString(graphics, "Không", textX + 54, lineY, 0);
                return;
            }
            graphics.setColor(Buff.getColor(GameState.getItem(buff.enchantId).quality));
            this.textRenderer.drawAlignedText(graphics, GameState.getItem(buff.enchantId).name, textX + width - 5, lineY, 24);
        }
    }

    private final void paintFooter(final Graphics graphics) {
        graphics.setColor(16445858);
        this.textRenderer.drawTextAt(graphics, GameState.player.label.toCharArray(), 120, 305);
        graphics.drawImage(this.hintImage, 100, 305, 0);
    }

    /**
     * On: starts a ray at position, packed as x << 16 | y. Off: removes it and leaves a short
     * fading bar at its tile.
     */
    public final void toggleEffect(final boolean on, final int position) {
        if (on) {
            if (this.effectAnim == null) {
                this.effectAnim = new Sprite();
                this.cs.register((short)119, this.effectAnim);
                this.effectAnim.restart();
            }
            // At most 20 rays at once.
            this.glowEntries[this.glowCount] = position;
            ++this.glowCount;
            return;
        }
        int found = -1;
        for (int k = 0; k < this.glowCount; ++k) {
            // Only the low 32 bits are compared, so the step in the upper half does not matter.
            if ((this.glowEntries[k] & 0xFFFFFFFFL) == position) {
                found = k;
            }
        }
        if (found < 0) {
            return;
        }
        this.glowEntries[found] = this.glowEntries[this.glowCount - 1];
        this.glowEntries[this.glowCount - 1] = 0L;
        --this.glowCount;
        this.barEntries[this.barCount] = (position >> 20 & 0xFF) << 8 | (position + 8 & 0xFFFF) >> 4 & 0xFF; // paintBars: tile column, row
        // For example, y 40 rounds to row (48 >> 4) = 3, the nearest 16-px tile.
        ++this.barCount;
    }

    // each entry packs the animation step in bits 16-31, the tile column in bits 8-15 and the tile row in bits 0-7
    private void paintBars(final Graphics g) {
        if (this.barCount == 0) {
            return;
        }
        for (int i = 0; i < this.barCount; ++i) {
            final int entry = this.barEntries[i];
            if (entry != 0) {
                final int step = 0xFFFF & entry >> 16;
                final int x = (0xFF & entry >> 8) << 4;
                final int y = (0xFF & entry) << 4;
                final int centerX = x + 8;
                g.setColor(16777215);
                if (step == 3) {
                    g.setColor(16777215);
                    g.fillRect(centerX, y - 238, 1, 48);
                }
                if (step == 2) {
                    g.setColor(16777215);
                    g.fillRect(centerX, y - 238, 1, 238);
                }
                if (step == 1) {
                    g.setColor(1058047);
                    g.fillRect(centerX - 5, y - 238, 10, 238);
                    g.setColor(3992575);
                    g.fillRect(centerX - 4, y - 238, 8, 238);
                    g.setColor(16777215);
                    g.fillRect(centerX - 3, y - 238, 6, 238);
                }
                if (step == 0) {
                    g.setColor(1058047);
                    g.fillRect(centerX - 10, y - 238, 20, 238);
                    g.setColor(3992575);
                    g.fillRect(centerX - 9, y - 238, 18, 238);
                    g.setColor(16777215);
                    g.fillRect(centerX - 8, y - 238, 16, 238);
                }
                // A bar is drawn at steps 0, 1 and 2 and removed once its next step reaches 3.
                final int next = step + 1;
                if (next >= 3) {
                    // Removal swaps in the last entry and looks at this index again.
                    this.barEntries[i] = this.barEntries[this.barCount - 1];
                    --this.barCount;
                    --i;
                }
                else {
                    this.barEntries[i] = ((entry & 0xFFFF) | next << 16);
                }
            }
        }
        // The glow animation is freed once no ray and no bar is left.
        if (this.barCount == 0 && this.glowCount == 0 && this.effectAnim != null) {
            this.effectAnim.releaseImages();
            this.effectAnim = null;
        }
    }

    // each entry packs the animation step above bit 32, x in bits 16-31 and y in bits 0-15
    private void paintRays(final Graphics g) {
        if (this.glowCount == 0) {
            return;
        }
        for (int i = 0; i < this.glowCount; ++i) {
            final long entry = this.glowEntries[i];
            if (entry != 0L) {
                final int step = (int)(0xFFFFL & entry >> 32);
                final int x = (int)(0xFFFFL & entry >> 16);
                final int y = (int)(entry & 0xFFFFL);
                final int[] colors = { 398785, 1189631, 17659, 3177215, 514559, 3468031, 8712959, 16777215 };
                g.setColor(16777215);
                if (step == 0) {
                    g.setColor(16777215);
                    g.fillRect(x, y - 238, 1, 48);
                }
                if (step == 1) {
                    g.setColor(16777215);
                    g.fillRect(x, y - 238, 1, 238);
                }
                if (step == 2) {
                    g.setColor(1058047);
                    g.fillRect(x - 5, y - 238, 10, 238);
                    g.setColor(3992575);
                    g.fillRect(x - 4, y - 238, 8, 238);
                    g.setColor(16777215);
                    g.fillRect(x - 3, y - 238, 6, 238);
                }
                if (step == 3) {
                    g.setColor(1058047);
                    g.fillRect(x - 10, y - 238, 20, 238);
                    g.setColor(3992575);
                    g.fillRect(x - 9, y - 238, 18, 238);
                    g.setColor(16777215);
                    g.fillRect(x - 8, y - 238, 16, 238);
                }
                if (step == 4) {
                    g.setColor(1058047);
                    g.fillRect(x - 13, y - 238, 26, 238);
                    g.setColor(3992575);
                    g.fillRect(x - 12, y - 238, 24, 238);
                    g.setColor(16777215);
                    g.fillRect(x - 11, y - 238, 22, 238);
                }
                // The halo is eight bands, each one pixel narrower; its half-width pulses between
                // 30 and 29 every two steps.
                int halfWidth = 30;
                if ((step >> 1 & 0x1) == 0x1) {
                    halfWidth = 29;
                }
                for (int k = 0; k < colors.length; ++k) {
                    g.setColor(colors[k]);
                    g.fillRect(x - halfWidth, y - 238, halfWidth << 1, 238);
                    --halfWidth;
                }
                // The step counts up every frame while the ray is on. Steps past 4 draw only the
                // halo.
                this.glowEntries[i] = ((entry & 0xFFFFFFFFL) | 1L + step << 32);
            }
        }
    }

    private void paintEffects(final Graphics graphics) {
        if (this.glowCount == 0) {
            return;
        }
        for (int i = 0; i < this.glowCount; ++i) {
            final long entry = this.glowEntries[i];
            if (entry != 0L) {
                final int x = (int)(0xFFFFL & entry >> 16);
                final int y = (int)(entry & 0xFFFFL);
                this.effectAnim.posX = x;
                this.effectAnim.posY = y + 10;
                this.effectAnim.draw(graphics, 0, 0);
            }
        }
        this.effectAnim.update();
    }

    private void drawHeaderBox(final Graphics graphics, final int x, final int y, final int w) {
        drawPanelBox(graphics, x, y, w, 22);
    }
	private int[] valueBuffer = new int[100];
	public String[] textLines;
	private int tableIndex;
	private int rowOffset;
	private int columnOffset;
	int state;
	private boolean finished;
	private int cursorOffset;
	
	private static final int MENU_ENCHANT = 7;
	private static final int MENU_ITEM_PANEL = 8;
	private static final int MENU_SELL = 9;
	
	private boolean scriptActive;
		
	/**
	 * Shop panel: buy and sell tabs, a 6 x 4 item grid from row firstPage, the selected item's
	 * name, price and description, and the count picker.
	 */
	private void drawPanel(Graphics g) {
		drawBackdrop(g, menuMode);
		int iconRegionW = itemTabIcons.getWidth();
		int iconRegionH = itemTabIcons.getHeight() / 10;
		if (menuMode == MENU_ITEM_PANEL) {
			DrawUtil.drawClipped(g, itemTabBackground, 22, 22, 0, 0, itemTabBackground.getWidth(), itemTabBackground.getHeight()>>1);
			DrawUtil.drawAligned(g, itemTabBackground, 0, itemTabBackground.getHeight()>>1, itemTabBackground.getWidth(), itemTabBackground.getHeight()>>1, 2, 218, 22, 24);
			DrawUtil.drawClipped(g, itemTabIcons, 39, 31, 0, iconRegionH * 3, iconRegionW, iconRegionH);
			DrawUtil.drawClipped(g, itemTabIcons,  174, 31, 0, iconRegionH * 9, iconRegionW, iconRegionH);
		} else{
	      DrawUtil.drawClipped(g, itemTabBackground, 22, 22, 0, itemTabBackground.getHeight()>>1, itemTabBackground.getWidth(), itemTabBackground.getHeight()>>1);
	      DrawUtil.drawAligned(g, itemTabBackground, 0, 0, itemTabBackground.getWidth(), itemTabBackground.getHeight()>>1, 2, 218, 22, 24);
	      DrawUtil.drawClipped(g, itemTabIcons, 39, 31, 0, iconRegionH << 3, iconRegionW, iconRegionH);
	      DrawUtil.drawClipped(g, itemTabIcons, 174, 31, 0, iconRegionH << 2, iconRegionW, iconRegionH);
		}
		g.setColor(0x998e4e);
		g.drawRect(22, 51, 198, 132);
		g.drawRect(22, 207, 198, 85);
		
		int cellX = 33;
		int cellY = 59;
		int column = 0;
		textRenderer.drawScrollBar(g, 208, 59, 118, cursorIndex, itemIds.length);
		
		for (int i = firstPage * 6; i < firstPage * 6 + 24; i += 1) {
			g.drawImage(cellImage, cellX, cellY, 0);
			if (i < itemIds.length) {
				GameState.getItem(itemIds[i]).draw(g, cellX + 1, cellY + 1);
			}
			
			if (active && cursorIndex == i) {
				g.setColor(0xffffff);
				g.drawImage(cursorImage, cellX + 15, cellY + 15, 0);
			}

			cellX += 30;
			column += 1;
			if (column < 6)
				continue;
			column = 0;
			cellX = 33;
			cellY += 32;
		}
		
		if (selectedItemName != null) {
			g.setColor(0xa25dda);
			textRenderer.drawTextAt(g, selectedItemName, 27, 209);
			textRenderer.drawTextAt(g, labelSell, 158, 209);
			textRenderer.drawNumber(g,priceCost,190,209);
			
		}
		
		if (descriptionText != null) {
			g.setColor(0xe57704);
			TextRenderer.drawWrappedText(g, descriptionText, 27, 227, 188);
			
		}
		
		
		if (countPickerOpen) {
			DialogBox.drawFrame(g, 17, 144, 200, 33);

			g.setColor(0x403744);
			char[] useLabel = labelUse;
			if (menuMode == MENU_SELL) {
				useLabel = labelUseAlt;
			}
			textRenderer.drawCenteredLine(g, useLabel, 148);
			char[] equipLabel = labelEquip;
			if (menuMode == MENU_SELL) {
				equipLabel = labelEquipAlt;
			}
			textRenderer.drawTextAt(g, equipLabel, 42, 160);

			int numberX = 112;
			// After a count change, the arrow on the side pressed moves 3 px out for one frame.
			if (countChanged) {
				if (arrowFlag) {
					numberX -= 3;
					countChanged = false;
				}
			}
			TextRenderer.drawChar(g, '<', numberX, 160);
			textRenderer.drawNumber(g, tradeCount, 122, 160);
			numberX = 122 + tradeCountWidth + 2;
			if (countChanged) {
				if (!arrowFlag) {
					numberX += 3;
					countChanged = false;
				}
			}
			TextRenderer.drawChar(g, '>', numberX, 160);
		}
		
		paintFooter(g);
		
		drawHint(g, true);
	}

	private void computeTextWidth() {
		tradeCountWidth = DrawUtil.digitCount(tradeCount) * (textRenderer.digitOffset + 2);
	}
	

	/**
	 * In slot 2 without payment this shows only a notice; otherwise it asks a buy-money question
	 * answered through onStart case 8.
	 */
	private void showNotEnoughMoney(){
		if( GameState.slot == 2 && !Platform.paymentEnabled){
			dialogBox.show("Ti\u1ec1n kh\u00f4ng \u0111\u1ee7");
			return;
		}
		
		dialogBox.pendingAction = 8;
		dialogBox.showOptions("Ti\u1ec1n kh\u00f4ng \u0111\u1ee7, b\u1ea1n c\u00f3 mua kh\u00f4ng Kim ti\u1ec1n?".toCharArray());
	}
	
	

	/**
	 * Sell list: ids of bag items of kind 0, 8 or 9, counted first so the array fits.
	 */
	private void collectMaterials() {
		menuMode = MENU_SELL;
		int total = 0;
		int i = GameState.player.getInventorySize();
		
		for (int j = 0; j < i; j++) {
			byte tier; 
			
			 if ((tier = ((Buff)GameState.player.inventory.valueAt(j)).template.kind) == 9
					||  tier == 0
					|| tier == 8 )
			{
					total++;
			}
		}
		
		itemIds = new short[total];
		
		i = 0;
		int size = GameState.player.getInventorySize();
		for (int j = 0; j < size; j++) {
			byte tier;
			if (  (tier = ((Buff)GameState.player.inventory.valueAt(j)).template.kind) == 9
					||  tier == 0
					|| tier == 8 )
			{
				itemIds[i++] = ((Buff)GameState.player.inventory.valueAt(j)).template.typeId;
			}
		}
	}
	

	/**
	 * Opens the shop with these ids; both tabs start again at the first cell.
	 */
	public final void setItems(short[] shopIds) {
		
		menuMode = MENU_ITEM_PANEL;
		refreshed = true;
		this.itemIds = shopIds;
		allItemIds = shopIds;
		cursorIndex = 0;
		firstPage = 0;

		// item 115 is never shown in the list
		boolean sachThanThanh = false;
		int count = this.itemIds.length;
		for (int i = 0; i < count; i++){
			if ( this.itemIds[i] == 115 ) 
				sachThanThanh = true;
		}
		if(sachThanThanh){
			// Item 115 is expected at most once, since the array is exactly one shorter.
			short [] shown = new short[this.itemIds.length - 1];
			int index = 0;
			int len = this.itemIds.length;
			for (int i = 0; i < len; i++){
				if ( this.itemIds[i] != 115 )
					shown[index++] = this.itemIds[i] ;

			}
			this.itemIds = shown;
			refreshSelection();
		}
		
		
		if (labelUse == null) {
			labelUse = stringTable.getChars((short) 77);
			labelEquip = stringTable.getChars((short) 78);
			
			labelUseAlt = stringTable.getChars((short) 79);
			labelEquipAlt = stringTable.getChars((short) 80);
			labelSell = stringTable.getChars((short) 32);
		}
		
		descriptionText = null;
		selectedItemName = null;
		refreshSelection();
	}

	/**
	 * Updates the name, price and description for the cell under the cursor. In the buy list a
	 * cursor past the end clears them and returns false. The sell list is rebuilt first, and a
	 * cursor past its end steps back one.
	 */
	private final boolean  refreshSelection() {
		
		
		if (menuMode == GameScreen.MENU_ITEM_PANEL) {
			if (cursorIndex >= itemIds.length) {
				descriptionText = null;
				selectedItemName = null;
				return false;
			}
					
			 Item item = GameState.getItem(itemIds[cursorIndex]);
			 Buff preview = Buff.shared;
			 preview.template = item;
				
			// These kinds and ids show their plain description; others add their effects and
			// required level.
			if (item.kind == 9
					|| item.kind == 0
					|| item.kind == 8
					|| item.typeId == 165
					|| item.typeId == 152) 
			{
				descriptionText = item.description;

			} else{
				StringBuffer sb = new StringBuffer();
				sb.append(item.description);
				
				sb.append(preview.describeEffects())
				.append(preview.template.type != 0? new StringBuffer( "( nh\u00e2n v\u1eadt").append(preview.template.type).append("C\u1ea5p c\u00f3 th\u1ec3 d\u00f9ng )").toString() : "");
			
			
				descriptionText = sb.toString().toCharArray();
			}
			selectedItemName  =   item.name;
			selectedItemId = item.typeId;
			priceCost = item.getPrice();
		} else {

			collectMaterials();
			
			if (itemIds.length == 0) {
				selectedEntry = null;
				return true;
			}
			if (cursorIndex >= itemIds.length) {
				cursorIndex -= 1;
				int index = 6 * firstPage;
				
				if (cursorIndex < index) {
					firstPage -= 1;
				}
			}
		
			selectedEntry = GameState.player.getInventoryItem(itemIds[cursorIndex]);
			if (selectedEntry.template.kind == 9
					|| selectedEntry.template.kind == 0
					|| selectedEntry.template.kind == 8
					|| selectedEntry.template.typeId == 165
					|| selectedEntry.template.typeId == 152
					) {
				descriptionText = selectedEntry.template.description;
	
			} else
			{
				StringBuffer sb = new StringBuffer();
				sb.append(selectedEntry.template.description);
				
				sb.append(selectedEntry.describeEffects())
				.append(selectedEntry.template.type != 0
						?  new StringBuffer( "( nh\u00e2n v\u1eadt").append(selectedEntry.template.type).append("C\u1ea5p c\u00f3 th\u1ec3 d\u00f9ng )").toString() : "");
				descriptionText = sb.toString().toCharArray();
			} 
			selectedItemName  = selectedEntry.template.name;
			// Selling pays a quarter of the price.
			priceCost = selectedEntry.template.getPrice() >> 2 ;
		}
		return true;
	}

	/**
	 * Builds the recipe grid for forge category mode. For example, mode 1 uses ids 520..535 in
	 * rows 0..3, and row 4 holds 604, 536, 537, 538, 539.
	 */
	public final void initGrid(int mode)
	{
		 short [] finalItems = {600, 604, 601, 602, 603};
		
		forgeRow = forgeCol = 0; 
		forgeMode =true;
		
		forgeCategory 	= mode;
		recipeGrid = new short[5][];
		int recipeId = 500 + forgeCategory * 20;
		// four rows of four recipes, the last row starts with the mode's final item
		for(int i =0 ; i < 20; i+=4){
			if(i/4 != 4){
				recipeGrid[i/4] = new short[4];
				recipeGrid[i/4][0] = (short) recipeId++;
				recipeGrid[i/4][1] = (short) recipeId++;
				recipeGrid[i/4][2] = (short) recipeId++;
				recipeGrid[i/4][3] = (short) recipeId++;
			}else{
				recipeGrid[i/4] = new short[5];
				recipeGrid[i/4][0] = finalItems[ mode ];
				recipeGrid[i/4][1] = (short) recipeId++;
				recipeGrid[i/4][2] = (short) recipeId++;
				recipeGrid[i/4][3] = (short) recipeId++;
				recipeGrid[i/4][4] = (short) recipeId++;
			}
		}	
		loadRecipe(new Buff(recipeGrid[forgeRow][forgeCol] ));
	}
	
	/**
	 * Parses the recipe and sets hasAllMaterials, hasPartialMaterials and missingItemName.
	 */
	private void loadRecipe(Buff task)
	{
		missingItemName = null;
		currentRecipe = task;
		hasAllMaterials  = true;
		hasPartialMaterials = true;
		
		// recipe text: result, reward, cost, material count, then id/amount pairs
		String recipe = task.describeEffects();
		String parts[] = DrawUtil.split(recipe, ' ');
				
		int index = 0;
		// For example, "610 80 500 1 301 3" makes item 610 at an 80 % rate for 500, needing 3 of
		// item 301.
		forgeResult = new Buff((short) Integer.parseInt( parts[index++] ));
		taskReward = Integer.parseInt(parts[index++]);
		forgeCost = Integer.parseInt(parts[index++]);
		int materialTypes = Integer.parseInt(parts[index++]);
		
		costIds = new short[materialTypes];
		costNeeded = new short[materialTypes];
		costHave = new short[materialTypes]; 

		int materialIndex = 0;
		while (materialIndex < materialTypes) 
		{
			
			costIds[materialIndex] = (short) Integer.parseInt( parts[index++] );
			costNeeded[materialIndex] = (short) Integer.parseInt( parts[index++] );
			
			// Only the last material decides the rest: if it is short, its name is kept (unless it
			// is kind 9) and buying the shortfall is not offered.
			if (GameState.player.getItemCount(costIds[materialIndex]) < costNeeded[materialIndex]) 
			{
				hasAllMaterials = false;
				Item item = GameState.getItem(costIds[materialIndex]);
				if(materialIndex == materialTypes -1)
				{
					missingItemName = item.kind != 9
							? new String(item.name) : null;
					hasPartialMaterials = false;
				}
			}
			costHave[materialIndex] = (short) GameState.player.getItemCount(costIds[materialIndex]);
			materialIndex += 1;
		}
		
		// Recipes with ids of 600 or more never offer to buy missing materials.
		if (!hasAllMaterials && task.template.typeId >= 600  ) {
			hasPartialMaterials = false;
		}
		// Too little money also counts as not having everything.
		if (GameState.player.money < forgeCost) 
		{
			hasAllMaterials = false;
		}
	}


	/**
	 * Counts a combo hit. Hits within 20 ticks of the last one extend the combo, and once the
	 * counter reached its hold frame 4 it replays from frame 0. bestTapCount keeps the highest
	 * count for the trial score.
	 */
	public final void onHitLanded() 
	{
		if (lastHitTime == 0) 
		{
			lastHitTime = GameCanvas.frameTicks;
			comboCount += 1;
			bestTapCount = bestTapCount > comboCount  ? bestTapCount :comboCount;

			comboShowing = true;
			comboFrame = 0;
		}
		else if (comboShowing)
		{
			if(GameCanvas.frameTicks - lastHitTime < 20){
				lastHitTime = GameCanvas.frameTicks;
				comboCount += 1;
				bestTapCount = bestTapCount > comboCount  ? bestTapCount :comboCount;
				comboShowing = true;
				if(comboFrame == 4  )
					comboFrame = 0;
			}
		}
		
		if (!comboShowing ) {
			lastHitTime = GameCanvas.frameTicks;
			comboCount += 1;
			bestTapCount =  bestTapCount > comboCount  ? bestTapCount :comboCount;
			comboShowing = true;
			comboFrame = 0;
		}
	}
	
	public final void resetCombo() 
	{
		comboShown = 1;
		comboCount = 0;
		comboShowing = false;
	}
	

	/**
	 * Trial score: stage * 800 + max(0, 300 - seconds) + best combo * 10 + kills * 500, scaled by
	 * the hero's share of hp. For example, stage 2, 120 s, combo 15 and 3 kills at half hp give
	 * (1600 + 180 + 150 + 1500) / 2 = 1715.
	 */
	public final void showTrialResult()
	{
		// One 120x160 quarter, 19200 pixels, drawn four times by drawResults.
		fb = new int[60 * 160 * 2];
		for (int k = 0, len = fb.length; k < len; k++) {
			fb[k] = 0xb21d3065;
		}

		// frameTicks / 10 is taken as seconds.
		elapsedSeconds = (GameCanvas.frameTicks  - startTime) / 10;
		
		int elapsedScore = 300 - elapsedSeconds > 0 ? 300 - elapsedSeconds : 0;
		int speedScore = bestTapCount * 10;
		int killScore = killCount * 500;
		
		
		int totalScore = (trialStage * 800 + elapsedScore +  speedScore + killScore)  * ( GameState.player.hp )
				/ GameState.player.maxHp;
		
		
		int scoreCutoffs[] = { 3500, 3000, 2500, 2000, 1500, 1000, 0 };
		// The cutoffs map to rank 6 (3500 or more) down to rank 0; 1715 gives rank 2.
		for (int i = 0; i < scoreCutoffs.length; i += 1) 
		{
			if (totalScore >= scoreCutoffs[i]) 
			{
				rankIndex = scoreCutoffs.length - i - 1;
				break;
			}
		}
		isTrialMode = false;
		resetPending = true;
		resultStep = 0;
	}

	private void drawResults(Graphics g) 
	{
		DrawUtil.drawPixelBlock(g, fb, 120, 0,0, 120,160);
		DrawUtil.drawPixelBlock(g, fb, 120, 0,160, 120,160);
		DrawUtil.drawPixelBlock(g, fb, 120, 120,0, 120,160);
		DrawUtil.drawPixelBlock(g, fb, 120, 120,160, 120,160);
		g.setColor(0x957053);
		g.fillRect(5, 0, 75, 320);

		g.setColor(0xcf0a01);
		g.fillRect(0, 25, 240, 15);
		
		g.setColor(0);
		g.drawLine(0, 25, 240, 25);
		g.drawLine(0, 40, 240, 40);
		
		int iconHeight = barImage.getHeight() / 5;
		for (int row = 0; row < 5; row += 1) 
		{
			g.setColor(row % 2 == 0 ? 0x4b1c14 : 0x5d2318);
			g.fillRect(5, 73 + row * 31, 75, rowImage.getHeight());

			DrawUtil.drawClipped(g, barImage, 11, 73 + row * 31 + 2, 0, iconHeight * row, barImage.getWidth(), iconHeight);
			if (row == 0)
				g.drawImage(headImage, 83, 69, 0);
			else
				g.drawImage(rowImage, 83, 73 + row * 31, 0);
		}
		int gaugeHeight = gaugeImage.getHeight() / 4;
		// Gauge frame 3 - trialStage, so stage 0 uses the last of four frames.
		DrawUtil.drawClipped(g, gaugeImage, 95, 76, 0, gaugeHeight * (4 - trialStage -1) , gaugeImage.getWidth(), gaugeHeight);
		g.setColor(0xfed9ac);
		textRenderer.drawAlignedText(g, "Nh\u1ea5n n\u00fat t\u00f9y \u00fd \u0111\u1ec3 ti\u1ebfp t\u1ee5c".toCharArray(), 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
		// results are revealed step by step as resultStep advances each frame
		resultStep += 1;
		if (resultStep > 1) {
			int starX = 3;
			
			// The star bounces: x 52, then 0, then it rests at 3.
			if (resultStep == 2) {
				starX = 52; 
			} else if (resultStep == 3) {
				starX = 0;
			}
				
			g.drawImage(starImage, starX, 1, 0);
		}
		if (resultStep < 5) {
			return;
		}
		int digitWidth = resultDigitImage.getWidth() / 10;
		int minutes  = elapsedSeconds / 60;
		int seconds = elapsedSeconds % 60;
		// Time as mm:ss. A single digit gets a leading 0 drawn one cell to its left.
		drawDigits(g, minutes, resultDigitImage, digitWidth, 1, 106, 110);
		drawDigits(g, seconds, resultDigitImage, digitWidth, 1, 128, 110);
		DrawUtil.drawClipped(g, colonImage, 108, 110, 16, 0, 2, colonImage.getHeight());
		
		if (minutes < 10) {
			drawDigits(g, 0, resultDigitImage, digitWidth, 1, 106 - digitWidth - 1, 110);
		}
		if (seconds < 10) {
			drawDigits(g, 0, resultDigitImage, digitWidth, 1, 128 - digitWidth - 1, 110);
		}
		if (resultStep < 5) {
			return;
		}
		drawDigitsRight(g, bestTapCount, resultDigitImage, digitWidth, 1, 92, 141) ;
		if (resultStep < 6) {
			return;
		}
		drawDigitsRight(g, GameState.player.hp * 100 / GameState.player.maxHp , resultDigitImage, digitWidth, 1, 92, 172);
		DrawUtil.drawClipped(g, colonImage, 92 + (digitWidth + 1) * 3 + 2, 172, 0, 0, 12, colonImage.getHeight());
		
		if (resultStep < 7) {
			return;
		}
		drawDigitsRight(g, killCount, resultDigitImage, digitWidth, 1, 92, 203);
		if (resultStep < 9) {
			return;
		}
		int x = 140;
		int y = 217;
		
		if (resultStep == 9) {
			x += 54;
			y -= 50;
		} else if (resultStep == 10) {
			x -= 5; 
			y += 10;
		}

		g.drawImage(badgeImage, x, y, 0);
		if (resultStep < 12) {
			return;
		}
		
		x += 26;
		y -= 10;

		g.drawImage(ribbonImage, x, y, 0);
		if (resultStep < 13) {
			return;
		}

		x = 162; 
		y = 243; 
		
		if (resultStep == 13) {
			x += 66;
			y -= 56;
		} else if (resultStep == 14) {
			x -= 10; 
			y += 10;
		}
		int rankHeight = rankImage.getHeight() / 5;

		// Rank 5 draws the top symbol twice and rank 6 three times; lower ranks draw their own
		// frame.
		if (rankIndex == 5) {
			x -= 22;
			DrawUtil.drawClipped(g, rankImage, x, y, 0, rankHeight << 2, rankImage.getWidth(), rankHeight);
			DrawUtil.drawClipped(g, rankImage, x + 40, y, 0, rankHeight << 2, rankImage.getWidth(), rankHeight);
		} else if (rankIndex > 5) {
			x -= 12;
			DrawUtil.drawClipped(g, rankImage, x, y, 0, rankHeight << 2, rankImage.getWidth(), rankHeight);
			DrawUtil.drawClipped(g, rankImage, x - 40, y, 0, rankHeight << 2, rankImage.getWidth(), rankHeight);
			DrawUtil.drawClipped(g, rankImage, x + 40, y, 0, rankHeight << 2, rankImage.getWidth(), rankHeight);
		} else {
			DrawUtil.drawClipped(g, rankImage, x, y, 0, rankHeight * rankIndex, rankImage.getWidth(), rankHeight);
		}
	}

	public final void startTimer() 
	{
		isTrialMode = true;
		bestTapCount = 0;
		killCount = 0;
		startTime = GameCanvas.frameTicks;
	}
	
	/**
	 * The guide file starts with the number of commands; update() reads the rest.
	 */
	public final void startGuide(String filename) 
	{
		guideRunning = true;
		byte[] data = DrawUtil.loadResource("/" + filename);
		scriptReader = new ByteReader(data);
		guideCommandCount = scriptReader.readShort();
		guideCommand = 0;
	}
		
	/**
	 * Double red frame that shrinks 1 px a frame for four frames, then starts over.
	 */
	private final void drawBlink(Graphics g){
		if( blinking){
			 
			g.setColor(0xff0000);
			
			g.drawRect(blinkX + blinkFrame
				   ,      blinkY + blinkFrame
			 	   ,      blinkW  - (blinkFrame<<1)
			 	   ,      blinkH  - ( blinkFrame<<1 ));
			
			g.drawRect(blinkX + blinkFrame + 1
				   ,      blinkY + blinkFrame + 1
			 	   ,      blinkW  - (blinkFrame<<1) -2
			 	   ,      blinkH  - ( blinkFrame<<1 ) -2);
			
			if(++blinkFrame > 3)
				blinkFrame = 0;
			
		}
	}

	/**
	 * Opens the enchant page with the bag item as source (confirmed false) and the equipment list
	 * as targets. Without equipment only a notice shows.
	 */
	final void openEnchant(  short itemId )
	{
		if (GameState.hud.getItemList(false) == null || GameState.hud.getItemList(false).length == 0) {
			dialogBox.show("Kh\u00f4ng c\u00f3 v\u1eadt ph\u1ea9m Ph\u1ee5 Ma, kh\u00f4ng th\u1ec3 Ph\u1ee5 Ma");
			return;
		}
		 
		confirmed = false;
		
		selectedItem = GameState.player.getInventoryItem(itemId);

		inMenu = true;
		active = true;
		menuMode = MENU_ENCHANT;
	}

    /** Draws {@code value} right-aligned in a three-cell field that starts at x. */
    void drawDigitsRight(Graphics g, int value, Image strip, int w, int gap, int x, int y)
    {
        // For example, 7 starts two cells in and 42 one cell in.
        drawDigits(g, value, strip, w, gap, x + (3 - String.valueOf(value).length()) * (w + gap), y);
    }

    /** Outline of a panel already filled by the caller. */
    void drawPanelFrame(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(11868696);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Background of the menu pages: the screen cleared, the menu picture on top. */
    void drawBackdrop(Graphics g, int mode)
    {
        DrawUtil.fillScreen(g, 2498099);
        g.drawImage(menuBackground, 120, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /** Soft-key hints: "back" on the left, the "select" label on the right when there is something to select. */
    void drawHint(Graphics g, boolean select)
    {
        textRenderer.drawTextAt(g, hintText, 3, 303);
        if (select)
            textRenderer.drawTextAt(g, selectLabel, 237 - textRenderer.textWidth(selectLabel), 303);
    }

    /** Quest page (menu 3): the two headings, then the titles of the open list. */
    private void drawQuestPage(Graphics g)
    {
        for (int i = 0; i < 2; i++) {
            drawPanel(g, 60, 60 + i * 50, 120, 40, i == questHeadingCursor ? 4152954 : 2425640);
            char[] heading = i == 0 ? openQuestsLabel : doneQuestsLabel; // under way / completed
            g.setColor(i == questHeadingCursor ? 15919813 : 11900693);
            textRenderer.drawTextAt(g, heading, 120 - (textRenderer.textWidth(heading) >> 1), 72 + i * 50);
        }
        if (questDetailShown && detailQuest != null) {
            drawPanel(g, 8, 160, 224, 130, 2425640);
            g.setColor(15919813);
            textRenderer.drawTextAt(g, detailQuest.title, 14, 166);
            g.setColor(11900693);
            TextRenderer.drawWrappedText(g, detailQuest.description, 14, 186, 212);
            drawHint(g, false);
            return;
        }
        drawHint(g, true);
        Quest[] list = openListShown ? openQuests : doneListShown ? doneQuests : null;
        int first = openListShown ? openQuestScroll : doneQuestScroll;
        int cursor = openListShown ? openQuestCursor : doneQuestCursor;
        for (int i = first; list != null && i < list.length && i < first + 4; i++) {
            drawPanelBox(g, 8, 170 + (i - first) * 24, 224, 22);
            g.setColor(i == cursor ? 15919813 : 11900693);
            textRenderer.drawTextAt(g, list[i].title, 14, 175 + (i - first) * 24);
        }
        if (openListShown && cursor < list.length) { // under the open list: the progress of the quest at the cursor, as it draws itself (CollectTask, TaskGroup, QuestEntry)
            g.setColor(15919813);
            list[cursor].draw(g, 14, 170 + Math.min(list.length - first, 4) * 24, 212);
        }
    }

    /** Bag items of one tab: 0 equipment, 1 ordinary items, 2 cards, gems, materials and drawings. */
    private Buff[] filterItems(int tab)
    {
        int size = GameState.player.getInventorySize();
        Buff[] found = new Buff[size];
        int count = 0;
        for (int i = 0; i < size; i++) {
            Buff buff = (Buff) GameState.player.inventory.valueAt(i);
            int tier = buff.template.kind;
            if (tab == 0 ? buff.template.isEquipment() : tab == 1 ? tier == 0 : tier > 5)
                found[count++] = buff;
        }
        Buff[] result = new Buff[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    private void refreshItems(int tab)
    {
        bagItems = filterItems(tab);
    }

    /** HUD refresh after items were bought, sold or used: the open bag tab is listed again. */
    final void refresh()
    {
        if (bagItems != null)
            refreshItems(bagTab);
    }

    /** Status page (menu 0): the hero's figures are brought up to date. */
    private void showPlayerStatus()
    {
        GameState.player.recalculateStats();
    }

    /** Prepares the page of the current menu tab before it is shown. */
    final void enterPhase()
    {
        switch (menuMode) {
            case 0:
                showPlayerStatus();
                break;
            case 1:
                cursorSlot = 0;
                refreshItems(bagTab);
                break;
            case 2:
                loadEquipStats(); // the card under the cursor: its stats and texts, or "???" while not owned
                break;
            case 3:
                openQuests = MissionManager.getInstance().list(false);
                doneQuests = MissionManager.getInstance().list(true);
                break;
            case 4:
                loadWorldMap();
                break;
            case 5:
                achievementTab = 0;
                achievementCursor = 0;
                achievementScroll = 0;
                break;
            case 6:
                optionsCursor = 0;
                break;
            default:
                break;
        }
    }

    /** Opens the chosen menu tab; on the enchant page (7) the confirmed enchant is carried out. */
    private void openSubMenu()
    {
        if (menuMode == 7)
            guidedEnchant();
        else
            enterPhase();
    }

    /** Enchants the chosen equipment with the chosen gem; the gem is used up. */
    private void guidedEnchant()
    {
        Buff target = confirmed ? selectedItem : enchantChoices[enchantCursor];
        Buff source = !confirmed ? selectedItem : enchantChoices[enchantCursor];
        // A worn target is taken off before the change and put on again after it, followed by a
        // stat recalculation.
        boolean worn = target.template.isEquipment() && GameState.player.equipped[target.template.kind - 1] == target;
        if (worn)
            target.unequip();
        source.applyTo(target);
        if (worn)
        {
            target.equip();
            GameState.player.recalculateStats();
        }
        GameState.player.removeItem(source.getId());
        selectedItem = null;
        menuMode = 1;
        refreshItems(bagTab);
    }

    /** Leaves the forge: frees the forge animations loaded by loadForgeImages(0). */
    private void closeForge()
    {
        actionCount = 0;
        releaseForgeImages();
    }

    /** After a saved game is read: the region banner of the loaded map. */
    final void afterLoad()
    {
        resetScroll();
    }

    // ── Calls from the script engine and the actors ─────────────────
    /** Calms the monsters and drops the held keys while a script step runs. */
    final void pause()
    {
        keyState.clearKeys();
        resetObjects();
    }

    final void finishTransition()
    {
        transitionActive = false;
        fb = null;
    }

    final void resetView()
    {
        cameraX = 0;
        cameraY = 0;
    }

    /** The lucky number is handed back to the waiting script. */
    final void rollDice(int number)
    {
        callback.onCallback(number, null);
    }

    /** Result board (stars, time, combo, rank) shown until a key is pressed, then released. */
    final void showAward(boolean show)
    {
        if (show) {
            loadHudImages();
            showTrialResult();
        } else {
            releaseHudImages();
        }
    }

    /** Tip line over the field (drawn while helpOpen). */
    final void showSpeedTip(String text)
    {
        tooltipText = text.toCharArray();
        helpOpen = true;
    }

    /** Puts {@code count} of item {@code id} into the bag, or takes them out. */
    final void changeItemCount(boolean put, byte count, int id)
    {
        if (put)
            GameState.player.addItemCount((short) id, count);
        else
            GameState.player.removeItemCount((short) id, count);
    }

    final void startTrial(short stage)
    {
        trialStage = stage;
        loadHudImages();
        startTimer();
    }

    /** A closing-squares transition opens the trial; the waiting script resumes when it ends. */
    final void showTrialIntro(short stage)
    {
        startTransition(4);
    }

    final void recordTrial()
    {
        PlayerProgress.getInstance().refresh();
    }

    final void openTrialMenu()
    {
        inMenu = true;
        menuMode = 6;
        enterPhase();
        active = true;
    }

    final void endTrial()
    {
        isTrialMode = false;
        unlockInput();
        releaseHudImages();
    }

    /** The boss is down: the battle timer stops, so the actors' AI rests. */
    final void onBossKilled()
    {
        lastSaveTime = 0;
    }

    /** White flash of a heavy hit: it ends by itself after a couple of frames, unless an animation's white is on. */
    final void flash()
    {
        if (flashOn) return;
        onFrameEvent(1);
        flashFrames = 2;
    }

    /** A creature of role file {@code role} appears beside the hero, {@code minRange}..{@code maxRange} pixels away. */
    final void spawnCreature(short role, boolean enabled, int minRange, int maxRange)
    {
        GameMap2 world = GameMap2.getInstance();
        Actor actor = new Actor();
        actor.setTemplate(world.getTemplate(role));
        actor.label = "spawn" + world.actorsByLabel.size();
        int distance = GameState.randomRange(minRange, maxRange);
        // The creature appears left or right of the hero at random, at the hero's y.
        actor.posX = GameState.player.posX + (GameState.rollChance(50) ? distance : -distance);
        actor.posY = GameState.player.posY;
        actor.setState(0);
        actor.enabled = enabled;
        actor.state = 2;
        actor.restartAnimation();
        actor.loadStats();
        world.addMonster(actor);
    }
}
