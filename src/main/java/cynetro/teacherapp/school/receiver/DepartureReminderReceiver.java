/*
 * Forwards every broadcast it receives to AppUtil.handleReminderAlarm with the receiving context,
 * without reading the intent.
 */
package cynetro.teacherapp.school.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AppUtil;

public class DepartureReminderReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        AppUtil.handleReminderAlarm(context);
    }
}
