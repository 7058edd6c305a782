import static org.junit.Assert.*;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;

/** Drives a course-0 hole for PlayTest and PhysicsTest: holes are picked through single-hole practice. */
public class Golf extends GameRun {
    /** Main menu, quick play, yes, practice, group, hole n (index): ends on the how-to-play box over the hole. */
    static void hole(int n) throws Exception {
        pick(1);
        h.soft("yesCommand");
        pick(2);
        pick(n / 9);
        pick(n % 9);
        h.waitFor(30000, () -> g.screenState == 14);
        assertEquals(n, g.levelIndex);
    }

    /** Hole n in play, the ball on the tee (after the fly-over where the hole has one). */
    static void play(int n) throws Exception {
        hole(n);
        h.key(-5);
        h.waitFor(() -> g.state == 1);
    }

    /**
     * Calls r on the event thread now and after every tick until it returns true. The probe re-queues
     * itself behind run(), so it follows every pass; run() leaves frameDelta at 30 only on a pass that ran update.
     */
    static void each(BooleanSupplier r) throws Exception {
        Display d = h.display().getDisplay();
        CountDownLatch l = new CountDownLatch(1);
        d.callSerially(new Runnable() {
            boolean now = true;
            public void run() {
                if ((now || g.frameDelta == 30) && r.getAsBoolean()) l.countDown();
                else d.callSerially(this);
                now = false;
            }
        });
        h.waitFor(30000, () -> l.getCount() == 0);
    }

    /** "state@x,y" at every change of state until the ball rests, is lost or the scorecard shows. */
    static List<String> roll() throws Exception {
        List<String> s = new ArrayList<>();
        int[] last = {-1};
        each(() -> {
            if (g.state != last[0]) s.add((last[0] = g.state) + "@" + (g.posX >> 16) + "," + (g.posY >> 16));
            return g.state == 2 || g.state == 8 || g.screenState == 26;
        });
        return s;
    }

    /** Back to the main menu: from the scorecard (dialog 14: No) or from play (pause menu: main menu, Yes). */
    static void menu() throws Exception {
        h.waitFor(30000, () -> g.screenState == 26 || g.state < 4 || g.state == 6);
        if (g.screenState == 26) {
            h.key(-5);
            h.soft("noCommand");
        } else {
            quit();
        }
        assertEquals(3, g.screenState);
    }
}
