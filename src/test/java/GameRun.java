import static org.junit.Assert.*;

/** Steps shared by the game-mode tests (each test class starts the MIDlet once, in its own JVM). */
public class GameRun {
    static EmulatorHarness h;
    static GameEngine g;

    static void start() throws Exception {
        h = EmulatorHarness.start();
        g = h.game();
        toMainMenu();
    }

    /** Splash and title, each skipped by a key. */
    static void toMainMenu() throws Exception {
        h.waitFor(() -> g.screenState == 2);
        h.key(53);
        h.waitFor(() -> g.screenState == 0);
        h.key(53);
        h.waitFor(() -> g.screenState == 3);
    }

    /** Moves the cursor to row (Up stops at the top) and presses fire. */
    static void pick(int row) throws Exception {
        for (int i = 0; i < 7; i++) h.key(-1);
        for (int i = 0; i < row; i++) h.key(-2);
        h.key(-5);
    }

    /** The loading hole in play: past the how-to-play box and the fly-over. */
    static void inPlay() throws Exception {
        h.waitFor(30000, () -> g.screenState == 24 || g.screenState == 14);
        if (g.screenState == 14) h.key(-5);
        if (g.state == 50) h.key(-5);
        assertEquals(24, g.screenState);
    }

    /** Fire up to the power meter, then the shot with the clock-driven power fixed in the same event. */
    static void shoot(int angle, int power) throws Exception {
        while (g.state != 3) h.key(-5);
        h.sync(() -> { g.angle = angle; g.throwPower = power; g.keyPressed(-5); g.keyReleased(-5); });
    }

    /** Ends the hole by the stroke limit: a 10th stroke for each player still playing, fire on the box. */
    static void limit() throws Exception {
        while (true) {
            h.waitFor(20000, () -> g.screenState == 26 || g.state < 3 && g.bounceCount < 10 || g.state == 6 || g.state == 10);
            if (g.screenState == 26) return;
            if (g.state == 6) {
                h.key(-5);
                continue;
            }
            h.sync(() -> g.bounceCount = 9);
            shoot(64, 512);
        }
    }

    /** Pause menu, main menu, Yes. */
    static void quit() throws Exception {
        h.soft("okCommand");
        pick(3);
        h.soft("yesCommand");
        assertEquals(3, g.screenState);
    }

    /** A private field of the game on screen. */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = GameEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(g);
    }

    static javax.microedition.media.Player player(String field, int i) throws Exception {
        return ((javax.microedition.media.Player[]) field(field))[i];
    }

    /** What a later start reads. */
    static GameEngine stored() throws Exception {
        GameEngine e = new GameEngine();
        assertFalse(e.loadRecords());
        return e;
    }

    static String text() {
        int n = 0;
        while (g.cellTextBuf[n] != 0) n++;
        return new String(g.cellTextBuf, 0, n);
    }
}
