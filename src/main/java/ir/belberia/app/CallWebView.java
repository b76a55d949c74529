/*
 * Overrides the window visibility the WebView sees. While inCall is true it always reports
 * VISIBLE. The real platform value is kept in actual, so setInCall(false) can hand that back.
 */
package ir.belberia.app;

import android.content.Context;
import android.webkit.WebView;

/** Holds the WebView at VISIBLE for the length of a call, and returns it to its real
 * window visibility when the call ends. */
final class CallWebView extends WebView {
    /** Last visibility the platform reported, not the value imposed during a call. */
    private int actual = VISIBLE;

    private boolean inCall;

    CallWebView(Context c) {
        super(c);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        actual = visibility;
        super.onWindowVisibilityChanged(inCall ? VISIBLE : visibility);
    }

    void setInCall(boolean on) {
        inCall = on;
        // Calling the super method directly changes what the WebView sees without touching actual.
        super.onWindowVisibilityChanged(on ? VISIBLE : actual);
    }
}
