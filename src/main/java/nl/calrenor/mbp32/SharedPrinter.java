/*
 * A lazily created process-wide singleton that owns one PrinterManager and registers itself as
 * that manager's only listener. Every callback it receives is forwarded, in registration order, to
 * each listener added through add. Screens or services attach and detach as they come and go, and
 * hasListeners lets callers check whether anyone is still receiving events.
 */
package nl.calrenor.mbp32;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One process-wide connection manager that forwards its events to all registered listeners.
 */
public final class SharedPrinter implements PrinterManager.Listener {
    /**
     * Written and read only inside the synchronized get.
     */
    private static SharedPrinter instance;

    public final PrinterManager manager;
    /**
     * A copy-on-write list lets a listener add or remove itself during a dispatch without a
     * ConcurrentModificationException, because each loop iterates over a snapshot.
     */
    private final List<PrinterManager.Listener> listeners = new CopyOnWriteArrayList<>();

    private SharedPrinter(Context context) {
        manager = new PrinterManager(context, this);
    }

    public static synchronized SharedPrinter get(Context context) {
        // Keeps the application context so the singleton holds no short-lived context; the context
        // passed on later calls is ignored.
        if (instance == null) instance = new SharedPrinter(context.getApplicationContext());
        return instance;
    }

    public void add(PrinterManager.Listener listener) {
        // Registering the same listener twice, as judged by equals, has no effect, so it gets each
        // event only once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void remove(PrinterManager.Listener listener) {
        listeners.remove(listener);
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    @Override public void onStatus(String text) {
        for (PrinterManager.Listener l : listeners) l.onStatus(text);
    }

    @Override public void onDevice(BluetoothDevice device, String name) {
        for (PrinterManager.Listener l : listeners) l.onDevice(device, name);
    }

    @Override public void onDiagnostic(String text) {
        for (PrinterManager.Listener l : listeners) l.onDiagnostic(text);
    }

    @Override public void onChannels(List<String> channels) {
        for (PrinterManager.Listener l : listeners) l.onChannels(channels);
    }

    @Override public void onProgress(int done, int total) {
        for (PrinterManager.Listener l : listeners) l.onProgress(done, total);
    }

    @Override public void onJobDone(boolean ok, String message) {
        for (PrinterManager.Listener l : listeners) l.onJobDone(ok, message);
    }

    @Override public void onPrinterData(byte[] bytes) {
        for (PrinterManager.Listener l : listeners) l.onPrinterData(bytes);
    }
}
