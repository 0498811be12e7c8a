/*
 * Sends JSON POST requests to the server and handles the answer to the departure reminder's
 * request. It has two roles, chosen by constructor. With the Context constructor it reads the
 * stored token and sends requests through postJson. postJson chains RetryPolicyBuilder,
 * HttpRequestBuilder and RequestTask. With the job constructor it is the OkHttp callback for one
 * reminder job and carries the job's params, token and notification id. Each callback reads the
 * response on OkHttp's background thread, then posts the rest to the service's mainHandler.
 * RequestCallback also uses readJson and showNotification.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;

import cynetro.teacherapp.campus2alfalaqschool.R;
import cynetro.teacherapp.school.service.DepartureReminderJobService;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's requests to the school's server with the stored token, and is the callback of
 * the departure reminder's request, which it handles on the job service's main handler.
 */
public class ApiRequest implements Callback {
    /**
     * The callback methods cast this to DepartureReminderJobService and read params. So only an
     * instance made by the job constructor can serve as a callback.
     */
    private final Context context;
    /**
     * Read only by postJson, which turns it into milliseconds for the whole-call timeout.
     */
    private final int timeoutSeconds;
    private final JobParameters params;
    /**
     * Sent as the bearer token. onResponse also compares it with the token stored at the time the
     * answer is handled.
     */
    private final String token;
    /**
     * Passed to NotificationManager.notify. A later notification with the same id replaces this
     * one.
     */
    private final int notificationId;

    public ApiRequest(Context context, int timeoutSeconds) {
        this.context = context;
        this.timeoutSeconds = timeoutSeconds;
        params = null;
        // The token is read once, here, so postJson sends the token stored at construction. When
        // none is stored the header value is just "Bearer ".
        token = AppUtil.preferences(context).getString("token", "");
        notificationId = 0;
    }

    public ApiRequest(DepartureReminderJobService service, JobParameters params, String token, int notificationId) {
        context = service;
        // OkHttp treats a call timeout of 0 as no limit. This only matters if postJson is called
        // on a job instance.
        timeoutSeconds = 0;
        this.params = params;
        this.token = token;
        this.notificationId = notificationId;
    }

    /**
     * Returns at once: the call is enqueued, and callback runs later on an OkHttp thread. For
     * example, timeoutSeconds 20 becomes 20000 ms for the whole call.
     */
    public final void postJson(String url, JSONObject data, Callback callback) {
        RetryPolicyBuilder policy = new RetryPolicyBuilder();
        policy.timeout = TimeSpans.seconds(timeoutSeconds);
        HttpRequestBuilder builder = new HttpRequestBuilder();
        builder.url(url);
        // header() replaces any earlier value with this name, so a request carries a single token.
        builder.header("Authentication", "Bearer " + token);
        // data.toString() is sent compactly with content type application/json; charset=utf-8.
        builder.postJson(data.toString());
        new RequestTask(new RetryPolicy(policy), new HttpRequest(builder)).enqueue(callback);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        DepartureReminderJobService service = (DepartureReminderJobService) context;
        service.mainHandler.post(() -> {
            // Runs on the main thread, as onResponse's removal does, so runningRequests is changed
            // from one thread here.
            service.runningRequests.remove(params.getJobId());
            // The system runs the job again later.
            service.jobFinished(params, true);
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        DepartureReminderJobService service = (DepartureReminderJobService) context;
        // The status and body are read on OkHttp's thread before posting. This keeps reading the
        // body off the main thread, and readJson closes the body.
        boolean success = response.isSuccessful();
        JSONObject answer = readJson(response);
        service.mainHandler.post(() -> {
            service.runningRequests.remove(params.getJobId());
            // The stored token is read only once the answer is handled. A token stored after the
            // call was sent but before this runs is therefore seen, as in the test that stores
            // "teacher-2".
            String storedToken = AppUtil.preferences(service).getString("token", "");
            // A token changed while the request ran belongs to someone else: nothing is shown.
            if (success && answer.optBoolean("remind") && token.equals(storedToken)) {
                String channel = "DepartureReminderChannel";
                // The channel is created on every reminder. The platform keeps an existing channel
                // with the same id and only updates its name.
                service.getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(channel, "Departure Reminder", NotificationManager.IMPORTANCE_DEFAULT));
                // optString gives an empty string when "message" is missing.
                showNotification(service, channel, notificationId, answer.optString("message"));
            }
            // Marking today handled comes first, so scheduleReminder sees isHandledToday and sets
            // tomorrow's alarm. This happens whether or not anything was shown or the status was
            // successful.
            AppUtil.setReminderHandled(service);
            AppUtil.scheduleReminder(service);
            // false: the job is done and is not run again, even when the answer was not
            // successful.
            service.jobFinished(params, false);
        });
    }

    /** The answer's JSON object, or an empty one when the body is not one. */
    static JSONObject readJson(Response response) throws IOException {
        // try-with-resources closes the body on every path, including the JSONException one.
        try (ResponseBody body = response.body()) {
            // A body such as "[]" or an empty string throws JSONException, which is caught below.
            // An IOException while reading is not caught and reaches the caller.
            return new JSONObject(body.string());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The text is cut to MAX_LENGTH and the icon is set before build(). The notification is posted
     * under id, so an earlier one with that id is replaced. The caller supplies channelId.
     */
    static void showNotification(Context context, String channelId, int id, String text) {
        ForegroundNotificationBuilder builder = new ForegroundNotificationBuilder(context, channelId);
        builder.contentText = ForegroundNotificationBuilder.limitLength(text);
        builder.notification.icon = R.drawable.school_logo;
        context.getSystemService(NotificationManager.class).notify(id, builder.build());
    }
}
