/*
 * STAND-IN for Android's print spooler, the host side of the print framework. Robolectric has none
 * to bind a PrintService and hand it jobs. It binds the service through the binder its onBind
 * returns, as the framework does, collects the printers a discovery session adds, keeps each job's
 * PrintJobInfo and state as the service changes it, and writes the job's whole PDF into the pipe
 * the service reads before the service can read it. Every call to the service is followed by
 * running the main looper, where the service handles it.
 */
package nl.calrenor.mbp32;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PrintSpoolerStandIn extends IPrintServiceClient.Stub {
    public final List<PrinterInfo> printers = new ArrayList<>();
    private final Map<PrintJobId, PrintJobInfo> jobs = new LinkedHashMap<>();
    private final Map<PrintJobId, byte[]> documents = new LinkedHashMap<>();
    private final IPrintService service;

    public PrintSpoolerStandIn(PrintService printService) throws RemoteException {
        service = IPrintService.Stub.asInterface(printService.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        service.setClient(this);
        idle();
    }

    /** Opens a discovery session and starts discovery, as the print dialog does. */
    public void discover() throws RemoteException {
        service.createPrinterDiscoverySession();
        idle();
        service.startPrinterDiscovery(null);
        idle();
    }

    /** Queues a PDF for the first discovered printer and hands the job to the service. */
    public PrintJobId queue(byte[] pdf) throws RemoteException {
        PrintJobInfo info = new PrintJobInfo();
        PrintJobId id = new PrintJobId();
        info.setId(id);
        info.setLabel("document.pdf");
        info.setState(PrintJobInfo.STATE_QUEUED);
        if (!printers.isEmpty()) info.setPrinterId(printers.get(0).getId());
        synchronized (this) {
            jobs.put(id, info);
            documents.put(id, pdf);
        }
        service.onPrintJobQueued(new PrintJobInfo(info));
        idle();
        return id;
    }

    public void cancel(PrintJobId id) throws RemoteException {
        service.requestCancelPrintJob(getPrintJobInfo(id));
        idle();
    }

    /** Runs the main looper until the job has ended or the time runs out; returns its state. */
    public int awaitEnd(PrintJobId id, Duration limit) throws InterruptedException {
        long end = System.nanoTime() + limit.toNanos();
        while (!ended(state(id)) && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        return state(id);
    }

    private static boolean ended(int state) {
        return state == PrintJobInfo.STATE_COMPLETED || state == PrintJobInfo.STATE_FAILED
                || state == PrintJobInfo.STATE_CANCELED;
    }

    public synchronized int state(PrintJobId id) {
        return jobs.get(id).getState();
    }

    /** The message a failed job was given. */
    public synchronized String status(PrintJobId id) {
        CharSequence s = jobs.get(id).getStatus(null);
        return s == null ? null : s.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- IPrintServiceClient -------------------------------------------------
    @Override public synchronized List<PrintJobInfo> getPrintJobInfos() {
        List<PrintJobInfo> out = new ArrayList<>();
        for (PrintJobInfo info : jobs.values()) out.add(new PrintJobInfo(info));
        return out;
    }

    @Override public synchronized PrintJobInfo getPrintJobInfo(PrintJobId id) {
        PrintJobInfo info = jobs.get(id);
        return info == null ? null : new PrintJobInfo(info);
    }

    @Override public synchronized boolean setPrintJobState(PrintJobId id, int state, String error) {
        PrintJobInfo info = jobs.get(id);
        if (info == null) return false;
        info.setState(state);
        info.setStatus(error);
        return true;
    }

    @Override public synchronized boolean setPrintJobTag(PrintJobId id, String tag) {
        PrintJobInfo info = jobs.get(id);
        if (info != null) info.setTag(tag);
        return info != null;
    }

    /**
     * Hands the whole PDF over before returning. Robolectric's pipe is a file, not a kernel pipe: a
     * read never waits for the writer, so the service's render thread would copy only what was
     * written so far. A write into that file does not block, and the caller closes the sink.
     */
    @Override public void writePrintJobData(ParcelFileDescriptor sink, PrintJobId id) {
        byte[] pdf;
        synchronized (this) {
            pdf = documents.get(id);
        }
        try {
            new FileOutputStream(sink.getFileDescriptor()).write(pdf);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public synchronized void setProgress(PrintJobId id, float progress) {
        jobs.get(id).setProgress(progress);
    }

    @Override public synchronized void setStatus(PrintJobId id, CharSequence status) {
        jobs.get(id).setStatus(status);
    }

    @Override public void setStatusRes(PrintJobId id, int res, CharSequence appPackageName) {}

    @Override public synchronized void onPrintersAdded(ParceledListSlice printers) {
        for (Object p : printers.getList()) {
            PrinterInfo info = (PrinterInfo) p;
            this.printers.removeIf(old -> old.getId().equals(info.getId()));
            this.printers.add(info);
        }
    }

    @Override public synchronized void onPrintersRemoved(ParceledListSlice printers) {
        this.printers.removeAll(printers.getList());
    }

    @Override public void onCustomPrinterIconLoaded(PrinterId id, Icon icon) {}
}
