import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/** Runs MG in MicroEmulator's headless mode in this JVM (one start per JVM). */
public final class EmulatorHarness {
    public interface Cond { boolean ok() throws Exception; }

    public final MIDlet midlet;
    /** An exception that ended a thread (an uncaught one ends the event thread for good). */
    public static volatile Throwable crash;

    static { Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e); }

    private EmulatorHarness(MIDlet m) { midlet = m; }

    /** Starts MG; extra emulator arguments (e.g. --propertiesjad f) go before the class name. */
    public static EmulatorHarness start(String... extra) throws Exception {
        java.util.List<String> a = new java.util.ArrayList<>(java.util.Arrays.asList("--rms", "memory", "--appclassloader", "system"));
        a.addAll(java.util.Arrays.asList(extra));
        a.add("MG");
        Thread t = new Thread(() -> org.microemu.app.Headless.main(a.toArray(new String[0])), "headless");
        t.setDaemon(true);
        t.start();
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        waitFor(10000, () -> { MIDlet m = MIDletBridge.getCurrentMIDlet(); return m != old && m instanceof MG; });
        EmulatorHarness h = new EmulatorHarness(MIDletBridge.getCurrentMIDlet());
        waitFor(10000, () -> h.current() != null);
        return h;
    }

    public static void waitFor(long ms, Cond c) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !c.ok(); Thread.sleep(10)) {
            if (crash != null) throw new AssertionError("thread died", crash);
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    public void waitFor(Cond c) throws Exception { waitFor(10000, c); }

    /** True once notifyDestroyed (or destroyApp by the emulator) has removed the MIDlet's context. */
    public boolean destroyed() { return MIDletBridge.getMIDletContext(midlet) == null; }

    public DisplayAccess display() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        return c == null ? null : c.getMIDletAccess().getDisplayAccess();
    }

    public Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** Runs r on the emulator's event thread and waits for it (and all events queued before it). */
    public void sync(Runnable r) throws Exception {
        DisplayAccess d = display();
        if (d == null) return;
        CountDownLatch l = new CountDownLatch(1);
        d.getDisplay().callSerially(() -> { try { r.run(); } finally { l.countDown(); } });
        waitFor(() -> l.await(10, TimeUnit.MILLISECONDS) || destroyed());
    }

    public void sync() throws Exception { sync(() -> { }); }

    public void press(int key) throws Exception { display().keyPressed(key); sync(); }

    public void release(int key) throws Exception { display().keyReleased(key); sync(); }

    public void key(int key) throws Exception { press(key); if (!destroyed()) release(key); }

    /** Fires the soft-key command labelled label on the current Displayable, on the event thread. */
    public void command(String label) throws Exception {
        Displayable d = current();
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object o : (Vector<?>) m.invoke(d))
            if (((Command) o).getLabel().equals(label)) { command((Command) o); return; }
        throw new AssertionError("no command " + label);
    }

    /** The game canvas on screen. */
    public GameEngine game() { return (GameEngine) current(); }

    /** Fires the soft key that the game holds in its Command field name. */
    public void soft(String name) throws Exception {
        java.lang.reflect.Field f = GameEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        command((Command) f.get(game()));
    }

    /** Fires c on the current Displayable as its soft key would, on the event thread. */
    public void command(Command c) throws Exception {
        Displayable d = current();
        DisplayAccess a = display();
        sync(() -> a.commandAction(c, d));
    }
}
