package com.fs.arpg;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements Listener, Runnable {

    private int screenMode;
    private Image offscreenImage;
    private byte[] resourceData;

    private Sprite activeMap;

    private boolean dirty;
    private int cameraX;
    private int cameraTargetX;

    Camera helper;

    /** Circular queue of packed key events. */
    private int[] slotIds = new int[100];

    private int animFrame;
    private int animTick;

    public String[] labels;
    private int listOffset;
    private int cursorRow;

    private Image arrowImage2;
    private Image arrowImage;
    private Image frameImage;
    private Image barImage2;
    private Image iconImage2;
    private Image iconImage;
    private Image arrowUpImage;
    private Image arrowDownImage;
    private Sprite tooltipPanel;
    private Image barImage3;
    private Image expBarFrame;
    private Image barEndImage;
    private Image portraitImage;
    private Image portraitFrames;
    private Image bgImage;
    /** Lines shown one after another by the dialog. */
    private String[] hintLines;
    /** Index of the line currently fading in. */
    private int itemCount;
    /** Frames spent on the current line. */
    private int pageCount;
    public ScriptRunner player;
    private int classIndex;
    private int pendingAction;
    private int selectedIndex;
    private int[] classList = PlayerProgress.getInstance().getSortedIds(classIndex);
    private boolean running = true;
    int viewX;
    int viewY;
    private boolean hasSelection;
    private boolean paused;
    private boolean dialogDone;

    private Image iconQ;

    private boolean modeVisible;
    private char[] dialogText;

    Sprite currentMap;
    private boolean battleActive;
    private Image fadeImage;
    private int[] glowPixels;
    private int[] overlayPixels;
    private boolean overlayEnabled;
    private int fadeSteps = 34;
    private int transitionStep = 15;

    public Sprite dialogPanel;
    public boolean effectActive;

    int mode3 = 0;
    private boolean threadStarted;
    private int modeTimer;
    boolean returnToMenu;
    public long lastSaveTime;

    CharTable message;

    int messageTimer;

    boolean menuOpen;

    private Image background2;

    private Image titleImage;

    Image avatarImage;

    char[] chatBuffer;
    char[] hudLines;

    short cursorIndex2;

    short hudIndex;

    boolean barLeft = true;

    Sprite cursor;

    private Image barImageU;
    private Image detailPanel;
    private Image barImageW;
    private Image barImageX;

    private Image arrowImage3;

    private Image applyChoice;

    private Sprite mapSprite;

    int barX = 3;
    int barY = 0;
    int barSlide = 10;

    boolean footerText = true;

    private Sprite optionSpriteH;

    private Sprite nextMap;

    int pendingStep;
    int failCount;
    int highlightIndex;
    int sequenceIndex;
    ScriptRunner callback;
    TextRenderer textRenderer;
    boolean redrawPending;
    boolean inputBlocked;
    boolean updatePending;
    int clipLeft;
    int clipTop;
    int clipRight;
    int clipBottom;

    int spriteWidth = 240;
    int lastY = 281;

    private Sprite hudSprite;
    private Image footerImage;
    private Image iconC;
    private Image iconZ;
    private Image iconD;
    private Image iconF;
    private Image iconG;
    private Image iconH;

    private byte[] buffer;

    private int usedSlots;

    private byte[] offsets;

    private boolean[] flags;

    private Mover[] items;

    private short[] ids;

    private byte[] levels;

    private byte[] values;

    private byte[] counts;

    private byte[] prevSlot;

    private int selectedSlot = -1;

    private int lastSlot = -1;

    private Sprite[] newEffects = new Sprite[10];
    private boolean[] effectFlags = new boolean[10];
    private String[] effectNames = new String[10];
    private boolean[] effectDone = new boolean[10];
    private Sprite[] pendingSprites;

    private int spriteTimer;

    long cooldownTime;

    boolean dirty2;

    Actor cameraTarget;

    int lastPlayerId;

    char[] hudText;

    private boolean loaded;

    private char[][] dialogLines = new char[100][];

    private int messageIndex = 0;

    private int messageHead = 0;
    private int messageCount = 0;

    private int messageSlide;

    GameMap2 world;

    private ImageCache imageBank;

    private TextTable stringTable;

    private int fadeValue;

    private boolean fadeIn;

    private boolean locked;

    private int lockTimer;

    public boolean flashOn;

    private int fadeStep;

    private boolean gameOver;

    private int forgeCursor = 0;

    public ItemData itemData;
    public AnimationSet animSet;

    public ItemData selectedItemData;

    public ItemData effectItem;
    public ItemData buffItem;
    public Sprite[] slotSprites = new Sprite[3];

    private Sprite selectSprite;

    private boolean initialized;

    private int[] particleIds;
    private short[] particleKinds;
    private byte[][] randomTable;
    private int[] particleTypes;
    private int frameCount;
    private int fadeTimer;

    public boolean selectable;

    private int craftTimer;

    private Platform audioPlayer;

    DialogBox dialogBox;

    boolean introActive;
    char[] statusChars;

    int minimapVisible;

    Timer commandSink;

    private int[] lightOffsets = {0x28, 2, 3, 5, 7};

    boolean inputLocked;

    private int phase;

    private int phaseTimer;

    boolean fadingOut;

    char[] caption;
    int captionX;

    int captionColor;
    int captionPos;

    int captionLen;

    private int captionTick;

    boolean closing;

    /** Alpha of the dialog line currently fading. */
    int closeAlpha;

    private boolean transitionActive;

    private int transitionType;

    private int transitionPos;

    private boolean toggle;

    private char[] titleChars;

    private char[] subtitleChars;
    boolean menuOpen2;

    boolean exiting;

    boolean suspended;

    String targetName;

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

    private int modeArg1;

    private int modeArg2;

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
    private int[] itemIndices;
    private int[] particleY;
    private int[] particleWave;
    private int[] particleWavePhase;
    private int[] particleTicks;
    private int[] triangleAngles;

    private int shakeX;

    private int animStep;

    private boolean refreshing;

    boolean helpOpen;

    char[] tooltipText;

    private ScriptRunner leaveScreen;

    boolean wasPaused;
    int hpScroll;
    boolean scrollingMp;

    int spawnCount;

    private short[] mapIds;

    private char[][] labels2;

    private short[] mapScrollX;

    private short[] mapHeights;

    private int cellWidth;
    private int cellHeight;

    private short[] edgeFrom;

    private short[] edgeTo;

    private byte[] edgeType;

    private char[] labelK;

    private char[] helpText;

    private Image highlightImage;

    private Image imageE;

    private int pendingCount;

    private int scrollOffsetX;

    private int scrollOffsetY;

    private int mapMaxW;

    private int mapHeight;

    private boolean minimapShown;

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

    private Image expBar;
    private Image digitImage;

    private Image cursorImage;
    private Image bootsImage;
    private Image ringImage;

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

    private byte[] statValues;

    private char[] itemDescription;

    private Image keyImage;

    private boolean confirmed;
    private Buff[] actors;
    private int actorIndex;
    /** First visible row of the actor list. */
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
    private char[] hintText;

    private char[] footerText2;
    private char[] descChars;
    private char[] statNameHp;

    private char[] statNameMp;

    private char[] statNameAtk;

    private char[] statNameDef;

    private char[] statNameSpd;

    private int[] craftMenuOptions;
    private int drawCount;

    private int drawIndex;

    private boolean scrolling;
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

    private char[] chatChars;

    private char[] normalLabel;

    private char[] lockedLabel;

    private char[] readyLabel;

    private char[] emptyLabel;

    char[] doneLabel;

    boolean dialogOpen;

    private int actionCount;
    private int actionIndex2;
    private char[] labelBuy;
    private char[] actionText;
    private int[] actionCodes;
    private int actionBaseX;
    private int actionBaseY;

    private Sprite selectedSprite;

    private long[] glowEntries;
    private int glowCount;
    private int[] barEntries;
    private int barCount;

    /** Frame counter for the hero animation in the member list. */
    private int animTick2;
    private boolean refreshed;
    boolean autoSave;
    private short[] itemIds;
    private short[] allItemIds;

    private boolean sellMode;

    private char[] labelUse;

    private char[] labelUseAlt;

    private char[] labelEquip;

    private char[] labelEquipAlt;

    private char[] labelSell;

    private int expMultiplier;

    private int buyLimit;

    private int priceWidth;

    private boolean selling;

    private boolean arrowFlag;

    private int firstPage;

    private int cursorIndex;

    private Buff selectedEntry;

    private short selectedRecipe;

    private char[] descriptionText;

    private char[] descriptionBytes;

    private int priceCost;

    private boolean forgeMode;

    private int mode2;

    private Buff currentTask;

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

    private boolean pressing;

    private int lastTapTime;

    private int tapCount;

    private int bestTapCount;

    private int clickState;

    private int frameCounter;

    private boolean resetPending;

    private Image starImage;

    private Image barImage;

    private Image headImage;

    private Image gaugeImage;

    private Image rowImage;

    private Image badgeImage;

    private Image ribbonImage;

    private Image rankImage;

    private Image digitImage2;

    private Image colonImage;

    public int level;

    public int scrollSpeed;

    private int elapsedSeconds;
    private int startTime;

    public boolean isTrialMode;

    public int killCount;

    private int rankIndex;

    private int animStep2;

    private boolean shouldRestart;

    private int forgeTimer;

    private ByteReader scriptReader;

    private boolean pendingAction2;

    private int textLength;

    private int actionCounter;

    private int shopState;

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
    final void setDialogText(String text)
    {
        hintLines = DrawUtil.split(text, '&');
        itemCount = 0;
        closeAlpha = 0;
        pageCount = 0;
    }

    /**
     * Draws the dialog lines shown so far and fades the current one in. Once
     * every line is shown they fade out together and the callback is notified.
     */
    private void drawDialog(Graphics graphics)
    {
        if (hintLines == null)
        {
            return;
        }
        int y = 40;
        for (int line = 0; line <= itemCount - 1; line++)
        {
            if (itemCount >= hintLines.length)
            {
                textRenderer.lineSpacing = closeAlpha;
            } else
            {
                textRenderer.release();
            }
            textRenderer.drawTitleText(graphics, hintLines[line], y);
            y += 15;
            textRenderer.release();
        }

        if (itemCount < hintLines.length)
        {
            textRenderer.lineSpacing = closeAlpha;
            textRenderer.drawTitleText(graphics, hintLines[itemCount], y);
            textRenderer.release();
        }
        pageCount++;

        if (pageCount < 10 && itemCount < hintLines.length)
        {
            closeAlpha += 25;
        } else
        if (pageCount < 15 && itemCount >= hintLines.length)
        {
            closeAlpha -= 25;
            if (closeAlpha < 0)
            {
                hintLines = null;
                if (callback != null)
                {
                    callback.onCallback(0, null);
                    callback = null;
                }
            }
        } else
        {
            closeAlpha = 0;
            pageCount = 0;
            itemCount++;
            if (itemCount >= hintLines.length)
            {
                closeAlpha = 255;
                itemCount = hintLines.length;
            }
        }
    }

    /** Appends an event, packed with its parameter, to the circular key queue. */
    private synchronized void queueKeyEvent(int event, int param)
    {
        slotIds[animTick] = event << 16 | param;
        animTick++;
        if (animTick >= slotIds.length)
        {
            animTick = 0;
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
            "Số lượng kẻ địch đã giết", "Thời gian đánh bại Trương Giác",
            "Thời gian đánh bại Lã Bố", "Thời gian đánh bại Đổng Trác",
            "Thời gian đánh bại Điển Vi", "Thời gian đánh bại Viên Thiệu",
            "Thời gian đánh bại Hạ Hầu Đôn",
            "Thời gian đánh bại Hứa Trử", "Thời gian đánh bại Trương Hợp"
        };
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
            int y = 44 + tab * 21;
            int highlighted;
            graphics.setColor((highlighted = classIndex == tab && active ? 1 : 0) != 0 ? 12686417 : 2498099);
            graphics.drawRect(15, y, 44, 20);
            graphics.setColor(highlighted != 0 ? 1052947 : 394760);
            graphics.drawRect(16, y + 1, 42, 18);
            graphics.setColor(highlighted != 0 ? 3151883 : 526603);
            graphics.fillRect(17, y + 2, 40, 16);
            graphics.setColor(highlighted != 0 ? 16709858 : 4607084);
            TextRenderer.getInstance().drawAlignedString(graphics, tabs[tab], 29, y + 4, 0);
        }

        if (running && active)
        {
            graphics.drawImage(cursorImage, 37, 44 + classIndex * 21 + 20, 20);
        }
        drawMessages(graphics, hintText, footerText2);

        // Achievement points under the tab strip
        graphics.setColor(14852120);
        TextRenderer.getInstance().drawAlignedString(graphics, "Thành tích điểm", 15, 250, 0);
        graphics.setColor(16642469);
        TextRenderer renderer = TextRenderer.getInstance();
        String score = new StringBuffer().append(PlayerProgress.getInstance().score).toString();
        TextRenderer.getInstance();
        renderer.drawAlignedString(graphics, score, 15, 282, 0);
        if (classList == null || classList.length == 0)
        {
            drawRecordStats(graphics);
            return;
        }

        for (int index = pendingAction; index < pendingAction + 5; index++)
        {
            int row = index - pendingAction;
            boolean claimed;
            graphics.setColor((claimed = PlayerProgress.getInstance().claimed[classList[index]]) ? 14721048 : 3093837);
            int y = 49 + row * 35;
            int helmWidth = helmImage.getWidth(), helmHalfHeight = helmImage.getHeight() >> 1;
            int armorHalfWidth = armorImage.getWidth() >> 1, armorHeight = armorImage.getHeight();
            int scrollImgWidth = scrollImage.getWidth(), scrollHalfHeight = scrollImage.getHeight() >> 1;
            // The upper half of each image is the claimed look, the lower half the unclaimed one
            if (claimed)
            {
                DrawUtil.drawClipped(graphics, helmImage, 69, y + 1, 0,
                        0, helmWidth, helmHalfHeight);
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
            graphics.setColor(index == selectedIndex ? 16777215 : baseColor);
            TextRenderer.getInstance().drawAlignedString(graphics, PlayerProgress.getInstance().titles[classList[index]],
                    148, y + 10, 17);
            short points = PlayerProgress.getInstance().pointValues[classList[index]];
            drawDigits(graphics, points, claimed ? expBar : digitImage, 5, 0,
                    (points == 100 ? 2 : 0) + 213, y + 11);
            if (index == selectedIndex && !running)
            {
                graphics.drawImage(cursorImage, 222, y + 30, 40);
            }
        }

        TextRenderer.getInstance().drawScrollBarColored(graphics, 224, 46, 175, selectedIndex, classList.length, 0);

        char[] description = PlayerProgress.getInstance().getDescription(classList[selectedIndex]);
        graphics.setColor(7461076);
        graphics.fillRect(65, 230, 170, 1);
        graphics.setColor(2429711);
        graphics.fillRect(65, 231, 170, 1);
        graphics.setColor(16005390);
        TextRenderer.getInstance();
        TextRenderer.drawWrappedText(graphics, description, 74, 236, 159);
    }

    /**
     * Draws the two item cards at the top, the scrolling item list with the
     * detail of the highlighted item, and the hero animation.
     */
    private void drawMemberList(Graphics graphics)
    {
        graphics.drawImage(cellImage, 8, 28, 0);
        graphics.drawImage(cellImage, 128, 28, 0);
        int selectedX = confirmed ? 8 : 128;
        int otherX = !confirmed ? 8 : 128;
        selectedItem.template.draw(graphics, selectedX + 2, 30);
        graphics.setColor(Buff.getColor(selectedItem.template.color));
        textRenderer.drawTextAt(graphics, selectedItem.template.label, selectedX + cellImage.getWidth() + 4, 28 + (cellImage.getHeight() - 11 >> 1));
        actors[actorIndex].template.draw(graphics, otherX + 2, 30);
        graphics.setColor(Buff.getColor(actors[actorIndex].template.color));
        textRenderer.drawTextAt(graphics, actors[actorIndex].template.label, otherX + cellImage.getWidth() + 4, 28 + (cellImage.getHeight() - 11 >> 1));
        graphics.setColor(15073082);
        graphics.drawRect((confirmed ? 128 : 8) + 2, 30, cellImage.getWidth() - 5, cellImage.getHeight() - 5);
        drawPanel(graphics, 8, 68, 120, 220, 2572372);
        graphics.drawImage(slotFrame, 8, 68, 0);
        DrawUtil.drawClipped(graphics, keyImage, 35, 74, 0, (keyImage
                .getHeight() >> 1) * (confirmed ? 1 : 0), keyImage
                .getWidth(), keyImage.getHeight() >> 1);
        for (int row = actionIndex; row < actors.length && row - actionIndex < 9; row++)
        {
            graphics.setColor(16086801);
            if (actorIndex == row)
            {
                drawPanelBox(graphics, 9, 100 + 20 * (row - actionIndex) - 4, 119, 20);
                graphics.setColor(9305875);
            }
            textRenderer.drawTextAt(graphics, actors[row].template.label, 18, 100 + 20 * (row - actionIndex));
            if (!confirmed && actors[row].template.isActive() && Game.hero.actorList[actors[row].template.slotIndex - 1] == actors[row])
            {
                int markX = textRenderer.textWidth(actors[row].template.label) + 3;
                graphics.drawImage(bootsImage, markX + 18, 100 + 20 * (row - actionIndex) + 12, 40);
            }
        }

        textRenderer.drawScrollBar(graphics, 121, 88, 185, actorIndex, actors.length);
        paintItemDetail(graphics, actors[actorIndex], 138, 68, 94, 126);
        Game.hero.animator.draw(graphics, 1, (animTick2 >> 1) % 4, 191, 272, Game.hero);
        animTick2++;
        drawMessages(graphics, "Phụ Ma".toCharArray(), footerText2);
    }

    /**
     * Sets the camera anchor.
     *
     * @param sprite  sprite to anchor on
     * @param fixed   true when the given coordinates are used
     * @param x       first coordinate
     * @param targetX second coordinate
     */
    public final void setTarget(Sprite sprite, boolean fixed, int x, int targetX)
    {
        activeMap = sprite;
        dirty = fixed;
        cameraX = x;
        cameraTargetX = targetX;
    }

}
