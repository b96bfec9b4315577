/*
 * Tests RasterJob's static helpers. These turn ARGB pixels into one byte per dot, pack dots into
 * ESC/POS row bands with density and feed, find the bounds of the ink, and scale ink to the
 * printer width.
 */
package nl.calrenor.mbp32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RasterJobTest {
    private static int gray(int g) {
        // Builds an opaque gray with the same value in R, G and B; for example, gray(128) is
        // 0xFF808080.
        return 0xFF000000 | g << 16 | g << 8 | g;
    }

    @Test public void toDotsThresholdsLineArtAndDithersPhotos() {
        int[] lineArt = new int[100];
        Arrays.fill(lineArt, gray(255));
        lineArt[0] = gray(150);
        lineArt[1] = gray(170);
        lineArt[2] = 0x00000000;              // transparent black
        byte[] dots = RasterJob.toDots(lineArt, 10, 10);
        // Gray 150 becomes a dot and gray 170 does not, while a fully transparent pixel prints
        // nothing even though its colour is black.
        assertArrayEquals(new byte[]{1, 0, 0}, Arrays.copyOf(dots, 3));

        int[] photo = new int[400];
        Arrays.fill(photo, gray(128));
        photo[0] = 0x00000000;
        dots = RasterJob.toDots(photo, 20, 20, RasterJob.PHOTO_NORMAL);
        int black = 0;
        for (byte d : dots) black += d;
        // Dithered mid-gray gives roughly half of the 400 dots, and the transparent first pixel
        // stays blank.
        assertTrue("black " + black, black > 120 && black < 280);
        assertEquals(0, dots[0]);
    }

    @Test public void rowJobBuildsRowsMostSignificantBitFirst() {
        byte[] dots = new byte[RasterJob.WIDTH * 2];
        dots[10] = 1;
        dots[RasterJob.WIDTH + 383] = 1;
        List<byte[]> job = RasterJob.rowJob(dots, 2, 99, 3);
        assertEquals(2 + 2 + 3, job.size());
        // The density of 99 is written as 30, and further down a density of 2 is written as 5.
        assertArrayEquals(new byte[]{0x1d, 0x49, (byte) 0xf0, 30}, job.get(1));
        // Dot 10 of row 0 falls in byte 1 of the data at bit position 2 counted from the top, so
        // 0x80 >> 2 = 0x20.
        assertEquals(0x20, job.get(2)[9]);
        // Dot 383 of row 1 is the lowest bit of that row's last byte.
        assertEquals(0x01, job.get(3)[8 + 47]);
        for (byte b : Arrays.copyOfRange(job.get(6), 8, 56)) assertEquals(0, b);
        assertEquals(5, EscPosJob.validate(EscPosJobTest.cat(job.toArray(new byte[0][]))));
        assertEquals(1 + 1, RasterJob.rowJob(dots, 1, 0, -4).size());
        assertEquals(5, RasterJob.rowJob(dots, 1, 2, 0).get(1)[3]);
        // Zero rows and 7999 rows are both rejected.
        assertThrows(IllegalArgumentException.class, () -> RasterJob.rowJob(dots, 0, 30, 10));
        assertThrows(IllegalArgumentException.class, () -> RasterJob.rowJob(new byte[RasterJob.WIDTH * 7999], 7999, 30, 2));
    }

    @Test public void inkBoundsAreExclusiveAndNullWhenBlank() {
        int[] px = new int[25];
        Arrays.fill(px, gray(255));
        assertNull(RasterJob.inkBounds(px, 5, 5));
        px[3 * 5 + 2] = gray(0);
        // A single ink pixel at x 2, y 3 gives left 2, top 3, right 3, bottom 4, with the right
        // and bottom bounds exclusive.
        assertArrayEquals(new int[]{2, 3, 3, 4}, RasterJob.inkBounds(px, 5, 5));
    }

    @Test public void fitWidthCentresTheInk() {
        // The result is a scale and an offset: with centring, ink from 100 to 200 maps to 4 to
        // 380, so the scale is 3.76; without centring, the scale is 0.96 and the offset is 0.
        float[] fit = RasterJob.fitWidth(100, 200, 400, true);
        assertEquals(4f, 100 * fit[0] + fit[1], 0.01f);
        assertEquals(380f, 200 * fit[0] + fit[1], 0.01f);
        assertEquals(3.84f, RasterJob.fitWidth(100, 101, 400, true)[0], 0.001f);
        assertArrayEquals(new float[]{0.96f, 0f}, RasterJob.fitWidth(100, 200, 400, false), 0.001f);
    }
}
