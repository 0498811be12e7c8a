/*
 * Drives AttendanceService through startAttendance and checks the foreground notification shown at
 * once. It then checks the result notification, id 10, after the service stops itself. The three
 * cases are the server's message when the server runs, nothing for malformed data, and the failure
 * text when nothing listens.
 */
package cynetro.teacherapp.school.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import cynetro.teacherapp.campus2alfalaqschool.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowService;

public class AttendanceServiceTest extends ServerTestCase {
    /**
     * Each test checks the same foreground notification: channel, school logo icon and fixed text.
     */
    private ShadowService start(String data) throws InterruptedException {
        ShadowService service = startAttendance(data);
        Notification foreground = service.getLastForegroundNotification();
        assertEquals("AttendanceServiceChannel", foreground.getChannelId());
        assertEquals(R.drawable.school_logo, foreground.getSmallIcon().getResId());
        assertEquals("\u09a6\u09df\u09be \u0995\u09b0\u09c7 \u0985\u09aa\u09c7\u0995\u09cd\u09b7\u09be \u0995\u09b0\u09c1\u09a8...", foreground.extras.getString(Notification.EXTRA_TEXT));
        // The result is posted to the main looper, so the test keeps idling it until stopSelf is
        // seen.
        awaitMain(service::isStoppedBySelf);
        return service;
    }

    @Test
    public void submitsAttendanceAndShowsServerMessage() throws Exception {
        startServer();
        // The count is 1 because each test starts a new server, whose submission list for this
        // token and day starts empty.
        ShadowService service = start("{\"class\": \"5A\", \"present\": [1, 2]}");
        assertEquals("Attendance saved: 1 submission(s) today", notificationText(10));
        assertTrue(service.isForegroundStopped());
        // This is true only when the foreground notification was removed with
        // STOP_FOREGROUND_REMOVE.
        assertTrue(service.getNotificationShouldRemoved());
    }

    @Test
    public void malformedDataSendsNothing() throws Exception {
        // No server runs here, so any sent request would show the failure text. A null text shows
        // nothing was sent, while start still requires stopSelf.
        start("{class");
        assertNull(notificationText(10));
    }

    @Test
    public void unreachableServerShowsFailure() throws Exception {
        // "{}" is valid, but no server listens, so the call fails and RequestCallback's failure
        // text is expected.
        start("{}");
        assertEquals("Attendance was not sent. Please try again.", notificationText(10));
    }
}
