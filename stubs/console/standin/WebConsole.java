package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import it.alsanor.qromo.R;
import it.alsanor.qromo.TabActivity;
import it.alsanor.qromo.utils.MyFirebaseMessagingService;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

/**
 * Stand-in for the web console page: starts the stand-in servers, starts TabActivity under
 * Robolectric (the host of this build), then reads bridge calls from standard input, one a line
 * (e.g. getAppVersionNumber() or connectFiscalPrinter("127.0.0.1:18080")), calls them on the
 * object the WebView holds as Android, and prints what they return, each URL loaded and each
 * script evaluated in the page ("js") or in the second screen ("js2"), and the activity's result.
 * Two lines play the device instead of the page: "back" (the back button) and "push" (a push
 * message arriving); "open URL" plays the page following a link to URL ("browser URL" when the app
 * sends it to the browser). As the host would, it
 * starts Firebase's init provider, hands out a push token (PushToken) and lets the user accept
 * notifications at the start.
 * Settings (system properties, set by the start script): console.env, console.amount,
 * console.desc, console.secondDisplay, console.grant (the user has granted the app's permissions),
 * console.wait (seconds to keep running after the input ends).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ConsoleWebView.class, PushToken.class}, instrumentedPackages = {"com.google.firebase.messaging"})
public class WebConsole {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        for (Failure failure : new JUnitCore().run(WebConsole.class).getFailures()) {
            System.err.println(failure.getTrace());
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        BackendServer backend = BackendServer.start(Integer.getInteger("console.backendPort", 18443));
        FiscalPrinterServer fiscal = FiscalPrinterServer.start(Integer.getInteger("console.fiscalPort", 18080));
        CashmaticServer cashmatic = CashmaticServer.start(Integer.getInteger("console.cashmaticPort", 50301));
        System.out.println("back end       https://localhost:" + backend.port() + "/API/v1");
        System.out.println("fiscal printer 127.0.0.1:" + fiscal.port());
        System.out.println("cash machine   127.0.0.1:" + cashmatic.port());

        Context app = RuntimeEnvironment.getApplication();
        Sounds.register(app);
        Sounds.echo = true;
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "it.alsanor.qromo.firebaseinitprovider");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String env = System.getProperty("console.env");
        if (env != null) {
            app.getSharedPreferences("qromosun", Context.MODE_PRIVATE).edit()
                    .putString("env", env.equals("backend") ? "localhost:" + backend.port() : env).commit();
        }
        if (Boolean.getBoolean("console.grant")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
        if (Boolean.getBoolean("console.secondDisplay")) {
            ShadowDisplayManager.addDisplay("w1280dp-h800dp");
        }
        Intent intent = new Intent(app, TabActivity.class);
        if (System.getProperty("console.amount") != null) {
            intent.setAction("it.alsanor.qromo.PAYMENT_REQUEST")
                    .putExtra("amount", Integer.getInteger("console.amount"))
                    .putExtra("desc", System.getProperty("console.desc"));
        }

        ConsoleWebView.echo = true;
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, intent).setup();
        TabActivity activity = controller.get();
        idle(200);
        WebView webView = activity.findViewById(R.id.webViewOrders);
        Object android = webView == null ? null : shadowOf(webView).getJavascriptInterface("Android");

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.put(line);
                }
                lines.put(END);
            } catch (Exception e) {
                lines.add(END);
            }
        });
        reader.setDaemon(true);
        reader.start();

        ExecutorService bridge = Executors.newSingleThreadExecutor();
        long waitAfterEnd = Long.getLong("console.wait", 3) * 1000;
        long endAt = Long.MAX_VALUE;
        while (!activity.isFinishing() && System.currentTimeMillis() < endAt) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == END) {
                endAt = System.currentTimeMillis() + waitAfterEnd;
            } else if (line != null && !line.isBlank() && android != null) {
                System.out.println("> " + line.trim());
                if (line.trim().equals("back")) {
                    activity.getOnBackPressedDispatcher().onBackPressed();
                    continue;
                } else if (line.trim().equals("push")) {
                    Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
                            new RemoteMessage.Builder("console@fcm.googleapis.com").addData("order", "new").build());
                    continue;
                } else if (line.trim().startsWith("open ")) {
                    ((ConsoleWebView) shadowOf(webView)).open(line.trim().substring(5).trim());
                    Intent browser = shadowOf(activity).getNextStartedActivity();
                    if (browser != null) {
                        System.out.println("browser " + browser.getDataString());
                    }
                    continue;
                }
                Future<String> call = bridge.submit(() -> call(android, line.trim()));
                while (!call.isDone()) {
                    idle(20);
                }
                System.out.println(call.get());
            }
            idle(20);
        }
        if (activity.isFinishing()) {
            Bundle extras = shadowOf(activity).getResultIntent() == null ? null : shadowOf(activity).getResultIntent().getExtras();
            System.out.println("result " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                    + (extras == null ? "" : " " + extras.keySet().stream().sorted().map(k -> k + "=" + extras.get(k)).toList()));
        }
        ConsoleWebView.echo = false;
        bridge.shutdownNow();
        controller.pause().stop().destroy();
        backend.stop();
        fiscal.stop();
        cashmatic.stop();
    }

    /** Lets the main looper run what is due, with its clock kept in step with real time. */
    private static void idle(long millis) throws InterruptedException {
        long start = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - start));
    }

    /** Calls name(args) on the bridge, the arguments being JavaScript literals, as a page would. */
    private static String call(Object android, String line) {
        try {
            int open = line.indexOf('(');
            if (open < 0 || !line.endsWith(")")) {
                return "! not a call: " + line;
            }
            String name = line.substring(0, open).trim();
            JSONArray args = new JSONArray("[" + line.substring(open + 1, line.length() - 1) + "]");
            for (Method method : android.getClass().getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)
                        && method.getParameterCount() == args.length()) {
                    Object[] values = new Object[args.length()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = convert(args.isNull(i) ? null : args.get(i), method.getParameterTypes()[i]);
                    }
                    Object result = method.invoke(android, values);
                    return method.getReturnType() == void.class ? "= (void)"
                            : "= " + (result instanceof String ? JSONObject.quote((String) result) : result);
                }
            }
            return "! no bridge method " + name + " with " + args.length() + " arguments";
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            return "! " + cause;
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == String.class) {
            return value == null ? null : String.valueOf(value);
        } else if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        } else if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        } else if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        }
        return value;
    }
}
