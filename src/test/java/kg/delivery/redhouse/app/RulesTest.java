/*
 * Direct checks of the rules the screens and the worker rely on: address normalizing, how HTTP
 * outcomes map to ApiException messages and auth flags, token and sealed-session rules, Pkg
 * parsing and grouping, quiet hours and snapshot comparison in the background check, notification
 * gating, the size limits of the announcement sets, and language choice. Each test calls those
 * classes directly while the stub from Host answers, and stub.fail sets the status of the next
 * requests.
 */
package kg.delivery.redhouse.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.util.Base64;
import android.view.View;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import server.KeyStoreStandIn;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends Host {

    @Test
    public void normalizeKeepsOnlyPlainHttpsAddresses() {
        assertEquals("https://red.kg", Api.normalize(" red.kg "));
        // The scheme is lowercased, host case and port are kept, and a trailing slash is dropped.
        assertEquals("https://Red.kg:8443/api", Api.normalize("HTTPS://Red.kg:8443/api/"));
        for (String bad : new String[]{null, "", "http://red.kg", "ftp://red.kg",
                "https://user@red.kg", "https://red.kg?x=1", "https://red.kg#top",
                "https://red.kg:0", "https://red.kg:70000", "https://red.kg/a/../b",
                "https://red.kg/a%20b", "https://"}) {
            // Each rejected address, null included, gives the empty string; the address is the
            // assertion message so a failure names it.
            assertEquals(bad, "", Api.normalize(bad));
        }
    }

    @Test
    public void statusesMapToTheirMessages() throws Exception {
        // A well-formed token the stub does not know, so profile calls fail as an ended session.
        Api session = new Api(SERVER, "x".repeat(43));
        fails(R.string.err_bad_credentials, true, () -> Api.signIn(SERVER, "aibek", "no"));
        fails(R.string.err_temp_password, true, () -> Api.signIn(SERVER, "nurila", "temp-123"));
        fails(R.string.err_session_ended, true, session::me);
        stub.fail(403, 1);
        fails(R.string.err_no_access, true, session::me);
        stub.fail(302, 1);
        // A redirect is an error of its own and not an auth failure, since redirects are never
        // followed.
        fails(R.string.err_redirect, false, session::me);
        stub.fail(404, 1);
        fails(R.string.err_no_api, false, session::packages);
        stub.fail(503, 1);
        Api.ApiException e = fails(R.string.err_server, false, session::me);
        // The server message includes the status code, here 503.
        assertEquals(app.getString(R.string.err_server, 503), e.text(app));
        fails(R.string.err_network, false, new Api("https://localhost:1", "")::me);
        // An http address is refused without sending, with the no-server message.
        fails(R.string.err_no_server, false, new Api("http://red.kg", "")::me);
        stub.fail(200, 1);
        fails(R.string.err_parse_profile, false, session::me);
    }

    /**
     * Checks the message resource and auth flag, and returns the exception for further checks.
     */
    private static Api.ApiException fails(int text, boolean auth, ThrowingRunnable call) {
        Api.ApiException e = assertThrows(Api.ApiException.class, call);
        assertEquals(text, e.textRes);
        assertEquals(auth, e.auth);
        return e;
    }

    @Test
    public void onlyWellFormedTokensCountAsASession() throws Exception {
        String token = Api.signIn(SERVER, "aibek", "parcel-2026");
        // 43 characters from the URL-safe Base64 alphabet.
        assertTrue(token.matches("[A-Za-z0-9_-]{43}"));
        assertTrue(Prefs.save(app, SERVER, "aibek", token.substring(1)));
        // Saving a 42-character token succeeds, but it does not count as a session.
        assertFalse(Prefs.hasSession(app));
        assertTrue(Prefs.save(app, SERVER, "aibek", token));
        assertTrue(Prefs.hasSession(app));
        KeyStoreStandIn.install(true); // the key is gone, as after a restore
        // Once the key store is replaced, the stored session can no longer be opened, so none is
        // reported.
        assertFalse(Prefs.hasSession(app));
    }

    @Test
    public void sessionCipherOpensOnlyWhatItSealedForThatServer() throws Exception {
        String sealed = SessionCipher.seal(SERVER, "secret");
        assertEquals("secret", SessionCipher.open(SERVER, sealed));
        // Two seals of the same text differ, yet each opens.
        assertNotEquals(sealed, SessionCipher.seal(SERVER, "secret"));
        // The server address is bound to the sealed value, so another address cannot open it.
        assertThrows(Exception.class, () -> SessionCipher.open("https://other.kg", sealed));
        byte[] bytes = Base64.decode(sealed, Base64.NO_WRAP);
        bytes[bytes.length - 1] ^= 1;
        String tampered = Base64.encodeToString(bytes, Base64.NO_WRAP);
        // Flipping one bit of the last byte makes opening fail.
        assertThrows(Exception.class, () -> SessionCipher.open(SERVER, tampered));
        String shortPayload = Base64.encodeToString(new byte[12], Base64.NO_WRAP);
        // A payload this short is refused.
        assertThrows(Exception.class, () -> SessionCipher.open(SERVER, shortPayload));
    }

    @Test
    public void pkgParsesDefensivelyAndGroupsStatuses() throws Exception {
        Pkg p = Pkg.from(new JSONObject("{\"trackNumber\":\" RH1 \",\"productName\":null,"
                + "\"weight\":\"NaN\",\"status\":\"SOMEWHERE\",\"customerNo\":\"RH-9\"}"));
        assertEquals("RH1", p.track);
        assertEquals("", p.product);
        assertEquals(0, p.weight, 0);
        assertEquals(0, p.group());
        assertEquals(0, p.stageIndex());
        assertEquals(-1, Pkg.stageOf(p.status));
        assertEquals("—", p.shortStatus(app));
        // Matching covers the customer number, without regard to case.
        assertTrue(p.matches("rh-9"));
        assertFalse(p.matches("rh2"));
        p.status = "READY_FOR_PICKUP";
        assertEquals(1, p.group());
        assertEquals(3, p.stageIndex());
        p.status = "DELIVERED";
        assertEquals(2, p.group());
        assertEquals("01.12.2026", Pkg.formatDate("2026-12-01T10:00:00"));
        assertEquals("2026", Pkg.formatDate("2026"));
        assertEquals("3", Pkg.num(3.0));
        // Whole numbers lose their .0, and other values print as they are.
        assertEquals("1.5", Pkg.num(1.5));
        Pkg same = Pkg.from(new JSONObject("{\"trackNumber\":\"RH1\",\"status\":\"ON_BORDER\"}"));
        Pkg untracked = Pkg.from(new JSONObject("{\"productName\":\"Лампа\",\"status\":\"X\"}"));
        // Keys are the track number, or the product name when there is none; the two RH1 entries
        // join their statuses with a comma in list order, p first, giving DELIVERED,ON_BORDER.
        assertEquals(Map.of("RH1", "DELIVERED,ON_BORDER", "Лампа", "X"),
                Pkg.statusMap(List.of(p, same, untracked)));
    }

    @Test
    public void checkKeepsQuietHoursAndComparesWholeStatuses() throws Exception {
        storeSession();
        hour(23);
        check();
        assertNull(notification(2001));
        assertEquals("RedHouse: " + app.getString(R.string.announce_urgent),
                notification(2002).extras.getString(Notification.EXTRA_TITLE));
        assertNull(Prefs.snapshot(app)); // no status check at night
        hour(12);
        List<Pkg> before = new Api(SERVER, Prefs.token(app)).packages();
        before.get(0).status = "ON_BORDER";
        // A snapshot entry holding two statuses is compared as one whole string with the current
        // value.
        before.get(2).status = "CROSSED_BORDER,ON_BORDER";
        before.get(3).status = "CROSSED_BORDER";
        Prefs.saveSnapshot(app, before);
        check();
        assertEquals(app.getString(R.string.notif_ready_many, 1, 2),
                notification(1001).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification(2001) != null); // daytime: the ordinary one too
    }

    @Test
    public void notificationsNeedThePermissionAndHiddenPostsStaySilent() throws Exception {
        storeSession();
        hour(12);
        Prefs.hideAnnounce(app, 1);
        Prefs.markAnnounceNotified(app, 2);
        check();
        // Announcement 1 is hidden and 2 is already notified, and the first status run only seeds
        // the snapshot, so this run posts nothing.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().isEmpty());
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        Notifier.signInRequired(app);
        // Without the permission the sign-in notice is not posted.
        assertNull(notification(1002));
    }

    @Test
    public void announcementSetsStayBounded() {
        for (int id = 1; id <= 100; id++) Prefs.hideAnnounce(app, id);
        assertTrue(Prefs.announceHidden(app, 100));
        Prefs.hideAnnounce(app, 101);
        // After a 101st id is hidden, neither the oldest id nor the new one reads as hidden.
        assertFalse(Prefs.announceHidden(app, 1));
        assertFalse(Prefs.announceHidden(app, 101));
        for (int id = 1; id <= 201; id++) Prefs.markAnnounceNotified(app, id);
        assertFalse(Prefs.announceNotified(app, 101));
        assertTrue(Prefs.announceNotified(app, 102));
        // The notified set keeps the newest 100 of 201 marks: 201 - 100 = 101 is dropped, and 102
        // through 201 remain.
        assertTrue(Prefs.announceNotified(app, 201));
    }

    @Test
    public void languageFollowsTheSavedThenTheSystemLocale() {
        assertEquals("ru", Lang.current(app)); // the host's English is not offered
        // With no saved choice the context is returned unchanged.
        assertEquals(app, Lang.wrap(app));
        Prefs.setLang(app, "ug");
        assertEquals("ug", Lang.current(app));
        assertEquals("ئۇيغۇرچە", Lang.currentName(app));
        assertEquals(View.LAYOUT_DIRECTION_RTL,
                Lang.wrap(app).getResources().getConfiguration().getLayoutDirection());
    }
}
