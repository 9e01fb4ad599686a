/*
 * A fresh boot shows screen 14, and two fire presses leave it.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class LaunchTest {
    @Test
    void startsOnTheLanguageScreenAndLeavesItAfterTwoConfirms() {
        GameCanvasView canvas = Host.boot();
        assertEquals(14, GameCanvasView.screenState);
        Host.press(canvas, Host.FIRE);
        Host.press(canvas, Host.FIRE);
        assertNotEquals(14, GameCanvasView.screenState);
    }
}
