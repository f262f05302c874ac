/*
 * End-to-end tests that start the app through its launcher intent or a screen intent and act on
 * real views: typing, clicks, toolbar menu items, chips and dialogs. Each test checks what a user
 * would see, such as texts, row counts, toasts, started intents and notifications, along with what
 * the stub recorded in its events and what Prefs stored. Work off the main thread is awaited with
 * poll, and the main looper is idled by hand where a delay such as the search pause has to pass.
 */
package kg.delivery.redhouse.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.os.LocaleListCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.ChipGroup;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.KeyStoreStandIn;
import server.StubServer;

/** One test for each of the app's jobs, started as a user starts the app. */
public class JobsTest extends Host {
    @After
    public void restore() {
        // The language test changes the app-wide locale; an empty list returns later tests to the
        // system default.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
    }

    @Test
    public void signInChecksTheFormThenStoresASealedSession() throws Exception {
        LoginActivity login = launch().get();
        TextView error = login.findViewById(R.id.error);
        // Asserted right after the click, so the empty-field check runs on the main thread before
        // any request is made.
        submit(login, "aibek", "");
        assertEquals(app.getString(R.string.err_login_empty), error.getText().toString());
        ((TextView) login.findViewById(R.id.server)).setText("http://localhost:8443");
        submit(login, "aibek", "parcel-2026");
        // The http address is refused before sending, and the server field is shown so the user
        // can correct it.
        assertEquals(app.getString(R.string.err_server_https), error.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.server_layout).getVisibility());
        ((TextView) login.findViewById(R.id.server)).setText(SERVER);
        submit(login, "aibek", "wrong");
        String bad = app.getString(R.string.err_bad_credentials);
        // A wrong password needs a round trip to the stub, so its message is awaited rather than
        // read at once.
        poll(() -> bad.equals(error.getText().toString()));
        submit(login, "aibek", "parcel-2026");
        // The keyboard's done key, pressed while that attempt runs, starts no second one.
        ((TextView) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        poll(login::isFinishing);
        assertEquals(PackagesActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The private executor is reached by reflection; waiting for an empty task on it and then
        // idling the main looper gives a second attempt started by the done key time to start
        // another activity, and the null below shows none did.
        Field io = LoginActivity.class.getDeclaredField("io");
        io.setAccessible(true);
        ((ExecutorService) io.get(login)).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        String token = Prefs.token(app);
        // The same 43-character shape that RulesTest requires of a session token.
        assertEquals(43, token.length());
        // The stored session entry must not contain the token as plain text; Prefs keeps it
        // sealed.
        assertFalse(app.getSharedPreferences("redhouse", 0).getString("session", "")
                .contains(token));
    }

    @Test
    public void storedSessionSkipsTheFormUnlessLoggedOut() throws Exception {
        signIn("aibek", "parcel-2026");
        LoginActivity again = launch().get();
        // With a stored session the launcher start finishes at once and goes straight to the list.
        assertTrue(again.isFinishing());
        assertEquals(PackagesActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        Intent out = new Intent(app, LoginActivity.class).putExtra("logout", true);
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, out).setup().get();
        // The logout extra keeps the form open even though a session was stored, with the last
        // user name filled in.
        assertFalse(form.isFinishing());
        assertEquals("aibek", ((TextView) form.findViewById(R.id.login)).getText().toString());
    }

    @Test
    public void listLoadsAllThenShowsErrorsAndSignsOutOnAuth() throws Exception {
        ActivityController<PackagesActivity> first = signIn("aibek", "parcel-2026");
        PackagesActivity list = first.get();
        MaterialToolbar toolbar = list.findViewById(R.id.toolbar);
        // User name, in-transit count 3 and ready count 1, joined by a dot with two spaces on each
        // side.
        assertEquals("aibek  ·  " + app.getString(R.string.subtitle_transit, 3) + "  ·  "
                + app.getString(R.string.subtitle_ready, 1), toolbar.getSubtitle().toString());
        assertEquals(5, rows(list).getItemCount());
        assertEquals(View.GONE, list.findViewById(R.id.banner).getVisibility());
        // A server error on a fresh screen: toast, and the error with the retry hint.
        stub.fail(500, 2); // the update check and the profile
        PackagesActivity failed = open(new Intent(app, PackagesActivity.class)).get();
        String error = app.getString(R.string.err_server, 500);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // The empty-state text carries the same message as the toast, a blank line, then the
        // pull-to-retry hint.
        assertEquals(error + "\n\n" + app.getString(R.string.pull_to_retry),
                ((TextView) failed.findViewById(R.id.empty)).getText().toString());
        // An auth error on a reload signs out.
        stub.fail(401, 2);
        // Pausing and resuming triggers a reload; its 401 finishes the list, shows the re-login
        // toast, opens the form with logout set and clears the stored session.
        first.pause().resume();
        poll(list::isFinishing);
        assertEquals(app.getString(R.string.relogin_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(list).getNextStartedActivity().getBooleanExtra("logout", false));
        assertFalse(Prefs.hasSession(app));
    }

    @Test
    public void chipsFilterByStatusGroupWithCounts() throws Exception {
        PackagesActivity list = signIn("aibek", "parcel-2026").get();
        ChipGroup chips = list.findViewById(R.id.chips);
        TextView ready = chips.findViewWithTag(2);
        // A chip's label ends with its count after two spaces.
        assertEquals(app.getString(R.string.filter_ready) + "  1", ready.getText().toString());
        ready.performClick();
        assertEquals(1, rows(list).getItemCount());
        chips.findViewWithTag(1).performClick();
        assertEquals(3, rows(list).getItemCount());
        chips.findViewWithTag(3).performClick();
        // Tags 1, 2 and 3 give 3, 1 and 1 rows, which add up to the five rows of the unfiltered
        // list.
        assertEquals(1, rows(list).getItemCount());
    }

    @Test
    public void searchFiltersAndLogsSettledQueriesOnce() throws Exception {
        ActivityController<PackagesActivity> screen = signIn("aibek", "parcel-2026");
        PackagesActivity list = screen.get();
        TextView search = list.findViewById(R.id.search);
        search.setText("rh-204");
        // Every row of this account matches this query, so the list keeps all five.
        assertEquals(5, rows(list).getItemCount());
        search.setText(" кросс ");
        // Surrounding spaces are dropped before matching, and only one row matches the word.
        assertEquals(1, rows(list).getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        search.setText("КРОСС");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        search.setText("ку");
        search.setText("курт");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        search.setText("куртка");
        // The trace shows a 1500 ms pause: "кросс" settles and is logged; "КРОСС" settles but
        // matches it without regard to case and is not logged again; "ку" is replaced at once;
        // "курт" waits 1499 ms, one short, and is replaced by "куртка", which settles. Only two
        // queries reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Logs are sent off the main thread, so the test waits for the stub to record both.
        poll(() -> events("search").size() == 2);
        assertEquals(List.of("кросс", "куртка"), events("search"));
        // Closing the screen before the pause ends drops that query's log.
        search.setText("лампа");
        screen.pause().stop().destroy();
        // Idling past the pause after destroy lets any callback still queued run against the
        // closed screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** The queries of the events of this type that the server received, in order. */
    private List<String> events(String type) {
        List<String> out = new ArrayList<>();
        // The stub's list is locked while it is read, so the copy stays consistent with entries
        // added from the server's side; optString gives an empty string for a missing field.
        synchronized (stub.events) {
            for (JSONObject e : stub.events) {
                if (e.optString("type").equals(type)) out.add(e.optString("query"));
            }
        }
        return out;
    }

    @Test
    public void rowOpensDetailsAndCopiesTheTrack() throws Exception {
        PackagesActivity list = signIn("aibek", "parcel-2026").get();
        ((RecyclerView) list.findViewById(R.id.list)).getChildAt(0).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        View root = sheet.getWindow().getDecorView();
        assertNotNull(find(root, app.getString(R.string.field_customer)));
        // The detail dialog shows dates as day.month.year, as Pkg.formatDate does.
        assertNotNull(find(root, "01.12.2026"));
        find(root, app.getString(R.string.copy_track)).performClick();
        ClipboardManager clip = app.getSystemService(ClipboardManager.class);
        // The copy button puts the first row's track number on the clipboard and confirms with a
        // toast.
        assertEquals("RH1000001", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first search for a TextView whose whole text equals the string; returns the first in
     * child order, or null.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void announcementCardsCloseForGood() throws Exception {
        PackagesActivity list = signIn("aibek", "parcel-2026").get();
        LinearLayout box = list.findViewById(R.id.announce_box);
        assertEquals(2, box.getChildCount());
        ((ViewGroup) box.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, box.getChildCount());
        // Closing a card also marks its announcement as notified, so the background check stays
        // silent about it.
        assertTrue(Prefs.announceNotified(app, 1));
        PackagesActivity later = open(new Intent(app, PackagesActivity.class)).get();
        // Announcements load after the screen, so the test waits until the closed one stays gone
        // and the other remains.
        poll(() -> ((LinearLayout) later.findViewById(R.id.announce_box)).getChildCount() == 1);
        View card = ((LinearLayout) later.findViewById(R.id.announce_box)).getChildAt(0);
        assertTrue(((TextView) ((ViewGroup) card).getChildAt(0)).getText().toString()
                .contains("31 декабря"));
    }

    @Test
    public void linksOpenTheSiteThePasswordPageAndSupport() throws Exception {
        PackagesActivity list = signIn("timur", "change-me-2026").get();
        // This account's profile asks for a password change, so the banner shows and links to the
        // change-password page.
        assertEquals(View.VISIBLE, list.findViewById(R.id.banner).getVisibility());
        list.findViewById(R.id.banner_btn).performClick();
        assertEquals(SERVER + "/change-password",
                shadowOf(list).getNextStartedActivity().getDataString());
        menu(list, 0);
        // The site link carries the current language as its lang parameter.
        assertEquals(SERVER + "/pkgs?lang=ru",
                shadowOf(list).getNextStartedActivity().getDataString());
        menu(list, 2);
        assertEquals("https://wa.me/996555123456",
                shadowOf(list).getNextStartedActivity().getDataString());
    }

    /**
     * Triggers a toolbar item by its position as a tap would; the tests use 0 for the site, 2 for
     * support and 3 for logout.
     */
    static void menu(Activity list, int item) {
        MenuBuilder menu = (MenuBuilder) ((MaterialToolbar) list.findViewById(R.id.toolbar))
                .getMenu();
        menu.performItemAction(menu.getItem(item), 0);
    }

    @Test
    public void languagePickerAppliesTheChoiceAppWide() throws Exception {
        LoginActivity login = launch().get();
        login.findViewById(R.id.lang).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // List position 1 of the picker is Kyrgyz.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals("ky", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals("ky", Prefs.lang(app));
        assertEquals("ky", Lang.current(app));
        // Lang.wrap gives a context whose first locale is the choice, for code outside an activity
        // such as notifications.
        assertEquals("ky", Lang.wrap(app).getResources().getConfiguration().getLocales().get(0)
                .getLanguage());
    }

    @Test
    public void logoutCancelsTheCheckRevokesAndShowsTheForm() throws Exception {
        PackagesActivity list = signIn("aibek", "parcel-2026").get();
        String token = Prefs.token(app);
        WorkManager work = WorkManager.getInstance(app);
        // Signing in enqueues the hourly unique work.
        assertEquals(WorkInfo.State.ENQUEUED, state(work));
        menu(list, 3);
        assertTrue(list.isFinishing());
        assertTrue(shadowOf(list).getNextStartedActivity().getBooleanExtra("logout", false));
        assertFalse(Prefs.hasSession(app));
        // Cancelling the work and revoking the token finish after the screen closes, so both are
        // awaited.
        poll(() -> state(work) == WorkInfo.State.CANCELLED);
        poll(() -> {
            try {
                new Api(SERVER, token).me();
                return false;
            } catch (Api.ApiException e) {
                // The old token must end in an auth error from the server, not just vanish from
                // Prefs.
                return e.auth;
            }
        });
    }

    private static WorkInfo.State state(WorkManager work) {
        try {
            // Reads the first entry of the unique work; any failure becomes an AssertionError, so
            // it can be used inside poll lambdas.
            return work.getWorkInfosForUniqueWork("status-check-hourly").get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void appOpenIsLoggedAtMostEveryFifteenMinutes() throws Exception {
        signIn("aibek", "parcel-2026");
        poll(() -> events("open").size() == 1);
        long logged = Prefs.lastOpenLogged(app);
        open(new Intent(app, PackagesActivity.class));
        // A second screen within the window leaves the stored time unchanged and logs nothing.
        assertEquals(logged, Prefs.lastOpenLogged(app));
        // The window is 15 × 60,000 = 900,000 ms; moving the stamp back 900,001 ms puts it just
        // past the limit, so the next screen logs again.
        Prefs.setLastOpenLogged(app, logged - 15 * 60_000 - 1);
        open(new Intent(app, PackagesActivity.class));
        poll(() -> events("open").size() == 2);
    }

    @Test
    public void backgroundCheckNotifiesChangesAnnouncementsAndSignIn() throws Exception {
        hour(12);
        storeSession();
        assertEquals(ListenableWorker.Result.success(), check());
        assertNull(notification(1001)); // the first run only seeds the snapshot
        // One notification per unread announcement is posted in the same run.
        assertNotNull(notification(2001));
        assertNotNull(notification(2002));
        List<Pkg> before = new Api(SERVER, Prefs.token(app)).packages();
        before.get(3).status = "CROSSED_BORDER";
        // Only index 3 differs from what the server now reports, so the next check reports that
        // one parcel as ready.
        Prefs.saveSnapshot(app, before);
        check();
        assertEquals(Pkg.stageName(app, "READY_FOR_PICKUP") + ": RH1000004",
                notification(1001).extras.getString(Notification.EXTRA_TITLE));
        stub.fail(401, 3); // announcements, packages, the update check
        assertEquals(ListenableWorker.Result.success(), check());
        // An auth failure still ends in success and asks the user to sign in again.
        assertNotNull(notification(1002));
        app.getSystemService(NotificationManager.class).cancel(1002);
        stub.fail(401, 3);
        check();
        // After the first sign-in notification is dismissed, a repeated auth failure does not post
        // it again.
        assertNull(notification(1002));
        stub.fail(500, 3);
        // A server error asks WorkManager to retry, unlike the auth case.
        assertEquals(ListenableWorker.Result.retry(), check());
        // Two parcels without a track number, keyed by product, reach the same status at once.
        Path file = Files.createTempFile("data", ".json");
        JSONObject data = new JSONObject(
                Files.readString(Path.of(System.getProperty("stub.data"))));
        JSONArray parcels = data.getJSONArray("accounts").getJSONObject(0).getJSONArray("packages");
        for (int i = 0; i < 2; i++) parcels.getJSONObject(i).put("trackNumber", "")
                .put("status", "READY_FOR_PICKUP");
        Files.writeString(file, data.toString());
        // A new stub is started on the edited data, so a fresh session is stored for it below.
        stub = StubServer.start(file.toString());
        // As in Host, so the check's update step finds nothing newer.
        stub.version(BuildConfig.VERSION_CODE);
        storeSession();
        before = new Api(SERVER, Prefs.token(app)).packages();
        for (int i = 0; i < 2; i++) before.get(i).status = "ON_BORDER";
        Prefs.saveSnapshot(app, before);
        check();
        // Both parcels are reported in one summary rather than one notification each.
        assertEquals(app.getString(R.string.notif_ready_many, 2, 2),
                notification(1001).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void selfUpdateInstallsANewerBuildAndAsksToConfirm() throws Exception {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        Updater.run(app, true);
        // With the version equal to the build's own, no install session is created.
        assertTrue(installer.getAllSessions().isEmpty());
        stub.version(BuildConfig.VERSION_CODE + 1);
        ActivityController<LoginActivity> login = launch();
        // Launching the form starts a non-silent check, which leaves a session once the download
        // is written.
        poll(() -> !installer.getAllSessions().isEmpty());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent status = new Intent(app, UpdateReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        // Drains activities started earlier, so the next one read is the confirmation.
        while (shadowOf(app).getNextStartedActivity() != null) { /* drain */ }
        app.sendBroadcast(status);
        shadowOf(Looper.getMainLooper()).idle();
        // The form is resumed, so the confirmation opens at once.
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        login.pause();
        app.sendBroadcast(status);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the form is paused the same status becomes notification 1003.
        assertEquals(app.getString(R.string.update_title),
                notification(1003).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void channelsExistAndNotificationsAreAskedForOnce() throws Exception {
        PackagesActivity list = signIn("aibek", "parcel-2026").get();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("status"));
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        PackagesActivity again = open(new Intent(app, PackagesActivity.class)).get();
        // A later screen does not ask again.
        assertNull(shadowOf(again).getLastRequestedPermission());
    }
}
