/*
 * Holds the trusted host and the URL of the current page, and reports whether that page's host
 * matches exactly.
 */
package ir.belberia.app;

import android.net.Uri;

/**
 * Decides whether the page currently loaded may use the native bridges: only pages on the
 * configured host are trusted.
 */
final class PageGate {
    private final String host;
    private volatile String page = "";

    PageGate(String trustedHost) {
        host = trustedHost;
    }

    /** Records the URL of the page currently loaded. */
    void setPage(String url) {
        // A null URL is stored as empty, which has no host and so is never trusted.
        page = null == url ? "" : url;
    }

    /** Whether the current page is on the configured host. */
    boolean trusted() {
        try {
            // An exact, case-sensitive match. Subdomains and URLs without a host give false.
            return host.equals(Uri.parse(page).getHost());
        } catch (Exception ignored) {
            return false;
        }
    }
}
