/*
 * Checks New game with and without a save. The first New game starts at once with aiMode off, and
 * save and quit then leads to menu screen 23, where FIRE resumes the very same CardGame. LEFT and
 * FIRE over the save open screen 17, SOFT2 returns to screen 1, and two fires start a different
 * game. RIGHT from screen 23 reaches setup screen 11, whose FIRE starts a game with aiMode on.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NewGameTest {
    static void saveAndQuit(GameCanvasView canvas, int menuScreen) {
        // SOFT2 opens the pause menu, and three DOWNs reach row 3, save and quit. The wait then
        // checks both menu mode and the expected screen.
        Host.press(canvas, Host.SOFT2);
        for (int i = 0; i < 3; i++)
            Host.press(canvas, Host.DOWN);
        Host.press(canvas, Host.FIRE);
        Host.waitFor(() -> GameCanvasView.gameMode == GameCanvasView.MODE_MENU && GameCanvasView.screenState == menuScreen);
    }

    static void playing(GameCanvasView canvas) {
        // Waits for both level mode and a non-null game, because the tests go on to use
        // canvas.game.
        Host.waitFor(() -> GameCanvasView.gameMode == GameCanvasView.MODE_LEVEL && canvas.game != null);
    }

    @Test
    void newGameStartsAtOnceOrAsksOverASaveContinueResumesAndCustomLeadsToTheSetup() {
        GameCanvasView canvas = Host.boot();
        Host.toMenu(canvas);
        Host.press(canvas, Host.FIRE);
        playing(canvas);
        assertFalse(canvas.game.aiMode);
        CardGame first = canvas.game;
        saveAndQuit(canvas, 23);

        Host.press(canvas, Host.FIRE);
        playing(canvas);
        assertSame(first, canvas.game);
        saveAndQuit(canvas, 23);

        Host.press(canvas, Host.LEFT);
        Host.press(canvas, Host.FIRE);
        assertEquals(17, GameCanvasView.screenState);
        Host.press(canvas, Host.SOFT2);
        assertEquals(1, GameCanvasView.screenState);
        Host.press(canvas, Host.FIRE);
        Host.press(canvas, Host.FIRE);
        playing(canvas);
        assertNotSame(first, canvas.game);
        saveAndQuit(canvas, 23);

        Host.press(canvas, Host.RIGHT);
        Host.press(canvas, Host.FIRE);
        assertEquals(11, GameCanvasView.screenState);
        Host.press(canvas, Host.FIRE);
        playing(canvas);
        assertTrue(canvas.game.aiMode);
    }
}
