import static org.junit.Assert.*;
import java.io.File;
import java.nio.file.Files;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 3, 19, 20, 21, 22, 24: the main menu and the screens it opens, driven by keys and soft
 * keys in one MIDlet start. Each test starts and ends on the main menu without a saved game.
 */
public class MenusTest extends GameRun {
    @BeforeClass
    public static void up() throws Exception {
        File jad = File.createTempFile("suite", ".jad"); // the host's MIDlet-Version
        Files.write(jad.toPath(), "MIDlet-Version: 1.2.3\n".getBytes());
        h = EmulatorHarness.start("--propertiesjad", jad.getPath());
        g = h.game();
        toMainMenu();
    }

    @Test
    public void mainMenuMovesOpensAndShowsContinueForASavedGame() throws Exception {
        assertSame(CourseTables.menuLayoutA, g.tableData);
        for (int i = 0; i < 7; i++) h.key(-2);
        assertEquals(5, g.cursorIndex);                 // Down stops at About
        h.sync(() -> g.launched = true);                // as a saved game leaves it
        pick(1);                                        // Quick play asks dialog 12
        assertEquals(12, g.columnCount);
        h.soft("noCommand");                          // No: the menu, now with Continue
        assertSame(CourseTables.menuLayoutB, g.tableData);
        for (int i = 0; i < 7; i++) h.key(-1);
        h.key(-2);
        h.soft("acceptCommand");                         // Select on New game (id 17): dialog 1
        assertEquals(1, g.columnCount);
        h.soft("noCommand");
        pick(6);                                        // About (id 5)
        assertEquals(16, g.screenState);
        h.sync(() -> g.launched = false);
        h.soft("closeCommand");
        assertSame(CourseTables.menuLayoutA, g.tableData);
    }

    @Test
    public void optionsToggleSaveAtOnceAndResetAll() throws Exception {
        pick(3);
        assertEquals(4, g.screenState);
        boolean[] sample = {false};
        player("sfxPlayers", 0).addPlayerListener((p, ev, d) -> sample[0] |= PlayerListener.END_OF_MEDIA.equals(ev));
        h.key(-5);                                      // music off: the menu music stops
        assertFalse(stored().musicOn);
        assertNotEquals(Player.STARTED, player("musicPlayers", 0).getState());
        h.key(-5);
        assertEquals(Player.STARTED, player("musicPlayers", 0).getState());
        h.key(-2);
        h.key(-5);                                      // sound off
        h.key(-5);                                      // sound on: a sample plays
        h.waitFor(() -> sample[0]);
        h.key(-2);
        h.key(-5);                                      // vibration off
        h.key(-2);
        h.key(-5);                                      // preview off
        h.key(-2);
        for (int v : new int[] {1, 2, 0, 1}) {          // golfer: random, male, female, random
            h.key(-5);
            assertEquals(v, g.avatarSetting);
        }
        GameEngine s = stored();
        assertTrue(s.musicOn && s.soundEnabled && !s.ready && !s.previewOn);
        assertEquals(1, s.avatarSetting);
        h.key(-2);
        h.key(-5);                                      // Reset: dialog 6
        assertEquals(6, g.columnCount);
        h.soft("yesCommand");                         // Yes: notice
        assertEquals(19, g.screenState);
        h.soft("doneCommand");                       // OK: the options, all back to defaults
        assertEquals(4, g.screenState);
        s = stored();
        assertTrue(s.ready && s.previewOn);
        assertEquals(0, s.avatarSetting);
        h.soft("backCommand3");
        assertEquals(3, g.screenState);
    }

    @Test
    public void statisticsShowAndClearAllSixCounters() throws Exception {
        h.sync(() -> { g.holesPlayed = 36; g.holesInOne = 2; g.timeLimit = 7; g.bestRound = -3; g.strokesOverPar = 11; g.perfectRounds = 1; g.saveRecords(); });
        pick(2);
        assertEquals("HOLES PLAYED: 36``HOLES IN ONE: 2``BEST ROUND VS PAR: -3``ALL HOLES VS PAR: 11", text());
        h.soft("confirmCommand");                       // Reset: dialog 5
        assertEquals(5, g.columnCount);
        h.soft("noCommand");                          // No: statistics as they were
        assertEquals(12, g.screenState);
        assertEquals(36, g.holesPlayed);
        h.soft("confirmCommand");
        h.soft("yesCommand");                         // Yes: notice
        assertEquals(19, g.screenState);
        h.soft("doneCommand");                       // OK: statistics, cleared
        assertEquals(12, g.screenState);
        assertEquals("HOLES PLAYED: 0``HOLES IN ONE: 0``BEST ROUND VS PAR: NONE``ALL HOLES VS PAR: 0", text());
        assertArrayEquals(new int[] {0, 0, 50, 200, 0, 0},
                new int[] {g.holesPlayed, g.holesInOne, g.timeLimit, g.bestRound, g.strokesOverPar, g.perfectRounds});
        assertEquals(0, stored().holesPlayed);
        h.soft("closeCommand");
        assertEquals(3, g.screenState);
    }

    @Test
    public void helpPagesOpenAndScroll() throws Exception {
        pick(4);
        assertEquals(13, g.screenState);
        h.key(-5);                                      // How to play
        assertEquals(82, g.headerY);
        int last = g.itemCount - g.cellSize;            // top line of the last page
        assertTrue(last > 0);
        for (int i = 0; i <= last; i++) h.key(-2);
        assertEquals(last, g.cursorIndex);
        h.key(-1);
        assertEquals(last - 1, g.cursorIndex);
        h.key(-5);                                      // fire closes the page
        h.key(-2);
        h.key(-5);                                      // Quick play
        assertEquals(15, g.screenState);
        h.soft("closeCommand");
        assertEquals(13, g.screenState);
        h.soft("backCommand3");
        assertEquals(3, g.screenState);
    }

    @Test
    public void aboutShowsTheSuiteVersionAndText() throws Exception {
        pick(5);
        assertEquals(86, g.headerY);
        assertEquals("VERSION 1.2.3``A MINI GOLF GAME OF 18 HOLES FOR MIDP 2.0 PHONES.", text());
        h.key(-5);
        assertEquals(3, g.screenState);
    }

    @Test
    public void recordsKeepOptionsStatisticsAndSavedGameForALaterStart() throws Exception {
        h.sync(() -> { g.launched = true; g.depth = 4; g.ballPositions[0] = 1; g.holesInOne = 1; });
        pick(3);
        pick(3);                                        // preview off, saved at once
        GameEngine s = stored();
        assertFalse(s.previewOn);
        assertTrue(s.launched);
        assertEquals(4, s.depth);
        assertEquals(1, s.ballPositions[0]);
        assertEquals(1, s.holesInOne);
        h.key(-5);
        h.sync(() -> g.launched = false);
        h.soft("backCommand3");
        assertEquals(3, g.screenState);
    }
}
