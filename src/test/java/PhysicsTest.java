import static org.junit.Assert.*;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10 and the physics rules it rests on, on course-0 holes, every tick of the roll watched. */
public class PhysicsTest extends Golf {
    @BeforeClass
    public static void up() throws Exception { start(); }

    @After
    public void down() throws Exception { menu(); }

    /** Rolls until c holds after a tick: the ball's x, y, collision code, velX and state then. */
    static int[] when(BooleanSupplier c) throws Exception {
        int[][] at = {null};
        each(() -> {
            int x = g.posX >> 16, y = g.posY >> 16;
            if (c.getAsBoolean()) at[0] = new int[] {x, y, g.collisionMap[x + (y << 8)] & 255, g.velX, g.state};
            return at[0] != null || g.state == 2;
        });
        assertNotNull(at[0]);
        return at[0];
    }

    /** Job 10 on hole 1: shot at the left wall (x 16), the ball turns there and rests right of the tee. */
    @Test
    public void ballBouncesOffAWall() throws Exception {
        play(0);
        shoot(128, 32767);
        assertTrue(when(() -> g.velX > 0)[0] < 24);
        h.waitFor(() -> g.state == 2);
        assertTrue(g.posX >> 16 > 88);
    }

    /** Slopes, hole 3: putted straight up the valley's right half, the ball is first pushed on code 0xC0: to the left. */
    @Test
    public void slopePushesTheBallItsWay() throws Exception {
        play(2);
        h.press(-4);
        h.waitFor(() -> g.posX >> 16 > 92);             // tee placement to the right
        h.release(-4);
        shoot(64, 16384);
        int[] at = when(() -> g.velX != 0);
        assertEquals(0xC0, at[2]);
        assertTrue(at[3] < 0);
    }

    /** Mounds, hole 4: the roll first leaves its straight line on the big mound (checkpoint type 3). */
    @Test
    public void moundDeflectsTheBall() throws Exception {
        play(3);
        shoot(30, 32767);
        double a = Math.atan2(g.velY, g.velX);
        int[] at = when(() -> Math.abs(Math.atan2(g.velY, g.velX) - a) > 0.1);
        assertEquals(3, g.checkpoints[at[2] - 64].type);
    }

    /** Funnels, hole 8: the caught ball waits a second, travels to segment 15's spot (104,38) and stops. */
    @Test
    public void funnelDropsTheBallAtItsSegment() throws Exception {
        play(7);
        shoot(64, 12000);
        assertEquals(Arrays.asList("4@88,141", "20@88,141", "60@88,81", "63@88,81", "21@88,81", "23@88,81",
                "20@104,38", "2@104,38"), roll());
    }

    /** Funnels, hole 8: a ball too fast to be caught runs over the funnel's centre cell (88,80) and on up. */
    @Test
    public void fastBallCrossesTheFunnelCentre() throws Exception {
        play(7);
        shoot(64, 29500);
        assertEquals(20, when(() -> g.posY >> 16 < 76)[4]);
    }

    /** Cups, hole 1: a ball rolled straight up the cup's column (x 88) is holed without being pulled sideways. */
    @Test
    public void cupPullsTowardTheCentreItMeasures() throws Exception {
        play(0);
        shoot(64, 28672);
        int[] x = {0};
        each(() -> (x[0] |= g.velX) != 0 || g.state >= 40);
        assertEquals(0, x[0]);
        h.waitFor(() -> g.screenState == 26);
    }

    /** Walls, hole 18: its 228-long top wall gets a unit normal like every other wall. */
    @Test
    public void longWallGetsAUnitNormal() throws Exception {
        play(17);
        assertEquals(228, Math.abs(g.hazards[0].x2 - g.hazards[0].x1));
        for (int i = 0; i < g.wallCount; i++)
            assertEquals(65536, g.hazards[i].normalX * g.hazards[i].normalX + g.hazards[i].normalY * g.hazards[i].normalY, 1024);
    }

    /** Water, hole 5: the ball is lost, back on the tee with the "ball lost" box; fire plays on, the stroke counted. */
    @Test
    public void waterLosesTheBall() throws Exception {
        play(4);
        shoot(64, 32767);
        assertEquals(Arrays.asList("4@88,138", "20@88,138", "7@88,138", "8@88,138"), roll());
        assertEquals(151, g.hintString);
        h.key(-5);
        assertEquals(1, g.state);
        assertEquals(1, g.bounceCount);
    }

    /** Tunnels, hole 6: the ball waits a second at the mouth, travels (21-23), leaves at (144,46) and rolls into the cup. */
    @Test
    public void tunnelCarriesTheBall() throws Exception {
        play(5);
        shoot(0, 32767);
        assertEquals(Arrays.asList("60@140,124", "63@140,124", "21@140,124", "23@140,124", "20@144,46"),
                roll().subList(2, 7));
        assertEquals(26, g.screenState);
    }

    /** Warps, hole 11: on the pad the ball jumps at once, still rolling, to segment 1's spot (88,56) in the closed cup room. */
    @Test
    public void warpPadJumpsTheBall() throws Exception {
        play(10);
        shoot(66, 16384);
        int[] y = {g.posY >> 16};
        int[] at = when(() -> y[0] - (y[0] = g.posY >> 16) > 30);
        assertEquals(20, at[4]);
        assertEquals(88, at[0], 2);
        assertEquals(56, at[1], 4);
    }

    /** Trigger tiles, hole 12: sand (trigger 2) puts the ball back where it was hit, stopped. */
    @Test
    public void sandPutsTheBallBackWhereItWasHit() throws Exception {
        play(11);
        shoot(64, 20000);
        int[] top = {999};
        int[] at = when(() -> (top[0] = Math.min(top[0], g.posY >> 16)) > 0 && g.velY == 0);
        assertTrue(top[0] < 76);                        // up at the sand (y 56-68)
        assertEquals(88, at[0]);
        assertEquals(138, at[1]);
    }

    /** Barrier tiles, hole 9: shot straight up, the ball turns back under the blocks at y 92, far from the walls. */
    @Test
    public void blockTurnsTheBallBack() throws Exception {
        play(8);
        shoot(64, 32767);
        int y = when(() -> g.velY > 0)[1];
        assertTrue(y > 100 && y < 115);
    }
}
