import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @Before
    public void atTheMainMenu() throws Exception {
        GameHarness.start();
        TowerGameCanvas.setScreen(4);
    }

    /**
     * Item n is reached with n down presses, which assumes the selection is on item 0 after
     * setScreen(4).
     */
    private static void choose(int item) {
        for (int i = 0; i < item; i++) {
            GameHarness.down();
        }
        GameHarness.fire();
    }

    @Test
    public void eachItemOpensItsScreenAndTheRightSoftKeyComesBack() {
        // Item 1 without a save shows a message and stays at 4; the wait lets it close before the
        // next choice.
        choose(1);
        assertEquals("continue without a save stays on the menu", 4, TowerGameCanvas.state);
        assertTrue(Renderer.messageShown);
        GameHarness.tickUntil(() -> !Renderer.messageShown, 60);

        // Expected state for each item index; index 1 is skipped here and checked after the loop,
        // once a save exists.
        int[] screens = {6, 4, 3, 5, 8};
        for (int item = 0; item < 5; item++) {
            if (item == 1) {
                continue;
            }
            TowerGameCanvas.setScreen(4);
            choose(item);
            assertEquals(screens[item], TowerGameCanvas.state);
            GameHarness.press(GameHarness.RIGHT_SOFT);
            assertEquals(4, TowerGameCanvas.state);
        }

        choose(1);
        assertEquals("continue with a save opens level select", 6, TowerGameCanvas.state);

        TowerGameCanvas.setScreen(4);
        // Item 5 quits, and a null context from MIDletBridge shows the MIDlet has left.
        choose(5);
        assertNull(MIDletBridge.getMIDletContext(Midlet.instance));
    }

    @Test
    public void volumeStaysBetweenZeroAndEight() {
        // Item 2 opens the volume screen; ten lefts hold at 0 and stop the music, and ten rights
        // hold at 8.
        choose(2);
        for (int i = 0; i < 10; i++) {
            GameHarness.left();
        }
        assertEquals(0, GameData.volume);
        assertFalse(GameData.isMusicPlaying());
        for (int i = 0; i < 10; i++) {
            GameHarness.right();
        }
        assertEquals(8, GameData.volume);
    }

    @Test
    public void helpTurnsItsPagesAndStopsAtBothEnds() {
        // Up on page 0 stays at 0, extra downs stop at the last page, and left goes back one page.
        choose(3);
        assertEquals(5, TowerGameCanvas.state);
        assertTrue(TowerGameCanvas.helpPageCount > 1);
        GameHarness.up();
        assertEquals(0, TowerGameCanvas.helpPage);
        for (int i = 0; i < TowerGameCanvas.helpPageCount + 2; i++) {
            GameHarness.down();
        }
        assertEquals(TowerGameCanvas.helpPageCount - 1, TowerGameCanvas.helpPage);
        GameHarness.left();
        assertEquals(TowerGameCanvas.helpPageCount - 2, TowerGameCanvas.helpPage);
    }
}
