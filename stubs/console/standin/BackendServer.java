/*
 * Stand-in for the app's back end (the server utils/API calls), over HTTPS on 127.0.0.1:
 * POST /API/v1/oauth/token exchanges a known refresh token (property backend.refreshTokens,
 * comma-separated, default "rt_demo") for a random access token that expires after
 * backend.tokenTtl seconds (default 3600); GET /API/v1/businesses/{id}/payments/stripe/connection/token
 * with "Authorization: Bearer <access token>" gives a new Stripe connection token, 401 otherwise.
 * The app reaches it with the preference env = "localhost:<port>".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    private static final Pattern CONNECTION_TOKEN = Pattern.compile("/API/v1/businesses/[^/]+/payments/stripe/connection/token");

    private final HttpsServer server;
    private final Set<String> refreshTokens;
    private final long tokenTtlMillis;
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private BackendServer(HttpsServer server) {
        this.server = server;
        this.refreshTokens = Arrays.stream(System.getProperty("backend.refreshTokens", "rt_demo").split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
        this.tokenTtlMillis = Long.parseLong(System.getProperty("backend.tokenTtl", "3600")) * 1000;
    }

    public static BackendServer start(int port) throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        BackendServer backend = new BackendServer(https);
        https.createContext("/API/v1/", backend::handle);
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-standin");
            thread.setDaemon(true);
            return thread;
        }));
        https.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes every access token issued so far expired, as after its time to live. */
    public void expireAccessTokens() {
        accessTokens.replaceAll((token, expiry) -> 0L);
    }

    /** The requests answered so far, as "METHOD path status". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        String body;
        if (method.equals("POST") && path.equals("/API/v1/oauth/token")) {
            Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
            if ("refresh_token".equals(form.get("grant_type")) && refreshTokens.contains(form.get("refresh_token"))) {
                String token = "at_" + randomHex();
                accessTokens.put(token, System.currentTimeMillis() + tokenTtlMillis);
                status = 200;
                body = "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":" + tokenTtlMillis / 1000 + "}";
            } else {
                status = 400;
                body = "{\"error\":\"invalid_grant\"}";
            }
        } else if (method.equals("GET") && CONNECTION_TOKEN.matcher(path).matches()) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Long expiry = authorization != null && authorization.startsWith("Bearer ")
                    ? accessTokens.get(authorization.substring(7)) : null;
            if (expiry != null && System.currentTimeMillis() < expiry) {
                status = 200;
                body = "{\"result\":\"OK\",\"token\":\"pst_test_" + randomHex() + "\"}";
            } else {
                status = 401;
                body = "{\"error\":\"unauthorized\"}";
            }
        } else {
            status = 404;
            body = "{\"error\":\"not_found\"}";
        }
        synchronized (requests) {
            requests.add(method + " " + path + " " + status);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String readBody(InputStream in) throws java.io.IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
