/*
 * Walks the menu carousel to three text screens. Help scrolls with DOWN and UP, a shorter screen
 * fits without scrolling, and the encyclopedia turns its pages with LEFT and RIGHT, wrapping at
 * both ends. SOFT2 leaves each screen for the state it was entered from.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import base.ui.SpriteMenu;

class TextScreensTest {
    static int scrolled(GameCanvasView canvas) {
        // Reads the private scroll index of the current scene.
        return (Integer) Host.get(canvas.scene, "scrollIndex");
    }

    @Test
    void helpScrollsAboutFitsAndTheEncyclopediaTurnsItsPages() {
        GameCanvasView canvas = Host.boot();
        Host.toMenu(canvas);
        CarouselTest.walk(canvas, Host.RIGHT, 22, 20, 2, 3);
        Host.press(canvas, Host.FIRE);
        assertEquals(8, GameCanvasView.screenState);
        // The text is laid out asynchronously, so scrollable is only read once SpriteMenu reports
        // it is initialized.
        Host.waitFor(() -> SpriteMenu.initialized);
        assertTrue(canvas.scene.scrollable);
        Host.press(canvas, Host.DOWN);
        int down = scrolled(canvas);
        assertTrue(down > 0);
        Host.press(canvas, Host.UP);
        assertTrue(scrolled(canvas) < down);
        Host.press(canvas, Host.SOFT2);
        assertEquals(3, GameCanvasView.screenState);

        CarouselTest.walk(canvas, Host.RIGHT, 4, 5);
        Host.press(canvas, Host.FIRE);
        assertEquals(12, GameCanvasView.screenState);
        Host.waitFor(() -> SpriteMenu.initialized);
        // This screen's text fits the view, so it cannot scroll.
        assertFalse(canvas.scene.scrollable);
        Host.press(canvas, Host.SOFT2);

        CarouselTest.walk(canvas, Host.LEFT, 4, 3, 2, 20);
        Host.press(canvas, Host.FIRE);
        assertEquals(21, GameCanvasView.screenState);
        Host.press(canvas, Host.RIGHT);
        assertEquals(1, GameCanvasView.pediaPage);
        // From page 1 the first LEFT goes to 0 and the second wraps to 7, the last of eight pages.
        Host.press(canvas, Host.LEFT);
        Host.press(canvas, Host.LEFT);
        assertEquals(7, GameCanvasView.pediaPage);
        Host.press(canvas, Host.SOFT2);
        assertEquals(20, GameCanvasView.screenState);
    }
}
