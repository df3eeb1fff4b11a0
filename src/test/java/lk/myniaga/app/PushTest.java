/*
 * Tests push by calling PushService's Firebase callbacks directly and reading the notification
 * tray and the page bridge. Messages are built as key/value data and spaced apart in time, so the
 * tray can be sorted oldest first. Token tests check the stored "push_token" and what the page is
 * told. Tray tests follow the title and body fallbacks, the tap URL and how a badge count is
 * spread over and trimmed from the posted notifications.
 */
package lk.myniaga.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// Jobs 7 to 11: push, with the test doing Firebase's part of calling PushService.
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ActivityController<MainActivity> c;
    /**
     * Created fresh before each test, with no activity needed for it to post.
     */
    private PushService service;

    @Before
    public void startService() {
        service = Robolectric.buildService(PushService.class).create().get();
    }

    private MainActivity start(Intent intent) {
        c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return c.get();
    }

    @After
    public void close() {
        MainActivityTest.close(c);
    }

    private WebView web() {
        return MainActivityTest.web(c.get());
    }

    private MainActivity.Bridge page() {
        return MainActivityTest.page(c.get());
    }

    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static ShadowNotificationManager tray() {
        return shadowOf(manager());
    }

    // Firebase's delivery of a message. Ids come from the wall clock's milliseconds, so each
    // message comes a few milliseconds after what came before, and a second later on the tray's
    // clock.
    private void receive(String... keysAndValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments alternate key and value, so an odd count would overrun the array.
        for (int i = 0; i < keysAndValues.length; i += 2) b.addData(keysAndValues[i], keysAndValues[i + 1]);
        try {
            // The 5 ms keeps wall-clock ids apart; the second of looper time gives each
            // notification a later timestamp, which posted() sorts by.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.onMessageReceived(b.build());
    }

    // The tray, oldest first.
    private static List<Notification> posted() {
        List<StatusBarNotification> active = new ArrayList<>(List.of(manager().getActiveNotifications()));
        // Sorted by timestamp, so that get(0) is the oldest and the last is the newest.
        active.sort((a, b) -> Long.compare(a.getNotification().when, b.getNotification().when));
        List<Notification> n = new ArrayList<>();
        for (StatusBarNotification each : active) n.add(each.getNotification());
        return n;
    }

    private static List<String> titles() {
        List<String> t = new ArrayList<>();
        for (Notification n : posted()) t.add(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        return t;
    }

    private static List<Integer> numbers() {
        List<Integer> n = new ArrayList<>();
        for (Notification each : posted()) n.add(each.number);
        return n;
    }

    /**
     * A new token is stored, sent to the page and readable through the bridge. The same token
     * again is not re-sent: the last script stays the lock state from set(false).
     */
    @Test
    public void newTokenIsSavedOnceAndHandedToThePage() {
        start(new Intent());
        service.onNewToken("t1");
        assertEquals("t1", AppLockTest.shell().getString("push_token", ""));
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("{\"token\":\"t1\"}"));
        assertEquals("t1", page().token());

        page().set(false);   // the page's switch at its current value: the page is told the lock
        service.onNewToken("t1");
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("lockOn"));
    }

    /**
     * The message posts on channel "alerts" with its title, body and badge as number. Its tap
     * intent opens MainActivity at the message's URL. A second tap, while the activity is open,
     * goes through onNewIntent.
     */
    @Test
    public void messageIsPostedAndItsTapOpensTheUrl() {
        receive("title", "Order", "body", "Shipped", "url", "https://myniaga.lk/o/1", "badge", "3");
        assertEquals(1, tray().size());
        Notification n = posted().get(0);
        assertEquals("alerts", n.getChannelId());
        assertEquals("Order", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Shipped", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, n.number);

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        start(tap);
        assertEquals("https://myniaga.lk/o/1", shadowOf(web()).getLastLoadedUrl());

        receive("body", "Again", "url", "https://myniaga.lk/o/2");
        // Index 1 is the newer notification, since posted() sorts oldest first.
        c.newIntent(shadowOf(posted().get(1).contentIntent).getSavedIntent());
        assertEquals("https://myniaga.lk/o/2", shadowOf(web()).getLastLoadedUrl());
    }

    /**
     * With neither title nor body, nothing is posted. A body alone gets the app's name as title,
     * and the unreadable badge "x" gives 1. A title alone gets empty text, and badge 5 with one
     * already posted gives 4.
     */
    @Test
    public void titleAndBodyFallBackAndNeitherPostsNothing() {
        receive("badge", "5");
        assertEquals(0, tray().size());

        receive("body", "Only a body", "badge", "x");
        Notification n = posted().get(0);
        assertEquals("MyNiaga", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, n.number);

        receive("title", "Only a title", "badge", "5");
        n = posted().get(1);
        assertEquals(4, n.number);   // the badge less the one already in the tray
        assertEquals("", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification block, as Firebase delivers it, comes before the data block.
        receive("gcm.n.e", "1", "gcm.n.title", "Sale", "gcm.n.body", "Today", "title", "ignored");
        n = posted().get(2);
        assertEquals("Sale", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Today", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Four notifications are posted. Badge 5 gives the three oldest 1 each and the newest the
     * other 2. Badge 6 then gives the new one 6 − 5 = 1. Badge 2 keeps only the newest two at 1
     * each, and 0 clears the tray.
     */
    @Test
    public void badgeTrimsAndSpreadsTheTray() {
        start(new Intent());
        for (int i = 0; i < 4; i++) receive("title", "n" + i);

        page().setBadge(5);
        assertEquals(List.of(1, 1, 1, 2), numbers());
        receive("title", "n4", "badge", "6");   // the tray already carries 5 of the 6
        assertEquals(List.of(1, 1, 1, 2, 1), numbers());

        page().setBadge(2);
        assertEquals(List.of(1, 1), numbers());
        assertEquals(List.of("n3", "n4"), titles());
        page().setBadge(1);   // n3's new number re-posted it; n4 is still the newest
        assertEquals(List.of("n4"), titles());

        page().setBadge(0);
        assertEquals(0, tray().size());
    }

    /**
     * available needs a set-up FirebaseApp. allowed is true by default, then false once the
     * channel's importance is none or once notifications are turned off for the app.
     */
    @Test
    public void pageReadsPushState() {
        start(new Intent());
        assertFalse(page().available());   // no FirebaseApp set up
        assertTrue(page().allowed());

        receive("title", "t");   // creates the channel
        NotificationChannel ch = manager().getNotificationChannel("alerts");
        ch.setImportance(NotificationManager.IMPORTANCE_NONE);
        // Registers the channel again under its id, now with importance none, as a channel the
        // user has switched off.
        manager().createNotificationChannel(ch);
        assertFalse(page().allowed());

        tray().setNotificationsEnabled(false);
        assertFalse(page().allowed());
    }

    /**
     * The page's forget empties the tray and the stored token, so token() returns an empty string.
     */
    @Test
    public void pageSignOutClearsTrayAndToken() {
        start(new Intent());
        service.onNewToken("t1");
        receive("title", "t");
        page().forget();
        assertEquals(0, tray().size());
        assertEquals("", page().token());
    }
}
