package unnamed;

import android.app.Application;

/** Registered in the manifest: hands ToastHelper its context and sets the first reminder alarm. */
public class TeacherApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // ToastHelper is set up first, so later code has a context for toasts.
        ToastHelper.init(this);
        // The alarm is set again on every process start.
        AppUtil.scheduleReminder(this);
    }
}
