/*
 * Opens Options, screen 9, from the carousel and toggles sound, reading record 1 after each press
 * so that byte 0 can be seen following settings[0]. Then DOWN to screen 10 and FIRE opens language
 * screen 14. Choosing the second language returns to the menu with its text, and byte 2 of the
 * record becomes 2.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class OptionsTest {
    static byte[] saved() throws Exception {
        // false means the store must already exist. Record 1 is read and the store is closed again
        // on each call.
        RecordStore rs = RecordStore.openRecordStore(GameCanvasView.RECORD_STORE_NAME, false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        return record;
    }

    @Test
    void soundIsSwitchedAndSavedAndLanguageLeadsBackToTheMenu() throws Exception {
        GameCanvasView canvas = Host.boot();
        Host.toMenu(canvas);
        CarouselTest.walk(canvas, Host.RIGHT, 22, 20, 2);
        Host.press(canvas, Host.FIRE);
        assertEquals(9, GameCanvasView.screenState);
        Host.press(canvas, Host.FIRE);
        assertEquals(0, GameCanvasView.settings[0]);
        assertEquals(0, saved()[0]);
        Host.press(canvas, Host.FIRE);
        assertEquals(1, saved()[0]);

        Host.press(canvas, Host.DOWN);
        assertEquals(10, GameCanvasView.screenState);
        Host.press(canvas, Host.FIRE);
        assertEquals(14, GameCanvasView.screenState);
        Host.press(canvas, Host.DOWN);
        Host.press(canvas, Host.FIRE);
        assertEquals(1, GameCanvasView.screenState);
        assertEquals("Nowa gra", GameCanvasView.textArray[0]);
        assertEquals(2, saved()[2]);
    }
}
