package standin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import it.alsanor.qromo.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web console's side of a WebView (a Robolectric shadow): it records each URL the
 * app loads and each script it evaluates ("load"/"js", "load2"/"js2" for the second screen), prints
 * them when echo is on, and answers every evaluateJavascript as a page would, with "null".
 * It also plays the part of the WebView's engine that Robolectric lacks: each page load enters the
 * back/forward history and calls the client's onPageStarted and doUpdateVisitedHistory on the main
 * looper, then onPageFinished once the page has loaded (LOAD_MILLIS later); goBack loads the page
 * before again; open(url) follows a link as the page would, asking shouldOverrideUrlLoading first.
 */
@Implements(WebView.class)
public class ConsoleWebView extends ShadowWebView {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public static volatile boolean echo;
    private static final long LOAD_MILLIS = 300;

    @RealObject private WebView realView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        pushEntryToHistory(url);
        load(url);
    }

    @Implementation
    @Override
    protected void goBack() {
        if (canGoBack()) {
            super.goBack();
            load(realView.getUrl());
        }
    }

    /** The page follows a link to url: the engine loads it unless the app's client takes it over. */
    public void open(String url) {
        // Every link here claims a user gesture and is a main-frame GET with no headers and no
        // redirect, whereas a real WebView reports what the page actually did.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebViewClient client = getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(realView, request)) {
            realView.loadUrl(url);
        }
    }

    private void load(String url) {
        record("load", url);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(realView, url, null);
                client.doUpdateVisitedHistory(realView, url, false);
                main.postDelayed(() -> client.onPageFinished(realView, url), LOAD_MILLIS);
            }
        });
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        record("js", script);
        super.evaluateJavascript(script, callback);
        if (callback != null) {
            // Whatever the script, its callback gets the string "null" on the main looper, whereas
            // a real WebView runs the script and passes the JSON of its result.
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
        }
    }

    private void record(String kind, String value) {
        String line = (realView.getId() == R.id.webViewSecondScreen ? kind + "2" : kind) + " " + value;
        events.add(line);
        if (echo) {
            System.out.println(line);
        }
    }
}
