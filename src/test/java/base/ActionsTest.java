/*
 * Plays one human zoo through all five coin-paid actions of the HUD's actions menu, and after each
 * one checks the coins and the enclosure, barn or extension it changed. The setup seeds 12 coins,
 * two enclosures and the barn inside the canvas lock at player 0's first turn. A truck draw then
 * ends that turn, so the seeded zoo is what the next turn starts from. The right soft key pressed
 * partway through an action must put that start back, and once an action ends it must pause
 * instead. The coins run 12, 11, 8, 7, 5, 3 as the actions are paid for.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ActionsTest {
    /** From the start of a turn: the HUD cursor up to the actions item, the menu, its row, fire. */
    static void action(GameCanvasView canvas, int row) {
        // The first UP only reaches the actions item when the cursor sits at its turn-start place,
        // so the helper first waits for player 0's turn with the board still.
        Play.turnOf(canvas.game, 0);
        Play.act(canvas, Host.UP);
        Play.act(canvas, Host.FIRE);
        // Row 0 expands, 1 moves from the barn, 2 exchanges, 3 buys from another barn and 4
        // discards, as the calls in the test name them.
        for (int i = 0; i < row; i++)
            Play.act(canvas, Host.DOWN);
        Play.act(canvas, Host.FIRE);
    }

    static int barns(CardGame game, int tile) {
        // Only lanes 1 and 2 are counted, so a purchase from either of those barns lowers the sum
        // by exactly one.
        return game.lanes[1].countSuit(tile) + game.lanes[2].countSuit(tile);
    }

    static int barnSize(MahjongHand zoo) {
        int n = 0;
        // Sums column 1 of the first entryCount rows of counts, which the test reads as the barn's
        // tile total.
        for (int i = 0; i < zoo.entryCount; i++)
            n += zoo.counts[i][1];
        return n;
    }

    @Test
    void coinsBuyTheFiveActionsAndTheRightSoftKeyRestoresTheTurnsStart() {
        GameCanvasView canvas = Host.boot();
        CardGame game = Play.newGame(canvas);
        MahjongHand zoo = game.lanes[0];
        Play.turnOf(game, 0);
        // The game loop takes the same lock, so it never sees these fields half set.
        synchronized (canvas) { // saved with the next turn's start
            zoo.coins = 12;
            zoo.slots[0] = new int[] {3, 3, -1, -1};
            zoo.slots[1] = new int[] {4, -1, -1, -1, -1};
            zoo.addTile(3);
            zoo.addTile(6);
            game.lanes[1].addTile(5);
        }
        Play.drawOntoTruck(canvas);

        action(canvas, 1); // move from the barn
        // The first tile offered is 3, the one seeded into the barn.
        assertEquals(3, game.menuOptions[game.menuIndex]);
        Play.act(canvas, Host.FIRE);
        // The right soft key mid-action undoes it: the 3 is still in the barn, coins stay at 12
        // and the state is back to 1.
        Play.act(canvas, Host.SOFT2);
        Play.idle(game);
        assertEquals(1, zoo.countSuit(3));
        assertEquals(12, zoo.coins);
        assertEquals(1, Play.state(game));
        // Repeats the move in full this time: actions, down one row, fire, take the 3, then place
        // it.
        Play.act(canvas, Host.UP);
        Play.act(canvas, Host.FIRE);
        Play.act(canvas, Host.DOWN);
        Play.act(canvas, Host.FIRE);
        Play.act(canvas, Host.FIRE);
        Play.place(canvas, game);
        assertArrayEquals(new int[] {3, 3, 3, -1}, zoo.slots[0]);
        assertEquals(0, zoo.countSuit(3));
        // Moving from the barn costs one coin, 12 to 11, and enclosure 1 gains its third 3.
        assertEquals(11, zoo.coins);
        Play.turnOf(game, 0); // the action ended: the right soft key opens the pause menu again
        PauseMenuTest.pauseMenu(canvas, 4);
        assertFalse(game.paused);
        assertArrayEquals(new int[] {3, 3, 3, -1}, zoo.slots[0]);

        action(canvas, 0); // expand the zoo
        Host.waitFor(() -> zoo.hasExtension);
        // Expanding costs three coins, 11 to 8.
        assertEquals(8, zoo.coins);

        action(canvas, 2); // exchange two enclosures
        Play.act(canvas, Host.FIRE);
        Play.act(canvas, Host.FIRE);
        // Firing on enclosures 1 and 2 swaps their contents, and each array keeps its own length
        // of 4 and 5. The swap costs one coin, 8 to 7.
        Host.waitFor(() -> zoo.slots[1][0] == 3);
        assertArrayEquals(new int[] {4, -1, -1, -1}, zoo.slots[0]);
        assertArrayEquals(new int[] {3, 3, 3, -1, -1}, zoo.slots[1]);
        assertEquals(7, zoo.coins);

        action(canvas, 3); // buy from another barn
        int tile = game.menuOptions[game.menuIndex];
        // The offered tile is counted in the other barns before buying, so the drop can be checked
        // whichever tile comes first.
        int others = barns(game, tile);
        Play.act(canvas, Host.FIRE);
        Play.place(canvas, game);
        assertEquals(others - 1, barns(game, tile));
        // Buying costs two coins, 7 to 5.
        assertEquals(5, zoo.coins);

        // The size is taken before discarding because the waits below compare against it.
        int barn = barnSize(zoo);
        assertTrue(barn > 0);
        action(canvas, 4); // discard from the barn
        // Discarding costs two coins, 5 to 3, and leaves the barn one tile smaller.
        Host.waitFor(() -> zoo.coins == 3);
        Host.waitFor(() -> barnSize(zoo) == barn - 1);
    }
}
