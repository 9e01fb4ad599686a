/*
 * Boots with game.jad's properties so that More games, screen 0, sits left of the menu's first
 * item. Firing on it shows screen 7 with an overlay image. Firing again makes the emulator print
 * the link, and the test catches that by redirecting System.out. SOFT2 then goes back to screen 0,
 * and RIGHT goes to screen 1.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MoreGamesTest {
    @Test
    void showsThePictureAndHasTheHostOpenTheLinkOfGameJad() {
        GameCanvasView canvas = Host.boot("--propertiesjad", "game.jad");
        Host.toMenu(canvas);
        Host.press(canvas, Host.LEFT);
        assertEquals(0, GameCanvasView.screenState);
        Host.press(canvas, Host.FIRE);
        assertEquals(7, GameCanvasView.screenState);
        assertNotNull(canvas.scene.overlayImage);

        PrintStream out = System.out;
        ByteArrayOutputStream host = new ByteArrayOutputStream();
        // Autoflush puts each printed line in the buffer at once. The finally block puts
        // System.out back even if the wait times out.
        System.setOut(new PrintStream(host, true));
        try {
            Host.press(canvas, Host.FIRE);
            Host.waitFor(() -> host.toString().contains("http://localhost:8080/games/en"));
        } finally {
            System.setOut(out);
        }
        Host.press(canvas, Host.SOFT2);
        assertEquals(0, GameCanvasView.screenState);
        Host.press(canvas, Host.RIGHT);
        assertEquals(1, GameCanvasView.screenState);
        assertTrue(gameMIDlet.linkEnabled);
    }
}
