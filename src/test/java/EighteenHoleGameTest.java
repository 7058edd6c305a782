/*
 * Drives one MIDlet start through a whole round in four tests that must run in name order, because
 * each begins where the previous one left the shared engine g and the stored records. Test a plays
 * hole 1 in one and rests the ball on hole 2. Test b builds a fresh engine from the store and
 * continues from that rest. Test c fakes seventeen holes in one and ends hole 18 by the stroke
 * limit, and d rewrites the totals to check the result page.
 */
import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4, 23, 5: a new 18-hole game, the hole-in-one cut-scene, Continue after a restart, hole 18. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EighteenHoleGameTest extends GameRun {
    /**
     * Runs once for the class, leaving the main menu on screen for test a.
     */
    @BeforeClass
    public static void toMenu() throws Exception {
        start();
    }

    @Test
    public void a_newGameSavesAfterEachHoleAndShotAndAHoleInOnePlaysTheCutScene() throws Exception {
        h.key(-5); // New game
        inPlay();
        assertEquals(1, g.cacheState);
        shoot(64, 28672); // a hole in one (holes.txt)
        h.waitFor(20000, () -> g.screenState == 26); // scorecard
        assertEquals(1, g.holeDone[0]);
        // stored() reads the records into a new engine, so these fields show what a later start
        // finds, not what g holds.
        GameEngine s = stored(); // saved game, holes played, holes in one
        assertTrue(s.launched);
        assertArrayEquals(new int[] {1, 1, 1, 1}, new int[] {s.depth, s.ballPositions[0], s.holesPlayed, s.holesInOne});
        h.key(-5);
        assertEquals(27, g.screenState); // cut-scene
        assertEquals(1, g.state);
        h.key(53); // a key ends it: hole 2
        inPlay();
        assertEquals(1, g.levelIndex);
        assertEquals(0, g.bounceCount);
        shoot(64, 8192);
        h.waitFor(20000, () -> g.state == 2); // at rest: checkpoint
        h.sync(); // the tick that set state 2 saves it
        s = stored();
        // The checkpoint must equal the position where g's ball rests now.
        assertArrayEquals(new int[] {1, 1, g.posX, g.posY}, new int[] {s.checkpointLevel, s.bonus, s.checkpointX, s.checkpointY});
        quit();
        assertSame(CourseTables.menuLayoutB, g.tableData);
    }

    @Test
    public void b_continueAfterARestartResumesTheBallWhereItRested() throws Exception {
        // Captured before the restart, since the new engine is compared against the rest position
        // test a saved.
        int x = g.posX, y = g.posY;
        GameEngine old = g;
        h.sync(() -> { // a new start: a fresh engine reads the store
            old.screenState = 28;
            try { new GameEngine().initGame((MG) h.midlet); } catch (Exception e) { throw new AssertionError(e); }
        });
        // Once the old canvas is replaced, g is rebound to the new one.
        h.waitFor(() -> h.current() != old);
        g = h.game();
        toMainMenu();
        assertSame(CourseTables.menuLayoutB, g.tableData);
        h.key(-5); // Continue
        inPlay();
        assertArrayEquals(new int[] {1, 1, 1, 2, x, y}, new int[] {g.levelIndex, g.holeDone[0], g.bounceCount, g.state, g.posX, g.posY});
    }

    @Test
    public void c_hole18EndsTheRoundWithTheResultPageBestRoundAndCredits() throws Exception {
        quit();
        h.sync(() -> { // as 17 holes in one leave the saved game
            for (int i = 0; i < 17; i++) g.ballPositions[i] = 1;
            g.depth = 17;
            g.checkpointLevel = 0;
            g.saveRecords();
        });
        h.key(-5); // Continue: hole 18
        inPlay();
        assertArrayEquals(new int[] {17, 1}, new int[] {g.levelIndex, g.holeDone[16]});
        limit();
        // limit() plays strokes up to 10, so hole 18 counts 10.
        assertEquals(10, g.holeDone[17]);
        h.key(-5);
        assertEquals(21, g.screenState);
        assertEquals("WELL DONE! YOU FINISHED THE ROUND UNDER PAR.", text()); // 27 on par 52
        GameEngine s = stored();
        assertFalse(s.launched);
        // 17 holes in one plus 10 strokes is 27, and 27 minus par 52 gives -25.
        assertArrayEquals(new int[] {-25, 1}, new int[] {s.bestRound, s.unlockedCourses});
        h.soft("closeCommand");
        assertSame(CourseTables.menuLayoutA, g.tableData);
    }

    @Test
    public void d_theResultPageFollowsTheRoundAgainstParAndTheBestRoundStays() throws Exception {
        for (int over = 1; over >= 0; over--) {
            int o = over;
            h.sync(() -> {
                for (int i = 0; i < 17; i++) g.ballPositions[i] = 3;
                g.depth = 17;
                // 17 holes of 3 strokes make 51, so one more stroke gives par 52, and two give 53.
                g.bounceCount = 1 + o; // 52 + o strokes
                g.recordTimeSample();
            });
            assertEquals(o == 1 ? "ROUND OVER. YOU FINISHED OVER PAR. TRY AGAIN!" : "ROUND OVER. YOU FINISHED AT PAR.", text());
            // Neither +1 nor 0 beats -25, so the best round from test c stays.
            assertEquals(-25, g.bestRound);
            h.soft("closeCommand");
        }
    }
}
