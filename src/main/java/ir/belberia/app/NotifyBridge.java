/*
 * Lets a trusted page check and request notification permission, post notifications through
 * Notifier, and turn background listening on or off. start stores the base and token in
 * NotifyService's preferences before starting that service. stop removes the token, which
 * MainActivity checks at launch to decide whether to resume listening. Every method first checks
 * the shared PageGate and does nothing, or returns false, for other pages.
 */
package ir.belberia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

final class NotifyBridge {
    /**
     * The result arrives in MainActivity.onRequestPermissionsResult, which ignores this code; the
     * page can read the outcome through permitted().
     */
    private static final int ASK_NOTIFY = 3;

    private final Activity activity;
    private final PageGate gate;

    NotifyBridge(Activity activity, PageGate gate) {
        this.activity = activity;
        this.gate = gate;
    }

    @JavascriptInterface
    public boolean permitted() {
        // Untrusted pages always get false, whatever the real permission state is.
        return gate.trusted() && Notifier.permitted(activity);
    }

    @JavascriptInterface
    public void request() {
        if (!gate.trusted()) return;
        // The permission dialog and settings screen are launched on the UI thread, since bridge
        // calls arrive on a background thread.
        activity.runOnUiThread(
                () -> {
                    if (Build.VERSION.SDK_INT >= 33) {
                        activity.requestPermissions(
                                new String[] {Manifest.permission.POST_NOTIFICATIONS}, ASK_NOTIFY);
                    } else {
                        // Before Android 13 there is no runtime permission: open the
                        // app's notification settings instead.
                        Intent i =
                                new Intent(
                                        Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                        try {
                            activity.startActivity(i);
                        } catch (Exception ignored) {
                        }
                    }
                });
    }

    /** Shows a notification described by the page as JSON. */
    @JavascriptInterface
    public void show(String json) {
        if (!gate.trusted()) return;
        try {
            // Malformed JSON or any failure while posting is dropped silently.
            Notifier.show(activity, new JSONObject(json));
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void start(String base, String token) {
        if (!gate.trusted()) return;
        // A null base or token, or an empty token, is ignored.
        if (base == null || token == null || token.isEmpty()) return;
        // The token is only ever sent to our host.
        if (!BuildConfig.SITE_HOST.equals(Uri.parse(base).getHost())) return;

        // The stored token is what MainActivity checks at launch to start listening again.
        NotifyService.prefs(activity).edit().putString("base", base).putString("token", token).apply();
        NotifyService.start(activity);
        askToStayAwake();
    }

    /** Asks once to exempt the app from battery optimizations, unless it already is. */
    private void askToStayAwake() {
        SharedPreferences p = NotifyService.prefs(activity);
        // Asked at most once. For example, after the first prompt the flag stays true even if the
        // user declined.
        if (p.getBoolean("asked-awake", false)) return;

        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // An app that is already exempt returns without setting the flag, so it is asked again if
        // the exemption is later revoked.
        if (pm.isIgnoringBatteryOptimizations(activity.getPackageName())) return;

        // The flag is saved before the screen opens, so a failed launch is not retried.
        p.edit().putBoolean("asked-awake", true).apply();
        activity.runOnUiThread(
                () -> {
                    try {
                        activity.startActivity(
                                new Intent(
                                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                        Uri.parse("package:" + activity.getPackageName())));
                    } catch (Exception ignored) {
                    }
                });
    }

    @JavascriptInterface
    public void stop() {
        if (!gate.trusted()) return;
        // Without a token the service has nothing to listen for.
        NotifyService.prefs(activity).edit().remove("token").apply();
        // Without the token, MainActivity also skips restarting the service on its next launch.
        NotifyService.stop(activity);
    }
}
