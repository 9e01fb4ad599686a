/*
 * Checks which pairs the exchange action lets swap, and how much a swap with the barn moves. Each
 * round starts with row 2 of the actions menu and then moves the cursor across the enclosures and
 * on to the barn at code 25. A refused choice leaves newCardIndex or otherCardIndex at -1. Four
 * setups are seeded under the canvas lock, each marking the game dirty. The first also recomputes
 * allowedMoves for the current lane so that it matches the edited zoo.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ExchangeTest {
    @Test
    void aChoiceNothingCanSwapWithIsRefusedAndTheBarnGivesOnlyWhatFits() {
        GameCanvasView canvas = Host.boot();
        CardGame game = Play.newGame(canvas);
        MahjongHand zoo = game.lanes[0];
        Play.turnOf(game, 0);
        synchronized (canvas) {
            zoo.coins = 12;
            zoo.hasExtension = true;
            zoo.slots[0] = new int[] {3, -1, -1, -1};
            zoo.slots[1] = new int[] {4, 4, 4, 4, 4};
            zoo.slots[2] = new int[] {5, 5, 5, 5, 5, -1};
            zoo.slots[4] = new int[] {6, -1, -1, -1, -1};
            game.dirty = true;
            // Replaces the move mask computed before the edit with one taken from the seeded
            // slots.
            game.allowedMoves = game.computeMask(1, game.currentLane);
        }

        ActionsTest.action(canvas, 2); // exchange two enclosures
        Play.act(canvas, Host.RIGHT);
        // One step RIGHT puts the cursor on the second enclosure, whose code is itemIndices[1].
        assertEquals(BattleView.itemIndices[1], game.currentCode);
        Play.act(canvas, Host.FIRE); // enclosure 2: no other enclosure fits its five animals
        // The pause gives a wrongly accepted pick time to show up. newCardIndex staying at -1
        // shows that nothing was taken as the first choice.
        Host.sleep(500);
        assertEquals(-1, (int) (Integer) Host.get(game, "newCardIndex"));
        Play.act(canvas, Host.LEFT);
        Play.act(canvas, Host.FIRE); // enclosure 1
        Play.act(canvas, Host.FIRE); // with the extension
        Host.waitFor(() -> zoo.slots[4][0] == 3);
        // Enclosure 1's single 3 moves to the extension (slot 4) and the 6 comes back into
        // enclosure 1.
        assertArrayEquals(new int[] {6, -1, -1, -1}, zoo.slots[0]);

        synchronized (canvas) {
            for (int i = 0; i < 6; i++)
                zoo.addTile(7);
            game.dirty = true;
        }
        ActionsTest.action(canvas, 2);
        Play.act(canvas, Host.RIGHT);
        Play.act(canvas, Host.FIRE); // enclosure 2
        Play.act(canvas, Host.RIGHT);
        assertEquals(25, game.currentCode);
        Play.act(canvas, Host.FIRE); // with the barn
        Play.act(canvas, Host.FIRE); // its animal: five of six fit
        Host.waitFor(() -> zoo.slots[1][0] == 7);
        Play.idle(game);
        // Five 7s fill enclosure 2 and its five 4s go to the barn, which then holds five 4s and
        // one 7.
        assertArrayEquals(new int[] {7, 7, 7, 7, 7}, zoo.slots[1]);
        assertArrayEquals(new int[] {6, -1, -1, -1}, zoo.slots[0]);
        assertEquals(5, zoo.countSuit(4));
        assertEquals(1, zoo.countSuit(7));

        synchronized (canvas) { // both enclosures keep the animal chosen from the barn
            zoo.slots[0] = new int[] {3, -1, -1, -1};
            zoo.slots[1] = new int[] {3, 3, -1, -1, -1};
            zoo.slots[2] = new int[] {-1, -1, -1, -1, -1, -1};
            zoo.slots[4] = new int[] {-1, -1, -1, -1, -1};
            // Resetting entryCount empties the barn before it gets one 3 and one 6.
            zoo.entryCount = 0;
            zoo.addTile(3);
            zoo.addTile(6);
            game.dirty = true;
        }
        ActionsTest.action(canvas, 2);
        Play.act(canvas, Host.RIGHT);
        Play.act(canvas, Host.RIGHT);
        assertEquals(25, game.currentCode);
        Play.act(canvas, Host.FIRE); // the barn
        Play.act(canvas, Host.FIRE); // its first animal, the one both enclosures hold
        Host.sleep(500);
        // A 3 from the barn is refused because both enclosures already hold 3s, so no first choice
        // is recorded.
        assertEquals(-1, (int) (Integer) Host.get(game, "newCardIndex"));
        Play.act(canvas, Host.FIRE); // the barn again
        Play.act(canvas, Host.RIGHT);
        Play.act(canvas, Host.FIRE); // its other animal
        Play.act(canvas, Host.FIRE); // with enclosure 1
        Host.waitFor(() -> zoo.slots[0][0] == 6);
        // The 6 goes into enclosure 1 and its 3 returns to the barn, which now holds two 3s: the
        // one seeded and the one swapped back.
        assertEquals(2, zoo.countSuit(3));

        ActionsTest.action(canvas, 2);
        Play.act(canvas, Host.RIGHT);
        Play.act(canvas, Host.FIRE); // enclosure 2
        Play.act(canvas, Host.RIGHT);
        assertEquals(25, game.currentCode);
        Play.act(canvas, Host.FIRE); // with the barn, which holds only the same animal
        Host.sleep(500);
        // The barn now holds only 3s, the same animal as enclosure 2, so the barn is refused as
        // the second choice.
        assertEquals(-1, (int) (Integer) Host.get(game, "otherCardIndex"));
        Play.act(canvas, Host.LEFT);
        Play.act(canvas, Host.FIRE); // with enclosure 1
        Host.waitFor(() -> zoo.slots[0][0] == 3);
        // Enclosure 2 takes the 6, and enclosure 1 takes the 3s it gave up.
        assertArrayEquals(new int[] {6, -1, -1, -1, -1}, zoo.slots[1]);
    }
}
