import static org.junit.Assert.*;
import org.junit.Test;

/** Job 2: main menu, Exit, dialog 13; No returns to the menu, Yes ends the MIDlet. */
public class ExitTest extends GameRun {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        start();
        h.soft("exitCommand");
        assertEquals(13, g.columnCount);
        h.soft("noCommand");
        assertEquals(3, g.screenState);
        assertFalse(h.destroyed());
        h.soft("exitCommand");
        h.soft("yesCommand");
        h.waitFor(h::destroyed);
        assertFalse(GameEngine.resourcesLoaded);
    }
}
