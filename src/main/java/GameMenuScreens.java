import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
import static javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
import static javax.microedition.lcdui.game.Sprite.TRANS_NONE;
import static javax.microedition.lcdui.game.Sprite.TRANS_ROT180;

/**
 * Every member is static, so all screens share one set of cursors and counters. Values left over
 * from one visit carry into the next unless a handler resets them, as the shop and pause handlers
 * do when they set their cursors back to 0.
 */
public final class GameMenuScreens {
    private static byte edgeGap = 0;

    /**
     * These slots are filled by the load* methods and set to null by the matching release*
     * methods. Any draw method that reads a nulled slot throws NullPointerException on getWidth or
     * drawImage, so the right group has to be loaded before the first frame of its screen.
     * levelCardsUnlocked and levelCardsLocked hold four entries each, indexed by level-select
     * page.
     */
    public static Image backgroundImage, menuItemActive, menuItemIdle, footerImage, cornerImage, bottomTile,
            selectorImage, emblemImage, sideTile, pauseItemActive, pauseItemIdle, topTile, bannerImage, failImage,
            tiaoImage, zhanImage, heroSheet, heroSheetLocked, levelCardsUnlocked[], levelCardsLocked[], swayImage, sprigStrip,
            selectImage, ribbonImage, rowFrame, pipImage, notOpenBanner, titleImage, subtitleImage, pointerImage,
            headerBar, guideCenter, guideLeft, guideRight, guideEdge, guideTop, keyPrompt, popupFrame, popupOverlay,
            deskBeijing, deskSanGuo, deskSha, deskYingXiong, deskLiuBeiEye, deskLiuBei, qunouImage, mainMenuImage,
            bkImage, bk3Image, wujiangImage, xzkImage, dsImage, congratsImage, newHeroNameImage, hotHeroImage,
            smsRecommendImage, smsTitleImage, smsIntroImage, star1Image, star2Image, shiziImage, success1Desk,
            success2Desk, runStringImage;
    /**
     * swayCounter stays in 0..9 and is advanced by both drawSwayingFrame and drawFrameCell.
     * swayDirection is ±2 and changes sign whenever drawSwayingFrame finds the counter at 0.
     * lastCursorIndex starts at -1 so that on the first shop frame it differs from cursorIndex
     * (0), which forces the slot sprite actions to be set once.
     */
    private static int swayCounter, swayDirection = 2, lastCursorIndex = -1, cursorIndex;
    private static Sprite hotHeroSprite;
    /**
     * Vertical offset of ±2 for the selected wujiang card. drawWujiang flips its sign on every
     * frame where animFrame is 0.
     */
    private static int bannerBob = 2;
    /**
     * selectedMenuItem is the highlighted pause-menu row, kept in 0..menuItems.length-1 by
     * handlePauseMenuKeys. headerHeight is recomputed from cornerImage each frame by the list
     * drawers before it positions the emblem.
     */
    public static int selectedMenuItem, headerHeight;
    /**
     * animFrame cycles 0,1,2,3 and is advanced at the end of drawShopCards and drawMenuList.
     * pulseDir is the ±1 bob of the menu selector arrow.
     */
    private static int animFrame, pulseDir = 1;
    /**
     * Only the array's length is read here, as the lower bound for pause-menu navigation. The row
     * labels on screen come from the pauseItemActive and pauseItemIdle image strips, not from
     * these strings.
     */
    public static String[] menuItems = { "Si\u00eau spree", "Kh\u1edfi \u0111\u1ed9ng l\u1ea1i", "Thi\u1ebft l\u1eadp",
            "Tr\u1ee3 gi\u00fap", "Tr\u1edf l\u1ea1i Menu" };
    public static boolean menuFlag = false;
    public static int prevScreen;
    /**
     * Frame counter for drawVictory. It is only ever incremented there and is zeroed by
     * resetResultAnimation.
     */
    private static int victoryTicks;
    /**
     * Latches that record when each rank sprite has finished action 1. Once a latch is set, later
     * frames go straight to the sprite's final action.
     */
    private static boolean doneLeft, doneMid, doneRight;
    /**
     * Baseline that drawVictory compares GameData.cityDefense against when it awards the second
     * and third stars.
     */
    public static int startDefense;
    /**
     * Set by the victory and defeat key handlers when they leave the result screen, and cleared by
     * resetFlags.
     */
    public static boolean pendingClose;
    private static int defeatTicks;
    /**
     * textPending is set by prepareNewHero and cleared by drawGiftGuide and resetFlags. armedFlag
     * is set when the recruit pointer step completes.
     */
    public static boolean textPending = false, armedFlag = false;
    private static Sprite newHeroSprite;
    private static String skillDescription;
    /**
     * newHeroIndex picks one of four rows in newHeroNameImage. levelCursor is the level-select
     * index, which the page arithmetic keeps in 0..15. wobbleTick cycles 0..7, and wobbleDir is a
     * ±1 offset that flips once per cycle.
     */
    private static int newHeroIndex, levelCursor, wobbleTick, wobbleDir = 1;
    private static boolean lockedNoticeShown;
    /**
     * Countdown set to 20 by showLockedNotice and decremented each frame by drawLockedNotice.
     */
    private static int lockedNoticeTicks;
    /**
     * textColor and highlightColor alternate between plain and emphasised fragments of the guide
     * text. guideStep is the value drawGuide and handleGuideKeys switch on.
     */
    public static int textColor = 0xFFFFFF, highlightColor = 0xFF335A, guideStep;
    /**
     * pulseTick drives the intro key-prompt blink. swayOffset is a ±1 pointer jitter shared by
     * every guide step. msgTicks counts frames since showStatus so the status text can be hidden
     * after 20.
     */
    private static int pulseTick, pulseSign = 1, swayOffset = 1, msgTicks;
    private static boolean showMsg;
    private static String statusMessage;
    private static int upgradeMsgTicks;
    private static boolean showUpgradeMsg;
    private static String upgradeMessage;
    /**
     * pointerTick cycles 0..4 for the shop-overlay pointers. textOffsetY is added to the y of
     * every guide text line, so changing it shifts all guide text together.
     */
    public static int pointerTick, textOffsetY = 0;
    public static boolean screenFlag = false;
    /**
     * buildTicks counts drawGiftGuide frames, and buildReady becomes true once the count reaches
     * 40.
     */
    private static int buildTicks;
    private static boolean buildReady;
    /**
     * Frame count for the placement hint. drawPlacementGuide hides the hint when the count reaches
     * exactly 20.
     */
    private static int placementHintTicks;
    private static boolean placementHintShown;
    /**
     * Top-left corner of the guide header bar. drawGuideHeader draws a bar two images wide from
     * this point.
     */
    public static int headerX = 0, headerY = 55;

    /**
     * Runs GameData.initialize first, then loads the frame group used by drawFrame and the footer
     * and emblem helpers, then loads the desk images. All other groups are loaded later by their
     * own load methods.
     */
    public static void init() {
        GameData.initialize();
        loadFrameImages();
        loadDeskImages();
    }

    /**
     * Loads what the tutorial overlay reads: pointerImage for every pointer step, headerBar for
     * drawGuideHeader, the five yd pieces and keyPrompt for the intro step. It has to run before
     * drawGuide draws any step that uses them.
     */
    public static void loadGuideImages() {
        GameData.loadImage("/o/way4");
        pointerImage = GameData.loadImage("/o/way8");
        headerBar = GameData.loadImage("/o/stringdesk");
        guideCenter = GameData.loadImage("/o/yd1");
        guideLeft = GameData.loadImage("/o/yd2");
        guideRight = GameData.loadImage("/o/yd3");
        guideEdge = GameData.loadImage("/o/yd4");
        guideTop = GameData.loadImage("/o/yd5");
        keyPrompt = GameData.loadImage("/o/key0");
    }

    /**
     * After this call, drawing any guide step that reads these images throws, so it belongs after
     * the tutorial overlay is closed.
     */
    public static void releaseGuideImages() {
        pointerImage = null;
        headerBar = null;
        guideCenter = null;
        guideLeft = null;
        guideRight = null;
        guideEdge = null;
        guideTop = null;
        keyPrompt = null;
    }

    /**
     * Frame and overlay for the popup that drawDialog uses for guide steps 16 and 17.
     */
    public static void loadDialogImages() {
        popupFrame = GameData.loadImage("/menu/dk9");
        popupOverlay = GameData.loadImage("/menu/dk10");
    }

    public static void releaseDialogImages() {
        popupFrame = null;
        popupOverlay = null;
    }

    /**
     * Thin wrapper so callers of this class can switch screens without going through
     * TowerGameCanvas themselves.
     */
    public static void goToScreen(int screen)
    {
        TowerGameCanvas.setScreen(screen);
    }

    /**
     * Loads the pieces that drawFrame, drawSideTiles, drawSwayingFrame and the footer cells read.
     * It is private and called only from init, and no release method clears these slots, so they
     * stay loaded.
     */
    private static void loadFrameImages() {
        cornerImage = GameData.loadImage("/menu/a3");
        selectorImage = GameData.loadImage("/menu/a4");
        swayImage = GameData.loadImage("/menu/t9");
        emblemImage = GameData.loadImage("/menu/a5");
        footerImage = GameData.loadImage("/menu/a6");
        bottomTile = GameData.loadImage("/menu/a7");
        sideTile = GameData.loadImage("/menu/a8");
        backgroundImage = GameData.loadImage("/menu/c22");
        topTile = GameData.loadImage("/menu/a13");
    }

    /**
     * Loads the desk and main-menu images. init calls it, and releaseDeskImages undoes it.
     */
    public static void loadDeskImages() {
        deskBeijing = GameData.loadImage("/menu/deskBeiJing");
        deskYingXiong = GameData.loadImage("/menu/deskYingXiong");
        deskSha = GameData.loadImage("/menu/deskSha");
        deskSanGuo = GameData.loadImage("/menu/deskSanGuo");
        deskLiuBei = GameData.loadImage("/menu/deskLiuBei");
        deskLiuBeiEye = GameData.loadImage("/menu/deskLiuBeiEye");
        qunouImage = GameData.loadImage("/menu/qunouzhuan");
        mainMenuImage = GameData.loadImage("/menu/mainmenu");
    }

    public static void releaseDeskImages() {
        deskBeijing = null;
        deskYingXiong = null;
        deskSha = null;
        deskSanGuo = null;
        deskLiuBei = null;
        deskLiuBeiEye = null;
        qunouImage = null;
        mainMenuImage = null;
    }

    /**
     * Allocates fresh four-entry card arrays on every call. Index i of each array is the card
     * strip for level-select page i, and levelCardsLocked[i] is its locked variant.
     */
    public static void loadLevelSelectImages() {
        levelCardsUnlocked = new Image[4];
        levelCardsLocked = new Image[4];
        heroSheet = GameData.loadImage("/menu/bk21");
        heroSheetLocked = GameData.loadImage("/menu/bk22");
        levelCardsUnlocked[0] = GameData.loadImage("/menu/c1");
        levelCardsLocked[0] = GameData.loadImage("/menu/c2");
        levelCardsUnlocked[1] = GameData.loadImage("/menu/c3");
        levelCardsLocked[1] = GameData.loadImage("/menu/c4");
        levelCardsUnlocked[2] = GameData.loadImage("/menu/c5");
        levelCardsLocked[2] = GameData.loadImage("/menu/c6");
        levelCardsUnlocked[3] = GameData.loadImage("/menu/c7");
        levelCardsLocked[3] = GameData.loadImage("/menu/c8");
        sprigStrip = GameData.loadImage("/menu/t1");
        selectImage = GameData.loadImage("/menu/t3");
        ribbonImage = GameData.loadImage("/menu/t6");
        rowFrame = GameData.loadImage("/menu/t7");
        pipImage = GameData.loadImage("/menu/t8");
        notOpenBanner = GameData.loadImage("/o/notopenclass");
    }

    /**
     * Drops every level-select image, then calls TowerGameCanvas.releaseMemory. drawLevelSelect
     * cannot run again until loadLevelSelectImages has been called.
     */
    public static void releaseLevelSelectImages() {
        heroSheet = null;
        heroSheetLocked = null;
        levelCardsUnlocked = null;
        levelCardsLocked = null;
        sprigStrip = null;
        selectImage = null;
        ribbonImage = null;
        rowFrame = null;
        pipImage = null;
        notOpenBanner = null;
        TowerGameCanvas.releaseMemory();
    }

    /**
     * Clears the three Effects caches together, but only when cachedFrames is set. When
     * cachedFrames is null, the other two caches are left as they are.
     */
    public static void releaseEffects() {
        if (Effects.cachedFrames != null) {
            Effects.cachedFrames = null;
            Effects.cachedImages = null;
            Effects.cachedData = null;
        }
    }

    /**
     * Resets TowerGameCanvas.animCounter, then loads the shop card images, the pause menu strips
     * and the new-hero images. This means drawShop, drawPauseMenu and drawNewHero all depend on
     * this call.
     */
    public static void loadShopImages() {
        TowerGameCanvas.animCounter = 0;
        bkImage = GameData.loadImage("/menu/bk");
        bk3Image = GameData.loadImage("/menu/bk3");
        wujiangImage = GameData.loadImage("/menu/wujiang");
        xzkImage = GameData.loadImage("/menu/xzk1");
        menuItemActive = GameData.loadImage("/menu/a2");
        menuItemIdle = GameData.loadImage("/menu/a1");
        pauseItemActive = GameData.loadImage("/menu/a9");
        pauseItemIdle = GameData.loadImage("/menu/a10");
        GameData.loadImage("/menu/a11");
        GameData.loadImage("/menu/a12");
        dsImage = GameData.loadImage("/menu/ds");
        hotHeroImage = GameData.loadImage("/menu/hothero1");
        smsRecommendImage = GameData.loadImage("/menu/smstuijian");
        smsTitleImage = GameData.loadImage("/menu/smsbiaoti");
        smsIntroImage = GameData.loadImage("/menu/smsjieshao");
        congratsImage = GameData.loadImage("/menu/gongxi");
        newHeroNameImage = GameData.loadImage("/menu/newheroname");
    }

    /**
     * Nulls the shop and pause-menu images and then asks TowerGameCanvas to release memory.
     * bkImage is among the nulled slots, and drawNewHeroInfo also reads it.
     */
    public static void releaseShopImages() {
        menuItemActive = null;
        menuItemIdle = null;
        pauseItemActive = null;
        pauseItemIdle = null;
        bkImage = null;
        wujiangImage = null;
        xzkImage = null;
        dsImage = null;
        smsRecommendImage = null;
        smsTitleImage = null;
        smsIntroImage = null;
        TowerGameCanvas.releaseMemory();
    }

    /**
     * Loads the victory, revive and defeat images. resetResultAnimation is the separate call that
     * restarts their timelines.
     */
    public static void loadResultImages() {
        titleImage = GameData.loadImage("/menu/b10");
        subtitleImage = GameData.loadImage("/menu/b9");
        star2Image = GameData.loadImage("/menu/star2");
        star1Image = GameData.loadImage("/menu/star1");
        shiziImage = GameData.loadImage("/menu/shizi");
        success1Desk = GameData.loadImage("/menu/success1desk");
        success2Desk = GameData.loadImage("/menu/success2desk");
        runStringImage = GameData.loadImage("/menu/runString");
        bannerImage = GameData.loadImage("/menu/gui");
        failImage = GameData.loadImage("/menu/shibai");
        tiaoImage = GameData.loadImage("/menu/tiao");
        zhanImage = GameData.loadImage("/menu/zhan");
    }

    /**
     * Nulls the same twelve result images that loadResultImages sets, then calls
     * TowerGameCanvas.releaseMemory.
     */
    public static void releaseResultImages() {
        titleImage = null;
        subtitleImage = null;
        star1Image = null;
        star2Image = null;
        shiziImage = null;
        success1Desk = null;
        success2Desk = null;
        runStringImage = null;
        bannerImage = null;
        failImage = null;
        tiaoImage = null;
        zhanImage = null;
        TowerGameCanvas.releaseMemory();
    }

    /**
     * Paints the full decorated frame in this order: flat fill, mirrored background quadrants,
     * side tiles, top-tile row, bottom-tile row, then the four corners. Later layers overdraw
     * earlier ones, so reordering the steps changes which piece shows where they overlap.
     */
    public static void drawFrame(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xAD4A48);
        g.fillRect(0, 0, 240, 320);
        // The background is drawn four times: as is at the top left, mirrored and anchored right
        // at x 240, flipped vertically at the bottom left, and rotated 180 degrees at the bottom
        // right. The bottom pair starts one image height down, so a 120×160 image exactly fills
        // the screen.
        g.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(),
                TRANS_NONE, 0, 0, 20);
        g.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(),
                TRANS_MIRROR, 240, 0, 24);
        g.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(),
                TRANS_MIRROR_ROT180, 0, backgroundImage.getHeight(), 20);
        g.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(),
                TRANS_ROT180, 240, backgroundImage.getHeight(), 24);
        // The side tiles go down before the tile rows and corners so that those pieces cover the
        // side strips where they meet.
        drawSideTiles(g);
        int columns;
        // Works out a ceiling division so the row reaches the right edge. For a 50-pixel tile, 240
        // % 50 is 40, so the result is 240 / 50 + 1 = 5 columns covering 250 pixels.
        if (240 % topTile.getWidth() > 0) {
            columns = 240 / topTile.getWidth() + 1;
        } else {
            columns = 240 / topTile.getWidth();
        }
        for (int i = 0; i < columns; i++) {
            // Anchor 36 is bottom-left, so this row sits with its bottom at 320 minus the
            // bottom-tile height, directly above the bottom row.
            g.drawImage(topTile, i * topTile.getWidth(), 320 - bottomTile.getHeight(), 36);
        }
        // Unlike the row above, this uses floor division, so a width that does not divide 240
        // leaves a gap at the right. The corner pieces drawn next are what cover that end.
        for (int i = 0; i < 240 / bottomTile.getWidth(); i++) {
            g.drawImage(bottomTile, i * bottomTile.getWidth(), 320, 36);
        }
        // The first two corner draws are the bottom pair, unmirrored on the left and mirrored on
        // the right. The last two are the top pair, flipped vertically and rotated 180 degrees so
        // the one image serves all four corners.
        g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                TRANS_NONE, 0, 320, 36);
        g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                TRANS_MIRROR, 240, 320, 40);
        g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                TRANS_MIRROR_ROT180, 0, 0, 20);
        g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                TRANS_ROT180, 240, 0, 24);
    }

    /**
     * sideTile is a strip of five equal cells. Each draw clips to one cell-sized box and offsets
     * the image so the wanted cell lands in it: cell 0 at the top left, cell 4 at the top right,
     * cell 1 along the top, cell 2 down the left side and cell 3 down the right side.
     */
    private static void drawSideTiles(Graphics g) {
        int tileWidth = sideTile.getWidth() / 5;
        int tileHeight = sideTile.getHeight();
        g.setClip(0, 0, tileWidth, tileHeight);
        g.drawImage(sideTile, 0, 0, 20);
        g.setClip(240 - tileWidth, 0, tileWidth, tileHeight);
        // With the clip at 240 - w, the image is shifted left by a further 4w, so its fifth cell
        // (index 4) fills the box.
        g.drawImage(sideTile, 240 - tileWidth - tileWidth * 4, 0, 20);

        // Top-edge cells run from column 1 to 240 / w - 2, leaving the first and last columns to
        // the two end pieces. The image is shifted by one cell width each time, so cell 1 is
        // shown.
        for (int col = 1; col < 240 / tileWidth - 1; col++) {
            g.setClip(tileWidth * col, 0, tileWidth, tileHeight);
            g.drawImage(sideTile, tileWidth * col - tileWidth * 1, 0, 20);
        }
        // Side rows start at row 1 because row 0 is taken by the top corners. They stop at 320 /
        // h, so any remainder below the last full row is left for the bottom tiles and corners.
        for (int row = 1; row < 320 / tileHeight; row++) {
            g.setClip(0, row * tileHeight, tileWidth, tileHeight);
            // An x offset of -2w puts cell 2 in the left clip box.
            g.drawImage(sideTile, 0 - tileWidth * 2, row * tileHeight, 20);
            g.setClip(240 - tileWidth, row * tileHeight, tileWidth, tileHeight);
            // An x offset of 240 - w - 3w puts cell 3 in the right clip box.
            g.drawImage(sideTile, 240 - tileWidth - tileWidth * 3, row * tileHeight, 20);
        }
        // Restores the full-screen clip so that drawFrame's later rows and corners are not clipped
        // to the last side cell.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws one frame of a vertical strip of frameCount equal frames, with swayImage ornaments on
     * both sides. The ornaments move by +swayDirection and the frame by -swayDirection, so they
     * bob against each other. It handles anchors 20, 24, 36 and 40 itself because the draw goes
     * through a clip box; any other anchor is treated as top-left.
     */
    public static void drawSwayingFrame(Graphics g, Image image, int frameCount, int frame, int x, int y, int anchor) {
        int imageW = image.getWidth();
        int imageH = image.getHeight() / frameCount;

        // The flip depends on the counter both this method and drawFrameCell advance. In the shop,
        // each frame makes three advances, so the values seen here run 0,3,6,9,2,5,8,1,4,7,0 and
        // the direction flips once every 10 frames.
        if (swayCounter % 10 == 0) {
            swayDirection = -swayDirection;
        }

        // anchor 24 = right/top, 36 = left/bottom, 40 = right/bottom
        if (anchor == 24) {
            x = x - imageW;
        } else if (anchor == 36) {
            y = y - imageH;
        } else if (anchor == 40) {
            x = x - imageW;
            y = y - imageH;
        }

        // For frames 0, 1, 6 and 7, the ornaments are pulled 22 pixels in on the left and 26 on
        // the right. All other frames place them flush against the image edges.
        if (frame != 0 && frame != 1 && frame != 7 && frame != 6) {
            g.setClip(x - swayImage.getWidth() + 0, y + swayDirection, swayImage.getWidth(), swayImage.getHeight());
            g.drawRegion(swayImage, 0, 0, swayImage.getWidth(), swayImage.getHeight(), TRANS_NONE, x - swayImage.getWidth() + 0, y + swayDirection, 20);
            g.setClip(x + imageW - 0, y + swayDirection, swayImage.getWidth(), swayImage.getHeight());
            g.drawRegion(swayImage, 0, 0, swayImage.getWidth(), swayImage.getHeight(), TRANS_MIRROR, x + imageW - 0, y + swayDirection, 20);
        } else {
            g.setClip(x - swayImage.getWidth() + 22, y + swayDirection, swayImage.getWidth(), swayImage.getHeight());
            g.drawRegion(swayImage, 0, 0, swayImage.getWidth(), swayImage.getHeight(), TRANS_NONE, x - swayImage.getWidth() + 22, y + swayDirection, 20);
            g.setClip(x + imageW - 22 - 4, y + swayDirection, swayImage.getWidth(), swayImage.getHeight());
            g.drawRegion(swayImage, 0, 0, swayImage.getWidth(), swayImage.getHeight(), TRANS_MIRROR, x + imageW - 22 - 4, y + swayDirection, 20);
        }

        // The clip box is one frame tall and moves up or down by the sway. Shifting the strip up
        // by frame * frameHeight shows the chosen frame; for example, frame 2 of a 9-frame,
        // 270-pixel strip is drawn 60 pixels higher.
        g.setClip(x, y - swayDirection, imageW, imageH);
        g.drawImage(image, x, y - imageH * frame - swayDirection, 20);

        // The counter is reset at exactly 10, and each call adds 1, so it always stays within
        // 0..9.
        swayCounter++;
        if (swayCounter == 10) {
            swayCounter = 0;
        }
    }

    /**
     * Same frame selection and anchor handling as drawSwayingFrame, without ornaments or sway. It
     * still advances swayCounter, so adding or removing footer cells changes how fast the emblem
     * sways.
     */
    public static void drawFrameCell(Graphics g, Image image, int frameCount, int frame, int x, int y, int anchor) {
        int width = image.getWidth();
        int height = image.getHeight() / frameCount;
        if (anchor == 24) {
            x -= width;
        } else if (anchor == 36) {
            y -= height;
        } else if (anchor == 40) {
            x -= width;
            y -= height;
        }
        g.setClip(x, y, width, height);
        g.drawImage(image, x, y - height * frame, 20);
        swayCounter++;
        if (swayCounter == 10) {
            swayCounter = 0;
        }
    }

    /**
     * Shop screen: frame first, then the six cards, then TowerGameCanvas's overlay on top.
     */
    public static void drawShop(Graphics g) {
        drawFrame(g);
        drawShopCards(g, 6);
        TowerGameCanvas.drawOverlay(g);
    }

    /**
     * Creates the animated sprite drawShopCards uses for the selected card 3. It must be called
     * before that card is selected, or hotHeroSprite is still null when drawHotHero runs in mode
     * 0.
     */
    public static void loadHotHeroSprite() {
        hotHeroSprite = Sprite.createSprite(GameData.heroPrototypes[15 + GameData.animationSet]);
        hotHeroSprite.setAction((byte) 2);
    }

    /**
     * Lays out count cards in a grid three columns wide, starting at (18, 55), then draws the
     * strip below, the title and intro rows, the recommend badge and the footer cells. The
     * selected card gets the bk3 background, the xzk frame and an animated figure. The others get
     * the plain bk background.
     */
    private static void drawShopCards(Graphics g, int count) {
        // setAction is only called when the cursor has moved. The chosen slot sprite gets action 0
        // and the rest get action 1. Cards 3 and 5 have no slot sprite, so for them all four are
        // set to 1.
        if (lastCursorIndex != cursorIndex) {
            switch (cursorIndex) {
                case 0:
                    GameData.slot0Sprite.setAction((byte) 0);
                    GameData.slot1Sprite.setAction((byte) 1);
                    GameData.slot2Sprite.setAction((byte) 1);
                    GameData.slot4Sprite.setAction((byte) 1);
                    break;
                case 1:
                    GameData.slot0Sprite.setAction((byte) 1);
                    GameData.slot1Sprite.setAction((byte) 0);
                    GameData.slot2Sprite.setAction((byte) 1);
                    GameData.slot4Sprite.setAction((byte) 1);
                    break;
                case 2:
                    GameData.slot0Sprite.setAction((byte) 1);
                    GameData.slot1Sprite.setAction((byte) 1);
                    GameData.slot2Sprite.setAction((byte) 0);
                    GameData.slot4Sprite.setAction((byte) 1);
                    break;
                case 3:
                    GameData.slot0Sprite.setAction((byte) 1);
                    GameData.slot1Sprite.setAction((byte) 1);
                    GameData.slot2Sprite.setAction((byte) 1);
                    GameData.slot4Sprite.setAction((byte) 1);
                    break;
                case 4:
                    GameData.slot0Sprite.setAction((byte) 1);
                    GameData.slot1Sprite.setAction((byte) 1);
                    GameData.slot2Sprite.setAction((byte) 1);
                    GameData.slot4Sprite.setAction((byte) 0);
                    break;
                case 5:
                    GameData.slot0Sprite.setAction((byte) 1);
                    GameData.slot1Sprite.setAction((byte) 1);
                    GameData.slot2Sprite.setAction((byte) 1);
                    GameData.slot4Sprite.setAction((byte) 1);
                    break;
            }
            lastCursorIndex = cursorIndex;
        }

        // The emblem is centred horizontally and placed vertically within the corner height, using
        // frame 0 of its nine frames.
        headerHeight = cornerImage.getHeight();
        drawSwayingFrame(g, emblemImage, 9, 0, (240 - emblemImage.getWidth()) / 2, (headerHeight - emblemImage.getHeight() / 9) / 2, 20);

        if (animFrame == 0) {
            animFrame = -animFrame;
        }

        // Card i goes to column i % 3 and row i / 3. For example, card 4 is column 1, row 1, at x
        // 18 + (bkWidth + 4) and y 55 + (bkHeight + 8).
        for (int cardIndex = 0; cardIndex < count; cardIndex++) {
            int cardX = cardIndex % 3 * (bkImage.getWidth() + 4);
            int cardY = cardIndex / 3 * (bkImage.getHeight() + 8);

            // Sprite positions get the Camera offsets added. Images drawn directly through
            // Graphics in this method do not.
            int spriteX = 18 + cardX + xzkImage.getWidth() / 2 - 4 + Camera.getCameraX();
            int spriteY = 55 + cardY + xzkImage.getHeight() - 15 + Camera.getCameraY();

            // Both branches paint the same figures at the same spots. Only the card background,
            // the xzk frame, and modes 0 or 1 of drawHotHero and drawWujiang differ between
            // selected and unselected cards.
            if (cardIndex == cursorIndex) {
                g.setClip(18 + cardX, 55 + cardY, bkImage.getWidth(), bkImage.getHeight());
                g.drawImage(bk3Image, 18 + cardX, 55 + cardY, 20);
                g.setClip(18 + cardX - 5, 55 + cardY - 6, xzkImage.getWidth(), xzkImage.getHeight());
                g.drawImage(xzkImage, 18 + cardX - 5, 55 + cardY - 6, 20);

                // From animFrame 1 through 3 the frame image is drawn a second time over the
                // first.
                if (animFrame > 0) {
                    g.drawImage(xzkImage, 18 + cardX - 5, 55 + cardY - 6, 20);
                }

                switch (cursorIndex) {
                    case 0:
                        GameData.slot0Sprite.setX(spriteX);
                        GameData.slot0Sprite.setY(spriteY);
                        GameData.slot0Sprite.paint(g);
                        break;
                    case 1:
                        GameData.slot1Sprite.setX(spriteX);
                        GameData.slot1Sprite.setY(spriteY);
                        GameData.slot1Sprite.paint(g);
                        break;
                    case 2:
                        GameData.slot2Sprite.setX(spriteX);
                        GameData.slot2Sprite.setY(spriteY);
                        GameData.slot2Sprite.paint(g);
                        break;
                    case 3:
                        // In mode 0 drawHotHero paints the animated hotHeroSprite, and in mode 1
                        // it paints the still hotHeroImage. The x shifts are -12 here and -5 when
                        // unselected.
                        drawHotHero(g, 0, 18 + cardX + xzkImage.getWidth() / 2 - 12, 55 + cardY + xzkImage.getHeight() - 15, xzkImage.getWidth(),
                                xzkImage.getHeight());
                        break;
                    case 4:
                        // The slot-4 figure sits 2 pixels left of centre and 12 pixels up from the
                        // frame bottom, unlike the -4/-15 of slots 0 through 2.
                        GameData.slot4Sprite.setX(18 + cardX + xzkImage.getWidth() / 2 - 2 + Camera.getCameraX());
                        GameData.slot4Sprite.setY(55 + cardY + xzkImage.getHeight() - 12 + Camera.getCameraY());
                        GameData.slot4Sprite.paint(g);
                        break;
                    case 5:
                        drawWujiang(g, 0, 18 + cardX + xzkImage.getWidth() / 2, 55 + cardY + xzkImage.getHeight() - 15, xzkImage.getWidth(),
                                xzkImage.getHeight());
                        break;
                }
            } else {
                // Unselected cards are clipped to the xzk frame's size, but at the card origin,
                // with no -5/-6 shift.
                g.setClip(18 + cardX, 55 + cardY, xzkImage.getWidth(), xzkImage.getHeight());
                g.drawImage(bkImage, 18 + cardX, 55 + cardY, 20);

                switch (cardIndex) {
                    case 0:
                        GameData.slot0Sprite.setX(spriteX);
                        GameData.slot0Sprite.setY(spriteY);
                        GameData.slot0Sprite.paint(g);
                        break;
                    case 1:
                        GameData.slot1Sprite.setX(spriteX);
                        GameData.slot1Sprite.setY(spriteY);
                        GameData.slot1Sprite.paint(g);
                        break;
                    case 2:
                        GameData.slot2Sprite.setX(spriteX);
                        GameData.slot2Sprite.setY(spriteY);
                        GameData.slot2Sprite.paint(g);
                        break;
                    case 3:
                        drawHotHero(g, 1, 18 + cardX + xzkImage.getWidth() / 2 - 5, 55 + cardY + xzkImage.getHeight() - 15, xzkImage.getWidth(),
                                xzkImage.getHeight());
                        break;
                    case 4:
                        GameData.slot4Sprite.setX(18 + cardX + xzkImage.getWidth() / 2 - 2 + Camera.getCameraX());
                        GameData.slot4Sprite.setY(55 + cardY + xzkImage.getHeight() - 12 + Camera.getCameraY());
                        GameData.slot4Sprite.paint(g);
                        break;
                    case 5:
                        drawWujiang(g, 1, 18 + cardX + xzkImage.getWidth() / 2, 55 + cardY + xzkImage.getHeight() - 15, xzkImage.getWidth(),
                                xzkImage.getHeight());
                        break;
                }
            }
        }

        // The ds strip sits 12 pixels below the second card row. It repeats 240 / width times, so
        // a width that does not divide 240 leaves the right end empty.
        g.setClip(0, 55 + 2 * (bkImage.getHeight() + 8) + 12, 240, dsImage.getHeight());
        for (int i = 0; i < 240 / dsImage.getWidth(); i++) {
            g.drawImage(dsImage, i * dsImage.getWidth(), 55 + 2 * (bkImage.getHeight() + 8) + 12, 20);
        }

        // smsTitleImage and smsIntroImage are strips of six rows. The row drawn is cursorIndex, so
        // each card has its own title and intro text.
        int titleWidth = smsTitleImage.getWidth();
        int titleHeight = smsTitleImage.getHeight() / 6;
        int titleY = 55 + 2 * (xzkImage.getHeight() + 8) - titleHeight * 3 / 4;
        int introY = 55 + 2 * (xzkImage.getHeight() + 8) - titleHeight / 2;

        int introWidth = smsIntroImage.getWidth();
        int introHeight = smsIntroImage.getHeight() / 6;

        int badgeWidth = smsRecommendImage.getWidth();
        int badgeHeight = smsRecommendImage.getHeight();
        int badgeX = 240 - badgeWidth;
        int badgeY = introY - badgeHeight / 2;

        // The recommend badge appears only while the first card is selected.
        if (cursorIndex == 0) {
            g.setClip(badgeX, badgeY, badgeWidth, badgeHeight);
            g.drawImage(smsRecommendImage, badgeX, badgeY, 20);
        }

        g.setClip(5, titleY, titleWidth, titleHeight);
        g.drawImage(smsTitleImage, 5, titleY - cursorIndex * titleHeight, 20);
        g.setClip(0, introY, introWidth, introHeight);
        g.drawImage(smsIntroImage, 0, introY - cursorIndex * introHeight, 20);

        // Footer cells 0 and 1 go in the bottom-left and bottom-right corners, placed 8 pixels
        // outside the screen edges and a quarter of a cell's height below the bottom edge.
        drawFrameCell(g, footerImage, 6, 0, -8, 320 - footerImage.getHeight() / 6 / 4 + 0, 36);
        drawFrameCell(g, footerImage, 6, 1, 248, 320 - footerImage.getHeight() / 6 / 4 + 0, 40);

        // animFrame wraps at 4. The pulse in drawMenuList and the wujiang bob in drawWujiang both
        // read it.
        animFrame++;
        if (animFrame == 4) {
            animFrame = 0;
        }
    }

    /**
     * Mode 0 paints the animated sprite at the given point plus the Camera offset. Any other mode
     * draws the still image with anchor 33, which is horizontally centred and bottom-aligned on
     * (x, y).
     */
    private static void drawHotHero(Graphics g, int mode, int x, int y, int width, int height) {
        if (mode == 0) {
            hotHeroSprite.setX(x + Camera.getCameraX());
            hotHeroSprite.setY(y + Camera.getCameraY());
            hotHeroSprite.paint(g);
        } else {
            g.setClip(x - width / 2, y - height, width, y);
            g.drawImage(hotHeroImage, x, y, 33);
        }
    }

    /**
     * Mode 0 moves both the clip and the image by bannerBob so the selected card bobs by ±2
     * pixels. The flip is checked on each call while animFrame is 0.
     */
    private static void drawWujiang(Graphics g, int mode, int x, int y, int width, int height) {
        if (mode == 0) {
            if (animFrame == 0) {
                bannerBob = -bannerBob;
            }
            g.setClip(x - width / 2, y - height + bannerBob, width, y);
            g.drawImage(wujiangImage, x, y + bannerBob, 33);
        } else {
            g.setClip(x - width / 2, y - height, width, y);
            g.drawImage(wujiangImage, x, y, 33);
        }
    }

    /**
     * Writes TowerGameCanvas.priceOffsets from ownership. Entries 3, 6, 4 and 5 follow slot2Owned,
     * slot4Owned, slot3Owned and slot5Owned, with -100 when owned and 0 when not.
     */
    private static void updatePriceOffsets() {
        if (GameData.slot2Owned) {
            TowerGameCanvas.priceOffsets[3] = -100;
        } else {
            TowerGameCanvas.priceOffsets[3] = 0;
        }
        if (GameData.slot4Owned) {
            TowerGameCanvas.priceOffsets[6] = -100;
        } else {
            TowerGameCanvas.priceOffsets[6] = 0;
        }
        if (GameData.slot3Owned) {
            TowerGameCanvas.priceOffsets[4] = -100;
        } else {
            TowerGameCanvas.priceOffsets[4] = 0;
        }
        if (GameData.slot5Owned) {
            TowerGameCanvas.priceOffsets[5] = -100;
        } else {
            TowerGameCanvas.priceOffsets[5] = 0;
        }
        // Entry 2 follows the total score rather than a slot: 0 below 96000, and -100 from 96000
        // up.
        if (GameData.getTotalScore() < 96000) {
            TowerGameCanvas.priceOffsets[2] = 0;
        } else {
            TowerGameCanvas.priceOffsets[2] = -100;
        }
        // Entry 7 is only ever set to -100 here, once slots 2, 3 and 5 are all owned. This method
        // never sets it back.
        if (GameData.slot2Owned && GameData.slot3Owned && GameData.slot5Owned) {
            TowerGameCanvas.priceOffsets[7] = -100;
        }
    }

    /**
     * Moves the shop cursor over the 2×3 grid and acts on the confirm and back keys. Only the
     * first matching key is handled, and clearKeys at the end discards the rest.
     */
    public static void handleShopKeys() {
        // Mask 4112 steps back one card and 8256 steps forward one, clamped to 0..5. These moves
        // cross row ends: from card 2, 8256 goes to card 3.
        if (TowerGameCanvas.isKeyPressed(4112)) {
            if (cursorIndex <= 0) {
                cursorIndex = 0;
            } else {
                cursorIndex--;
            }
        } else if (TowerGameCanvas.isKeyPressed(8256)) {
            if (cursorIndex >= 5) {
                cursorIndex = 5;
            } else {
                cursorIndex++;
            }
        } else if (TowerGameCanvas.isKeyPressed(16388)) {
            if (cursorIndex < 3) {
                cursorIndex = cursorIndex;
            } else {
                cursorIndex -= 3;
            }
        } else if (TowerGameCanvas.isKeyPressed(33024)) {
            if (cursorIndex >= 3) {
                cursorIndex = cursorIndex;
            } else {
                cursorIndex += 3;
            }
        } else if (TowerGameCanvas.isKeyPressed(131072)) {
            TowerGameCanvas.keyRepeat = 0;
            TowerGameCanvas.keyHeld = false;
            updatePriceOffsets();
            // When not activated, no card is handled and only the message is shown. When
            // activated, prevScreen records the current state first.
            if (GameData.activated) {
                prevScreen = TowerGameCanvas.state;
                switch (cursorIndex) {
                    case 0:
                        // Each case fills messageTitle and messageBody first, then either calls
                        // openPurchase with the card's negative code (unpaid) or applies the
                        // card's effect directly (paid).
                        TowerGameCanvas.messageTitle = "T\u00ednh n\u0103ng n\u00e0y \u0111\u00e3 \u0111\u01b0\u1ee3c bi\u1ebfn";
                        TowerGameCanvas.messageBody = "Kh\u00f4ng c\u00f3 mua l\u1eb7p l\u1ea1i";
                        if (!GameData.slot0Paid) {
                            TowerGameCanvas.openPurchase(-8, true);
                        } else {
                            // A paid card 0 adds 2000 gold, calls addCoins(0), and marks slots 2,
                            // 3 and 5 as owned in one step.
                            GameData.setGold(GameData.getGold() + 2000);
                            GameData.addCoins(0);
                            GameData.slot2Owned = true;
                            GameData.slot3Owned = true;
                            GameData.slot5Owned = true;
                        }
                        break;
                    case 1:
                        TowerGameCanvas.messageTitle = "T\u00ednh n\u0103ng n\u00e0y \u0111\u00e3 \u0111\u01b0\u1ee3c l\u00ean tr\u1ea7n nh\u00e0";
                        TowerGameCanvas.messageBody = "Kh\u00f4ng th\u1ec3 mua l\u1ea1i";
                        if (GameData.slot1Paid) {
                            GameData.setGold(GameData.getGold() + 2000);
                            GameData.addCoins(0);
                        } else {
                            TowerGameCanvas.openPurchase(-3, true);
                        }
                        break;
                    case 2:
                        TowerGameCanvas.messageTitle = "T\u00ednh n\u0103ng n\u00e0y \u0111\u00e3 \u0111\u01b0\u1ee3c bi\u1ebfn";
                        TowerGameCanvas.messageBody = "Kh\u00f4ng c\u00f3 mua l\u1eb7p l\u1ea1i";
                        if (!GameData.slot2Paid) {
                            TowerGameCanvas.openPurchase(-4, true);
                        } else {
                            GameData.slot2Owned = true;
                            // The +10 applies only at 10 or below: a city defense of 7 becomes 17,
                            // 10 becomes 20, and 12 is left unchanged.
                            if (GameData.cityDefense <= 10) {
                                GameData.cityDefense += 10;
                            }
                        }
                        break;
                    case 3:
                        TowerGameCanvas.messageTitle = "T\u00ednh n\u0103ng n\u00e0y \u0111\u00e3 \u0111\u01b0\u1ee3c bi\u1ebfn";
                        TowerGameCanvas.messageBody = "Kh\u00f4ng c\u00f3 mua l\u1eb7p l\u1ea1i";
                        if (!GameData.slot3Paid) {
                            TowerGameCanvas.openPurchase(-5, true);
                        } else {
                            GameData.slot3Owned = true;
                        }
                        break;
                    case 4:
                        TowerGameCanvas.messageTitle = "T\u00ednh n\u0103ng n\u00e0y \u0111\u00e3 \u0111\u01b0\u1ee3c bi\u1ebfn";
                        TowerGameCanvas.messageBody = "Kh\u00f4ng c\u00f3 mua l\u1eb7p l\u1ea1i";
                        if (!GameData.slot4Paid) {
                            TowerGameCanvas.openPurchase(-7, true);
                        } else {
                            GameData.slot4Owned = true;
                        }
                        break;
                    case 5:
                        TowerGameCanvas.messageTitle = "T\u00ednh n\u0103ng n\u00e0y \u0111\u00e3 \u0111\u01b0\u1ee3c bi\u1ebfn";
                        TowerGameCanvas.messageBody = "Kh\u00f4ng c\u00f3 mua l\u1eb7p l\u1ea1i";
                        if (!GameData.slot5Paid) {
                            TowerGameCanvas.openPurchase(-6, true);
                        } else {
                            GameData.slot5Owned = true;
                        }
                        break;
                }

            } else {
                TowerGameCanvas.showMessage("T\u00ednh n\u0103ng n\u00e0y \u0111\u01b0\u1ee3c b\u1eadt t\u1ea1m th\u1eddi");
            }

            cursorIndex = 0;
        } else if (TowerGameCanvas.isKeyPressed(262144)) {
            TowerGameCanvas.keyRepeat = 0;
            TowerGameCanvas.keyHeld = false;
            GameData.playMusic(GameData.battleMusic);
            TowerGameCanvas.setScreen(10);
            cursorIndex = 0;
        }

        TowerGameCanvas.clearKeys();
    }

    /**
     * Draws count rows of a vertical menu. image and idleImage are label strips split into count
     * equal rows, and row i shows label i from whichever strip matches its selected state. The
     * emblem uses frame 1, and the arrow pulses beside the selected row.
     */
    private static void drawMenuList(Graphics g, Image image, Image idleImage, int count) {
        int width = image.getWidth();
        int itemHeight = image.getHeight() / count;
        headerHeight = cornerImage.getHeight();
        int listX = (240 - menuItemActive.getWidth()) / 2;
        int labelX = (240 - width) / 2;
        drawSwayingFrame(g, emblemImage, 9, 1, (240 - emblemImage.getWidth()) / 2, (headerHeight - emblemImage.getHeight() / 9) / 2, 20);
        for (int item = 0; item < count; item++) {
            // Rows are spread evenly over the space between the header and twice the background
            // height. For example, with a 160-pixel background, a 40-pixel header and 5 rows, the
            // spacing is 56 and rows start at y 40, 96, 152, 208 and 264.
            int spacing = (backgroundImage.getHeight() * 2 - headerHeight) / count;
            int rowY = headerHeight + item * spacing;
            // Centres a label row inside the row image. For a 36-pixel row image and 20-pixel
            // labels, the label starts 8 pixels down.
            int labelY = rowY + (menuItemActive.getHeight() - itemHeight) / 2;
            if (selectedMenuItem == item) {
                g.setClip(listX, rowY, menuItemIdle.getWidth(), menuItemIdle.getHeight());
                g.drawImage(menuItemActive, listX, rowY, 20);
                g.setClip(labelX, labelY, width, itemHeight);
                // Shifting the strip up by item * itemHeight brings label item into the clip box.
                g.drawImage(image, labelX, labelY - item * itemHeight, 20);
                // pulseDir flips only while animFrame is 0, which happens once per four-frame
                // cycle, so the arrow alternates between +1 and -1 every four frames.
                if (animFrame % 4 == 0) {
                    pulseDir = -pulseDir;
                }
                // The arrow overlaps the right end of the row, starting one third of its own width
                // before the row's right edge.
                int arrowX = listX + menuItemIdle.getWidth() - selectorImage.getWidth() / 3;
                int arrowY = rowY + (menuItemIdle.getHeight() - selectorImage.getHeight()) / 2;
                g.setClip(arrowX, arrowY, selectorImage.getWidth(), selectorImage.getHeight());
                g.drawImage(selectorImage, arrowX, arrowY + pulseDir, 20);
            } else {
                g.setClip(listX, rowY, menuItemIdle.getWidth(), menuItemIdle.getHeight());
                g.drawImage(menuItemIdle, listX, rowY, 20);
                g.setClip(labelX, labelY, width, itemHeight);
                g.drawImage(idleImage, labelX, labelY - item * itemHeight, 20);
            }
        }
        drawFrameCell(g, footerImage, 6, 0, -8, 320 - footerImage.getHeight() / 6 / 4 + 0, 36);
        drawFrameCell(g, footerImage, 6, 1, 248, 320 - footerImage.getHeight() / 6 / 4 + 0, 40);
        animFrame++;
        if (animFrame == 4) {
            animFrame = 0;
        }
    }

    /**
     * Pause menu: frame, then the five-row list built from the pause label strips, then the canvas
     * overlay.
     */
    public static void drawPauseMenu(Graphics g) {
        drawFrame(g);
        drawMenuList(g, pauseItemActive, pauseItemIdle, 5);
        TowerGameCanvas.drawOverlay(g);
    }

    /**
     * Moves the pause-menu selection and runs the chosen action. Masks 16388 and 33024 step up and
     * down, clamped to 0 and menuItems.length - 1 (4).
     */
    public static void handlePauseMenuKeys() {
        if (TowerGameCanvas.isKeyPressed(16388)) {
            if (selectedMenuItem <= 0) {
                selectedMenuItem = 0;
            } else {
                selectedMenuItem--;
            }
        } else if (TowerGameCanvas.isKeyPressed(33024)) {
            if (selectedMenuItem >= menuItems.length - 1) {
                selectedMenuItem = menuItems.length - 1;
            } else {
                selectedMenuItem++;
            }
        } else if (TowerGameCanvas.isKeyPressed(65568) || TowerGameCanvas.isKeyPressed(131072)) {
            TowerGameCanvas.keyRepeat = 0;
            TowerGameCanvas.keyHeld = false;
            switch (selectedMenuItem) {
                case 0:
                    // Row 0 records prevScreen whether or not the game is activated. The activated
                    // path then matches the shop's card 0, opening purchase code -8 or granting
                    // 2000 gold and slots 2, 3 and 5.
                    prevScreen = TowerGameCanvas.state;
                    if (GameData.activated) {
                        TowerGameCanvas.messageTitle = "T\u00ednh n\u0103ng n\u00e0y \u0111\u00e3 \u0111\u01b0\u1ee3c bi\u1ebfn";
                        TowerGameCanvas.messageBody = "Kh\u00f4ng c\u00f3 mua l\u1eb7p l\u1ea1i";
                        if (!GameData.slot0Paid) {
                            TowerGameCanvas.openPurchase(-8, true);
                        } else {
                            GameData.setGold(GameData.getGold() + 2000);
                            GameData.addCoins(0);
                            GameData.slot2Owned = true;
                            GameData.slot3Owned = true;
                            GameData.slot5Owned = true;
                        }
                    } else {
                        TowerGameCanvas.showMessage("T\u00ednh n\u0103ng n\u00e0y \u0111\u01b0\u1ee3c b\u1eadt t\u1ea1m th\u1eddi");
                    }
                    break;
                case 1:
                    // Row 1 resets the game, turns the guide off and changes to state 7.
                    TowerGameCanvas.resetGame();
                    GameData.guideActive = false;
                    TowerGameCanvas.changeState((byte) 7);
                    break;
                case 2:
                    // Row 2 sets returnScreen to 10 and opens screen 3. Row 3 does the same with
                    // screen 5, and also sets helpPage to three before helpPageCount.
                    TowerGameCanvas.returnScreen = 10;
                    TowerGameCanvas.setScreen(3);
                    break;
                case 3:
                    TowerGameCanvas.helpPage = (byte) (TowerGameCanvas.helpPageCount - 3);
                    TowerGameCanvas.returnScreen = 10;
                    TowerGameCanvas.setScreen(5);
                    break;
                case 4:
                    // Row 4 resets the game, stops music only when the volume is non-zero, starts
                    // track 0 and changes to state 4.
                    TowerGameCanvas.resetGame();
                    GameData.guideActive = false;
                    if (GameData.volume != 0) {
                        GameData.stopMusic();
                    }
                    GameData.playMusic((byte) 0);
                    TowerGameCanvas.changeState((byte) 4);
                    break;
            }
            selectedMenuItem = 0;
        } else if (TowerGameCanvas.isKeyPressed(262144)) {
            TowerGameCanvas.keyRepeat = 0;
            TowerGameCanvas.keyHeld = false;
            TowerGameCanvas.keyHeld = false;
            TowerGameCanvas.setScreen(10);
            selectedMenuItem = 0;
        }

        TowerGameCanvas.clearKeys();
    }

    /**
     * Tiles TowerGameCanvas.backgroundTile over the screen with one extra row and column for the
     * remainder. For a 48-pixel tile, 320 / 48 + 1 = 7 rows cover 336 pixels.
     */
    private static void drawTiledBackground(Graphics g) {
        for (int i = 0; i < 320 / TowerGameCanvas.backgroundTile.getHeight() + 1; i++) {
            for (int j = 0; j < 240 / TowerGameCanvas.backgroundTile.getWidth() + 1; j++) {
                g.setClip(j * TowerGameCanvas.backgroundTile.getWidth(), i * TowerGameCanvas.backgroundTile.getHeight(), TowerGameCanvas.backgroundTile.getWidth(), TowerGameCanvas.backgroundTile.getHeight());
                g.drawImage(TowerGameCanvas.backgroundTile, j * TowerGameCanvas.backgroundTile.getWidth(), i * TowerGameCanvas.backgroundTile.getHeight(), 20);
            }
        }
    }

    /**
     * Call this before showing the victory or defeat screen. Their tick counters only ever go up,
     * and the rank latches only ever get set, so without it a second result screen continues from
     * where the previous one stopped.
     */
    public static void resetResultAnimation() {
        victoryTicks = 0;
        defeatTicks = 0;
        doneLeft = false;
        doneMid = false;
        doneRight = false;
    }

    /**
     * Fills the screen with one of two desk images, chosen by step parity, so the backdrop
     * alternates every step. The right half is the same image mirrored at x = image width.
     */
    private static void drawSuccessDesk(Graphics g, int step) {
        g.setClip(0, 0, 240, 320);
        if (step % 2 == 0) {
            g.drawImage(success1Desk, 0, 0, 20);
            g.drawRegion(success1Desk, 0, 0, success1Desk.getWidth(), success1Desk.getHeight(), TRANS_MIRROR,
                    success1Desk.getWidth(), 0, 20);
        } else {
            g.drawImage(success2Desk, 0, 0, 20);
            g.drawRegion(success2Desk, 0, 0, success2Desk.getWidth(), success2Desk.getHeight(), TRANS_MIRROR,
                    success2Desk.getWidth(), 0, 20);
        }
    }

    /**
     * Victory timeline driven by step = victoryTicks / 2, so each step lasts two frames. In order:
     * the shizi image slides in from step 4, the victory sprite slides in over steps 0..5, the
     * rank sprites appear after steps 7, 10 and 13, the desk backdrop appears after step 10, the
     * reward banner slides in from step 9, and the stars appear after steps 24, 27 and 30.
     */
    public static void drawVictory(Graphics g) {
        int step = victoryTicks / 2;
        drawTiledBackground(g);


        // The desk is drawn over the tiled background but before every other layer, so everything
        // after it shows on top.
        if (step > 10) {
            drawSuccessDesk(g, step);
        }


        // During steps 4..9 the progress argument runs 0..5 against 6. Steps 10 and 12 onward pass
        // 6 with 145 for both y values. Step 11 passes the sliding arguments again at 5.
        if (step >= 4 && step < 10) {
            TowerGameCanvas.drawSlidingImage(g, shiziImage, 100, 100, -100, 145, step - 4, 6, 1);
        } else if (step >= 10 && step < 11) {
            TowerGameCanvas.drawSlidingImage(g, shiziImage, 100, 100, 145, 145, 6, 6, 1);
        } else if (step >= 11 && step < 12) {
            TowerGameCanvas.drawSlidingImage(g, shiziImage, 100, 100, -100, 145, 5, 6, 1);
        } else if (step >= 12) {
            TowerGameCanvas.drawSlidingImage(g, shiziImage, 100, 100, 145, 145, 6, 6, 1);
        }


        // The victory sprite switches to action 1 after step 6. This call repeats every frame from
        // then on.
        if (step > 6) {
            GameData.victorySprite.setAction((byte) 1);
        }

        // The sprite's progress argument is the step itself (0..5) for the first six steps and 5
        // from then on.
        if (step < 6) {
            TowerGameCanvas.drawSlidingAnimation(g, GameData.victorySprite, 70 + Camera.getCameraX(), 70 + Camera.getCameraX(), -40, 90, step - 0, 5, 1);
        } else {
            TowerGameCanvas.drawSlidingAnimation(g, GameData.victorySprite, 70 + Camera.getCameraX(), 70 + Camera.getCameraX(), 90, 90, 5, 5, 1);
        }


        // Each rank sprite plays action 1 until isActionDone(1) reports it finished, then switches
        // to its end action: 2 for the left and right sprites, 3 for the middle. The done flag
        // keeps it on that end action every later frame.
        if (step > 7) {
            GameData.leftRankSprite.setX(46 + Camera.getCameraX());
            GameData.leftRankSprite.setY(217 + Camera.getCameraY());
            if (!doneLeft) {
                if (!GameData.leftRankSprite.isActionDone(1)) {
                    GameData.leftRankSprite.paint(g);
                } else {
                    doneLeft = true;
                    GameData.leftRankSprite.setAction((byte) 2);
                    GameData.leftRankSprite.paint(g);
                }
            } else {
                GameData.leftRankSprite.setAction((byte) 2);
                GameData.leftRankSprite.paint(g);
            }
        }

        if (step > 10) {
            GameData.middleRankSprite.setX(120 + Camera.getCameraX());
            GameData.middleRankSprite.setY(183 + Camera.getCameraY());
            if (!doneMid) {
                if (!GameData.middleRankSprite.isActionDone(1)) {
                    GameData.middleRankSprite.paint(g);
                } else {
                    doneMid = true;
                    GameData.middleRankSprite.setAction((byte) 3);
                    GameData.middleRankSprite.paint(g);
                }
            } else {
                GameData.middleRankSprite.setAction((byte) 3);
                GameData.middleRankSprite.paint(g);
            }
        }


        if (step > 13) {
            GameData.rightRankSprite.setX(194 + Camera.getCameraX());
            GameData.rightRankSprite.setY(217 + Camera.getCameraY());
            if (!doneRight) {
                if (!GameData.rightRankSprite.isActionDone(1)) {
                    GameData.rightRankSprite.paint(g);
                } else {
                    doneRight = true;
                    GameData.rightRankSprite.setAction((byte) 2);
                    GameData.rightRankSprite.paint(g);
                }
            } else {
                GameData.rightRankSprite.setAction((byte) 2);
                GameData.rightRankSprite.paint(g);
            }
        }

        // target is the startDefense baseline against which the second and third stars are judged.
        int target = startDefense;
        // The first star needs only a win. levelStars is raised to at least 1 on every frame after
        // step 24.
        if (step > 24) {
            g.setClip(46 - star1Image.getWidth() / 2, 217 - star1Image.getHeight() + 3, star1Image.getWidth(), star1Image.getHeight());
            g.drawImage(star1Image, 46 - star1Image.getWidth() / 2, 217 - star1Image.getHeight() + 3, 20);
            // Math.max keeps the best result, so replaying a level with a weaker result never
            // lowers its stored stars.
            GameData.levelStars[TowerGameCanvas.currentLevel] = (byte) Math.max(GameData.levelStars[TowerGameCanvas.currentLevel], 1);
        }
        if (step > 27) {
            // The second star needs defense of at least target * percentages[1] / 100, using
            // integer division. For example, a target of 20 with a percentage of 50 needs defense
            // of 10 or more.
            if (GameData.cityDefense >= (target * GameRules.percentages[1] / 100)) {
                g.setClip(120 - star2Image.getWidth() / 2, 183 - star2Image.getHeight(), star2Image.getWidth(), star2Image.getHeight());
                g.drawImage(star2Image, 120 - star2Image.getWidth() / 2, 183 - star2Image.getHeight(), 20);
                GameData.levelStars[TowerGameCanvas.currentLevel] = (byte) Math.max(GameData.levelStars[TowerGameCanvas.currentLevel], 2);
            }
        }
        if (step > 30) {
            // The third star needs the full starting defense. These writes happen inside drawing,
            // so a result only counts once the animation has reached step 31.
            if (GameData.cityDefense >= target) {
                g.setClip(194 - star1Image.getWidth() / 2, 217 - star1Image.getHeight() + 3, star1Image.getWidth(), star1Image.getHeight());
                g.drawImage(star1Image, 194 - star1Image.getWidth() / 2, 217 - star1Image.getHeight() + 3, 20);
                GameData.levelStars[TowerGameCanvas.currentLevel] = (byte) Math.max(GameData.levelStars[TowerGameCanvas.currentLevel], 3);
            }
        }


        // The reward banner slides during steps 9..12, step 13 passes progress 5 of 4, and from
        // step 14 the banner stays in place and the reward number appears.
        if (step >= 9 && step < 13) {
            TowerGameCanvas.drawSlidingImage(g, runStringImage, 335 - runStringImage.getWidth() / 2, 120 - runStringImage.getWidth() / 2, 260, 260, step - 9, 4, 0);
        } else if (step >= 13 && step < 14) {
            TowerGameCanvas.drawSlidingImage(g, runStringImage, 335 - runStringImage.getWidth() / 2, 120 - runStringImage.getWidth() / 2, 260, 260, 5, 4, 0);
        } else if (step >= 14) {
            TowerGameCanvas.drawSlidingImage(g, runStringImage, 120 - runStringImage.getWidth() / 2, 120 - runStringImage.getWidth() / 2, 260, 260, 4, 4, 0);
            // digitImages[5] is read as 11 equal cells. Five cells' width, halved, centres a
            // five-digit number on x 120.
            int numberX = 120 - GameData.digitImages[5].getWidth() / 11 * 5 / 2;
            int numberY = 260 - GameData.digitImages[5].getHeight();
            // The number moves 2 pixels up or down by step parity, so it bounces once per step.
            if (step % 2 == 0) {
                numberY += 2;
            } else {
                numberY -= 2;
            }
            TowerGameCanvas.drawNumber(g, numberX, numberY, 5, GameData.levelRewards[TowerGameCanvas.currentLevel], 5);
        }
        g.setClip(0, 0, 240, 320);
        g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                TRANS_NONE, 0, 320, 36);
        g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                TRANS_MIRROR, 240, 320, 40);
        // Footer cells 2 and 3 are left out on level 15. handleVictoryKeys also ignores confirm
        // there, apart from saving.
        if (TowerGameCanvas.currentLevel != 15) {
            drawFrameCell(g, footerImage, 6, 2, 0, 320 - footerImage.getHeight() / 6, 36);
            drawFrameCell(g, footerImage, 6, 3, 0, 320, 36);
        }
        drawFrameCell(g, footerImage, 6, 1, 248, 320 - footerImage.getHeight() / 6 / 4 + 0, 40);
        // The counter advances only when this method is called, so the whole timeline stops while
        // the screen is not being drawn.
        victoryTicks++;
    }

    /**
     * Clears the two flags that the result and new-hero flows set.
     */
    public static void resetFlags() {
        pendingClose = false;
        textPending = false;
    }

    /**
     * Confirm advances to the next level and back goes to state 4. Both unlock the next level when
     * the finished one was the newest, and both save unless saveLocked is set.
     */
    public static void handleVictoryKeys() {
        if (TowerGameCanvas.isKeyPressed(65568) || TowerGameCanvas.isKeyPressed(131072)) {
            // On level 15 confirm skips everything in this block and only saves.
            if (TowerGameCanvas.currentLevel != 15) {
                pendingClose = true;
                GameData.guideActive = false;
                TowerGameCanvas.overlayMode = 0;
                // Only finishing the newest unlocked level unlocks another, up to 16. With 3
                // unlocked, finishing level 2 makes 4, while finishing level 0 leaves 3.
                if (GameData.unlockedLevels < 16) {
                    if (GameData.unlockedLevels - 1 == TowerGameCanvas.currentLevel) {
                        GameData.unlockedLevels++;
                    }
                }
                // Winning level 0 marks the game as activated. Without fullVersion it stops music
                // and opens purchase code -1 instead of moving on to level 1.
                if (TowerGameCanvas.currentLevel == 0) {
                    if (!GameData.activated) {
                        GameData.setActivated(true);
                        GameData.activated = true;
                    }
                    if (!GameData.fullVersion) {
                        GameData.stopMusic();
                        TowerGameCanvas.openPurchase(-1, true);
                    } else {
                        TowerGameCanvas.currentLevel++;
                        TowerGameCanvas.selectedLevel++;
                        TowerGameCanvas.changeState((byte) 7);
                    }
                } else {
                    TowerGameCanvas.currentLevel++;
                    TowerGameCanvas.selectedLevel++;
                    TowerGameCanvas.changeState((byte) 7);
                }
            }
            if (!GameData.saveLocked) {
                TowerGameCanvas.saveProgress();
            }
        } else if (TowerGameCanvas.isKeyPressed(262144)) {
            if (GameData.unlockedLevels < 16) {
                if (GameData.unlockedLevels - 1 == TowerGameCanvas.currentLevel) {
                    GameData.unlockedLevels++;
                }
            }
            if (!GameData.activated) {
                GameData.activated = true;
                GameData.setActivated(true);
            }
            pendingClose = true;
            GameData.guideActive = false;
            TowerGameCanvas.overlayMode = 0;
            if (GameData.volume != 0) {
                GameData.stopMusic();
            }
            GameData.playMusic((byte) 0);
            TowerGameCanvas.changeState((byte) 4);
            if (!GameData.saveLocked) {
                TowerGameCanvas.saveProgress();
            }
        }
        TowerGameCanvas.clearKeys();
    }

    /**
     * Defeat timeline driven by step = defeatTicks / 3, so each step lasts three frames. tiao
     * appears at step 4, zhan at step 6, the fail image slides in from step 8, and the bobbing
     * banner appears at step 10.
     */
    public static void drawDefeat(Graphics g) {
        drawTiledBackground(g);

        int step = defeatTicks / 3;
        int bannerY = 42;
        // The banner y alternates between 44 and 40 with step parity.
        if (step % 2 == 0) {
            bannerY += 2;
        } else {
            bannerY -= 2;
        }
        if (step >= 10) {
            int x = 132;
            int y = bannerY;
            g.setClip(x, y, bannerImage.getWidth(), bannerImage.getHeight());
            g.drawImage(bannerImage, x, y, 20);
        }
        if (step >= 4) {
            int x = 20;
            int y = 65;
            g.setClip(x, y, tiaoImage.getWidth(), tiaoImage.getHeight());
            g.drawImage(tiaoImage, x, y, 20);
        }
        if (step >= 6) {
            int x = 68;
            int y = 96;
            g.setClip(x, y, zhanImage.getWidth(), zhanImage.getHeight());
            g.drawImage(zhanImage, x, y, 20);

        }
        // Steps 8..13 slide the fail image with progress 0..5 of 6. Step 14 passes 7, and from
        // step 15 the image is drawn at x 26 with both positions equal.
        if (step >= 8 && step < 14) {
            TowerGameCanvas.drawSlidingImage(g, failImage, -120, 26, 227, 227, step - 8, 6, 0);
        } else if (step >= 14 && step < 15) {
            TowerGameCanvas.drawSlidingImage(g, failImage, -120, 26, 227, 227, 7, 6, 0);
        } else if (step >= 15) {
            TowerGameCanvas.drawSlidingImage(g, failImage, 26, 26, 227, 227, 6, 6, 0);
        }
        g.setClip(0, 0, 240, 320);
        g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                TRANS_NONE, 0, 320, 36);
        g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                TRANS_MIRROR, 240, 320, 40);
        // An unactivated level 0 uses footer cells 2 and 3. Every other case uses cells 4 and 5,
        // placed 4 pixels further left.
        if (!GameData.activated && TowerGameCanvas.currentLevel == 0) {
            drawFrameCell(g, footerImage, 6, 2, 0, 320 - footerImage.getHeight() / 6 + 0, 36);
            drawFrameCell(g, footerImage, 6, 3, 0, 320, 36);
        } else {
            drawFrameCell(g, footerImage, 6, 4, -4, 320 - footerImage.getHeight() / 6 + 0, 36);
            drawFrameCell(g, footerImage, 6, 5, -4, 320, 36);
        }
        drawFrameCell(g, footerImage, 6, 1, 248, 320 - footerImage.getHeight() / 6 / 4 + 0, 40);
        defeatTicks++;
    }

    /**
     * Confirm first resets the game. On an unactivated level 0 it then unlocks the next level,
     * activates the game and, without fullVersion, opens purchase code -1. Otherwise it changes to
     * state 7 to replay. Either way it saves unless saveLocked is set.
     */
    public static void handleDefeatKeys() {
        if (TowerGameCanvas.isKeyPressed(65568) || TowerGameCanvas.isKeyPressed(131072)) {
            TowerGameCanvas.resetGame();
            if (!GameData.activated && TowerGameCanvas.currentLevel == 0) {
                GameData.guideActive = false;
                TowerGameCanvas.overlayMode = 0;
                if (GameData.unlockedLevels < 16) {
                    if (GameData.unlockedLevels - 1 == TowerGameCanvas.currentLevel) {
                        GameData.unlockedLevels++;
                    }
                }

                GameData.setActivated(true);
                GameData.activated = true;
                if (!GameData.fullVersion) {
                    GameData.stopMusic();
                    TowerGameCanvas.openPurchase(-1, true);
                }
            } else {
                if (!GameData.activated && TowerGameCanvas.currentLevel == 0) {
                    GameData.setActivated(false);
                }
                GameData.guideActive = false;
                TowerGameCanvas.overlayMode = 0;
                TowerGameCanvas.changeState((byte) 7);
            }
            if (!GameData.saveLocked) {
                TowerGameCanvas.saveProgress();
            }
        } else if (TowerGameCanvas.isKeyPressed(262144)) {
            // Back calls setActivated(false) on an unactivated level 0, then leaves to state 4
            // with track 0 and saves unless saveLocked is set.
            if (!GameData.activated && TowerGameCanvas.currentLevel == 0) {
                GameData.setActivated(false);
            }
            pendingClose = true;
            GameData.guideActive = false;
            TowerGameCanvas.overlayMode = 0;
            if (GameData.volume != 0) {
                GameData.stopMusic();
            }
            GameData.playMusic((byte) 0);
            TowerGameCanvas.changeState((byte) 4);
            if (!GameData.saveLocked) {
                TowerGameCanvas.saveProgress();
            }
        }
        TowerGameCanvas.clearKeys();
    }

    /**
     * Static revive prompt drawn over the tiled background: title and subtitle near the top, a
     * wrapped message, the bottom corners and footer cells 0 and 1.
     */
    public static void drawRevive(Graphics g) {
        drawTiledBackground(g);

        g.setClip((240 - titleImage.getWidth()) / 2, 160 - titleImage.getHeight() / 2 - 50, titleImage.getWidth(), titleImage.getHeight());
        g.drawImage(titleImage, (240 - titleImage.getWidth()) / 2, 160 - titleImage.getHeight() / 2 - 50, 20);
        g.setClip((240 - titleImage.getWidth()) / 2, 106 - subtitleImage.getHeight() / 2 - 50, subtitleImage.getWidth(), subtitleImage.getHeight());
        g.drawImage(subtitleImage, (240 - titleImage.getWidth()) / 2, 106 - subtitleImage.getHeight() / 2 - 50, 20);

        // TextUtil.wrapText wraps the message to 170 pixels. Each returned line is drawn from x
        // 35, starting at y 165 and stepping down by TextUtil.lineHeight.
        String[] helpMessages = TextUtil.wrapText("$\u770b\u6210\u8d25\uff0c\u4eba\u751f\u8c6a\u8fc8\uff01$\u4e3b\u57ce\u9632\u5fa1\u503c\u53d820(\u5f53\u5173\u6709\u6548)$\u8d60\u9001500\u5143\u5b9d\uff08\u5f53\u5173\u6709\u6548\uff09\u7ee7\u7eed\u6e38\u620f\u3002", 170);
        for (int k = 0; k < helpMessages.length; k++) {
            Renderer.drawText(g, helpMessages[k], 35, 240 + k * TextUtil.lineHeight - 25 - 50, 20, textColor);
        }

        g.setClip(0, 0, 240, 320);
        g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                TRANS_NONE, 0, 320, 36);
        g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                TRANS_MIRROR, 240, 320, 40);
        drawFrameCell(g, footerImage, 6, 0, -8, 320 - footerImage.getHeight() / 6 / 4 + 0, 36);
        drawFrameCell(g, footerImage, 6, 1, 248, 320 - footerImage.getHeight() / 6 / 4 + 0, 40);
    }

    /**
     * Confirm stops the music and opens purchase code -2. Back only sets overlayMode to 2 and
     * leaves the music alone.
     */
    public static void handleReviveKeys() {
        if (TowerGameCanvas.isKeyPressed(65568) || TowerGameCanvas.isKeyPressed(131072)) {
            GameData.stopMusic();
            TowerGameCanvas.openPurchase(-2, true);
        } else if (TowerGameCanvas.isKeyPressed(262144)) {
            TowerGameCanvas.overlayMode = 2;
        }
        TowerGameCanvas.clearKeys();
    }

    /**
     * Frame plus the new-hero card. prepareNewHero must have run first, because drawNewHeroInfo
     * paints newHeroSprite.
     */
    public static void drawNewHero(Graphics g) {
        drawFrame(g);
        drawNewHeroInfo(g);
    }

    /**
     * Only mask 131072 leaves this screen, and only then are keys cleared; other keys stay
     * pending.
     */
    public static void handleNewHeroKeys() {
        if (TowerGameCanvas.isKeyPressed(131072)) {
            // The sprite reference is dropped when leaving. Drawing this screen again before
            // another prepareNewHero throws on the null sprite.
            newHeroSprite = null;
            if (!GameData.isMusicPlaying()) {
                GameData.playMusic(GameData.battleMusic);
            }
            TowerGameCanvas.setScreen(10);
            TowerGameCanvas.clearKeys();
        }
    }

    /**
     * Chooses which hero to present from unlockedLevels + 1, or stage 5 when needAdjust is set,
     * capping the stage at 5. Stages 2, 3 and 4 each unlock their hero. Every other stage falls to
     * the default, which unlocks hero 5. For example, with 2 levels unlocked the stage is 3, which
     * uses prototype 11 + animationSet, unlocks hero 3 and shows name row 1.
     */
    public static void prepareNewHero(boolean needAdjust) {
        int stage = 0;
        if (!needAdjust) {
            stage = GameData.unlockedLevels + 1;
        } else {
            stage = 5;
        }

        if (stage >= 5) {
            stage = 5;
        }

        switch (stage) {
            case 2:
                // Stages 2 to 4 use prototype base 6, 9 or 12, plus animationSet, plus 2. The
                // default uses base 15 plus animationSet with no +2, the same prototype
                // loadHotHeroSprite uses.
                newHeroSprite = Sprite.createSprite(GameData.heroPrototypes[6 + GameData.animationSet + 2]);
                skillDescription = "S\u1eed d\u1ee5ng ph\u00e9p thu\u1eadt \u0111\u1ec3 t\u1ea5n c\u00f4ng k\u1ebb th\u00f9, k\u1ebb th\u00f9 b\u1ecb \u0111\u00e1nh tr\u00fang b\u1edfi hi\u1ec7u \u1ee9ng l\u00e0m ch\u1eadm.";
                GameData.heroUnlocked[2] = true;
                newHeroIndex = 0;
                break;
            case 3:
                newHeroSprite = Sprite.createSprite(GameData.heroPrototypes[9 + GameData.animationSet + 2]);
                skillDescription = "Xuy\u00ean c\u00f3 hi\u1ec7u l\u1ef1c t\u1ea5n c\u00f4ng, v\u00e0 t\u1ea5n c\u00f4ng t\u1ea5t c\u1ea3 k\u1ebb th\u00f9 trong v\u00f2ng hai l\u01b0\u1edbi \u0111i\u1ec7n tr\u00ean m\u1ed9t \u0111\u01b0\u1eddng th\u1eb3ng.";
                GameData.heroUnlocked[3] = true;
                newHeroIndex = 1;
                break;
            case 4:
                newHeroSprite = Sprite.createSprite(GameData.heroPrototypes[12 + GameData.animationSet + 2]);
                skillDescription = "Nh\u1eefng vi\u00ean \u0111\u00e1 kh\u1ed5ng l\u1ed3 \u0111\u1ec3 \u0111\u1eadp k\u1ebb th\u00f9, k\u1ebft qu\u1ea3 trong c\u00e1c nh\u00f3m b\u1ecb t\u1ed5n th\u01b0\u01a1ng.";
                GameData.heroUnlocked[4] = true;
                newHeroIndex = 2;
                break;
            default:
                newHeroSprite = Sprite.createSprite(GameData.heroPrototypes[15 + GameData.animationSet]);
                skillDescription = "C\u00f3 m\u1ed9t lo\u1ea1t c\u00e1c cu\u1ed9c t\u1ea5n c\u00f4ng, v\u00e0 l\u00e0m t\u1ed5n th\u01b0\u01a1ng t\u1ea5t c\u1ea3 c\u00e1c k\u1ebb th\u00f9 trong ng\u1ecdn l\u1eeda.";
                GameData.heroUnlocked[5] = true;
                newHeroIndex = 3;
                break;
        }
        // Signals that hero text is waiting. drawGiftGuide and resetFlags clear it.
        textPending = true;
    }

    /**
     * Lays out the hero card: the congrats image at y 18, one of four name rows at y 48, the bk
     * card and the sprite standing on y 148, and the skill text wrapped at 176 pixels from (32,
     * 188). Finally it draws footer cell 0.
     */
    private static void drawNewHeroInfo(Graphics g) {
        g.setClip(120 - congratsImage.getWidth() / 2, 18, congratsImage.getWidth(), congratsImage.getHeight());
        g.drawImage(congratsImage, 120 - congratsImage.getWidth() / 2, 18, 20);
        g.setClip(120 - newHeroNameImage.getWidth() / 2, 48, newHeroNameImage.getWidth(), newHeroNameImage.getHeight() / 4);
        // newHeroNameImage holds four rows of equal height, and newHeroIndex (0..3) picks which
        // one shows in the clip box.
        g.drawImage(newHeroNameImage, 120 - newHeroNameImage.getWidth() / 2, 48 - newHeroIndex * newHeroNameImage.getHeight() / 4, 20);
        g.setClip(120 - bkImage.getWidth() / 2, 148 - bkImage.getHeight() + 10, bkImage.getWidth(), bkImage.getHeight());
        g.drawImage(bkImage, 120 - bkImage.getWidth() / 2, 148 - bkImage.getHeight() + 10, 20);
        newHeroSprite.setX(120 + Camera.getCameraX());
        newHeroSprite.setY(148 + Camera.getCameraY());
        newHeroSprite.paint(g);
        g.setClip(0, 0, 240, 320);
        TowerGameCanvas.drawWrappedText(g, 32, 188, skillDescription.toCharArray(), 0, 3, 176, 0xffffff, 20);

        drawFrameCell(g, footerImage, 6, 0, -8, 320 - footerImage.getHeight() / 6 / 4 + 0, 36);
    }

    /**
     * Level select: frame, then the list, then the not-open banner if it is still counting down.
     */
    public static void drawLevelSelect(Graphics g) {
        drawFrame(g);
        drawLevelList(g);
        drawLockedNotice(g);
    }

    /**
     * Draws the current page of four levels: an emblem whose frame is chosen by page, a hero sheet
     * cell for the page, page-turn sprigs, a top ribbon, four rows with card, pips, record and
     * selector, then a bottom ribbon.
     */
    private static void drawLevelList(Graphics g) {
        // wobbleDir flips at phase 0, so once per eight frames. The same phase also picks the
        // sprig animation frame.
        int wobblePhase = wobbleTick % 8;
        if (wobblePhase == 0) {
            wobbleDir = -wobbleDir;
        }

        // four levels per page
        int page = levelCursor / 4;
        headerHeight = cornerImage.getHeight();
        // The page is levelCursor / 4, so levels 0..15 span pages 0..3. The emblem uses frame 2 +
        // page of its nine frames.
        drawSwayingFrame(g, emblemImage, 9, 2 + page, (240 - emblemImage.getWidth()) / 2, (headerHeight - emblemImage.getHeight() / 9) / 2, 20);

        int sheetY = (headerHeight - emblemImage.getHeight() / 9) / 2 + emblemImage.getHeight() / 9 + 2;
        // heroSheet is four cells wide, one per page. The locked sheet is used when unlockedLevels
        // does not reach past the page's first level, for example page 2 with 8 or fewer unlocked.
        int sheetWidth = heroSheet.getWidth() / 4;
        int sheetHeight = heroSheet.getHeight();
        int sheetX = (240 - sheetWidth) / 2;
        g.setClip(sheetX, sheetY, sheetWidth, sheetHeight);
        if (GameData.unlockedLevels > page * 4) {
            g.drawImage(heroSheet, sheetX - page * sheetWidth, sheetY, 20);
        } else {
            g.drawImage(heroSheetLocked, sheetX - page * sheetWidth, sheetY, 20);
        }

        int sprigWidth = sprigStrip.getWidth() / 4;
        int sprigHeight = sprigStrip.getHeight();
        // The left sprig appears only from page 1 on, and the right one only before page 3, so
        // they show which directions have more pages.
        if (levelCursor >= 4) {
            int sprigX = (sheetX - sprigWidth) * 2 / 3 - wobbleDir;
            int sprigY = sheetY + (sheetHeight - sprigHeight) / 2;
            g.setClip(sprigX - 0, sprigY, sprigWidth, sprigHeight);
            // The sprig strip has four cells. Dividing the 0..7 phase by 2 shows each cell for two
            // frames.
            g.drawRegion(sprigStrip, (wobblePhase / 2) * sprigWidth, 0, sprigWidth, sprigHeight, TRANS_NONE, sprigX - 0, sprigY, 20);
        }

        if (levelCursor < 12) {
            int sprigX = sheetX + sheetWidth + (sheetX - sprigWidth) / 3 + wobbleDir;
            int sprigY = sheetY + (sheetHeight - sprigHeight) / 2;
            g.setClip(sprigX + 0, sprigY, sprigWidth, sprigHeight);
            g.drawRegion(sprigStrip, (wobblePhase / 2) * sprigWidth, 0, sprigWidth, sprigHeight, TRANS_MIRROR, sprigX + 0, sprigY, 20);
        }

        // The top ribbon is one half-image mirrored about x 120, so the image holds only the left
        // half.
        int ribbonY = sheetY + (sheetHeight + 2);
        int ribbonWidth = ribbonImage.getWidth();
        int ribbonHeight = ribbonImage.getHeight();
        int ribbonX = 120 - ribbonWidth;
        g.setClip(ribbonX, ribbonY, ribbonWidth, ribbonHeight);
        g.drawRegion(ribbonImage, 0, 0, ribbonWidth, ribbonHeight, TRANS_NONE, ribbonX, ribbonY, 20);
        g.setClip(ribbonX + ribbonWidth, ribbonY, ribbonWidth, ribbonHeight);
        g.drawRegion(ribbonImage, 0, 0, ribbonWidth, ribbonHeight, TRANS_MIRROR, ribbonX + ribbonWidth, ribbonY, 20);
        int rowY = ribbonY + ribbonHeight;
        int cardWidth = levelCardsUnlocked[0].getWidth() / 4;
        int cardHeight = levelCardsUnlocked[0].getHeight();

        // Each row is built from a half-width frame mirrored about x 120, with a mirrored
        // highlight under the selected row. Rows are stacked rowFrame height apart.
        for (int row = 0; row < 4; row++) {
            g.setClip(120 - rowFrame.getWidth(), rowY, rowFrame.getWidth(), rowFrame.getHeight());
            g.drawRegion(rowFrame, 0, 0, rowFrame.getWidth(), rowFrame.getHeight(), TRANS_NONE, 120 - rowFrame.getWidth(), rowY, 20);
            g.setClip(120, rowY, rowFrame.getWidth(), rowFrame.getHeight());
            g.drawRegion(rowFrame, 0, 0, rowFrame.getWidth(), rowFrame.getHeight(), TRANS_MIRROR, 120, rowY, 20);
            if (levelCursor % 4 == row) {
                g.setClip(120 - selectImage.getWidth(), rowY, selectImage.getWidth(), selectImage.getHeight());
                g.drawRegion(selectImage, 0, 0, selectImage.getWidth(), selectImage.getHeight(), TRANS_NONE, 120 - selectImage.getWidth(), rowY, 20);
                g.setClip(120, rowY, selectImage.getWidth(), selectImage.getHeight());
                g.drawRegion(selectImage, 0, 0, selectImage.getWidth(), selectImage.getHeight(), TRANS_MIRROR, 120, rowY, 20);
            }
            int cardX = 120 - selectImage.getWidth() + 6;
            // firstLevel is the page's first level, so row r stands for level firstLevel + r. For
            // example, levelCursor 6 gives firstLevel 4, and row 3 is level 7.
            int firstLevel = levelCursor / 4 * 4;
            if (firstLevel + row < GameData.unlockedLevels) {
                g.setClip(cardX, rowY + (rowFrame.getHeight() - cardHeight) / 2, cardWidth, cardHeight);
                // The card image for the page holds four cells, and the row number picks the cell.
                // Locked levels use the matching cell from levelCardsLocked.
                g.drawImage(levelCardsUnlocked[page], cardX - row * cardWidth, rowY + (rowFrame.getHeight() - cardHeight) / 2, 20);
                int starX = cardX + (cardWidth + 6);
                // pipImage holds two half-width cells. Earned stars show the left cell and
                // unearned ones show the right cell, for three pips per row.
                for (int star = 0; star < 3; star++) {
                    g.setClip(starX, rowY + (rowFrame.getHeight() - pipImage.getHeight()) / 2, pipImage.getWidth() / 2, pipImage.getHeight());
                    if (star < GameData.levelStars[firstLevel + row]) {
                        g.drawImage(pipImage, starX, rowY + (rowFrame.getHeight() - pipImage.getHeight()) / 2, 20);
                    } else {
                        g.drawImage(pipImage, starX - pipImage.getWidth() / 2, rowY + (rowFrame.getHeight() - pipImage.getHeight()) / 2, 20);
                    }
                    starX += pipImage.getWidth() / 2;
                }

                starX += 6;
                // Draws the level's stored record to the right of the pips. Only the card strip
                // differs between this branch and the locked one.
                TowerGameCanvas.drawNumber(g, starX, rowY + (rowFrame.getHeight() - GameData.digitImages[2].getHeight()) / 2, 5, GameData.levelRecords[firstLevel + row], 2);
            } else {
                g.setClip(cardX, rowY + (rowFrame.getHeight() - cardHeight) / 2, cardWidth, cardHeight);
                g.drawImage(levelCardsLocked[page], cardX - row * cardWidth, rowY + (rowFrame.getHeight() - cardHeight) / 2, 20);
                int starX = cardX + (cardWidth + 6);
                for (int star = 0; star < 3; star++) {
                    g.setClip(starX, rowY + (rowFrame.getHeight() - pipImage.getHeight()) / 2, pipImage.getWidth() / 2, pipImage.getHeight());
                    if (star < GameData.levelStars[firstLevel + row]) {
                        g.drawImage(pipImage, starX, rowY + (rowFrame.getHeight() - pipImage.getHeight()) / 2, 20);
                    } else {
                        g.drawImage(pipImage, starX - pipImage.getWidth() / 2, rowY + (rowFrame.getHeight() - pipImage.getHeight()) / 2, 20);
                    }
                    starX += pipImage.getWidth() / 2;
                }

                starX += 6;
                TowerGameCanvas.drawNumber(g, starX, rowY + (rowFrame.getHeight() - GameData.digitImages[2].getHeight()) / 2, 5, GameData.levelRecords[firstLevel + row], 2);
            }
            // The selector arrow sits half over the right end of the row frame and bobs with
            // wobbleDir.
            if (levelCursor % 4 == row) {
                int arrowX = 120 + rowFrame.getWidth() - selectorImage.getWidth() / 2;
                int arrowY = rowY + (rowFrame.getHeight() - selectorImage.getHeight()) / 2;
                g.setClip(arrowX, arrowY + wobbleDir, selectorImage.getWidth(), selectorImage.getHeight());
                g.drawImage(selectorImage, arrowX, arrowY + wobbleDir, 20);
            }
            rowY += rowFrame.getHeight();
        }
        // The bottom ribbon reuses the top image, flipped vertically on the left and rotated 180
        // degrees on the right.
        int bottomY = rowY;
        g.setClip(ribbonX, bottomY, ribbonWidth, ribbonHeight);
        g.drawRegion(ribbonImage, 0, 0, ribbonWidth, ribbonHeight, TRANS_MIRROR_ROT180, ribbonX, bottomY, 20);
        g.setClip(ribbonX + ribbonWidth, bottomY, ribbonWidth, ribbonHeight);
        g.drawRegion(ribbonImage, 0, 0, ribbonWidth, ribbonHeight, TRANS_ROT180, ribbonX + ribbonWidth, bottomY, 20);

        drawFrameCell(g, footerImage, 6, 0, -8, 320 - footerImage.getHeight() / 6 / 4 + 0, 36);
        drawFrameCell(g, footerImage, 6, 1, 248, 320 - footerImage.getHeight() / 6 / 4 + 0, 40);
        // wobbleTick wraps at 8, matching the 0..7 phase computed at the start of this method.
        wobbleTick++;
        if (wobbleTick == 8) {
            wobbleTick = 0;
        }

    }

    /**
     * Moves the level cursor by page or within a page, enters unlocked levels and returns to state
     * 4 on back. Keys are cleared at the end of every call.
     */
    public static void handleLevelSelectKeys() {
        if (TowerGameCanvas.isKeyPressed(4112)) {
            // Mask 4112 goes back a page when not on page 0 and 8256 goes forward one when not on
            // page 3, keeping the row. For example, 5 becomes 1, while 13 stays 13 on 8256.
            if (levelCursor / 4 * 4 > 0) {
                levelCursor -= 4;
            }
        } else if (TowerGameCanvas.isKeyPressed(8256)) {
            if (levelCursor / 4 * 4 < 12) {
                levelCursor += 4;
            }
        } else if (TowerGameCanvas.isKeyPressed(16388)) {
            // Within a page, 16388 wraps from the first row to the last: at 4, 4 > 3, so the
            // cursor becomes 7. From any other row it steps back one.
            if (levelCursor / 4 * 4 > levelCursor - 1) {
                levelCursor += 3;
            } else {
                levelCursor--;
            }
        } else if (TowerGameCanvas.isKeyPressed(33024)) {
            // 33024 wraps from the last row to the first: at 7, 8 <= 8, so the cursor becomes 4.
            // Otherwise it steps forward one.
            if (levelCursor / 4 * 4 + 4 <= levelCursor + 1) {
                levelCursor -= 3;
            } else {
                levelCursor++;
            }
        } else if (TowerGameCanvas.isKeyPressed(65568) || TowerGameCanvas.isKeyPressed(131072)) {
            // Only indexes below unlockedLevels can be entered. Without fullVersion, level 1 opens
            // purchase code -1 instead of starting.
            if (levelCursor < GameData.unlockedLevels) {
                if (!GameData.fullVersion && levelCursor == 1) {
                    GameData.stopMusic();
                    TowerGameCanvas.openPurchase(-1, true);
                } else {
                    TowerGameCanvas.currentLevel = (byte) levelCursor;
                    TowerGameCanvas.selectedLevel = (byte) levelCursor;
                    TowerGameCanvas.changeState((byte) 7);
                }
            } else {
                // A locked level is not entered. Instead it starts the 20-frame not-open banner.
                showLockedNotice();
            }
        } else if (TowerGameCanvas.isKeyPressed(262144)) {
            if (GameData.volume != 0) {
                GameData.stopMusic();
            }
            GameData.playMusic((byte) 0);
            TowerGameCanvas.changeState((byte) 4);
        }
        TowerGameCanvas.clearKeys();
    }

    /**
     * Sets the banner to show for the next 21 drawn frames; pressing again restarts the count.
     */
    private static void showLockedNotice() {
        lockedNoticeTicks = 20;
        lockedNoticeShown = true;
    }

    /**
     * Draws first, then counts down, hiding the banner once the count goes below 0. Starting from
     * 20 it is drawn at counts 20 through 0, which is 21 frames.
     */
    private static void drawLockedNotice(Graphics g) {
        if (lockedNoticeShown) {
            g.setClip(120 - notOpenBanner.getWidth() / 2, 60, notOpenBanner.getWidth(), notOpenBanner.getHeight());
            g.drawImage(notOpenBanner, 120 - notOpenBanner.getWidth() / 2, 60, 20);
            lockedNoticeTicks--;
            if (lockedNoticeTicks < 0) {
                lockedNoticeShown = false;
            }
        }
    }

    /**
     * Builds the intro panel below the HUD from five pieces placed relative to each other, with a
     * two-row key prompt centred in the space between the panel and the bottom of the screen.
     */
    private static void drawGuideIntro(Graphics g) {
        int top = GameData.hudPanel.getHeight();
        int centerX = 4 + guideEdge.getWidth();
        int centerY = top + guideTop.getHeight();
        g.setClip(centerX, centerY, guideCenter.getWidth(), guideCenter.getHeight());
        g.drawImage(guideCenter, centerX, centerY, 20);
        int leftY = top + guideEdge.getHeight();
        g.setClip(2, leftY, guideLeft.getWidth(), guideLeft.getHeight());
        g.drawImage(guideLeft, 2, leftY, 20);
        int rightX = 2 + guideLeft.getWidth() + 2;
        int rightY = top + guideEdge.getHeight();
        g.setClip(rightX, rightY, guideRight.getWidth(), guideRight.getHeight());
        g.drawImage(guideRight, rightX, rightY, 20);
        int edgeY = top;
        g.setClip(4, edgeY, guideEdge.getWidth(), guideEdge.getHeight());
        g.drawImage(guideEdge, 4, edgeY, 20);
        int edgeX = centerX + guideCenter.getWidth();
        g.setClip(edgeX, edgeY, guideEdge.getWidth(), guideEdge.getHeight());
        g.drawImage(guideEdge, edgeX, edgeY, 20);
        int topX = centerX + guideCenter.getWidth() / 2;
        g.setClip(topX, top, guideTop.getWidth(), guideTop.getHeight());
        g.drawImage(guideTop, topX, top, 20);
        // keyPrompt has two rows of equal height. The blink shows the top row while pulseSign is
        // positive and the bottom row otherwise.
        int promptHeight = keyPrompt.getHeight() / 2;
        int promptX = 120 - keyPrompt.getWidth() / 2;
        // promptY is the panel bottom plus half the space left below it, minus one prompt row, so
        // the prompt sits just above the middle of that space.
        int promptY = rightY + guideRight.getHeight() + ((320 - rightY - guideRight.getHeight()) / 2 - promptHeight);
        g.setClip(promptX, promptY, keyPrompt.getWidth(), promptHeight);
        // pulseTick is never reset here, so the sign flips once every four frames until a key
        // press sets the tick back to 0.
        if (pulseTick % 4 == 0) {
            pulseSign = -pulseSign;
        }
        if (pulseSign > 0) {
            g.drawImage(keyPrompt, promptX, promptY, 20);
        } else {
            g.drawImage(keyPrompt, promptX, promptY - promptHeight, 20);
        }
        pulseTick++;
    }

    /**
     * Key mask 1 leaves the intro for build step 0. Keys are cleared only when that key was
     * pressed.
     */
    private static void handleGuideIntroKeys() {
        if (TowerGameCanvas.isKeyPressed(1)) {
            pulseTick = 0;
            showGuide(0);
            TowerGameCanvas.clearKeys();
        }
    }

    /**
     * Replaces the build instructions with s for 20 frames, counted by drawBuildGuide.
     */
    private static void showStatus(String s) {
        showMsg = true;
        msgTicks = 0;
        statusMessage = s;
    }

    /**
     * Draws build-step instructions, or the status message when one is showing, plus a pointer at
     * map cell (3, 5), which starts at pixel (96, 160).
     */
    private static void drawBuildGuide(Graphics g) {
        drawGuideHeader(g);
        if (!showMsg) {
            // Each line is centred by the length of a reference sentence times charWidth, then
            // drawn in fragments, each placed after the previous one's length. This assumes
            // fixed-width text. For example, a 40-character sentence at a width of 6 starts at x
            // 0.
            int x = 120 - "Xin vui l\u00f2ng b\u1ea5m ph\u00edm 5 t\u1ea1i v\u1ecb tr\u00ed quy \u0111\u1ecbnh".length() * TextUtil.charWidth / 2;

            Renderer.drawText(g, "Xin vui l\u00f2ng x\u00e1c \u0111\u1ecbnh v\u1ecb tr\u00ed", x, 77 + textOffsetY, 20, textColor);
            Renderer.drawText(g, "B\u1ea5m 5", x + "Xin vui l\u00f2ng x\u00e1c \u0111\u1ecbnh v\u1ecb tr\u00ed".length() * TextUtil.charWidth, 77 + textOffsetY, 20, highlightColor);

            x = 120 - "X\u00e2y d\u1ef1ng thanh ki\u1ebfm".length() * TextUtil.charWidth / 2;
            Renderer.drawText(g, "X\u00e2y d\u1ef1ng", x, 77 + textOffsetY + TextUtil.lineHeight, 20, textColor);
            Renderer.drawText(g, "G\u01b0\u01a1m", x + "X\u00e2y d\u1ef1ng".length() * TextUtil.charWidth, 77 + TextUtil.lineHeight + textOffsetY, 20, highlightColor);
        } else {
            Renderer.drawText(g, statusMessage, 120, 85 + textOffsetY, 17, 0xffffff);
        }
        // The pointer is rotated 180 degrees and anchored bottom-right at (116, 180) + sway. The
        // Camera offset is subtracted so the pointer stays on the map cell as the view scrolls.
        g.setClip(96 - pointerImage.getWidth() + 20 + swayOffset - Camera.getCameraX(), 160 - pointerImage.getHeight() + 20 + swayOffset - Camera.getCameraY(), pointerImage.getWidth(),
                pointerImage.getHeight());
        g.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), TRANS_ROT180, 116 + swayOffset - Camera.getCameraX(), 180 + swayOffset - Camera.getCameraY(), 40);
        // The pointer jitters on frames where frameCounter is a multiple of 5. This same
        // swayOffset is flipped by every other guide step that draws.
        if (TowerGameCanvas.frameCounter % 5 == 0) {
            swayOffset = -swayOffset;
        }
        msgTicks++;
        // The test is for exactly 20, so the message hides on the 20th frame after showStatus
        // reset the count to 0.
        if (20 == msgTicks) {
            showMsg = false;
        }
    }

    /**
     * Step 0 input. With the build menu closed, the cursor moves and confirm opens the menu only
     * on cell (3, 5). With the menu open, selection 0 moves on to step 3 and turns the guide flag
     * off; any other selection shows a status hint.
     */
    private static void handleBuildGuideKeys() {
        if (!TowerGameCanvas.menuOpen) {
            if (!TowerGameCanvas.inputLocked) {
                TowerGameCanvas.moveCursor();
                TowerGameCanvas.updateCursor();
                if (TowerGameCanvas.isKeyPressed(65568)) {
                    // The cursor is in pixels and cells are 32 wide, so x 96..127 with y 160..191
                    // is cell (3, 5).
                    if (TowerGameCanvas.cursorX / 32 == 3 && TowerGameCanvas.cursorY / 32 == 5) {
                        TowerGameCanvas.openBuildMenu();
                    } else {
                        showStatus("Ho\u1ea1t \u0111\u1ed9ng trong c\u00e1c khu v\u1ef1c \u0111\u01b0\u1ee3c");
                    }
                }
            }
        } else if (!TowerGameCanvas.inputLocked) {
            // When the upgrade menu is open it is closed and applyUpgrade runs at once, without
            // waiting for a key.
            if (TowerGameCanvas.upgradeMenuOpen) {
                TowerGameCanvas.closeUpgradeMenu();
                TowerGameCanvas.applyUpgrade();
            } else if (TowerGameCanvas.isKeyPressed(16388) || TowerGameCanvas.isKeyPressed(4112) || TowerGameCanvas.isKeyPressed(8256) || TowerGameCanvas.isKeyPressed(33024)) {
                TowerGameCanvas.handleMenuKeys();

            } else if (TowerGameCanvas.isKeyPressed(65568) || TowerGameCanvas.isKeyPressed(131072)) {
                if (TowerGameCanvas.menuSelection == 0) {
                    showGuide(3);
                    GameData.guideActive = false;
                    TowerGameCanvas.handleMenuKeys();
                } else {
                    showStatus("X\u00e2y d\u1ef1ng c\u00e1nh tay \u0111\u01b0\u1ee3c!");
                }
            }
        }

        TowerGameCanvas.endInput();
    }

    /**
     * Replaces the upgrade instructions with s for 20 frames, counted by drawUpgradeGuide.
     */
    private static void showUpgradeStatus(String s) {
        showUpgradeMsg = true;
        upgradeMsgTicks = 0;
        upgradeMessage = s;
    }

    /**
     * Step 1 text and pointer. It is laid out like the build step, but the pointer's clip box and
     * anchor point both sit 10 pixels closer to the cell origin (106, 170).
     */
    private static void drawUpgradeGuide(Graphics g) {
        drawGuideHeader(g);
        if (!showUpgradeMsg) {
            int x = 120 - "Ch\u1ecdn Daobing b\u1ea5m 5 n\u00e2ng c\u1ea5p".length() * TextUtil.charWidth / 2;
            Renderer.drawText(g, "Ch\u1ecdn thanh ki\u1ebfm", x, 77 + textOffsetY, 20, textColor);
            x += "Ch\u1ecdn thanh ki\u1ebfm".length() * TextUtil.charWidth;
            Renderer.drawText(g, "B\u1ea5m 5", x, 77 + textOffsetY, 20, highlightColor);
            Renderer.drawText(g, "N\u00e2ng c\u1ea5p", x + "B\u1ea5m 5".length() * TextUtil.charWidth, 77 + textOffsetY, 20, textColor);

            x = 120 - "C\u00f3 th\u1ec3 t\u0103ng s\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng".length() * TextUtil.charWidth / 2;
            Renderer.drawText(g, "C\u00f3 th\u1ec3 c\u1ea3i thi\u1ec7n", x, 77 + TextUtil.lineHeight + textOffsetY, 20, textColor);
            Renderer.drawText(g, "T\u1ea5n c\u00f4ng l\u1ef1c l\u01b0\u1ee3ng", x + "C\u00f3 th\u1ec3 c\u1ea3i thi\u1ec7n".length() * TextUtil.charWidth, 77 + TextUtil.lineHeight + textOffsetY, 20, highlightColor);

        } else {
            Renderer.drawText(g, upgradeMessage, 120, 85 + textOffsetY, 17, textColor);
        }
        g.setClip((96 - pointerImage.getWidth() + 10) + swayOffset - Camera.getCameraX(), (160 - pointerImage.getHeight() + 10) + swayOffset - Camera.getCameraY(), pointerImage.getWidth(), pointerImage.getHeight());
        g.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), TRANS_ROT180, 106 + swayOffset - Camera.getCameraX(), 170 + swayOffset - Camera.getCameraY(), 40);

        if (TowerGameCanvas.frameCounter % 5 == 0) {
            swayOffset = -swayOffset;
        }
        upgradeMsgTicks++;
        if (20 == upgradeMsgTicks) {
            showUpgradeMsg = false;
        }
    }

    /**
     * Step 1 input. It opens the build menu on cell (3, 5). With the upgrade menu open, direction
     * keys or back close it and apply. Confirm closes it, and at selection 0 applies and moves on
     * to step 2; any other selection shows the status hint. When the menu is open but the upgrade
     * menu is not, keys go to handleMenuKeys.
     */
    private static void handleUpgradeGuideKeys() {
        TowerGameCanvas.beginInput();
        if (!TowerGameCanvas.menuOpen) {
            if (!TowerGameCanvas.inputLocked) {
                TowerGameCanvas.moveCursor();
                TowerGameCanvas.updateCursor();
                if (TowerGameCanvas.isKeyPressed(65568)) {
                    if (TowerGameCanvas.cursorX / 32 == 3 && TowerGameCanvas.cursorY / 32 == 5) {
                        TowerGameCanvas.openBuildMenu();
                    } else {
                        showUpgradeStatus("Ho\u1ea1t \u0111\u1ed9ng trong c\u00e1c khu v\u1ef1c \u0111\u01b0\u1ee3c");
                    }
                }
            }
        } else if (!TowerGameCanvas.inputLocked) {
            if (TowerGameCanvas.upgradeMenuOpen) {
                if (TowerGameCanvas.isKeyPressed(16388) || TowerGameCanvas.isKeyPressed(4112) || TowerGameCanvas.isKeyPressed(8256) || TowerGameCanvas.isKeyPressed(33024) || TowerGameCanvas.isKeyPressed(262144)) {
                    TowerGameCanvas.closeUpgradeMenu();
                    TowerGameCanvas.applyUpgrade();
                } else if (TowerGameCanvas.isKeyPressed(65568) || TowerGameCanvas.isKeyPressed(131072)) {
                    TowerGameCanvas.closeUpgradeMenu();
                    if (TowerGameCanvas.menuSelection == 0) {
                        TowerGameCanvas.applyUpgrade();
                        showGuide(2);
                    } else {
                        showUpgradeStatus("Vui l\u00f2ng n\u00e2ng c\u1ea5p l\u00ean thanh ki\u1ebfm");
                    }

                }
            } else {
                TowerGameCanvas.handleMenuKeys();
            }
        }
        TowerGameCanvas.endInput();
    }

    /**
     * Step 2 text, plus a mirrored pointer placed past the HUD panel and its first two slots, near
     * the top of the screen.
     */
    private static void drawPauseGuide(Graphics g) {
        drawGuideHeader(g);
        int x = 120 - "Hi\u1ec7n nay l\u00e0 \u0111\u00ecnh ch\u1ec9 c\u00e1c ph\u00edm #".length() * TextUtil.charWidth / 2;
        Renderer.drawText(g, "Hi\u1ec7n \u0111ang", x, 77 + textOffsetY, 20, textColor);
        x += "Hi\u1ec7n \u0111ang".length() * TextUtil.charWidth;
        Renderer.drawText(g, "T\u1ea1m d\u1eebng", x, 77 + textOffsetY, 20, highlightColor);
        x += "T\u1ea1m d\u1eebng".length() * TextUtil.charWidth;
        Renderer.drawText(g, "Nh\u00e0 n\u01b0\u1edbc,", x, 77 + textOffsetY, 20, textColor);
        Renderer.drawText(g, "#\u952e", x + "Nh\u00e0 n\u01b0\u1edbc,".length() * TextUtil.charWidth, 77 + textOffsetY, 20, highlightColor);

        x = 120 - "C\u00f3 th\u1ec3 chuy\u1ec3n \u0111\u1ed5i t\u1ea1m d\u1eebng ho\u1eb7c ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i".length() * TextUtil.charWidth / 2;
        Renderer.drawText(g, "C\u00f3 th\u1ec3 chuy\u1ec3n \u0111\u1ed5i", x, 77 + TextUtil.lineHeight + textOffsetY, 20, textColor);
        x += "C\u00f3 th\u1ec3 chuy\u1ec3n \u0111\u1ed5i".length() * TextUtil.charWidth;
        Renderer.drawText(g, "T\u1ea1m d\u1eebng", x, 77 + TextUtil.lineHeight + textOffsetY, 20, highlightColor);
        Renderer.drawText(g, "Tr\u00f2 ch\u01a1i", x + "T\u1ea1m d\u1eebng".length() * TextUtil.charWidth, 77 + TextUtil.lineHeight + textOffsetY, 20, textColor);

        // The pointer x adds up the widths of the HUD panel, slot 1 and slot 2, then subtracts the
        // sway and 24. Resizing those HUD images moves the pointer.
        int pointerX = GameData.hudPanel.getWidth() + GameData.hudSlot1.getWidth() + GameData.hudSlot2.getWidth() - swayOffset - 24;
        int pointerY = 6 + swayOffset + 12;
        g.setClip(pointerX, pointerY, pointerImage.getWidth(), pointerImage.getHeight());
        g.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), TRANS_MIRROR, pointerX,
                pointerY, 20);
        if (TowerGameCanvas.frameCounter % 5 == 0) {
            swayOffset = -swayOffset;
        }
    }

    /**
     * Key mask 1024 toggles pause and closes the overlay, but only when no menu is open and input
     * is not locked.
     */
    private static void handlePauseGuideKeys() {
        TowerGameCanvas.beginInput();
        if (!TowerGameCanvas.menuOpen && !TowerGameCanvas.inputLocked && TowerGameCanvas.isKeyPressed(1024)) {
            TowerGameCanvas.togglePause();
            closeGuide();
        }
        TowerGameCanvas.endInput();
    }

    /**
     * Step 3 text and a pointer 10 pixels above and left of cell (3, 5). handleGuideKeys has no
     * handler for this step.
     */
    private static void drawRangeGuide(Graphics g) {
        drawGuideHeader(g);
        int x = 120 - "\u0110\u00e2y l\u00e0 ph\u1ea1m vi t\u1ea5n c\u00f4ng".length() * TextUtil.charWidth / 2;
        Renderer.drawText(g, "\u0110\u00e2y l\u00e0", x, 77 + textOffsetY, 20, textColor);
        Renderer.drawText(g, "T\u1ea5n c\u00f4ng ph\u1ea1m vi", x + "\u0110\u00e2y l\u00e0".length() * TextUtil.charWidth, 77 + textOffsetY, 20, highlightColor);


        x = 120 - "Ph\u1ea1m vi kh\u00e1c nhau c\u1ee7a nh\u1eefng ng\u01b0\u1eddi l\u00ednh kh\u00e1c nhau".length() * TextUtil.charWidth / 2;
        Renderer.drawText(g, "Kh\u00e1c nhau l\u00ednh", x, 77 + TextUtil.lineHeight + textOffsetY, 20, highlightColor);
        x += "Kh\u00e1c nhau l\u00ednh".length() * TextUtil.charWidth;
        Renderer.drawText(g, "C\u1ee7a", x, 77 + TextUtil.lineHeight + textOffsetY, 20, textColor);
        Renderer.drawText(g, "Ph\u1ea1m vi kh\u00e1c nhau", x + "C\u1ee7a".length() * TextUtil.charWidth, 77 + TextUtil.lineHeight + textOffsetY, 20, highlightColor);

        g.setClip(96 - pointerImage.getWidth() - 10 + swayOffset - Camera.getCameraX(), 160 - pointerImage.getHeight() - 10 + swayOffset - Camera.getCameraY(), pointerImage.getWidth(),
                pointerImage.getHeight());
        g.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), TRANS_ROT180, 86 + swayOffset - Camera.getCameraX(), 150 + swayOffset - Camera.getCameraY(), 40);
        if (TowerGameCanvas.frameCounter % 5 == 0) {
            swayOffset = -swayOffset;
        }
    }

    /**
     * Step 4 input. Back moves the shop cursor to card 5 and switches to the pointer step 5.
     * Confirm only updates the map cursor.
     */
    private static void handleCavalryGuideKeys() {
        TowerGameCanvas.beginInput();
        if (!TowerGameCanvas.inputLocked) {
            if (TowerGameCanvas.isKeyPressed(262144)) {
                TowerGameCanvas.updateCursor();
                cursorIndex = 5;
                showGuide(5);
            } else if (TowerGameCanvas.isKeyPressed(131072)) {
                TowerGameCanvas.updateCursor();
            }
        }
        TowerGameCanvas.endInput();
    }

    /**
     * Step 4 text, with the pointer near the right side of the bottom edge, placed using the width
     * of GameData.softKeyImage.
     */
    private static void drawCavalryGuide(Graphics g) {
        drawGuideHeader(g);
        int x = 120 - "Nhanh ch\u00f3ng k\u1ef5 binh, nh\u1ea5p chu\u1ed9t v\u00e0o b\u00ean ph\u1ea3i".length() * TextUtil.charWidth / 2;
        Renderer.drawText(g, "Nhanh", x, 77 + textOffsetY, 20, textColor);
        x += "Nhanh".length() * TextUtil.charWidth;
        Renderer.drawText(g, "K\u1ef5 binh xu\u1ea5t hi\u1ec7n", x, 77 + textOffsetY, 20, highlightColor);
        Renderer.drawText(g, ",\u70b9\u51fb\u53f3", x + "K\u1ef5 binh xu\u1ea5t hi\u1ec7n".length() * TextUtil.charWidth, 77 + textOffsetY, 20, textColor);

        x = 120 - "Phi\u0301m m\u00ea\u0300m nh\u1eadp Fortuna T\u00f2a \u00e1n tri\u1ec7u t\u1eadp c\u00e1c t\u01b0\u1edbng".length() * TextUtil.charWidth / 2;
        Renderer.drawText(g, "Phi\u0301m m\u00ea\u0300m", x, 77 + TextUtil.lineHeight + textOffsetY, 20, highlightColor);
        x += "Phi\u0301m m\u00ea\u0300m".length() * TextUtil.charWidth;
        Renderer.drawText(g, "Nh\u1eadp", x, 77 + TextUtil.lineHeight + textOffsetY, 20, textColor);
        x += "Nh\u1eadp".length() * TextUtil.charWidth;
        Renderer.drawText(g, "Fortuna T\u00f2a \u00e1n", x, 77 + TextUtil.lineHeight + textOffsetY, 20, highlightColor);
        x += "Fortuna T\u00f2a \u00e1n".length() * TextUtil.charWidth;
        Renderer.drawText(g, "G\u1ecdi", x, 77 + TextUtil.lineHeight + textOffsetY, 20, textColor);
        Renderer.drawText(g, "T\u01b0\u1edbng", x + "G\u1ecdi".length() * TextUtil.charWidth, 77 + TextUtil.lineHeight + textOffsetY, 20, highlightColor);

        int pointerX = 240 - GameData.softKeyImage.getWidth() + swayOffset + 8;
        int pointerY = 320 + swayOffset - 45;
        g.setClip(pointerX, pointerY, pointerImage.getWidth(), pointerImage.getHeight());
        g.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), TRANS_ROT180, pointerX, pointerY, 20);
        if (TowerGameCanvas.frameCounter % 5 == 0) {
            swayOffset = -swayOffset;
        }
    }

    /**
     * Draws the canvas overlay, then a pointer in the bottom left. Its own pointerTick cycle
     * (0..4) flips swayOffset every five frames, separately from frameCounter.
     */
    private static void drawCavalryPointer(Graphics g) {
        if (pointerTick % 5 == 0) {
            swayOffset = -swayOffset;
        }
        TowerGameCanvas.drawOverlay(g);
        g.setClip(40 + swayOffset, 320 - pointerImage.getHeight() - 20 - swayOffset, pointerImage.getWidth(), pointerImage.getHeight());
        g.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), TRANS_MIRROR_ROT180, 40 + swayOffset, 320 - pointerImage.getHeight() - 20 - swayOffset, 20);
        pointerTick++;
        if (5 == pointerTick) {
            pointerTick = 0;
        }
    }

    /**
     * Direction keys are handed to handleShopKeys so the shop cursor moves under the pointer.
     * Confirm on card 5 marks slot 5 owned, moves to step 6 and returns to screen 10. Any other
     * card, or back, shows a prompt message instead.
     */
    private static void handleCavalryPointerKeys() {
        if (TowerGameCanvas.isKeyPressed(16388) || TowerGameCanvas.isKeyPressed(33024) || TowerGameCanvas.isKeyPressed(4112) || TowerGameCanvas.isKeyPressed(8256)) {
            handleShopKeys();
        } else {
            if (TowerGameCanvas.isKeyPressed(131072)) {
                if (cursorIndex == 5) {
                    GameData.slot5Owned = true;
                    showGuide(6);
                    TowerGameCanvas.setScreen(10);
                } else {
                    TowerGameCanvas.showMessage("K\u00edch ho\u1ea1t m\u1ed9t Tousen, tri\u1ec7u t\u1eadp c\u00e1c t\u01b0\u1edbng!");
                }
            } else if (TowerGameCanvas.isKeyPressed(262144)) {
                TowerGameCanvas.showMessage("K\u00edch ho\u1ea1t m\u1ed9t Tousen, tri\u1ec7u t\u1eadp c\u00e1c t\u01b0\u1edbng!");
            }
        }
        TowerGameCanvas.clearKeys();
    }

    /**
     * Step 6 text, plus a pointer past HUD slot 3, one slot further right than the pause step's
     * pointer.
     */
    private static void drawSkillGuide(Graphics g) {
        drawGuideHeader(g);
        int x = 120 - "M\u1ed9t Tousen \u0111i xe k\u00edch ho\u1ea1t th\u00e0nh c\u00f4ng, ph\u00edm *".length() * TextUtil.charWidth / 2;
        Renderer.drawText(g, "Ikki Tousen", x, 77 + textOffsetY, 20, highlightColor);
        Renderer.drawText(g, "Ph\u00edm th\u00e0nh c\u00f4ng k\u00edch ho\u1ea1t", x + "Ikki Tousen".length() * TextUtil.charWidth, 77 + textOffsetY, 20, textColor);

        x = 120 - " \u53ec\u5524\u6b66\u5c06\u653b\u51fb\u6240\u6709\u654c\u4eba".length() * TextUtil.charWidth / 2;
        Renderer.drawText(g, "G\u1ecdi", x, 77 + TextUtil.lineHeight + textOffsetY, 20, textColor);
        x += "G\u1ecdi".length() * TextUtil.charWidth;
        Renderer.drawText(g, "C\u00e1c t\u01b0\u1edbng t\u1ea5n c\u00f4ng", x, 77 + TextUtil.lineHeight + textOffsetY, 20, highlightColor);
        Renderer.drawText(g, "T\u1ea5t c\u1ea3 k\u1ebb th\u00f9", x + "C\u00e1c t\u01b0\u1edbng t\u1ea5n c\u00f4ng".length() * TextUtil.charWidth, 77 + TextUtil.lineHeight + textOffsetY, 20, textColor);

        int pointerX = GameData.hudPanel.getWidth() + GameData.hudSlot1.getWidth() + GameData.hudSlot2.getWidth() + GameData.hudSlot3.getWidth() - swayOffset - 24;
        int pointerY = 6 + swayOffset + 12;
        g.setClip(pointerX, pointerY, pointerImage.getWidth(), pointerImage.getHeight());
        g.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), TRANS_MIRROR, pointerX,
                pointerY, 20);
        if (TowerGameCanvas.frameCounter % 5 == 0) {
            swayOffset = -swayOffset;
        }
    }

    /**
     * Key mask 2048 triggers the skill and moves to step 11. Other keys are ignored while this
     * step is showing.
     */
    private static void handleSkillGuideKeys() {
        TowerGameCanvas.beginInput();
        if (!TowerGameCanvas.inputLocked && TowerGameCanvas.isKeyPressed(2048)) {
            TowerGameCanvas.triggerSkill();
            showGuide(11);
        }
        TowerGameCanvas.endInput();
    }

    /**
     * Step 8 text. It shares the bottom-right pointer placement of step 4.
     */
    private static void drawRecruitGuide(Graphics g) {
        drawGuideHeader(g);
        Renderer.drawText(g, "Cu\u1ed9c t\u1ea5n c\u00f4ng c\u1ee7a k\u1ebb th\u00f9 ng\u00e0y c\u00e0ng b\u1ea1o l\u1ef1c",
                120 - "Cu\u1ed9c t\u1ea5n c\u00f4ng c\u1ee7a k\u1ebb th\u00f9 ng\u00e0y c\u00e0ng b\u1ea1o l\u1ef1c".length() * TextUtil.charWidth / 2, 77 + textOffsetY, 20, textColor);

        int x = 120 - "Jubao T\u00f2a \u00e1n tuy\u1ec3n d\u1ee5ng Shenhuo Jones".length() * TextUtil.charWidth / 2;
        Renderer.drawText(g, "Nh\u1eadp", x, 77 + TextUtil.lineHeight + textOffsetY, 20, textColor);
        x += "Nh\u1eadp".length() * TextUtil.charWidth;
        Renderer.drawText(g, "Fortuna T\u00f2a \u00e1n", x, 77 + TextUtil.lineHeight + textOffsetY, 20, highlightColor);
        x += "Fortuna T\u00f2a \u00e1n".length() * TextUtil.charWidth;
        Renderer.drawText(g, "Tuy\u1ec3n d\u1ee5ng", x, 77 + TextUtil.lineHeight + textOffsetY, 20, textColor);
        Renderer.drawText(g, "SureFire Jones", x + "Tuy\u1ec3n d\u1ee5ng".length() * TextUtil.charWidth, 77 + TextUtil.lineHeight + textOffsetY, 20, highlightColor);

        int pointerX = 240 - GameData.softKeyImage.getWidth() + swayOffset + 8;
        int pointerY = 320 + swayOffset - 45;
        g.setClip(pointerX, pointerY, pointerImage.getWidth(), pointerImage.getHeight());
        g.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), TRANS_ROT180, pointerX, pointerY, 20);
        if (TowerGameCanvas.frameCounter % 5 == 0) {
            swayOffset = -swayOffset;
        }
    }

    /**
     * Step 8 input. Back moves the shop cursor to card 3 and switches to pointer step 9. Confirm
     * only updates the map cursor.
     */
    private static void handleRecruitGuideKeys() {
        TowerGameCanvas.beginInput();
        if (!TowerGameCanvas.inputLocked) {
            if (TowerGameCanvas.isKeyPressed(262144)) {
                TowerGameCanvas.updateCursor();
                cursorIndex = 3;
                showGuide(9);
            } else if (TowerGameCanvas.isKeyPressed(131072)) {
                TowerGameCanvas.updateCursor();
            }
        }
        TowerGameCanvas.endInput();
    }

    /**
     * Same drawing as drawCavalryPointer, sharing pointerTick and swayOffset with it.
     */
    private static void drawRecruitPointer(Graphics g) {
        if (pointerTick % 5 == 0) {
            swayOffset = -swayOffset;
        }
        TowerGameCanvas.drawOverlay(g);
        g.setClip(40 + swayOffset, 320 - pointerImage.getHeight() - 20 - swayOffset, pointerImage.getWidth(), pointerImage.getHeight());
        g.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(), pointerImage.getHeight(), TRANS_MIRROR_ROT180, 40 + swayOffset, 320 - pointerImage.getHeight() - 20 - swayOffset, 20);
        pointerTick++;
        if (5 == pointerTick) {
            pointerTick = 0;
        }
    }

    /**
     * Confirm on card 3 marks slot 3 owned, moves to step 13, adds 150 coins, sets armedFlag and
     * opens screen 30. Direction keys move the shop cursor through handleShopKeys.
     */
    private static void handleRecruitPointerKeys() {
        if (TowerGameCanvas.isKeyPressed(16388) || TowerGameCanvas.isKeyPressed(33024) || TowerGameCanvas.isKeyPressed(4112) || TowerGameCanvas.isKeyPressed(8256)) {
            handleShopKeys();
        } else if (TowerGameCanvas.isKeyPressed(131072)) {
            if (cursorIndex == 3) {
                GameData.slot3Owned = true;
                showGuide(13);
                GameData.addCoins(150);
                armedFlag = true;
                TowerGameCanvas.setScreen(30);
            } else {
                TowerGameCanvas.showMessage("H\u00e3y tuy\u1ec3n d\u1ee5ng Shenhuo Jones!");
            }
        } else if (TowerGameCanvas.isKeyPressed(262144)) {
            TowerGameCanvas.showMessage("H\u00e3y tuy\u1ec3n d\u1ee5ng Shenhuo Jones!");
        }
        TowerGameCanvas.clearKeys();
    }

    /**
     * Step 11 draws text only. It still flips swayOffset, which keeps the shared jitter in step
     * for the steps that follow.
     */
    private static void drawSkillKeyGuide(Graphics g) {
        drawGuideHeader(g);
        int x = 120 - "N\u0103m quan tr\u1ecdng b\u1eaft \u0111\u1ea7u t\u1eeb Ikki Tousen!".length() * TextUtil.charWidth / 2;
        Renderer.drawText(g, "Phi\u0301m 5", x, 77 + textOffsetY, 20, highlightColor);
        x += "Phi\u0301m 5".length() * TextUtil.charWidth;
        Renderer.drawText(g, "C\u00f3 th\u1ec3 b\u1eaft \u0111\u1ea7u", x, 77 + textOffsetY, 20, textColor);
        Renderer.drawText(g, "Ikki Tousen!", x + "C\u00f3 th\u1ec3 b\u1eaft \u0111\u1ea7u".length() * TextUtil.charWidth, 77 + textOffsetY, 20, highlightColor);
        x = 120 - "M\u00e0u xanh l\u00e0 1 Tuy\u1ebfn, \u0111\u01b0\u1eddng \u0111\u1ecf 2".length() * TextUtil.charWidth / 2;
        Renderer.drawText(g, "M\u00e0u xanh", x, 77 + TextUtil.lineHeight + textOffsetY, 20, highlightColor);
        x += "M\u00e0u xanh".length() * TextUtil.charWidth;
        Renderer.drawText(g, "Tuy\u1ebfn 1", x, 77 + TextUtil.lineHeight + textOffsetY, 20, textColor);
        x += "Tuy\u1ebfn 1".length() * TextUtil.charWidth;
        Renderer.drawText(g, "m\u00e0u \u0111\u1ecf", x, 77 + TextUtil.lineHeight + textOffsetY, 20, highlightColor);
        Renderer.drawText(g, "Tuy\u1ebfn 2", x + "m\u00e0u \u0111\u1ecf".length() * TextUtil.charWidth, 77 + TextUtil.lineHeight + textOffsetY, 20, textColor);
        if (TowerGameCanvas.frameCounter % 5 == 0) {
            swayOffset = -swayOffset;
        }
    }

    /**
     * Confirm places a unit when the tile under the cursor has type 0 or 3 and canPlace holds. The
     * guide closes whether or not a unit was placed.
     */
    private static void handleSkillKeyGuideKeys() {
        TowerGameCanvas.beginInput();
        if (!TowerGameCanvas.inputLocked && TowerGameCanvas.isKeyPressed(65568)) {
            switch (GameData.tileTypes[TowerGameCanvas.cursorCell]) {
                case 0:
                case 3:
                    if (TowerGameCanvas.canPlace) {
                        TowerGameCanvas.moveCursor();
                        TowerGameCanvas.placeUnit();
                    }
                    break;
            }
            // closeGuide clears guideActive and overlayMode, and the next line sets guideActive
            // back to true. The result is no overlay, but the guide flag still set.
            closeGuide();
            GameData.guideActive = true;

        }
        TowerGameCanvas.endInput();
    }

    /**
     * Step 13 shows the gift text until 40 frames have passed, then switches to the build prompt.
     */
    private static void drawGiftGuide(Graphics g) {
        drawGuideHeader(g);
        if (buildReady) {
            int x = 120 - "Ch\u1ecdn x\u00e2y d\u1ef1ng Shenhuo Jones".length() * TextUtil.charWidth / 2;
            Renderer.drawText(g, "Ch\u1ecdn", x, 85 + textOffsetY, 20, textColor);
            x += "Ch\u1ecdn".length() * TextUtil.charWidth;
            Renderer.drawText(g, "X\u00e2y d\u1ef1ng Shenhuo Jones", x, 85 + textOffsetY, 20, highlightColor);
            Renderer.drawText(g, "N\u01a1i", x + "X\u00e2y d\u1ef1ng Shenhuo Jones".length() * TextUtil.charWidth, 85 + textOffsetY, 20, textColor);
        } else {
            int x = 120 - "Ch\u00ednh x\u00e1c, v\u00e0 tr\u00ecnh b\u00e0y 150 v\u00e0ng".length() * TextUtil.charWidth / 2 + 7;
            Renderer.drawText(g, "Th\u1ef1c hi\u1ec7n m\u1ed9t c\u00e1ch ch\u00ednh x\u00e1c, qu\u00e0 t\u1eb7ng", x, 85 + textOffsetY, 20, textColor);

            Renderer.drawText(g, "150 v\u00e0ng ti\u1ec1n xu", x + "Th\u1ef1c hi\u1ec7n m\u1ed9t c\u00e1ch ch\u00ednh x\u00e1c, qu\u00e0 t\u1eb7ng".length() * TextUtil.charWidth, 85 + textOffsetY, 20, highlightColor);

        }
        // The test is for exactly 40. buildTicks and buildReady are never reset in the shown code,
        // so a later visit to this step starts already past the gift text.
        buildTicks++;
        if (40 == buildTicks) {
            buildReady = true;
        }
        // The pending hero text flag is cleared on every frame this step draws.
        textPending = false;
    }

    /**
     * Ignores all input until buildReady. After that, the first call with the menu closed opens
     * the build menu and moves on to step 14.
     */
    private static void handleGiftGuideKeys() {
        if (buildReady) {
            TowerGameCanvas.beginInput();
            if (!TowerGameCanvas.menuOpen) {
                if (!TowerGameCanvas.inputLocked) {
                    TowerGameCanvas.moveCursor();
                    TowerGameCanvas.updateCursor();
                    TowerGameCanvas.openBuildMenu();
                    showGuide(14);
                    placementHintTicks = 21;

                }
            } else if (!TowerGameCanvas.inputLocked) {
                if (TowerGameCanvas.upgradeMenuOpen) {
                    TowerGameCanvas.closeUpgradeMenu();
                    TowerGameCanvas.applyUpgrade();
                } else {
                    TowerGameCanvas.handleMenuKeys();
                }
            }
            TowerGameCanvas.endInput();
        }
    }

    /**
     * Shows the reminder text in drawPlacementGuide for 20 frames.
     */
    private static void showPlacementHint() {
        placementHintShown = true;
        placementHintTicks = 0;
    }

    /**
     * Step 14 shows the build prompt, or the shorter reminder while placementHintShown is set.
     */
    private static void drawPlacementGuide(Graphics g) {
        drawGuideHeader(g);
        if (!placementHintShown) {
            int x = 120 - "Ch\u1ecdn x\u00e2y d\u1ef1ng Shenhuo Jones".length() * TextUtil.charWidth / 2;
            Renderer.drawText(g, "Ch\u1ecdn", x, 85 + textOffsetY, 20, textColor);
            x += "Ch\u1ecdn".length() * TextUtil.charWidth;
            Renderer.drawText(g, "X\u00e2y d\u1ef1ng Shenhuo Jones", x, 85 + textOffsetY, 20, highlightColor);
            Renderer.drawText(g, "N\u01a1i", x + "X\u00e2y d\u1ef1ng Shenhuo Jones".length() * TextUtil.charWidth, 85 + textOffsetY, 20, textColor);

        } else {
            int x = 120 - "X\u00e2y d\u1ef1ng Shenhuo Jones".length() * TextUtil.charWidth / 2;
            Renderer.drawText(g, "Xin", x, 85 + textOffsetY, 20, textColor);
            Renderer.drawText(g, "X\u00e2y d\u1ef1ng Shenhuo Jones", x + "Xin".length() * TextUtil.charWidth, 85 + textOffsetY, 20, highlightColor);

        }

        placementHintTicks++;
        if (20 == placementHintTicks) {
            placementHintShown = false;
        }
    }

    /**
     * Step 14 input. The build menu is kept open. Confirm at menu selection 5 runs the menu action
     * and closes the guide, while any other selection shows the reminder. Back resets the
     * selection, closes the menu and clears keys.
     */
    private static void handlePlacementGuideKeys() {
        TowerGameCanvas.beginInput();
        if (!TowerGameCanvas.menuOpen) {
            if (!TowerGameCanvas.inputLocked) {
                TowerGameCanvas.moveCursor();
                TowerGameCanvas.updateCursor();
                TowerGameCanvas.openBuildMenu();
            }
        } else if (!TowerGameCanvas.inputLocked) {
            if (TowerGameCanvas.upgradeMenuOpen) {
                TowerGameCanvas.closeUpgradeMenu();
                TowerGameCanvas.applyUpgrade();
            } else {
                if (TowerGameCanvas.isKeyPressed(16388) || TowerGameCanvas.isKeyPressed(33024) || TowerGameCanvas.isKeyPressed(4112) || TowerGameCanvas.isKeyPressed(8256)) {
                    TowerGameCanvas.handleMenuKeys();
                } else if (TowerGameCanvas.isKeyPressed(65568) || TowerGameCanvas.isKeyPressed(131072)) {
                    if (TowerGameCanvas.menuSelection != 5) {
                        showPlacementHint();
                    } else {
                        TowerGameCanvas.handleMenuKeys();
                        closeGuide();
                    }
                } else if (TowerGameCanvas.isKeyPressed(262144)) {
                    TowerGameCanvas.menuSelection = 0;
                    TowerGameCanvas.menuOpen = false;
                    TowerGameCanvas.clearKeys();
                }
            }
        }
        TowerGameCanvas.endInput();
    }

    /**
     * Steps 16 and 17 draw the same popup. Only their key handlers differ, in which seen flag they
     * set.
     */
    private static void drawFinishDialog(Graphics g) {
        drawDialog(g);
    }

    /**
     * Back dismisses the popup. Confirm also resets both menu cursors and opens purchase code 1.
     * Both set finishPromptSeen and save unless saveLocked is set. Keys are cleared only on those
     * two presses.
     */
    private static void handleFinishDialogKeys() {
        if (TowerGameCanvas.isKeyPressed(262144)) {
            closeGuide();
            GameData.finishPromptSeen = true;
            if (!GameData.saveLocked) {
                TowerGameCanvas.saveProgress();
            }
            TowerGameCanvas.clearKeys();
        } else if (TowerGameCanvas.isKeyPressed(131072)) {
            closeGuide();
            selectedMenuItem = 0;
            cursorIndex = 0;
            TowerGameCanvas.openPurchase(1, true);
            GameData.finishPromptSeen = true;
            if (!GameData.saveLocked) {
                TowerGameCanvas.saveProgress();
            }
            TowerGameCanvas.clearKeys();
        }

    }

    private static void drawResetDialog(Graphics g) {
        drawDialog(g);
    }

    /**
     * Same as handleFinishDialogKeys, but it records resetPromptSeen instead.
     */
    private static void handleResetDialogKeys() {
        if (TowerGameCanvas.isKeyPressed(262144)) {
            closeGuide();
            GameData.resetPromptSeen = true;
            if (!GameData.saveLocked) {
                TowerGameCanvas.saveProgress();
            }
            TowerGameCanvas.clearKeys();
        } else if (TowerGameCanvas.isKeyPressed(131072)) {

            closeGuide();
            selectedMenuItem = 0;
            cursorIndex = 0;
            TowerGameCanvas.openPurchase(1, true);
            GameData.resetPromptSeen = true;
            if (!GameData.saveLocked) {
                TowerGameCanvas.saveProgress();
            }
            TowerGameCanvas.clearKeys();
        }
    }

    /**
     * Centres the popup on (120, 160) with the overlay drawn on top, then redraws the bottom
     * corners and footer cells 0 and 1 at full clip.
     */
    private static void drawDialog(Graphics g) {
        int x = 120 - popupFrame.getWidth() / 2;
        int y = 160 - popupFrame.getHeight() / 2;
        g.setClip(x, y, popupFrame.getWidth(), popupFrame.getHeight());
        g.drawImage(popupFrame, x, y, 20);
        g.drawImage(popupOverlay, x, y, 20);

        g.setClip(0, 0, 240, 320);
        g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                TRANS_NONE, 0, 320, 36);
        g.drawRegion(cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
                TRANS_MIRROR, 240, 320, 40);
        drawFrameCell(g, footerImage, 6, 0, -8, 320 - footerImage.getHeight() / 6 / 4 + 0, 36);
        drawFrameCell(g, footerImage, 6, 1, 248, 320 - footerImage.getHeight() / 6 / 4 + 0, 40);
    }

    /**
     * Any step shown through here turns the guide flag on and puts the canvas into overlay mode 4.
     * drawGuide and handleGuideKeys then act on this step.
     */
    public static void showGuide(int step) {
        GameData.guideActive = true;
        guideStep = step;
        TowerGameCanvas.overlayMode = 4;
    }

    /**
     * Clears the guide flag and sets overlayMode back to 0. Callers that want the flag kept must
     * set it again afterwards.
     */
    private static void closeGuide() {
        GameData.guideActive = false;
        TowerGameCanvas.overlayMode = 0;
    }

    /**
     * The header is one half-image mirrored about headerX + width. The right half is the image as
     * is, and the clip spans both halves.
     */
    public static void drawGuideHeader(Graphics g) {
        g.setClip(headerX, headerY, headerBar.getWidth() * 2, headerBar.getHeight());
        g.drawImage(headerBar, headerX + headerBar.getWidth(), headerY, 20);
        g.drawRegion(headerBar, 0, 0, headerBar.getWidth(), headerBar.getHeight(), TRANS_MIRROR, headerX, headerY, 20);
    }

    /**
     * Dispatches the current step to its draw method. Steps 7, 10, 12 and 15, and any value
     * without a case, draw nothing.
     */
    public static void drawGuide(Graphics g) {
        switch (guideStep) {
            case -1:
                drawGuideIntro(g);
                return;
            case 0:
                drawBuildGuide(g);
                return;
            case 1:
                drawUpgradeGuide(g);
                return;
            case 2:
                drawPauseGuide(g);
                return;
            case 3:
                drawRangeGuide(g);
                return;
            case 4:
                drawCavalryGuide(g);
                return;
            case 5:
                drawCavalryPointer(g);
                return;
            case 6:
                drawSkillGuide(g);
                return;
            case 7:
                return;
            case 8:
                drawRecruitGuide(g);
                return;
            case 9:
                drawRecruitPointer(g);
                return;
            case 10:
                return;
            case 11:
                drawSkillKeyGuide(g);
                return;
            case 12:
                return;
            case 13:
                drawGiftGuide(g);
                return;
            case 14:
                drawPlacementGuide(g);
                return;
            case 15:
                return;
            case 16:
                drawFinishDialog(g);
                return;
            case 17:
                drawResetDialog(g);
                return;
        }
    }

    /**
     * Dispatches keys for the current step. Steps 3, 7, 10, 12 and 15 handle no keys, so while one
     * of them is showing only code outside this method can change the step.
     */
    public static void handleGuideKeys() {
        switch (guideStep) {
            case -1:
                handleGuideIntroKeys();
                return;
            case 0:
                handleBuildGuideKeys();
                return;
            case 1:
                handleUpgradeGuideKeys();
                return;
            case 2:
                handlePauseGuideKeys();
                return;
            case 3:
                return;
            case 4:
                handleCavalryGuideKeys();
                return;
            case 5:
                handleCavalryPointerKeys();
                return;
            case 6:
                handleSkillGuideKeys();
                return;
            case 7:
                return;
            case 8:
                handleRecruitGuideKeys();
                return;
            case 9:
                handleRecruitPointerKeys();
                return;
            case 10:
                return;
            case 11:
                handleSkillKeyGuideKeys();
                return;
            case 12:
                break;
            case 13:
                handleGiftGuideKeys();
                return;
            case 14:
                handlePlacementGuideKeys();
                return;
            case 15:
                return;
            case 16:
                handleFinishDialogKeys();
                return;
            case 17:
                handleResetDialogKeys();
                break;
        }
    }

    /**
     * Draws a boxed volume panel with the label from GameData.texts[6] and eight bars that rise
     * left to right. Bars whose index is below GameData.volume are filled with colour 16776960,
     * and the rest with 0.
     */
    public static void drawVolume(Graphics g) {
        Renderer.drawStyledBox(g, 50, 130, 140, 60, 0);
        Renderer.drawText(g, GameData.texts[6], 120, 158, 33, 3085102);
        for (int i = 0; i < 8; i++) {
            // Bar i is 2(i + 1) pixels tall, starting at y 161 + 2(7 - i), so every bar ends at y
            // 177. For example, bar 0 spans 175..177 and bar 7 spans 161..177.
            Renderer.fillRect(g, 80 + i * 10, 161 + (7 - i) * 2, 9, (1 + i) * 2, i < GameData.volume ? 16776960 : 0);
        }
        Renderer.drawPanelEdges(g, 70, 160, 100, edgeGap >> 3, false);
    }
}
