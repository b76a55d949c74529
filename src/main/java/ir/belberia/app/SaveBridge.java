/*
 * Receives a file from the page in base64 chunks and writes it to Downloads. From API 29 it goes
 * through a pending MediaStore entry, and before that into a File. The synchronized methods keep
 * begin, write and end in order when the page calls them. Only begin checks the gate, so later
 * writes need an open stream that begin created.
 */
package ir.belberia.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Lets the trusted page save a file into Downloads.
 *
 * <p>{@link #begin} reserves the target, {@link #write} appends base64 chunks, and {@link #end}
 * publishes the file on success or deletes it on failure or cancellation.
 */
public final class SaveBridge {
    private final Activity activity;
    private final PageGate gate;
    /**
     * Open target stream. It is null when no save is in progress.
     */
    private OutputStream out;
    private Uri pending;
    /**
     * Target file before API 29. It is deleted in finish unless the file was published.
     */
    private File legacy;
    private String name;

    SaveBridge(Activity activity, PageGate gate) {
        this.activity = activity;
        this.gate = gate;
    }

    /** Starts a new file; any unfinished one is discarded. */
    @JavascriptInterface
    public synchronized boolean begin(String fileName, String contentType) {
        if (!gate.trusted()) return false;
        // Any unfinished earlier file is closed and deleted first.
        finish(false);
        name = clean(fileName);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues item = new ContentValues();
                item.put(MediaStore.Downloads.DISPLAY_NAME, name);
                item.put(MediaStore.Downloads.MIME_TYPE,
                        contentType == null || contentType.isEmpty()
                                ? "application/octet-stream" : contentType);
                item.put(MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/Voice Squad");
                // A pending entry stays hidden from other apps until finish clears the flag.
                item.put(MediaStore.Downloads.IS_PENDING, 1);
                ContentResolver resolver = activity.getContentResolver();
                pending = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, item);
                if (null == pending) return false;
                out = resolver.openOutputStream(pending);
            } else {
                // Before API 29 the file goes into the app's own external Downloads directory.
                File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (null == dir) return false;
                legacy = new File(dir, name);
                out = new FileOutputStream(legacy);
            }
            return null != out;
        } catch (Exception e) { finish(false); return false; }
    }

    /** Appends one base64-encoded chunk. */
    @JavascriptInterface
    public synchronized boolean write(String base64) {
        // Writes before a successful begin are refused.
        if (null == out) return false;
        // A chunk that fails to decode or write discards the whole file.
        try { out.write(Base64.decode(base64, Base64.DEFAULT)); return true; }
        catch (Exception e) { finish(false); return false; }
    }

    /** Publish on success, discard on cancellation/failure. Returns whether a file was saved. */
    @JavascriptInterface
    public synchronized boolean end(boolean ok) {
        boolean saved = finish(ok);
        if (ok && saved) {
            String where = name;
            activity.runOnUiThread(() -> Toast.makeText(activity,
                    "در «دانلودها» ذخیره شد: " + where, Toast.LENGTH_SHORT).show());
        }
        return ok && saved;
    }

    private boolean finish(boolean publish) {
        // Counts as saved only if a stream was open and closing it succeeded.
        boolean saved = null != out;
        try { if (null != out) out.close(); } catch (Exception e) { saved = false; }
        out = null;
        if (null != pending) {
            ContentResolver resolver = activity.getContentResolver();
            if (publish && saved) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.Downloads.IS_PENDING, 0);
                resolver.update(pending, done, null, null);
            } else {
                // On cancel or failure the pending entry is deleted, so no partial file is left.
                resolver.delete(pending, null, null);
            }
            pending = null;
        }
        // The legacy file is deleted unless it was published and closed cleanly.
        if (null != legacy && (!publish || !saved)) legacy.delete();
        legacy = null;
        return saved;
    }

    private static String clean(String requested) {
        // Path separators, wildcard characters, quotes and control characters each become an
        // underscore.
        String safe = null == requested ? "" : requested
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (safe.isEmpty() || safe.equals(".") || safe.equals("..")) safe = "voice-squad-file";
        // Keeps the last 120 characters so the extension survives. A 150-character name loses its
        // first 30.
        return safe.length() > 120 ? safe.substring(safe.length() - 120) : safe;
    }
}
