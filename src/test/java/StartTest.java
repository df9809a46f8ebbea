/*
 * Checks that GameHarness.start creates the canvas and ends on the main menu, state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void startAppShowsTheFirstScreenThenTheMainMenu() throws Exception {
        GameHarness.start();
        assertNotNull(GameHarness.canvas);
        assertEquals(4, TowerGameCanvas.state);
    }
}
