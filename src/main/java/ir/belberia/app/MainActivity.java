/*
 * Hosts the whole app in one CallWebView. onCreate configures it, registers three JavaScript
 * bridges that share one PageGate, and routes links, media permission requests and file choosers
 * between the page and Android. The WebViewClient keeps the gate and the loaded flag in step with
 * navigation. A notification intent carrying a place is either run at once or parked in
 * pendingOpen until onPageFinished. Permission and chooser requests each hold one pending WebView
 * callback, which the matching Android result answers and clears.
 */
package ir.belberia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The app is this page: one Activity, one WebView. */
public class MainActivity extends Activity {
    /**
     * Request codes tell results apart. NotifyBridge requests with code 3, and
     * onRequestPermissionsResult ignores that code.
     */
    private static final int ASK_MEDIA = 1;
    private static final int ASK_FILE = 2;

    private CallWebView web;
    /** Tracks the loaded page so the bridges only answer our host. */
    private PageGate gate;

    /** Tap on a notification which opened the app before the page was loaded. */
    private Intent pendingOpen;

    /**
     * False from onPageStarted until onPageFinished; onNewIntent uses it to choose between opening
     * a place now and deferring it.
     */
    private boolean loaded;
    /**
     * At most one chooser callback is pending; a new chooser answers the old one with null first.
     */
    private ValueCallback<Uri[]> waitingFile;
    private PermissionRequest waitingPermission;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // One dark color for the system bars and the WebView.
        getWindow().setStatusBarColor(Color.parseColor("#121214"));
        getWindow().setNavigationBarColor(Color.parseColor("#121214"));

        // The views are built in code with the Activity as context, and the same dark color is
        // used behind the page.
        web = new CallWebView(this);
        web.setBackgroundColor(Color.parseColor("#121214"));
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets the page play sound, such as a ringtone, without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // The page cannot read local files or content URIs, and it cannot open extra windows.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(false);
        // Lets the page recognise the Android app and its version.
        s.setUserAgentString(s.getUserAgentString() + " BelbeRiaAndroid/" + BuildConfig.VERSION_NAME);
        if (Build.VERSION.SDK_INT >= 26) {
            // Keep the renderer important even while the app is not visible.
            web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        // The bridges only answer pages on our host.
        gate = new PageGate(BuildConfig.SITE_HOST);
        // The page reaches these as window.vsqAndroidSave, window.vsqAndroidCall and
        // window.vsqAndroidNotify. All three share one gate, so they agree on which page is
        // trusted.
        web.addJavascriptInterface(new SaveBridge(this, gate), "vsqAndroidSave");
        web.addJavascriptInterface(new CallBridge(this, gate, web), "vsqAndroidCall");
        web.addJavascriptInterface(new NotifyBridge(this, gate), "vsqAndroidNotify");

        // The notification's Leave action asks the page to leave the call.
        CallService.onLeave = () -> runOnUiThread(() -> web.evaluateJavascript(
                "window.vsqLeaveCall && window.vsqLeaveCall()", null));

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri url = req.getUrl();

                if (BuildConfig.SITE_HOST.equals(url.getHost())) return false;

                // Not ours: open it outside the app.
                try {
                    // If no app can handle the link, it is dropped silently.
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (Exception ignored) {
                }
                // True stops the WebView from loading the foreign link in either case.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // The gate follows the new URL as soon as loading begins, so bridges stop
                // answering a page that is being left.
                gate.setPage(url);
                loaded = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                gate.setPage(url);
                loaded = true;
                // pendingOpen is cleared before use, so a later reload does not open the same
                // place again.
                if (pendingOpen != null) {
                    Intent open = pendingOpen;
                    pendingOpen = null;
                    openPlace(open);
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest req) {
                // Only our host may use the microphone and camera.
                Uri origin = req.getOrigin();
                // Requests from any other origin host are denied outright, whatever resources they
                // ask for.
                if (!BuildConfig.SITE_HOST.equals(origin.getHost())) {
                    req.deny();
                    return;
                }

                // Only audio and video capture map to Android permissions; other resource types
                // add nothing to the list.
                List<String> needed = new ArrayList<>();
                for (String r : req.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                        needed.add(Manifest.permission.RECORD_AUDIO);
                    }
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) {
                        needed.add(Manifest.permission.CAMERA);
                    }
                }

                List<String> missing = new ArrayList<>();
                for (String p : needed) {
                    if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
                }

                // With every needed permission already granted, the request is answered at once
                // with all requested resources.
                if (missing.isEmpty()) {
                    req.grant(req.getResources());
                    return;
                }

                // Android asks one set at a time, so a request made while another waits for its
                // answer is denied rather than left hanging.
                if (waitingPermission != null) {
                    req.deny();
                    return;
                }
                // Ask Android first; the answer arrives in onRequestPermissionsResult.
                waitingPermission = req;
                // The request waits in waitingPermission until the Android dialog answers.
                requestPermissions(missing.toArray(new String[0]), ASK_MEDIA);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // Each WebView chooser callback must be answered, so the previous one is told that
                // nothing was picked.
                if (waitingFile != null) waitingFile.onReceiveValue(null);
                waitingFile = cb;

                // createIntent builds the chooser from the page's accept types; multiple selection
                // is allowed only in MODE_OPEN_MULTIPLE.
                Intent i = params.createIntent();
                i.putExtra(
                        Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(i, ASK_FILE);
                } catch (Exception e) {
                    waitingFile = null;
                    // Returning false tells the WebView no chooser was shown, so the callback is
                    // not kept.
                    return false;
                }
                return true;
            }
        });

        // On a cold start from a notification the page is not loaded yet, so the intent waits for
        // onPageFinished. A recreated activity gets the same intent again, so it takes only a tap
        // that was still waiting from its saved state.
        if (state != null) {
            pendingOpen = state.getParcelable("pendingOpen");
        } else if (getIntent() != null && getIntent().hasExtra(Notifier.EXTRA_PLACE)) {
            pendingOpen = getIntent();
        }
        // After recreation the saved WebView state is used instead of a fresh load.
        if (state != null) {
            web.restoreState(state);
        } else {
            web.loadUrl(startUrl(getIntent()));
        }

        // Resume listening for notifications if a token is stored.
        if (!NotifyService.prefs(this).getString("token", "").isEmpty()) {
            // The token is written by NotifyBridge.start and removed by stop. A failure to start
            // listening is ignored so the app still opens.
            try {
                NotifyService.start(this);
            } catch (Exception ignored) {
            }
        }
    }

    /** Asks the page to open the place from a notification, retrying until the page
     * is ready for it. */
    private void openPlace(Intent intent) {
        // An intent without a place, such as a plain tap on the ongoing-call notification, does
        // nothing here.
        String place = intent.getStringExtra(Notifier.EXTRA_PLACE);
        if (place == null) return;
        boolean answer = intent.getBooleanExtra(Notifier.EXTRA_ANSWER, false);
        String json;
        try {
            // Parsing and re-serializing makes only a valid JSON object reach the script text;
            // anything else drops the tap.
            json = new JSONObject(place).toString();
        } catch (Exception e) {
            return;
        }
        // The place is opened inside the page rather than by reloading it.
        String js =
                "(function go(n){ if (window.vsqOpenPlace && window.vsqOpenPlace("
                        + json
                        + ", "
                        + answer
                        + ")) return; if (n < 60) setTimeout(function(){ go(n + 1); }, 500); })(0)";
        // The script retries go(0) through go(60), up to 61 attempts 500 ms apart (about 30 s). It
        // stops once vsqOpenPlace returns a truthy value. answer is spliced in as the literal true
        // or false.
        web.evaluateJavascript(js, null);
    }

    /** Opens a link in the app only if it points at our host. */
    private String startUrl(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            String host = uri != null ? uri.getHost() : null;
            if (BuildConfig.SITE_HOST.equals(host)) return uri.toString();
        }
        return BuildConfig.START_URL;
    }

    /** A notification tap or link while the app is already open. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Notifier.open uses FLAG_ACTIVITY_SINGLE_TOP, so taps while the activity is on top arrive
        // here rather than in onCreate.
        if (intent.hasExtra(Notifier.EXTRA_PLACE)) {
            // Wait for the page if it is still loading.
            if (loaded) {
                openPlace(intent);
            } else {
                pendingOpen = intent;
            }
            return;
        }
        // A link to another host delivered here is ignored; the current page stays.
        Uri uri = intent.getData();
        if (uri != null && BuildConfig.SITE_HOST.equals(uri.getHost())) {
            web.loadUrl(uri.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // Other request codes, such as NotifyBridge's notification request, are left alone.
        if (code != ASK_MEDIA || waitingPermission == null) return;
        // One denied permission denies the whole WebView request, and so does an empty answer to
        // a request that was cut short.
        boolean all = results.length > 0;
        for (int r : results) all &= r == PackageManager.PERMISSION_GRANTED;
        if (all) {
            waitingPermission.grant(waitingPermission.getResources());
        } else {
            waitingPermission.deny();
        }
        waitingPermission = null;
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != ASK_FILE || waitingFile == null) return;
        Uri[] picked = null;
        if (result == RESULT_OK && data != null) {
            // Multiple picks come back as ClipData, a single pick as getData. Cancelling leaves
            // picked null, which tells the WebView nothing was chosen.
            if (data.getClipData() != null) {
                picked = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < picked.length; i++) {
                    picked[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                picked = new Uri[] {data.getData()};
            }
        }
        // The callback is answered once and cleared, so the next chooser starts fresh.
        waitingFile.onReceiveValue(picked);
        waitingFile = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putParcelable("pendingOpen", pendingOpen);
        // The WebView history goes into the same bundle that onCreate restores.
        web.saveState(state);
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) {
            web.goBack();
        } else {
            // Moving the task back keeps the activity and its page alive. Finishing it would run
            // onDestroy and end any call.
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        // The page goes with the activity, so the call service goes too.
        CallService.onLeave = null;
        // onLeave is cleared first, so a late Leave tap cannot reach the destroyed WebView. Only
        // then are the service stopped and the page destroyed.
        CallService.stop(this);
        web.destroy();
        super.onDestroy();
    }
}
