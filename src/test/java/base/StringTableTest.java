/*
 * Reads two string tables and checks the defaults returned when a key is absent or its value is
 * not a number.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import base.ui.StringTable;

class StringTableTest {
    @Test
    void readsTextAndBinaryTablesWithTheirFallbacks() throws Exception {
        StringTable cfg = new StringTable("/cfg.d", false);
        assertEquals(-7, cfg.getInt("RSK1", 0));
        assertEquals(5, cfg.getInt("STAGE", 0));
        assertEquals(-1, cfg.getInt("KEYBOARD", -1));
        assertEquals("HEIGHT", cfg.getString("HEIGHT"));

        StringTable en = new StringTable("/t1.txt", true);
        assertEquals(85, en.getInt("LEN_TEXT", 0));
        assertEquals("New game", en.getString("T0"));
        // T0's value is text, so getInt falls back to the default 7.
        assertEquals(7, en.getInt("T0", 7));
    }

    @Test
    void aBlankLineOrAnEmptyValueDoesNotEndTheSettings() throws Exception {
        StringTable cfg = new StringTable("/gaps.d", false);
        // The gaps file has a blank line and an empty value before later keys; those keys must
        // still be read, and an empty value reads as "".
        assertEquals(-6, cfg.getInt("LSK1", 0));
        assertEquals(5, cfg.getInt("STAGE", 0));
        assertEquals("", cfg.getString("PEDIA"));
    }
}
