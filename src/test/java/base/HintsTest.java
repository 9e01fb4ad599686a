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
        Host.waitFor(() -> game.getPendingCard() == 9); // welcome
        Play.act(canvas, Host.FIRE);
        assertEquals(0, game.getPendingCard()); // draw a tile
        Play.act(canvas, Host.FIRE);
        assertEquals(-1, game.getPendingCard());
        assertEquals(-1, canvas.startupBytes[0]); // welcome and draw marked seen, saved with the game
        assertEquals(-1, canvas.startupBytes[1]);

        Play.drawOntoTruck(canvas);
        Play.turnOf(game, 0);
        Host.sleep(500);
        assertEquals(-1, game.getPendingCard());
    }
}
