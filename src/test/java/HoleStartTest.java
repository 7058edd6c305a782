import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8 (loading card into play), job 17 (pause menu) and job 18 (in-play help) on hole 1. */
public class HoleStartTest extends GameRun {
    @BeforeClass
    public static void newGame() throws Exception {
        start();
        h.key(-5);                                      // New game: loading card, then the level
        h.waitFor(30000, () -> g.screenState == 14);     // first hole: how-to-play box over it
        h.key(-5);
        assertEquals(24, g.screenState);
    }

    @Test
    public void loadingCardTurnsIntoPlayAtTheTee() throws Exception {
        assertEquals("FIRST PUTT", new String(g.names[0], 0, 10));
        assertTrue(g.finished2);
        assertEquals(1, g.state);                       // ball placement at the tee
        assertEquals(88, g.posX >> 16);
        assertEquals(134, g.posY >> 16);
        assertEquals(1, g.currentMusic);
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() throws Exception {
        h.key(-5);                                      // aim
        h.soft("okCommand");                            // Menu
        assertEquals(25, g.screenState);
        assertEquals(90, g.state);
        h.key(-5);                                      // row 0: resume where it stood
        inPlay();
        assertEquals(2, g.state);
        h.soft("okCommand");
        pick(2);                                        // restart hole: dialog 2
        assertEquals(2, g.columnCount);
        h.soft("yesCommand");
        inPlay();
        assertEquals(1, g.state);
        h.soft("okCommand");
        pick(3);                                        // main menu: dialog 4
        assertEquals(4, g.columnCount);
        h.soft("noCommand");                          // No: back to the pause menu
        assertEquals(25, g.screenState);
        h.soft("backCommand3");                         // Back resumes
        inPlay();
        assertEquals(1, g.state);
    }

    @Test
    public void starShowsHelpBoxOverTheGameAndFireReturns() throws Exception {
        h.key(-5);
        assertEquals(2, g.state);
        h.key(42);
        assertEquals(14, g.screenState);
        assertTrue(g.centered);
        assertEquals(90, g.state);
        h.key(-5);
        inPlay();
        assertEquals(2, g.state);
        h.soft("okCommand");                            // restart, so each test starts at the tee
        pick(2);
        h.soft("yesCommand");
        inPlay();
    }
}
