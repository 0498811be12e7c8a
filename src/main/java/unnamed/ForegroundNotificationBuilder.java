/*
 * Collects a notification's title, text and small icon in public fields and turns them into a
 * platform Notification for the channel given at construction. The notification field supplies
 * only its icon.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

/** Builds a notification for one channel; set notification.icon before build(). */
public class ForegroundNotificationBuilder {
    /**
     * Texts longer than this many characters are cut.
     */
    public static final int MAX_LENGTH = 5120;

    public final Notification notification = new Notification();
    public String contentTitle;
    public String contentText;
    private final Context context;
    private final String channelId;

    public ForegroundNotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static String limitLength(String text) {
        // A 6000-character text becomes its first 5120 characters; shorter texts are returned
        // unchanged.
        return text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH) : text;
    }

    /**
     * The fields are read at call time. showNotification leaves contentTitle null, so no title is
     * set.
     */
    public final Notification build() {
        return new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .build();
    }
}
