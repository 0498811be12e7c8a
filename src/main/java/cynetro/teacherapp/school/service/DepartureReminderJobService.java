/*
 * Runs the departure reminder check as a scheduled job. onStartJob ends at once, after
 * rescheduling, when the reminder is disabled or not due. Otherwise it builds an authenticated
 * request to the self-attendance reminder view using the saved token. It wraps that request in a
 * RequestTask stored under the job id, and onStopJob removes and cancels that task.
 */
package cynetro.teacherapp.school.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import cynetro.teacherapp.campus2alfalaqschool.R;

import java.util.HashMap;

import unnamed.AppUtil;
import unnamed.ApiRequest;
import unnamed.HttpRequest;
import unnamed.HttpRequestBuilder;
import unnamed.RequestTask;
import unnamed.RetryPolicy;
import unnamed.RetryPolicyBuilder;
import unnamed.TimeSpans;

public class DepartureReminderJobService extends JobService {
    /**
     * Shared by every run and built once in the static block, with a 20-second timeout and the
     * builder's other settings left as they are.
     */
    public static final RetryPolicy RETRY_POLICY;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HashMap<Integer, RequestTask> runningRequests = new HashMap<>();

    static {
        RetryPolicyBuilder builder = new RetryPolicyBuilder();
        builder.timeout = TimeSpans.seconds(20L);
        RETRY_POLICY = new RetryPolicy(builder);
    }

    @Override
    public final boolean onStartJob(JobParameters params) {
        // Returning false tells JobScheduler this run is finished, so scheduleReminder is called
        // first to queue the next one.
        if (!AppUtil.isReminderEnabled(this) || !AppUtil.isReminderDue(this)) {
            AppUtil.scheduleReminder(this);
            return false;
        }

        String base = getString(R.string.website_url);
        // A non-HTTPS base URL ends the job without rescheduling it, so the token is never sent
        // over plain HTTP.
        if (!base.startsWith("https://")) return false;

        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String token = preferences.getString("token", "");

        HttpRequestBuilder builder = new HttpRequestBuilder();
        builder.url(base + "/api/teacher/self-attendance.php?view=reminder");
        builder.header("Authentication", "Bearer " + token);
        HttpRequest request = new HttpRequest(builder);

        RequestTask task = new RequestTask(RETRY_POLICY, request);
        // Keyed by job id so that onStopJob can find and cancel this task.
        runningRequests.put(params.getJobId(), task);

        task.enqueue(new ApiRequest(this, params, token, 23));

        // True tells JobScheduler that the work goes on after this method returns.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        RequestTask task = runningRequests.remove(params.getJobId());
        if (task != null) {
            task.cancel();
        }
        // Returning true asks JobScheduler to reschedule the stopped job, and that happens only
        // while the reminder is enabled.
        return AppUtil.isReminderEnabled(this);
    }
}
