package nl.calrenor.mbp32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MbpPrintServiceTest {
    /**
     * Drawn in 10 pt Helvetica starting 0.5 pt from the left edge of a 200 pt page, this line is
     * long enough to run past the right edge, so it touches both edges.
     */
    private static final String LONG_LINE = "Dit is een lange regel tekst die over de rand van de pagina heen loopt en verder gaat";
    private PrinterStandIn printer;
    private PrintSpoolerStandIn spooler;

    @Before public void setUp() throws Exception {
        Host.fresh(true);
        // The name given here is the one the paired discovery description must show.
        printer = new PrinterStandIn("00:11:22:33:44:55", "YHK-MBP-32", true);
        spooler = new PrintSpoolerStandIn(Robolectric.setupService(MbpPrintService.class));
    }

    /** A PDF of pages 200 × 300 pt; each page a filled box, a text line or a picture. */
    private static byte[] pdf(String... pages) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            for (String kind : pages) {
                PDPage page = new PDPage(new PDRectangle(200, 300));
                doc.addPage(page);
                try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                    // Kinds are matched with equals, startsWith and endsWith, so "text+picture"
                    // draws both the line and the picture, while any other kind, such as "blank",
                    // leaves the page empty.
                    if (kind.equals("box")) {
                        // PDF coordinates start at the bottom left, so the box spans x 20 to 180
                        // and y 150 to 250, leaving 50 pt blank above it and 150 pt below.
                        s.addRect(20, 150, 160, 100);
                        s.fill();
                    }
                    if (kind.startsWith("text")) {
                        s.beginText();
                        s.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                        s.newLineAtOffset(0.5f, 250);
                        s.showText(LONG_LINE);
                        s.endText();
                    }
                    if (kind.endsWith("picture")) {
                        // A new TYPE_INT_RGB image has all pixels zero, so the picture is solid
                        // black.
                        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
                        s.drawImage(LosslessFactory.createFromImage(doc, img), 20, 20, 40, 40);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** Each row the printer got: true where it holds ink. */
    private List<Boolean> rows() {
        List<Boolean> rows = new ArrayList<>();
        // Only raster band commands carry rows; the reset, density and other commands are skipped.
        for (byte[] c : EscPosJob.split(printer.bytes())) {
            if (!EscPosJob.isRaster(c)) continue;
            // Bytes 6 and 7 hold the band's row count, low byte first; the header {…, 1, 0} means
            // one row.
            int n = (c[6] & 0xFF) | (c[7] & 0xFF) << 8;
            for (int r = 0; r < n; r++) {
                boolean ink = false;
                // Each row is 48 bytes of dots following the 8-byte header, and the row counts as
                // inked if any of those bytes is nonzero.
                for (int i = 0; i < 48; i++) ink |= c[8 + r * 48 + i] != 0;
                rows.add(ink);
            }
        }
        return rows;
    }

    private int print(byte[] pdf) throws Exception {
        // Returns the job's final PrintJobInfo state, waiting up to 60 seconds for it to end.
        return spooler.awaitEnd(spooler.queue(pdf), Duration.ofSeconds(60));
    }

    @Test public void discoveryOffersTheOnePrinter() throws Exception {
        // Before pairing there is still exactly one printer, whose description asks the user to
        // open the app and connect.
        spooler.discover();
        assertEquals(1, spooler.printers.size());
        PrinterInfo info = spooler.printers.get(0);
        assertEquals("Open eerst denverLabel MBP-32 en verbind de printer", info.getDescription());
        List<String> sizes = new ArrayList<>();
        for (PrintAttributes.MediaSize m : info.getCapabilities().getMediaSizes()) sizes.add(m.getId());
        assertEquals(List.of("MBP32_57x100", "MBP32_57x50", "MBP32_57x150", "MBP32_57x200", "MBP32_57x300", "MBP32_WIDE_A6"), sizes);
        // 57 mm / 25.4 = 2.244 in, which is 2244 mils for the label width.
        assertEquals(2244, info.getCapabilities().getMediaSizes().get(0).getWidthMils());
        assertEquals(203, info.getCapabilities().getResolutions().get(0).getHorizontalDpi());

        // Once paired, the description names the printer, the 57 mm width and Bluetooth.
        Host.pair(printer);
        spooler.discover();
        assertEquals("Voorkeursprinter YHK-MBP-32 · 57 mm · Bluetooth", spooler.printers.get(0).getDescription());
    }

    @Test public void pdfReachesThePrinterAsRows() throws Exception {
        Host.pair(printer);
        // The job must pick up the stored density of 22 and feed of 5 mm.
        RuntimeEnvironment.getApplication().getSharedPreferences("mbp32", 0).edit()
                .putString("printPrefs", "{\"density\":22,\"feedMm\":5}").commit();
        assertEquals(PrintJobInfo.STATE_COMPLETED, print(pdf("box", "box")));
        assertTrue(EscPosJob.validate(printer.bytes()) >= 1);
        // Command 1 is the density command, and its byte 3 holds the density value.
        assertEquals(22, EscPosJob.split(printer.bytes()).get(1)[3]);
        List<Boolean> rows = rows();
        int first = rows.indexOf(true), last = rows.lastIndexOf(true);
        // Counts the blank rows between the first and last inked row, which lie between the two
        // pages' boxes.
        int gap = 0;
        for (int i = first; i < last; i++) if (!rows.get(i)) gap++;
        assertTrue("gap " + gap, gap >= 24 && gap <= 30);
        // The blank rows after the last ink are the feed: 5 mm × 203 dpi / 25.4 ≈ 39.96, rounded
        // to 40 rows, with a tolerance of 4.
        assertEquals(Math.round(5 * 203 / 25.4f), rows.size() - 1 - last, 4);
    }

    /** Runs of inked rows: printed lines of text, or a picture. */
    private int inkRuns() {
        int runs = 0;
        boolean before = false;
        for (boolean ink : rows()) {
            // Counts each switch from a blank row to an inked one; for example, rows blank, ink,
            // ink, blank, ink give 2.
            if (ink && !before) runs++;
            before = ink;
        }
        return runs;
    }

    @Test public void textRunningOffThePageIsReflowedUnlessThereIsAPicture() throws Exception {
        Host.pair(printer);
        assertEquals(PrintJobInfo.STATE_COMPLETED, print(pdf("text")));
        // Reflowed, the one long line wraps onto several at the printer's width.
        assertTrue("runs " + inkRuns(), inkRuns() >= 3);
        // Clears what the first job sent, so inkRuns sees only the second job.
        printer.received.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(PrintJobInfo.STATE_COMPLETED, print(pdf("text+picture")));
        // As a raster image: the clipped line and the picture.
        assertEquals(2, inkRuns());
    }

    @Test public void jobCancelledWhileRenderingLeavesTheNextJobAlone() throws Exception {
        Host.pair(printer);
        // Forty blank pages keep the render thread busy long enough for the cancel to arrive
        // during rendering.
        String[] blank = new String[40];
        Arrays.fill(blank, "blank");
        byte[] slow = pdf(blank), box = pdf("box");
        // The long blank document is still rendering when it is cancelled and the next job queued.
        spooler.cancel(spooler.queue(slow));
        PrintJobId next = spooler.queue(box);
        // Waits for the thread named "mbp32-print-render" to end before waiting on the next job.
        Host.join("mbp32-print-render");
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.awaitEnd(next, Duration.ofSeconds(60)));
        // A single run of ink means the box job printed exactly once.
        assertEquals(1, inkRuns());
    }

    @Test public void failurePaths() throws Exception {
        // The printer is not paired yet, so the job fails with a message asking the user to
        // connect once.
        PrintJobId id = spooler.queue(pdf("box"));
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.awaitEnd(id, Duration.ofSeconds(30)));
        assertEquals("Open denverLabel MBP-32 en verbind de printer één keer.", spooler.status(id));

        Host.pair(printer);
        // A page with nothing drawn fails as empty rather than printing.
        id = spooler.queue(pdf("blank"));
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.awaitEnd(id, Duration.ofSeconds(30)));
        assertEquals("Niets te printen: de pagina is leeg.", spooler.status(id));

        PrintJobId active = spooler.queue(pdf("box", "box", "box"));
        PrintJobId second = spooler.queue(pdf("box"));
        // The second job's state is read without waiting, so the busy check rejects it as soon as
        // it is queued.
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.state(second));
        assertEquals("Er is al een afdruk bezig op de MBP-32.", spooler.status(second));
        PrinterManager m = SharedPrinter.get(RuntimeEnvironment.getApplication()).manager;
        // The render thread ends first; from then on the connection and sending run on the main looper.
        Host.join("mbp32-print-render");
        // Polls for up to 200 × 50 ms = 10 s of looper time until sending starts.
        for (int i = 0; i < 200 && !m.isSending(); i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // On failure, the message shows the job state, its status and the connection flags.
        assertTrue(spooler.state(active) + " " + spooler.status(active) + " " + m.isConnected() + m.isConnecting(), m.isSending());
        spooler.cancel(active);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.state(active));
        assertTrue(!m.isSending());
        // A byte count that stays the same after 5 more seconds shows that no writes continued
        // after the cancel.
        int sent = printer.bytes().length;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(sent, printer.bytes().length);
    }
}
