package base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Booted without game.jad: no link, so More games is skipped; no saved game, so Continue is. */
class CarouselTest {
    /**
     * After each press the screen must be the next one listed, so an item that should be skipped
     * fails at the first mismatch.
     */
    static void walk(GameCanvasView canvas, int key, int... screens) {
        for (int screen : screens) {
            Host.press(canvas, key);
            assertEquals(screen, GameCanvasView.screenState);
        }
    }

    @Test
    void walksRightAndLeftThroughEveryItemSkippingWhatIsNotThere() {
        GameCanvasView canvas = Host.boot();
        Host.toMenu(canvas);
        walk(canvas, Host.RIGHT, 22, 20, 2, 3, 4, 5, 6, 1);
        walk(canvas, Host.LEFT, 6, 5, 4, 3, 2, 20, 22, 1);

        Host.set(canvas, "pediaEnabled", 0); // as cfg.d's PEDIA: 0 sets it
        // Screen 20 is now skipped both ways: right goes 22 then 2, and left goes back to 22.
        walk(canvas, Host.RIGHT, 22, 2);
        walk(canvas, Host.LEFT, 22);
    }
}
