package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Shows toasts from any thread with the application's context, which TeacherApplication hands it. */
public final class ToastHelper {
    private static Context appContext;

    private ToastHelper() {
    }

    static void init(Context context) {
        // The application context is kept rather than an activity's, since it lives in a static
        // field.
        appContext = context.getApplicationContext();
    }

    public static void show(String text) {
        // Posted to the main looper, so show works from OkHttp threads.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, text, Toast.LENGTH_LONG).show());
    }
}
