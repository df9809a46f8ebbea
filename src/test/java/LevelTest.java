/*
 * Drives level select and level loading with GameHarness key presses and ticks, then checks the
 * state that TowerGameCanvas and Camera leave behind. Each test starts from the main menu, as
 * built by GameHarness.start and seasonedPlayer in setup. The route checks read a map file's
 * header and cell-type bytes directly and compare them with Camera.routeTilesC. routeOf loads the
 * tests' own small maps through Camera.loadMap.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {

    @Before
    public void atTheMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.seasonedPlayer();
        TowerGameCanvas.setScreen(4);
    }

    @Test
    public void levelZeroLoadsFromLevelSelectAndPlays() {
        // With item 0 selected, fire opens state 6, the screen MainMenuTest calls level select. A
        // second fire picks level 0 and enters state 7, and play state 10 must follow within 10
        // ticks.
        GameHarness.fire();
        assertEquals(6, TowerGameCanvas.state);
        GameHarness.fire();
        assertEquals(7, TowerGameCanvas.state);
        assertTrue(GameHarness.tickUntil(() -> TowerGameCanvas.state == 10, 10));
        // One more tick lets the first play frame run before the route and wave flags are checked.
        GameHarness.tick();
        assertTrue(Camera.routeTilesC.length > 0);
        // Level 0 has only route C, so routes A and B stay empty.
        assertEquals(0, Camera.routeTilesA.length + Camera.routeTilesB.length);
        assertEquals(10, GameData.cityDefense);
        assertTrue(TowerGameCanvas.waveActive);

        int x = TowerGameCanvas.cursorX;
        GameHarness.right();
        // One press moves 32 pixels, one block of two 16-pixel cells, as the route check below
        // treats a block.
        assertEquals(x + 32, TowerGameCanvas.cursorX);
        for (int i = 0; i < 12; i++) {
            GameHarness.down();
        }
        assertTrue("the camera follows the cursor down the map", Camera.getCameraY() > 0);
        int cameraY = Camera.getCameraY();
        // KEY_NUM1 moves the camera up, so its Y falls below the value reached by scrolling down.
        GameHarness.press(javax.microedition.lcdui.Canvas.KEY_NUM1);
        assertTrue(Camera.getCameraY() < cameraY);
    }

    @Test
    public void everyShippedMapHasARouteFromTheCampToTheCity() throws Exception {
        // Loads levels 0, 4, 8 and 12.
        for (int level = 0; level < 16; level += 4) {
            GameHarness.loadLevel(level);
            assertEquals(10, TowerGameCanvas.state);
            // The header is a width byte and a height byte, then width*height byte pairs that are
            // skipped, then one type byte per cell; width 20 and height 15 give 600 skipped bytes
            // and then 300 types.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/m/" + Camera.mapId + ".hy"));
            int width = in.readByte();
            byte[] types = new byte[width * in.readByte()];
            in.readFully(new byte[types.length * 2]);
            in.readFully(types);
            int[] route = Camera.routeTilesC;
            // The first route cell must be type 10 and the last type 9, the camp and the city by
            // the test's name.
            assertEquals(10, types[route[0]]);
            assertEquals(9, types[route[route.length - 1]]);
            for (int i = 1; i < route.length; i++) {
                int step = Math.abs(route[i] - route[i - 1]);
                // Route entries are the top-left cells of two-cell blocks, so neighbours differ by
                // 2 across or by 2*width down; with width 8 that is 2 or 16, as in map 90's {18,
                // 34, 50, 52, 54}.
                assertTrue("blocks " + route[i - 1] + " and " + route[i] + " touch", step == 2 || step == 2 * width);
            }
        }
    }

    /** Loads a map of the tests' own (/m/<map>.hy) the way loadLevel does, and returns its route. */
    private static int[] routeOf(int map) {
        // resetRouteState runs before loadMap so the route is built for this map alone.
        Camera.primaryMapName = Camera.secondaryMapName = "t0";
        Camera.mapId = map;
        Camera.resetRouteState();
        Camera.loadMap();
        return Camera.routeTilesC;
    }

    /**
     * The timeout stops the test if the route search does not finish on these maps.
     */
    @Test(timeout = 20000)
    public void routesTurnWithoutAMarkerAndStayOffTheRowAboveALeftCamp() {
        // 90: down from the camp, then right, where the block left of the turn is no route block
        assertArrayEquals(new int[] {18, 34, 50, 52, 54}, routeOf(90));
        // 91: the camp is in columns 0 and 1; a route block ends the row above its lower half
        assertArrayEquals(new int[] {32, 34, 36, 38, 54, 70}, routeOf(91));
    }

    /**
     * Maps 92 to 94 have no route cells, a dead end and a route that runs off the edge; each route
     * stops where it breaks, and the map still loads.
     */
    @Test(timeout = 20000)
    public void aMapWhoseRouteNeverReachesTheCityStillLoads() {
        assertEquals("no route cells", 0, routeOf(92).length);
        assertArrayEquals("a dead end", new int[] {32, 34}, routeOf(93));
        assertArrayEquals("the map's edge", new int[] {32, 34, 36, 38}, routeOf(94));
    }

    @Test
    public void aLockedLevelAndAnUnpaidLevelDoNotStart() {
        // With only level 0 unlocked, choosing the second level leaves the player on level select.
        GameData.unlockedLevels = 1;
        GameHarness.fire();
        GameHarness.down();
        GameHarness.fire();
        assertEquals("locked", 6, TowerGameCanvas.state);

        // The second level is unlocked but the full version is unpaid, so fire opens the purchase
        // prompt; the unpaid answer returns to state 6 with a message and no full version.
        GameData.unlockedLevels = 2;
        GameHarness.fire();
        assertEquals("the full version is asked for", 18, TowerGameCanvas.state);
        GameHarness.fire();
        assertEquals(6, TowerGameCanvas.state);
        assertFalse(GameData.fullVersion);
        assertTrue(Renderer.messageShown);
        GameHarness.fire();
        assertTrue("a key closes the message", GameHarness.tickUntil(() -> !Renderer.messageShown, 10));
        assertEquals(6, TowerGameCanvas.state);
        // The left soft key on level select opens the prompt again, and it is still unpaid.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals("still not paid", 18, TowerGameCanvas.state);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.up();
    }
}
