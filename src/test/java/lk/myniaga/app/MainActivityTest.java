/*
 * Starts MainActivity as the launcher would and checks that it shows the site with JavaScript on
 * and the "app" bridge in place. It also checks that the push-token callback exists only while the
 * activity lives. The static helpers are shared with the lock and push tests.
 */
package lk.myniaga.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Job 1: the app opens the way the launcher starts it.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The WebView is the first child of the content frame, the same view MainActivity looks up.
     */
    static WebView web(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    // The page's side of the bridge, as the WebView holds it.
    static MainActivity.Bridge page(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("app");
    }

    // Closed the way the user closes it, a finishing stop, so the next test starts cold.
    static void close(ActivityController<MainActivity> c) {
        // Skips a test that never started an activity and one already destroyed; the finish before
        // stopping makes the stop a finishing one.
        if (c != null && !c.get().isDestroyed()) {
            c.get().finish();
            c.pause().stop().destroy();
        }
    }

    /**
     * Push.onToken is set in create and cleared in destroy, so after close a token no longer
     * reaches a dead page.
     */
    @Test
    public void startShowsTheSiteInTheWebView() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        WebView web = web(a);
        assertEquals("https://myniaga.lk/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(page(a));
        assertNotNull(Push.onToken);
        close(c);
        assertEquals(null, Push.onToken);

        // Through the package manager, checks that the manifest declares PushService and that the
        // launch intent opens MainActivity.
        PackageManager pm = a.getPackageManager();
        assertNotNull(pm.getServiceInfo(new ComponentName(a, PushService.class), 0));
        assertEquals(MainActivity.class.getName(),
                pm.getLaunchIntentForPackage(a.getPackageName()).getComponent().getClassName());
    }
}
