package cynetro.teacherapp.school.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import stubs.SchoolServer;
import unnamed.AppUtil;

/** A signed-in app whose tests may start the stand-in school server. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    final Application app = RuntimeEnvironment.getApplication();
    HttpsServer server;

    @Before
    public void signIn() {
        // commit, not apply, so the token is stored before the test goes on.
        AppUtil.preferences(app).edit().putString("token", "teacher-1").commit();
    }

    @After
    public void stopServer() {
        // stop(0) closes the port at once, so the next test can bind it again.
        if (server != null) server.stop(0);
    }

    void startServer() throws Exception {
        // Tests that skip this see the call fail.
        server = SchoolServer.start(SchoolServer.PORT);
    }

    /** Runs the main looper until done holds, as the app's callbacks post their work there. */
    static void awaitMain(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep, about 10 seconds, before the test fails.
        for (int i = 0; i < 1000; i++) {
            // Idling first runs any work that OkHttp threads posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Starts the service; the controller's startCommand would also run the looper, and so the answer. */
    static ShadowService startAttendance(String data) {
        AttendanceService service = Robolectric.buildService(AttendanceService.class).create().get();
        service.onStartCommand(new Intent().putExtra("attendance_data", data), 0, 1);
        return shadowOf(service);
    }

    String notificationText(int id) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        // null when no notification with this id was posted.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }
}
