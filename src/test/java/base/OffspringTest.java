/*
 * Seeds enclosure 2 with a 23, then takes a truck holding 43 and places it. The enclosure ends as
 * {3, 3, 63}, and the third cell is filled after the placement, so the test waits for it.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class OffspringTest {
    @Test
    void aMaleAndAFemaleOfOneKindGiveAYoungOne() {
        GameCanvasView canvas = Host.boot();
        CardGame game = Play.newGame(canvas);
        Play.turnOf(game, 0);
        MahjongHand zoo = game.lanes[0];
        synchronized (canvas) {
            zoo.slots[1] = new int[] {23, -1, -1, -1, -1};
        }
        Play.takeTruck(canvas, game, 43);
        Play.place(canvas, game);
        Host.waitFor(() -> zoo.slots[1][2] != -1);
        assertArrayEquals(new int[] {3, 3, 63, -1, -1}, zoo.slots[1]);
    }
}
