/*
 * STAND-IN for the WebView engine's part of the file chooser: Robolectric has no WebView provider,
 * so WebChromeClient.FileChooserParams.parseResult cannot reach one. As documented for the
 * platform, it turns the picker's result into the chosen Uri, or null when nothing was chosen.
 * Registered for all runs in robolectric.properties (shadows=).
 */
package nl.calrenor.mbp32;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserStandIn {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[]{data.getData()};
    }
}
