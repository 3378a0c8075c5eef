import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MainMIDlet in MicroEmulator as the README does (headless, the project's
 * device, in-memory record store) and reaches the game through reflection, since the emulator
 * loads the MIDlet's classes with its own class loader.
 */
class Game
{
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22, SPECIAL = 48;

    MIDlet midlet;
    Object screen;

    static Game start(String rms) throws Exception
    {
        Headless.main(new String[]{"--rms", rms, "--device", "device/device.xml", "--appclasspath", "target/classes", "MainMIDlet"});
        Game game = new Game();
        game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMIDlet"));
        game.midlet = MIDletBridge.getCurrentMIDlet();
        game.screen = get(game.midlet, "screen");
        return game;
    }

    void stop() throws Exception
    {
        set(screen, "running", false);
        Thread.sleep(300);
    }

    Class<?> type(String name) throws Exception
    {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(Class<?> c, String name) throws Exception
    {
        for (; c != null; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e) { }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object o, String name) throws Exception
    {
        return field(o instanceof Class ? (Class<?>)o : o.getClass(), name).get(o instanceof Class ? null : o);
    }

    static void set(Object o, String name, Object value) throws Exception
    {
        field(o instanceof Class ? (Class<?>)o : o.getClass(), name).set(o instanceof Class ? null : o, value);
    }

    Object get(String name) throws Exception
    {
        return get(screen, name);
    }

    int integer(String name) throws Exception
    {
        return ((Number)get(screen, name)).intValue();
    }

    boolean flag(String name) throws Exception
    {
        return (Boolean)get(screen, name);
    }

    Object call(Object o, String name, Object... args) throws Exception
    {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
        throw new NoSuchMethodException(name);
    }

    void waitFor(Callable<Boolean> condition) throws Exception
    {
        waitFor(condition, 20000);
    }

    void waitFor(Callable<Boolean> condition, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
                    if (e.getValue().length > 0 && e.getValue()[0].toString().length() > 0)
                    {
                        System.out.println("THREAD " + e.getKey().getName());
                        for (StackTraceElement st : e.getValue()) System.out.println("   " + st);
                    }
                System.out.println("STATE keyPending=" + flag("keyPending") + " tr=" + flag("transitioning") + " run=" + integer("runCounter") + " paused=" + flag("paused") + " handled=" + flag("keyHandled"));
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key as the host does, once the game takes keys again. */
    void press(int key) throws Exception
    {
        hold(key, 0);
    }

    /** Holds a key for the given number of frames after the game has handled it. */
    void hold(int key, int frames) throws Exception
    {
        waitFor(() -> !flag("transitioning") && !flag("keyPending"));
        call(screen, "keyPressed", key);
        waitFor(() -> flag("keyHandled") || !flag("keyPending"));
        frames(frames);
        call(screen, "keyReleased", key);
        waitFor(() -> !flag("keyPending"));
    }

    /** Waits the given number of game frames. */
    void frames(int n) throws Exception
    {
        int end = integer("runCounter") + n;
        waitFor(() -> integer("runCounter") >= end);
    }
}
