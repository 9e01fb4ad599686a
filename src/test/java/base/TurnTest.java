/*
 * Checks that a second FIRE, given while the chosen tile is still being placed, does not place the
 * next tile from the truck.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TurnTest {
    @Test
    void aSecondFireWhileTheChosenTileIsPlacedDoesNotPlaceTheNextTile() {
        GameCanvasView canvas = Host.boot();
        CardGame game = Play.newGame(canvas);
        Play.turnOf(game, 0);
        Play.takeTruck(canvas, game, 3, 5);
        int cell = game.currentCode;
        synchronized (canvas) {
            // Both key presses run under one lock, so the second arrives before the first
            // placement can finish.
            game.handleKey(4);
            game.handleKey(4);
        }
        // Gives the placement time to finish.
        Host.sleep(2000);
        synchronized (canvas) {
            assertEquals(3, game.lanes[0].getSlot(cell));
            // The truck's first tile is still 5, so the second FIRE did not place it, and the
            // selection is cleared.
            assertEquals(5, game.slots[0].query(Slots.MODE_FIRST)[0]);
            assertEquals(-1, (int) (Integer) Host.get(game, "selectedCode"));
        }
    }
}
