/*
 * Gates the app behind the phone's own confirmation. While the saved setting is on, the lifecycle
 * hooks decide when to lock, a full-screen dialog cover hides the page, and a biometric prompt or
 * the screen-lock confirmation screen opens it again. The activity forwards onCreate, onStart,
 * onResume, onStop and onDestroy, and calls set from its settings switch. The static unlocked and
 * leftAt outlive activity recreations, while the instance flags track the one prompt that can be
 * pending. Both confirmation paths end in yes or no, which run whatever callbacks ask stored.
 */
package lk.myniaga.app;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.concurrent.Executor;

final class AppLock {
    /**
     * Preference key in the "shell" file, the same file Push keeps its token in; a missing value
     * reads as off.
     */
    private static final String KEY_ON = "lock_on";
    private static final int NAVY = 0xFF121F3B;
    private static final int ORANGE = 0xFFFC6102;
    /**
     * A start that comes 60,000 ms (one minute) or more after the last stop relocks.
     */
    private static final long GRACE_MS = 60_000L;

    // Shared across activity recreations in this task so a rotation never shows
    // the lock; cleared when the activity finishes or the app locks.
    private static boolean unlocked = false;
    // When this task last left the screen — the grace timestamp shared across
    // recreations.
    private static long leftAt = 0;

    private final MainActivity activity;
    private final SharedPreferences prefs;
    private final KeyguardManager keyguard;
    /**
     * Bound to the activity and reporting on the main executor, so yes and no run on the UI thread
     * alongside the lifecycle hooks.
     */
    private final BiometricPrompt prompt;
    /**
     * The device-credential confirmation screen; its result feeds the same yes/no path as the
     * biometric prompt.
     */
    private final ActivityResultLauncher<Intent> screenLock;

    /**
     * Mirrors the saved setting; volatile, so a read on another thread sees the latest save.
     */
    private volatile boolean on;
    private boolean locked = false;     // touched only on the UI thread
    private boolean asked = false;      // a prompt was raised since the last stop
    /**
     * True from ask until yes or no. While it is set, set does nothing and askToUnlock does not
     * raise a second prompt.
     */
    private boolean asking = false;
    /**
     * Set while phoneLockRemoved waits on the web sign-out. It blocks new prompts and keeps yes
     * from unlocking; only unlock clears it.
     */
    private boolean signingOut = false;
    /**
     * Callbacks for the pending ask. Both are null for a plain unlock prompt, where yes just
     * unlocks and no leaves the cover up.
     */
    private Runnable onYes, onNo;

    // The full-screen cover shown over the page while the app is locked.
    private ComponentDialog cover;
    private View coverView;

    private final int background;

    /**
     * Reads the saved setting and registers both confirmation paths. It must run before the
     * activity is started, because registerForActivityResult refuses later registration.
     */
    AppLock(MainActivity activity, int background) {
        this.activity = activity;
        this.background = background;
        this.prefs = activity.getSharedPreferences("shell", Context.MODE_PRIVATE);
        this.keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        this.on = prefs.getBoolean(KEY_ON, false);

        this.screenLock = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Any other result, including backing out of the credential screen, counts as a
                // refusal.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    yes();
                } else {
                    no();
                }
            }
        );

        Executor executor = ContextCompat.getMainExecutor(activity);
        this.prompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult r) {
                yes();
            }

            @Override
            public void onAuthenticationError(int code, @NonNull CharSequence message) {
                // Timeouts and cancels are refusals. Any other error, such as no enrolled
                // biometrics, a lockout, or the "Use screen lock" negative button below API 30,
                // falls back to the credential screen.
                switch (code) {
                    case BiometricPrompt.ERROR_TIMEOUT:
                    case BiometricPrompt.ERROR_CANCELED:
                    case BiometricPrompt.ERROR_USER_CANCELED:
                        no();
                        break;
                    default:
                        askScreenLock();
                }
            }
        });
    }

    boolean isOn() {
        return on;
    }

    boolean isLocked() {
        return locked;
    }

    // Can the phone confirm the user at all? Without a screen lock the app lock
    // could never be opened.
    boolean phoneHasLock() {
        return keyguard != null && keyguard.isDeviceSecure();
    }

    // Locks on a fresh start, or after too long away; a recreation within the
    // grace window stays open.
    void onCreate() {
        protect();
        // With the lock off, only the recents protection applies, and the task is marked open.
        if (!on) { unlocked = true; return; }
        // Locks on a cold start, where unlocked is still false from class load or was reset by a
        // finishing stop. It also locks when the grace window has passed, e.g. when leftAt is 90 s
        // old.
        if (!unlocked || awayTooLong()) lock();
    }

    // Every return to the screen relocks once leftAt is a minute or more old.
    void onStart() {
        // locked is checked first so an already-locked screen is not locked again, which would
        // reset asked.
        if (on && !locked && awayTooLong()) lock();
        // Cleared as soon as it's evaluated, so it is only counted once.
        leftAt = 0;
    }

    // Prompt on resume, not on start, so the OS popup never blocks the first draw.
    void onResume() {
        // asked limits this to once per visit: onStop resets it, and the Unlock button calls
        // askToUnlock directly.
        if (locked && !asked && !asking && !signingOut) {
            asked = true;
            activity.getWindow().getDecorView().post(this::askToUnlock);
        }
    }

    // The grace timestamp starts when the activity leaves the screen.
    void onStop() {
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
        leftAt = SystemClock.elapsedRealtime();
        // A finishing activity is a real close, however soon it comes back.
        if (activity.isFinishing()) unlocked = false;
        // Ask again on the next return unless a prompt is still up.
        if (locked && !asking) asked = false;
    }

    void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed here; a recreated activity builds a fresh cover when it locks.
        if (cover != null) cover.dismiss();
        cover = null;
        coverView = null;
    }

    // After a minute or more away the grace window has run out.
    private static boolean awayTooLong() {
        // A leftAt of 0 means no stop is pending, so a first start never counts as away. E.g. left
        // at 100,000 and now 160,000 gives 60,000, which is past the window.
        return leftAt > 0 && SystemClock.elapsedRealtime() - leftAt >= GRACE_MS;
    }

    // Called from the settings switch. Confirms through the OS before the
    // setting changes; if it can't be confirmed (no change, or no screen lock)
    // the setting stays and the page is re-rendered to match it.
    void set(boolean next) {
        // Only one ask may hold onYes and onNo at a time.
        if (locked || asking) {
            return;
        }
        if (next == on || !phoneHasLock()) {
            activity.lockChanged();
            return;
        }
        String title = next ? "Turn on the app lock" : "Turn off the app lock";
        // Both outcomes call lockChanged; only a confirmed one saves the new value first.
        ask(title, () -> {
            save(next);
            unlocked = true;     // changing the setting is not locking the app
            activity.lockChanged();
        }, activity::lockChanged);
    }

    private void save(boolean next) {
        on = next;
        // commit writes synchronously, so the value is on disk before protect and lockChanged run.
        prefs.edit().putBoolean(KEY_ON, next).commit();
        protect();
    }

    // Keeps the app's content out of the recents preview while the lock is on.
    private void protect() {
        // From API 33 only the recents thumbnail is blocked. Older versions use FLAG_SECURE, which
        // also blocks screenshots and recording of the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.setRecentsScreenshotEnabled(!on);
        } else if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void lock() {
        locked = true;
        // Clearing unlocked makes a recreation before unlocking lock again; clearing asked lets
        // the next onResume raise the prompt.
        unlocked = false;
        asked = false;
        activity.hideContent(true);
        showCover();
        // A lock with nothing left to open it would trap the user on this screen,
        // so turn it off instead.
        if (!phoneHasLock()) phoneLockRemoved();
    }

    private void unlock() {
        locked = false;
        // Lets recreations in this task skip the lock until a finishing stop or an expired grace
        // window.
        unlocked = true;
        signingOut = false;
        activity.hideContent(false);
        hideCover();
    }

    private void askToUnlock() {
        // Re-checked because this runs later from a posted task or a tap, when the state may have
        // changed.
        if (!locked || asking || signingOut) return;
        // The screen lock can vanish while the app sits locked, so it is checked again here as
        // well as in lock.
        if (!phoneHasLock()) { phoneLockRemoved(); return; }
        String title = "Unlock " + activity.getString(R.string.app_name);
        // No callbacks: success reaches unlock through yes, and a refusal leaves the cover and its
        // Unlock button for another try.
        ask(title, null, null);
    }

    // The screen lock is gone: sign out of the site, turn the lock off and open up.
    private void phoneLockRemoved() {
        // Both lock and askToUnlock can get here, so a second sign-out is ignored while the first
        // is in flight.
        if (signingOut) return;
        signingOut = true;
        activity.signOutWeb(() -> save(false), this::unlock);
    }

    // Biometrics or the screen lock from API 30; below that only biometrics,
    // with the screen lock behind the negative button. Some builds throw, so any
    // failure falls back to the screen lock.
    private void ask(String title, Runnable yes, Runnable no) {
        // Stored before any prompt starts because the answer can come from the biometric callback
        // or the credential screen, and both read these in yes or no.
        onYes = yes;
        onNo = no;
        asking = true;

        BiometricPrompt.PromptInfo.Builder b = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setConfirmationRequired(false);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                b.setAllowedAuthenticators(BIOMETRIC_WEAK | DEVICE_CREDENTIAL);
            } else {
                // Without usable biometrics, e.g. none enrolled, it goes straight to the
                // credential screen.
                if (BiometricManager.from(activity).canAuthenticate(
                        BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) {
                    askScreenLock();
                    return;
                }
                // Without DEVICE_CREDENTIAL the prompt requires a negative button; pressing it
                // arrives as an error and reaches askScreenLock.
                b.setAllowedAuthenticators(BIOMETRIC_WEAK)
                 .setNegativeButtonText("Use screen lock");
            }
            prompt.authenticate(b.build());
        } catch (RuntimeException e) {
            askScreenLock();
        }
    }

    @SuppressWarnings("deprecation")
    private void askScreenLock() {
        // The platform returns null when the phone has no secure lock; null or a failed launch is
        // treated as a refusal.
        Intent intent = keyguard == null ? null
            : keyguard.createConfirmDeviceCredentialIntent(activity.getString(R.string.app_name), null);
        if (intent == null) { no(); return; }
        try {
            screenLock.launch(intent);
        } catch (RuntimeException e) {
            no();
        }
    }

    private void yes() {
        // The callback is taken and asking cleared first, so it runs with no ask pending. During a
        // sign-out the cover stays until signOutWeb calls unlock.
        Runnable y = onYes;
        clear();
        if (locked && !signingOut) unlock();
        if (y != null) y.run();
    }

    /**
     * locked is left as it is, so a refused unlock keeps the cover up; only set passes a callback
     * here.
     */
    private void no() {
        Runnable n = onNo;
        onNo = onYes = null;
        asking = false;
        if (n != null) n.run();
    }

    private void clear() {
        onYes = onNo = null;
        asking = false;
    }

    // Builds the cover as its own window and shows it, in light or dark colors
    // after the phone's night mode.
    private void showCover() {
        // One cover per AppLock; a repeated lock keeps the existing one.
        if (cover != null) return;
        float d = activity.getResources().getDisplayMetrics().density;

        Configuration cfg = activity.getResources().getConfiguration();
        boolean night = (cfg.uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;

        int bgLight = 0xFFF5F7FB, bgDark = 0xFF0B1426;
        int inkLight = NAVY, inkDark = Color.WHITE;
        int subLight = 0xFF5B6478, subDark = 0xB3FFFFFF;

        int bg    = night ? bgDark : bgLight;
        int ink   = night ? inkDark : inkLight;
        int sub   = night ? subDark : subLight;

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(bg);
        // Clickable, so taps on empty space are taken by the cover and go no further.
        root.setClickable(true);

        // ── The app's mark and name ──────────────────────────────────────────
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);

        // Raised on a rounded shadow in light mode only.
        ImageView mark = new ImageView(activity);
        mark.setImageResource(R.drawable.my_niaga_lock_mark);
        mark.setContentDescription(activity.getString(R.string.app_name));
        // 6 dp lifted into pixels by density; dark mode gets no shadow.
        mark.setElevation(night ? 0 : 6 * d);
        mark.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                // Corner radius is 23% of the width: the 88 dp mark gets corners of about 20 dp.
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), v.getWidth() * 0.23f);
            }
        });
        // 88 dp in pixels, e.g. 264 at density 3.
        int size = (int) (88 * d);
        body.addView(mark, new LinearLayout.LayoutParams(size, size));

        TextView name = new TextView(activity);
        name.setText(activity.getString(R.string.app_name));
        name.setTextColor(ink);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        name.setLetterSpacing(-0.01f);
        name.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = (int) (24 * d);
        body.addView(name, nameLp);

        TextView hint = new TextView(activity);
        hint.setText("Unlock with your fingerprint or face");
        hint.setTextColor(sub);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = (int) (8 * d);
        body.addView(hint, hintLp);

        FrameLayout.LayoutParams bodyLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        bodyLp.bottomMargin = (int) (64 * d);    // sits a little above true centre
        root.addView(body, bodyLp);

        // ── Actions, anchored above the nav bar by the insets below ──────────
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.VERTICAL);
        actions.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView go = new TextView(activity);
        go.setText("Unlock");
        go.setAllCaps(false);
        go.setTextColor(Color.WHITE);
        go.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        go.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        go.setGravity(Gravity.CENTER);
        go.setFocusable(true);
        go.setClickable(true);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(ORANGE);
        pill.setCornerRadius(28 * d);
        go.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), pill, null));
        // Clears asking before asking again, so a tap can reopen the prompt. askToUnlock still
        // refuses while signing out or once unlocked.
        go.setOnClickListener(v -> { asking = false; askToUnlock(); });
        actions.addView(go, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            (int) (56 * d)));
        TextView pin = new TextView(activity);
        pin.setText("Your phone's PIN, pattern or password also works");
        pin.setTextColor(sub);
        pin.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        pin.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pinLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pinLp.topMargin = (int) (14 * d);
        actions.addView(pin, pinLp);

        FrameLayout.LayoutParams actLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // 28 dp on the sides and bottom, added to the inset padding set below.
        actLp.setMargins((int) (28 * d), 0, (int) (28 * d), (int) (28 * d));
        root.addView(actions, actLp);

        // The window draws behind the bars, so the insets become padding on the root; consuming
        // them stops the children padding a second time.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sys = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(sys.left, sys.top, sys.right, sys.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // A full-screen, title-less theme lets the dialog cover the whole display.
        cover = new ComponentDialog(activity, android.R.style.Theme_Black_NoTitleBar);
        cover.setContentView(root);
        // Not cancelable, so back and outside taps cannot dismiss it; back is handled by the
        // callback below.
        cover.setCancelable(false);

        // Back sends to the launcher instead of letting a full-screen window dismiss itself.
        cover.getOnBackPressedDispatcher().addCallback(cover, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Moves the whole task to the back, even when this activity is not its root.
                activity.moveTaskToBack(true);
            }
        });

        Window w = cover.getWindow();
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A transparent window background lets the root's color show edge to edge.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // No dialog animation for the cover.
            w.setWindowAnimations(0);
            // Draws behind the status and navigation bars.
            WindowCompat.setDecorFitsSystemWindows(w, false);
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
            WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(w, w.getDecorView());
            // Dark bar icons on the light background, light icons in night mode.
            ic.setAppearanceLightStatusBars(!night);
            ic.setAppearanceLightNavigationBars(!night);
        }

        coverView = root;
        cover.show();
    }

    private void hideCover() {
        // Fields are cleared before the fade, so a lock during the fade builds a new cover instead
        // of reusing the fading one.
        ComponentDialog dialog = cover;
        View v = coverView;
        cover = null;
        coverView = null;
        if (dialog == null) return;
        if (v != null && dialog.isShowing()) {
            // A 220 ms fade. The end action skips the dismiss if the activity has been destroyed
            // or the dialog is already closed.
            v.animate().alpha(0f).setDuration(220)
                .setInterpolator(new android.view.animation.DecelerateInterpolator())
                .withEndAction(() -> { if (!activity.isDestroyed() && dialog.isShowing()) dialog.dismiss(); })
                .start();
        } else {
            dialog.dismiss();
        }
    }
}
