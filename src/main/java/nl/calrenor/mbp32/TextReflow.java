/*
 * Helpers that work on text row boxes laid out as [left, top, right, bottom] in body-width pixels,
 * plus a plain-text normaliser. clipped checks whether any box touches the body edges, fontPx
 * turns the median box height into a font size for the printer width, and clean tidies line
 * endings and blank lines.
 */
package nl.calrenor.mbp32;

import java.util.Arrays;

/**
 * Small deterministic text-document helpers.
 */
public final class TextReflow {
    public static final int MIN_PX = 22;
    public static final int MAX_PX = 48;
    public static final float MAX_OTHER_INK = 0.03f;

    private TextReflow() {}

    /** True when any row comes within 1 px of either edge of the body width. */
    public static boolean clipped(float[][] rows, float bodyWidth) {
        final float epsilon = 1f;
        for (float[] r : rows) {
            // An empty rows array returns false.
            if (r[2] > bodyWidth - epsilon || r[0] < epsilon) return true;
        }
        return false;
    }

    /** Median text height scaled to 384 px width, clamped to MIN_PX..MAX_PX. */
    public static int fontPx(float[][] rows, float bodyWidth) {
        // With no rows it falls back to 26, which lies inside MIN_PX..MAX_PX.
        if (rows.length == 0) return 26;
        float[] heights = new float[rows.length];
        for (int i = 0; i < rows.length; i++) {
            heights[i] = Math.max(0f, rows[i][3] - rows[i][1]);
        }
        Arrays.sort(heights);
        // The upper median is taken for even counts. Example: heights 10, 12, 14 with body width
        // 192 give 12 * 384 / 192 = 24.
        int px = Math.round(heights[heights.length / 2] * RasterJob.WIDTH / bodyWidth);
        return Math.max(MIN_PX, Math.min(MAX_PX, px));
    }

    public static String clean(String raw) {
        if (raw == null) return "";
        String s = raw.replace("\r\n", "\n").replace('\r', '\n').replace('\u00a0', ' ');
        StringBuilder out = new StringBuilder();
        boolean wroteBlank = false;
        // The -1 limit keeps trailing empty strings instead of discarding them.
        for (String line : s.split("\n", -1)) {
            // Only trailing whitespace is removed, so indentation inside the text is kept.
            line = line.replaceAll("\\s+$", "");
            if (line.isEmpty()) {
                // Blank lines before the first text are dropped, and any run of blank lines later
                // collapses to one.
                if (!wroteBlank && out.length() > 0) {
                    out.append('\n');
                    wroteBlank = true;
                }
                continue;
            }
            wroteBlank = false;
            out.append(line).append('\n');
        }
        // The trim removes the final newline and any trailing blank line, and also any leading
        // whitespace of the first line.
        return out.toString().trim();
    }
}
