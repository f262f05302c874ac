package kg.delivery.redhouse.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Status-change notifications.
 */
final class Notifier {

    /**
     * Channel id for status and sign-in notifications; ensureChannel creates it, and both
     * statusChanged and signInRequired post to it.
     */
    private static final String CHANNEL = "status";
    private static final String CHANNEL_NEWS = "announcements";
    /**
     * Each batch is posted under this one fixed id, so a new batch replaces the previous status
     * notification instead of adding another.
     */
    private static final int ID = 1001;

    private Notifier() {}

    /** Idempotent for a channel which already exists. */
    static void ensureChannel(Context ctx) {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        Context wrapped = Lang.wrap(ctx);
        String name = wrapped.getString(R.string.notif_channel);
        String desc = wrapped.getString(R.string.notif_channel_desc);
        NotificationChannel ch = new NotificationChannel(CHANNEL, name,
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(desc);
        // The system service is looked up on the unwrapped context; only the displayed strings
        // come from the wrapped one.
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(ch);
    }

    /** Post a summary notification for a batch of changed parcels. */
    static void statusChanged(Context ctx, List<Pkg> changed) {
        // Reassigned so that every string and colour below resolves through the wrapped context,
        // including those used by ensureChannel.
        ctx = Lang.wrap(ctx);
        // On API 33+ notifying requires the runtime permission; if it has not been granted, skip
        // silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // On API 26+ a notification posted to a channel that does not exist is not shown, so the
        // channel is created before every post.
        ensureChannel(ctx);

        Intent open = new Intent(ctx, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 keeps this PendingIntent apart from the one built with request code 1 in
        // signInRequired and announcement, which share a single PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_box)
                .setColor(ContextCompat.getColor(ctx, R.color.brand))
                .setAutoCancel(true)
                .setContentIntent(pi);

        // The ready count is used only in the multi-parcel title and decides between the two
        // summary strings.
        int ready = 0;
        for (Pkg p : changed) if ("READY_FOR_PICKUP".equals(p.status)) ready++;

        // The caller must pass a non-empty list: an empty list takes the else branch, and
        // changed.get(0) there throws IndexOutOfBoundsException.
        if (changed.size() == 1) {
            Pkg p = changed.get(0);
            // An empty track number falls back to a generic parcel label, and an empty product
            // falls back to a prompt to open the app.
            b.setContentTitle(Pkg.stageName(ctx, p.status) + ": "
                    + (p.track.isEmpty() ? ctx.getString(R.string.notif_parcel) : p.track));
            b.setContentText(p.product.isEmpty() ? ctx.getString(R.string.notif_open_app) : p.product);
        } else {
            b.setContentTitle(ready > 0
                    ? ctx.getString(R.string.notif_ready_many, ready, changed.size())
                    : ctx.getString(R.string.notif_changed_many, changed.size()));
            NotificationCompat.InboxStyle is = new NotificationCompat.InboxStyle();
            // The inbox style shows at most six lines. With 9 parcels, lines are added for indexes
            // 0 to 5, and the summary text reports the remaining 9 - 6 = 3.
            for (int i = 0; i < Math.min(6, changed.size()); i++) {
                Pkg p = changed.get(i);
                is.addLine(p.track + " — " + Pkg.stageName(ctx, p.status));
            }
            if (changed.size() > 6)
                is.setSummaryText(ctx.getString(R.string.notif_more, changed.size() - 6));
            b.setStyle(is);
            // The collapsed view shows only the first parcel, while the expanded inbox lists up to
            // six.
            b.setContentText(changed.get(0).track + " — " + Pkg.stageName(ctx, changed.get(0).status));
        }

        // If the permission is revoked between the check and notify, the SecurityException is
        // swallowed and nothing is posted.
        try {
            NotificationManagerCompat.from(ctx).notify(ID, b.build());
        } catch (SecurityException ignored) {
            // Permission not granted — already accounted for above; this is just belt-and-braces.
        }
    }

    /** Ask the user to sign in again. */
    static void signInRequired(Context ctx) {
        ctx = Lang.wrap(ctx);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ensureChannel(ctx);
        Intent open = new Intent(ctx, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, 1, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_box)
                .setColor(ContextCompat.getColor(ctx, R.color.brand))
                .setContentTitle(ctx.getString(R.string.notif_signin_title))
                .setContentText(ctx.getString(R.string.notif_signin_text))
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            // Id 1002 differs from the status id 1001, so a sign-in prompt and a status summary
            // can be shown together without replacing each other.
            NotificationManagerCompat.from(ctx).notify(1002, b.build());
        } catch (SecurityException ignored) {}
    }

    /** Show an announcement on its own high-importance channel. */
    static void announcement(Context ctx, Announce a) {
        // The unwrapped context is kept so the NotificationManager is fetched from the original
        // context, as in ensureChannel.
        Context base = ctx;
        ctx = Lang.wrap(ctx);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The high-importance channel is recreated on every call. The system applies the
        // importance only when the channel is first created and keeps any later changes the user
        // makes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_NEWS,
                    ctx.getString(R.string.announce_channel),
                    NotificationManager.IMPORTANCE_HIGH);
            base.getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        Intent open = new Intent(ctx, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, 1, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String title = "RedHouse: " + ctx.getString(a.urgent
                ? R.string.announce_urgent : R.string.announce_title);
        // setPriority affects only devices below API 26; from API 26 the channel's importance
        // decides how the notification appears.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_NEWS)
                .setSmallIcon(R.drawable.ic_stat_box)
                .setColor(ContextCompat.getColor(ctx, R.color.brand))
                .setContentTitle(title)
                .setContentText(a.text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(a.text))
                .setPriority(a.urgent ? NotificationCompat.PRIORITY_HIGH
                                      : NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            // The id maps to 2000 plus a.id % 1000, which lies between 1001 and 2999. For example,
            // 12345 gives 2345. Two announcement ids that differ by a multiple of 1000 share a
            // slot, so the later one replaces the earlier.
            NotificationManagerCompat.from(ctx).notify(2000 + (int) (a.id % 1000), b.build());
        } catch (SecurityException ignored) {}
    }
}
