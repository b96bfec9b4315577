package nl.calrenor.mbp32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {
    /** Records every listener event as text. */
    static final class Events implements PrinterManager.Listener {
        final List<String> log = new ArrayList<>();
        final List<BluetoothDevice> devices = new ArrayList<>();
        @Override public void onStatus(String text) { log.add("status " + text); }
        /**
         * Devices are also kept in a list so the scan test can count how many were reported.
         */
        @Override public void onDevice(BluetoothDevice device, String name) { devices.add(device); log.add("device " + name); }
        @Override public void onDiagnostic(String text) {}
        @Override public void onChannels(List<String> channels) { log.add("channels " + channels); }
        @Override public void onProgress(int done, int total) { log.add("progress " + done + "/" + total); }
        @Override public void onJobDone(boolean ok, String message) { log.add("done " + ok + " " + message); }
        /**
         * Only the first byte of the data is logged, read as unsigned.
         */
        @Override public void onPrinterData(byte[] bytes) { log.add("data " + (bytes[0] & 0xFF)); }
    }

    private final Events events = new Events();
    private PrinterStandIn printer;
    private PrinterManager manager;

    @Before public void setUp() throws Exception {
        Host.fresh(false);
        printer = new PrinterStandIn("00:11:22:33:44:55", "YHK-MBP-32", true);
        manager = new PrinterManager(RuntimeEnvironment.getApplication(), events);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    /** A job as the label page builds it: ESC @, density, then one band per row. */
    static byte[] job(int rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reset, followed by the density command with a density of 20.
        out.writeBytes(new byte[]{0x1b, 0x40, 0x1d, 0x49, (byte) 0xf0, 20});
        for (int r = 0; r < rows; r++) {
            // Each band header has a width of 48 bytes and a height of one row, low byte first.
            out.writeBytes(new byte[]{0x1d, 0x76, 0x30, 0, 48, 0, 1, 0});
            byte[] row = new byte[48];
            // Each row has one marked byte at a different place with value r + 1, so dropped or
            // reordered bytes make the assertArrayEquals fail; callers stay well below 255 rows,
            // where the value would wrap.
            row[r % 48] = (byte) (r + 1);
            out.writeBytes(row);
        }
        return out.toByteArray();
    }

    private void connect() {
        manager.connect(printer.device);
        idle();
        assertTrue(manager.isConnected());
    }

    @Test public void scanListsThePrinterOncePerScan() {
        manager.startDiscovery();
        // Once advertised, the printer is reported as one device during the running scan.
        printer.advertise();
        idle();
        assertEquals(1, events.devices.size());
        assertTrue(events.log.contains("device YHK-MBP-32"));
        // Restarting the scan reports the same printer again, so each scan lists it once.
        manager.stopDiscovery();
        manager.startDiscovery();
        idle();
        assertEquals(2, events.devices.size());
    }

    @Test public void connectRemembersThePrinterAndReportsChannels() {
        assertEquals(null, manager.preferredAddress());
        // With no remembered address, connectPreferred returns false and does nothing.
        assertFalse(manager.connectPreferred());
        connect();
        assertFalse(manager.isConnecting());
        assertEquals("00:11:22:33:44:55", manager.preferredAddress());
        assertEquals("YHK-MBP-32", manager.preferredName());
        // Channels are reported as service and characteristic pairs separated by "/".
        assertTrue(events.log.contains("channels [" + PrinterStandIn.SERVICE + "/" + PrinterStandIn.WRITE + "]"));
        assertEquals(PrinterStandIn.WRITE.toString(), manager.channelName());
        assertEquals(247, manager.mtu());
        manager.disconnect();
        assertFalse(manager.isConnected());
        // After a disconnect, the remembered printer lets connectPreferred return true and start a
        // connection, which completes on the next idle.
        assertTrue(manager.connectPreferred());
        idle();
        assertTrue(manager.isConnected());
        manager.forgetPreferred();
        assertEquals(null, manager.preferredName());
    }

    @Test public void jobReachesThePrinterInPacedWrites() {
        connect();
        byte[] job = job(10);
        // Under this pace every write must be at most 120 bytes.
        manager.setPace("yhk:120:5:2");
        manager.print(EscPosJob.split(job));
        assertTrue(manager.isSending());
        idle();
        assertArrayEquals(job, printer.bytes());
        for (int size : printer.writeSizes) assertTrue(size <= 120);
        int writes = printer.writeSizes.size();
        // Progress reaches writes/writes, and then the job ends with "done true".
        assertTrue(events.log.contains("progress " + writes + "/" + writes));
        assertEquals("done true Klaar", events.log.get(events.log.size() - 1));
        assertFalse(manager.isSending());

        // A malformed pace falls back to 56 bytes a write.
        printer.writeSizes.clear();
        manager.setPace("snel");
        manager.print(EscPosJob.split(job));
        idle();
        assertEquals(56, (int) printer.writeSizes.get(2));
    }

    @Test public void cancelAndLostLinkEndTheJob() {
        connect();
        manager.print(EscPosJob.split(job(40)));
        // Letting the looper run 50 ms sends some writes before the cancel, so the byte count
        // falls strictly between zero and the full job.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        manager.cancelPrint();
        idle();
        assertTrue(events.log.contains("done false Geannuleerd"));
        int sent = printer.bytes().length;
        assertTrue(sent > 0 && sent < job(40).length);

        manager.print(EscPosJob.split(job(40)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // A link dropped during a job ends the job, and reduce keeps only the latest "done" entry
        // for the check.
        printer.dropLink();
        idle();
        assertFalse(manager.isSending());
        assertFalse(manager.isConnected());
        assertEquals("done false Verbinding met de printer verloren.",
                events.log.stream().filter(s -> s.startsWith("done")).reduce((a, b) -> b).get());
    }

    @Test public void statusRequestAnswerArrivesAsPrinterData() {
        connect();
        manager.queryStatus();
        idle();
        assertTrue(events.log.contains("data " + PrinterStandIn.STATUS_OK));
    }

    @Test public void sharedPrinterForwardsOncePerListenerUntilRemoved() throws Exception {
        SharedPrinter shared = SharedPrinter.get(RuntimeEnvironment.getApplication());
        // The same listener is added twice, yet the query produces only one logged status.
        shared.add(events);
        shared.add(events);
        shared.manager.queryStatus();
        idle();
        assertEquals(List.of("status Printer niet verbonden."), events.log);
        shared.remove(events);
        assertFalse(shared.hasListeners());
        // After removal, events are no longer forwarded, so the log stays at one entry.
        shared.onJobDone(true, "x");
        assertEquals(1, events.log.size());
    }
}
