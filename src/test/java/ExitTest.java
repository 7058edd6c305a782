import static org.junit.Assert.*;
import org.junit.Test;

/** Job 2: main menu, Exit, dialog 13; No returns to the menu, Yes ends the MIDlet. */
public class ExitTest extends GameRun {
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        start();
        h.soft("backCommand2");
        assertEquals(13, g.columnCount);
        h.soft("itemCommand");
        assertEquals(3, g.backScreen);
        assertFalse(h.destroyed());
        h.soft("backCommand2");
        h.soft("backCommand4");
        h.waitFor(h::destroyed);
        assertFalse(GameEngine.resourcesLoaded);
    }
}
