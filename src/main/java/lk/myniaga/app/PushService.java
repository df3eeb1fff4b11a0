/*
 * Entry point for Firebase messaging callbacks. New tokens go to Push.saveToken, and each incoming
 * message becomes one tray notification through Push.show. Messages with neither a title nor a
 * body are dropped; a missing title becomes the app name and a missing body an empty string.
 */
package lk.myniaga.app;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// Receives FCM tokens and messages.
public class PushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(@NonNull String token) {
        Push.saveToken(this, token);
    }

    // Shows the message, taking title and body from the notification block,
    // else from the data block.
    @Override
    public void onMessageReceived(@NonNull RemoteMessage msg) {
        Map<String, String> data = msg.getData();
        RemoteMessage.Notification notification = msg.getNotification();
        String title = notification != null && notification.getTitle() != null
                ? notification.getTitle() : data.get("title");
        String message = notification != null && notification.getBody() != null
                ? notification.getBody() : data.get("body");
        if (title == null && message == null) {
            return;
        }
        int badge = 1;
        // String.valueOf turns a missing badge into "null", which fails to parse, so absent and
        // malformed values both keep the 1.
        try { badge = Integer.parseInt(String.valueOf(data.get("badge"))); }
        catch (NumberFormatException notANumber) { /* keep the 1 */ }
        Push.show(this,
                title != null ? title : getString(R.string.app_name),
                message != null ? message : "",
                data.get(Push.EXTRA_URL),
                badge);
    }
}
