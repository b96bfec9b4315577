package nl.calrenor.mbp32;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/** Test plumbing: a fresh process-wide printer for each test, and granted permissions. */
final class Host {
    private Host() {}

    static Application fresh(boolean bluetoothPermissions) throws Exception {
        // Robolectric keeps static fields between tests; the app's process would not.
        Field instance = SharedPrinter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        if (bluetoothPermissions) {
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        }
        return app;
    }

    /** Waits for the app's worker threads of that name; the paused main looper does not run them. */
    static void join(String threadName) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(threadName)) t.join(30_000);
    }

    /** Connects once through the app's printer manager, which makes the printer the preferred one. */
    static void pair(PrinterStandIn printer) {
        PrinterManager m = SharedPrinter.get(RuntimeEnvironment.getApplication()).manager;
        m.connect(printer.device);
        PrinterManagerTest.idle();
        m.disconnect();
        PrinterManagerTest.idle();
        printer.received.reset();
    }
}
