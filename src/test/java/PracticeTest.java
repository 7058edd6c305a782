import static org.junit.Assert.*;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 7, single-hole practice, and job 25, the host pausing and resuming the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PracticeTest extends GameRun {
    @BeforeClass
    public static void toMenu() throws Exception {
        start();
    }

    /** Pauses or resumes MG as the emulator does when its window is iconified or restored. */
    static void host(boolean pause) throws Exception {
        MIDletAccess a = MIDletBridge.getMIDletAccess(h.midlet);
        h.sync(() -> {
            if (pause) a.pauseApp();
            else try { a.startApp(); } catch (Exception e) { throw new AssertionError(e); }
        });
    }

    @Test
    public void a_aHolePickedByNameIsPlayedThenDialog14OffersItAgain() throws Exception {
        pick(1);
        h.soft("yesCommand");
        pick(2); // practice: hole group
        pick(1); // holes 10-18, names from c0data.txt
        h.waitFor(() -> text().equals("18. GRAND FINALE")); // the last row painted
        pick(6); // 16. ISLAND GREEN
        inPlay();
        assertEquals(4, g.cacheState);
        assertEquals(15, g.levelIndex);
        shoot(0, 28672); // a hole in one (holes.txt)
        h.waitFor(20000, () -> g.screenState == 26);
        assertEquals(1, g.holeDone[15]);
        h.key(-5); // no cut-scene: dialog 14
        assertEquals(14, g.columnCount);
        h.soft("yesCommand"); // Yes: the hole again
        inPlay();
        assertEquals(15, g.levelIndex);
        assertEquals(0, g.holeDone[15]);
    }

    @Test
    public void b_pauseStopsTheSoundAndOpensThePauseMenuAndResumeRestartsTheMusic() throws Exception {
        assertEquals(Player.STARTED, player("musicPlayers", 1).getState());
        host(true);
        assertEquals(-1, g.currentMusic);
        assertNotEquals(Player.STARTED, player("musicPlayers", 1).getState());
        assertEquals(25, g.screenState);
        assertEquals(90, g.state);
        host(false);
        assertEquals(Player.STARTED, player("musicPlayers", 1).getState());
        h.key(-5); // Resume: play as it stood
        assertEquals(24, g.screenState);
        assertEquals(1, g.state);
    }

    @Test
    public void c_noOnDialog14GoesToTheMainMenuWhereAPauseOnlyStopsTheMusic() throws Exception {
        limit();
        h.key(-5);
        h.soft("noCommand"); // No: main menu
        assertEquals(3, g.screenState);
        host(true);
        assertNotEquals(Player.STARTED, player("musicPlayers", 0).getState());
        host(false);
        assertEquals(3, g.screenState);
        assertEquals(Player.STARTED, player("musicPlayers", 0).getState());
    }
}
