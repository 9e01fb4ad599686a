/*
 * Exercises every pause-menu row and the host's own pause. SOFT2 pressed while the board loads
 * must pause with no frame throwing. View zoos cycles previewLane and wraps from 0 to 2, help
 * opens screen 8 and comes back to the same game, and resume clears paused. pauseApp and startApp
 * stop and restart the loop, restart round refills the wall to 90, and a saved and quit game
 * reloads after a restart with the same wall and truck.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class PauseMenuTest {
    /** Opens the pause menu and fires its row: 0 view zoos, 1 restart round, 2 help, 3 save and quit, 4 resume. */
    static void pauseMenu(GameCanvasView canvas, int row) {
        // Play.act waits for the board to go still before SOFT2, and the rows below are then
        // pressed directly.
        Play.act(canvas, Host.SOFT2);
        assertTrue(canvas.game.paused);
        for (int i = 0; i < row; i++)
            Host.press(canvas, Host.DOWN);
        Host.press(canvas, Host.FIRE);
    }

    static void playOneTurn(GameCanvasView canvas) {
        Play.turnOf(canvas.game, 0);
        Play.drawOntoTruck(canvas);
        // After the draw, play passes through the other lanes, and waiting for player 0 again
        // reaches the next turn's start.
        Play.turnOf(canvas.game, 0); // saved at the start of this turn
    }

    @Test
    void viewZoosRestartHelpResumeSaveAndQuitAndTheHostsPause() throws Exception {
        GameCanvasView canvas = Host.boot();
        Host.toMenu(canvas);
        // With every hint marked seen, no hint card catches the FIRE presses below.
        Arrays.fill(canvas.hintCards, (byte) -1);
        PrintStream out = System.out; // where a frame's exception is printed
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        System.setOut(new PrintStream(frames, true));
        // One lock covers the keys and frames drawn by hand, up to 100 of them, until the game
        // object exists. SOFT2 then arrives right after loading, before the loop draws on its own.
        synchronized (canvas) { // the right soft key pressed while the board loads
            canvas.keyPressed(Host.FIRE);
            canvas.keyReleased(Host.FIRE);
            for (int i = 0; i < 100 && canvas.game == null; i++) {
                canvas.render();
                Host.sleep(GameCanvasView.FRAME_DELAY);
            }
            canvas.keyPressed(Host.SOFT2);
            canvas.keyReleased(Host.SOFT2);
        }
        CardGame game = canvas.game;
        Host.waitFor(() -> game.paused);
        Host.sleep(500);
        System.setOut(out);
        // The captured output doubles as the failure message, so any exception printed is shown.
        assertFalse(frames.toString().contains("Exception"), frames.toString()); // each frame drew to its end
        // Four DOWNs reach resume, which closes the pause.
        for (int i = 0; i < 4; i++)
            Host.press(canvas, Host.DOWN);
        Host.press(canvas, Host.FIRE);
        playOneTurn(canvas);

        pauseMenu(canvas, 0);
        assertTrue(game.inPreview);
        assertEquals(0, game.previewLane);
        Host.press(canvas, Host.RIGHT);
        Host.waitFor(() -> game.previewLane == 1);
        Host.press(canvas, Host.LEFT);
        Host.waitFor(() -> game.previewLane == 0);
        Host.press(canvas, Host.LEFT);
        Host.waitFor(() -> game.previewLane == 2);
        Host.press(canvas, Host.SOFT2);
        assertFalse(game.inPreview);

        pauseMenu(canvas, 2);
        Host.waitFor(() -> GameCanvasView.screenState == 8 && GameCanvasView.gameMode == GameCanvasView.MODE_MENU);
        Host.press(canvas, Host.SOFT2);
        NewGameTest.playing(canvas);
        assertSame(game, canvas.game);

        pauseMenu(canvas, 4);
        assertFalse(game.paused);

        gameMIDlet midlet = (gameMIDlet) MIDletBridge.getCurrentMIDlet();
        midlet.pauseApp();
        assertFalse(GameCanvasView.isRunning);
        // pauseApp stops the loop and writes record 1, and startApp sets the loop running again.
        assertTrue(OptionsTest.saved().length > 40); // the saved game with the settings
        midlet.startApp();
        assertTrue(GameCanvasView.isRunning);

        pauseMenu(canvas, 1);
        // Restart round refills the wall to 90 and resets player 0 to 2 coins.
        Host.waitFor(() -> game.wall.size == 90);
        assertEquals(2, game.lanes[0].coins);

        playOneTurn(canvas);
        int wall = game.wall.size;
        // The wall size and the first truck cell are kept so they can be compared after the
        // reload.
        int truck = game.slots[0].getSlot(0);
        pauseMenu(canvas, 3);
        Host.waitFor(() -> GameCanvasView.screenState == 23);
        canvas = Host.restart(canvas);
        // After the restart, the first FIRE clears the sound screen and the second continues the
        // saved game.
        Host.press(canvas, Host.FIRE);
        Host.waitFor(() -> GameCanvasView.screenState == 23);
        Host.press(canvas, Host.FIRE);
        NewGameTest.playing(canvas);
        assertEquals(wall, canvas.game.wall.size);
        assertEquals(truck, canvas.game.slots[0].getSlot(0));
    }
}
