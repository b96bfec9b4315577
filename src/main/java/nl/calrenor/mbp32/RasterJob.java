package nl.calrenor.mbp32;

import java.util.ArrayList;
import java.util.List;

/**
 * Print-job builder: turns pixels into printer dots and raster command rows.
 */
public final class RasterJob {
    public static final int WIDTH = 384;
    /**
     * 384 / 8 = 48 bytes per printed row, one bit per dot.
     */
    public static final int ROW_BYTES = WIDTH / 8;
    /**
     * Checked in rowJob against content rows plus feed rows.
     */
    public static final int MAX_ROWS = 8000;

    /**
     * The PHOTO_* strengths feed contrast, while PHOTO_SHARPEN is the fixed amount given to
     * sharpen whenever enhancement runs.
     */
    public static final int PHOTO_SOFT = 0;
    public static final int PHOTO_NORMAL = 15;
    public static final int PHOTO_STRONG = 30;
    public static final int PHOTO_SHARPEN = 40;

    public static final int FIT_PAD = 4;
    public static final float MAX_ZOOM = 4f;

    private RasterJob() {}

    /**
     * Uses strength 0, so no levels, contrast or sharpening happen before dithering.
     */
    public static byte[] toDots(int[] pixels, int w, int h) {
        return toDots(pixels, w, h, PHOTO_SOFT);
    }

    public static byte[] toDots(int[] pixels, int w, int h, int photoStrength) {
        // pixels is read row-major and must hold at least w * h entries.
        int n = w * h;
        float[] gray = new float[n];
        int midTones = 0;
        for (int i = 0; i < n; i++) {
            int c = pixels[i];
            // Luma, blended towards white by transparency
            float luma = 255f - (255f
                    - (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000f)
                    * (((c >>> 24) & 0xff) / 255f);
            // Worked example: opaque pure red gives 255 * 299 / 1000 ≈ 76.2; any fully transparent
            // pixel gives 255 (white), whatever its colour.
            gray[i] = luma;
            if (luma > 48f && luma < 208f) midTones++;
        }

        byte[] dots = new byte[n];
        // Mostly black/white content: plain threshold instead of dithering
        if (midTones < n * 0.08) {
            // For example, 10 000 pixels with fewer than 800 mid-tones take this path; gray 150
            // prints black and 170 stays white, and no enhancement is applied here.
            for (int i = 0; i < n; i++) dots[i] = (byte) (gray[i] < 160f ? 1 : 0);
            return dots;
        }

        // levels and contrast change gray in place, but sharpen returns a new array, which is why
        // gray is reassigned.
        if (photoStrength > 0) {
            levels(gray);
            contrast(gray, photoStrength);
            gray = sharpen(gray, w, h, PHOTO_SHARPEN);
        }

        // Serpentine Floyd-Steinberg dithering
        for (int y = 0; y < h; y++) {
            // Odd rows are scanned right to left; dx always points along the scan, so error goes
            // only to pixels not yet visited.
            boolean reverse = (y & 1) == 1;
            for (int i = 0; i < w; i++) {
                int x = reverse ? (w - 1 - i) : i;
                int dx = reverse ? -1 : 1;
                int idx = y * w + x;
                float old = gray[idx];
                boolean black = old < 128f;
                dots[idx] = (byte) (black ? 1 : 0);
                // For old = 100 the pixel becomes black with err = 100: the next pixel gets 43.75,
                // the one below 31.25, below-behind 18.75 and below-ahead 6.25. Values are not
                // clamped, so gray can leave 0..255.
                float err = old - (black ? 0f : 255f);
                if (x + dx >= 0 && x + dx < w) gray[idx + dx] += err * 7f / 16f;
                if (y + 1 < h) {
                    if (x - dx >= 0 && x - dx < w) gray[idx + w - dx] += err * 3f / 16f;
                    gray[idx + w] += err * 5f / 16f;
                    if (x + dx >= 0 && x + dx < w) gray[idx + w + dx] += err / 16f;
                }
            }
        }
        return dots;
    }

    /** [left, top, rightExclusive, bottomExclusive], or null for a blank page. */
    public static int[] inkBounds(int[] pixels, int w, int h) {
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int c = pixels[row + x];
                float gray = 255f - (255f
                        - (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000f)
                        * (((c >>> 24) & 0xff) / 255f);
                if (gray < 200f) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    maxY = y;
                }
            }
        }
        return maxX < 0 ? null : new int[]{minX, minY, maxX + 1, maxY + 1};
    }

    /**
     * Returns [zoom, left margin]. Without fit, scales the viewport width to 384 px.
     */
    public static float[] fitWidth(float textLeft, float textRight, float viewportWidth, boolean fit) {
        float base = WIDTH / viewportWidth;
        if (!fit || textRight <= textLeft) return new float[]{base, 0f};
        float inkWidth = textRight - textLeft;
        float zoom = Math.min((WIDTH - 2 * FIT_PAD) / inkWidth, base * MAX_ZOOM);
        return new float[]{zoom, (WIDTH - inkWidth * zoom) / 2f - textLeft * zoom};
    }

    /**
     * Only values below 250 count as ink. It does nothing when ink covers under 5 % of pixels or
     * when the 1st-99th percentile spread is already 160 or more. Example: low 60, high 140 gives
     * scale 170 and black point 15, so 60 becomes 67.5 and 140 becomes 187.5.
     */
    static void levels(float[] gray) {
        int[] histogram = new int[256];
        int totalInk = 0;
        for (float value : gray) {
            if (value < 250f) {
                histogram[Math.max(0, Math.min(255, Math.round(value)))]++;
                totalInk++;
            }
        }
        if (totalInk < gray.length * 0.05) return;

        int low = percentile(histogram, totalInk, 0.01);
        int high = percentile(histogram, totalInk, 0.99);
        int range = high - low;
        if (range >= 160) return;

        float scale = Math.max(range, 170f);
        float blackPoint = (low + high) / 2f - scale / 2f;
        for (int i = 0; i < gray.length; i++) {
            gray[i] = clamp((gray[i] - blackPoint) * 255f / scale);
        }
    }

    private static int percentile(int[] histogram, int totalInk, double rank) {
        // Returns the first bin whose cumulative count exceeds the target; with 1000 ink pixels
        // and rank 0.01 that is the bin holding the 11th darkest value.
        long target = Math.round(totalInk * rank);
        long seen = 0;
        for (int i = 0; i < 256; i++) {
            seen += histogram[i];
            if (seen > target) return i;
        }
        return 255;
    }

    static void contrast(float[] gray, int amount) {
        // The cap at 99 keeps the divisor positive. Strength 15 gives a factor of about 1.353, so
        // gray 100 becomes about 90.1; strength 30 gives about 1.857.
        amount = Math.max(-100, Math.min(99, amount));
        float factor = (amount + 100f) / (100f - amount);
        for (int i = 0; i < gray.length; i++) {
            gray[i] = clamp((gray[i] - 128f) * factor + 128f);
        }
    }

    /**
     * Unsharp mask over a 3x3 kernel weighted 1-2-1 (centre 4, total 16); at borders only
     * in-bounds neighbours count. PHOTO_SHARPEN 40 gives strength 0.64. An amount of 0 or less
     * returns the input array itself.
     */
    static float[] sharpen(float[] gray, int w, int h, int amount) {
        amount = Math.max(0, Math.min(100, amount));
        float strength = amount / 100f * 1.6f;
        if (strength == 0f) return gray;

        float[] out = new float[gray.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float blur = 0f;
                int weightTotal = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        int ny = y + dy;
                        if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                        int weight = (dx == 0 ? 2 : 1) * (dy == 0 ? 2 : 1);
                        blur += gray[ny * w + nx] * weight;
                        weightTotal += weight;
                    }
                }
                int idx = y * w + x;
                // Example: a pixel of 100 whose blurred average is 120 becomes 100 - 20 * 0.64 =
                // 87.2.
                out[idx] = clamp(gray[idx] + (gray[idx] - blur / weightTotal) * strength);
            }
        }
        return out;
    }

    /**
     * Scans from the bottom up and returns the index just past the last row holding a black dot,
     * or 0 for a blank map.
     */
    public static int contentRows(byte[] dots, int w, int h) {
        for (int y = h - 1; y >= 0; y--) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                if (dots[row + x] != 0) return y + 1;
            }
        }
        return 0;
    }

    public static List<byte[]> rowJob(byte[] dots, int contentRows, int density, int feedRows) {
        // Negative feed counts as zero; the limit covers content plus feed.
        int totalRows = contentRows + Math.max(0, feedRows);
        if (contentRows < 1) throw new IllegalArgumentException("Niets te printen: de pagina is leeg.");
        if (totalRows > MAX_ROWS) throw new IllegalArgumentException("Document te lang: maximaal ± 1 meter papier.");

        List<byte[]> rows = new ArrayList<>();
        rows.add(new byte[]{0x1b, 0x40});
        // The density byte is clamped to 5..30 and is sent only when density is positive; the
        // fixed two-byte command before it is always the first entry.
        if (density > 0) rows.add(new byte[]{0x1d, 0x49, (byte) 0xf0, (byte) Math.max(EscPosJob.DENSITY_MIN, Math.min(EscPosJob.DENSITY_MAX, density))});

        for (int y = 0; y < totalRows; y++) {
            // Every list entry is one complete command: an 8-byte header whose bytes 4-5 hold
            // ROW_BYTES and bytes 6-7 hold 1, followed by 48 data bytes.
            byte[] row = new byte[8 + ROW_BYTES];
            row[0] = 0x1d;
            row[1] = 0x76;
            row[2] = 0x30;
            row[3] = 0x00;
            row[4] = ROW_BYTES;
            row[5] = 0x00;
            row[6] = 0x01;
            row[7] = 0x00;
            // Feed rows skip this block and stay all zero, so they print as blank paper.
            if (y < contentRows) {
                int off = y * WIDTH;
                for (int x = 0; x < WIDTH; x++) {
                    // Most significant bit first: x = 10 sets bit 0x20 of data byte 1, at row
                    // index 9.
                    if (dots[off + x] != 0) row[8 + (x >> 3)] |= (byte) (0x80 >> (x & 7));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private static float clamp(float value) {
        return value < 0f ? 0f : value > 255f ? 255f : value;
    }
}
