/*
 * Checks a print job byte stream against a small set of ESC/POS commands, cuts it into the
 * commands it holds, and groups those commands into write-sized chunks. validate and split run the
 * same parse pass, and split only passes in a list that collects a copy of each command, so the
 * two always agree. packCommands expects split's output, with each entry one whole command, and
 * uses isRaster to tell raster bands from short control commands.
 */
package nl.calrenor.mbp32;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Validates the fixed label command stream, then splits it into complete commands
 * and packs them into writes that fit BLE write limits.
 *
 * <p>Accepted stream:
 * <ul>
 *   <li>{@code ESC @} initialization, required at the start</li>
 *   <li>{@code GS I F0 density} with density 5–30</li>
 *   <li>{@code GS v 0 m xL xH yL yH data} raster bands with {@code m=0} and byte width 48</li>
 * </ul>
 */
public final class EscPosJob {
    /**
     * Bytes per raster row: 48 bytes of 8 dots give the 384-dot width named in the width error.
     */
    public static final int ROW_BYTES = 48;
    /**
     * Limit on raster rows summed over all bands of one job, not per band.
     */
    public static final int MAX_ROWS = 40000;
    /**
     * Per-band row limit; a band of 8000 rows carries 8000 * 48 = 384000 data bytes.
     */
    public static final int MAX_BAND_ROWS = 8000;

    /** Toegestaan bereik voor de printdichtheid (ESC/POS GS I F0). */
    public static final int DENSITY_MIN = 5;
    public static final int DENSITY_MAX = 30;

    private EscPosJob() {}

    /** Valideert de gegevensstroom en geeft het aantal rasterbanden terug. */
    public static int validate(byte[] data) {
        return parse(data, null);
    }

    /** Splitst de gegevensstroom in losse commando's zonder byte-inhoud aan te passen. */
    public static List<byte[]> split(byte[] data) {
        // Holds every command in stream order, including ESC @ and density commands, not only
        // raster bands.
        ArrayList<byte[]> commands = new ArrayList<>();
        parse(data, commands);
        return commands;
    }

    /**
     * Packs complete raster commands that fit into BLE writes up to {@code maxBytesPerWrite}.
     * All other commands, and raster commands larger than the limit, are written
     * by themselves, in chunks where needed.
     */
    public static List<byte[]> packCommands(List<byte[]> commands, int maxBytesPerWrite) {
        ArrayList<byte[]> writes = new ArrayList<>();
        // Raster commands waiting to share one write; it is always flushed before any other
        // command, so output order matches input order.
        ByteArrayOutputStream current = new ByteArrayOutputStream();

        for (byte[] command : commands) {
            boolean raster = isRaster(command);
            if (raster && command.length <= maxBytesPerWrite) {
                // With a 512-byte limit and 248-byte bands (8 header bytes + 5 rows * 48), two
                // bands make 496 and a third would reach 744, so the first two go out and the
                // third starts a new write.
                if (current.size() + command.length > maxBytesPerWrite) {
                    writes.add(current.toByteArray());
                    current.reset();
                }
                current.write(command, 0, command.length);
                continue;
            }

            if (current.size() > 0) {
                writes.add(current.toByteArray());
                current.reset();
            }
            // Consecutive slices of at most maxBytesPerWrite; a 2-byte ESC @ gives one slice of 2
            // bytes.
            for (int offset = 0; offset < command.length; offset += maxBytesPerWrite) {
                writes.add(Arrays.copyOfRange(command, offset,
                        Math.min(command.length, offset + maxBytesPerWrite)));
            }
        }

        if (current.size() > 0) {
            writes.add(current.toByteArray());
        }
        return writes;
    }

    /**
     * Looks only at the GS v prefix and header length, not at m or width, so it relies on commands
     * that already passed parse.
     */
    public static boolean isRaster(byte[] command) {
        return command != null && command.length >= 8
                && command[0] == 0x1D && command[1] == 0x76;
    }

    /** Parses, optionally collecting complete supported commands from a validated stream. */
    private static int parse(byte[] p, List<byte[]> commands) {
        // 58 is the shortest acceptable job: 2 bytes of ESC @, an 8-byte raster header and one
        // 48-byte row.
        if (p == null || p.length < 58) {
            throw new IllegalArgumentException("Lege printopdracht.");
        }
        int pos = 0;
        // Only the first two bytes are checked here; the loop then consumes this ESC @ like any
        // later one.
        if ((p[0] & 0xFF) != 0x1B || (p[1] & 0xFF) != 0x40) {
            throw new IllegalArgumentException("Printopdracht moet met ESC @ beginnen.");
        }
        int bands = 0, pixelRows = 0;
        while (pos < p.length) {
            int cmd = p[pos] & 0xFF;
            if (cmd == 0x1B && pos + 1 < p.length && (p[pos + 1] & 0xFF) == 0x40) {
                if (commands != null) commands.add(Arrays.copyOfRange(p, pos, pos + 2));
                pos += 2;
                continue;
            }
            // A density command cut short at the end fails this bounds test and falls through to
            // the incomplete-command error.
            if (cmd == 0x1D && pos + 3 < p.length
                    && (p[pos + 1] & 0xFF) == 0x49 && (p[pos + 2] & 0xFF) == 0xF0) {
                int density = p[pos + 3] & 0xFF;
                if (density < DENSITY_MIN || density > DENSITY_MAX) {
                    throw new IllegalArgumentException(
                            "Printdichtheid " + density + " buiten " + DENSITY_MIN + "–" + DENSITY_MAX + ".");
                }
                if (commands != null) commands.add(Arrays.copyOfRange(p, pos, pos + 4));
                pos += 4;
                continue;
            }
            // Anything not matched above must be a raster header, which needs 8 bytes.
            if (pos + 8 > p.length) {
                throw new IllegalArgumentException("Onvolledig commando op positie " + pos + ".");
            }
            if (cmd != 0x1D || (p[pos + 1] & 0xFF) != 0x76
                    || (p[pos + 2] & 0xFF) != 0x30 || p[pos + 3] != 0) {
                throw new IllegalArgumentException(
                        "Onbekend commando op positie " + pos
                                + ": alleen ESC @, GS I F0 en GS v 0 toegestaan.");
            }
            // Width and height are little-endian 16-bit values; xL=0x30 and xH=0x00 give 48.
            int bytes = (p[pos + 4] & 0xFF) | ((p[pos + 5] & 0xFF) << 8);
            int rows = (p[pos + 6] & 0xFF) | ((p[pos + 7] & 0xFF) << 8);
            if (bytes != ROW_BYTES) {
                throw new IllegalArgumentException(
                        "Rasterbreedte " + bytes * 8 + " dots; de MBP-32 heeft 384.");
            }
            if (rows < 1 || rows > MAX_BAND_ROWS) {
                throw new IllegalArgumentException(
                        "Rasterbeeld van " + rows + " rijen niet toegestaan.");
            }
            // For pos 2 and 100 rows, end is 2 + 8 + 4800 = 4810, one past the band's last byte.
            long end = pos + 8L + (long) bytes * rows;
            if (end > p.length) {
                throw new IllegalArgumentException("Rasterdata onvolledig.");
            }
            // The total is checked after each band, so the band that crosses 40000 rows is the one
            // that fails.
            pixelRows += rows;
            if (pixelRows > MAX_ROWS) {
                throw new IllegalArgumentException("Printopdracht te lang.");
            }
            if (commands != null) commands.add(Arrays.copyOfRange(p, pos, (int) end));
            pos = (int) end;
            bands++;
        }
        // A stream of only ESC @ and density commands is rejected; the count covers raster bands
        // only.
        if (bands == 0) {
            throw new IllegalArgumentException("Geen rasterdata.");
        }
        return bands;
    }
}
