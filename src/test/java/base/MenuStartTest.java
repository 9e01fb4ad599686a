/*
 * Covers a first start and a restart. The first boot shows screen 14 and then sound screen 19,
 * where SOFT2 stores 0 in settings[0] and passes through screen 18 to the menu, with the text
 * loaded. A restart reads the record store and opens directly on the sound screen, keeping 1 in
 * settings[2]. From the menu, LEFT reaches screen 6, and firing there ends the MIDlet, after which
 * the host holds a different instance.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class MenuStartTest {
    @Test
    void firstStartAsksLanguageAndSoundThenTheNextStartOnlySoundAndExitEndsTheMidlet() {
        GameCanvasView canvas = Host.boot();
        assertEquals(14, GameCanvasView.screenState);
        Host.press(canvas, Host.DOWN);
        Host.press(canvas, Host.FIRE);
        assertEquals(19, GameCanvasView.screenState);
        Host.press(canvas, Host.SOFT2);
        assertEquals(18, GameCanvasView.screenState);
        assertEquals(0, GameCanvasView.settings[0]);
        // Screen 18 passes on its own, so the menu is waited for.
        Host.waitFor(() -> GameCanvasView.screenState == 1);
        assertEquals("New game", GameCanvasView.textArray[0]);

        // restart builds a new canvas from what the first run saved, which is why the language
        // screen does not come back.
        canvas = Host.restart(canvas);
        assertEquals(19, GameCanvasView.screenState);
        assertEquals(1, GameCanvasView.settings[2]);
        assertEquals("New game", GameCanvasView.textArray[0]);
        Host.press(canvas, Host.FIRE);
        assertEquals(1, GameCanvasView.settings[0]);
        Host.waitFor(() -> GameCanvasView.screenState == 1);

        Host.press(canvas, Host.LEFT);
        assertEquals(6, GameCanvasView.screenState);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Host.press(canvas, Host.FIRE);
        Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
