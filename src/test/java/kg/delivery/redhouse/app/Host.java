/*
 * Base class for every Robolectric test here. Before each test it starts a new StubServer from the
 * file named by the stub.data property, reports the running build as the newest one, installs
 * KeyStoreStandIn, runs the androidx-startup provider, grants the notification permission and
 * clears Updater.foreground. The helpers drive the app as a user would: launch, submit and poll
 * lead to signIn, whose next started intent goes to open, while storeSession, hour and check drive
 * the background worker.
 */
package kg.delivery.redhouse.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.KeyStoreStandIn;
import server.StubServer;

/** The host's part for every test: the stub server, the key store, the manifest's provider. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    static final String SERVER = BuildConfig.SERVER_URL;
    /**
     * Captured when the test instance is built, before any call to hour, so restoreZone can put
     * back the zone the run began with.
     */
    private final TimeZone zone = TimeZone.getDefault();
    StubServer stub;
    Application app;

    @Before
    public void host() throws Exception {
        stub = StubServer.start(System.getProperty("stub.data"));
        // Equal to the build's own code, so every Updater.run returns before creating a
        // PackageInstaller session unless a test raises the version.
        stub.version(BuildConfig.VERSION_CODE);
        KeyStoreStandIn.install(true);
        app = RuntimeEnvironment.getApplication();
        // The provider is set up by hand under the androidx-startup authority, so the initializers
        // it lists have run before a test uses them.
        Robolectric.setupContentProvider(InitializationProvider.class,
                app.getPackageName() + ".androidx-startup");
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The flag is static and outlives a test; a screen left resumed by an earlier test would
        // otherwise make Updater.confirm start an activity instead of posting its notification.
        Updater.foreground = false;
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    static void poll(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep make the ten seconds; each round first idles the
        // main looper so results posted from background threads are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more, so a condition that turned true during the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    ActivityController<LoginActivity> launch() {
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, start).setup();
    }

    /** Types the credentials on the sign-in form and presses the button. */
    static void submit(Activity login, String user, String password) {
        ((TextView) login.findViewById(R.id.login)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
    }

    /** Signs in through the form and opens the list screen it starts, loaded. */
    ActivityController<PackagesActivity> signIn(String user, String password) throws Exception {
        LoginActivity login = launch().get();
        submit(login, user, password);
        // A finishing form means the sign-in worked and the list screen was started; that intent
        // is then opened as its own controller.
        poll(login::isFinishing);
        return open(shadowOf(login).getNextStartedActivity());
    }

    static ActivityController<PackagesActivity> open(Intent intent) throws Exception {
        ActivityController<PackagesActivity> list =
                Robolectric.buildActivity(PackagesActivity.class, intent).setup();
        SwipeRefreshLayout swipe = list.get().findViewById(R.id.swipe);
        // The refresh indicator stops when the load ends, in success or in error, so callers get a
        // settled screen.
        poll(() -> !swipe.isRefreshing());
        return list;
    }

    static RecyclerView.Adapter<?> rows(Activity list) {
        return ((RecyclerView) list.findViewById(R.id.list)).getAdapter();
    }

    /** Sets the default time zone so that the local hour is h. */
    static void hour(int h) {
        int utc = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // Gives an offset in -12..11. For h = 23 at 10 UTC: floorMod(23 - 10 + 12, 24) - 12 = -11,
        // and 10 - 11 is hour 23 of the day before.
        int offset = Math.floorMod(h - utc + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
    }

    /** Runs the background check as WorkManager would. */
    ListenableWorker.Result check() {
        // Empty input, no tags, attempt 0 and a direct executor; doWork runs on the test thread
        // and returns its Result at once.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        return new StatusCheckWorker(app, params).doWork();
    }

    Notification notification(int id) {
        // Null when nothing with that id is posted, which tests assert for notifications that must
        // not appear.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** A session stored as a sign-in leaves it, for the background check. */
    void storeSession() throws Exception {
        // Signs in through Api against the stub and saves the token as the form does, giving
        // StatusCheckWorker a session without opening any screen.
        Prefs.save(app, SERVER, "aibek", Api.signIn(SERVER, "aibek", "parcel-2026"));
    }
}
