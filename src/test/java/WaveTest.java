/*
 * Plays level 0 until enemy 0 spawns, then follows enemies to the city, kills one, and loses the
 * level. Enemy state sits in parallel GameData arrays indexed by slot: alive, health, script and
 * sprite. A death effect reuses the freed slot through fxActive. A lost city leads through
 * overlayMode 3, the revive offer, and then 2, defeat, with the purchase prompt in between.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class WaveTest {

    @Before
    public void playingLevelZero() throws Exception {
        GameHarness.start();
        GameHarness.seasonedPlayer();
        GameHarness.loadLevel(0);
        assertTrue(GameHarness.tickUntil(() -> GameData.enemyAlive[0], 20));
    }

    @Test
    public void anEnemyWalksTheWholeRouteAndLowersTheCityDefence() {
        int[] route = Camera.routeTilesC;
        int width = Camera.getMapWidth();
        // Keeps enemy 0's last position on each tick, up to 2000 ticks, because the slot may be
        // empty once it reaches the city.
        int[] last = new int[2];
        assertTrue(GameHarness.tickUntil(() -> {
            if (GameData.enemies[0] != null) {
                last[0] = GameData.enemies[0].posX;
                last[1] = GameData.enemies[0].posY;
            }
            return GameData.cityDefense < 10;
        }, 2000));
        assertEquals(9, GameData.cityDefense);
        int city = route[route.length - 1];
        // The city cell maps to pixel x = column*16+16 and y = row*16+24, within 3 pixels; with
        // width 20 and cell 45, column 5 and row 2 give (96, 56).
        assertTrue("it reached the city block", Math.abs(last[0] - (city % width * 16 + 16)) <= 3
                && Math.abs(last[1] - (city / width * 16 + 24)) <= 3);
        // flashMode 2 with flashFrames below 9 shows the red flash has started.
        assertEquals("the screen flashes red", 2, Overlay.flashMode);
        assertTrue(Overlay.flashFrames < 9);
    }

    @Test
    public void aKilledEnemyPaysGoldAndFreesItsSlot() {
        int gold = GameData.getGold();
        int reward = GameData.enemyScripts[0].killGold;
        // Health 0 and a direct updateKills call, with no ticks, pay killGold, free the slot and
        // start its death effect, which ends within 20 ticks.
        GameData.enemyHealth[0] = 0;
        TowerGameCanvas.updateKills();
        assertEquals(gold + reward, GameData.getGold());
        assertFalse(GameData.enemyAlive[0]);
        assertNull(GameData.enemyScripts[0]);
        assertTrue("its death plays in the slot", GameData.fxActive[0]);
        assertTrue(GameHarness.tickUntil(() -> !GameData.fxActive[0], 20));
    }

    @Test
    public void losingOffersARevivalThatStaysUnpaidThenDefeat() {
        // With defence at 1, the next enemy to arrive ends the level and opens the revive offer.
        GameData.cityDefense = 1;
        assertTrue(GameHarness.tickUntil(() -> TowerGameCanvas.overlayMode == 3, 2000));
        assertEquals(0, GameData.cityDefense);
        // Fire turns the revive into a purchase prompt; the unpaid answer returns to play with the
        // offer still open and defence 0, and another fire closes the message.
        GameHarness.fire();
        assertEquals("the revival is a purchase", 18, TowerGameCanvas.state);
        GameHarness.fire();
        assertEquals(10, TowerGameCanvas.state);
        assertEquals("still the revive offer", 3, TowerGameCanvas.overlayMode);
        assertEquals(0, GameData.cityDefense);
        GameHarness.fire();
        assertTrue("a key closes the failure message", GameHarness.tickUntil(() -> !Renderer.messageShown, 10));
        assertEquals(3, TowerGameCanvas.overlayMode);

        // The right soft key declines, so the defeat overlay shows; fire retries, reloading the
        // level with defence 10 and no overlay.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals("defeat", 2, TowerGameCanvas.overlayMode);
        GameHarness.fire();
        assertTrue("retry reloads the level", GameHarness.tickUntil(() -> TowerGameCanvas.state == 10, 10));
        assertEquals(10, GameData.cityDefense);
        assertEquals(0, TowerGameCanvas.overlayMode);

        // From the defeat overlay, the right soft key goes to the main menu instead.
        TowerGameCanvas.overlayMode = 2;
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals("the menu", 4, TowerGameCanvas.state);
    }

    @Test
    public void aNewPlayerWhoLosesLevelZeroPlaysItAgainAfterTheRefusedPrompt() {
        // With activated false, the fire after the decline opens the full-version prompt; refusing
        // sets activated and starts level 0 again with a new wave.
        GameData.activated = false;
        GameData.cityDefense = 1;
        assertTrue(GameHarness.tickUntil(() -> TowerGameCanvas.overlayMode == 3, 2000));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.fire();
        assertEquals("the full-version prompt", 18, TowerGameCanvas.state);
        GameHarness.fire();
        assertTrue("refused", Renderer.messageShown);
        assertTrue(GameData.activated);
        assertTrue("a wave comes again", GameHarness.tickUntil(() -> GameData.enemyAlive[0], 40));
        assertEquals(10, TowerGameCanvas.state);
        assertEquals(10, GameData.cityDefense);
        assertEquals("no guide", 0, TowerGameCanvas.overlayMode);
    }
}
