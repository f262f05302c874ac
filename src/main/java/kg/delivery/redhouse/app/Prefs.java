/*
 * Wraps the app's private SharedPreferences file with typed getters and setters for the session,
 * notification bookkeeping and settings. The session token is never stored in plain text: save()
 * seals it with SessionCipher using the server string as associated data, and token() opens it
 * with server(c), so both must produce the same string. Every access goes through sp(), which also
 * deletes any stored password. save() and logout() both clear the status snapshot, so the first
 * background check after a sign-in only seeds it.
 */
package kg.delivery.redhouse.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Session storage. host/login/settings are plain; the token is encrypted with SessionCipher. */
final class Prefs {
    private static final String FILE = "redhouse";

    private Prefs() {}

    private static SharedPreferences sp(Context c) {
        SharedPreferences preferences = c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Runs on every access, so a leftover password entry is gone before anything is read;
        // commit makes that removal synchronous.
        if (preferences.contains("password")) preferences.edit().remove("password").commit();
        return preferences;
    }

    static String server(Context c) {
        return !BuildConfig.SERVER_URL.isEmpty() ? BuildConfig.SERVER_URL : sp(c).getString("server_url", "");
    }

    static String login(Context c) {
        return sp(c).getString("login", "");
    }

    static String token(Context c) {
        SharedPreferences prefs = sp(c);
        String encrypted = prefs.getString("session", "");
        if (encrypted.isEmpty()) return "";
        try {
            String value = SessionCipher.open(server(c), encrypted);
            // A value that is not exactly 43 characters of letters, digits, '_' or '-' counts as
            // no session, as does any decryption failure, such as a missing key or a server string
            // that differs from the one passed to save.
            return value.matches("[A-Za-z0-9_-]{43}") ? value : "";
        } catch (Exception e) { return ""; }
    }

    static boolean hasSession(Context c) {
        // True only when Api.normalize returns a non-empty server and the token decrypts and
        // passes the format check.
        return !Api.normalize(server(c)).isEmpty() && !token(c).isEmpty();
    }

    static boolean save(Context c, String server, String login, String token) {
        try {
            String encrypted = SessionCipher.seal(server, token);
            // commit reports whether the write landed; removing snapshot and last_open makes a new
            // sign-in start without the previous statuses, and a sealing exception returns false
            // before anything is written.
            return sp(c).edit().putString("server_url", server).putString("login", login)
                    .putString("session", encrypted).remove("password").remove("snapshot")
                    .remove("last_open").commit();
        } catch (Exception e) { return false; }
    }

    static void logout(Context c) {
        // The Api is built before the session entry is removed, so it receives the token that is
        // about to be cleared; the local entries are removed before revokeAsync is called.
        Api api = new Api(server(c), token(c));
        sp(c).edit().remove("password").remove("session").remove("snapshot").remove("last_open").apply();
        api.revokeAsync();
    }

    /** Last-seen statuses per parcel (for status change notifications). */
    static Map<String, String> snapshot(Context c) {
        Map<String, String> m = new HashMap<>();
        String s = sp(c).getString("snapshot", null);
        if (s == null) return null; // null means "first run"
        // A snapshot that fails to parse also yields null, so the next check reseeds it instead of
        // notifying.
        try {
            JSONObject o = new JSONObject(s);
            Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                m.put(k, o.optString(k));
            }
        } catch (Exception e) { return null; }
        return m;
    }

    static void saveSnapshot(Context c, List<Pkg> list) {
        // Stores Pkg.statusMap as a JSON object, which snapshot() reads back key by key.
        sp(c).edit().putString("snapshot", new JSONObject(Pkg.statusMap(list)).toString()).apply();
    }

    /** Timestamp of the last logged app open. */
    static long lastOpenLogged(Context c) {
        return sp(c).getLong("last_open", 0);
    }

    static void setLastOpenLogged(Context c, long ms) {
        sp(c).edit().putLong("last_open", ms).apply();
    }

    /** Sign-in-required notification was already shown. */
    static boolean signInNotified(Context c) {
        return sp(c).getBoolean("signin_notified", false);
    }

    static void setSignInNotified(Context c, boolean v) {
        sp(c).edit().putBoolean("signin_notified", v).apply();
    }

    /** Notification permission prompt has already been shown once. */
    static boolean notifAsked(Context c) {
        return sp(c).getBoolean("notif_asked", false);
    }

    static void setNotifAsked(Context c) {
        sp(c).edit().putBoolean("notif_asked", true).apply();
    }

    /** Chosen language tag; empty by default. */
    static String lang(Context c) {
        return sp(c).getString("lang", "");
    }

    static void setLang(Context c, String tag) {
        sp(c).edit().putString("lang", tag).apply();
    }

    /** Support WhatsApp number, with a built-in default. */
    static String support(Context c) {
        String v = sp(c).getString("support_whatsapp", "");
        return v.isEmpty() ? BuildConfig.SUPPORT_WHATSAPP : v;
    }

    static void setSupport(Context c, String number) {
        if (number != null && !number.isEmpty())
            sp(c).edit().putString("support_whatsapp", number).apply();
    }

    /** Announcements already notified; once over 200 ids, only the newest 100 are kept. */
    static boolean announceNotified(Context c, long id) {
        return sp(c).getStringSet("announce_notified", Collections.emptySet())
                .contains(String.valueOf(id));
    }

    static void markAnnounceNotified(Context c, long id) {
        // Works on a copy of the stored set and writes the copy back with putStringSet.
        Set<String> s = new HashSet<>(
                sp(c).getStringSet("announce_notified", Collections.emptySet()));
        // An id already present skips the trim and the write entirely.
        if (!s.add(String.valueOf(id))) return;
        if (s.size() > 200) { // keep the 100 highest ids only
            List<Long> ids = new ArrayList<>();
            // Entries that do not parse as a long are dropped during the trim.
            for (String x : s) try { ids.add(Long.parseLong(x)); } catch (NumberFormatException ignored) {}
            Collections.sort(ids);
            s.clear();
            // With 201 ids, subList(101, 201) keeps the 100 largest after the numeric sort.
            for (long keep : ids.subList(Math.max(0, ids.size() - 100), ids.size()))
                s.add(String.valueOf(keep));
        }
        sp(c).edit().putStringSet("announce_notified", s).apply();
    }

    /** Posts the user hid; the set is cleared once it exceeds 100 ids. */
    static boolean announceHidden(Context c, long id) {
        return sp(c).getStringSet("announce_hidden", Collections.emptySet())
                .contains(String.valueOf(id));
    }

    static void hideAnnounce(Context c, long id) {
        Set<String> s = new HashSet<>(
                sp(c).getStringSet("announce_hidden", Collections.emptySet()));
        s.add(String.valueOf(id));
        // The size check runs after adding, so the id that brings the set to 101 is cleared
        // together with the rest and announceHidden then reports false for it.
        if (s.size() > 100) s.clear();
        sp(c).edit().putStringSet("announce_hidden", s).apply();
    }
}
