/*
 * The start: Robolectric plays the host. It starts the stub server on the data file given by
 * -Dstub.data, installs the key store stand-in, launches LoginActivity as a user starts the app,
 * types -Dlogin and -Dpassword and presses sign in, then prints what the screens show. Run it with
 *   mvn -B test -Dserver.url=https://localhost:8443 -Dtest=Start -Dlogin=... -Dpassword=...
 */
package server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kg.delivery.redhouse.app.LoginActivity;
import kg.delivery.redhouse.app.PackagesActivity;
import kg.delivery.redhouse.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        StubServer.start(System.getProperty("stub.data"));
        KeyStoreStandIn.install(false);
        Application app = RuntimeEnvironment.getApplication();
        // Android starts the providers the manifest declares; Robolectric leaves that to the host.
        Robolectric.setupContentProvider(InitializationProvider.class,
                app.getPackageName() + ".androidx-startup");
        // The user allows notifications when the list screen asks.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        ((TextView) login.findViewById(R.id.login)).setText(System.getProperty("login", ""));
        ((TextView) login.findViewById(R.id.password)).setText(System.getProperty("password", ""));
        login.findViewById(R.id.sign_in).performClick();
        TextView error = login.findViewById(R.id.error);
        waitFor(() -> login.isFinishing() || error.getVisibility() == View.VISIBLE);
        if (!login.isFinishing()) {
            System.out.println("Sign-in error: " + error.getText());
            return;
        }

        Intent next = shadowOf(login).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(PackagesActivity.class, next).setup().get();
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipe);
        waitFor(() -> !swipe.isRefreshing());
        waitFor(() -> false); // lets the announcements and the update check finish

        MaterialToolbar toolbar = list.findViewById(R.id.toolbar);
        System.out.println(toolbar.getTitle() + " — " + toolbar.getSubtitle());
        System.out.println("Password-change banner: "
                + (list.findViewById(R.id.banner).getVisibility() == View.VISIBLE));
        for (View card : children(list.findViewById(R.id.announce_box))) {
            System.out.println("Announcement: " + texts(card));
        }
        RecyclerView rows = list.findViewById(R.id.list);
        RecyclerView.Adapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rows,
                    adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println("Row: " + texts(holder.itemView));
        }
        TextView empty = list.findViewById(R.id.empty);
        if (empty.getVisibility() == View.VISIBLE) System.out.println("Empty: " + empty.getText());
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " — " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("Update sessions: "
                + app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    /** Runs the main looper, with the clock moving, until done or about five seconds pass. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(30);
        }
    }

    private static List<View> children(ViewGroup group) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) out.add(group.getChildAt(i));
        return out;
    }

    /** The visible texts in a view tree, joined with " | ". */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (!(view instanceof ViewGroup)) return "";
        StringBuilder b = new StringBuilder();
        for (View child : children((ViewGroup) view)) {
            String t = texts(child).replace('\n', ' ');
            if (!t.isEmpty()) b.append(b.length() == 0 ? "" : " | ").append(t);
        }
        return b.toString();
    }
}
