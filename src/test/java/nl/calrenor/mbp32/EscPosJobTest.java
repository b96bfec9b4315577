/*
 * Unit tests for EscPosJob's validation, splitting and packing, fed with jobs built from byte
 * helpers: ESC @ init, a four-byte density command and raster bands with an 8-byte header. The
 * expected counts and messages fix what a job may contain and how it is cut into writes.
 */
package nl.calrenor.mbp32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

public class EscPosJobTest {
    static final byte[] INIT = {0x1b, 0x40};

    static byte[] density(int d) {
        return new byte[]{0x1d, 0x49, (byte) 0xf0, (byte) d};
    }

    /**
     * Width in bytes goes at offset 4 and the row count little-endian at offsets 6 and 7; the data
     * bytes stay zero and need not match width times rows.
     */
    static byte[] band(int width, int rows, int dataBytes) {
        byte[] b = new byte[8 + dataBytes];
        b[0] = 0x1d; b[1] = 0x76; b[2] = 0x30;
        b[4] = (byte) width; b[6] = (byte) rows; b[7] = (byte) (rows >> 8);
        return b;
    }

    /**
     * The band is 48 bytes wide, so band(1) is 56 bytes and band(3) is 152.
     */
    static byte[] band(int rows) {
        return band(48, rows, rows * 48);
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private static void refused(String message, byte[] job) {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> EscPosJob.validate(job));
        assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }

    @Test public void validateRefusesWhatThePrinterCannotTake() {
        refused("Lege printopdracht.", new byte[57]);
        refused("Printopdracht moet met ESC @ beginnen.", new byte[58]);
        refused("Printdichtheid 4 buiten 5–30.", cat(INIT, density(4), band(1)));
        refused("Printdichtheid 31 buiten", cat(INIT, density(31), band(1)));
        // A width of 47 bytes is 376 dots, which is refused.
        refused("Rasterbreedte 376 dots", cat(INIT, band(47, 1, 48)));
        refused("Rasterbeeld van 0 rijen", cat(INIT, band(48, 0, 48)));
        refused("Rasterbeeld van 8001 rijen", cat(INIT, band(8001)));
        refused("Rasterdata onvolledig.", cat(INIT, band(48, 2, 60)));
        // Five bands of 8000 rows pass, as checked below, so one more row makes the job too long.
        refused("Printopdracht te lang.", cat(INIT, band(8000), band(8000), band(8000), band(8000), band(8000), band(1)));
        refused("Geen rasterdata.", cat(INIT, INIT, INIT, INIT, INIT, INIT, INIT, INIT, INIT, INIT, INIT, INIT, INIT, INIT,
                INIT, INIT, INIT, INIT, INIT, INIT, INIT, INIT, INIT, INIT, INIT, INIT, INIT, INIT, INIT));
        // Position 58 is the first byte after INIT (2 bytes) and band(1) (56 bytes).
        refused("Onbekend commando op positie 58", cat(INIT, band(1), new byte[8]));
        refused("Onvolledig commando op positie 58", cat(INIT, band(1), new byte[]{0x1d, 0x49, (byte) 0xf0}));
        // validate returns the number of raster bands: 3 here and 5 below.
        assertEquals(3, EscPosJob.validate(cat(INIT, density(5), band(1), band(8000), INIT, density(30), band(2))));
        assertEquals(5, EscPosJob.validate(cat(INIT, band(8000), band(8000), band(8000), band(8000), band(8000))));
    }

    @Test public void splitGivesWholeCommandsInOrder() {
        byte[][] commands = {INIT, density(20), band(2), INIT, band(1)};
        List<byte[]> split = EscPosJob.split(cat(commands));
        assertEquals(commands.length, split.size());
        for (int i = 0; i < commands.length; i++) assertArrayEquals(commands[i], split.get(i));
    }

    /**
     * With a limit of 120, two 56-byte bands share one write (112). A third would make 168, so it
     * starts a new write. The density command never shares, so the band after it stands alone, and
     * the 152-byte band is cut into 120 and 32.
     */
    @Test public void packSharesWritesOnlyBetweenRasterCommandsThatFit() {
        byte[] small = band(1), big = band(3);   // 56 and 152 bytes
        List<byte[]> writes = EscPosJob.packCommands(List.of(INIT, small, small, small, density(9), small, big), 120);
        assertArrayEquals(INIT, writes.get(0));
        assertArrayEquals(cat(small, small), writes.get(1));
        assertArrayEquals(small, writes.get(2));
        assertArrayEquals(density(9), writes.get(3));
        assertArrayEquals(small, writes.get(4));
        assertEquals(120, writes.get(5).length);
        assertEquals(32, writes.get(6).length);
        assertEquals(7, writes.size());
        assertArrayEquals(big, cat(writes.get(5), writes.get(6)));
    }
}
