/*
 * Holds the game's shared state as static fields: images and sprite prototypes that initialize
 * loads once, parallel per-slot arrays for 35 towers and 12 enemies that share slot numbers, the
 * current level's values, the saved progress, the purchase flags and the looping music player.
 * initialize must run before any prototype is copied with Sprite.createSprite. Music state is
 * linked: playMusic records the track, and setVolume stops, restarts or rescales playback from
 * that record. setActivated writes progress at once through TowerGameCanvas.saveProgress.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's data: images and sprite prototypes, the tower and enemy slots, the level's state,
 * the player's progress and purchases, and the music.
 */
public final class GameData {

    // ---- resources ----
    public static Image edgeImage, hudPanel, hudSlot1, hudSlot2, hudSlot3, softKeyImage;
    /**
     * Filled by initialize from "/n/num0" to "/n/num5", one image per index.
     */
    public static Image[] digitImages = new Image[6];
    public static Image[] loadedImages = new Image[6];
    public static byte[] glyphData;
    /**
     * The first six entries are the main menu's labels, in the order that
     * TowerGameCanvas.handleMainMenuKeys acts on menu items 0 to 5.
     */
    public static String[] texts = {
        "B\u1eaft \u0111\u1ea7u", "Ti\u1ebfp t\u1ee5c", "Thi\u1ebft l\u1eadp", "Tr\u1ee3 gi\u00fap",
        "Gi\u1edbi thi\u1ec7u", "Tho\u00e1t", "\u00c2m l\u01b0\u1ee3ng"
    };

    // ---- sprite prototypes, copied with Sprite.createSprite ----
    public static Sprite hitSprite, upgradeSprite, sellSprite, blastSprite, deathSprite, markerSprite, skillSprite, hero;
    public static Sprite slot0Sprite, slot1Sprite, slot2Sprite, slot4Sprite;
    public static Sprite victorySprite, leftRankSprite, middleRankSprite, rightRankSprite;
    /**
     * initialize loads these from "/s/h" + i % 6, so entries i and i + 6 use the same image file
     * but are separate Sprite objects.
     */
    public static Sprite[] heroPrototypes = new Sprite[18];
    public static int animationSet = 0;
    // tower prototypes by type * 3 + level, from frameBase
    public static Sprite[] towerPrototypes = new Sprite[18];
    /**
     * Added to type * 3 + level when placeUnit picks a tower prototype to copy.
     */
    public static int frameBase = 0;
    // enemy prototypes by enemy type
    public static Sprite[] enemyImages = new Sprite[9];
    // story entities moved by the script
    public static Sprite[] entities = new Sprite[0];
    public static int entityCount = 0;

    // ---- the 35 tower slots ----
    public static Effect[] towers = new Effect[35];
    /**
     * towerCells holds the top-left pixel of the tower's 32-pixel cell, set to -32, -32 by
     * resetGame for an empty slot; towerActive is what towerAtCursor tests, and lockTargets uses
     * -1 for no target.
     */
    public static Sprite[] towerSprites = new Sprite[35];
    public static int[][] towerCells = new int[35][2];
    public static boolean[] towerActive = new boolean[35];
    public static boolean[] deferred = new boolean[35];
    public static int[] lockTargets = new int[35];
    public static int[] towerOrder = new int[35];
    public static int towerStart, towerEnd;
    // scenery sprites that keep cells buildable (Camera.checkCell)
    public static int firstSpriteIndex = 0, spriteCount = 0;

    // ---- the 12 enemy slots ----
    public static Sprite[] enemies = new Sprite[12];
    /**
     * A slot counts as taken while enemyScripts[i] is set or fxActive[i] is true, so a death
     * animation keeps its slot from being reused until releaseFx.
     */
    public static ScriptPlayer[] enemyScripts = new ScriptPlayer[12];
    public static boolean[] enemyVisible = new boolean[12];
    public static boolean[] enemyAlive = new boolean[12];
    /**
     * Starts at the ScriptPlayer's maxHealth; TowerGameCanvas.updateKills removes an enemy once
     * this reaches 0 or less.
     */
    public static int[] enemyHealth = new int[12];
    public static byte[] enemyTypes = new byte[12];
    public static boolean[] fxActive = new boolean[12];
    public static Sprite[] fxObjects = new Sprite[12];

    // ---- level state ----
    public static boolean flipped = false, frozen = false, paused = false;
    public static boolean skillActive = false, levelActive = false, guideActive = false;
    public static byte[] levelModes = new byte[16];
    /**
     * One byte per 16-pixel map tile, filled by loadLevel; a tower can only be built where the
     * value is 0.
     */
    public static byte[] tileTypes;
    /**
     * resetGame sets 10 per level; reaching 0 or less opens the revive overlay.
     */
    public static int cityDefense;
    /**
     * Only read and changed through getGold, setGold, addCoins and refund.
     */
    private static int gold;

    // ---- progress, saved ----
    public static int unlockedLevels = 1;
    public static byte[] levelStars = new byte[16];
    public static int[] levelRecords = new int[16];
    /**
     * Added to the gold left at victory to give carriedGold, e.g. level 2 adds 140.
     */
    public static int[] levelRewards = {100, 120, 140, 160, 180, 200, 220, 240, 260, 280, 300, 320, 340, 360, 380, 400};
    /**
     * The next level starts with this gold, but never with less than 300 (resetGame).
     */
    public static int carriedGold = 0;
    /**
     * Kept between 0 and 8 by the settings screen.
     */
    public static byte volume = 4;
    public static boolean activated = false, finishPromptSeen = false, resetPromptSeen = false, saveLocked = false;
    public static boolean[] heroUnlocked = new boolean[6];

    // ---- purchases: set only by the billing answer ----
    public static boolean fullVersion = false;
    /**
     * saveProgress writes none of the purchase flags, so they are not restored by loadProgress.
     */
    public static boolean slot0Paid, slot1Paid, slot2Paid, slot3Paid, slot4Paid, slot5Paid;
    public static boolean slot2Owned, slot3Owned, slot4Owned, slot5Owned;

    // ---- music ----
    // music 0 is the menu theme, battleMusic the battle theme
    public static byte battleMusic = 1;
    /**
     * Remembered even while stopped so that raising the volume from 0 can restart the same track.
     */
    private static byte currentMusic = 0;
    /**
     * Null while the music is stopped, the volume is 0 or the track failed to load.
     */
    private static Player player;

    public static void initialize() {
        edgeImage = loadImage("/o/edge");
        hudPanel = loadImage("/o/hud0");
        hudSlot1 = loadImage("/o/hud1");
        hudSlot2 = loadImage("/o/hud2");
        hudSlot3 = loadImage("/o/hud3");
        softKeyImage = loadImage("/o/softkey");
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = loadImage("/n/num" + i);
        }
        hitSprite = loadSprite("/s/hit", 1);
        upgradeSprite = loadSprite("/s/up", 1);
        sellSprite = loadSprite("/s/sell", 1);
        blastSprite = loadSprite("/s/blast", 1);
        deathSprite = loadSprite("/s/die", 1);
        markerSprite = loadSprite("/s/mark", 4);
        skillSprite = loadSprite("/s/skill", 1);
        hero = loadSprite("/s/hero", 4);
        for (int i = 0; i < heroPrototypes.length; i++) {
            // i % 6 repeats the six hero images across all 18 entries.
            heroPrototypes[i] = loadSprite("/s/h" + i % 6, 4);
        }
        slot0Sprite = loadSprite("/s/card0", 2);
        slot1Sprite = loadSprite("/s/card1", 2);
        slot2Sprite = loadSprite("/s/card2", 2);
        slot4Sprite = loadSprite("/s/card4", 2);
        victorySprite = loadSprite("/s/win", 2);
        leftRankSprite = loadSprite("/s/rank", 4);
        // The middle and right rank sprites are copies of the left one, so all three share its
        // image.
        middleRankSprite = Sprite.createSprite(leftRankSprite);
        rightRankSprite = Sprite.createSprite(leftRankSprite);
        for (int i = 0; i < towerPrototypes.length; i++) {
            // The path is the type digit then the level digit, e.g. i = 7 gives "/s/t21"; the
            // animation count depends on flipped at the moment initialize runs, 12 rows when set,
            // 8 otherwise.
            towerPrototypes[i] = loadSprite("/s/t" + i / 3 + "" + i % 3, flipped ? 12 : 8);
        }
        for (int i = 0; i < enemyImages.length; i++) {
            enemyImages[i] = loadSprite("/s/e" + i, 4);
        }
    }

    /**
     * Loads path + ".png". A missing image gives a 1x1 one, so callers never see null.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path + ".png");
        } catch (Exception e) {
            System.out.println("No image " + path);
            return Image.createImage(1, 1);
        }
    }

    /**
     * Sprite table in its plainest form: the whole image is one piece, drawn centred on x with
     * its bottom on y, and every animation shows that frame for three steps.
     */
    private static Sprite loadSprite(String path, int animations) {
        Image image = loadImage(path);
        int w = image.getWidth();
        int h = image.getHeight();
        // Width and height go into bytes, so this table keeps the right values only for images up
        // to 127 pixels each way.
        byte[][] pieces = {{(byte) h, (byte) w, 0, 0}};
        byte[][][] frames = {{{0}, {0, (byte) (-w / 2), (byte) (w / 2), (byte) -h}, {0, 0, (byte) (-w / 2), (byte) -h}}};
        // One all-zero row per animation, so every action index below animations shows the single
        // frame; enemies get 4 rows to match the four facings moveEnemies uses.
        byte[][] frameTable = new byte[animations][3];
        return new Sprite(image, pieces, frames, frameTable);
    }

    // ---- gold ----
    public static int getGold() {
        return gold;
    }

    public static void setGold(int value) {
        gold = value;
    }

    public static void addCoins(int coins) {
        // No upper bound is applied; refund adds in exactly the same way.
        gold += coins;
    }

    public static void refund(int coins) {
        gold += coins;
    }

    /**
     * Sums the best score of all 16 levels.
     */
    public static int getTotalScore() {
        int total = 0;
        for (int i = 0; i < levelRecords.length; i++) {
            total += levelRecords[i];
        }
        return total;
    }

    // ---- slots ----
    public static void releaseSlot(int index) {
        // enemyHealth and enemyTypes are left as they were; the fx arrays are separate so a death
        // animation at the same index survives.
        enemies[index] = null;
        enemyScripts[index] = null;
        enemyAlive[index] = false;
        enemyVisible[index] = false;
    }

    public static void releaseFx(int index) {
        fxActive[index] = false;
        fxObjects[index] = null;
    }

    // ---- music ----
    public static void playMusic(byte music) {
        // Stored before the volume check so that a later setVolume above 0 can start this track.
        currentMusic = music;
        stopMusic();
        if (volume == 0) {
            return;
        }
        try {
            // Any failure, such as a missing file or an unsupported format, lands in the catch and
            // leaves the music off with player null.
            InputStream in = GameData.class.getResourceAsStream("/sound/" + music + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            // A loop count of -1 makes MMAPI repeat the track until it is stopped.
            player.setLoopCount(-1);
            // player is already set here, so setVolume takes its level branch and does not call
            // playMusic again.
            setVolume(volume);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public static void stopMusic() {
        if (player != null) {
            // stop can throw a MediaException; the player is closed and dropped either way.
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }

    public static boolean isMusicPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    /**
     * Volume 0..8; 0 stops the music and a volume above 0 starts it again.
     */
    public static void setVolume(byte value) {
        volume = value;
        if (volume == 0) {
            stopMusic();
        } else if (player == null) {
            playMusic(currentMusic);
        } else {
            // Not every device offers VolumeControl, so a null control leaves the device's own
            // level.
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // Maps 0..8 to 0..100, e.g. volume 3 gives 37 and volume 8 gives 100.
                control.setLevel(volume * 100 / 8);
            }
        }
    }

    // ---- saving ----
    public static void setActivated(boolean value) {
        activated = value;
        // The flag is written to the record store at once, not at the next regular save.
        TowerGameCanvas.saveProgress();
    }
}
