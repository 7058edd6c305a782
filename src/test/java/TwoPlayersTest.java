/*
 * Plays two-player quick play with three random holes on one running game that the setup starts.
 * Test a takes the first strokes of the first hole and test b finishes that hole and the rest, so
 * name order matters. Test c then rewrites scores after the game has ended.
 */
import static org.junit.Assert.*;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 16 and 6 (two players): turns alternate with the other golfer, both columns, the winner page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwoPlayersTest extends GameRun {
    @BeforeClass
    public static void threeRandomHoles() throws Exception {
        start();
        pick(1);
        h.soft("yesCommand");
        pick(1); // 2 players
        pick(0); // 3 random holes
        inPlay();
    }

    /** The golfer image in play: the female one is 30 high, the male one 29. */
    static int golfer() throws Exception {
        // Image slot 6 is read through the field helper. Its height tells which golfer sprite is
        // loaded, so a change of turn shows as a change of height.
        return ((Image[]) field("images"))[6].getHeight();
    }

    @Test
    public void a_turnsAlternateAfterEachShotWithTheOtherGolfer() throws Exception {
        assertTrue(g.autoPlay);
        h.waitFor(() -> g.state == 10); // "player 1"
        assertEquals(0, g.currentPlayer);
        // Player 1's sprite and tee spot are kept to compare against once the turn has passed and
        // come back.
        int golfer1 = golfer(), teeX = g.posX, teeY = g.posY;
        shoot(64, 3000);
        h.waitFor(20000, () -> g.state == 10); // "player 2", at the tee
        assertEquals(1, g.currentPlayer);
        assertNotEquals(golfer1, golfer());
        // Player 2 starts from the tee with no strokes, while player 1's resting ball is kept in
        // player1X and player1Y.
        assertArrayEquals(new int[] {0, teeX, teeY}, new int[] {g.bounceCount, g.posX, g.posY});
        int restX = g.player1X, restY = g.player1Y;
        // The first shot carried the ball off the tee row, so the stored rest spot must differ
        // from the tee.
        assertNotEquals(teeY, restY);
        shoot(32, 3000);
        h.waitFor(20000, () -> g.state == 10); // player 1 again, at their ball
        assertEquals(0, g.currentPlayer);
        assertEquals(golfer1, golfer());
        // Back on player 1's turn, the one stroke already taken shows in bounceCount and the ball
        // sits where it stopped.
        assertArrayEquals(new int[] {1, restX, restY}, new int[] {g.bounceCount, g.posX, g.posY});
    }

    @Test
    public void b_theScorecardHasBothColumnsAndTheLastHoleShowsTheWinnerPage() throws Exception {
        int first = g.levelIndex;
        for (int k = 0; k < 3; k++) {
            if (k > 0) inPlay();
            assertEquals(first + k, g.levelIndex);
            limit();
            assertEquals(10, g.holeDone[first + k]); // player 1
            // The second player's strokes for each hole are kept in sizes, next to holeDone.
            assertEquals(10, g.sizes[first + k]); // player 2
            h.key(-5);
        }
        // With 30 strokes on each side after three holes, the winner page reports a draw.
        assertEquals(21, g.screenState);
        assertEquals("A DRAW!", text());
    }

    @Test
    public void c_theLowerTotalWins() throws Exception {
        // Only index 0 differs between the columns, so 3 against 4 makes player 1 lower and then 5
        // against 4 makes player 2 lower.
        h.sync(() -> { g.holeDone[0] = 3; g.sizes[0] = 4; g.checkGameEnd(); });
        assertEquals("PLAYER 1 WINS!", text());
        h.sync(() -> { g.holeDone[0] = 5; g.checkGameEnd(); });
        assertEquals("PLAYER 2 WINS!", text());
    }
}
