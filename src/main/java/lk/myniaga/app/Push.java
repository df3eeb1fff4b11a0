/*
 * Handles push for the app's single notification channel. It reports whether pushes can be
 * received and shown, and keeps the Firebase messaging token in the "shell" preferences, passing
 * each new one to onToken. It posts incoming messages to the tray and trims the tray to a badge
 * count. show and setBadge both split a total count across the active notifications, so their
 * numbers add up to it; the class is never instantiated.
 */
package lk.myniaga.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

// Firebase push: the token, the notification channel and the notifications we post.
final class Push {
    // The channel all pushes are posted on.
    static final String CHANNEL = "alerts";
    // Intent extra carrying the url a notification opens.
    static final String EXTRA_URL = "url";

    private static final String KEY_TOKEN = "push_token";

    // Called when a new token is saved.
    static volatile Consumer<String> onToken;

    private Push() {}

    // Firebase is set up and Play Services are usable.
    static boolean available(Context context) {
        // An empty list means no FirebaseApp was initialized; Play Services must report SUCCESS,
        // not a status such as update required.
        return !FirebaseApp.getApps(context).isEmpty()
                && GoogleApiAvailabilityLight.getInstance()
                        .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    // Allowed at all, and - from Android 8 - not switched off for our channel.
    static boolean allowed(Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        // Before Android 8 there are no channels, so the app-wide switch decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationChannel c = manager(context).getNotificationChannel(CHANNEL);
        // A missing channel counts as allowed, because show creates it before posting.
        return c == null || c.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Creating an existing channel again leaves the user's importance setting in place.
        NotificationChannel c = new NotificationChannel(CHANNEL, "Alerts",
                NotificationManager.IMPORTANCE_HIGH);
        c.setShowBadge(true);
        manager(context).createNotificationChannel(c);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("shell", Context.MODE_PRIVATE);
    }

    // The last token we saved, or "".
    static String token(Context context) {
        return prefs(context).getString(KEY_TOKEN, "");
    }

    static void fetchToken(Context context) {
        // Application context, since the completion listener may run after the caller is gone.
        Context app = context.getApplicationContext();
        if (!available(app)) return;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed fetch leaves the saved token as it is.
            if (task.isSuccessful()) saveToken(app, task.getResult());
        });
    }

    // fetchToken and onNewToken land here, on whatever thread they please.
    static synchronized void saveToken(Context context, String token) {
        // synchronized so two threads cannot both pass the equality check and report the same
        // token twice. apply updates the in-memory value at once, so the next check already sees
        // it.
        if (token == null || token.isEmpty() || token.equals(token(context))) return;
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
        // Read once into a local, because another thread may replace the volatile field.
        Consumer<String> listener = onToken;
        if (listener != null) listener.accept(token);
    }

    // Clears our notifications and the saved token, then has Firebase replace the token.
    static void forget(Context context) {
        Context app = context.getApplicationContext();
        manager(app).cancelAll();
        prefs(app).edit().remove(KEY_TOKEN).apply();
        if (!available(app)) return;
        // fetchToken runs whether or not the delete succeeded. Since the saved token was removed,
        // saveToken treats whatever comes back as new.
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> fetchToken(app));
    }

    // Posts one push; tapping it opens MainActivity with the url, if any.
    static void show(Context context, String title, String message, String url, int badge) {
        createChannel(context);
        // The clock's low 31 bits keep the id non-negative. It is also the PendingIntent request
        // code, so each notification keeps its own url extra under FLAG_UPDATE_CURRENT.
        int id = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (url != null) open.putExtra(EXTRA_URL, url);
        // E.g. badge 5 with numbers 1, 1 and 1 in the tray gives 2; badge 1 with them still gives
        // 1.
        Notification n = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(context.getColor(R.color.my_niaga_accent))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                // The badge is the whole count; this one carries what the
                // notifications already in the tray don't.
                .setNumber(Math.max(1, badge - ours(context).stream().mapToInt(Push::number).sum()))
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        try {
            manager(context).notify("push", id, n);
        } catch (SecurityException revokedBetweenChecks) {
            // Not allowed to post; nothing to do about it here.
        }
    }

    // Makes the tray match the count: keeps only the newest `count` of our
    // notifications and spreads the count over them - 1 each, the rest on the
    // newest - so their numbers add up to it.
    static void setBadge(Context context, int count) {
        // Zero or a negative count clears every notification.
        if (count <= 0) {
            manager(context).cancelAll();
            return;
        }
        List<StatusBarNotification> ours = ours(context);
        // Oldest first by the time each was built, which a re-post below keeps; the post time
        // moves with every re-post.
        ours.sort((a, b) -> Long.compare(a.getNotification().when, b.getNotification().when));
        // E.g. count 2 with 4 active cancels the two oldest.
        while (ours.size() > count) {
            StatusBarNotification n = ours.remove(0);
            manager(context).cancel(n.getTag(), n.getId());
        }
        for (int i = 0; i < ours.size(); i++) {
            StatusBarNotification sbn = ours.get(i);
            // E.g. count 5 over 3 notifications gives 1, 1 and 3.
            int mine = (i == ours.size() - 1) ? count - i : 1;
            if (number(sbn) == mine) continue;   // already there
            try {
                // Rebuilt from the posted notification with only the number changed;
                // setOnlyAlertOnce keeps the re-post silent.
                manager(context).notify(sbn.getTag(), sbn.getId(),
                        Notification.Builder.recoverBuilder(context, sbn.getNotification())
                                .setNumber(mine)
                                .setOnlyAlertOnce(true)
                                .build());
            } catch (RuntimeException ignored) {
                // Leave this one as it is.
            }
        }
    }

    // Our active notifications, without group summaries.
    private static List<StatusBarNotification> ours(Context context) {
        List<StatusBarNotification> ours = new ArrayList<>();
        for (StatusBarNotification sbn : manager(context).getActiveNotifications()) {
            // Group summaries are left out so they don't count toward the badge.
            if ((sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0) ours.add(sbn);
        }
        return ours;
    }

    // The number a notification counts for: 0 means unset and displays as one, so it counts as 1.
    private static int number(StatusBarNotification sbn) {
        return Math.max(1, sbn.getNotification().number);
    }
}
