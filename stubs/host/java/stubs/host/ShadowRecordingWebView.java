/*
 * Host part (no app logic): Robolectric's WebView runs no page; this shadow keeps every URL the app
 * loads into it, in order, so the host can show what the native side sent to the page
 * (the start page and each "javascript:" call).
 */
package stubs.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
    /**
     * Static, so it keeps URLs from every WebView until AppHost.start clears it.
     */
    public static final List<String> loaded = new ArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        synchronized (loaded) {
            loaded.add(url);
        }
        super.loadUrl(url);
    }
}
