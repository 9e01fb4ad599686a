/*
 * Every test calls boot first. It starts the emulator with a fixed argument list plus the game
 * MIDlet, then waits until the display shows the GameCanvasView. The other helpers all act on that
 * canvas. press takes the canvas lock around each key event and sleeps three frames after the
 * press and after the release, so the game loop sees both. waitFor polls every 20 ms for up to a
 * minute. get and set reach private fields by reflection, and a failed lookup becomes an
 * AssertionError.
 */
package base;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots the real MIDlet in MicroEmulator's headless host (one boot per JVM) and drives its canvas. */
final class Host {
    /**
     * These are the key codes handed to keyPressed and keyReleased, and the tests call SOFT2 the
     * right soft key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static GameCanvasView boot(String... args) {
        // The four fixed options come first, then the caller's, then the MIDlet class. For
        // example, boot("--propertiesjad", "game.jad") builds seven arguments.
        String[] all = new String[args.length + 4];
        System.arraycopy(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320"}, 0, all, 0, 4);
        System.arraycopy(args, 0, all, 4, args.length);
        String[] withMidlet = java.util.Arrays.copyOf(all, all.length + 1);
        withMidlet[all.length] = "base.gameMIDlet";
        Headless.main(withMidlet);
        // The wait only ends once the current displayable is the game canvas, because the cast on
        // the next line needs it.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvasView);
        return (GameCanvasView) Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Leaves the first-run screens: English, sound on, splash, main menu. */
    static void toMenu(GameCanvasView canvas) {
        Host.press(canvas, DOWN);
        Host.press(canvas, FIRE);
        Host.press(canvas, FIRE);
        waitFor(() -> GameCanvasView.screenState == 1 || GameCanvasView.screenState == 23);
    }

    /** Starts the game anew from the record store, as the MIDlet's constructor does at every start. */
    static GameCanvasView restart(GameCanvasView old) {
        // The old canvas's thread is stopped before a second canvas is built for the same MIDlet.
        old.stopThread();
        return new GameCanvasView((gameMIDlet) MIDletBridge.getCurrentMIDlet());
    }

    static Object get(Object target, String name) {
        try {
            // getDeclaredField searches only the object's own class, so a field declared in a
            // superclass is not found and the call fails with an AssertionError.
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key between two frames, each held over a few frames. */
    static void press(GameCanvasView canvas, int key) {
        synchronized (canvas) {
            canvas.keyPressed(key);
        }
        // Three frame delays after each event let the game loop run its frames with the key held
        // and then released.
        sleep(3 * GameCanvasView.FRAME_DELAY);
        synchronized (canvas) {
            canvas.keyReleased(key);
        }
        sleep(3 * GameCanvasView.FRAME_DELAY);
    }

    static void waitFor(BooleanSupplier condition) {
        // The deadline is one minute from the first check, and the condition is tested again every
        // 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked so that callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
