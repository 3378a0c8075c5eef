import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MainMIDlet in MicroEmulator as the README does (headless, the project's
 * device) and reaches the game through reflection, since the emulator loads the MIDlet's classes
 * with its own class loader. Keys go to the running GameScreen as the host sends them.
 */
class Game
{
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22, SPECIAL = 48;

    MIDlet midlet;
    Object screen;

    static Game start(String rms) throws Exception
    {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--rms", rms, "--device", "device/device.xml", "--appclasspath", "target/classes", "MainMIDlet"});
        Game game = new Game();
        game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMIDlet"));
        game.midlet = MIDletBridge.getCurrentMIDlet();
        game.screen = get(game.midlet, "screen");
        return game;
    }

    static Game start() throws Exception
    {
        return start("memory");
    }

    /** Ends the game loop, which ends the MIDlet. */
    void stop() throws Exception
    {
        set(screen, "running", false);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** A static field of one of the game's classes. */
    Object stat(String className, String name) throws Exception
    {
        return get(type(className), name);
    }

    void setStat(String className, String name, Object value) throws Exception
    {
        set(type(className), name, value);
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
        return o instanceof Class ? field((Class<?>)o, name).get(null) : field(o.getClass(), name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception
    {
        if (o instanceof Class)
            field((Class<?>)o, name).set(null, value);
        else
            field(o.getClass(), name).set(o, value);
    }

    static int integer(Object o, String name) throws Exception
    {
        return ((Number)get(o, name)).intValue();
    }

    Object get(String name) throws Exception
    {
        return get(screen, name);
    }

    void set(String name, Object value) throws Exception
    {
        set(screen, name, value);
    }

    int integer(String name) throws Exception
    {
        return integer(screen, name);
    }

    boolean flag(String name) throws Exception
    {
        return (Boolean)get(screen, name);
    }

    int mode() throws Exception
    {
        return integer("currentMode");
    }

    Object hero() throws Exception
    {
        return get("hero");
    }

    int hero(String name) throws Exception
    {
        return integer(hero(), name);
    }

    int tileX() throws Exception
    {
        return hero("posX") / 16;
    }

    int tileY() throws Exception
    {
        return hero("posY") / 16;
    }

    static Object call(Object o, String name, Object... args) throws Exception
    {
        for (Class<?> c = o instanceof Class ? (Class<?>)o : o.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(o instanceof Class ? null : o, args);
                }
        throw new NoSuchMethodException(name);
    }

    Object call(String name, Object... args) throws Exception
    {
        return call(screen, name, args);
    }

    void waitFor(Callable<Boolean> condition) throws Exception
    {
        waitFor(condition, 30000);
    }

    void waitFor(Callable<Boolean> condition, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key as the host does, once the game takes keys again. */
    void press(int key) throws Exception
    {
        hold(key, 0);
    }

    /** Holds a key for the given number of frames after the game has taken it. */
    void hold(int key, int frames) throws Exception
    {
        int end = integer("runCounter") + frames;
        holdUntil(key, () -> integer("runCounter") >= end, 30000);
    }

    /** Holds a key until the condition holds, or at most ms milliseconds. */
    void holdUntil(int key, Callable<Boolean> condition, long ms) throws Exception
    {
        waitFor(() -> !flag("transitioning") && !flag("keyPending"));
        call("keyPressed", key);
        waitFor(() -> flag("keyHandled") || !flag("keyPending"));
        long end = System.currentTimeMillis() + ms;
        while (!condition.call() && System.currentTimeMillis() < end)
            Thread.sleep(5);
        call("keyReleased", key);
        waitFor(() -> !flag("keyPending") || !flag("running"));
    }

    /** Waits the given number of game frames. */
    void frames(int n) throws Exception
    {
        int end = integer("runCounter") + n;
        waitFor(() -> integer("runCounter") >= end);
    }

    /** A quick tap: pressed and released before the game's next frame, so it acts for one frame. */
    void tap(int key) throws Exception
    {
        waitFor(() -> !flag("transitioning") && !flag("keyPending"));
        call("keyPressed", key);
        call("keyReleased", key);
        waitFor(() -> !flag("keyPending") || !flag("running"));
    }

    /**
     * Walks the hero to the middle of a tile, first along the row, then along the column: held
     * keys while far, then single steps.
     */
    void walkTo(int x, int y) throws Exception
    {
        for (int axis = 0; axis < 2; axis++)
        {
            String pos = axis == 0 ? "posX" : "posY";
            int target = axis == 0 ? x * 16 + 8 : y * 16 + 12;
            int less = axis == 0 ? LEFT : UP, more = axis == 0 ? RIGHT : DOWN;
            // A knock-back can leave the hero off the 8-pixel grid; then the nearest spot will do.
            for (int i = 0, stuck = 0; i < 40 && stuck < 3 && Math.abs(hero(pos) - target) >= 8; i++)
            {
                int before = hero(pos);
                if (Math.abs(target - before) > 16)
                    holdUntil(target < before ? less : more, () -> Math.abs(target - hero(pos)) <= 16, 8000);
                else
                    tap(target < before ? less : more);
                frames(1);
                stuck = hero(pos) == before ? stuck + 1 : 0;
            }
            if (Math.abs(hero(pos) - target) >= 8)
                throw new AssertionError("hero stopped at " + tileX() + "," + tileY() + " on the way to " + x + "," + y);
        }
    }

    /** Holds the game still between two of its frames, for changes from the test side. */
    void pause() throws Exception
    {
        set("paused", true);
        frames(2);
    }

    /** Marks the stage's enemies dead from the test side, where a walk is not a fight. */
    void clearEnemies() throws Exception
    {
        pause();
        for (Object actor : (Object[])get("actors"))
            if (integer(actor, "role") > 0 && integer(actor, "role") < 4)
                set(actor, "dead", true);
        set("paused", false);
    }

    /** Calls a method of GameScreen between two of its frames, with the game held still. */
    Object callPaused(String name, Object... args) throws Exception
    {
        pause();
        try
        {
            return call(name, args);
        }
        finally
        {
            set("paused", false);
        }
    }

    /** Takes an exit as checkTriggers hands it on: the stage, the tile and the facing on arrival. */
    void exitTo(int stage, int x, int y, int facing) throws Exception
    {
        pause();
        set("nextStage", facing);
        set("nextX", x);
        set("nextY", y);
        set("returnStage", stage);
        set("pendingExit", true);
        set("paused", false);
        waitFor(() -> integer("currentStage") == stage && !flag("transitioning"));
    }

    /** Waits for the title menu to finish building up, then makes it active. */
    void menu() throws Exception
    {
        waitFor(() -> integer("slideX") == 62 && integer("animTimer") == 0);
        press(SELECT);
        waitFor(() -> flag("menuActive") && !flag("transitioning"));
    }

    /**
     * From the active title menu: opens the chapter list, moves to the chapter and starts it, then
     * waits until play begins. The chapters before it count as played (set from the test side);
     * chapters past the trial's four need fullGame first.
     */
    void chapter(int index) throws Exception
    {
        set("unlockedCount", Math.max(integer("unlockedCount"), index + 1));
        press(SELECT);
        waitFor(() -> mode() == 4);
        for (int i = 0; i < index; i++)
            press(DOWN);
        press(SELECT);
        waitFor(() -> mode() == 7 && !flag("startLoading") && !flag("transitioning"));
    }

    /**
     * Starts the game and plays from the title into a chapter (past the trial's four with the
     * trial turned off), closing the message of the item the chapter hands out.
     */
    static Game play(int chapter) throws Exception
    {
        Game game = start();
        game.menu();
        if (chapter > 3)
            game.fullGame();
        game.chapter(chapter);
        if (chapter > 0)
        {
            game.waitFor(() -> !"".equals(game.get("dialogText")));
            game.closeDialogue();
        }
        return game;
    }

    /** From play, through the game menu's last item, back to the title. */
    void toTitle() throws Exception
    {
        closeDialogue();
        press(SOFT_LEFT);
        waitFor(() -> mode() == 5 && !flag("transitioning"));
        press(LEFT);
        press(SELECT);
        waitFor(() -> mode() == 0 && !flag("transitioning"));
    }

    /** Turns the trial off from the test side. */
    void fullGame() throws Exception
    {
        setStat("MainMIDlet", "isTrial", false);
    }

    /** Waits until a dialogue takes keys: the camera has reached its speaker. */
    void dialogueReady() throws Exception
    {
        waitFor(() -> !flag("followingPath") || integer("camX") == integer("targetX") && integer("camY") == integer("targetY"));
    }

    /** Select until the dialogue or message box in front is gone. */
    void closeDialogue() throws Exception
    {
        for (int i = 0; i < 40 && (mode() == 9 || !"".equals(get("dialogText"))); i++)
        {
            dialogueReady();
            press(SELECT);
            frames(2);
        }
    }

    /** Turns dialogue pages and popups with select until the event is the current one. */
    void selectUntilEvent(int event) throws Exception
    {
        for (int i = 0; i < 40 && integer("currentEvent") != event; i++)
        {
            dialogueReady();
            press(SELECT);
            frames(2);
        }
        waitFor(() -> integer("currentEvent") == event && !flag("transitioning"));
    }
}
