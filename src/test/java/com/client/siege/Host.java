/*
 * Launches GameMidlet in MicroEmulator's headless runner on a 240x320 resizable device and waits
 * for its canvas. It keeps the MIDlet's class loader in the static loader, which type and stat
 * depend on, so start or toMenu must run before any reflective read of a static field. press waits
 * until the game has taken each key event. until and its variants poll every 50 ms and throw an
 * AssertionError naming what they waited for. The reflection helpers walk the superclass chain, so
 * they reach private and inherited members.
 */
package com.client.siege;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless runner, as the host does, and drives it with key codes.
 * The game's classes live in MicroEmulator's MIDlet class loader, so the game is looked at by reflection.
 */
final class Host {
    /**
     * These key codes go straight to DisplayAccess.keyPressed. Tests pass number keys as their
     * char value, for example '8'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    interface Check {
        boolean ok() throws Exception;
    }

    private static ClassLoader loader;

    static void start(String... extra) throws Exception {
        // Extra arguments come first and the MIDlet class last. For example, start("--rms",
        // "file") gives --rms file --resizableDevice 240 320 com.client.siege.GameMidlet.
        String[] args = new String[extra.length + 4];
        System.arraycopy(extra, 0, args, 0, extra.length);
        args[extra.length] = "--resizableDevice";
        args[extra.length + 1] = "240";
        args[extra.length + 2] = "320";
        args[extra.length + 3] = "com.client.siege.GameMidlet";
        // The MIDlet running before this call is remembered so the wait below ignores an instance
        // left over from an earlier start in the same JVM.
        final Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        until("the MIDlet shows its canvas", new Check() {
            public boolean ok() {
                Object m = MIDletBridge.getCurrentMIDlet();
                return m != null && m != before && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                        && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != null;
            }
        }, 10000);
        // The loader is replaced on every start, so later stat calls read the newest MIDlet's
        // classes rather than an older run's static state.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the game and answers the sound question with soundKey, then opens the main menu. */
    static void toMenu(int soundKey, String... extra) throws Exception {
        start(extra);
        until("the splash asks for sound", new Check() {
            public boolean ok() throws Exception {
                // The sound key is sent only after the splash screen's tick counter reaches 10.
                return ((Integer) get(screen(), "tick")).intValue() >= 10;
            }
        }, 10000);
        press(soundKey);
        // State 9 follows the sound answer. FIRE then reaches state 1, the main menu.
        untilState(9, 15000);
        press(FIRE);
        untilState(1, 5000);
    }

    static void press(int key) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // The release is sent only after the press has been taken, and press returns only after
        // the release has been taken. Two quick presses therefore never share one buffer.
        d.keyPressed(key);
        untilTaken(d, "keysPressedBuf");
        d.keyReleased(key);
        untilTaken(d, "keysReleasedBuf");
    }

    /**
     * The host queues key events: waits until the event has reached the canvas (callSerially runs after it),
     * then until the canvas's run loop has moved that key buffer on (into keysDown); a game that exits takes no more keys.
     */
    private static void untilTaken(DisplayAccess d, final String buffer) throws Exception {
        final Object canvas = d.getCurrent();
        // A one-element array, because the anonymous Runnable and Check can write to its element
        // but not to a local variable.
        final boolean[] delivered = new boolean[1];
        d.getDisplay().callSerially(new Runnable() {
            public void run() {
                delivered[0] = true;
            }
        });
        until("the game takes the key from " + buffer, new Check() {
            public boolean ok() throws Exception {
                // If exitRequested is true the wait ends at once, so a key that closes the game
                // does not cause a timeout.
                return ((Boolean) get(canvas, "exitRequested")).booleanValue() || delivered[0] && num(canvas, buffer) == 0;
            }
        }, 10000);
    }

    static void until(String what, Check check, int timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The check runs before any sleep, so a condition that already holds costs no wait. The
        // deadline is tested only after a failed check, so a check that turns true late still
        // passes.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(50);
        }
    }

    static void untilState(final int state, int timeoutMs) throws Exception {
        until("state " + state, new Check() {
            public boolean ok() throws Exception {
                return state(screen()) == state;
            }
        }, timeoutMs);
    }

    static Object untilScreen(final String simpleName, int timeoutMs) throws Exception {
        until("the screen is " + simpleName, new Check() {
            public boolean ok() throws Exception {
                return screen().getClass().getName().endsWith("." + simpleName);
            }
        }, timeoutMs);
        return screen();
    }

    /** GameScreenController.state or BattleScreen.screenState of a screen. */
    static int state(Object screen) throws Exception {
        String name = screen.getClass().getName().endsWith("BattleScreen") ? "screenState" : "state";
        return ((Number) get(screen, name)).intValue();
    }

    static Class type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    private static Field field(Object owner, String name) throws Exception {
        // A Class owner looks up static fields on that class; any other owner starts at its
        // runtime class. A field name declared in a subclass hides the same name in its
        // superclasses.
        for (Class c = owner instanceof Class ? (Class) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object owner, String name) throws Exception {
        // Static fields are read with a null receiver, which Field.get accepts.
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    static int num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static Object stat(String cls, String name) throws Exception {
        return get(type(cls), name);
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            Method[] ms = c.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                // Only the name and the parameter count are matched, so among overloads with the
                // same count whichever getDeclaredMethods lists first is invoked. Boxed Integer
                // arguments are unboxed for int parameters by Method.invoke.
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                    ms[i].setAccessible(true);
                    return ms[i].invoke(owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object screen() throws Exception {
        return stat("unnamed.GameCanvas", "currentScreen");
    }

    /** The game's SaveData values. */
    static int[] saved() throws Exception {
        // Three ints per slot, with the challenge record at values[9..11] and its best at
        // values[12], as MenuJobsTest reads them.
        return (int[]) get(stat("unnamed.GameState", "saveData"), "values");
    }
}
