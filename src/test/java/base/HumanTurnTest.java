/*
 * Plays one human turn by drawing a wall tile onto the first truck. It then seeds three
 * enclosures, takes a truck of 3, 6 and 12 and places each tile, checking where each may go and
 * what it pays. A last truck with only 9 must offer a fifth stall. choices collects the codes
 * offered for the tile in hand so they can be compared as one array.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HumanTurnTest {
    static int[] choices(CardGame game) {
        // Reads column 3 of each row of choiceRows.
        int[] cells = new int[game.choiceRows.length];
        for (int i = 0; i < cells.length; i++)
            cells[i] = game.choiceRows[i][3];
        return cells;
    }

    @Test
    void drawOntoATruckThenTakeATruckIntoEnclosureBarnCoinsAndStalls() {
        GameCanvasView canvas = Host.boot();
        CardGame game = Play.newGame(canvas);
        Play.turnOf(game, 0);
        int wall = game.wall.size;
        Play.act(canvas, Host.FIRE);
        // The pending index leaves -1 once the drawn tile is in hand, and that tile is then
        // expected in the truck.
        Host.waitFor(() -> game.getPendingIndex() != -1);
        int tile = game.getPendingIndex();
        assertEquals(wall - 1, game.wall.size);
        Play.act(canvas, Host.DOWN);
        Play.act(canvas, Host.FIRE);
        Host.waitFor(() -> game.slots[0].getSlot(0) == tile);

        Play.turnOf(game, 0);
        MahjongHand zoo = game.lanes[0];
        synchronized (canvas) {
            zoo.slots[0] = new int[] {3, 3, 3, -1};
            zoo.slots[1] = new int[] {4, -1, -1, -1, -1};
            zoo.slots[2] = new int[] {5, -1, -1, -1, -1, -1};
        }
        int coins = zoo.coins;
        Play.takeTruck(canvas, game, 3, 6, 12);
        assertEquals(3, game.currentCode);
        Play.place(canvas, game);
        assertArrayEquals(new int[] {3, 3, 3, 3}, zoo.slots[0]);
        // Completing enclosure 1 with a fourth 3 adds STEP_DELTA[0] to the coins.
        assertEquals(coins + CardGame.STEP_DELTA[0], zoo.coins); // the full enclosure pays its bonus
        // Only code 25 is offered for the 6, and placing it there adds the 6 to the barn.
        assertArrayEquals(new int[] {25}, choices(game)); // no enclosure takes a 6
        Play.place(canvas, game);
        assertEquals(1, zoo.countSuit(6));
        // The 12 settles after an animation, so its result is waited for: coins two above the
        // count before the truck.
        Host.waitFor(() -> zoo.coins == coins + 2); // the coin

        Play.turnOf(game, 0);
        Play.takeTruck(canvas, game, 9);
        // With 9 in hand the choices are codes 15 to 18 and 25, and the test's comment ties the
        // fifth of these to the expansion.
        assertArrayEquals(new int[] {15, 16, 17, 18, 25}, choices(game)); // the fifth stall comes with the expansion
        Play.place(canvas, game);
        assertEquals(9, zoo.slots[3][0]);
    }
}
