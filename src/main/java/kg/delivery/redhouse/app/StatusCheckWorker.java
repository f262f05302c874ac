/*
 * Runs as a periodic WorkManager job: schedule() registers it once under a unique name. Each
 * doWork() checks announcements, then in daytime fetches parcels, compares their statuses with the
 * snapshot in Prefs and notifies about new ones, and finally runs a silent update check. State
 * carried between runs lives only in Prefs: the snapshot, the notified and hidden announcement ids
 * and the sign-in flag.
 */
package kg.delivery.redhouse.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Hourly background work: status-changed parcel notifications between
 * 08:00 and 21:59, plus dispatcher announcements. Announcements ping
 * around the clock, but only urgent ones during quiet hours.
 */
public class StatusCheckWorker extends Worker {
    private static final String WORK_NAME = "status-check-hourly";
    private static final String OLD_WORK_NAME = "status-check";

    public StatusCheckWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Cancels the old unique work and enqueues the hourly job. */
    static void schedule(Context context) {
        Constraints net = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        // Random initial delay of up to 59 minutes.
        long initialDelayMinutes = new Random().nextInt(60);
        // One-hour period with a 40-minute flex, so each run may start anywhere in the last 40
        // minutes of its hour.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                StatusCheckWorker.class, 1, TimeUnit.HOURS,
                40, TimeUnit.MINUTES)
                .setConstraints(net)
                .setInitialDelay(initialDelayMinutes, TimeUnit.MINUTES)
                .build();
        WorkManager wm = WorkManager.getInstance(context);
        wm.cancelUniqueWork(OLD_WORK_NAME);
        // KEEP leaves an existing schedule untouched, so calling schedule again neither resets the
        // period nor draws a new delay.
        wm.enqueueUniquePeriodicWork(WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP, request);
    }

    static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        try {
            return checkStatuses(context);
        } finally {
            // In finally, so the update check also runs when checkStatuses throws or returns
            // early.
            Updater.run(context, true); // silent update check
        }
    }

    /** Pings for announcements not notified or hidden before. */
    private static void checkAnnouncements(Context context, boolean quietHours) {
        try {
            Api api = new Api(Prefs.server(context), Prefs.token(context));
            List<Announce> posts = api.announcements();
            // oldest first, so several new posts ping in order
            for (int i = posts.size() - 1; i >= 0; i--) {
                Announce a = posts.get(i);
                if (Prefs.announceNotified(context, a.id)) continue;
                if (Prefs.announceHidden(context, a.id)) continue; // hidden by the user in-app
                if (quietHours && !a.urgent) continue;
                Notifier.announcement(context, a);
                // Marked only after posting, so a throw from Notifier leaves the id to be tried
                // again on the next run.
                Prefs.markAnnounceNotified(context, a.id);
            }
        } catch (Exception ignore) {
            // silent: never disturb the user over a background check
        }
    }

    /** Status-change pings; runs only inside the 08:00–21:59 window. */
    private ListenableWorker.Result checkStatuses(Context context) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 22 through 7 are quiet; at 21:59 the hour is 21, so that run still reports status
        // changes.
        boolean quietHours = hour < 8 || hour >= 22;
        // Announcements are checked on every run with a session, before the quiet-hours exit.
        if (Prefs.hasSession(context)) checkAnnouncements(context, quietHours);
        if (quietHours) return ListenableWorker.Result.success();
        if (!Prefs.hasSession(context)) return ListenableWorker.Result.success();
        try {
            String reservedToken = Prefs.token(context);
            Api api = new Api(Prefs.server(context), reservedToken);
            List<Pkg> now = api.packages();
            // If the stored token changed during the request, for instance after a logout or a new
            // sign-in, the result is dropped without touching the snapshot.
            if (!reservedToken.equals(Prefs.token(context))) return ListenableWorker.Result.success();
            Map<String, String> before = Prefs.snapshot(context);
            // Saved before notifying, so the same change is not reported twice even if posting
            // fails.
            Prefs.saveSnapshot(context, now);

            // null = first run: seed the snapshot only, never notify.
            if (before == null) return ListenableWorker.Result.success();

            List<Pkg> changed = new ArrayList<>();
            for (Pkg p : now) {
                String key = p.key();
                // Wrapping both sides in commas matches whole entries only: with was
                // "CROSSED_BORDER,ON_BORDER", status ON_BORDER finds ",ON_BORDER," and is skipped;
                // a key absent from the snapshot gives null and is always reported.
                String was = before.get(key);
                // Notify only when this status was not among the statuses
                // stored for the key in the last snapshot.
                if (was != null && ("," + was + ",").contains("," + p.status + ",")) continue;
                boolean dup = false;
                // Keeps one entry per key and status, so duplicate rows of one parcel yield one
                // notification entry.
                for (Pkg c : changed) if (c.key().equals(key) && c.status.equals(p.status)) dup = true;
                if (!dup) changed.add(p);
            }
            if (!changed.isEmpty()) Notifier.statusChanged(context, changed);
            return ListenableWorker.Result.success();
        } catch (Api.ApiException e) {
            if (e.auth) {
                // The flag allows one sign-in notification until it is reset; returning success
                // stops WorkManager from retrying a request that needs the user.
                if (!Prefs.signInNotified(context)) {
                    Prefs.setSignInNotified(context, true);
                    Notifier.signInRequired(context);
                }
                return ListenableWorker.Result.success();
            }
            // Non-auth API errors and any other failure ask WorkManager to retry.
            return ListenableWorker.Result.retry();
        } catch (Exception e) {
            return ListenableWorker.Result.retry();
        }
    }
}
