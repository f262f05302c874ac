/*
 * Handles the status broadcast from PackageInstaller for a self-update: when the install needs
 * user confirmation, it passes the enclosed confirmation intent to Updater.confirm. Every other
 * status, including a missing one read as failure, is ignored.
 */
package kg.delivery.redhouse.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Receives the PackageInstaller result of a self-update. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) Updater.confirm(context, confirm);
        }
    }
}
