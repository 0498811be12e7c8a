/*
 * Runs an attendance submission as a foreground service. Each start command registers the
 * notification channel and puts the service in the foreground with notification id 1. It then
 * parses the attendance_data extra as JSON and posts it through ApiRequest to the
 * student-attendance-process endpoint under the website_url resource, passing this service to the
 * RequestCallback. In the code shown here, stopSelf is called only when the extra fails to parse.
 */
package cynetro.teacherapp.school.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cynetro.teacherapp.campus2alfalaqschool.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;
import unnamed.RequestCallback;
import unnamed.ForegroundNotificationBuilder;

public class AttendanceService extends Service {


    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String json = intent.getStringExtra("attendance_data");



        // foreground service

        NotificationChannel chan = new NotificationChannel("AttendanceServiceChannel","Attendance Service Channel", NotificationManager.IMPORTANCE_DEFAULT);

        // Creating a channel whose id already exists leaves the existing channel in place, so
        // repeating this on every start does no harm.
        NotificationManager mgr = getSystemService(NotificationManager.class);

        if(mgr != null)
            mgr.createNotificationChannel(chan);



        ForegroundNotificationBuilder builder = new ForegroundNotificationBuilder(this,"AttendanceServiceChannel");
        builder.contentTitle = ForegroundNotificationBuilder.limitLength("\u0985\u09cd\u09af\u09be\u099f\u09c7\u09a8\u09a1\u09c7\u09a8\u09cd\u09b8 \u09aa\u09cd\u09b0\u09b8\u09c7\u09b8 \u09b9\u099a\u09cd\u099b\u09c7");
        builder.contentText = ForegroundNotificationBuilder.limitLength("\u09a6\u09df\u09be \u0995\u09b0\u09c7 \u0985\u09aa\u09c7\u0995\u09cd\u09b7\u09be \u0995\u09b0\u09c1\u09a8...");
        builder.notification.icon = R.drawable.school_logo;

        // Foreground status is set before any network work begins, and the notification uses the
        // channel registered above.
        startForeground(1, builder.build());



        // process attendance
        if(json != null) {
            try {
                JSONObject data = new JSONObject(json);
                // The parsed object is posted unchanged; only the endpoint path is appended to the
                // configured base URL.
                String url = getString(R.string.website_url) + "/api/teacher/put/class/student-attendance-process.php";

                ApiRequest request = new ApiRequest(getApplicationContext(), 5);

                request.postJson(url, data, new RequestCallback(10, this));
            } catch (JSONException e) {
                stopSelf();
            }
        }



        // If the process is killed, the system does not recreate the service, so an unsent
        // submission is not retried automatically.
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
