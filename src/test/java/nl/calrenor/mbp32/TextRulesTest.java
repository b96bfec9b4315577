/*
 * Tests the static text helpers of TextReflow and PrintRequest on small hand-made inputs. row
 * builds a text-line box as left, top, right and bottom in the same units as the page width passed
 * in. The checks cover clipping at the edges, the choice of font size, text tidying, and the
 * splitting and limiting of shared items.
 */
package nl.calrenor.mbp32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** TextReflow and PrintRequest: the text rules behind reflowed pages and shared items. */
public class TextRulesTest {
    private static float[] row(float left, float top, float right, float bottom) {
        return new float[]{left, top, right, bottom};
    }

    @Test public void clippedAtEitherEdge() {
        // On a page 100 wide, a line starting at 0.5 counts as clipped and so does one ending at
        // 99.5, while a line from 1 to 99 does not and no lines at all does not.
        assertTrue(TextReflow.clipped(new float[][]{row(10, 0, 50, 10), row(0.5f, 0, 50, 10)}, 100));
        assertTrue(TextReflow.clipped(new float[][]{row(10, 0, 99.5f, 10)}, 100));
        assertFalse(TextReflow.clipped(new float[][]{row(1, 0, 99, 10)}, 100));
        assertFalse(TextReflow.clipped(new float[0][], 100));
    }

    @Test public void fontPxTakesTheUpperMedianAndClamps() {
        // Heights 14, 10 and 12 sort to 10, 12, 14, and the median 12 gives 24 px; with heights 10
        // and 20 the upper one, 20, gives 40.
        assertEquals(24, TextReflow.fontPx(new float[][]{row(0, 0, 1, 14), row(0, 0, 1, 10), row(0, 0, 1, 12)}, 192));
        assertEquals(40, TextReflow.fontPx(new float[][]{row(0, 0, 1, 10), row(0, 0, 1, 20)}, 192));
        // A negative height clamps to MIN_PX, an oversized one clamps to MAX_PX, and an empty list
        // gives 26.
        assertEquals(TextReflow.MIN_PX, TextReflow.fontPx(new float[][]{row(0, 5, 1, 4)}, 192));
        assertEquals(TextReflow.MAX_PX, TextReflow.fontPx(new float[][]{row(0, 0, 1, 100)}, 192));
        assertEquals(26, TextReflow.fontPx(new float[0][], 192));
    }

    @Test public void cleanTidiesLinesAndBlankRuns() {
        // Line endings become \n, trailing spaces and tabs go, a non-breaking space becomes a
        // space, runs of blank lines shrink to one, blank lines at the start and end go, and
        // leading indentation stays.
        assertEquals("a\nb\n\n c  d\n\n  e", TextReflow.clean("\n \r\na  \r\nb\r\r\n\n c\u00a0 d\t\n\n\n  e  \n\n"));
        assertEquals("", TextReflow.clean(null));
    }

    @Test public void itemsAreSplitTrimmedCutAndLimited() {
        // Items are split on | and on line breaks, trimmed, and empty ones are dropped.
        assertEquals(List.of("a", "b", "c"), PrintRequest.splitItems("|a||b \r\n c\n"));
        assertEquals(List.of(), PrintRequest.splitItems(null));
        String longItem = "x".repeat(130);
        List<String> items = PrintRequest.splitItems(longItem);
        assertEquals(PrintRequest.MAX_ITEM, items.get(0).length());

        // Null and blank entries are dropped, 7 becomes "7", and the list is capped at MAX_ITEMS.
        List<Object> many = new ArrayList<>(Arrays.asList(null, " ", 7));
        many.addAll(Collections.nCopies(100, "y"));
        List<String> cleaned = PrintRequest.cleanItems(many);
        assertEquals(PrintRequest.MAX_ITEMS, cleaned.size());
        assertEquals("7", cleaned.get(0));
        assertEquals(List.of(), PrintRequest.cleanItems(null));
    }
}
