/*
 * Checks the text table and the bitmap font against the files on the classpath. One test reads
 * table zero's text at first start, picks an entry from the first-start list, and checks the
 * chosen table's text and length. The other reads the font file's header and glyph widths itself
 * and compares them with what BitmapFont measures.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import base.ui.BitmapFont;

class ResourcesTest {
    static GameCanvasView canvas;

    @BeforeAll
    static void boot() {
        canvas = Host.boot();
    }

    @Test
    void loadsTableZeroAtFirstStartAndTheChosenTableAfterwards() {
        // At first start table zero is loaded, so index 69 holds its text.
        assertEquals("Löwe", GameCanvasView.textArray[69]);
        // Moves the first-start selection three entries down before FIRE picks that table.
        for (int i = 0; i < 3; i++)
            Host.press(canvas, Host.DOWN);
        Host.press(canvas, Host.FIRE);
        assertEquals("Новая игра", GameCanvasView.textArray[0]);
        assertEquals(85, GameCanvasView.textArray.length);
    }

    @Test
    void fontMeasuresGlyphWidthsPlusSpacingSpacesAndSkipsUnknownCharacters() throws Exception {
        BitmapFont font = GameCanvasView.fonts[1];
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/f1/font_0.dat"));
        // The header is an unsigned glyph count, then signed spacing and space widths, then one
        // byte that the test skips.
        int count = in.readUnsignedByte(), spacing = in.readByte(), space = in.readByte();
        in.readByte();
        int widthA = 0, widthZ = 0;
        for (int i = 0; i < count; i++) {
            String c = in.readUTF();
            int w = in.readUnsignedByte();
            if (c.equals("A")) widthA = w;
            if (c.equals("ж")) widthZ = w;
        }
        assertTrue(widthA > 0 && widthZ > 0);
        // Each glyph adds its width plus spacing, a space adds only the space width, and an
        // unknown character adds nothing; with widthA 5, spacing 1, space 3 and widthZ 7 that is 6
        // + 3 + 6 + 0 + 8 = 23.
        assertEquals(2 * (widthA + spacing) + space + widthZ + spacing, font.getStringWidth("A A\u2603ж"));
    }
}
