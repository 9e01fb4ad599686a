package base;

import java.util.Arrays;

/** Plays the board as a player does: waits until it is still, then presses. */
final class Play {
    static int state(CardGame game) {
        // Reads the private state: 1 at a turn's start, 2 while placing tiles from a taken truck.
        return (Integer) Host.get(game, "state");
    }

    static void idle(CardGame game) {
        Host.waitFor(() -> game.renderer.isIdle());
    }

    /**
     * Waits for a still board so each press acts on a finished frame.
     */
    static void act(GameCanvasView canvas, int key) {
        idle(canvas.game);
        Host.press(canvas, key);
    }

    /** A new standard game with the tutorial already seen. */
    static CardGame newGame(GameCanvasView canvas) {
        Host.toMenu(canvas);
        // Marks every hint seen so none interrupts the presses.
        Arrays.fill(canvas.hintCards, (byte) -1);
        Host.press(canvas, Host.FIRE);
        NewGameTest.playing(canvas);
        return canvas.game;
    }

    /** Waits for the start of a turn of the given player. */
    static void turnOf(CardGame game, int lane) {
        // A turn has started only when all four hold: the lane, an idle renderer, state 1 and no
        // queued step.
        Host.waitFor(() -> game.currentLane == lane && game.renderer.isIdle() && state(game) == 1
                && (Integer) Host.get(game, "nextStep") == -1);
    }

    /** Draws a tile from the wall and puts it on the first truck. */
    static void drawOntoTruck(GameCanvasView canvas) {
        act(canvas, Host.FIRE);
        act(canvas, Host.DOWN);
        act(canvas, Host.FIRE);
    }

    /** Loads the first truck with the given tiles and takes it. */
    static void takeTruck(GameCanvasView canvas, CardGame game, int... tiles) {
        synchronized (canvas) {
            game.slots[0].reset();
            for (int tile : tiles)
                game.slots[0].addItem(tile);
            // The loaded truck differs from the one the allowed moves were computed for.
            game.allowedMoves = game.computeMask(1, game.currentLane);
        }
        // DOWN and FIRE take the first truck. Placing starts in state 2.
        act(canvas, Host.DOWN);
        act(canvas, Host.FIRE);
        Host.waitFor(() -> state(game) == 2 && game.renderer.isIdle());
    }

    /** Puts the tile in hand on the cell under the cursor and waits for the next one or the turn's end. */
    static void place(GameCanvasView canvas, CardGame game) {
        act(canvas, Host.FIRE);
        // nextStep -1 means no step is queued after this tile.
        Host.waitFor(() -> game.renderer.isIdle() && (Integer) Host.get(game, "nextStep") == -1);
    }
}
