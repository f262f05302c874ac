/*
 * Stub: a small working replacement of the app's mobile API server, which can't be had here.
 * It serves HTTPS on localhost:8443 with its own certificate, which the host's side of the JVM
 * trusts, from the accounts, parcels, announcements, support number and newest version in a JSON
 * data file (stubs/data.json by default). It issues and checks bearer tokens, revokes them on
 * DELETE, pages the parcel list by size and page, records the events it receives and can be told
 * to fail the next calls with a given status.
 */
package server;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer extends Dispatcher {
    public static final int PORT = 8443;
    private static StubServer running;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    /** Each event received, as {login, type, query}. */
    public final List<JSONObject> events = new ArrayList<>();
    private volatile JSONObject data;
    private volatile int failStatus;
    private volatile int failCount;

    private StubServer() {
    }

    /** Starts the server once per JVM, then (re)loads the data file and forgets all state. */
    public static synchronized StubServer start(String dataFile) throws Exception {
        if (running == null) {
            HeldCertificate cert = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("localhost").build();
            MockWebServer server = new MockWebServer();
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build()
                    .sslSocketFactory());
            running = new StubServer();
            server.setDispatcher(running);
            server.start(InetAddress.getByName("localhost"), PORT);
            HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                    .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        }
        running.data = new JSONObject(Files.readString(Path.of(dataFile)));
        running.sessions.clear();
        synchronized (running.events) {
            running.events.clear();
        }
        running.failCount = 0;
        return running;
    }

    /** The next count calls, whatever they are, answer status. */
    public void fail(int status, int count) {
        failStatus = status;
        failCount = count;
    }

    /** Sets the newest app version that the update check reports. */
    public void version(int versionCode) throws Exception {
        data.getJSONObject("version").put("versionCode", versionCode);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            if (failCount > 0) {
                failCount--;
                return json(failStatus, "{\"error\":\"failure requested\"}");
            }
            return answer(request.getMethod(), request.getUrl().encodedPath(), request);
        } catch (Exception e) {
            return json(500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private MockResponse answer(String method, String path, RecordedRequest request)
            throws Exception {
        JSONObject version = data.getJSONObject("version");
        if (method.equals("GET") && path.equals("/api/mobile/version")) {
            return json(200, new JSONObject().put("versionCode", version.getInt("versionCode"))
                    .toString());
        }
        if (method.equals("GET") && path.equals("/api/mobile/apk")) {
            Buffer apk = new Buffer().write(Files.readAllBytes(Path.of(version.getString("apk"))));
            return new MockResponse.Builder().code(200)
                    .addHeader("Content-Type", "application/vnd.android.package-archive")
                    .body(apk).build();
        }
        if (method.equals("POST") && path.equals("/api/mobile/session")) {
            return signIn(new JSONObject(request.getBody().utf8()));
        }
        if (!path.startsWith("/api/mobile/")) return json(404, "{\"error\":\"not_found\"}");
        String header = request.getHeaders().get("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
        JSONObject account = sessions.get(token);
        if (account == null) return json(401, "{\"error\":\"unauthorized\"}");
        switch (method + " " + path) {
            case "DELETE /api/mobile/session":
                sessions.remove(token);
                return new MockResponse.Builder().code(204).build();
            case "GET /api/mobile/me":
                return json(200, new JSONObject().put("login", account.getString("login"))
                        .put("passwordChangeRequired",
                                account.optBoolean("passwordChangeRequired")).toString());
            case "GET /api/mobile/packages":
                return packages(account, request);
            case "GET /api/mobile/config":
                return json(200, new JSONObject().put("whatsapp", data.getString("whatsapp"))
                        .toString());
            case "GET /api/mobile/announcements":
                return json(200, data.getJSONArray("announcements").toString());
            case "POST /api/mobile/event":
                JSONObject body = new JSONObject(request.getBody().utf8());
                synchronized (events) {
                    events.add(new JSONObject().put("login", account.getString("login"))
                            .put("type", body.optString("type"))
                            .put("query", body.optString("query")));
                }
                return new MockResponse.Builder().code(204).build();
            default:
                return json(404, "{\"error\":\"not_found\"}");
        }
    }

    private MockResponse signIn(JSONObject body) throws Exception {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (!account.getString("login").equals(body.optString("login"))) continue;
            if (!account.getString("password").equals(body.optString("password"))) break;
            if (account.optBoolean("temporaryPassword")) {
                return json(403, "{\"error\":\"password_change_required\"}");
            }
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            sessions.put(token, account);
            return json(200, new JSONObject().put("token", token).toString());
        }
        return json(401, "{\"error\":\"bad_credentials\"}");
    }

    private MockResponse packages(JSONObject account, RecordedRequest request) throws Exception {
        int size = Integer.parseInt(request.getUrl().queryParameter("size"));
        int page = Integer.parseInt(request.getUrl().queryParameter("page"));
        if (size < 1 || page < 0) return json(400, "{\"error\":\"bad_page\"}");
        JSONArray all = account.getJSONArray("packages");
        JSONArray items = new JSONArray();
        for (int i = page * size; i < Math.min(all.length(), (page + 1) * size); i++) {
            items.put(all.get(i));
        }
        return json(200, new JSONObject().put("page", page)
                .put("totalPages", (all.length() + size - 1) / size)
                .put("items", items).toString());
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse.Builder().code(code)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .body(new Buffer().write(body.getBytes(StandardCharsets.UTF_8))).build();
    }
}
