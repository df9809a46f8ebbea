/*
 * Tests the tutorial guide through the harness: one test walks a new player through level 0,
 * checking each guide step as keys are pressed and ticks run, and the other checks that a prompt
 * once dismissed is not opened again when its level reloads. Both share one started game, because
 * GameHarness.start returns at once after its first call, so the static game state carries from
 * one test into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class GuideTest {

    @Before
    public void started() throws Exception {
        GameHarness.start();
    }

    /**
     * Checks that overlayMode is 4 and guideStep equals the given step.
     */
    private static void showing(int guide) {
        assertEquals(4, TowerGameCanvas.overlayMode);
        assertEquals(guide, GameMenuScreens.guideStep);
    }

    /** Plays on, every enemy dying at once, until the guide opens. */
    private static void playUntil(int guide) {
        // The condition is checked before the first tick and after each one, and every check kills
        // all live enemies first; the assertion fails if the step is not reached within 2000
        // ticks.
        assertTrue(GameHarness.tickUntil(() -> {
            GameHarness.killAll();
            return TowerGameCanvas.overlayMode == 4 && GameMenuScreens.guideStep == guide;
        }, 2000));
    }

    @Test
    public void aNewPlayerIsWalkedThroughLevelZero() {
        // With activated false, loading level 0 opens the guide at step -1.
        GameData.activated = false;
        GameHarness.loadLevel(0);
        showing(-1);
        GameHarness.press(Canvas.KEY_NUM0);
        showing(0);
        GameHarness.down();
        GameHarness.down();
        GameHarness.fire();
        GameHarness.fire();
        assertTrue("a tower on cell (3,5)", GameData.towerActive[0]);
        // The cell stores pixels: cell (3,5) at 32 per cell gives 96 and 160.
        assertEquals(96, GameData.towerCells[0][0]);
        assertEquals(160, GameData.towerCells[0][1]);
        showing(3);
        // The result is not asserted here; showing(1) does the checking.
        GameHarness.tickUntil(() -> GameMenuScreens.guideStep == 1, 60);
        showing(1);
        GameHarness.fire();
        GameHarness.fire();
        showing(2);
        assertTrue(GameHarness.tickUntil(() -> GameData.towers[0].towerLevel == 1, 20));
        assertTrue("the upgrade message closes by itself", GameHarness.tickUntil(() -> !Renderer.messageShown, 60));
        GameHarness.press(Canvas.KEY_POUND);
        assertTrue(GameData.paused);
        assertEquals(0, TowerGameCanvas.overlayMode);
        GameHarness.press(Canvas.KEY_POUND);

        playUntil(4);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // The extra tick lets step 5 appear, drawn over state 12.
        GameHarness.tick();
        showing(5);
        assertEquals("drawn over the shop", 12, TowerGameCanvas.state);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue(GameData.slot5Owned);
        showing(6);
        GameHarness.press(Canvas.KEY_STAR);
        assertTrue(GameData.skillActive);
        showing(11);
        GameHarness.fire();
        assertEquals(0, TowerGameCanvas.overlayMode);

        playUntil(8);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.tick();
        showing(9);
        int gold = GameData.getGold();
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue(GameData.slot3Owned);
        // Buying slot 3 in the guide leaves the gold 150 higher than before.
        assertEquals(gold + 150, GameData.getGold());
        showing(13);
        GameHarness.ticks(45);
        showing(14);
        // Presses down at most four times, until the plain menu is open rather than the upgrade
        // menu; then five rights and a fire place a tower, which must be a PoisonTower in one of
        // the 35 slots.
        for (int i = 0; i < 4 && !(TowerGameCanvas.menuOpen && !TowerGameCanvas.upgradeMenuOpen); i++) {
            GameHarness.down();
        }
        for (int i = 0; i < 5; i++) {
            GameHarness.right();
        }
        GameHarness.fire();
        assertEquals("the guide is closed", 0, TowerGameCanvas.overlayMode);
        assertFalse(GameData.guideActive);
        boolean poison = false;
        for (int i = 0; i < 35; i++) {
            poison |= GameData.towers[i] instanceof PoisonTower;
        }
        assertTrue(poison);
    }

    @Test
    public void aPromptAlreadySeenIsNotShownAgain() {
        // With finishPromptSeen false, level 4 opens step 16; once it is dismissed, a reload shows
        // no overlay.
        GameHarness.seasonedPlayer();
        GameData.finishPromptSeen = false;
        GameHarness.loadLevel(4);
        showing(16);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue(GameData.finishPromptSeen);
        assertEquals(0, TowerGameCanvas.overlayMode);
        TowerGameCanvas.setScreen(4);
        GameHarness.loadLevel(4);
        assertEquals(0, TowerGameCanvas.overlayMode);
    }
}
