/*
 * Holds the string keys for a print action, its extras and a link scheme and host, together with
 * size limits, and turns either a delimited document or an arbitrary collection into a list of
 * print items. Both entry points pass every candidate through one shared add step, so the trim,
 * empty-skip, length-cut and count-limit rules are the same whichever way the items arrive.
 */
package nl.calrenor.mbp32;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Build a print Intent from app data.
 */
public final class PrintRequest {
    public static final String ACTION_PRINT = "nl.calrenor.mbp32.PRINT";
    public static final String EXTRA_ITEMS = "nl.calrenor.mbp32.extra.ITEMS";
    public static final String EXTRA_AUTO_PRINT = "nl.calrenor.mbp32.extra.AUTO_PRINT";

    public static final String EXTRA_DOCUMENT = "nl.calrenor.mbp32.extra.DOCUMENT";

    public static final String LINK_SCHEME = "denverlabel-mbp32";
    public static final String LINK_HOST = "print";

    public static final int MAX_ITEM = 120;
    public static final int MAX_ITEMS = 80;
    public static final int MAX_DOCUMENT = 900_000;

    private PrintRequest() {}

    /** Splits on '|' and line breaks. */
    public static List<String> splitItems(String document) {
        List<String> out = new ArrayList<>();
        if (document == null) return out;
        // Runs of CR, LF and '|' count as one separator, so "a||b\r\nc" gives a, b, c; a leading
        // separator yields an empty first part, which add drops.
        for (String part : document.split("[\\r\\n|]+")) {
            add(out, part);
        }
        return out;
    }

    public static List<String> cleanItems(Collection<?> items) {
        List<String> out = new ArrayList<>();
        if (items == null) return out;
        // Null elements are skipped; any other object goes in through its toString, so non-string
        // items are accepted.
        for (Object o : items) if (o != null) add(out, o.toString());
        return out;
    }

    /** Adds a trimmed, non-empty item, cut to MAX_ITEM chars, while fewer than MAX_ITEMS are present. */
    private static void add(List<String> out, String s) {
        s = s.trim();
        // The empty check comes first, so blank parts never use up a slot; once 80 items are held,
        // every later part is silently dropped.
        if (s.isEmpty() || out.size() >= MAX_ITEMS) return;
        if (s.length() > MAX_ITEM) s = s.substring(0, MAX_ITEM);
        out.add(s);
    }
}
