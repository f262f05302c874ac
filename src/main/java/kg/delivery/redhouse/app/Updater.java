/*
 * Self-update: asks the configured server (GET /api/mobile/version, {"versionCode": N}) for its
 * newest build and, when N is above BuildConfig.VERSION_CODE, streams /api/mobile/apk into a
 * PackageInstaller session whose status goes to UpdateReceiver. Like Api it speaks HTTPS only and
 * never follows a redirect; like the other background calls it swallows every failure. confirm
 * shows the installer's confirmation at once while a screen is in front, else as a notification.
 */
package kg.delivery.redhouse.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Checks for, downloads and installs a newer build of the app. */
final class Updater {
    private static final String CHANNEL = "update";

    /** True while LoginActivity or PackagesActivity is resumed. */
    static volatile boolean foreground;

    private Updater() {
    }

    /** Runs a non-silent check off the main thread. */
    static void checkAsync(Activity activity) {
        Context app = activity.getApplicationContext();
        new Thread(() -> run(app, false), "redhouse-update").start();
    }

    /** One check and, when the server has a newer build, its install; never throws. */
    static synchronized void run(Context ctx, boolean silent) {
        String server = Api.normalize(Prefs.server(ctx));
        if (server.isEmpty()) return;
        try {
            HttpURLConnection conn = open(server + "/api/mobile/version");
            int newest;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                newest = new JSONObject(body.toString(StandardCharsets.UTF_8.name()))
                        .getInt("versionCode");
            } finally {
                conn.disconnect();
            }
            if (newest <= BuildConfig.VERSION_CODE) return;

            PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // A background update asks to install without a prompt where the system allows it.
            if (silent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            int id = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(id)) {
                conn = open(server + "/api/mobile/apk");
                try (InputStream in = conn.getInputStream();
                     OutputStream out = session.openWrite("base.apk", 0, -1)) {
                    in.transferTo(out);
                    session.fsync(out);
                } finally {
                    conn.disconnect();
                }
                Intent status = new Intent(ctx, UpdateReceiver.class);
                PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, status,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                session.commit(pi.getIntentSender());
            }
        } catch (Exception ignored) {
            // No update this time; the next screen or background check tries again.
        }
    }

    /** Opens a GET that must answer 200, with Api's timeouts and no redirects. */
    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + status);
        }
        return conn;
    }

    /** Shows the installer's confirmation: at once in front, else as a notification. */
    static void confirm(Context context, Intent confirmation) {
        confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (foreground) {
            context.startActivity(confirmation);
            return;
        }
        Context ctx = Lang.wrap(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, ctx.getString(R.string.update_channel),
                            NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent pi = PendingIntent.getActivity(ctx, 2, confirmation,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_box)
                .setColor(ContextCompat.getColor(ctx, R.color.brand))
                .setContentTitle(ctx.getString(R.string.update_title))
                .setContentText(ctx.getString(R.string.update_text))
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            // 1003 sits beside the status (1001) and sign-in (1002) notifications.
            NotificationManagerCompat.from(ctx).notify(1003, b.build());
        } catch (SecurityException ignored) {}
    }
}
