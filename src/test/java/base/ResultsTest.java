/*
 * Plays a round that lane 0 is set up to win, skips through the results animation, and checks the
 * updated statistics both in memory and after a restart reloads them.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ResultsTest {
    @Test
    void theResultsAnimateAndTheStatisticsAreUpdatedAndSaved() {
        GameCanvasView canvas = Host.boot();
        CardGame game = Play.newGame(canvas);
        // The lock keeps the game thread from running while the lanes and the wall are changed.
        synchronized (canvas) {
            game.lanes[0].computer = true; // the computer plays the human's zoo, to be quick
            game.lanes[0].slots[0] = new int[] {0, 0, 0, 0}; // and starts with three full enclosures, to win
            game.lanes[0].slots[1] = new int[] {1, 1, 1, 1, 1};
            game.lanes[0].slots[2] = new int[] {2, 2, 2, 2, 2, 2};
            game.wall.size = 20;
        }
        // The game reaches state 16 once the round ends; the animation must be running before FIRE
        // can advance it.
        Host.waitFor(() -> GameCanvasView.screenState == 16);
        Host.waitFor(() -> GameCanvasView.animActive);
        Host.press(canvas, Host.FIRE);
        // The first FIRE moves the animation on until its phase reaches 101, and the second FIRE
        // then leaves for state 1.
        Host.waitFor(() -> (Integer) Host.get(canvas, "animPhase") == 101);
        Host.press(canvas, Host.FIRE);
        assertEquals(1, GameCanvasView.screenState);

        assertEquals(0, GameCanvasView.rankArray[0]);
        assertEquals(1, GameCanvasView.winCount);
        assertEquals(0, GameCanvasView.lossCount);
        assertEquals(1, GameCanvasView.streak);
        assertEquals(GameCanvasView.lastScores[1], GameCanvasView.scoreTotal); // the score, not the coins
        // The two computer opponents' entries in rankArray, less one, index playerWins: one gets 2
        // wins and the other 1.
        assertEquals(2, GameCanvasView.playerWins[GameCanvasView.rankArray[1] - 1]); // computer levels
        assertEquals(1, GameCanvasView.playerWins[GameCanvasView.rankArray[2] - 1]);
        long time = GameCanvasView.playTimeMs;
        assertTrue(time > 0);

        int score = GameCanvasView.scoreTotal;
        // Reloads the statistics from storage.
        Host.restart(canvas);
        assertEquals(1, GameCanvasView.winCount);
        assertEquals(score, GameCanvasView.scoreTotal);
        // The sum is 3 whichever computer level got 2 and which got 1.
        assertEquals(3, GameCanvasView.playerWins[0] + GameCanvasView.playerWins[1]);
        // Play time is compared only in whole seconds.
        assertEquals(time / 1000, GameCanvasView.playTimeMs / 1000);
    }
}
