/*
 * Handles the status broadcast from a PackageInstaller session, reading EXTRA_STATUS with -1 when
 * it is absent. Success shows a short toast and a debug log. A pending-user-action status launches
 * the confirmation intent carried in EXTRA_INTENT. Every other status, including the -1 default,
 * shows the status message in a long toast and logs it as an error.
 */
package cynetro.teacherapp.school.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;
import android.widget.Toast;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        if (status != PackageInstaller.STATUS_SUCCESS) {
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmIntent != null) {
                    // A receiver's context has no activity task, so NEW_TASK is required to start
                    // the confirmation screen from here.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirmIntent);
                }
            } else {
                String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

                Toast.makeText(context, "Install Failed: " + msg, Toast.LENGTH_LONG).show();

                Log.e("Installer", "Failed: " + status + " | " + msg);
            }
        } else {
            Toast.makeText(context, "Install Success!", Toast.LENGTH_SHORT).show();

            Log.d("Installer", "Success");
        }
    }
}
