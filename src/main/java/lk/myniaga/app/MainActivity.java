/*
 * The app's start. It shows the site in the WebView of activity_main, behind AppLock, and joins the
 * page to the app through one JavaScript interface, "app". The app tells the page of a change by
 * calling the page's window.onApp with a JSON object: the lock's state, or a new push token.
 */
package lk.myniaga.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    private AppLock lock;
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before the activity starts, as AppLock's registerForActivityResult needs.
        lock = new AppLock(this, getColor(R.color.my_niaga_accent));
        setContentView(R.layout.activity_main);
        web = (WebView) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new Bridge(), "app");
        String url = getIntent().getStringExtra(Push.EXTRA_URL);
        web.loadUrl(url != null ? url : site());
        lock.onCreate();
        Push.onToken = token -> runOnUiThread(() -> tell("{\"token\":" + JSONObject.quote(token) + "}"));
        Push.fetchToken(this);
    }

    // A tapped notification while the app is open.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String url = intent.getStringExtra(Push.EXTRA_URL);
        if (url != null) web.loadUrl(url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lock.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lock.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        lock.onStop();
    }

    @Override
    protected void onDestroy() {
        Push.onToken = null;
        lock.onDestroy();
        super.onDestroy();
    }

    // The site's address, the string setting site_url.
    private String site() {
        return getString(getResources().getIdentifier("site_url", "string", getPackageName()));
    }

    // Hides the page while the app is locked, so it never shows behind or after the cover.
    void hideContent(boolean hide) {
        web.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
    }

    // Tells the page the lock's state, so its switch matches it.
    void lockChanged() {
        tell("{\"lockOn\":" + lock.isOn() + ",\"phoneHasLock\":" + lock.phoneHasLock() + "}");
    }

    // Signs the site out, clears push, then runs saveOff and unlock and reloads the site.
    void signOutWeb(Runnable saveOff, Runnable unlock) {
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(removed -> {
            Push.forget(this);
            saveOff.run();
            unlock.run();
            web.loadUrl(site());
        });
    }

    private void tell(String state) {
        web.evaluateJavascript("window.onApp && window.onApp(" + state + ")", null);
    }

    // The page's side of the app; the page calls these on a background thread.
    final class Bridge {
        @JavascriptInterface
        public boolean lockOn() {
            return lock.isOn();
        }

        @JavascriptInterface
        public boolean phoneHasLock() {
            return lock.phoneHasLock();
        }

        @JavascriptInterface
        public void set(boolean on) {
            runOnUiThread(() -> lock.set(on));
        }

        @JavascriptInterface
        public String token() {
            return Push.token(MainActivity.this);
        }

        @JavascriptInterface
        public boolean available() {
            return Push.available(MainActivity.this);
        }

        @JavascriptInterface
        public boolean allowed() {
            return Push.allowed(MainActivity.this);
        }

        @JavascriptInterface
        public void setBadge(int count) {
            Push.setBadge(MainActivity.this, count);
        }

        @JavascriptInterface
        public void forget() {
            Push.forget(MainActivity.this);
        }
    }
}
