/*
 * Both OkHttp outcomes go through finish, which moves to the main thread before touching
 * notifications or the service. Any response, even an error status, shows its "message", or an
 * empty text when there is none.
 */
package unnamed;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Ends a foreground service's request: shows the server's "message" (or a failure text) as
 * notification notificationId, removes the foreground notification and stops the service.
 */
public class RequestCallback implements Callback {
    /**
     * Bound to the main looper, so it works whatever thread created the callback.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int notificationId;
    private final Service service;

    public RequestCallback(int notificationId, Service service) {
        this.notificationId = notificationId;
        this.service = service;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // OkHttp reports connection failures, timeouts and cancellation here. The test with no
        // server expects this exact text.
        finish("Attendance was not sent. Please try again.");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The status is not checked, so a 400 or 401 answer's message is shown too. A body that is
        // not a JSON object shows an empty text.
        finish(ApiRequest.readJson(response).optString("message"));
    }

    private void finish(String message) {
        mainHandler.post(() -> {
            ApiRequest.showNotification(service, "AttendanceServiceChannel", notificationId, message);
            // STOP_FOREGROUND_REMOVE takes down the foreground notification. The test checks this
            // together with stopSelf.
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            service.stopSelf();
        });
    }
}
