/*
 * Builds, upgrades and sells towers on level 0 through the build and upgrade menus, and checks
 * gold and tower fields against the LevelData tables. Towers are kept in 35 slots of parallel
 * GameData arrays; build finds the new one by matching its cell to the cursor. Ticks run until an
 * enemy is hit or killed, or an upgrade or sale finishes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TowerTest {

    @Before
    public void playingLevelZero() throws Exception {
        GameHarness.start();
        GameHarness.seasonedPlayer();
        GameHarness.loadLevel(0);
    }

    /** Builds the type on the cursor's cell with the build menu's keys; returns its slot. */
    private static int build(int type) {
        // Fire opens the build menu, each right press moves one type along, and fire builds.
        GameHarness.fire();
        for (int i = 0; i < type; i++) {
            GameHarness.right();
        }
        GameHarness.fire();
        // Looks through all 35 slots for an active tower on the cursor's cell; -1 means nothing
        // was built, for example for lack of gold.
        for (int i = 0; i < 35; i++) {
            if (GameData.towerActive[i] && GameData.towerCells[i][0] == TowerGameCanvas.cursorX
                    && GameData.towerCells[i][1] == TowerGameCanvas.cursorY) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aTowerBesideTheRouteShootsAnEnemyDead() {
        // One up from the start cell is beside the route; the next test's two ups land on the
        // route.
        GameHarness.up();
        int slot = build(1);
        assertTrue(GameData.towers[slot] instanceof RotatingTurret);
        // costs holds three levels per type, at index type*3+level, so type 1 at level 0 costs
        // costs[3] and type 2 at level 1 costs costs[7].
        assertEquals(300 - LevelData.costs[3], GameData.getGold());
        int gold = GameData.getGold();
        // Waits up to 400 ticks for any of the 12 live enemies to fall below its script's
        // maxHealth.
        assertTrue("hit", GameHarness.tickUntil(() -> {
            for (int i = 0; i < 12; i++) {
                if (GameData.enemyAlive[i] && GameData.enemyHealth[i] < GameData.enemyScripts[i].maxHealth) {
                    return true;
                }
            }
            return false;
        }, 400));
        // Only a kill reward raises gold here, and cityDefense still at 10 shows the kill was not
        // made by the city.
        assertTrue("killed, and paid for", GameHarness.tickUntil(() -> GameData.getGold() > gold, 400));
        assertEquals("not by the city", 10, GameData.cityDefense);
    }

    @Test
    public void noTowerOnTheRouteNorWithoutGold() {
        GameHarness.up();
        GameHarness.up();
        // Fire on a route cell opens no build menu.
        GameHarness.fire();
        assertFalse("the route takes no tower", TowerGameCanvas.menuOpen);
        GameHarness.down();
        // One gold short of the cheapest tower, build finds nothing, shows a message and takes no
        // gold.
        GameData.setGold(LevelData.costs[0] - 1);
        assertEquals(-1, build(0));
        assertTrue(Renderer.messageShown);
        assertEquals(LevelData.costs[0] - 1, GameData.getGold());
    }

    private static void upgrade(int slot) {
        // Fire on the tower opens the upgrade menu and a second fire confirms; then the upgrade
        // and its message are waited out.
        GameHarness.fire();
        assertTrue(TowerGameCanvas.upgradeMenuOpen);
        GameHarness.fire();
        GameHarness.tickUntil(() -> !GameData.towers[slot].upgrading, 20);
        GameHarness.tickUntil(() -> !Renderer.messageShown, 60);
    }

    @Test
    public void anUpgradeChargesTheNextLevelAndStopsAtTheLast() {
        int slot = build(0);
        int gold = GameData.getGold();
        upgrade(slot);
        // The first upgrade charges costs[1] and takes damage and range from the level 1 tables;
        // maxRange is stored times 4096, so a range of 3 becomes 12288.
        assertEquals(gold - LevelData.costs[1], GameData.getGold());
        assertEquals(1, GameData.towers[slot].towerLevel);
        assertEquals(LevelData.damages[1], GameData.towers[slot].damage);
        assertEquals(LevelData.maxRanges[1] * 4096, GameData.towers[slot].maxRange);
        upgrade(slot);
        assertEquals(2, GameData.towers[slot].towerLevel);
        gold = GameData.getGold();
        // At level 2 both fires change nothing: level, upgrading flag and gold stay the same.
        GameHarness.fire();
        GameHarness.fire();
        assertEquals("the last level", 2, GameData.towers[slot].towerLevel);
        assertFalse(GameData.towers[slot].upgrading);
        assertEquals(gold, GameData.getGold());
    }

    @Test
    public void sellingRefundsHalfOfWhatWasSpent() {
        int slot = build(2);
        upgrade(slot);
        // paused, no shot lands and no kill pays while the sale runs
        GameHarness.press(javax.microedition.lcdui.Canvas.KEY_POUND);
        // Gold is read only after pathActive drops, within 20 ticks.
        GameHarness.tickUntil(() -> !GameData.towers[slot].pathActive, 20);
        int gold = GameData.getGold();
        // Fire opens the tower's menu, down picks its second item, and fire sells.
        GameHarness.fire();
        GameHarness.down();
        GameHarness.fire();
        assertTrue(GameHarness.tickUntil(() -> GameData.towers[slot] == null, 20));
        // The refund is half the build and upgrade costs, by integer division.
        assertEquals(gold + (LevelData.costs[6] + LevelData.costs[7]) / 2, GameData.getGold());
        assertFalse(GameData.towerActive[slot]);
        assertNull(GameData.towerSprites[slot]);
    }

    @Test
    public void poundPausesTheEnemiesUntilPressedAgain() {
        // Enemy 0 must be alive before the pause; its posX holds still for 10 paused ticks and
        // grows within 3 ticks of resuming.
        assertTrue(GameHarness.tickUntil(() -> GameData.enemyAlive[0], 20));
        GameHarness.press(javax.microedition.lcdui.Canvas.KEY_POUND);
        assertTrue(GameData.paused);
        int x = GameData.enemies[0].posX;
        GameHarness.ticks(10);
        assertEquals(x, GameData.enemies[0].posX);
        GameHarness.press(javax.microedition.lcdui.Canvas.KEY_POUND);
        GameHarness.ticks(3);
        assertTrue(GameData.enemies[0].posX > x);
    }
}
