/*
 * Exposes two page-callable methods that, when the gate trusts the current page, start or stop the
 * call service and switch the WebView's forced visibility. The view change is posted to the UI
 * thread because JavaScript interface calls arrive on a background thread.
 */
package ir.belberia.app;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

/** Lets the page report the start and end of a call, so the call service runs and the
 * WebView stays visible for its length. */
final class CallBridge {
    private final Activity activity;
    private final Context context;
    private final PageGate gate;

    private final CallWebView web;

    CallBridge(Activity activity, PageGate gate, CallWebView web) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.gate = gate;
        this.web = web;
    }

    @JavascriptInterface
    public void started(String squad) {
        if (!gate.trusted()) return;
        // A null squad becomes an empty title, which callOngoing shows with no suffix after the
        // heading.
        CallService.start(context, squad == null ? "" : squad);
        activity.runOnUiThread(() -> web.setInCall(true));
    }

    @JavascriptInterface
    public void ended() {
        if (!gate.trusted()) return;
        CallService.stop(context);
        activity.runOnUiThread(() -> web.setInCall(false));
    }
}
