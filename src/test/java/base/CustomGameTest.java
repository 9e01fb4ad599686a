/*
 * Sets up a custom game where DOWN then LEFT turns player 2 human, leaving lanes 0 and 1 human and
 * lane 2 computer, all on one device. Each human's turn is played with a wall draw in turn, and
 * the computer's turn must pass with no input. Row 1 of the pause menu then leads back to setup
 * screen 11 in menu mode.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CustomGameTest {
    /**
     * Waits for the given lane's turn, then checks that the draw took exactly one tile from the
     * wall.
     */
    static void drawOntoTruck(GameCanvasView canvas, int lane) {
        Play.turnOf(canvas.game, lane);
        int wall = canvas.game.wall.size;
        Play.drawOntoTruck(canvas);
        assertEquals(wall - 1, canvas.game.wall.size);
    }

    @Test
    void twoHumansTakeTurnsOnThisDeviceTheComputerPlaysAloneAndQuittingLeadsToTheSetup() {
        GameCanvasView canvas = Host.boot();
        Host.toMenu(canvas);
        CarouselTest.walk(canvas, Host.RIGHT, 22);
        Host.press(canvas, Host.FIRE);
        Host.press(canvas, Host.DOWN);
        Host.press(canvas, Host.LEFT); // player 2: human
        Host.press(canvas, Host.FIRE);
        NewGameTest.playing(canvas);
        CardGame game = canvas.game;
        assertTrue(game.aiMode);
        assertFalse(game.lanes[0].computer || game.lanes[1].computer);
        assertTrue(game.lanes[2].computer);

        drawOntoTruck(canvas, 0);
        drawOntoTruck(canvas, 1);
        int wall = game.wall.size;
        Play.turnOf(game, 0);
        // By the time player 0's turn comes back, the computer has either drawn from the wall or
        // left one of the three slots inactive. Either one shows that it played on its own.
        assertTrue(game.wall.size < wall || !game.slots[0].active || !game.slots[1].active || !game.slots[2].active);

        PauseMenuTest.pauseMenu(canvas, 1);
        Host.waitFor(() -> GameCanvasView.screenState == 11 && GameCanvasView.gameMode == GameCanvasView.MODE_MENU);
    }
}
