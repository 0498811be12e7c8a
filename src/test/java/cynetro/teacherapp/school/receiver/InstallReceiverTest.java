/*
 * Sends InstallReceiver the three kinds of PackageInstaller status broadcast under Robolectric and
 * checks its reaction to each. Success gives a toast, pending user action starts the confirmation
 * activity, and failure gives a toast with the status message. The main looper is idled after each
 * broadcast, since delivery and toasts run there.
 */
package cynetro.teacherapp.school.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    /**
     * An application context. Starting an activity from it needs FLAG_ACTIVITY_NEW_TASK, which the
     * test checks.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    private void broadcast(int status, Intent extras) {
        // The extras are added before EXTRA_STATUS, so the extras cannot override the status under
        // test.
        context.sendBroadcast(new Intent(context, InstallReceiver.class).putExtras(extras).putExtra(PackageInstaller.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusBroadcastShowsResultOrStartsConfirmation() {
        broadcast(PackageInstaller.STATUS_SUCCESS, new Intent());
        assertEquals("Install Success!", ShadowToast.getTextOfLatestToast());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The confirmation intent travels in EXTRA_INTENT, and the receiver is expected to start
        // it.
        broadcast(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // A non-zero result means the started intent carries FLAG_ACTIVITY_NEW_TASK.
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // The expected toast is "Install Failed: " followed by EXTRA_STATUS_MESSAGE.
        broadcast(PackageInstaller.STATUS_FAILURE_STORAGE, new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        assertEquals("Install Failed: no space", ShadowToast.getTextOfLatestToast());
    }
}
