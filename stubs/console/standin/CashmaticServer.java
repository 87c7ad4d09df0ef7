/*
 * Stand-in for the Cashmatic cash machine: its HTTPS JSON API on loopback (POST endpoints under
 * /api, bearer tokens, replies {"code", "message", "data"}), keeping real state: users and tokens,
 * coin and note levels in cents, float levels, a cash box, one operation at a time (code 4
 * otherwise) and a simulated customer who inserts one piece of money per status poll. A wrong
 * login answers code 2; a missing, unknown or expired token answers HTTP 401.
 * Settings (system properties): cashmatic.users ("user:password,...", default "cashmatic:admin"),
 * cashmatic.tokenTtl (token lifetime in seconds, default 3600), cashmatic.stepMs (least time
 * between two simulated steps, default 1000).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CashmaticServer {
    public static final int OK = 0, BAD_REQUEST = 1, AUTH = 2, NOT_ALLOWED = 3, BUSY = 4;
    private static final int[] COINS = {1, 2, 5, 10, 20, 50, 100, 200};
    private static final int[] NOTES = {500, 1000, 2000, 5000};
    private static final int[] REFILL_PIECES = {50, 100, 200, 500, 1000};
    private static final String CURRENCY = "EUR";

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cashmatic-standin");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final long tokenTtlMs;
    private volatile long stepMs;
    private final TreeMap<Integer, Integer> levels = new TreeMap<>();
    private final TreeMap<Integer, Integer> floats = new TreeMap<>();
    private long cashbox;
    private Operation active;
    private JSONObject last;

    private static class Operation {
        String name, reference, reason, status = "started";
        int requested, inserted, dispensed, notDispensed, step;
        boolean stopRequested;
        long started, lastStep;
        final List<Integer> pieces = new ArrayList<>();
    }

    private static class HttpError extends Exception {
        final int status, code;
        HttpError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static CashmaticServer start(int port) throws Exception {
        return new CashmaticServer(port);
    }

    private CashmaticServer(int port) throws Exception {
        for (String pair : System.getProperty("cashmatic.users", "cashmatic:admin").split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) users.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
        }
        tokenTtlMs = Long.parseLong(System.getProperty("cashmatic.tokenTtl", "3600")) * 1000;
        stepMs = Long.parseLong(System.getProperty("cashmatic.stepMs", "1000"));
        int[] coinLevels = {100, 100, 100, 100, 100, 50, 50, 50};
        int[] coinFloats = {50, 50, 50, 50, 50, 30, 30, 30};
        for (int i = 0; i < COINS.length; i++) {
            levels.put(COINS[i], coinLevels[i]);
            floats.put(COINS[i], coinFloats[i]);
        }
        int[] noteLevels = {20, 20, 10, 4};
        int[] noteFloats = {10, 10, 5, 0};
        for (int i = 0; i < NOTES.length; i++) {
            levels.put(NOTES[i], noteLevels[i]);
            floats.put(NOTES[i], noteFloats[i]);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Makes every token issued so far invalid, as if its lifetime had run out. */
    public synchronized void expireTokens() {
        tokens.replaceAll((token, expires) -> 0L);
    }

    public void setStepMillis(long millis) {
        stepMs = millis;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new HttpError(405, BAD_REQUEST, "Use POST");
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            synchronized (this) {
                reply = route(ex.getRequestURI().getPath(), body, bearer);
            }
        } catch (HttpError e) {
            status = e.status;
            reply = reply(e.code, e.getMessage(), null);
        } catch (JSONException e) {
            status = 400;
            reply = reply(BAD_REQUEST, "Invalid JSON: " + e.getMessage(), null);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject route(String path, JSONObject body, String bearer) throws HttpError, JSONException {
        if (path.equals("/api/user/Login")) {
            String password = users.get(body.optString("username"));
            if (password == null || !password.equals(body.optString("password"))) {
                return reply(AUTH, "Wrong username or password", null);
            }
            return issueToken();
        }
        Long expires = bearer == null ? null : tokens.get(bearer);
        if (expires == null || expires <= System.currentTimeMillis()) {
            if (bearer != null) tokens.remove(bearer);
            throw new HttpError(401, AUTH, "Invalid or expired token");
        }
        switch (path) {
            case "/api/user/RenewToken":
                tokens.remove(bearer);
                return issueToken();
            case "/api/device/GetDeviceInfo":
                return ok(new JSONObject().put("model", "Cash machine stand-in").put("serialNumber", "SIM-0001")
                        .put("currency", CURRENCY).put("status", "ready").put("cashbox", cashbox)
                        .put("operation", active == null ? "idle" : active.name));
            case "/api/device/ActiveTransaction":
                advance();
                return ok(activeJson());
            case "/api/device/LastTransaction":
                return last == null ? reply(NOT_ALLOWED, "No transaction yet", null) : ok(last);
            case "/api/device/AllLevels":
                return ok(levelsJson());
            case "/api/device/GetFloatLevelCoins":
                return ok(floatJson(COINS));
            case "/api/device/GetFloatLevelNotes":
                return ok(floatJson(NOTES));
            case "/api/device/SetFloatLevelCoins":
                return setFloats(body, COINS, "coin");
            case "/api/device/SetFloatLevelNotes":
                return setFloats(body, NOTES, "note");
            case "/api/transaction/StartPayment":
                return startOperation("payment", body, body.optInt("amount", 0));
            case "/api/transaction/CancelPayment":
                return cancelPayment();
            case "/api/transaction/CommitPayment":
                return commitPayment();
            case "/api/transaction/StartRefill":
                return startOperation("refill", body, 0);
            case "/api/transaction/StopRefill":
                return stopOperation("refill");
            case "/api/transaction/StartDeposit":
                return startOperation("deposit", body, 0);
            case "/api/transaction/StopDeposit":
                return stopOperation("deposit");
            case "/api/transaction/StartEmptyAll":
                return startOperation("emptyAll", body, 0);
            case "/api/transaction/StartFloatAll":
                return startOperation("floatAll", body, 0);
            default:
                throw new HttpError(404, BAD_REQUEST, "Unknown endpoint " + path);
        }
    }

    private JSONObject issueToken() throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, System.currentTimeMillis() + tokenTtlMs);
        return ok(new JSONObject().put("token", token).put("expiresIn", tokenTtlMs / 1000));
    }

    private JSONObject startOperation(String name, JSONObject body, int amount) {
        if (active != null) return reply(BUSY, "Another operation is active", null);
        if (name.equals("payment") && amount <= 0) return reply(BAD_REQUEST, "Invalid amount", null);
        Operation op = new Operation();
        op.name = name;
        op.reference = body.optString("reference", "");
        op.reason = body.optString("reason", "");
        op.requested = amount;
        op.started = op.lastStep = System.currentTimeMillis();
        active = op;
        return ok(null);
    }

    private JSONObject stopOperation(String name) {
        if (active == null || !active.name.equals(name)) return reply(NOT_ALLOWED, "No " + name + " in progress", null);
        active.stopRequested = true;
        active.status = "stopping";
        return ok(null);
    }

    private JSONObject cancelPayment() throws JSONException {
        if (active == null || !active.name.equals("payment")) return reply(NOT_ALLOWED, "No payment in progress", null);
        if (active.status.equals("dispensing")) return reply(NOT_ALLOWED, "Payment already completed", null);
        for (int piece : active.pieces) levels.merge(piece, -1, Integer::sum);
        active.dispensed = active.inserted;
        finish("cancelled");
        return ok(null);
    }

    private JSONObject commitPayment() throws JSONException {
        if (active == null || !active.name.equals("payment")) return reply(NOT_ALLOWED, "No payment in progress", null);
        if (active.status.equals("dispensing")) return reply(NOT_ALLOWED, "Payment already completed", null);
        giveChange(active, Math.max(0, active.inserted - active.requested));
        finish(active.notDispensed == 0 ? "normal" : "error");
        return ok(null);
    }

    /** One step of the running operation, at most one per stepMs, taken when the machine is polled. */
    private void advance() throws JSONException {
        Operation op = active;
        long now = System.currentTimeMillis();
        if (op == null || now - op.lastStep < stepMs) return;
        op.lastStep = now;
        switch (op.name) {
            case "payment":
                if (op.status.equals("dispensing")) {
                    finish(op.notDispensed == 0 ? "normal" : "error");
                } else if (op.inserted < op.requested) {
                    insert(op, customerPiece(op.requested - op.inserted), true);
                } else {
                    giveChange(op, op.inserted - op.requested);
                    op.status = "dispensing";
                }
                break;
            case "refill":
            case "deposit":
                if (op.stopRequested) finish("normal");
                else insert(op, REFILL_PIECES[op.pieces.size() % REFILL_PIECES.length], op.name.equals("refill"));
                break;
            default:
                if (op.step == 2) {
                    finish("normal");
                } else {
                    boolean keepFloat = op.name.equals("floatAll");
                    for (int value : op.step == 0 ? COINS : NOTES) {
                        int moved = levels.get(value) - (keepFloat ? floats.get(value) : 0);
                        if (moved <= 0) continue;
                        levels.put(value, levels.get(value) - moved);
                        cashbox += (long) moved * value;
                        op.dispensed += moved * value;
                    }
                    op.step++;
                    op.status = "dispensing";
                }
        }
    }

    /** The customer pays with the largest note not above what is due, or the smallest note when less is due. */
    private static int customerPiece(int due) {
        int piece = NOTES[0];
        for (int note : NOTES) if (note <= due) piece = note;
        return piece;
    }

    private void insert(Operation op, int piece, boolean intoLevels) {
        op.pieces.add(piece);
        op.inserted += piece;
        op.status = "inserting";
        if (intoLevels) levels.merge(piece, 1, Integer::sum);
        else cashbox += piece;
    }

    private void giveChange(Operation op, int change) {
        int due = change;
        for (int value : levels.descendingKeySet()) {
            int count = Math.min(due / value, levels.get(value));
            levels.put(value, levels.get(value) - count);
            due -= count * value;
        }
        op.dispensed += change - due;
        op.notDispensed = due;
    }

    private void finish(String end) throws JSONException {
        Operation op = active;
        last = new JSONObject().put("operation", op.name).put("end", end).put("reference", op.reference)
                .put("reason", op.reason).put("requested", op.requested).put("inserted", op.inserted)
                .put("dispensed", op.dispensed).put("notDispensed", op.notDispensed).put("currency", CURRENCY)
                .put("start", op.started).put("stop", System.currentTimeMillis());
        active = null;
    }

    private JSONObject activeJson() throws JSONException {
        Operation op = active;
        if (op == null) {
            return new JSONObject().put("operation", "idle").put("status", "idle").put("requested", 0)
                    .put("inserted", 0).put("dispensed", 0).put("notDispensed", 0);
        }
        return new JSONObject().put("operation", op.name).put("status", op.status).put("reference", op.reference)
                .put("requested", op.requested).put("inserted", op.inserted).put("dispensed", op.dispensed)
                .put("notDispensed", op.notDispensed);
    }

    private JSONObject levelsJson() throws JSONException {
        JSONArray items = new JSONArray();
        for (Map.Entry<Integer, Integer> e : levels.entrySet()) {
            items.put(new JSONObject().put("value", e.getKey()).put("level", e.getValue())
                    .put("type", e.getKey() < NOTES[0] ? "coin" : "note").put("currency", CURRENCY));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject floatJson(int[] values) throws JSONException {
        JSONArray items = new JSONArray();
        for (int value : values) {
            items.put(new JSONObject().put("value", value).put("currency", CURRENCY).put("level", floats.get(value)));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject setFloats(JSONObject body, int[] values, String kind) {
        JSONArray items = body.optJSONArray("items");
        if (items == null) return reply(BAD_REQUEST, "Missing items", null);
        Map<Integer, Integer> changes = new HashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            int value = item == null ? 0 : item.optInt("value", 0);
            int level = item == null ? -1 : item.optInt("level", -1);
            boolean known = false;
            for (int v : values) known |= v == value;
            if (!known) return reply(BAD_REQUEST, "Unknown " + kind + " denomination " + value, null);
            if (!CURRENCY.equals(item.optString("currency"))) return reply(BAD_REQUEST, "Unsupported currency " + item.optString("currency"), null);
            if (level < 0) return reply(BAD_REQUEST, "Invalid level for " + value, null);
            changes.put(value, level);
        }
        floats.putAll(changes);
        return ok(null);
    }

    private static JSONObject ok(JSONObject data) {
        return reply(OK, "OK", data);
    }

    private static JSONObject reply(int code, String message, JSONObject data) {
        try {
            return new JSONObject().put("code", code).put("message", message).put("data", data == null ? JSONObject.NULL : data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
