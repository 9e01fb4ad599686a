package base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TurnTest {
    static int state(CardGame game) {
        return (Integer) Host.get(game, "state");
    }

    static void idle(CardGame game) {
        Host.waitFor(() -> game.renderer.isIdle());
    }

    /** Presses a key once the board is still, as a player waits for the animation. */
    static void act(GameCanvasView canvas, int key) {
        idle(canvas.game);
        Host.press(canvas, key);
    }

    @Test
    void aSecondFireWhileTheChosenTileIsPlacedDoesNotPlaceTheNextTile() {
        GameCanvasView canvas = Host.boot();
        Host.toMenu(canvas);
        Arrays.fill(canvas.startupBytes, (byte) -1); // tutorial seen
        Host.press(canvas, Host.FIRE);
        NewGameTest.playing(canvas);
        CardGame game = canvas.game;
        idle(game);
        synchronized (canvas) {
            game.slots[0].addItem(3);
            game.slots[0].addItem(5);
            game.allowedMoves = game.computeMask(1, 0);
        }
        act(canvas, Host.DOWN);
        act(canvas, Host.FIRE);
        Host.waitFor(() -> state(game) == 2 && game.renderer.isIdle());
        int cell = game.currentCode;
        synchronized (canvas) {
            game.handleKey(4);
            game.handleKey(4);
        }
        Host.sleep(2000);
        synchronized (canvas) {
            assertEquals(3, game.lanes[0].getSlot(cell));
            assertEquals(5, game.slots[0].query(Slots.MODE_FIRST)[0]);
            assertEquals(-1, (int) (Integer) Host.get(game, "selectedCode"));
        }
    }
}
