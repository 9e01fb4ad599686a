/*
 * Fills the statistics, the play time and the tutorial state, then checks that resetting all data
 * asks first. Backing out leaves everything as it was. Confirming clears it all, which a restart
 * shows after reloading from storage.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import base.ui.SpriteMenu;

class StatisticsTest {
    @Test
    void resetAllDataAsksFirstThenClearsTheStatisticsAndTheTutorial() {
        GameCanvasView canvas = Host.boot();
        Host.toMenu(canvas);
        GameCanvasView.winCount = 3;
        GameCanvasView.lossCount = 2;
        GameCanvasView.scoreTotal = 40;
        GameCanvasView.streak = 2;
        GameCanvasView.playTimeMs = 3723000;
        GameCanvasView.playerWins[0] = 6;
        canvas.hintCards[0] = -1;
        // 3723000 ms is 1 h 2 min 3 s, and the seconds are dropped, giving "01:02".
        assertEquals("01:02", SpriteMenu.formatTime(GameCanvasView.playTimeMs));

        CarouselTest.walk(canvas, Host.LEFT, 6, 5, 4);
        // FIRE opens the confirmation in state 15; SOFT2 backs out to state 4 with the statistics
        // kept.
        Host.press(canvas, Host.FIRE);
        assertEquals(15, GameCanvasView.screenState);
        Host.press(canvas, Host.SOFT2);
        assertEquals(4, GameCanvasView.screenState);
        assertEquals(3, GameCanvasView.winCount);
        // Two FIREs confirm the reset and return to state 1.
        Host.press(canvas, Host.FIRE);
        Host.press(canvas, Host.FIRE);
        assertEquals(1, GameCanvasView.screenState);

        canvas = Host.restart(canvas);
        assertEquals(0, GameCanvasView.winCount + GameCanvasView.lossCount + GameCanvasView.scoreTotal
                + GameCanvasView.streak + GameCanvasView.playerWins[0]);
        assertEquals(0, GameCanvasView.playTimeMs);
        // The tutorial's hint cards go back to their starting order, undoing the -1 set above.
        assertArrayEquals(new byte[] {9, 0, 1, 2, 3, 4, 6, 7, 8, 5}, canvas.hintCards);
    }
}
