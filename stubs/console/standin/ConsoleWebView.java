package standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import it.alsanor.qromo.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web console's side of a WebView (a Robolectric shadow): it records each URL the
 * app loads and each script it evaluates ("load"/"js", "load2"/"js2" for the second screen), prints
 * them when echo is on, and answers every evaluateJavascript as a page would, with "null".
 */
@Implements(WebView.class)
public class ConsoleWebView extends ShadowWebView {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public static volatile boolean echo;

    @RealObject private WebView realView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        record("load", url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        record("js", script);
        super.evaluateJavascript(script, callback);
        if (callback != null) {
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
