/*
 * Runs the game: run loops about every 80 ms calling update and then repainting, and both dispatch
 * on the static state byte to a key handler and a drawer for each screen, many of them in
 * GameMenuScreens. keyPressed folds keys into a bit mask that the handlers read and usually clear
 * after one tick. setScreen is the one place screens change: it frees and loads screen images and
 * prepares data such as the level's record and carried gold. Play is driven by ScriptPlayer:
 * loadLevel builds the map and calls resetGame, and each play tick runs the script, spawns a
 * wave's enemies and walks them along Camera routes, while towers live in GameData's slots and are
 * built, upgraded and sold from the cursor menu. Progress goes to a record store, and purchases go
 * through SmsBilling.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The main canvas: the game loop, the keys, the screens and the play screen with its waves,
 * enemies and towers.
 *
 * Screens (state): 0 first screen, 3 settings, 4 main menu, 5 help, 6 level select, 7 load level,
 * 8 about, 10 play, 11 victory, 12 shop, 16 pause menu, 17 new hero, 18 purchase prompt, 30 play
 * after the recruit guide; 9, 13, 14, 15 and 19 come from script opcodes and draw as play.
 * Overlays on play (overlayMode): 2 defeat, 3 revive, 4 guide.
 */
public final class TowerGameCanvas extends Canvas implements Runnable {

    // ---- screens ----
    public static byte state = 0;
    /**
     * Where the settings, help and about screens go on the right soft key; 4 is the main menu.
     */
    public static int returnScreen = 4;
    /**
     * -1 means none; update applies it at the start of the next tick, before that tick's key
     * handling.
     */
    public static int pendingScreen = -1;
    public static int pendingArg;
    public static int pendingTicks;
    /**
     * 0 means no overlay; the values are listed in the class comment.
     */
    public static int overlayMode = 0;
    public static int frameCounter, animCounter;
    /**
     * stateTicks is zeroed by every setScreen and times the first screen and the loading screen.
     */
    private static int stateTicks, tipIndex;
    /**
     * True only when the loading screen was entered from play, the pause menu or state 30;
     * loadLevel reads it to show the restart guide.
     */
    private static boolean restarting;

    // ---- keys: bit n is digit n, 1024 #, 2048 *, 4096 left, 8192 right, 16384 up, 32768 down,
    // 65536 fire, 131072 left soft key, 262144 right soft key ----
    private static int keys;
    /**
     * keyHeld lasts from press to release; releasing a key does not clear its bit in the mask.
     */
    public static boolean keyHeld;
    public static int keyRepeat;
    public static boolean inputLocked;

    // ---- level ----
    public static byte chapterIndex, currentLevel, selectedLevel;
    /**
     * updateWave does nothing while waveActive is false; wantSave makes the next loadLevel save
     * progress once.
     */
    public static boolean waveActive, clickLock, wantSave;
    private static boolean waveStarted;
    private static int waveNumber, waveSize, spawned, spawnTicks;
    /**
     * Per enemy slot: the index of the route entry last reached, the route being walked and the
     * facing action last set (-1 forces an update).
     */
    private static int[] enemyStep = new int[12];
    private static int[][] enemyRoute = new int[12][];
    private static int[] enemyFacing = new int[12];
    private static boolean skillPending;
    private static int guideTicks;

    // ---- cursor and tower menus ----
    public static int cursorX, cursorY, cursorCell;
    public static boolean canPlace, menuOpen, upgradeMenuOpen;
    public static int menuSelection;

    // ---- main menu, help and lists ----
    private static int menuItem;
    public static byte helpPage;
    public static int helpPageCount;
    private static String[] pageLines;
    public static int listCursor;
    private static String[] listItems;
    /**
     * Bit sets changed by the script's opcodes; each holds bits 0 to 31.
     */
    private static int hideFlags, branchFlags, bitsD;

    // ---- purchases ----
    public static String messageTitle = "", messageBody = "";
    /**
     * Added to PRICES for display; -100 marks an item shown with messageTitle and messageBody that
     * cannot be bought. The index is -purchaseCode - 1, so code -1 uses 0 and code -8 uses 7.
     */
    public static int[] priceOffsets = new int[8];
    private static int purchaseCode;
    /**
     * One base price per purchase code, -1 to -8 in order.
     */
    private static final int[] PRICES = {4, 2, 2, 2, 2, 2, 2, 4};

    // ---- images ----
    public static Image backgroundTile, mapImage, shadowImage, choseBImage, f01Image, f48Image, f64Image, f80Image,
            f144Image, fixedQuarterImage, rotatingQuarterImage, hotImage, fuImage, gongjianImage, paodanImage,
            paodan1Image;

    /**
     * GameMenuScreens.init runs before any screen is drawn, and loadProgress runs after openPages
     * so saved settings and progress are in place when the first screen appears.
     */
    public TowerGameCanvas() {
        setFullScreenMode(true);
        GameMenuScreens.init();
        backgroundTile = GameData.loadImage("/menu/bg");
        mapImage = GameData.loadImage("/o/map");
        shadowImage = GameData.loadImage("/o/shadow");
        choseBImage = GameData.loadImage("/o/choseB");
        f01Image = GameData.loadImage("/o/f01");
        f48Image = GameData.loadImage("/o/f48");
        f64Image = GameData.loadImage("/o/f64");
        f80Image = GameData.loadImage("/o/f80");
        f144Image = GameData.loadImage("/o/f144");
        fixedQuarterImage = f48Image;
        rotatingQuarterImage = f80Image;
        hotImage = GameData.loadImage("/o/hot");
        fuImage = GameData.loadImage("/o/fu");
        gongjianImage = GameData.loadImage("/o/gongjian");
        paodanImage = GameData.loadImage("/o/paodan");
        paodan1Image = GameData.loadImage("/o/paodan1");
        openPages(TextUtil.helpText);
        loadProgress();
        state = 0;
        stateTicks = 0;
    }

    public void run() {
        // The loop lasts while this canvas is the MIDlet's current one; replacing Midlet.canvas
        // ends the thread and stops the music.
        while (Midlet.canvas == this) {
            long start = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            // Aims at 80 ms a tick but always sleeps at least 10 ms, e.g. a 50 ms tick sleeps 30
            // ms and a 75 ms tick sleeps 10 ms.
            long wait = 80 - (System.currentTimeMillis() - start);
            sleepMs(wait > 10 ? (int) wait : 10);
        }
        GameData.stopMusic();
    }

    public static void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void releaseMemory() {
        System.gc();
    }

    // =====================================================================
    // Keys
    // =====================================================================

    protected void keyPressed(int keyCode) {
        // Bits are ORed in, so several keys pressed between ticks all reach the next handler.
        keys |= keyBit(keyCode);
        keyHeld = true;
    }

    protected void keyReleased(int keyCode) {
        keyHeld = false;
        keyRepeat = 0;
    }

    private int keyBit(int keyCode) {
        // Digits 0 to 9 take bits 0 to 9, e.g. KEY_NUM5 gives 32.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            // The raw codes -6 and -7 are the left and right soft keys; they are tested before
            // getGameAction, which may throw IllegalArgumentException for codes it does not know.
            case -6:
                return 131072;
            case -7:
                return 262144;
        }
        try {
            switch (getGameAction(keyCode)) {
                case LEFT:
                    return 4096;
                case RIGHT:
                    return 8192;
                case UP:
                    return 16384;
                case DOWN:
                    return 32768;
                case FIRE:
                    return 65536;
            }
        } catch (IllegalArgumentException e) {
        }
        // An unknown key adds no bit and so is ignored.
        return 0;
    }

    public static boolean isKeyPressed(int mask) {
        return (keys & mask) != 0;
    }

    /**
     * Clears only the bits in mask, unlike clearKeys, so other pending keys stay for later checks.
     */
    public static boolean consumeKey(int mask) {
        if ((keys & mask) == 0) {
            return false;
        }
        keys &= ~mask;
        return true;
    }

    public static void clearKeys() {
        keys = 0;
    }

    public static void beginInput() {
        // Locks input while a message or secondary dialog is on screen.
        inputLocked = Renderer.messageShown || Renderer.dialogShown;
    }

    public static void endInput() {
        clearKeys();
    }

    // =====================================================================
    // Screens
    // =====================================================================

    public static void setScreen(int screen) {
        // Shop images are freed only when leaving the shop, pause menu or new-hero screen for
        // play.
        if ((state == 12 || state == 16 || state == 17) && screen == 10) {
            GameMenuScreens.releaseShopImages();
        }
        // The result and level-select images stay loaded when the purchase prompt (18) opens, so
        // returning through prevScreen still finds them.
        if (state == 11 && screen != 18) {
            GameMenuScreens.releaseResultImages();
        }
        if (state == 6 && screen != 18) {
            GameMenuScreens.releaseLevelSelectImages();
        }
        // Worked out before state is overwritten, because it depends on the screen being left.
        restarting = screen == 7 && (state == 10 || state == 16 || state == 30);
        state = (byte) screen;
        stateTicks = 0;
        // Only screens that need setting up have a case; the rest just take the new state.
        switch (screen) {
            case 4:
                Camera.unloadMap();
                GameMenuScreens.loadDeskImages();
                menuItem = 0;
                break;
            case 5:
                openPages(TextUtil.helpText);
                break;
            case 6:
                GameMenuScreens.releaseDeskImages();
                GameMenuScreens.loadLevelSelectImages();
                break;
            case 7:
                GameMenuScreens.releaseDeskImages();
                tipIndex = MathUtil.randomInRange(0, 8);
                break;
            case 8:
                openPages(TextUtil.aboutText);
                helpPage = 0;
                break;
            case 11:
                GameData.stopMusic();
                GameMenuScreens.resetResultAnimation();
                GameMenuScreens.loadResultImages();
                // The level's record only changes when this run's score is higher.
                if (ScriptPlayer.score > GameData.levelRecords[currentLevel]) {
                    GameData.levelRecords[currentLevel] = ScriptPlayer.score;
                }
                // e.g. 230 gold left on level 2 carries 230 + 140 = 370 into the next level.
                GameData.carriedGold = GameData.getGold() + GameData.levelRewards[currentLevel];
                break;
            case 12:
            case 16:
            case 17:
                GameMenuScreens.loadShopImages();
                GameMenuScreens.loadHotHeroSprite();
                break;
        }
    }

    /**
     * changeState and both transition methods switch screens at once through setScreen, with no
     * animation.
     */
    public static void changeState(byte screen) {
        setScreen(screen);
    }

    public static void startTransition(byte screen) {
        setScreen(screen);
    }

    public static void startTransitionFast(byte screen) {
        setScreen(screen);
    }

    /**
     * The screen opens on the next tick; arg goes to pendingArg for the script's branches.
     */
    public static void setPendingScreen(int screen, int arg) {
        pendingScreen = screen;
        pendingArg = arg;
    }

    public static void update() {
        frameCounter++;
        animCounter++;
        stateTicks++;
        // Applied before the dispatch below, so the new screen handles this very tick.
        if (pendingScreen >= 0) {
            int screen = pendingScreen;
            pendingScreen = -1;
            setScreen(screen);
        }
        // Loading and play screens keep running under a dialog: loading still finishes, and
        // updatePlay itself skips keys while a dialog is shown.
        if (state != 7 && state != 10 && state != 30 && (Renderer.messageShown || Renderer.dialogShown)) {
            // a dialog takes the keys of a menu screen until it closes
            return;
        }
        switch (state) {
            case 0:
                // 20 ticks at about 80 ms each is roughly 1.6 seconds.
                if (stateTicks >= 20) {
                    GameData.playMusic((byte) 0);
                    setScreen(4);
                }
                break;
            case 3:
                handleSettingsKeys();
                break;
            case 4:
                handleMainMenuKeys();
                break;
            case 5:
            case 8:
                handlePageKeys();
                break;
            case 6:
                GameMenuScreens.handleLevelSelectKeys();
                break;
            case 7:
                // Waiting 3 ticks lets the tip screen be painted before loadLevel, which runs
                // inside this tick and holds up the loop while it works.
                if (stateTicks >= 3) {
                    loadLevel();
                }
                break;
            case 11:
                GameMenuScreens.handleVictoryKeys();
                break;
            case 12:
                if (overlayMode == 4) {
                    GameMenuScreens.handleGuideKeys();
                } else {
                    GameMenuScreens.handleShopKeys();
                }
                break;
            case 16:
                GameMenuScreens.handlePauseMenuKeys();
                break;
            case 17:
                GameMenuScreens.handleNewHeroKeys();
                break;
            case 18:
                handlePurchaseKeys();
                break;
            // Covers play (10), play after the guide (30) and the script screens 9, 13, 14, 15 and
            // 19.
            default:
                updatePlay();
                break;
        }
    }

    protected void paint(Graphics g) {
        Renderer.setFullClip(g);
        switch (state) {
            case 0:
                Renderer.fillScreen(g, 0);
                // Positions in this class are laid out for a 240 by 320 screen, so 120, 160 is its
                // centre.
                g.drawImage(GameMenuScreens.qunouImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 3:
                GameMenuScreens.drawFrame(g);
                GameMenuScreens.drawVolume(g);
                break;
            case 4:
                drawMainMenu(g);
                break;
            case 5:
            case 8:
                drawPages(g);
                break;
            case 6:
                GameMenuScreens.drawLevelSelect(g);
                break;
            case 7:
                Renderer.fillScreen(g, 0);
                drawWrappedText(g, 20, 140, TextUtil.getTip(tipIndex).toCharArray(), 0, 3, 200, 0xFFFFFF, 20);
                break;
            case 11:
                GameMenuScreens.drawVictory(g);
                break;
            case 12:
                GameMenuScreens.drawShop(g);
                if (overlayMode == 4) {
                    GameMenuScreens.drawGuide(g);
                }
                // The shop and pause screens return early and skip the common dialog drawing
                // below.
                return;
            case 16:
                GameMenuScreens.drawPauseMenu(g);
                return;
            case 17:
                GameMenuScreens.drawNewHero(g);
                break;
            case 18:
                drawPurchase(g);
                break;
            default:
                drawPlay(g);
                break;
        }
        Renderer.drawMessageDialog(g);
        Renderer.drawSecondaryDialog(g);
    }

    public static void showMessage(String text) {
        Renderer.setMessage(text, 0x412000);
    }

    // ---- main menu: start, continue, settings, help, about, exit ----
    private static void drawMainMenu(Graphics g) {
        Renderer.fillScreen(g, 0x412000);
        g.drawImage(GameMenuScreens.deskBeijing, 0, 0, 20);
        g.drawImage(GameMenuScreens.qunouImage, 120, 10, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(GameMenuScreens.mainMenuImage, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
        for (int i = 0; i < 6; i++) {
            int y = 100 + i * 30;
            // Box style 1 highlights the selected item.
            Renderer.drawStyledBox(g, 60, y, 120, 24, i == menuItem ? 1 : 0);
            Renderer.drawText(g, GameData.texts[i], 120, y + 12, Graphics.HCENTER | Graphics.VCENTER, 0x412000);
        }
    }

    private static void handleMainMenuKeys() {
        // 16388 is up or digit 2; adding 5 modulo 6 steps back one with wraparound, e.g. 0 becomes
        // 5.
        if (isKeyPressed(16388)) {
            menuItem = (menuItem + 5) % 6;
        } else if (isKeyPressed(33024)) {
            menuItem = (menuItem + 1) % 6;
        } else if (isKeyPressed(65568 | 131072)) {
            switch (menuItem) {
                case 0:
                    setScreen(6);
                    break;
                case 1:
                    // Reloads the saved progress over the current values; without a save a message
                    // is shown and the menu stays.
                    if (loadProgress()) {
                        setScreen(6);
                    } else {
                        showMessage("Kh\u00f4ng c\u00f3 l\u01b0u tr\u1eef");
                    }
                    break;
                case 2:
                    returnScreen = 4;
                    setScreen(3);
                    break;
                case 3:
                    helpPage = 0;
                    returnScreen = 4;
                    setScreen(5);
                    break;
                case 4:
                    returnScreen = 4;
                    setScreen(8);
                    break;
                case 5:
                    GameData.stopMusic();
                    Midlet.instance.destroyApp(true);
                    break;
            }
        }
        // The mask is cleared every tick, so each press triggers at most one action.
        clearKeys();
    }

    private static void handleSettingsKeys() {
        // 4112 is left or digit 4 and 8256 is right or digit 6; the checks keep volume between 0
        // and 8.
        if (isKeyPressed(4112) && GameData.volume > 0) {
            GameData.setVolume((byte) (GameData.volume - 1));
        } else if (isKeyPressed(8256) && GameData.volume < 8) {
            GameData.setVolume((byte) (GameData.volume + 1));
        } else if (isKeyPressed(262144)) {
            // The new volume is saved when leaving, not on each change.
            saveProgress();
            setScreen(returnScreen);
        }
        clearKeys();
    }

    // ---- help and about: five lines a page ----
    private static void openPages(String text) {
        // Lines are wrapped to 180 pixels and the page count rounds up, e.g. 12 lines give (12 +
        // 4) / 5 = 3 pages.
        pageLines = TextUtil.wrapText(text, 180);
        helpPageCount = (pageLines.length + 4) / 5;
    }

    private static void drawPages(Graphics g) {
        GameMenuScreens.drawFrame(g);
        Renderer.drawStyledBox(g, 20, 60, 200, 200, 0);
        // Stops early on the last page when fewer than five lines remain.
        for (int i = 0; i < 5 && helpPage * 5 + i < pageLines.length; i++) {
            Renderer.drawText(g, pageLines[helpPage * 5 + i], 30, 80 + i * 36, 20, 0x412000);
        }
        Renderer.drawNavArrows(g, helpPage > 0, helpPage < helpPageCount - 1);
    }

    private static void handlePageKeys() {
        // Up, 2, left or 4 go back a page; down, 8, right or 6 go forward; the bounds keep
        // helpPage within 0 to helpPageCount - 1.
        if (isKeyPressed(16388 | 4112) && helpPage > 0) {
            helpPage--;
        } else if (isKeyPressed(33024 | 8256) && helpPage < helpPageCount - 1) {
            helpPage++;
        } else if (isKeyPressed(262144)) {
            setScreen(returnScreen);
        }
        clearKeys();
    }

    // =====================================================================
    // Levels
    // =====================================================================

    /**
     * Loads currentLevel: its map (levels share a map and tileset per chapter of four), the level
     * script, and a fresh game state; then play starts.
     */
    private static void loadLevel() {
        // Levels 0-3 use map "t0", 4-7 "t1" and so on; mapId alternates by chapter, e.g. level 9
        // is chapter 2 and gets mapId 0.
        chapterIndex = currentLevel;
        Camera.primaryMapName = "t" + currentLevel / 4;
        Camera.secondaryMapName = Camera.primaryMapName;
        Camera.mapId = currentLevel / 4 % 2;
        Camera.resetRouteState();
        Camera.loadMap();
        // One entry per 16-pixel tile: map width in tiles times the pixel height divided by 16.
        GameData.tileTypes = new byte[Camera.getMapWidth() * (Camera.getMapPixelHeight() >> 4)];
        for (int i = 0; i < GameData.tileTypes.length; i++) {
            GameData.tileTypes[i] = Camera.getCollision(i);
        }
        if (wantSave) {
            wantSave = false;
            saveProgress();
        }
        resetGame();
        // Stored after resetGame has set the defence, so the result screen compares against the
        // level's start value.
        GameMenuScreens.startDefense = GameData.cityDefense;
        GameMenuScreens.loadGuideImages();
        GameMenuScreens.loadDialogImages();
        Overlay.initParticles(8);
        // The start position is then clamped onto the map by updateCursor.
        cursorX = 96;
        cursorY = 96;
        Camera.moveTo(0, 0);
        updateCursor();
        // Captured here because setScreen(10) recomputes restarting as false.
        boolean restart = restarting;
        setScreen(10);
        GameData.playMusic(GameData.battleMusic);
        // Only the first matching case runs: the first guide on level 0 until activated, then the
        // restart prompt, then the finish prompt, then the new-hero screen when the hero for
        // unlockedLevels + 1, capped at 5, is still locked (unlockedLevels 3 checks
        // heroUnlocked[4]).
        if (currentLevel == 0 && !GameData.activated) {
            GameMenuScreens.showGuide(-1);
        } else if (restart && !GameData.resetPromptSeen) {
            GameMenuScreens.showGuide(17);
        } else if (currentLevel > 0 && !GameData.finishPromptSeen) {
            GameMenuScreens.showGuide(16);
        } else if (GameData.activated && !GameData.heroUnlocked[Math.min(GameData.unlockedLevels + 1, 5)]) {
            GameMenuScreens.prepareNewHero(false);
            setScreen(17);
        }
    }

    /**
     * Empties every tower and enemy slot, restores the level's starting gold and defence, and
     * runs the level script again from its first wave.
     */
    public static void resetGame() {
        // The script is loaded and advanced once before the slots are cleared, so the first wave
        // can start on the first play tick.
        ScriptPlayer.loadScript(currentLevel);
        ScriptPlayer.advanceScript();
        for (int i = 0; i < 35; i++) {
            GameData.towers[i] = null;
            GameData.towerSprites[i] = null;
            GameData.towerActive[i] = false;
            GameData.deferred[i] = false;
            GameData.lockTargets[i] = -1;
            // -32 never equals a cursor position, since the cursor is clamped to 0 and above.
            GameData.towerCells[i][0] = -32;
            GameData.towerCells[i][1] = -32;
        }
        for (int i = 0; i < 12; i++) {
            GameData.releaseSlot(i);
            GameData.releaseFx(i);
        }
        // e.g. carried gold 150 starts at 300 and carried gold 520 starts at 520.
        GameData.setGold(Math.max(300, GameData.carriedGold));
        GameData.cityDefense = 10;
        GameData.paused = false;
        GameData.frozen = false;
        GameData.skillActive = false;
        ScriptPlayer.score = 0;
        ScriptPlayer.clearFlags();
        waveActive = false;
        waveStarted = false;
        waveNumber = 0;
        menuOpen = false;
        upgradeMenuOpen = false;
        overlayMode = 0;
        Overlay.flashFrames = 9;
        Renderer.messageShown = false;
        Renderer.dialogShown = false;
    }

    // =====================================================================
    // Play
    // =====================================================================

    private static void updatePlay() {
        boolean guide = overlayMode == 4 && GameData.guideActive;
        // Guide steps 5 and 9 belong to the shop, so the screen switches there and play stops this
        // tick.
        if (guide && (GameMenuScreens.guideStep == 5 || GameMenuScreens.guideStep == 9)) {
            // the shop guides are drawn over the shop
            setScreen(12);
            return;
        }
        // Keys are handled only with no dialog open; the overlays take precedence over play keys.
        if (!Renderer.messageShown && !Renderer.dialogShown) {
            if (guide) {
                GameMenuScreens.handleGuideKeys();
            } else if (overlayMode == 3) {
                GameMenuScreens.handleReviveKeys();
            } else if (overlayMode == 2) {
                GameMenuScreens.handleDefeatKeys();
            } else {
                handlePlayKeys();
            }
        }
        // The handler may have moved to the pause menu, shop or another screen; the world must not
        // update then.
        if (state != 10 && state != 30) {
            return;
        }
        // After about 40 ticks, roughly 3.2 seconds, the range guide moves on by itself.
        if (overlayMode == 4 && GameMenuScreens.guideStep == 3 && ++guideTicks > 40) {
            // the range guide has no keys of its own; the upgrade guide follows it
            guideTicks = 0;
            GameMenuScreens.showGuide(1);
        }
        // Guide, defeat, revive and pause all freeze the script, the waves and the enemies.
        if (guide || overlayMode == 2 || overlayMode == 3 || GameData.paused) {
            return;
        }
        // Order matters: the script may start a wave that updateWave then runs in the same tick,
        // before enemies move.
        ScriptPlayer.runScript();
        ScriptPlayer.updateTimer();
        updateWave();
        moveEnemies();
    }

    private static void handlePlayKeys() {
        if (menuOpen) {
            handleMenuKeys();
        } else if (isKeyPressed(1024)) {
            togglePause();
        } else if (isKeyPressed(2048)) {
            triggerSkill();
        } else if (isKeyPressed(131072)) {
            setScreen(16);
        } else if (isKeyPressed(262144)) {
            setScreen(12);
        } else if (isKeyPressed(2)) {
            Camera.moveTo(Camera.getCameraX(), Camera.getCameraY() - 32);
        } else if (isKeyPressed(8)) {
            Camera.moveTo(Camera.getCameraX(), Camera.getCameraY() + 32);
        } else if (isKeyPressed(65568)) {
            openBuildMenu();
        } else {
            moveCursor();
            updateCursor();
        }
        // Clears all keys after one action per tick, also for the tower menu branch.
        clearKeys();
    }

    private static void drawPlay(Graphics g) {
        // Defeat and revive replace the whole play view.
        if (overlayMode == 2) {
            GameMenuScreens.drawDefeat(g);
            return;
        }
        if (overlayMode == 3) {
            GameMenuScreens.drawRevive(g);
            return;
        }
        Camera.draw(g, Camera.getCameraX(), Camera.getCameraY());
        Renderer.renderAll(g);
        Renderer.setFullClip(g);
        g.setColor(canPlace ? 0xFFFF00 : 0xFF0000);
        // Drawn in screen coordinates as a 32-pixel square, yellow where a tower can be built and
        // red otherwise.
        g.drawRect(cursorX - Camera.getCameraX(), cursorY - Camera.getCameraY(), 31, 31);
        if (menuOpen) {
            drawTowerMenu(g);
        }
        Overlay.render(g);
        Overlay.drawFlash(g);
        drawHud(g);
        if (overlayMode == 4) {
            GameMenuScreens.drawGuide(g);
        }
    }

    private static void drawHud(Graphics g) {
        Renderer.setFullClip(g);
        int x = 0;
        g.drawImage(GameData.hudPanel, x, 0, 20);
        x += GameData.hudPanel.getWidth();
        g.drawImage(GameData.hudSlot1, x, 0, 20);
        x += GameData.hudSlot1.getWidth();
        g.drawImage(GameData.hudSlot2, x, 0, 20);
        x += GameData.hudSlot2.getWidth();
        g.drawImage(GameData.hudSlot3, x, 0, 20);
        // The 14-pixel strip is filled over the panels' top so the numbers sit on a solid band.
        Renderer.fillRect(g, 0, 0, 240, 14, 0x412000);
        // Gold, city defence and wave number at x 4, 90 and 170.
        Renderer.drawNumber(g, GameData.getGold(), 4, 2, 4, 4, 20);
        Renderer.drawNumber(g, GameData.cityDefense, 90, 2, 4, 4, 20);
        Renderer.drawNumber(g, waveNumber, 170, 2, 4, 4, 20);
        if (GameData.paused) {
            Renderer.drawText(g, "||", 236, 2, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF);
        }
    }

    public static void drawOverlay(Graphics g) {
        Renderer.drawNumber(g, GameData.getGold(), 236, 2, 4, 4, Graphics.TOP | Graphics.RIGHT);
        Renderer.drawMessageDialog(g);
        Renderer.drawSecondaryDialog(g);
    }

    /**
     * Draws n at (x, y) with digit font and size 'font'; maxDigits keeps the lowest digits.
     */
    public static void drawNumber(Graphics g, int x, int y, int maxDigits, int n, int font) {
        // limit becomes 10 to the power maxDigits, e.g. maxDigits 3 draws 1234 as 234; maxDigits 0
        // gives limit 1 and draws 0.
        int limit = 1;
        for (int i = 0; i < maxDigits; i++) {
            limit *= 10;
        }
        // Renderer.drawNumber takes the value first and the position after it, the reverse of this
        // method's order.
        Renderer.drawNumber(g, n % limit, x, y, font, font, 20);
    }

    public static void drawSlidingImage(Graphics g, Image img, int x0, int x1, int y0, int y1, int step, int steps, int centred) {
        Renderer.setFullClip(g);
        // Linear interpolation with integer division: step 0 draws at x0, step equal to steps at
        // x1, e.g. 0 to 100 at step 1 of 3 draws at 33; steps must not be 0.
        g.drawImage(img, x0 + (x1 - x0) * step / steps, y0 + (y1 - y0) * step / steps,
                centred == 1 ? Graphics.HCENTER | Graphics.VCENTER : Graphics.TOP | Graphics.LEFT);
    }

    public static void drawSlidingAnimation(Graphics g, Sprite sprite, int x0, int x1, int y0, int y1, int step, int steps, int centred) {
        sprite.setX(x0 + (x1 - x0) * step / steps);
        sprite.setY(y0 + (y1 - y0) * step / steps);
        sprite.paint(g);
    }

    /**
     * Draws text from offset, wrapped to width, lineGap pixels between lines.
     */
    public static void drawWrappedText(Graphics g, int x, int y, char[] text, int offset, int lineGap, int width, int color, int anchor) {
        int start = offset;
        for (int i = offset; i <= text.length; i++) {
            // A line ends before character i when the characters from start to i together are
            // wider than width; the rest of the text is drawn when i reaches the end.
            if (i == text.length || TextUtil.defaultFont.charsWidth(text, start, i - start + 1) > width) {
                Renderer.drawText(g, new String(text, start, i - start), x, y, anchor, color);
                y += TextUtil.fontHeight + lineGap;
                start = i;
            }
        }
    }

    /**
     * Health bar above enemy i.
     */
    public static void drawUnitHealth(Graphics g, int i) {
        // The bar is 24 pixels wide, centred on the enemy and 30 pixels above its position, in
        // screen coordinates.
        int x = GameData.enemies[i].posX - Camera.getCameraX() - 12;
        int y = GameData.enemies[i].posY - Camera.getCameraY() - 30;
        int max = GameData.enemyScripts[i].maxHealth;
        Renderer.fillRect(g, x, y, 24, 3, 0);
        // Fill width is proportional, e.g. 15 of 60 health gives 6 pixels; negative health draws
        // an empty bar, and maxHealth must not be 0.
        Renderer.fillRect(g, x, y, 24 * Math.max(0, GameData.enemyHealth[i]) / max, 3, 0xFF0000);
    }

    public static void drawScene(Graphics g) {
        if (Renderer.sceneImage != null) {
            Renderer.setFullClip(g);
            g.drawImage(Renderer.sceneImage, 0, 0, 20);
        }
    }

    public static void drawSceneOverlay(Graphics g) {
        Overlay.render(g);
    }

    // ---- grid: 32-pixel cells ----
    public static int cellCenterX(int x) {
        // Division rounds toward zero, e.g. x 70 gives 64 + 16 = 80.
        return x / 32 * 32 + 16;
    }

    public static int cellCenterY(int y) {
        return y / 32 * 32 + 16;
    }

    public static int cellFloorX(int x) {
        return x / 32 * 32;
    }

    public static int cellFloorY(int y) {
        return y / 32 * 32;
    }

    /**
     * A cell's top-left corner to its centre, where tower sprites stand.
     */
    public static int[] offsetPoint(int[] point) {
        // Returns a new array and leaves point unchanged.
        return new int[]{point[0] + 16, point[1] + 16};
    }

    public static int[] snapPoint(int[] point) {
        return new int[]{cellFloorX(point[0]), cellFloorY(point[1])};
    }

    public static void placeSpriteAt(Sprite sprite, int[] point) {
        sprite.setX(point[0]);
        sprite.setY(point[1]);
    }

    // ---- cursor ----
    /**
     * Arrows or 2 4 6 8 move the cursor a cell; the camera follows it within the map.
     */
    public static void moveCursor() {
        // Only one direction moves per tick, tested left, right, up, then down.
        if (isKeyPressed(4112)) {
            cursorX -= 32;
        } else if (isKeyPressed(8256)) {
            cursorX += 32;
        } else if (isKeyPressed(16388)) {
            cursorY -= 32;
        } else if (isKeyPressed(33024)) {
            cursorY += 32;
        } else {
            return;
        }
        updateCursor();
        // The camera moves only as far as needed to keep the cursor's cell on screen, e.g. cursorX
        // 320 with camera 0 clamps to 112; the vertical upper bound is cursorY - 16.
        Camera.moveTo(MathUtil.clamp(Camera.getCameraX(), cursorX + 32 - 240, cursorX),
                MathUtil.clamp(Camera.getCameraY(), cursorY + 32 - 320, cursorY - 16));
    }

    /**
     * Keeps the cursor on the map and finds whether its cell takes a tower. The tower under the
     * cursor shows its range.
     */
    public static void updateCursor() {
        // The highest start is the last whole 32-pixel cell, e.g. a 500-pixel map gives 448.
        cursorX = MathUtil.clamp(cursorX, 0, Camera.getMapPixelWidth() / 32 * 32 - 32);
        cursorY = MathUtil.clamp(cursorY, 0, Camera.getMapPixelHeight() / 32 * 32 - 32);
        // e.g. cursor 64, 32 on a map 30 tiles wide gives tile 2 * 30 + 4 = 64.
        cursorCell = cursorY / 16 * Camera.getMapWidth() + cursorX / 16;
        int tower = towerAtCursor();
        for (int i = 0; i < 35; i++) {
            if (GameData.towers[i] != null) {
                // Only the tower under the cursor is marked, so only it shows its range.
                GameData.towers[i].selected = i == tower;
            }
        }
        // A cell takes a tower only when no tower stands there and its top-left tile type is 0.
        canPlace = tower < 0 && GameData.tileTypes[cursorCell] == 0;
    }

    private static int towerAtCursor() {
        for (int i = 0; i < 35; i++) {
            // A slot must be both active and at exactly the cursor's cell to count.
            if (GameData.towerActive[i] && GameData.towerCells[i][0] == cursorX && GameData.towerCells[i][1] == cursorY) {
                return i;
            }
        }
        return -1;
    }

    // ---- build, upgrade and sell ----
    public static void openBuildMenu() {
        updateCursor();
        menuSelection = 0;
        // With a tower the upgrade and sell menu opens; on an empty cell the build menu opens only
        // if building is possible; otherwise nothing opens.
        if (towerAtCursor() >= 0) {
            menuOpen = true;
            upgradeMenuOpen = true;
        } else if (canPlace) {
            menuOpen = true;
            upgradeMenuOpen = false;
        }
    }

    public static void handleMenuKeys() {
        if (upgradeMenuOpen) {
            // Any direction flips between upgrade (0) and sell (1).
            if (isKeyPressed(16388 | 33024 | 4112 | 8256)) {
                menuSelection = 1 - menuSelection;
            } else if (isKeyPressed(65568 | 131072 | 262144)) {
                closeUpgradeMenu();
                applyUpgrade();
            }
        } else if (isKeyPressed(4112 | 16388)) {
            // Six tower types with wraparound in both directions.
            menuSelection = (menuSelection + 5) % 6;
        } else if (isKeyPressed(8256 | 33024)) {
            menuSelection = (menuSelection + 1) % 6;
        } else if (isKeyPressed(65568 | 131072)) {
            placeUnit();
        } else if (isKeyPressed(262144)) {
            menuOpen = false;
        }
    }

    public static void closeUpgradeMenu() {
        upgradeMenuOpen = false;
    }

    /**
     * Closes the tower menu. With fire or the left soft key down, selection 0 raises the tower
     * under the cursor a level and selection 1 sells it.
     */
    public static void applyUpgrade() {
        menuOpen = false;
        int tower = towerAtCursor();
        if (tower < 0 || !isKeyPressed(65568 | 131072)) {
            return;
        }
        Effect effect = GameData.towers[tower];
        if (menuSelection == 1) {
            // Only marks the tower; no gold changes here.
            effect.selling = true;
            return;
        }
        // Level 2 is the highest of the three, and a pending upgrade blocks buying another.
        if (effect.towerLevel >= 2 || effect.upgrading) {
            showMessage("\u0110\u00e3 \u0111\u1ea1t c\u1ea5p t\u1ed1i \u0111a");
            return;
        }
        // The cost of the next level, e.g. a CannonTower (base 6) at level 0 costs costs[7] = 60.
        int cost = LevelData.costs[effect.baseIndex + effect.towerLevel + 1];
        if (GameData.getGold() < cost) {
            showMessage("Kh\u00f4ng \u0111\u1ee7 v\u00e0ng");
            return;
        }
        // Gold is paid now; the level change itself is left to the tower through its upgrading
        // flag.
        GameData.setGold(GameData.getGold() - cost);
        effect.upgrading = true;
        showMessage("N\u00e2ng c\u1ea5p \u0111\u00e3 th\u00e0nh c\u00f4ng");
    }

    /**
     * Builds a tower of type menuSelection on the cursor's cell.
     */
    public static void placeUnit() {
        menuOpen = false;
        // Rechecks the cell, since the state may have changed while the menu was open.
        updateCursor();
        if (!canPlace) {
            return;
        }
        // The level-0 cost of the chosen type, e.g. selection 4 costs costs[12] = 100.
        int cost = LevelData.costs[menuSelection * 3];
        if (GameData.getGold() < cost) {
            showMessage("Kh\u00f4ng \u0111\u1ee7 v\u00e0ng");
            return;
        }
        // Takes the first empty slot; with all 35 taken nothing is built and no gold is taken.
        int slot = 0;
        while (slot < 35 && GameData.towers[slot] != null) {
            slot++;
        }
        if (slot == 35) {
            return;
        }
        int index = menuSelection * 3;
        Effect tower;
        switch (menuSelection) {
            case 0:
                tower = new FixedTurret(index);
                break;
            case 1:
                tower = new RotatingTurret(index);
                break;
            case 2:
                tower = new CannonTower(index);
                break;
            case 3:
                tower = new SplashTower(index);
                break;
            case 4:
                tower = new IceTower(index);
                break;
            default:
                tower = new PoisonTower(index);
                break;
        }
        tower.baseIndex = index;
        tower.targetIndex = -1;
        GameData.setGold(GameData.getGold() - cost);
        GameData.towers[slot] = tower;
        // The sprite is a copy of the prototype at frameBase + type * 3.
        GameData.towerSprites[slot] = Sprite.createSprite(GameData.towerPrototypes[GameData.frameBase + index]);
        GameData.towerCells[slot][0] = cursorX;
        GameData.towerCells[slot][1] = cursorY;
        GameData.towerActive[slot] = true;
        GameData.lockTargets[slot] = -1;
        // Tower sprites stand at the cell's centre.
        placeSpriteAt(GameData.towerSprites[slot], offsetPoint(GameData.towerCells[slot]));
        // Run again so canPlace turns false and the new tower shows its range.
        updateCursor();
    }

    private static void drawTowerMenu(Graphics g) {
        int x = cursorX - Camera.getCameraX();
        int y = cursorY - Camera.getCameraY();
        Renderer.drawStyledBox(g, 20, 270, 200, 44, 0);
        if (upgradeMenuOpen) {
            Effect effect = GameData.towers[towerAtCursor()];
            // The range preview uses the tower's type, baseIndex / 3.
            Renderer.drawRangePreview(g, x, y, effect.baseIndex / 3);
            Renderer.drawText(g, "N\u00e2ng c\u1ea5p", 40, 276, 20, menuSelection == 0 ? 0xFF335A : 0x412000);
            if (effect.towerLevel < 2) {
                Renderer.drawNumber(g, LevelData.costs[effect.baseIndex + effect.towerLevel + 1], 200, 278, 4, 4, Graphics.TOP | Graphics.RIGHT);
            }
            Renderer.drawText(g, "B\u00e1n", 40, 294, 20, menuSelection == 1 ? 0xFF335A : 0x412000);
        } else {
            Renderer.drawRangePreview(g, x, y, menuSelection);
            for (int i = 0; i < 6; i++) {
                Renderer.fillRect(g, 30 + i * 30, 278, 24, 24, i == menuSelection ? 0xFF335A : 0x673D15);
                Renderer.drawNumber(g, i + 1, 42 + i * 30, 285, 4, 4, Graphics.TOP | Graphics.HCENTER);
            }
            Renderer.drawNumber(g, LevelData.costs[menuSelection * 3], 210, 300, 4, 4, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public static void togglePause() {
        GameData.paused = !GameData.paused;
    }

    // ---- waves and enemies ----
    /**
     * Runs the wave the script started: its enemies enter one by one; once all are gone the
     * script goes on, and a script that starts no further wave ends the level.
     */
    private static void updateWave() {
        if (!waveActive) {
            return;
        }
        if (!waveStarted) {
            waveStarted = true;
            waveNumber++;
            // e.g. the third wave of level 5 has 4 + 3 + 2 = 9 enemies.
            waveSize = 4 + waveNumber + currentLevel / 2;
            spawned = 0;
            spawnTicks = 0;
            // The first level's tutorial guides appear at the start of waves 2 and 3 until the
            // game is activated.
            if (currentLevel == 0 && !GameData.activated && waveNumber == 2) {
                GameMenuScreens.showGuide(4);
            } else if (currentLevel == 0 && !GameData.activated && waveNumber == 3) {
                GameMenuScreens.showGuide(8);
            }
        }
        // Enemies come every 15 ticks, about 1.2 seconds; the type is (currentLevel + waveNumber -
        // 1) % 9, e.g. level 3 wave 2 gives type 4. When no slot is free spawnTicks stays at 0 or
        // below and the spawn is tried again next tick.
        if (spawned < waveSize && --spawnTicks <= 0 && spawnEnemy((currentLevel + waveNumber - 1) % 9)) {
            spawned++;
            spawnTicks = 15;
        }
        if (spawned < waveSize) {
            return;
        }
        // The wave ends only when every spawned enemy has died or reached the city.
        for (int i = 0; i < 12; i++) {
            if (GameData.enemyAlive[i]) {
                return;
            }
        }
        waveActive = false;
        waveStarted = false;
        // The script gets one step and one run to start another wave; if none starts, the level's
        // end message is shown.
        ScriptPlayer.advanceScript();
        ScriptPlayer.runScript();
        if (!waveActive) {
            showMessage("Nhi\u1ec7m v\u1ee5 \u0111\u01b0\u1ee3c ho\u00e0n th\u00e0nh");
        }
    }

    /**
     * Puts an enemy of the type at the start of a route, in the first free slot.
     */
    public static boolean spawnEnemy(int type) {
        int slot = 0;
        // A slot is free only with no enemy and no death animation in it.
        while (slot < 12 && (GameData.enemyScripts[slot] != null || GameData.fxActive[slot])) {
            slot++;
        }
        if (slot == 12) {
            return false;
        }
        // routeTilesC is used when it has entries; otherwise enemies alternate between routes A
        // and B by spawn count, using A when B is empty.
        int[] route = Camera.routeTilesC;
        if (route.length == 0) {
            route = spawned % 2 == 0 || Camera.routeTilesB.length == 0 ? Camera.routeTilesA : Camera.routeTilesB;
        }
        GameData.enemies[slot] = Sprite.createSprite(GameData.enemyImages[type]);
        GameData.enemyScripts[slot] = new ScriptPlayer(type);
        GameData.enemyHealth[slot] = GameData.enemyScripts[slot].maxHealth;
        GameData.enemyTypes[slot] = (byte) type;
        GameData.enemyAlive[slot] = true;
        GameData.enemyVisible[slot] = true;
        enemyRoute[slot] = route;
        enemyStep[slot] = 0;
        // -1 matches no facing, so the first move always sets the action.
        enemyFacing[slot] = -1;
        GameData.enemies[slot].setX(routeX(route[0]));
        GameData.enemies[slot].setY(routeY(route[0]));
        return true;
    }

    // a route entry is the top-left 16-pixel tile of a 32-pixel block; enemies walk its centre
    private static int routeX(int tile) {
        // e.g. tile 65 on a map 30 tiles wide is column 5, giving x 96; routeY puts the enemy 8
        // pixels below the block's centre, e.g. row 2 gives 56.
        return tile % Camera.getMapWidth() * 16 + 16;
    }

    private static int routeY(int tile) {
        return tile / Camera.getMapWidth() * 16 + 24;
    }

    /**
     * Walks each enemy toward its next route block by its remaining actions, facing its way. One
     * that reaches the last block has reached the city.
     */
    public static void moveEnemies() {
        for (int i = 0; i < 12; i++) {
            if (!GameData.enemyAlive[i]) {
                continue;
            }
            Sprite enemy = GameData.enemies[i];
            int[] route = enemyRoute[i];
            // currentSpeed gives the most pixels the enemy may move along each axis this tick.
            int step = GameData.enemyScripts[i].currentSpeed();
            // enemyStep stays below route.length - 1 because reaching the last entry frees the
            // slot, so entry + 1 is always in the route.
            int dx = routeX(route[enemyStep[i] + 1]) - enemy.posX;
            int dy = routeY(route[enemyStep[i] + 1]) - enemy.posY;
            // Horizontal movement picks the facing first: 2 left, 3 right, then 1 up, and 0 for
            // down or no movement.
            int facing = dx < 0 ? 2 : dx > 0 ? 3 : dy < 0 ? 1 : 0;
            if (facing != enemyFacing[i]) {
                enemyFacing[i] = facing;
                enemy.setAction((byte) facing);
            }
            // Each axis is clamped on its own, e.g. dx 10 with step 4 moves 4 pixels and dx 3
            // moves 3.
            enemy.setX(enemy.posX + MathUtil.clamp(dx, -step, step));
            enemy.setY(enemy.posY + MathUtil.clamp(dy, -step, step));
            // The step advances only on an exact arrival at the next entry; arriving at the last
            // one reaches the city.
            if (enemy.posX == routeX(route[enemyStep[i] + 1]) && enemy.posY == routeY(route[enemyStep[i] + 1])
                    && ++enemyStep[i] == route.length - 1) {
                reachCity(i);
            }
        }
    }

    private static void reachCity(int i) {
        // The enemy leaves without paying gold or score.
        GameData.releaseSlot(i);
        GameData.cityDefense--;
        Overlay.flashFrames = 0;
        Overlay.flashMode = 2;
        // At 0 or below the music stops and the revive overlay opens; buying the revive (code -2)
        // sets the defence to 20.
        if (GameData.cityDefense <= 0) {
            GameData.stopMusic();
            GameMenuScreens.loadResultImages();
            overlayMode = 3;
        }
    }

    /**
     * Removes enemies whose health is gone: pays their gold and score, frees the slot and plays
     * the death animation there.
     */
    public static void updateKills() {
        for (int i = 0; i < 12; i++) {
            // All dead enemies are paid in one pass, using the gold and score of their
            // ScriptPlayer.
            if (GameData.enemyAlive[i] && GameData.enemyHealth[i] <= 0) {
                GameData.addCoins(GameData.enemyScripts[i].killGold);
                ScriptPlayer.score += GameData.enemyScripts[i].killScore;
                // The death animation takes the fx slot at the same index, which blocks spawnEnemy
                // there until releaseFx.
                GameData.fxObjects[i] = Sprite.createSprite(GameData.deathSprite);
                GameData.fxObjects[i].setX(GameData.enemies[i].posX);
                GameData.fxObjects[i].setY(GameData.enemies[i].posY);
                GameData.fxActive[i] = true;
                // Released last because the position above is read from the enemy's sprite.
                GameData.releaseSlot(i);
            }
        }
    }

    // ---- hero skill ----
    public static void triggerSkill() {
        // Without the skill the purchase prompt for code -6 opens; buying it sets slot5Owned.
        if (!GameData.slot5Owned) {
            openPurchase(-6, true);
            return;
        }
        if (!GameData.skillActive) {
            // Placed at map position 120, 200 pixels from the camera's top-left, the middle of the
            // lower screen.
            GameData.skillSprite.show(Camera.getCameraX() + 120, Camera.getCameraY() + 200, (byte) 0);
            GameData.skillActive = true;
            skillPending = true;
        }
    }

    /**
     * The skill hits every enemy within 96 pixels of its centre once, and ends with its
     * animation.
     */
    public static void checkHits() {
        // The damage is applied once, on the first call after triggerSkill; later calls only wait
        // for the animation to end before the skill can be used again.
        if (skillPending) {
            skillPending = false;
            for (int i = 0; i < 12; i++) {
                if (GameData.enemyAlive[i]) {
                    int dx = GameData.enemies[i].posX - GameData.skillSprite.posX;
                    int dy = GameData.enemies[i].posY - GameData.skillSprite.posY;
                    // Compares squared distances, so the radius is 96 pixels and each enemy inside
                    // loses 60 health.
                    if (dx * dx + dy * dy < 96 * 96) {
                        GameData.enemyHealth[i] -= 60;
                    }
                }
            }
            updateKills();
        } else if (GameData.skillSprite.isActionDone(1)) {
            GameData.skillActive = false;
        }
    }

    // ---- script state ----
    public static boolean checkAccess(int level) {
        // Level 0 is always open; any higher level needs the full version.
        return level < 1 || GameData.fullVersion;
    }

    public static void setList(String[] items) {
        listItems = items;
        listCursor = 0;
    }

    public static void setHideFlag(int bit) {
        hideFlags |= 1 << bit;
    }

    public static void clearHideFlag(int bit) {
        hideFlags &= ~(1 << bit);
    }

    public static boolean isHideFlagSet(byte bit) {
        return (hideFlags & (1 << bit)) != 0;
    }

    public static void setBranchFlag(int bit) {
        branchFlags |= 1 << bit;
    }

    public static void clearBranchFlag(int bit) {
        branchFlags &= ~(1 << bit);
    }

    public static boolean isBranchFlagClear(int bit) {
        return (branchFlags & (1 << bit)) == 0;
    }

    public static void setBitD(int bit) {
        bitsD |= 1 << bit;
    }

    public static void clearBitD(int bit) {
        bitsD &= ~(1 << bit);
    }

    // =====================================================================
    // Purchases
    // =====================================================================

    /**
     * Opens the prompt for an item: -1 full version, -2 revive, -3 to -8 the shop's cards; a
     * positive code is the full version as well. The answer comes from SmsBilling.
     */
    public static void openPurchase(int code, boolean confirm) {
        // Any positive code becomes -1, the full version.
        purchaseCode = code > 0 ? -1 : code;
        // The prompt and buy both return to the screen recorded here.
        GameMenuScreens.prevScreen = state;
        if (confirm) {
            setScreen(18);
        } else {
            buy();
        }
    }

    private static void drawPurchase(Graphics g) {
        GameMenuScreens.drawFrame(g);
        Renderer.drawStyledBox(g, 30, 110, 180, 100, 0);
        // Code -1 uses index 0 and code -8 index 7.
        int item = -purchaseCode - 1;
        if (priceOffsets[item] == -100) {
            Renderer.drawText(g, messageTitle, 120, 130, Graphics.TOP | Graphics.HCENTER, 0x412000);
            Renderer.drawText(g, messageBody, 120, 160, Graphics.TOP | Graphics.HCENTER, 0x412000);
        } else {
            Renderer.drawText(g, "Gi\u00e1", 100, 150, Graphics.TOP | Graphics.RIGHT, 0x412000);
            // e.g. base 2 with offset 1 shows 3.
            Renderer.drawNumber(g, PRICES[item] + priceOffsets[item], 110, 150, 0, 0, 20);
        }
        Renderer.drawTwoLabels(g, "OK", "X", 0xFFFFFF);
    }

    private static void handlePurchaseKeys() {
        // Confirm buys only a priced item; on an information item confirm, like the right soft
        // key, just returns.
        if (isKeyPressed(65568 | 131072) && priceOffsets[-purchaseCode - 1] != -100) {
            buy();
        } else if (isKeyPressed(65568 | 131072 | 262144)) {
            setScreen(GameMenuScreens.prevScreen);
        }
        clearKeys();
    }

    private static void buy() {
        // Returns first, so the result message appears over the previous screen.
        setScreen(GameMenuScreens.prevScreen);
        // When the payment is not confirmed a message is shown and nothing is granted.
        if (!SmsBilling.requestPayment(purchaseCode)) {
            showMessage("Mua kh\u00f4ng th\u00e0nh c\u00f4ng");
            return;
        }
        switch (purchaseCode) {
            case -1:
                GameData.fullVersion = true;
                break;
            case -2:
                // Revive: defence 20, 500 gold, the overlay closes and the battle music starts
                // again, since reachCity stopped it.
                GameData.cityDefense = 20;
                GameData.addCoins(500);
                overlayMode = 0;
                GameData.playMusic(GameData.battleMusic);
                break;
            case -3:
                GameData.slot1Paid = true;
                GameData.addCoins(2000);
                break;
            case -4:
                GameData.slot2Paid = true;
                GameData.slot2Owned = true;
                // Adds 10 only at 10 or below, e.g. 7 becomes 17 and 12 stays 12.
                if (GameData.cityDefense <= 10) {
                    GameData.cityDefense += 10;
                }
                break;
            case -5:
                GameData.slot3Paid = true;
                GameData.slot3Owned = true;
                break;
            case -6:
                GameData.slot5Paid = true;
                GameData.slot5Owned = true;
                break;
            case -7:
                GameData.slot4Paid = true;
                GameData.slot4Owned = true;
                break;
            // Code -8 and any code not listed get this bundle.
            default:
                GameData.slot0Paid = true;
                GameData.addCoins(2000);
                GameData.slot2Owned = true;
                GameData.slot3Owned = true;
                GameData.slot5Owned = true;
                break;
        }
        // Progress is saved, but the purchase flags set above are not part of the record.
        saveProgress();
        showMessage("Mua th\u00e0nh c\u00f4ng");
    }

    // =====================================================================
    // Saving
    // =====================================================================

    /**
     * Writes the progress to the record store "save". Purchases are not part of it.
     */
    public static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The layout must match loadProgress field for field: 1 level byte, 16 star bytes, 16
            // record ints, carried gold, volume, activated, 6 hero flags and 2 prompt flags, 95
            // bytes in all.
            out.writeByte(GameData.unlockedLevels);
            out.write(GameData.levelStars);
            for (int i = 0; i < 16; i++) {
                out.writeInt(GameData.levelRecords[i]);
            }
            out.writeInt(GameData.carriedGold);
            out.writeByte(GameData.volume);
            out.writeBoolean(GameData.activated);
            for (int i = 0; i < 6; i++) {
                out.writeBoolean(GameData.heroUnlocked[i]);
            }
            out.writeBoolean(GameData.finishPromptSeen);
            out.writeBoolean(GameData.resetPromptSeen);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The store holds one record: the first save adds it as record 1 and later saves
            // overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // On failure the progress is simply not written.
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved progress; false when there is none.
     */
    public static boolean loadProgress() {
        try {
            // With create false a missing store throws, which the catch turns into false.
            RecordStore store = RecordStore.openRecordStore("save", false);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            if (data == null) {
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // readByte is signed, so this holds counts up to 127.
            GameData.unlockedLevels = in.readByte();
            in.readFully(GameData.levelStars);
            for (int i = 0; i < 16; i++) {
                GameData.levelRecords[i] = in.readInt();
            }
            GameData.carriedGold = in.readInt();
            GameData.volume = in.readByte();
            GameData.activated = in.readBoolean();
            for (int i = 0; i < 6; i++) {
                GameData.heroUnlocked[i] = in.readBoolean();
            }
            GameData.finishPromptSeen = in.readBoolean();
            GameData.resetPromptSeen = in.readBoolean();
            return true;
        } catch (Exception e) {
            // A short or damaged record returns false, but fields read before the failure keep
            // their new values.
            return false;
        }
    }
}
