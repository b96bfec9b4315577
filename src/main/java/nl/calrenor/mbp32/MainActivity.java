/*
 * Hosts the label page in a WebView that is served only from bundled assets, and links that page
 * to a shared Bluetooth printer manager. The page calls native code through the Bridge object
 * registered as DenverMBP. Printer events arrive through the Listener callbacks and go back into
 * the page through js(), which calls functions on window.__mbpNative. Shared or deep-linked
 * content is built into JSON on a worker thread and stored in pendingShare, and the page fetches
 * it once with takeShared. File picking and JSON saving finish in onActivityResult, and Bluetooth
 * scanning waits until runtime permissions are granted.
 */
package nl.calrenor.mbp32;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself with SharedPrinter in onCreate and unregisters in onDestroy, so it receives
 * printer callbacks only while it exists.
 */
public final class MainActivity extends Activity implements PrinterManager.Listener {
    /**
     * The virtual HTTPS host that the asset loader answers for. Navigation to any other host is
     * refused, and any request it cannot map gets an empty 403.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String START = "https://" + HOST + "/assets/web/index.html";
    /**
     * These request codes tell apart the results that reach onActivityResult and
     * onRequestPermissionsResult.
     */
    private static final int REQ_PERMISSIONS = 1, REQ_FILE = 2, REQ_SAVE = 3;

    private WebView web;
    private WebViewAssetLoader assets;
    private PrinterManager printer;
    private AlertDialog scanDialog;
    private ArrayAdapter<String> scanAdapter;
    private final List<BluetoothDevice> scanDevices = new ArrayList<>();
    /**
     * The pending file chooser callback of the WebView. It must be answered exactly once, so it is
     * cleared after every result.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * JSON text waiting for the result of the create-document dialog. It is taken and cleared
     * whatever that result is.
     */
    private String pendingSave;
    /**
     * Written on the share worker thread and read on the JavaScript bridge thread, hence volatile.
     * An empty string means nothing is waiting.
     */
    private volatile String pendingShare = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock time in milliseconds of the last automatic connect attempt, used as a ten-second
     * throttle.
     */
    private long lastAutoConnect;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xFF26323D);
        SharedPrinter.get(this).add(this);
        printer = SharedPrinter.get(this).manager;
        // Remote WebView debugging is switched on only for debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true);
        assets = new WebViewAssetLoader.Builder().addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
        web = new WebView(this);
        web.setBackgroundColor(0xFFF0E7E2);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setSupportMultipleWindows(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse r = assets.shouldInterceptRequest(request.getUrl());
                // Anything the loader does not map gets an empty 403 "Blocked" response instead of
                // a network load, e.g. an external script URL.
                return r != null ? r : new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so only links on HOST load inside the
                // WebView.
                return !HOST.equals(request.getUrl().getHost());
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams p) {
                // A chooser still open is answered with null first, so its callback does not stay
                // unanswered when a new one replaces it.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = filePathCallback;
                boolean image = false;
                for (String type : p.getAcceptTypes()) if (type != null && type.startsWith("image")) image = true;
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType(image ? "image/*" : "*/*");
                try {
                    startActivityForResult(Intent.createChooser(pick, image ? "Kies een foto" : "Kies een JSON-bestand"), REQ_FILE);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView no chooser was shown, and the callback is
                    // dropped so a later chooser does not answer it.
                    fileCallback = null;
                    return false;
                }
            }
        });
        // Bridge methods run on a WebView background thread, which is why many of them post their
        // work with runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "DenverMBP");
        setContentView(web);
        // After recreation the saved WebView state is restored instead of reloading START.
        if (savedInstanceState != null) web.restoreState(savedInstanceState); else web.loadUrl(START);
        // Handles the launching intent; intents that arrive later come through onNewIntent.
        handleShare(getIntent());
        // Posted on the main looper. autoConnect returns early when any condition fails, so extra
        // posts from onResume do no harm.
        handler.postDelayed(this::autoConnect, 700);
    }

    /** Silently reconnects the preferred printer, at most once every ten seconds. */
    private void autoConnect() {
        // Each check returns without doing anything: auto-connect is off, a link exists or is
        // being made, permissions are missing, or the radio is not ready.
        if (!printer.autoConnect() || printer.isConnected() || printer.isConnecting()) return;
        if (!hasBluetoothPermissions() || !printer.bluetoothReady()) return;
        // lastAutoConnect starts at zero, so the first attempt passes. A call 4000 ms after an
        // attempt returns here, and one 12000 ms after goes ahead.
        if (System.currentTimeMillis() - lastAutoConnect < 10_000) return;
        lastAutoConnect = System.currentTimeMillis();
        printer.connectPreferred();
    }

    @Override protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so at launch autoConnect is posted at 400 and
        // 700 ms. The isConnecting check and the throttle let only one connectPreferred call
        // through.
        handler.postDelayed(this::autoConnect, 400);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so getIntent returns the latest one.
        setIntent(intent);
        handleShare(intent);
    }

    /** Picks up ACTION_SEND, the app's own print action and print deep links, reads any attached
     *  image, and hands everything to the label page as JSON. */
    private void handleShare(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        boolean isSend = Intent.ACTION_SEND.equals(action);
        boolean isIntentPrint = PrintRequest.ACTION_PRINT.equals(action);
        Uri linkUri = Intent.ACTION_VIEW.equals(action) ? intent.getData() : null;
        // Only ACTION_VIEW intents count as deep links; any other host under the scheme is
        // ignored.
        boolean isDeepPrint = linkUri != null && PrintRequest.LINK_SCHEME.equals(linkUri.getScheme()) && PrintRequest.LINK_HOST.equals(linkUri.getHost());
        if (!isSend && !isIntentPrint && !isDeepPrint) return;

        String title, text, document = null; Uri stream = null; boolean autoPrint = false;
        List<String> items;
        // An empty string stands in for a missing MIME type, so the startsWith check below needs
        // no null test.
        String type = intent.getType() == null ? "" : intent.getType();
        boolean fromApp;
        if (isDeepPrint) {
            title = query(linkUri, "title");
            text = query(linkUri, "text");
            // Deep links carry the items as one string, which PrintRequest.splitItems breaks up.
            items = PrintRequest.splitItems(query(linkUri, "items"));
            fromApp = true;
        } else {
            title = intent.getStringExtra(Intent.EXTRA_TITLE);
            if (title == null) title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            CharSequence shared = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            text = shared == null ? null : shared.toString();
            items = itemsOf(intent);
            stream = streamOf(intent);
            // fromApp is true for deep links and for the print action, and false for a plain
            // ACTION_SEND.
            fromApp = isIntentPrint;
            if (isIntentPrint) {
                // The document and autoPrint are read only for the explicit print action; in every
                // other case they stay null and false.
                document = intent.getStringExtra(PrintRequest.EXTRA_DOCUMENT);
                autoPrint = intent.getBooleanExtra(PrintRequest.EXTRA_AUTO_PRINT, false);
            }
            if (isSend) {
                // For ACTION_SEND only image streams are kept, e.g. sharing a PDF passes just its
                // title and text.
                if (!type.startsWith("image/")) stream = null;
            }
        }
        // Final copies are needed because the worker lambda below captures them.
        final String finalTitle = title, finalDocument = document, finalText = text;
        final List<String> finalItems = items;
        final Uri finalStream = stream;
        final boolean finalFromApp = fromApp, finalAutoPrint = autoPrint;
        // After the action is set to MAIN, a later handleShare call on this same Intent object
        // returns at the action check, so the content is not sent twice.
        intent.setAction(Intent.ACTION_MAIN);
        // Image decoding and JSON building run off the main thread. The result reaches the page
        // only through pendingShare.
        new Thread(() -> {
            try {
                JSONObject o = new JSONObject();
                o.put("title", finalTitle == null ? "" : finalTitle);
                o.put("text", finalText == null ? "" : finalText);
                // The items key is left out completely when the list is empty.
                if (!finalItems.isEmpty()) o.put("items", new JSONArray(finalItems));
                if (finalDocument != null) {
                    // Reject oversized documents.
                    if (finalDocument.length() > PrintRequest.MAX_DOCUMENT) throw new IllegalArgumentException("document te groot");
                    o.put("document", finalDocument);
                }
                if (finalStream != null) o.put("image", imageDataUrl(finalStream));
                o.put("fromApp", finalFromApp);
                o.put("autoPrint", finalAutoPrint);
                // Stored before the page is notified, so takeShared already finds it.
                synchronized (MainActivity.this) { pendingShare = o.toString(); }
                // If the page defines no mbp32CheckShared the expression does nothing, and the
                // JSON stays in pendingShare until the page asks for it.
                runOnUiThread(() -> web.evaluateJavascript("window.mbp32CheckShared&&window.mbp32CheckShared()", null));
            } catch (Exception e) {
                // Any failure, such as an unreadable image or an oversized document, ends up here
                // as a toast, and pendingShare keeps its previous value.
                runOnUiThread(() -> toast("Delen mislukt: " + e.getMessage()));
            }
        }, "mbp32-share").start();
    }

    private static Uri streamOf(Intent intent) {
        Uri stream;
        // From API 33 the typed getter is used; older versions read the extra untyped and keep it
        // only if it is a Uri.
        if (Build.VERSION.SDK_INT >= 33) {
            stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        } else {
            Parcelable extra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            stream = extra instanceof Uri ? (Uri) extra : null;
        }
        // Falls back to the first ClipData item when the stream extra is missing.
        if (stream == null && intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
            stream = intent.getClipData().getItemAt(0).getUri();
        }
        return stream;
    }

    private static List<String> itemsOf(Intent intent) {
        String[] array = intent.getStringArrayExtra(PrintRequest.EXTRA_ITEMS);
        // Accepted forms in order of preference: a string array, a string ArrayList, then one
        // string split by PrintRequest.
        if (array != null) return PrintRequest.cleanItems(Arrays.asList(array));
        ArrayList<String> list = intent.getStringArrayListExtra(PrintRequest.EXTRA_ITEMS);
        if (list != null) return PrintRequest.cleanItems(list);
        return PrintRequest.splitItems(intent.getStringExtra(PrintRequest.EXTRA_ITEMS));
    }

    private static String query(Uri uri, String name) {
        // getQueryParameter throws on non-hierarchical URIs, and such a case is treated as a
        // missing parameter.
        try { return uri.getQueryParameter(name); } catch (RuntimeException ignored) { return null; }
    }

    /** Downscales the shared photo, applies its EXIF rotation and returns a base64 JPEG data URL for the label page. */
    private String imageDataUrl(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions. The stream is opened again for each pass
        // because decoding consumes it.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in, null, opts);
        }
        // decodeStream returns null for data it cannot decode as an image.
        if (bmp == null) throw new IllegalArgumentException("geen leesbare afbeelding");
        int rotation = 0;
        // A third opening reads only the EXIF data. Any failure there leaves rotation at 0 and the
        // image is still used.
        try (InputStream rin = getContentResolver().openInputStream(uri)) {
            // Only the three pure rotation tags change rotation. Every other value, including the
            // mirrored orientations, leaves the bitmap as decoded.
            switch (new ExifInterface(rin).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
                default: break;
            }
        } catch (Exception ignored) {}
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            // Returns a new rotated bitmap; for 90 and 270 degrees width and height swap.
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 86, jpeg);
        // Quality 86, and NO_WRAP keeps line breaks out of the data URL.
        return "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history for the restore path in onCreate.
        web.saveState(outState);
    }

    @Override public void onBackPressed() {
        // The page decides first. The callback gets a JSON-encoded result, so only a literal true
        // consumes the press; a missing handler yields false and the default back runs.
        web.evaluateJavascript("window.mbp32Back?window.mbp32Back():false", v -> {
            if (!"true".equals(v)) super.onBackPressed();
        });
    }

    @Override protected void onDestroy() {
        // Unregistering stops further printer callbacks from reaching this activity and its
        // WebView.
        SharedPrinter.get(this).remove(this);
        if (!printer.isSending()) printer.disconnect(); // keep the link while a job is still sending
        web.destroy();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_FILE) {
            // parseResult turns a cancelled or empty result into null, which tells the page no
            // file was chosen.
            if (fileCallback != null) fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCallback = null;
        } else if (requestCode == REQ_SAVE) {
            String json = pendingSave;
            // Cleared before writing, so neither a failed nor a cancelled save keeps old content
            // around.
            pendingSave = null;
            // A cancelled dialog writes nothing and shows no toast.
            if (resultCode == RESULT_OK && data != null && data.getData() != null && json != null) {
                try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    if (out == null) throw new IllegalStateException("geen uitvoer");
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                    toast("JSON opgeslagen.");
                } catch (Exception e) {
                    toast("Opslaan mislukt: " + e.getMessage());
                }
            }
        }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Arguments are inserted as raw JavaScript expressions, so callers quote strings themselves.
     * E.g. js("done","true","\"\"") becomes window.__mbpNative&&window.__mbpNative.done(true,"").
     * The && guard makes the call do nothing before the page defines __mbpNative.
     */
    private void js(String method, String... args) {
        StringBuilder call = new StringBuilder("window.__mbpNative&&window.__mbpNative.").append(method).append('(');
        for (int i = 0; i < args.length; i++) call.append(i == 0 ? "" : ",").append(args[i]);
        call.append(')');
        runOnUiThread(() -> web.evaluateJavascript(call.toString(), null));
    }

    // ---- JS bridge ------------------------------------------------------
    private final class Bridge {
        @JavascriptInterface public boolean isConnected() { return printer.isConnected(); }
        @JavascriptInterface public String deviceName() { return printer.deviceName(); }
        @JavascriptInterface public String channelName() { return printer.channelName(); }
        @JavascriptInterface public String diagnostics() { return printer.diagnostics(); }
        @JavascriptInterface public void connect() { runOnUiThread(MainActivity.this::startScan); }
        @JavascriptInterface public void disconnect() { runOnUiThread(printer::disconnect); }
        @JavascriptInterface public void cancel() { printer.cancelPrint(); }
        @JavascriptInterface public void queryStatus() { printer.queryStatus(); }

        @JavascriptInterface public boolean connectPreferred() {
            // true only means a connection attempt was posted; its outcome reaches the page
            // through onStatus.
            if (!hasBluetoothPermissions() || printer.preferredAddress() == null || !printer.bluetoothReady()) return false;
            runOnUiThread(printer::connectPreferred);
            return true;
        }
        @JavascriptInterface public boolean isConnecting() { return printer.isConnecting(); }
        @JavascriptInterface public String preferredPrinter() { return printer.preferredName(); }
        @JavascriptInterface public boolean autoConnect() { return printer.autoConnect(); }
        @JavascriptInterface public void setAutoConnect(boolean on) { printer.setAutoConnect(on); }
        @JavascriptInterface public void forgetPreferred() { printer.forgetPreferred(); }
        @JavascriptInterface public void savePrintPrefs(String json) {
            // The JSON is stored without parsing, and apply writes it in the background.
            getSharedPreferences("mbp32", MODE_PRIVATE).edit().putString("printPrefs", json).apply();
        }
        /** Moves the task to the back, returning the user to the calling app or the home screen. */
        @JavascriptInterface public void returnToCaller() {
            // true moves the whole task back, whichever activity is its root.
            runOnUiThread(() -> moveTaskToBack(true));
        }

        /** Opens the system print settings. */
        @JavascriptInterface public void openPrintSettings() {
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Settings.ACTION_PRINT_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    toast("Open Instellingen → Verbonden apparaten → Afdrukken.");
                }
            });
        }

        /** Returns (once) the JSON of content shared into the app. */
        @JavascriptInterface public String takeShared() {
            // Reading and resetting make the share one-shot: a second call returns "". Both run
            // under the lock the share worker stores with, so a share stored between them is kept.
            synchronized (MainActivity.this) {
                String s = pendingShare;
                pendingShare = "";
                return s;
            }
        }
        @JavascriptInterface public void openBluetoothSettings() { runOnUiThread(MainActivity.this::bluetoothSettings); }

        /** Decodes the base64 ESC/POS job and starts printing it. Returns "ok" on success, or a Dutch
         *  error message. */
        @JavascriptInterface public String print(String base64, String pacePref) {
            List<byte[]> commands;
            try {
                // Bad base64 and any IllegalArgumentException from EscPosJob.split both end here,
                // and the exception message becomes the reply.
                commands = EscPosJob.split(Base64.decode(base64, Base64.DEFAULT));
            } catch (IllegalArgumentException e) {
                return e.getMessage() == null ? "Ongeldige printopdracht." : e.getMessage();
            }
            // The connection checks come after decoding, so a malformed job is reported even when
            // no printer is connected.
            if (!printer.isConnected()) return "Verbind eerst de printer.";
            if (printer.isSending()) return "Er is al een printopdracht bezig.";
            // The printer is driven from the UI thread.
            runOnUiThread(() -> {
                printer.setPace(pacePref);
                printer.print(commands);
            });
            // "ok" means only that the job was handed to the main thread; completion comes through
            // onJobDone.
            return "ok";
        }

        /** Lets the user save the given text as a .json file (system save dialog). */
        @JavascriptInterface public void saveText(String filename, String content) {
            runOnUiThread(() -> {
                // The content waits for the REQ_SAVE result. A second saveText before that result
                // replaces it.
                pendingSave = content;
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                create.addCategory(Intent.CATEGORY_OPENABLE);
                create.setType("application/json");
                // Suggested file name for the system save dialog.
                create.putExtra(Intent.EXTRA_TITLE, filename);
                try { startActivityForResult(create, REQ_SAVE); } catch (ActivityNotFoundException e) { toast("Opslaan niet beschikbaar op dit toestel."); }
            });
        }
    }

    // ---- Permissions & scanning ----------------------------------------
    private boolean hasBluetoothPermissions() {
        // From API 31 discovery and connecting need the scan and connect permissions; older
        // versions need fine location.
        if (Build.VERSION.SDK_INT >= 31)
            return checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startScan() {
        if (!hasBluetoothPermissions()) {
            // Requests the set that matches the API level. The result comes back in
            // onRequestPermissionsResult, which starts the scan again once granted.
            if (Build.VERSION.SDK_INT >= 31)
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, REQ_PERMISSIONS);
            else
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_PERMISSIONS);
            return;
        }
        if (!printer.bluetoothReady()) { // no adapter, or the radio is off
            // Starting the enable request may throw SecurityException without the connect
            // permission; the toast covers both outcomes.
            try { startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); } catch (SecurityException | ActivityNotFoundException ignored) {}
            toast("Zet Bluetooth aan en tik opnieuw op Verbinden.");
            return;
        }
        // Each scan starts with a fresh device list and adapter. Their indices must stay aligned,
        // because a tap maps its position to scanDevices.
        scanDevices.clear();
        scanAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        scanDialog = new AlertDialog.Builder(this).setTitle("Kies je printer (YHK-MBP-32)")
                .setAdapter(scanAdapter, (d, which) -> {
                    // Ignores positions outside the device list.
                    if (which < 0 || which >= scanDevices.size()) return;
                    BluetoothDevice device = scanDevices.get(which);
                    // A bonded printer connects right away; an unbonded one first gets the pairing
                    // advice.
                    if (isBonded(device)) printer.connect(device);
                    else askPairFirst(device);
                })
                .setNegativeButton("Sluiten", (d, which) -> printer.stopDiscovery())
                .create();
        // Every way of closing the dialog stops discovery, including picking a device.
        scanDialog.setOnDismissListener(d -> printer.stopDiscovery());
        scanDialog.show();
        printer.startDiscovery();
    }

    private boolean isBonded(BluetoothDevice device) {
        // If the bond state cannot be read for lack of permission, the device is treated as bonded
        // and connected directly.
        try { return device.getBondState() == BluetoothDevice.BOND_BONDED; } catch (SecurityException e) { return true; }
    }

    /** Asks the user to pair the printer in the system Bluetooth settings first. */
    private void askPairFirst(BluetoothDevice device) {
        // The neutral button connects anyway; the positive button opens the Bluetooth settings.
        new AlertDialog.Builder(this).setTitle("Eerst koppelen")
                .setMessage("Deze printer is nog niet gekoppeld met je telefoon. Zonder koppeling komt een "
                        + "afdruk vaak niet of maar half door.\n\nKoppel hem één keer: Bluetooth-instellingen → "
                        + "Nieuw apparaat koppelen → YHK-MBP-32. Vraagt Android om een pincode, probeer dan "
                        + "0000 of 1234.\n\nKom daarna terug en tik op Verbinden.")
                .setPositiveButton("Bluetooth-instellingen", (d, w) -> bluetoothSettings())
                .setNeutralButton("Toch verbinden", (d, w) -> printer.connect(device))
                .setNegativeButton("Annuleren", null)
                .show();
    }

    private void bluetoothSettings() {
        try { startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); }
        catch (ActivityNotFoundException e) { toast("Open de Bluetooth-instellingen van je telefoon."); }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode != REQ_PERMISSIONS) return;
        // If granted, scanning restarts at once; if denied, an explanation is shown and nothing is
        // retried.
        if (hasBluetoothPermissions()) startScan();
        else new AlertDialog.Builder(this).setTitle("Bluetooth-toestemming nodig")
                .setMessage("Alleen nodig om je MBP-32 te vinden en ermee te verbinden.")
                .setPositiveButton("OK", null).show();
    }

    // ---- PrinterManager.Listener ---------------------------------------
    @Override public void onStatus(String text) { js("status", JSONObject.quote(text)); }

    @Override public void onDevice(BluetoothDevice device, String name) {
        runOnUiThread(() -> {
            // Results that arrive after the dialog has closed are dropped.
            if (scanAdapter == null || scanDialog == null || !scanDialog.isShowing()) return;
            // Duplicate reports of the same device are dropped by comparing addresses.
            for (BluetoothDevice d : scanDevices) if (d.getAddress().equals(device.getAddress())) return;
            String upper = name.toUpperCase(Locale.ROOT);
            // Names matching a known marker go to the top and others are appended, at the same
            // index in both lists. E.g. [A,B] plus known C gives [C,A,B].
            boolean known = upper.contains("MBP") || upper.contains("YHK") || upper.contains("KXY");
            int at = known ? 0 : scanDevices.size();
            scanDevices.add(at, device);
            scanAdapter.insert(name, at);
            scanAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Channel lists are received but not used.
     */
    @Override public void onChannels(List<String> channels) { /* not shown in the UI */ }

    @Override public void onProgress(int sent, int total) {
        // The long arithmetic avoids overflow, e.g. 3 of 8 gives 300/8=37. A total of zero or less
        // counts as 100.
        int pct = total <= 0 ? 100 : (int) (sent * 100L / total);
        js("progress", String.valueOf(pct));
    }

    @Override public void onPrinterData(byte[] bytes) {
        StringBuilder json = new StringBuilder("[");
        // Bytes become unsigned values 0 to 255, e.g. {0x12,(byte)0xF0} gives [18,240].
        for (int i = 0; i < bytes.length; i++) json.append(i == 0 ? "" : ",").append(bytes[i] & 0xFF);
        json.append(']');
        js("data", json.toString());
    }

    @Override public void onJobDone(boolean ok, String reason) {
        // A null reason is sent as an empty string.
        js("done", String.valueOf(ok), JSONObject.quote(reason == null ? "" : reason));
    }

    /**
     * Diagnostic text is received but not passed to the page.
     */
    @Override public void onDiagnostic(String text) { /* kept out of the UI */ }
}
