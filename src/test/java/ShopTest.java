/*
 * Plays level 0 and makes purchases through the shop, the star key's skill and the pause menu.
 * SmsBilling decides each payment's outcome. The After method sets it back to unpaid so that a
 * paid answer from one test does not reach the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ShopTest {

    @Before
    public void playingLevelZero() throws Exception {
        GameHarness.start();
        GameHarness.seasonedPlayer();
        GameHarness.loadLevel(0);
    }

    @After
    public void unpaid() {
        SmsBilling.setAnswer(false);
    }

    /** Opens the shop from play and buys the second card (2000 gold) with the left soft key. */
    private static void buyTheSecondCard() {
        // The right soft key opens the shop (state 12), right moves to the second card, and the
        // left soft key buys it; fire answers the prompt.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(12, TowerGameCanvas.state);
        GameHarness.right();
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals("the purchase prompt", 18, TowerGameCanvas.state);
        GameHarness.fire();
        assertEquals("back in the shop", 12, TowerGameCanvas.state);
    }

    @Test
    public void aCardBoughtUnpaidGrantsNothing() {
        // The flag is cleared first, so the check does not depend on what setup left.
        GameData.slot1Paid = false;
        int gold = GameData.getGold();
        buyTheSecondCard();
        assertFalse(GameData.slot1Paid);
        assertEquals(gold, GameData.getGold());
        assertTrue(Renderer.messageShown);
        GameHarness.fire();
        GameHarness.tickUntil(() -> !Renderer.messageShown, 10);
        // Once the message closes, the right soft key leaves the shop for play.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals("back to play", 10, TowerGameCanvas.state);
    }

    @Test
    public void aPaidAnswerRunsThePaidPath() {
        // A paid answer sets the slot's flag and adds the card's 2000 gold.
        SmsBilling.setAnswer(true);
        int gold = GameData.getGold();
        buyTheSecondCard();
        assertTrue(GameData.slot1Paid);
        assertEquals(gold + 2000, GameData.getGold());
    }

    @Test
    public void theSkillWithoutItsPurchaseAsksForIt() {
        // Without the purchase, the star key opens the prompt and the skill stays off.
        GameData.slot5Owned = false;
        GameHarness.press(Canvas.KEY_STAR);
        assertEquals(18, TowerGameCanvas.state);
        assertFalse(GameData.skillActive);
    }

    @Test
    public void thePauseMenuRestartsTheLevel() {
        // The two fires build on the cursor's cell, as TowerTest.build does, leaving less than the
        // starting 300 gold.
        GameHarness.fire();
        GameHarness.fire();
        assertTrue(GameData.getGold() < 300);
        // The left soft key opens the pause menu (state 16); its second item restarts the level,
        // so gold returns to 300 and all 35 tower slots are empty.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(16, TowerGameCanvas.state);
        GameHarness.down();
        GameHarness.fire();
        assertTrue(GameHarness.tickUntil(() -> TowerGameCanvas.state == 10, 10));
        assertEquals(300, GameData.getGold());
        for (int i = 0; i < 35; i++) {
            assertFalse(GameData.towerActive[i]);
        }
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals("the right soft key resumes", 10, TowerGameCanvas.state);
    }
}
