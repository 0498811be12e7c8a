/*
 * Tests the reminder cycle across AppUtil, DepartureReminderJobService and ApiRequest against the
 * local server. The cases are: a fired alarm schedules the job; a due job notifies with id 23 when
 * attendance was submitted today; a "no" answer or a changed token shows nothing; a job that is
 * not due or is disabled sends nothing; a stopped job asks for a retry. REMINDER_HOUR is a fixed
 * local hour, so tests shift the default time zone to put now at a chosen hour and restore it
 * afterwards.
 */
package cynetro.teacherapp.school.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.os.PersistableBundle;

import cynetro.teacherapp.campus2alfalaqschool.R;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobService;

import unnamed.AppUtil;

public class DepartureReminderJobServiceTest extends ServerTestCase {
    /**
     * Captured when the test instance is created, before any test shifts the zone. JUnit makes a
     * new instance per test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Only the job id, REMINDER_JOB_ID, is read by ApiRequest, through getJobId.
     */
    private final JobParameters params = new JobParameters(null, null, AppUtil.REMINDER_JOB_ID, new PersistableBundle(),
            null, null, 0, false, false, false, null, null, null);

    @After
    public void restoreZone() {
        // Restores the zone so later tests do not inherit a shifted local time.
        TimeZone.setDefault(zone);
    }

    /** Makes the local time now about half past the hour, by choosing an offset within 12 hours of UTC. */
    private static void setLocalHour(int hour) {
        // If now is 10:15 UTC (minute 615) and hour is 17, then 1050 - 615 + 720 = 1155, and
        // floorMod leaves 1155. Minus 720 gives 435 minutes, so +7:15 and a local time of 17:30.
        // The ±720 keeps the offset within -12:00 to +11:59.
        long offset = Math.floorMod(hour * 60 + 30 - System.currentTimeMillis() / 60000 % 1440 + 720, 1440) - 720;
        // The offset is in minutes; ZoneOffset takes seconds.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((int) offset * 60)));
    }

    /**
     * Epoch milliseconds of REMINDER_HOUR:00 that many local days from today. Both LocalDate.now
     * and systemDefault use the shifted zone, matching AppUtil's Calendar.
     */
    private static long reminderTime(int daysAhead) {
        return LocalDate.now().plusDays(daysAhead).atTime(AppUtil.REMINDER_HOUR, 0)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * onStartJob returning true means a request is in flight.
     */
    private DepartureReminderJobService startJob() {
        DepartureReminderJobService service = Robolectric.buildService(DepartureReminderJobService.class).create().get();
        assertTrue(service.onStartJob(params));
        return service;
    }

    /**
     * Waits until jobFinished has been posted and run. Both callbacks remove the job's entry
     * before jobFinished, so the entry must be gone.
     */
    private ShadowJobService awaitFinished(DepartureReminderJobService service) throws InterruptedException {
        awaitMain(shadowOf(service)::getIsJobFinished);
        assertTrue(service.runningRequests.isEmpty());
        return shadowOf(service);
    }

    @Test
    public void alarmSetAtStartSchedulesJobNeedingNetwork() {
        ShadowAlarmManager alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
        // The first scheduled alarm is the one set at application start. Idling delivers its
        // broadcast.
        alarmManager.fireAlarm(alarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Exactly one job is pending, bound to the service and needing any network.
        assertEquals(1, jobs.size());
        assertEquals(DepartureReminderJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());
    }

    @Test
    public void dueJobRemindsAndSetsTomorrowsAlarm() throws Exception {
        // Local time about 17:30, so the reminder is due.
        setLocalHour(AppUtil.REMINDER_HOUR + 1);
        startServer();
        // Attendance is submitted first, so the server answers remind true for this token today.
        awaitMain(startAttendance("{}")::isStoppedBySelf);
        assertFalse(awaitFinished(startJob()).getIsRescheduleNeeded());
        // The job's notification id is 23, and the text is the server's message.
        assertEquals("Remember to record your departure before you leave.", notificationText(23));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(R.drawable.school_logo, shadowOf(notifications).getNotification(23).getSmallIcon().getResId());
        assertFalse(AppUtil.isReminderDue(app));
        assertEquals(1, alarms().size());
        // Today is handled and past 16:00, so the only alarm is tomorrow at 16:00.
        assertEquals(reminderTime(1), alarms().get(0).triggerAtTime);
    }

    @Test
    public void noReminderWhenServerSaysNoOrTokenChanged() throws Exception {
        setLocalHour(AppUtil.REMINDER_HOUR + 1);
        startServer();
        // Without attendance the server answers remind false. Nothing is shown, yet the day is
        // still marked handled.
        assertFalse(awaitFinished(startJob()).getIsRescheduleNeeded());
        assertNull(notificationText(23));
        assertEquals(reminderTime(1), alarms().get(0).triggerAtTime);

        // Clearing the handled day makes the job due again within the same test.
        AppUtil.preferences(app).edit().remove("reminder_handled_day").commit();
        awaitMain(startAttendance("{}")::isStoppedBySelf);
        DepartureReminderJobService service = startJob();
        // The test thread is the main looper and is not idled yet, so this change always lands
        // before onResponse's posted block reads the token.
        AppUtil.preferences(app).edit().putString("token", "teacher-2").commit();
        awaitFinished(service);
        assertNull(notificationText(23));
    }

    @Test
    public void jobSendsNothingWhenNotDueOrDisabled() {
        // Local time about 14:30: not due, so onStartJob returns false and today's 16:00 alarm is
        // set.
        setLocalHour(AppUtil.REMINDER_HOUR - 2);
        DepartureReminderJobService service = Robolectric.buildService(DepartureReminderJobService.class).create().get();
        assertFalse(service.onStartJob(params));
        assertEquals(reminderTime(0), alarms().get(0).triggerAtTime);

        // With the reminder disabled, scheduleReminder cancels the alarm, leaving none.
        AppUtil.preferences(app).edit().putBoolean("reminder_enabled", false).commit();
        setLocalHour(AppUtil.REMINDER_HOUR + 1);
        assertFalse(service.onStartJob(params));
        assertTrue(alarms().isEmpty());
        assertTrue(service.runningRequests.isEmpty());
        // Nothing is running, so there is nothing to reschedule.
        assertFalse(service.onStopJob(params));
    }

    @Test
    public void failedCallAsksForRetry() throws Exception {
        setLocalHour(AppUtil.REMINDER_HOUR + 1);
        // No server is started, so the call fails.
        DepartureReminderJobService service = startJob();
        // onStopJob is expected to return true right after the start.
        assertTrue(service.onStopJob(params));
        // The failure path calls jobFinished with true, asking the system to run the job again.
        assertTrue(awaitFinished(service).getIsRescheduleNeeded());
        assertNull(notificationText(23));
    }
}
