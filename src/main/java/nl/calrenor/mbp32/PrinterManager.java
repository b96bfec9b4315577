/*
 * The Bluetooth LE link to the label printer: scans for printers, connects over GATT, picks the
 * first writable characteristic as the write channel, listens on the first notify characteristic,
 * and sends print jobs as paced writes of whole ESC/POS commands. Every event reaches the listener
 * posted on the main looper, never inline, and all link state changes happen on that looper too.
 */
package nl.calrenor.mbp32;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Connection manager for one BLE label printer.
 */
public final class PrinterManager {
    public interface Listener {
        void onStatus(String text);
        void onDevice(BluetoothDevice device, String name);
        void onDiagnostic(String text);
        void onChannels(List<String> channels);
        void onProgress(int done, int total);
        void onJobDone(boolean ok, String message);
        void onPrinterData(byte[] bytes);
    }

    /**
     * The standard Client Characteristic Configuration descriptor; enableNotifications writes it
     * so the printer starts sending notifications or indications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The fallback for setPace, in its own format: 56 bytes per write, 15 ms between writes, and
     * type 1 for write without response.
     */
    private static final String DEFAULT_PACE = "yhk:56:15:1";
    private static final int MAX_DIAGNOSTICS = 50;

    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;
    /**
     * Addresses already reported in the current scan, so each device reaches onDevice once per
     * startDiscovery; it is only touched on the main looper.
     */
    private final Set<String> seen = new HashSet<>();
    private final ArrayDeque<String> diagnostics = new ArrayDeque<>();

    /**
     * The current GATT client or null; each posted callback compares its client with this field,
     * so events of a closed or replaced link are dropped.
     */
    private BluetoothGatt gatt;
    /**
     * Set only once service discovery has found a writable characteristic, which is what
     * isConnected tests.
     */
    private volatile BluetoothGattCharacteristic writeChannel;
    private volatile boolean connecting;
    /**
     * The ATT MTU of the link; 23 is the default before any exchange and leaves 20 bytes of
     * payload per write after the 3-byte header.
     */
    private volatile int mtu = 23;
    private volatile boolean sending;
    /**
     * Values from applyPace: bytesPerWrite is used when a job is packed, and pauseMs after each
     * acknowledged write.
     */
    private int bytesPerWrite = 56, pauseMs = 15;
    private int writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    /**
     * The packed writes of the running job and the index of the next one; next also counts the
     * writes the printer has acknowledged.
     */
    private List<byte[]> writes;
    private int next;
    /**
     * One shared Runnable, so the removeCallbacks in endJob can cancel a delayed write that is
     * still pending.
     */
    private final Runnable writeNext = this::writeNext;

    private final ScanCallback scan = new ScanCallback() {
        // Prefers the advertised name, then the device name, then the address; deduplication runs
        // on the main looper so seen is used from one thread only.
        @Override public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
            String shown = name == null ? label(device) : name;
            main.post(() -> {
                if (seen.add(device.getAddress())) listener.onDevice(device, shown);
            });
        }

        @Override public void onScanFailed(int errorCode) {
            status("Zoeken mislukt (" + errorCode + ").");
        }
    };

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> stateChanged(g, status, newState));
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> servicesDiscovered(g, status));
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Notifications are on (or refused); only now may the next GATT request go out.
            main.post(() -> { if (g == gatt) g.requestMtu(247); });
        }

        // A failed exchange keeps the previous MTU, so writes stay at the smaller size.
        @Override public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            main.post(() -> {
                if (g != gatt || status != BluetoothGatt.GATT_SUCCESS) return;
                mtu = newMtu;
                diag("MTU " + newMtu);
            });
        }

        // Each acknowledgement drives the job forward through written, so the job depends on this
        // callback arriving for every write.
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> written(g, status));
        }

        @SuppressWarnings("deprecation")
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            received(c.getValue());
        }

        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            received(value);
        }
    };

    public PrinterManager(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.prefs = context.getSharedPreferences("mbp32", Context.MODE_PRIVATE);
    }

    public BluetoothAdapter adapter() {
        BluetoothManager bm = context.getSystemService(BluetoothManager.class);
        return bm == null ? null : bm.getAdapter();
    }

    public boolean bluetoothReady() {
        BluetoothAdapter a = adapter();
        return a != null && a.isEnabled();
    }

    // ---- Scanning ----------------------------------------------------------
    private BluetoothLeScanner scanner() {
        return bluetoothReady() ? adapter().getBluetoothLeScanner() : null;
    }

    /**
     * Scans until stopDiscovery or connect stops it. Clearing seen first lets devices from an
     * earlier scan be listed again, and a missing permission becomes a status message.
     */
    public void startDiscovery() {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            status("Bluetooth staat uit.");
            return;
        }
        seen.clear();
        try {
            scanner.startScan(scan);
            status("Zoeken naar printers…");
        } catch (SecurityException e) {
            status("Bluetooth-toestemming ontbreekt.");
        }
    }

    public void stopDiscovery() {
        BluetoothLeScanner scanner = scanner();
        try {
            if (scanner != null) scanner.stopScan(scan);
        } catch (SecurityException ignored) {}
    }

    // ---- Connecting --------------------------------------------------------
    public void connect(BluetoothDevice device) {
        // Stops scanning and drops any previous link first, so at most one GATT client exists, and
        // that disconnect also fails a running job. connecting is set first so a failed first
        // state change reads as a failed attempt. false asks for a direct connection.
        stopDiscovery();
        disconnect();
        connecting = true;
        status("Verbinden met " + label(device) + "…");
        try {
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            connecting = false;
            status("Bluetooth-toestemming ontbreekt.");
        }
    }

    /**
     * True only means an attempt has started; false when no printer is saved or Bluetooth is off.
     */
    public boolean connectPreferred() {
        String address = preferredAddress();
        if (address == null || !bluetoothReady()) return false;
        connect(adapter().getRemoteDevice(address));
        return true;
    }

    public void disconnect() {
        // The link is cleared before closing, so callbacks still queued for the old client fail
        // the client check and do nothing.
        BluetoothGatt g = clearLink();
        if (g != null) {
            try {
                g.disconnect();
                g.close();
            } catch (SecurityException ignored) {}
        }
        endJob(false, "Verbinding verbroken.");
        // Only reported when there was a link, so disconnect without one posts no status.
        if (g != null) status("Niet verbonden.");
    }

    /** Forgets the link and returns the GATT client it had, if any. */
    private BluetoothGatt clearLink() {
        BluetoothGatt g = gatt;
        gatt = null;
        writeChannel = null;
        connecting = false;
        mtu = 23;
        return g;
    }

    public boolean isConnected() { return writeChannel != null; }
    public boolean isConnecting() { return connecting; }
    public int mtu() { return mtu; }

    public String deviceName() {
        BluetoothGatt g = gatt;
        return g == null ? null : label(g.getDevice());
    }

    public String channelName() {
        BluetoothGattCharacteristic c = writeChannel;
        return c == null ? null : c.getUuid().toString();
    }

    public synchronized String diagnostics() {
        return String.join("\n", diagnostics);
    }

    /**
     * Any state other than a successful connect ends the link through fail, and connecting tells a
     * failed attempt from a lost link. If discovery cannot be started, the link fails too.
     */
    private void stateChanged(BluetoothGatt g, int status, int newState) {
        if (g != gatt) return;
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            diag("Verbonden, diensten zoeken");
            status("Verbonden, printer voorbereiden…");
            if (!g.discoverServices()) fail(g, "Diensten zoeken mislukt.");
            return;
        }
        fail(g, connecting ? "Verbinden mislukt (" + status + ")." : "Verbinding met de printer verloren.");
    }

    /**
     * Every writable characteristic is listed as service/characteristic. The first writable one in
     * discovery order becomes the write channel, and the first notify or indicate one carries
     * printer data. A failed status still fails the link after the loop, and success saves the
     * device as the preferred printer.
     */
    private void servicesDiscovered(BluetoothGatt g, int status) {
        if (g != gatt) return;
        List<String> channels = new ArrayList<>();
        BluetoothGattCharacteristic write = null, notify = null;
        for (BluetoothGattService s : g.getServices()) {
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                int p = c.getProperties();
                if ((p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    channels.add(s.getUuid() + "/" + c.getUuid());
                    if (write == null) write = c;
                }
                if (notify == null && (p & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) notify = c;
            }
        }
        if (status != BluetoothGatt.GATT_SUCCESS || write == null) {
            fail(g, "Geen schrijfkanaal op deze printer gevonden.");
            return;
        }
        diag("Kanalen: " + channels);
        post(l -> l.onChannels(channels));
        writeChannel = write;
        connecting = false;
        BluetoothDevice device = g.getDevice();
        String name = label(device);
        prefs.edit().putString("printerAddress", device.getAddress()).putString("printerName", name).apply();
        status("Verbonden met " + name + ".");
        // Only one GATT request may be in flight, so the MTU request goes out here only when no
        // descriptor write has started. 247 is asked for, and onMtuChanged stores what was
        // granted.
        if (!enableNotifications(g, notify)) g.requestMtu(247);
    }

    /** True when a descriptor write is under way; the MTU request then waits for its answer. */
    @SuppressWarnings("deprecation")
    private boolean enableNotifications(BluetoothGatt g, BluetoothGattCharacteristic c) {
        // setCharacteristicNotification only enables local delivery, and writing the descriptor
        // makes the printer send. Notification wins when both are supported. API 33 and later
        // return a status code; earlier versions return a boolean after the value is set on the
        // descriptor.
        if (c == null || !g.setCharacteristicNotification(c, true)) return false;
        BluetoothGattDescriptor d = c.getDescriptor(CCCD);
        if (d == null) return false;
        byte[] on = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        if (Build.VERSION.SDK_INT >= 33) return g.writeDescriptor(d, on) == BluetoothGatt.GATT_SUCCESS;
        d.setValue(on);
        return g.writeDescriptor(d);
    }

    private void fail(BluetoothGatt g, String message) {
        // Ignored for a client that is no longer current, so a link is torn down once. The job
        // ends with the same message that becomes the status.
        if (g != gatt) return;
        diag(message);
        clearLink();
        g.close();
        endJob(false, message);
        status(message);
    }

    // ---- Preferred printer -------------------------------------------------
    public String preferredAddress() { return prefs.getString("printerAddress", null); }
    public String preferredName() { return preferredAddress() == null ? null : prefs.getString("printerName", null); }

    public void forgetPreferred() {
        prefs.edit().remove("printerAddress").remove("printerName").apply();
    }

    public boolean autoConnect() { return prefs.getBoolean("autoConnect", true); }
    public void setAutoConnect(boolean on) { prefs.edit().putBoolean("autoConnect", on).apply(); }

    // ---- Printing ----------------------------------------------------------
    /** name:bytesPerWrite:pauseMs:writeType, e.g. yhk:56:15:1; anything malformed gives the default. */
    public void setPace(String pace) {
        // yhk:56:15:1 gives 56 bytes per write, a 15 ms pause and write without response.
        // yhk:0:15:1 fails the byte check and yhk:56:15 has three fields, so both get the default.
        // The first field is not read.
        if (!applyPace(pace)) applyPace(DEFAULT_PACE);
    }

    private boolean applyPace(String pace) {
        String[] p = pace == null ? new String[0] : pace.split(":");
        if (p.length != 4) return false;
        try {
            int bytes = Integer.parseInt(p[1].trim()), pause = Integer.parseInt(p[2].trim());
            int type = Integer.parseInt(p[3].trim());
            // Fields are stored only after all three pass, so a rejected pace changes nothing
            // before the default is applied.
            if (bytes < 1 || pause < 0 || (type != 1 && type != 2)) return false;
            bytesPerWrite = bytes;
            pauseMs = pause;
            writeType = type == 1 ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isSending() { return sending; }

    /**
     * Refusals reach the listener as onJobDone rather than as a return value. The write size is
     * the pace size capped by the MTU payload, and at least 1: with MTU 23 and pace 56 it is 20
     * bytes, and with MTU 247 it is 56.
     */
    public void print(List<byte[]> commands) {
        if (!isConnected()) {
            post(l -> l.onJobDone(false, "Printer niet verbonden."));
            return;
        }
        if (sending) {
            post(l -> l.onJobDone(false, "Er is al een printopdracht bezig."));
            return;
        }
        writes = EscPosJob.packCommands(commands, Math.max(1, Math.min(bytesPerWrite, mtu - 3)));
        next = 0;
        sending = true;
        diag("Printopdracht: " + writes.size() + " schrijfacties");
        main.post(writeNext);
    }

    /**
     * Posted so it runs after acknowledgements already queued; sending is then false, and later
     * acknowledgements are ignored.
     */
    public void cancelPrint() {
        main.post(() -> endJob(false, "Geannuleerd"));
    }

    /** Writes the ESC/POS real-time status request DLE EOT 1; the answer comes as printer data. */
    public void queryStatus() {
        // Refused while a job runs, so these three bytes cannot land between the job's writes; the
        // pace's write type is used.
        main.post(() -> {
            if (!isConnected() || sending) {
                status(sending ? "Printer is bezig." : "Printer niet verbonden.");
                return;
            }
            if (!write(new byte[]{0x10, 0x04, 0x01})) status("Statusvraag mislukt.");
        });
    }

    /**
     * Runs first from print and then after each acknowledged write. When next reaches the size,
     * every write has been acknowledged and the job succeeds. A write that cannot be queued ends
     * the job at once.
     */
    private void writeNext() {
        if (!sending) return;
        if (next >= writes.size()) {
            endJob(true, "Klaar");
            return;
        }
        if (!write(writes.get(next))) endJob(false, "Schrijven naar de printer mislukt.");
    }

    @SuppressWarnings("deprecation")
    private boolean write(byte[] value) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = writeChannel;
        if (g == null || c == null) return false;
        try {
            if (Build.VERSION.SDK_INT >= 33) return g.writeCharacteristic(c, value, writeType) == BluetoothGatt.GATT_SUCCESS;
            c.setWriteType(writeType);
            c.setValue(value);
            return g.writeCharacteristic(c);
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * A failed status ends the job; otherwise next advances and the following write waits pauseMs.
     * With 3 writes, the acknowledgements report 1/3, 2/3 and 3/3, and the next writeNext sees
     * next == 3 and finishes the job.
     */
    private void written(BluetoothGatt g, int status) {
        if (g != gatt || !sending) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            endJob(false, "Printer weigerde de gegevens (" + status + ").");
            return;
        }
        int done = ++next, total = writes.size();
        post(l -> l.onProgress(done, total));
        main.postDelayed(writeNext, pauseMs);
    }

    /**
     * Reached from completion, cancel, write failure, disconnect and fail; the sending check lets
     * only the first call of a started job report.
     */
    private void endJob(boolean ok, String message) {
        if (!sending) return;
        sending = false;
        writes = null;
        main.removeCallbacks(writeNext);
        diag(ok ? "Printopdracht klaar" : "Printopdracht gestopt: " + message);
        post(l -> l.onJobDone(ok, message));
    }

    private void received(byte[] value) {
        if (value == null) return;
        // Copied before posting, so the listener gets the bytes as they were now even if the array
        // changes later.
        byte[] copy = value.clone();
        post(l -> l.onPrinterData(copy));
    }

    // ---- Helpers -----------------------------------------------------------
    private String nameOf(BluetoothDevice device) {
        // Reading the name needs the connect permission; without it null is returned and label
        // falls back to the address.
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    private String label(BluetoothDevice device) {
        String name = nameOf(device);
        return name == null ? device.getAddress() : name;
    }

    private void status(String text) {
        post(l -> l.onStatus(text));
    }

    private void diag(String text) {
        synchronized (this) {
            diagnostics.addLast(text);
            if (diagnostics.size() > MAX_DIAGNOSTICS) diagnostics.removeFirst();
        }
        post(l -> l.onDiagnostic(text));
    }

    private interface Event { void to(Listener l); }

    /**
     * Even calls made on the main looper are deferred, so events keep the order in which they were
     * posted.
     */
    private void post(Event event) {
        main.post(() -> event.to(listener));
    }
}
