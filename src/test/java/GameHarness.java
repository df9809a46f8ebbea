import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the game in MicroEmulator (headless, on the system class loader so the test sees the
 * game's classes), waits for the main menu, then stops the game's own thread so a test can run
 * the loop a tick at a time: update, then paint, as TowerGameCanvas.run does.
 */
public final class GameHarness {

    public static TowerGameCanvas canvas;
    private static Graphics graphics;

    public static void start() throws Exception {
        // Only the first call boots the emulator; later tests reuse this canvas and all static
        // game state.
        if (canvas != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device",
                "org/microemu/device/large/device.xml", "Midlet"});
        long end = System.currentTimeMillis() + 20000;
        // Stops after 20 seconds even if state 4 is never reached, so a failed start does not hang
        // the suite.
        while (TowerGameCanvas.state != 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        canvas = Midlet.canvas;
        // the loop ends once the MIDlet no longer holds this canvas
        Midlet.canvas = null;
        // Gives the game's own thread time to leave its loop before the test starts driving ticks.
        Thread.sleep(300);
        // An offscreen 240x320 image, so paint can run without the emulator's display.
        graphics = Image.createImage(240, 320).getGraphics();
    }

    public static void tick() {
        TowerGameCanvas.update();
        canvas.paint(graphics);
    }

    public static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    /** Presses and releases a key, then runs one tick. */
    public static void press(int keyCode) {
        // The release follows at once, so no key stays held into the next tick.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        tick();
    }

    public static void pressGame(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    public static void up() {
        pressGame(Canvas.UP);
    }

    public static void down() {
        pressGame(Canvas.DOWN);
    }

    public static void left() {
        pressGame(Canvas.LEFT);
    }

    public static void right() {
        pressGame(Canvas.RIGHT);
    }

    public static void fire() {
        pressGame(Canvas.FIRE);
    }

    /** Ticks until the condition holds, at most n ticks; returns whether it held. */
    public static boolean tickUntil(java.util.function.BooleanSupplier condition, int n) {
        // The check comes before each tick, so a condition that already holds costs no tick.
        for (int i = 0; i < n && !condition.getAsBoolean(); i++) {
            tick();
        }
        return condition.getAsBoolean();
    }

    /** A player who has done the tutorial and seen its prompts, so no guide opens. */
    public static void seasonedPlayer() {
        GameData.activated = true;
        GameData.finishPromptSeen = true;
        GameData.resetPromptSeen = true;
        for (int i = 0; i < GameData.heroUnlocked.length; i++) {
            GameData.heroUnlocked[i] = true;
        }
    }

    /** Kills every enemy on the field through the game's kill path. */
    public static void killAll() {
        // Zeroing health alone kills nothing; updateKills does the killing. Slots 0 to 11 are
        // scanned.
        for (int i = 0; i < 12; i++) {
            if (GameData.enemyAlive[i]) {
                GameData.enemyHealth[i] = 0;
            }
        }
        TowerGameCanvas.updateKills();
    }

    /**
     * Raw key codes for the left and right soft keys, passed straight to press.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    /** Loads a level the way level select does, and runs until play. */
    public static void loadLevel(int level) {
        TowerGameCanvas.currentLevel = (byte) level;
        TowerGameCanvas.changeState((byte) 7);
        // Stops once the state leaves 7, or after ten ticks, whichever comes first.
        for (int i = 0; i < 10 && TowerGameCanvas.state == 7; i++) {
            tick();
        }
    }
}
