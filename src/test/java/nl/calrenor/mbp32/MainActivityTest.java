/*
 * Robolectric tests that drive MainActivity through incoming intents and through the DenverMBP
 * bridge on its WebView, calling it the way the page does. Share, app-to-app and deep-link content
 * is prepared on a worker thread named mbp32-share and collected with takeShared. Printing goes
 * through the manager held by SharedPrinter, which outlives the activity. Host resets that shared
 * printer before each test and grants Bluetooth permissions where a test asks for them.
 */
package nl.calrenor.mbp32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private android.app.Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    /**
     * Starts without Bluetooth permissions; tests that need them call Host.fresh(true) again.
     */
    @Before public void setUp() throws Exception {
        app = Host.fresh(false);
    }

    private void start(Intent intent) {
        // setup runs the activity up to resumed, and the WebView is expected as the first child of
        // the content view.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void start() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    /** Calls the page bridge as the page's JavaScript does. */
    private Object call(String name, Object... args) throws Exception {
        // Finds the first declared method with that name and argument count, whatever its access,
        // and invokes it by reflection on the bridge object.
        Object bridge = shadowOf(web).getJavascriptInterface("DenverMBP");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits until the share worker has ended, then runs what it posted to the main thread. */
    private void worker() throws Exception {
        // The join must come first: the worker's results are posted to the paused main looper, and
        // idling before the worker ends would run nothing.
        Host.join("mbp32-share");
        PrinterManagerTest.idle();
    }

    /** Takes the shared content once the worker is done, as the page does on mbp32CheckShared. */
    private JSONObject shared() throws Exception {
        worker();
        String s = (String) call("takeShared");
        // An empty answer means nothing is waiting.
        return s.isEmpty() ? null : new JSONObject(s);
    }

    private String toastAfterWorker() throws Exception {
        worker();
        return ShadowToast.getTextOfLatestToast();
    }

    private String lastJs() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test public void appStartsWithItsBridge() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity.class.getName()));
        assertNotNull(shadowOf(web).getJavascriptInterface("DenverMBP"));
        // The page is served from the asset-loader host rather than from a file URL.
        assertEquals("https://appassets.androidplatform.net/assets/web/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void shareText() throws Exception {
        start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Boodschappen").putExtra(Intent.EXTRA_TEXT, "melk en brood"));
        JSONObject o = shared();
        assertEquals("Boodschappen", o.getString("title"));
        assertEquals("melk en brood", o.getString("text"));
        assertFalse(o.getBoolean("fromApp"));
        // After the worker ends, the page is told to fetch the content through mbp32CheckShared.
        // The second takeShared is empty because content is handed out only once.
        assertEquals("window.mbp32CheckShared&&window.mbp32CheckShared()", lastJs());
        assertEquals("", call("takeShared"));
    }

    @Test public void sharePhoto() throws Exception {
        File jpeg = File.createTempFile("photo", ".jpg");
        Bitmap bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The 40×20 JPEG is tagged rotate-90, so the shared image must come back 20 wide and 40
        // high, which shows the orientation is applied before the data URL is built.
        start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg)));
        String url = shared().getString("image");
        assertTrue(url.startsWith("data:image/jpeg;base64,"));
        byte[] data = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap turned = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());

        File text = File.createTempFile("note", ".jpg");
        Files.writeString(text.toPath(), "geen foto");
        // A text file with a .jpg name cannot be decoded and ends in a Delen mislukt toast.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text)));
        assertTrue(toastAfterWorker().startsWith("Delen mislukt"));
    }

    @Test public void appToAppPrint() throws Exception {
        start(new Intent(PrintRequest.ACTION_PRINT).putExtra(PrintRequest.EXTRA_ITEMS, new String[]{" melk ", "", "brood"})
                .putExtra(PrintRequest.EXTRA_DOCUMENT, "{\"title\":\"Lijst\"}").putExtra(PrintRequest.EXTRA_AUTO_PRINT, true));
        JSONObject o = shared();
        // Items are trimmed and blank ones dropped: " melk ", "" and "brood" become melk and
        // brood.
        assertEquals("[\"melk\",\"brood\"]", o.getJSONArray("items").toString());
        assertEquals("{\"title\":\"Lijst\"}", o.getString("document"));
        assertTrue(o.getBoolean("fromApp") && o.getBoolean("autoPrint"));

        ArrayList<String> list = new ArrayList<>(List.of("kaas", " "));
        // Items may also come as an ArrayList or as one pipe-separated string, and autoPrint is
        // false when its extra is absent.
        controller.newIntent(new Intent(PrintRequest.ACTION_PRINT).putStringArrayListExtra(PrintRequest.EXTRA_ITEMS, list));
        assertEquals("[\"kaas\"]", shared().getJSONArray("items").toString());
        controller.newIntent(new Intent(PrintRequest.ACTION_PRINT).putExtra(PrintRequest.EXTRA_ITEMS, "a|b"));
        o = shared();
        assertEquals("[\"a\",\"b\"]", o.getJSONArray("items").toString());
        assertFalse(o.getBoolean("autoPrint"));

        // A 900,001-character document is refused with a toast and leaves nothing to take.
        controller.newIntent(new Intent(PrintRequest.ACTION_PRINT).putExtra(PrintRequest.EXTRA_DOCUMENT, "x".repeat(900_001)));
        assertEquals("Delen mislukt: document te groot", toastAfterWorker());
        assertEquals("", call("takeShared"));
    }

    @Test public void deepLink() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(PrintRequest.LINK_SCHEME + "://" + PrintRequest.LINK_HOST
                + "?title=Doos&text=Zolder&items=boeken|lampen")));
        // Query parameters supply title and text, and items are split on the pipe.
        JSONObject o = shared();
        assertEquals("Doos", o.getString("title"));
        assertEquals("Zolder", o.getString("text"));
        assertEquals("[\"boeken\",\"lampen\"]", o.getJSONArray("items").toString());
        assertTrue(o.getBoolean("fromApp"));

        // A link with another host is ignored once the worker finishes.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PrintRequest.LINK_SCHEME + "://elders?title=X")));
        worker();
        assertEquals("", call("takeShared"));
    }

    @Test public void printFromThePage() throws Exception {
        PrinterStandIn printer = new PrinterStandIn("00:11:22:33:44:55", "YHK-MBP-32", true);
        start();
        String job = Base64.encodeToString(PrinterManagerTest.job(3), Base64.NO_WRAP);
        // The bridge answers with a string, either a refusal message or ok. Before any link it
        // refuses. Once connected, it refuses bad base-64, a job failing EscPosJob's ESC @ check
        // and a second job while one is running.
        assertEquals("Verbind eerst de printer.", call("print", job, "yhk:56:15:1"));
        SharedPrinter.get(app).manager.connect(printer.device);
        PrinterManagerTest.idle();
        assertEquals("bad base-64", call("print", "A", "yhk:56:15:1"));
        assertEquals("Printopdracht moet met ESC @ beginnen.",
                call("print", Base64.encodeToString(new byte[60], Base64.NO_WRAP), "yhk:56:15:1"));
        assertEquals("ok", call("print", job, "yhk:56:15:1"));
        assertEquals("Er is al een printopdracht bezig.", call("print", job, "yhk:56:15:1"));
        PrinterManagerTest.idle();
        // Idling lets every paced write and acknowledgement run, so the printer holds the whole
        // job byte for byte.
        assertArrayEquals(PrinterManagerTest.job(3), printer.bytes());
    }

    @Test public void findAndConnect() throws Exception {
        PrinterStandIn other = new PrinterStandIn("00:11:22:33:44:01", "Koptelefoon", false);
        PrinterStandIn printer = new PrinterStandIn("00:11:22:33:44:02", "KXY-Label", true);
        start();
        call("connect");
        // Without permissions, connect asks for both scan and connect. The test grants them and
        // replays the result with request code 1 to resume the search.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        PrinterManagerTest.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog list = shadowOf(dialog);
        assertEquals(2, list.getAdapter().getCount());
        // Both devices are listed, with KXY-Label first although it was created second.
        assertEquals("KXY-Label", list.getAdapter().getItem(0));
        list.clickOnItem(0);
        PrinterManagerTest.idle();
        PrinterManager m = SharedPrinter.get(app).manager;
        // Choosing a device connects to it and makes it the preferred printer.
        assertEquals("00:11:22:33:44:02", m.preferredAddress());

        call("connect");
        PrinterManagerTest.idle();
        // Picking the other device opens an Eerst koppelen dialog, whose neutral button still
        // connects and stores that device as preferred.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog pair = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Eerst koppelen", shadowOf(pair).getTitle());
        pair.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        PrinterManagerTest.idle();
        assertEquals("00:11:22:33:44:01", m.preferredAddress());
        assertTrue(m.isConnected());
    }

    @Test public void reconnectsThePreferredPrinterOnce() throws Exception {
        Host.fresh(true);
        PrinterStandIn printer = new PrinterStandIn("00:11:22:33:44:55", "YHK-MBP-32", true);
        Host.pair(printer);
        PrinterManager m = SharedPrinter.get(app).manager;
        start();
        // Host.pair saved the printer as preferred, so starting the activity reconnects within 500
        // ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(m.isConnected());
        printer.dropLink();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(m.isConnected());
        // After the link drops, no new attempt follows: the device has seen only two GATT clients,
        // the one from pairing and the one from startup.
        assertEquals(2, shadowOf(printer.device).getBluetoothGatts().size());
    }

    @Test public void saveALabel() throws Exception {
        start();
        File file = File.createTempFile("label", ".json");
        call("saveText", "label.json", "{\"title\":\"Doos\"}");
        // saveText asks for a target through ACTION_CREATE_DOCUMENT, with the file name as title,
        // and the text is written once the result names a target.
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("label.json", create.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("{\"title\":\"Doos\"}", Files.readString(file.toPath()));

        call("saveText", "b.json", "{}");
        create = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled request writes nothing, so the file keeps the first text.
        shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, null);
        assertEquals("{\"title\":\"Doos\"}", Files.readString(file.toPath()));
    }

    @Test public void openAFile() throws Exception {
        start();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient.FileChooserParams photo = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, photo));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The page's accept type reaches the chooser through its wrapped EXTRA_INTENT.
        assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        Uri picked = Uri.parse("content://media/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, photo);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Cancelling still answers the callback, with null, so the page is not left waiting.
        assertNull(answers.get(1));
    }

    @Test public void eventsReachThePage() {
        start();
        SharedPrinter shared = SharedPrinter.get(app);
        shared.onStatus("Verbonden \"A\"");
        // Text reaches the page as an escaped JSON string literal.
        assertEquals("window.__mbpNative&&window.__mbpNative.status(\"Verbonden \\\"A\\\"\")", lastJs());
        shared.onProgress(3, 8);
        // Progress is an integer percentage, so 3 of 8 gives 37.
        assertEquals("window.__mbpNative&&window.__mbpNative.progress(37)", lastJs());
        shared.onPrinterData(new byte[]{0x12, (byte) 0xF0});
        // Printer bytes are passed as unsigned values, so 0xF0 arrives as 240.
        assertEquals("window.__mbpNative&&window.__mbpNative.data([18,240])", lastJs());
        shared.onJobDone(false, null);
        // A null message becomes an empty string.
        assertEquals("window.__mbpNative&&window.__mbpNative.done(false,\"\")", lastJs());
    }

    @Test public void backAsksThePageAndLeavingKeepsASendingLink() throws Exception {
        Host.fresh(true);
        PrinterStandIn printer = new PrinterStandIn("00:11:22:33:44:55", "YHK-MBP-32", true);
        start();
        activity.onBackPressed();
        // Back is handed to the page's mbp32Back, and its true answer means the page handled it,
        // so the activity stays.
        assertEquals("window.mbp32Back?window.mbp32Back():false", lastJs());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        PrinterManager m = SharedPrinter.get(app).manager;
        m.connect(printer.device);
        PrinterManagerTest.idle();
        call("print", Base64.encodeToString(PrinterManagerTest.job(50), Base64.NO_WRAP), "yhk:56:15:1");
        controller.pause().stop().destroy();
        // Destroying the activity mid-job leaves both the link and the job running, since the
        // manager belongs to SharedPrinter.
        assertTrue(m.isConnected() && m.isSending());
    }
}
