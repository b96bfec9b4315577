/*
 * Exposes one Bluetooth label printer to the Android print framework and turns each queued PDF
 * into a single continuous raster roll. The print service rejects a job while another is active.
 * It copies the document off the main thread and measures the ink on every page. Pages that
 * qualify get their text reflowed; the rest are scaled into 384-dot rows, and all pages are joined
 * with gaps. Back on the main thread it connects through the shared printer manager, waits for the
 * link, sends the rows, and closes the job when onJobDone arrives.
 */
package nl.calrenor.mbp32;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.content.PdfPageTextContent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Android Printing Framework-backend voor de MBP-32. Verschijnt als
 * printeroptie in apps die print ondersteunen. Deelt dezelfde SharedPrinter
 * als de app.
 */
public final class MbpPrintService extends PrintService
        implements PrinterManager.Listener {

    /**
     * Local part of the printer id; generatePrinterId turns it into the id used for discovery and
     * capabilities.
     */
    private static final String LOCAL_ID = "denver-mbp32";
    /** Maximale renderbreedte in px bij het bepalen van de inktgrenzen. */
    private static final int MEASURE = 768;

    /**
     * Posts background render results and connection polling onto the main looper, where the other
     * service callbacks also run, so active and waiter are not raced.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The one job being handled; non-null from onPrintJobQueued until finish, and checked by every
     * later step to detect cancellation.
     */
    private PrintJob active;
    /**
     * Pending connection poll, kept so finish can remove it from the handler.
     */
    private Runnable waiter;

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        // Only one printer ever exists, so starting discovery, validating and starting state
        // tracking all just re-add the same freshly built PrinterInfo.
        return new PrinterDiscoverySession() {
            @Override public void onStartPrinterDiscovery(List<PrinterId> priority) {
                addPrinters(Collections.singletonList(printerInfo()));
            }
            @Override public void onStopPrinterDiscovery() {}
            @Override public void onValidatePrinters(List<PrinterId> ids) {
                addPrinters(Collections.singletonList(printerInfo()));
            }
            @Override public void onStartPrinterStateTracking(PrinterId id) {
                addPrinters(Collections.singletonList(printerInfo()));
            }
            @Override public void onStopPrinterStateTracking(PrinterId id) {}
            @Override public void onDestroy() {}
        };
    }

    /**
     * Built on every call so the description follows the current preferred device stored by the
     * shared manager.
     */
    private PrinterInfo printerInfo() {
        PrinterId id = generatePrinterId(LOCAL_ID);
        // Rollen van 57 mm breed in verschillende lengtes, plus een A6-formaat
        // dat breed wordt opgemaakt.
        PrinterCapabilitiesInfo caps = new PrinterCapabilitiesInfo.Builder(id)
                .addMediaSize(media(100), true)
                .addMediaSize(media(50), false)
                .addMediaSize(media(150), false)
                .addMediaSize(media(200), false)
                .addMediaSize(media(300), false)
                .addMediaSize(new PrintAttributes.MediaSize("MBP32_WIDE_A6",
                        "Breed opmaken (A6) → 57 mm", mils(105), mils(148)), false)
                .addResolution(new PrintAttributes.Resolution(
                        "r203", "203 dpi", 203, 203), true)
                .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME,
                        PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        // A null preferred address means no printer has been paired through the app yet; the
        // description then tells the user to connect first, but the status stays idle.
        SharedPrinter shared = SharedPrinter.get(this);
        String pref = shared.manager.preferredAddress();
        String desc = pref == null
                ? "Open eerst denverLabel MBP-32 en verbind de printer"
                : "Voorkeursprinter " + shared.manager.preferredName() + " · 57 mm · Bluetooth";
        return new PrinterInfo.Builder(id, "Denver MBP-32", PrinterInfo.STATUS_IDLE)
                .setDescription(desc)
                .setCapabilities(caps)
                .build();
    }

    /**
     * Ids and labels embed the length in mm; width is always 57 mm, e.g. media(100) gives 2244 ×
     * 3937 mils.
     */
    private static PrintAttributes.MediaSize media(int hMm) {
        return new PrintAttributes.MediaSize("MBP32_57x" + hMm,
                "Rol 57 × " + hMm + " mm", mils(57), mils(hMm));
    }

    /**
     * Converts millimetres to thousandths of an inch, rounded: 57 mm → 57000 / 25.4 = 2244.09 →
     * 2244; 148 mm → 5826.77 → 5827.
     */
    private static int mils(int mm) {
        return Math.round(mm * 1000f / 25.4f);
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("mbp32", MODE_PRIVATE);
    }

    // Render + send
    @Override
    protected void onPrintJobQueued(PrintJob job) {
        // A single active job is allowed; a second one queued meanwhile fails at once instead of
        // waiting.
        if (active != null) {
            job.fail("Er is al een afdruk bezig op de MBP-32.");
            return;
        }
        active = job;
        job.start();
        // The descriptor is taken here on the main thread and handed to the render thread, which
        // closes it.
        ParcelFileDescriptor fd = job.getDocument().getData();
        // Rendering can be slow, so it runs on its own thread; both success and failure are posted
        // back to main so send and finish touch active only there, and only while this job is
        // still the active one: a job cancelled meanwhile must not send to or fail the next one.
        new Thread(() -> {
            try {
                List<byte[]> rows = render(fd);
                main.post(() -> {
                    if (active == job) {
                        send(rows);
                    }
                });
            } catch (Exception e) {
                // Exceptions without a message still fail the job, with a generic text.
                main.post(() -> {
                    if (active == job) {
                        finish(false, e.getMessage() == null
                                ? "Document niet te lezen." : e.getMessage());
                    }
                });
            }
        }, "mbp32-print-render").start();
    }

    /** PDF → printopdrachten voor één doorlopende rol. */
    private List<byte[]> render(ParcelFileDescriptor fd) throws Exception {
        if (fd == null) {
            throw new IllegalArgumentException("Geen document ontvangen.");
        }
        // PdfRenderer needs a seekable descriptor, so the stream is first copied to a cache file
        // of this job's own, which a render thread still running for a cancelled job cannot touch,
        // and that the finally block below deletes.
        final File tmp = File.createTempFile("printjob", ".pdf", getCacheDir());
        try (InputStream in = new FileInputStream(fd.getFileDescriptor());
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[16384];
            int n;
            // Stops on a read of 0 as well as end of stream (-1).
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            fd.close();
        }
        // Missing or unparsable preferences yield an empty object, so every optX call below falls
        // back to its default.
        final JSONObject pp = printPrefs();
        final boolean fitToWidth = pp.optBoolean("fitWidth", true);
        // Herstel/wrap is alleen beschikbaar op Android 15+ (getTextContents).
        final boolean reflowOn = pp.optBoolean("reflowText", true)
                && Build.VERSION.SDK_INT >= 35;
        List<byte[]> packets = new ArrayList<>();
        int rows = 0;
        try (ParcelFileDescriptor rendFd =
                     ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer pdf = new PdfRenderer(rendFd)) {
            // First pass: each page is rendered small to find its ink box in page units, and
            // reflow is tried; second pass renders the final rows with one shared scale.
            final int n = pdf.getPageCount();
            final float[][] boxes = new float[n][];
            final byte[][] chunks = new byte[n][];
            // docW grows to the widest page, blank pages included, and starts at 1 so it is never
            // zero.
            float docW = 1f;
            float minX = Float.MAX_VALUE;
            float maxX = 0f;
            for (int i = 0; i < n; i++) {
                try (PdfRenderer.Page page = pdf.openPage(i)) {
                    docW = Math.max(docW, page.getWidth());
                    // Caps the measuring bitmap at 768 px wide or 4608 px tall, whichever is hit
                    // first; an A4 page (595 × 842 pt) gives scale 1.2908 and a 768 × 1087 bitmap.
                    float scale = Math.min(MEASURE / (float) page.getWidth(),
                            4608f / page.getHeight());
                    int mw = Math.max(1, Math.round(page.getWidth() * scale));
                    int mh = Math.max(1, Math.round(page.getHeight() * scale));
                    Bitmap bm = Bitmap.createBitmap(
                            mw, mh, Bitmap.Config.ARGB_8888);
                    // The page is drawn onto white so transparent areas do not count as ink.
                    bm.eraseColor(Color.WHITE);
                    page.render(bm, null, null,
                            PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    int[] px = new int[mw * mh];
                    bm.getPixels(px, 0, mw, 0, 0, mw, mh);
                    bm.recycle();
                    int[] box = RasterJob.inkBounds(px, mw, mh);
                    // Pages without ink get neither a chunk nor a box, so both passes skip them.
                    if (box == null) {
                        continue;
                    }
                    if (reflowOn) {
                        // Lukt opnieuw opmaken niet, dan valt de pagina terug
                        // op het rasterbeeld.
                        try {
                            chunks[i] = Api35.reflow(page, px, mw, mh, scale, pp);
                        } catch (RuntimeException e) {
                            chunks[i] = null;
                        }
                        if (chunks[i] != null) {
                            continue;   // opnieuw opgemaakte tekst
                        }
                    }
                    // Ink box is stored divided by scale, i.e. in page points, so pages measured
                    // at different scales can be compared.
                    boxes[i] = new float[]{box[0] / scale, box[1] / scale,
                            box[2] / scale, box[3] / scale};
                    // minX and maxX cover only raster pages; reflowed pages do not influence the
                    // common width.
                    minX = Math.min(minX, boxes[i][0]);
                    maxX = Math.max(maxX, boxes[i][2]);
                }
            }
            boolean anyReflow = false;
            for (byte[] c : chunks) {
                anyReflow |= c != null;
            }
            // Fails only when there is neither a usable ink span nor any reflowed text.
            if (maxX <= minX && !anyReflow) {
                throw new IllegalArgumentException("Niets te printen: de pagina is leeg.");
            }
            // Eén gemeenschappelijke breedte voor de hele rol.
            float[] fit = maxX > minX
                    ? RasterJob.fitWidth(minX, maxX, docW, fitToWidth)
                    : new float[]{1f, 0f};
            // fit[0] is the points-to-dots scale and fit[1] the horizontal offset used in the
            // render matrix; with only reflowed pages they stay 1 and 0 and are unused.
            float scale = fit[0];
            float tx = fit[1];
            for (int i = 0; i < n; i++) {
                // A reflowed chunk is never cut: if it would push the roll past 8000 rows, this
                // and all later pages are dropped.
                if (chunks[i] != null) {
                    // Opnieuw opgemaakte tekst wordt als kant-en-klaar blok toegevoegd.
                    int gap = packets.isEmpty() ? 0 : 24;
                    // Chunks hold 384 bytes per row, so the row count is the length divided by
                    // 384.
                    int chunkRows = chunks[i].length / RasterJob.WIDTH;
                    if (rows + gap + chunkRows > RasterJob.MAX_ROWS) {
                        break;
                    }
                    if (gap > 0) {
                        // The 24-row separator is a zeroed block of 24 × 384 bytes, added only
                        // between pages, never before the first.
                        packets.add(new byte[gap * RasterJob.WIDTH]);
                        rows += gap;
                    }
                    packets.add(chunks[i]);
                    rows += chunkRows;
                    continue;
                }
                if (boxes[i] == null) {
                    continue;
                }
                // When fitting to width, whitespace above the ink is trimmed; otherwise the page
                // starts at its top edge.
                float top = fitToWidth ? boxes[i][1] : 0f;
                int gap = packets.isEmpty() ? 0 : 24;   // lege rijen tussen pagina's
                // Height in rows from the top to the bottom of the ink, rounded up plus 2 rows of
                // slack; e.g. 300 pt of ink at scale 0.6 gives 180 + 2 = 182 rows.
                int bodyRows = (int) Math.ceil((boxes[i][3] - top) * scale) + 2;
                // Unlike reflowed chunks, a raster page is truncated to fill the remaining rows up
                // to 8000 before the loop gives up.
                if (rows + gap + bodyRows > RasterJob.MAX_ROWS) {
                    bodyRows = RasterJob.MAX_ROWS - rows - gap;
                }
                // No room left after the gap, so this page and all following ones are dropped.
                if (bodyRows <= 0) {
                    break;
                }
                try (PdfRenderer.Page page = pdf.openPage(i)) {
                    Bitmap bm = Bitmap.createBitmap(
                            RasterJob.WIDTH, bodyRows,
                            Bitmap.Config.ARGB_8888);
                    bm.eraseColor(Color.WHITE);
                    Matrix mx = new Matrix();
                    mx.setScale(scale, scale);
                    // Translates after scaling, so tx is in dots and the trimmed top is shifted up
                    // by top × scale dots.
                    mx.postTranslate(tx, -top * scale);
                    page.render(bm, null, mx,
                            PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                    int[] px = new int[RasterJob.WIDTH * bodyRows];
                    bm.getPixels(px, 0, RasterJob.WIDTH, 0, 0,
                            RasterJob.WIDTH, bodyRows);
                    bm.recycle();
                    if (gap > 0) {
                        packets.add(new byte[gap * RasterJob.WIDTH]);
                        rows += gap;
                    }
                    // The user's photoContrast setting (default 15) applies only to raster pages;
                    // reflowed text is converted with 0.
                    packets.add(RasterJob.toDots(px, RasterJob.WIDTH, bodyRows,
                            pp.optInt("photoContrast", RasterJob.PHOTO_NORMAL)));
                    rows += bodyRows;
                }
            }
        } finally {
            // The temporary copy is deleted even when rendering throws.
            tmp.delete();
        }
        // Concatenates all packets in order into one buffer of rows × 384 bytes; the packet
        // lengths add up to exactly that size.
        byte[] raster = new byte[rows * RasterJob.WIDTH];
        int off = 0;
        for (byte[] p : packets) {
            System.arraycopy(p, 0, raster, off, p.length);
            off += p.length;
        }
        // Feed after the label in dots at 203 dpi: the default 12 mm gives 12 × 203 / 25.4 = 95.9
        // → 96 rows, capped so the total stays within 8000.
        int feedRows = Math.round((float) pp.optDouble("feedMm", 12) * 203 / 25.4f);
        return RasterJob.rowJob(raster, rows, pp.optInt("density", EscPosJob.DENSITY_MAX),
                Math.min(feedRows, RasterJob.MAX_ROWS - rows));
    }

    /**
     * Preferences are a JSON string under printPrefs, shared with whatever writes the same
     * preferences file.
     */
    private JSONObject printPrefs() {
        try {
            return new JSONObject(prefs().getString("printPrefs", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private void send(List<byte[]> packets) {
        // Returns silently if the job was cancelled or finished while rendering.
        if (active == null) {
            return;
        }
        SharedPrinter shared = SharedPrinter.get(this);
        // Registers this service as listener so onJobDone from the shared manager ends the job;
        // finish unregisters it.
        shared.add(this);
        PrinterManager m = shared.manager;
        final String pace = printPrefs().optString("speed", "yhk:56:15:1");
        if (m.isConnected()) {
            start(m, packets, pace);
            return;
        }
        // Each check below fails the job with a message instead of throwing; order matters, since
        // connectPreferred is attempted only after a stored device, permission and an enabled
        // adapter are confirmed.
        if (m.preferredAddress() == null) {
            finish(false, "Open denverLabel MBP-32 en verbind de printer één keer.");
            return;
        }
        if (Build.VERSION.SDK_INT >= 31
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
            finish(false, "Bluetooth-toestemming ontbreekt: open denverLabel MBP-32 en verbind de printer.");
            return;
        }
        BluetoothAdapter a = m.adapter();
        if (a == null || !a.isEnabled()) {
            finish(false, "Zet Bluetooth aan.");
            return;
        }
        if (!m.connectPreferred()) {
            finish(false, "Kan de voorkeursprinter niet verbinden: open de app en verbind opnieuw.");
            return;
        }
        // Wacht tot de link staat (maximaal 20 s) en de MTU groter is
        // geworden of de link al 3 s verbonden is.
        // The 20 s deadline is only checked while still disconnected; once the link is up, the MTU
        // check or the 3 s grace period decides.
        final long deadline = System.currentTimeMillis() + 20_000;
        final long[] linkUpAt = {0};
        // Stored in waiter so finish can remove it; it reschedules itself every 250 ms until
        // ready, timed out or the job is gone.
        waiter = new Runnable() {
            @Override public void run() {
                if (active == null) {
                    return;   // afgerond/geannuleerd in de tussentijd
                }
                boolean ready = false;
                long now = System.currentTimeMillis();
                if (m.isConnected()) {
                    // Records the first poll that saw the link up, which starts the 3 s grace
                    // period.
                    if (linkUpAt[0] == 0) {
                        linkUpAt[0] = now;
                    }
                    // na 3 s verbonden zonder grotere MTU toch starten
                    ready = m.mtu() > 23 || now - linkUpAt[0] > 3000;
                } else if (now > deadline) {
                    finish(false, "Printer niet gevonden. Zet de MBP-32 aan en probeer opnieuw.");
                    return;
                }
                if (ready) {
                    start(m, packets, pace);
                } else {
                    main.postDelayed(this, 250);
                }
            }
        };
        // First poll after 500 ms gives the connect call time to make progress.
        main.postDelayed(waiter, 500);
    }

    private void start(PrinterManager m, List<byte[]> packets, String pace) {
        if (active == null) {
            return;   // geannuleerd tijdens het wachten op de verbinding
        }
        // The speed preference string is passed to the manager unchanged before the packets are
        // queued.
        m.setPace(pace);
        m.print(packets);
    }

    /**
     * Ends the current job once: clears the poll and active, and touches the PrintJob only if it
     * is not already cancelled, completed or failed.
     */
    private void finish(boolean ok, String message) {
        if (waiter != null) {
            main.removeCallbacks(waiter);
            waiter = null;
        }
        PrintJob job = active;
        // Cleared before the job is completed or failed so that callbacks arriving later see no
        // active job.
        active = null;
        if (job != null && !job.isCancelled() && !job.isCompleted() && !job.isFailed()) {
            if (ok) {
                job.complete();
            } else {
                job.fail(message);
            }
        }
        final SharedPrinter shared = SharedPrinter.get(this);
        shared.remove(this);
        // Disconnects after 3 s unless a new job became active, another listener joined or the
        // manager is still sending, so back-to-back jobs reuse the link.
        main.postDelayed(() -> {
            if (active == null && !shared.hasListeners()
                    && !shared.manager.isSending()) {
                shared.manager.disconnect();
            }
        }, 3000);
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob job) {
        // Only the active job has data at the printer; a still-queued job is just cancelled. The
        // framework hands a new PrintJob object for the same job, so ids are compared.
        boolean current = job.equals(active);
        if (current) {
            // Stops transmission first so no more rows go out after the job is marked cancelled.
            SharedPrinter.get(this).manager.cancelPrint();
        }
        if (!job.isCancelled()) {
            job.cancel();
        }
        if (current) {
            // Because the job is already cancelled here, finish skips job.fail and only clears
            // state and schedules the disconnect.
            finish(false, "Geannuleerd");
        }
    }

    @Override
    public void onJobDone(boolean ok, String message) {
        // Results arriving when this service has no active job are ignored.
        if (active != null) {
            finish(ok, message);
        }
    }

    /**
     * The remaining listener events are not used by the print service.
     */
    @Override public void onStatus(String status) {}
    @Override public void onProgress(int sent, int total) {}
    @Override public void onChannels(List<String> channels) {}
    @Override public void onDiagnostic(String message) {}
    @Override public void onDevice(BluetoothDevice device, String name) {}
    @Override public void onPrinterData(byte[] bytes) {}

    /**
     * Alleen Android 15+: zet de tekst van een pagina opnieuw op de
     * printbreedte van 57 mm.
     */
    private static final class Api35 {
        /**
         * Returns null whenever the page should stay a raster image; px is the measuring bitmap
         * (bw × bh at scale) from the first pass.
         */
        static byte[] reflow(PdfRenderer.Page page, int[] px, int bw, int bh,
                             float scale, JSONObject pp) {
            List<PdfPageTextContent> tc = page.getTextContents();
            // Alleen pagina's met tekst en zonder afbeeldingen.
            if (tc == null || tc.isEmpty() || !page.getImageContents().isEmpty()) {
                return null;
            }
            // Every text item ends with a newline before cleaning; bounds from all items are
            // pooled to test ink coverage.
            StringBuilder text = new StringBuilder();
            List<float[]> bounds = new ArrayList<>();
            for (PdfPageTextContent t : tc) {
                if (t.getText() != null) {
                    text.append(t.getText()).append('\n');
                }
                for (RectF b : t.getBounds()) {
                    bounds.add(new float[]{b.left, b.top, b.right, b.bottom});
                }
            }
            final String body = TextReflow.clean(text.toString());
            float[][] marks = bounds.toArray(new float[0][]);
            if (body.isEmpty() || marks.length == 0) {
                return null;
            }
            float w = page.getWidth();   // punten
            // Reflow only happens when TextReflow.clipped reports true for the text boxes and page
            // width in points.
            if (!TextReflow.clipped(marks, w)) {
                return null;
            }
            // Valt meer dan 3% van de inkt buiten alle tekstkaders, dan staat
            // er meer dan tekst op de pagina en blijft het rasterbeeld.
            int inkPixels = 0;
            int outsideText = 0;
            for (int y = 0; y < bh; y++) {
                for (int x = 0; x < bw; x++) {
                    int c = px[y * bw + x];
                    // Weighted luminance with weights summing to 1000, so white scores 255000;
                    // below 200000, i.e. an average under 200 of 255, counts as ink.
                    int l = ((c >> 16 & 255) * 299 + (c >> 8 & 255) * 587
                            + (c & 255) * 114);
                    if (l < 200_000) {
                        inkPixels++;
                        // Pixel coordinates are converted back to page points to compare with the
                        // text boxes, which get a 2-point margin.
                        float px0 = x / scale;
                        float py0 = y / scale;
                        boolean in = false;
                        for (float[] box : marks) {
                            if (px0 >= box[0] - 2 && px0 <= box[2] + 2
                                    && py0 >= box[1] - 2 && py0 <= box[3] + 2) {
                                in = true;
                                break;
                            }
                        }
                        if (!in) {
                            outsideText++;
                        }
                    }
                }
            }
            // With 1000 ink pixels, more than 30 outside every text box keeps the raster; a page
            // with no ink also returns null.
            if (inkPixels == 0 || outsideText > inkPixels * TextReflow.MAX_OTHER_INK) {
                return null;
            }
            TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(Color.BLACK);
            tp.setTypeface(Typeface.SANS_SERIF);
            // The font size comes from the text boxes and page width, then the layout wraps at 368
            // px, i.e. 384 minus 8 px margins on both sides.
            tp.setTextSize(TextReflow.fontPx(marks, w));
            StaticLayout sl = StaticLayout.Builder
                    .obtain(body, 0, body.length(), tp, RasterJob.WIDTH - 16)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                    .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                    .setIncludePad(true)
                    .build();
            // Height is the layout plus 4 px above and below, capped at 8000 rows; longer text is
            // cut off at the bottom.
            int hPx = Math.min(RasterJob.MAX_ROWS, sl.getHeight() + 8);
            Bitmap bm = Bitmap.createBitmap(
                    RasterJob.WIDTH, hPx, Bitmap.Config.ARGB_8888);
            bm.eraseColor(Color.WHITE);
            Canvas cv = new Canvas(bm);
            // Moves the drawing origin to the left and top margins matching the 16 px width and 8
            // px height reserves.
            cv.translate(8, 4);
            sl.draw(cv);
            int[] out = new int[RasterJob.WIDTH * hPx];
            bm.getPixels(out, 0, RasterJob.WIDTH, 0, 0, RasterJob.WIDTH, hPx);
            bm.recycle();
            return RasterJob.toDots(out, RasterJob.WIDTH, hPx, RasterJob.PHOTO_SOFT);
        }
    }
}
