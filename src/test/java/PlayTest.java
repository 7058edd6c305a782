import static org.junit.Assert.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 9 and 11 to 15: playing a course-0 hole in the running game (holes picked through practice). */
public class PlayTest extends Golf {
    @BeforeClass
    public static void up() throws Exception { start(); }

    @After
    public void down() throws Exception { menu(); }

    /** Job 9 on hole 1: tee placement, aim, turn round, back to the tee, power meter, a shot to rest. */
    @Test
    public void teeAimPowerAndShotToRest() throws Exception {
        play(0);
        assertEquals(72, g.hintString);                 // hint bar: place the ball
        h.press(-3);
        h.waitFor(() -> g.posX >> 16 < 88);             // left moves the ball along the tee
        h.release(-3);
        assertEquals(74, g.hintString);
        int x = g.posX;
        h.key(-5);                                      // aim
        assertEquals(2, g.state);
        assertEquals(80, g.hintString);
        h.press(-3);
        h.waitFor(() -> g.angle > 64);                  // left turns the aim anticlockwise
        h.release(-3);
        assertEquals(73, g.hintString);
        int a = g.angle;
        h.key(-1);                                      // up turns it round
        assertEquals(a + 128, g.angle);
        h.key(48);                                      // 0: back to the tee on the first turn
        assertEquals(1, g.state);
        h.key(-5);
        h.key(-5);                                      // power meter
        assertEquals(3, g.state);
        int p = g.throwPower;
        h.waitFor(() -> g.throwPower != p);             // it runs on the game clock
        shoot(64, 8192);
        assertEquals(1, g.bounceCount);
        h.waitFor(() -> g.state == 2);                  // at rest: aim again
        assertEquals(x, g.posX);
        assertTrue(g.posY >> 16 < 110);
        h.key(48);                                      // no way back to the tee now
        assertEquals(2, g.state);
    }

    /** Job 11 on hole 1 (par 2): holed in two, the ball waits a second, the par jingle plays, the scorecard shows. */
    @Test
    public void holedBallWaitsASecondThenJingleAndScorecard() throws Exception {
        play(0);
        shoot(64, 8192);
        h.waitFor(() -> g.state == 2);
        shoot(64, 16384);
        long[] t = {0, 0};
        each(() -> {
            if (g.state == 63 && t[0] == 0) t[0] = g.clockTicks;
            if (t[0] != 0 && g.state != 63) t[1] = g.clockTicks;
            return t[1] != 0;
        });
        assertTrue(t[1] - t[0] >= 1000);
        h.waitFor(() -> g.screenState == 26);
        assertEquals(5, g.currentMusic);
        assertEquals(2, g.holeDone[0]);
    }

    /** Job 12 on hole 1: the tenth stroke shows "too many strokes"; fire ends the hole over par. */
    @Test
    public void tenStrokesEndTheHole() throws Exception {
        play(0);
        for (int i = 0; i < 10; i++) {
            shoot(i % 2 * 128, 2048);                   // short putts left and right
            int end = i < 9 ? 2 : 6;
            h.waitFor(() -> g.state == end);
        }
        assertEquals(10, g.bounceCount);
        h.key(-5);
        h.waitFor(() -> g.screenState == 26);
        assertEquals(4, g.currentMusic);
        assertEquals(10, g.holeDone[0]);
    }

    /** Job 13 on hole 1: a key while the ball rolls finishes the roll in one tick; the holed ball is replayed. */
    @Test
    public void keyWhileRollingFinishesTheRollAndReplaysTheHoledBall() throws Exception {
        play(0);
        shoot(64, 28672);                               // a hole in one
        List<Integer> s = new ArrayList<>(), y = new ArrayList<>();
        each(() -> {
            if (g.state == 20 && s.isEmpty()) g.keyPressed(-5);
            if (!s.isEmpty() || g.state == 30) {
                s.add(g.state);
                y.add(g.posY >> 16);
            }
            return s.size() == 3;
        });
        assertEquals(Arrays.asList(30, 33, 33), s);     // next tick: rolled, holed, replaying
        assertTrue(y.get(2) < y.get(1));                // the replayed ball runs up to the cup
        h.waitFor(() -> g.screenState == 26);
        assertEquals(2, g.currentMusic);                // hole in one
    }

    /** Job 14 on hole 15 (160 x 240): key 5 opens free look, key 2 scrolls up, 5 returns; View and fire too. */
    @Test
    public void freeLookScrollsALargeHoleAndReturns() throws Exception {
        play(14);
        int y = 256 - 166;
        h.waitFor(() -> g.scrollY == y);                // the view settles at the bottom, on the tee
        h.key(53);
        assertEquals(101, g.state);
        assertEquals(75, g.hintString);
        h.press(50);
        h.waitFor(() -> g.scrollY < y - 40);
        h.release(50);
        h.key(53);
        assertEquals(1, g.state);
        h.waitFor(() -> g.scrollY == y);                // the view is back on the ball
        h.soft("cancelCommand");                        // View
        assertEquals(101, g.state);
        h.key(-5);
        assertEquals(1, g.state);
    }

    /** Job 15 on hole 16 (242 wide, three waypoints): the first stroke starts with the fly-over; fire skips it. */
    @Test
    public void flyOverRunsOnTheFirstStrokeAndFireSkipsIt() throws Exception {
        hole(15);
        assertTrue(g.previewOn);                          // the preview option
        List<Integer> x = new ArrayList<>();
        int[] hint = {0};
        each(() -> {
            if (g.screenState == 14) g.keyPressed(-5);   // closes the how-to-play box
            else if (g.state != 50) return true;
            else if (x.add((int) g.scrollX) && x.size() == 4) {
                hint[0] = g.hintString;
                g.keyPressed(-5);                       // fire skips the rest
            }
            return false;
        });
        assertEquals(4, x.size());
        assertEquals(79, hint[0]);
        assertNotEquals(x.get(0), x.get(3));            // the camera travels
        assertEquals(1, g.state);
        assertEquals(72, g.hintString);
    }
}
