/*
 * Boots a 240 by 400 device and checks that a board shorter than the view is centred vertically.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import base.ui.SpriteMenu;

class TallScreenTest {
    @Test
    void aBoardShorterThanTheScreenIsCentredVertically() {
        GameCanvasView canvas = Host.boot("--resizableDevice", "240", "400");
        CardGame game = Play.newGame(canvas);
        Play.turnOf(game, 0);
        int view = GameCanvasView.screenHeight - 1 - GameCanvasView.getTableValue(7) - GameCanvasView.getTableValue(8);
        assertEquals(400, GameCanvasView.screenHeight);
        // Subtraction binds before the shift, so viewY is half of contentHeight minus view, and it
        // is negative when the board is shorter.
        assertEquals(SpriteMenu.contentHeight - view >> 1, canvas.scene.viewY);
    }
}
