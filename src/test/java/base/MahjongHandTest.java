/*
 * Tests MahjongHand alone, with no emulator. copyTo gives a barn that can change without touching
 * the original, and calcScore's second value adds groupRanges bonuses. getCandidateActions returns
 * null when no swap is possible, and a zoo with an empty name survives toBytes and the byte
 * constructor.
 */
package base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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

    @Test
    void aFullEnclosurePaysItsFullBonusAndOneCellShortTheSmallerOne() {
        MahjongHand zoo = new MahjongHand("a", false);
        zoo.slots[0] = new int[] {0, 0, 0, 0};
        zoo.slots[2] = new int[] {2, 2, 2, 2, 2, -1};
        // Full enclosure 1 earns groupRanges[0][1], and enclosure 3, one cell short, earns
        // groupRanges[2][0]. Filling that last cell moves it up to groupRanges[2][1].
        assertEquals(MahjongHand.groupRanges[0][1] + MahjongHand.groupRanges[2][0], zoo.calcScore()[1]);
        zoo.slots[2][5] = 2;
        assertEquals(MahjongHand.groupRanges[0][1] + MahjongHand.groupRanges[2][1], zoo.calcScore()[1]);
    }

    @Test
    void twoEnclosuresOfOneAnimalOfferNoSwapBesideAFullThird() {
        MahjongHand zoo = new MahjongHand("a", false);
        zoo.hasExtension = true;
        zoo.slots[0] = new int[] {3, -1, -1, -1};
        zoo.slots[2] = new int[] {5, 5, 5, 5, 5, 5};
        zoo.slots[4] = new int[] {3, 3, -1, -1, -1};
        assertNull(zoo.getCandidateActions());
    }

    @Test
    void aZooWithAnEmptyNameReadsBackFromItsSavedBytes() {
        assertEquals("", new MahjongHand(new MahjongHand("", false).toBytes()).playerName);
    }
}
