/*
 * Keeps the departure reminder's state in the package-named preferences and drives a daily cycle.
 * scheduleReminder sets an RTC_WAKEUP alarm for REMINDER_HOUR today or tomorrow, or cancels it
 * when the reminder is disabled. handleReminderAlarm hands the work to a JobScheduler job that
 * needs a network. setReminderHandled records the current day, so isReminderDue and
 * scheduleReminder both move on to the next day. Days are compared as year*1000 + day of year in
 * the default time zone.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cynetro.teacherapp.school.receiver.DepartureReminderReceiver;
import cynetro.teacherapp.school.service.DepartureReminderJobService;

import java.util.Calendar;

/** The departure reminder's settings, schedule and alarm. */
public final class AppUtil {
    /** The reminder comes each afternoon at this hour, local time. */
    public static final int REMINDER_HOUR = 16;
    /**
     * Scheduling a job with an id that is already pending replaces that job, so repeated alarms
     * leave one pending job.
     */
    public static final int REMINDER_JOB_ID = 1;

    private AppUtil() {
    }

    /** The preferences file named after the package, which also holds "token". */
    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean isReminderEnabled(Context context) {
        // Defaults to true: the reminder stays on until "reminder_enabled" is stored as false.
        return preferences(context).getBoolean("reminder_enabled", true);
    }

    /**
     * True from REMINDER_HOUR:00:00.000 local time until midnight, unless today is already
     * handled. At 15:59 it is false, at 16:00 true, and false again after setReminderHandled until
     * the next day.
     */
    public static boolean isReminderDue(Context context) {
        Calendar now = Calendar.getInstance();
        return !now.before(reminderTime(now)) && !isHandledToday(context, now);
    }

    /** Stores today as handled, so the reminder comes again tomorrow. */
    public static void setReminderHandled(Context context) {
        // apply() writes to disk in the background but updates the in-memory values at once. So
        // scheduleReminder, called right after, sees the new day.
        preferences(context).edit().putInt("reminder_handled_day", day(Calendar.getInstance())).apply();
    }

    public static void scheduleReminder(Context context) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        Intent intent = new Intent(context, DepartureReminderReceiver.class);
        // The same request code and intent give the same PendingIntent on each call. So set()
        // replaces the earlier alarm and cancel() finds it.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // When the reminder is disabled, the alarm is cancelled and no new one is set.
        if (!isReminderEnabled(context)) {
            alarms.cancel(alarm);
            return;
        }
        Calendar now = Calendar.getInstance();
        Calendar next = reminderTime(now);
        // At 17:30 the alarm goes to tomorrow at 16:00. At 14:00 it goes to today at 16:00, or to
        // tomorrow if today is already handled. Adding to DAY_OF_MONTH rolls over into the next
        // month or year.
        if (!now.before(next) || isHandledToday(context, now)) next.add(Calendar.DAY_OF_MONTH, 1);
        alarms.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), alarm);
    }

    public static void handleReminderAlarm(Context context) {
        // NETWORK_TYPE_ANY makes the job run only while some network is connected.
        ComponentName service = new ComponentName(context, DepartureReminderJobService.class);
        JobInfo job = new JobInfo.Builder(REMINDER_JOB_ID, service)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    private static Calendar reminderTime(Calendar now) {
        // The clone keeps now's date and time zone; only the time of day is changed.
        Calendar time = (Calendar) now.clone();
        time.set(Calendar.HOUR_OF_DAY, REMINDER_HOUR);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    private static boolean isHandledToday(Context context, Calendar now) {
        // The default 0 never equals a real day value, so a day that was never stored counts as
        // not handled.
        return preferences(context).getInt("reminder_handled_day", 0) == day(now);
    }

    private static int day(Calendar time) {
        // Day 32 of some year gives year*1000 + 32. DAY_OF_YEAR is at most 366, so values from
        // different years never collide.
        return time.get(Calendar.YEAR) * 1000 + time.get(Calendar.DAY_OF_YEAR);
    }
}
