import static org.junit.Assert.*;
import org.junit.Test;

/** Job 1: the phone starts MG, which goes through the splash and the title to the main menu. */
public class LaunchTest {
    @Test
    public void launchReachesMainMenu() throws Exception {
        EmulatorHarness h = EmulatorHarness.start();
        GameEngine g = h.game();
        h.waitFor(() -> g.screenState == 2);
        assertTrue(GameEngine.resourcesLoaded);
        assertEquals(175, g.stringTable.length - 1);
        h.waitFor(() -> g.screenState == 0);
        h.waitFor(() -> g.screenState == 3);
        assertEquals(0, g.currentMusic);
    }
}
