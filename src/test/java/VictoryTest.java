/*
 * Checks the end of a level: stars, the best record, the next unlock, and what saveProgress and
 * loadProgress keep. Stars are earned by the city defence left against
 * GameMenuScreens.startDefense. starsWith sets these values directly and opens state 11 without
 * playing a level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class VictoryTest {

    @Before
    public void started() throws Exception {
        GameHarness.start();
        GameHarness.seasonedPlayer();
    }

    @Test
    public void winningALevelSavesItsStarsAndTheNextLevel() {
        GameData.unlockedLevels = 1;
        GameHarness.loadLevel(0);
        // Every tick kills all enemies until state 11 comes, for up to 3000 ticks; the 70 ticks
        // after it let the victory screen store the stars.
        assertTrue("every wave beaten", GameHarness.tickUntil(() -> {
            GameHarness.killAll();
            return TowerGameCanvas.state == 11;
        }, 3000));
        GameHarness.ticks(70);
        assertEquals("the city lost nothing", 3, GameData.levelStars[0]);
        int record = GameData.levelRecords[0];
        assertTrue(record > 0);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(4, TowerGameCanvas.state);
        assertEquals(2, GameData.unlockedLevels);

        // The values are cleared and then restored by loadProgress, which shows the stars, record
        // and unlock count were saved.
        GameData.levelStars[0] = 0;
        GameData.levelRecords[0] = 0;
        GameData.unlockedLevels = 1;
        assertTrue(TowerGameCanvas.loadProgress());
        assertEquals(3, GameData.levelStars[0]);
        assertEquals(record, GameData.levelRecords[0]);
        assertEquals(2, GameData.unlockedLevels);
    }

    /**
     * Traced against a start of 10: 10 left gives 3 stars, 9 or 5 gives 2, and 4 gives 1; a stored
     * 3 is kept when a replay earns 1.
     */
    private static int starsWith(int best, int cityDefense) {
        GameData.levelStars[3] = (byte) best;
        GameMenuScreens.startDefense = 10;
        GameData.cityDefense = cityDefense;
        TowerGameCanvas.currentLevel = 3;
        TowerGameCanvas.setScreen(11);
        GameHarness.ticks(70);
        return GameData.levelStars[3];
    }

    @Test
    public void starsFollowTheDefenceLeft() {
        assertEquals(3, starsWith(0, 10));
        assertEquals(2, starsWith(0, 9));
        assertEquals(2, starsWith(0, 5));
        assertEquals(1, starsWith(0, 4));
        assertEquals("a replay keeps the best", 3, starsWith(3, 4));
    }

    @Test
    public void aSaveNeverGrantsTheFullVersionOrAPurchase() {
        // The flags are true when saved and false before loading; they are still false after
        // loading, so the save did not carry them.
        GameData.fullVersion = true;
        GameData.slot0Paid = GameData.slot1Paid = GameData.slot2Paid = true;
        GameData.slot3Paid = GameData.slot4Paid = GameData.slot5Paid = true;
        TowerGameCanvas.saveProgress();
        GameData.fullVersion = false;
        GameData.slot0Paid = GameData.slot1Paid = GameData.slot2Paid = false;
        GameData.slot3Paid = GameData.slot4Paid = GameData.slot5Paid = false;
        assertTrue(TowerGameCanvas.loadProgress());
        assertFalse(GameData.fullVersion || GameData.slot0Paid || GameData.slot1Paid || GameData.slot2Paid
                || GameData.slot3Paid || GameData.slot4Paid || GameData.slot5Paid);
    }
}
