/*
 * Drives quick play for one player on a single running game. The class setup goes from the start
 * through dialog 12 and the play-mode pick to the format menu, screen 9, with autoPlay off. The
 * tests run in name order because test a ends on the format menu that test b starts from.
 */
import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 6, one player: the formats play their holes in order and end on the format menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickPlayTest extends GameRun {
    @BeforeClass
    public static void toFormats() throws Exception {
        start();
        pick(1); // Quick play: dialog 12
        h.soft("yesCommand"); // Yes: play mode
        pick(0); // 1 player
        assertEquals(9, g.screenState);
        assertFalse(g.autoPlay);
    }

    @Test
    public void a_threeRandomHolesArePlayedInOrderThenTheFormatMenuReturns() throws Exception {
        // Row 0 lays out three consecutive holes from a random start in cellOrder, and -1 ends the
        // list.
        pick(0);
        int first = g.cellOrder[0];
        assertArrayEquals(new int[] {first, first + 1, first + 2, -1}, java.util.Arrays.copyOf(g.cellOrder, 4));
        for (int k = 0; k < 3; k++) {
            inPlay();
            assertEquals(first + k, g.levelIndex);
            // Each hole is taken to its ten-stroke end, which holeDone records, and fire leaves
            // the scorecard for the next hole.
            limit(); // scorecard
            assertEquals(10, g.holeDone[first + k]);
            h.key(-5);
        }
        assertEquals(9, g.screenState);
    }

    @Test
    public void b_eachOtherFormatPicksItsHolesAndEndsAfterItsLastHole() throws Exception {
        // A negative first hole means a random start, which is only checked to be below 12. For
        // example, row 2 has to give the order 0 to 8.
        int[][] formats = {{1, 6, -1}, {2, 9, 0}, {3, 9, 9}, {4, 18, 0}}; // row, holes, first hole
        for (int[] f : formats) {
            int[] order = new int[f[1]];
            h.sync(() -> {
                g.cursorIndex = f[0];
                g.keyPressed(-5); // its first hole loads
                System.arraycopy(g.cellOrder, 0, order, 0, f[1]);
                assertEquals(order[0], g.levelIndex);
                // The game is set as if the format stood at its last hole. For row 4 that means
                // maxShots 17 and levelIndex order[17].
                g.maxShots = f[1] - 1; // at its last hole, scorecard, fire
                g.levelIndex = order[f[1] - 1];
                g.showHoleList();
                g.keyPressed(-5);
            });
            assertTrue(f[2] < 0 ? order[0] < 12 : order[0] == f[2]);
            for (int i = 1; i < f[1]; i++) assertEquals(order[0] + i, order[i]);
            assertEquals(9, g.screenState);
        }
    }
}
