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
    static WebView web(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startShowsTheSiteInTheWebView() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        WebView web = web(a);
        assertEquals("https://myniaga.lk/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(web).getJavascriptInterface("app"));
        assertNotNull(Push.onToken);
        // Closed the way the user closes it, so the next test starts cold.
        a.finish();
        c.pause().stop().destroy();
        assertEquals(null, Push.onToken);

        PackageManager pm = a.getPackageManager();
        assertNotNull(pm.getServiceInfo(new ComponentName(a, PushService.class), 0));
        assertEquals(MainActivity.class.getName(),
                pm.getLaunchIntentForPackage(a.getPackageName()).getComponent().getClassName());
    }
}
