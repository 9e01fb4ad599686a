package base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HintsTest {
    @Test
    void eachHintAppearsOnceAndFireDismissesIt() {
        GameCanvasView canvas = Host.boot();
        Host.toMenu(canvas);
        Host.press(canvas, Host.FIRE);
        NewGameTest.playing(canvas);
        CardGame game = canvas.game;
        // Pending card 9 is the welcome hint, and 0 is the draw hint after it.
        Host.waitFor(() -> game.getPendingCard() == 9); // welcome
        Play.act(canvas, Host.FIRE);
        assertEquals(0, game.getPendingCard()); // draw a tile
        Play.act(canvas, Host.FIRE);
        assertEquals(-1, game.getPendingCard());
        assertEquals(-1, canvas.hintCards[0]); // welcome and draw marked seen, saved with the game
        assertEquals(-1, canvas.hintCards[1]);

        Play.drawOntoTruck(canvas);
        Play.turnOf(game, 0);
        Host.sleep(500);
        // Hints already seen do not come back on a later turn.
        assertEquals(-1, game.getPendingCard());

        // Marks this hint seen so it stays away while the drawn tile is put on the first truck.
        canvas.hintCards[3] = -1;
        Play.act(canvas, Host.FIRE); // the drawn tile onto the first truck
        Host.waitFor(() -> game.currentLane != 0);
        Play.turnOf(game, 0);
        synchronized (canvas) { // the first truck empty, the second full: the hint points at the second
            game.slots[0].reset();
            game.slots[1].reset();
            for (int i = 0; i < 3; i++)
                game.slots[1].addItem(3);
            // Re-arming the entry under the lock, after the trucks are edited, makes hint 2
            // pending for this layout.
            canvas.hintCards[3] = 2;
        }
        Host.waitFor(() -> game.getPendingCard() == 2);
        assertEquals(3, (int) (Integer) Host.get(game, "cursor"));
    }
}
