/*
 * START, not a test: runs the app in its host, Robolectric, as Android would start it. It launches
 * MainActivity from the launcher intent and prints the page it opens and what the asset loader
 * serves for it. Then it binds MbpPrintService as the print framework would (PrintSpoolerStandIn),
 * starts printer discovery and prints the printer it offers. Run with: mvn -q test -Dtest=AppStart
 */
package nl.calrenor.mbp32;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrinterInfo;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("MainActivity toont: " + url);
        System.out.println("Brug DenverMBP: " + shadowOf(web).getJavascriptInterface("DenverMBP").getClass().getName());
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(url));
        System.out.println("Geserveerd (" + page.getMimeType() + "):");
        System.out.println(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));

        PrintSpoolerStandIn spooler = new PrintSpoolerStandIn(Robolectric.setupService(MbpPrintService.class));
        spooler.discover();
        for (PrinterInfo p : spooler.printers) {
            System.out.println("Afdrukservice biedt: " + p.getName() + " — " + p.getDescription());
            for (PrintAttributes.MediaSize m : p.getCapabilities().getMediaSizes()) {
                System.out.println("  " + m.getLabel(activity.getPackageManager()) + " (" + m.getWidthMils() + " × " + m.getHeightMils() + " mils)");
            }
            for (PrintAttributes.Resolution r : p.getCapabilities().getResolutions()) System.out.println("  " + r.getLabel());
        }
    }

    /** A plain GET request for a URL, as the WebView hands it to its client. */
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
