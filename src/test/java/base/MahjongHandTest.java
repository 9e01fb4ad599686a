package base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MahjongHandTest {
    @Test
    void aCopyOfTheBarnDoesNotChangeTheOriginal() {
        MahjongHand a = new MahjongHand("a", false), b = new MahjongHand("b", true);
        a.addTile(3);
        a.copyTo(b);
        b.addTile(3);
        assertEquals(1, a.countSuit(3));
        assertEquals(2, b.countSuit(3));
    }
}
