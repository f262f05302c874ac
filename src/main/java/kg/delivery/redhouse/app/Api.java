/*
 * Wraps blocking HTTPS calls to a mobile JSON API behind one private request method that attaches
 * the bearer token, maps HTTP statuses to ApiException values carrying a string resource, and
 * reads bodies up to 16 MiB. The calls above it parse those bodies: signIn, me and packages
 * rethrow failures, while supportWhatsapp, event and announcements swallow them and return empty
 * or nothing. The constructor passes the server through normalize, so an invalid address leaves
 * server empty and every request then fails with err_no_server.
 */
package kg.delivery.redhouse.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Thin mobile-API client. One instance per server+token pair. */
final class Api {
    /**
     * Carries a string resource id and its format args instead of a message, so the text is
     * localized only when text(context) is called; auth separates credential or session failures
     * from network, parse and server ones.
     */
    static final class ApiException extends Exception {
        /** True when the failure concerns the credentials or session. */
        final boolean auth;
        final int textRes;
        final Object[] args;

        ApiException(int textRes, boolean auth, Object... args) {
            super("RedHouse API error " + textRes);
            this.auth = auth;
            this.textRes = textRes;
            this.args = args;
        }

        /**
         * Formats textRes with args; for err_server the single arg is the HTTP status code.
         */
        String text(Context context) {
            return context.getString(textRes, args);
        }
    }

    /**
     * Profile returned by me(); passwordChangeRequired is false when the key is absent.
     */
    static final class Me {
        String login;
        boolean passwordChangeRequired;
    }

    private final String server;
    private final String token;

    /**
     * An empty token sends requests without an Authorization header, which signIn relies on.
     */
    Api(String server, String token) {
        this.server = normalize(server);
        this.token = token;
    }

    /** Returns {@code https://host[:port]/safe-path} or "" — rejects userinfo, query
     *  and fragment. */
    static String normalize(String value) {
        String raw = value == null ? "" : value.trim();
        if (raw.isEmpty()) return "";
        if (!raw.contains("://")) raw = "https://" + raw;
        try {
            URI uri = new URI(raw);
            String scheme = uri.getScheme() == null
                    ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!"https".equals(scheme)
                    || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null) return "";
            // getPort gives -1 when no port is written, which passes; an explicit 0 or anything
            // above 65535 fails.
            if (uri.getPort() == 0 || uri.getPort() > 65535) return "";
            String path = uri.getRawPath().replaceAll("/+$", "");
            // Each segment may hold only unreserved characters, and normalize() must leave the raw
            // path unchanged, which rejects dot segments such as /a/../b or /a/./b.
            if (!path.matches("(/[a-zA-Z0-9_.~-]+)*")
                    || !uri.normalize().getRawPath().equals(uri.getRawPath())) return "";
            return scheme + "://" + uri.getRawAuthority() + path;
        } catch (Exception ignored) {
            // A URI syntax error also yields "", which callers treat as invalid.
            return "";
        }
    }

    /** Creates a session token. Runs on the worker thread. */
    static String signIn(String server, String login, String password) throws ApiException {
        try {
            JSONObject body = new JSONObject()
                    .put("login", login)
                    .put("password", password)
                    .put("warehouse", false);
            // A token-less Api, so a 401 here maps to err_bad_credentials rather than
            // err_session_ended.
            String response = new Api(server, "")
                    .request("POST", "/api/mobile/session", body);
            String sessionToken = new JSONObject(response).getString("token");
            // Only a 43-character token from the URL-safe base64 alphabet is accepted; anything
            // else, or a missing token key, becomes err_parse through the catch below.
            if (!sessionToken.matches("[A-Za-z0-9_-]{43}")) {
                throw new IOException("Unexpected session token");
            }
            return sessionToken;
        } catch (ApiException e) {
            // Rethrown unchanged so status-specific errors from request are not flattened into
            // err_parse.
            throw e;
        } catch (Exception e) {
            throw new ApiException(R.string.err_parse, false);
        }
    }

    /** Fire-and-forget token revocation; failures are ignored. */
    void revokeAsync() {
        // Without a token there is no session to revoke.
        if (token.isEmpty()) return;
        // Runs on its own thread so the caller does not wait on the network round trip.
        new Thread(() -> {
            try {
                request("DELETE", "/api/mobile/session", null);
            } catch (ApiException ignored) {
            }
        }, "redhouse-logout").start();
    }

    Me me() throws ApiException {
        try {
            JSONObject o = new JSONObject(request("GET", "/api/mobile/me", null));
            Me me = new Me();
            me.login = o.getString("login");
            me.passwordChangeRequired = o.optBoolean("passwordChangeRequired");
            return me;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            // A missing login or malformed JSON becomes err_parse_profile; network and status
            // errors keep their own resource.
            throw new ApiException(R.string.err_parse_profile, false);
        }
    }

    /** Operator WhatsApp from the config endpoint, "" on any failure.
     *  Only values of 8-15 digits are accepted. */
    String supportWhatsapp() {
        try {
            JSONObject o = new JSONObject(request("GET", "/api/mobile/config", null));
            String value = o.optString("whatsapp", "");
            // Example: a 12-digit value passes; a value with a leading + or only 7 digits returns
            // "".
            return value.matches("\\d{8,15}") ? value : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Best-effort event report; failures are ignored. */
    void event(String type, String query) {
        try {
            // Errors, including JSON building, are swallowed, so callers never learn whether the
            // report arrived.
            request("POST", "/api/mobile/event", new JSONObject()
                    .put("type", type)
                    .put("query", query));
        } catch (Exception ignored) {
        }
    }

    List<Announce> announcements() {
        List<Announce> out = new ArrayList<>();
        try {
            JSONArray rows = new JSONArray(request("GET", "/api/mobile/announcements", null));
            for (int i = 0; i < rows.length(); i++) {
                Announce a = Announce.from(rows.getJSONObject(i));
                // Rows without a positive id or with blank text are skipped; a failure part-way
                // keeps the rows already added, and a failed request yields an empty list.
                if (a.id > 0 && !a.text.isEmpty()) out.add(a);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Fetches pages of 200 until page reaches totalPages; the first response sets the count and
     * later ones can only shrink it, so the loop cannot grow. Example: page 0 reports 3, page 1
     * reports 2, so the loop stops after page 1.
     */
    List<Pkg> packages() throws ApiException {
        List<Pkg> all = new ArrayList<>();
        int page = 0;
        int totalPages = 1;
        while (page < totalPages) {
            try {
                // Checked before each page so an interrupted worker stops between requests; it
                // surfaces as err_parse_packages through the catch below.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Request cancelled");
                }
                JSONObject o = new JSONObject(request("GET",
                        "/api/mobile/packages?size=200&page=" + page, null));
                // A response for a different page aborts the whole fetch instead of merging rows
                // out of order.
                if (o.getInt("page") != page) {
                    throw new IOException("Unexpected package page");
                }
                JSONArray rows = o.getJSONArray("items");
                for (int i = 0; i < rows.length(); i++) {
                    all.add(Pkg.from(rows.getJSONObject(i)));
                }
                int reportedTotal = o.getInt("totalPages");
                // If page 0 reports 0 total pages, the loop ends with just the page-0 items.
                totalPages = page == 0 ? reportedTotal : Math.min(totalPages, reportedTotal);
                page++;
            } catch (ApiException e) {
                throw e;
            } catch (Exception e) {
                throw new ApiException(R.string.err_parse_packages, false);
            }
        }
        return all;
    }

    /**
     * Performs one HTTP exchange: returns the body for 200 and "" for 204; every other status and
     * any I/O failure becomes an ApiException.
     */
    private String request(String method, String path, JSONObject body) throws ApiException {
        if (server.isEmpty()) throw new ApiException(R.string.err_no_server, false);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(server + path).openConnection();
            // The Bearer token is meant only for the configured origin; never
            // replay it on a server redirect.
            conn.setInstanceFollowRedirects(false);
            // Ten seconds to connect and twenty to read; a timeout is an IOException and so
            // err_network.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod(method);
            if (!token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Content-Length is the exact UTF-8 byte count, so it must be computed from bytes,
                // not from the string length.
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_NO_CONTENT) return "";
            if (status == HttpURLConnection.HTTP_OK) return read(conn.getInputStream());
            // 401 without a token means wrong credentials, with a token an ended session; both set
            // auth.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new ApiException(token.isEmpty()
                        ? R.string.err_bad_credentials : R.string.err_session_ended, true);
            }
            if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                // A body naming password_change_required marks a temporary password.
                InputStream stream = conn.getErrorStream();
                String err = stream == null ? "" : read(stream);
                if (err.contains("password_change_required")) {
                    throw new ApiException(R.string.err_temp_password, true);
                }
                throw new ApiException(R.string.err_no_access, true);
            }
            // Redirects land here because following them is disabled above.
            if (status >= 300 && status < 400) {
                throw new ApiException(R.string.err_redirect, false);
            }
            if (status == HttpURLConnection.HTTP_NOT_FOUND) throw new ApiException(R.string.err_no_api, false);
            // Any other status, for example 500, is reported with the code as the format argument.
            throw new ApiException(R.string.err_server, false, status);
        } catch (ApiException e) {
            throw e;
        } catch (IOException e) {
            throw new ApiException(R.string.err_network, false);
        } finally {
            // Disconnects on every path, including the early 204 and 200 returns.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it; the size check runs before each write, so a
     * body over 16 MiB throws an IOException, which request maps to err_network.
     */
    private static String read(InputStream stream) throws IOException {
        try (InputStream in = stream;
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Bound memory from a misbehaving server response.
                if (out.size() + read > 16 * 1024 * 1024) {
                    throw new IOException("Response too large");
                }
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }
}
