/*
 * Tests touch input on a board laid out with on-screen buttons below a 280 pixel game area. The
 * tap helper presses and releases with pauses between, so the game loop sees each event. Each tap
 * at y 300 hits one button, and the checks follow the menu through the screens those buttons lead
 * to.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import base.ui.GameScreen;

/** cfg.d's KEYBOARD: 1 and HEIGHT: 280, set here as initialize() sets them. */
class TouchTest {
    static void tap(GameCanvasView canvas, int x, int y) {
        // The lock keeps the pointer event from racing the game thread.
        synchronized (canvas) {
            canvas.pointerPressed(x, y);
        }
        // Three frames let the game loop handle the press before the release arrives.
        Host.sleep(3 * GameCanvasView.FRAME_DELAY);
        synchronized (canvas) {
            canvas.pointerReleased(x, y);
        }
        Host.sleep(3 * GameCanvasView.FRAME_DELAY);
    }

    @Test
    void theButtonsUnderTheGameAreaDriveTheMenus() throws Exception {
        GameCanvasView canvas = Host.boot();
        GameScreen.screenHeight = 280;
        GameCanvasView.hasTouch = true;
        // initLayout is private and runs during boot, so it is called again by reflection to build
        // the buttons for the new height and touch flag.
        Method layout = GameCanvasView.class.getDeclaredMethod("initLayout");
        layout.setAccessible(true);
        layout.invoke(canvas);

        tap(canvas, 120, 300);  // down
        assertEquals(1, GameCanvasView.settings[2]);
        tap(canvas, 20, 300);   // fire
        assertEquals(19, GameCanvasView.screenState);
        tap(canvas, 215, 300);  // back: no sound
        assertEquals(0, GameCanvasView.settings[0]);
        // Leaving the sound choice for state 1 is asynchronous, so the test waits for it.
        Host.waitFor(() -> GameCanvasView.screenState == 1);
        tap(canvas, 145, 300);  // right
        assertEquals(22, GameCanvasView.screenState);
        tap(canvas, 95, 300);   // left
        assertEquals(1, GameCanvasView.screenState);
    }
}
