/*
 * Starts a custom game from setup screen 11 with player 1 switched to computer, so all three lanes
 * are computer players. The wall is cut to twenty tiles so play reaches the last round quickly,
 * and the test waits for screen 16 at the end. The win and loss tallies must stay at zero.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ComputerPlayersTest {
    @Test
    void threeComputerPlayersPlayToTheLastRoundAndTheEnd() {
        GameCanvasView canvas = Host.boot();
        Host.toMenu(canvas);
        CarouselTest.walk(canvas, Host.RIGHT, 22);
        Host.press(canvas, Host.FIRE);
        assertEquals(11, GameCanvasView.screenState);
        Host.press(canvas, Host.RIGHT); // player 1: computer too
        Host.press(canvas, Host.FIRE);
        NewGameTest.playing(canvas);
        CardGame game = canvas.game;
        assertTrue(game.aiMode && game.lanes[0].computer && game.lanes[1].computer && game.lanes[2].computer);
        synchronized (canvas) {
            // Changed under the canvas lock so the game loop never reads the wall mid-change.
            game.wall.size = 20; // a short wall
        }
        Host.waitFor(() -> game.lastRound);
        Host.waitFor(() -> GameCanvasView.screenState == 16);
        assertEquals(0, GameCanvasView.winCount + GameCanvasView.lossCount); // custom games are not counted
    }
}
