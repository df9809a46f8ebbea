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
        if (canvas != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device",
                "org/microemu/device/large/device.xml", "Midlet"});
        long end = System.currentTimeMillis() + 20000;
        while (TowerGameCanvas.state != 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        canvas = Midlet.canvas;
        // the loop ends once the MIDlet no longer holds this canvas
        Midlet.canvas = null;
        Thread.sleep(300);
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
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        tick();
    }

    public static void pressGame(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int FIRE = Canvas.FIRE;

    /** Loads a level the way level select does, and runs until play. */
    public static void loadLevel(int level) {
        TowerGameCanvas.currentLevel = (byte) level;
        TowerGameCanvas.changeState((byte) 7);
        for (int i = 0; i < 10 && TowerGameCanvas.state == 7; i++) {
            tick();
        }
    }
}
