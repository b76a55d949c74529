/*
 * Keeps a foreground service alive that repeatedly polls the push endpoint and turns each returned
 * note into a notification. A start command checks for a stored token and notification permission,
 * goes foreground, and starts one worker thread that runs the poll loop. Each poll reads the
 * stored base URL and token again, so changes take effect on the next round. The worker and
 * onDestroy share the running flag and the open connection, so either side can end the loop.
 */
package ir.belberia.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that long-polls {@code /v1/push/stream} and shows the returned notes as
 * notifications.
 */
public final class NotifyService extends Service {
    /**
     * Shared-preferences file that holds the base URL and the bearer token read by the poll loop.
     */
    static final String PREFS = "notify";
    private Thread worker;
    /**
     * The connection now being read. It is volatile so onDestroy, on another thread, can
     * disconnect it and unblock the worker.
     */
    private volatile HttpURLConnection open;
    private volatile boolean running;

    static void start(Context c) {
        Intent i = new Intent(c, NotifyService.class);
        // From API 26 a background start must use startForegroundService, and the service must
        // then call startForeground quickly.
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
    }

    static void stop(Context c) {
        c.stopService(new Intent(c, NotifyService.class));
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no token, or no permission to notify, the service stops and asks not to be
        // restarted.
        if (prefs(this).getString("token", "").isEmpty() || !Notifier.permitted(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // The foreground service type depends on the API level. Before 29 no type is passed.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(Notifier.LISTENING_ID, Notifier.listening(this),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else if (Build.VERSION.SDK_INT >= 29) {
                startForeground(Notifier.LISTENING_ID, Notifier.listening(this),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(Notifier.LISTENING_ID, Notifier.listening(this));
            }
        } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }
        // Later start commands reuse a live worker, so only one poll loop ever runs.
        if (worker == null || !worker.isAlive()) {
            running = true;
            worker = new Thread(this::listen, "belberia-notes");
            worker.start();
        }
        return START_STICKY;
    }

    private void listen() {
        // Backoff in milliseconds. Failures double it up to a 60 s cap (2, 4, 8, 16, 32, 60 s),
        // and a successful poll resets it to 2 s.
        long delay = 2000;
        while (running) {
            SharedPreferences p = prefs(this);
            String base = p.getString("base", ""), token = p.getString("token", "");
            // A cleared base URL or token ends the loop, which also stops the service.
            if (base.isEmpty() || token.isEmpty()) break;
            try {
                int code = collect(base, token);
                if (code == 401 || code == 404) {
                    // token rejected: forget it and stop listening
                    p.edit().remove("token").apply();
                    break;
                }
                delay = code == 200 ? 2000 : Math.min(delay * 2, 60_000);
                // a completed poll reconnects at once
                if (code == 200) continue;
            } catch (Exception e) {
                delay = Math.min(delay * 2, 60_000);
            }
            // An interrupt from onDestroy ends the wait and the loop.
            try { Thread.sleep(delay); } catch (InterruptedException e) { break; }
        }
        running = false;
        // Whenever the loop ends, the service stops with it.
        stopSelf();
    }

    private int collect(String base, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/v1/push/stream").openConnection();
        open = c;
        try {
            c.setConnectTimeout(15_000);
            // A poll that sends nothing for 75 s throws, and the loop counts it as a failure with
            // backoff.
            c.setReadTimeout(75_000);
            c.setRequestProperty("Authorization", "Bearer " + token);
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            // Other status codes go back to listen, which treats 401 and 404 as a rejected token.
            if (code != 200) return code;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops once 512 KiB are collected. The size is checked before each write,
                // so up to one more buffer can be added.
                for (int n; (n = in.read(buffer)) > 0 && bytes.size() < 512 * 1024; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONArray notes = new JSONObject(bytes.toString("UTF-8"))
                        .optJSONArray("notes");
                // A missing notes array, or an entry that is not an object, is skipped.
                for (int i = 0; notes != null && i < notes.length(); i++) {
                    JSONObject note = notes.optJSONObject(i);
                    if (null != note) Notifier.show(this, note);
                }
            }
            return 200;
        } finally {
            open = null;
            c.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // Order matters here. The flag stops new rounds, disconnecting breaks a blocked read, and
        // the interrupt breaks the sleep.
        running = false;
        HttpURLConnection c = open;
        if (null != c) c.disconnect();
        if (null != worker) worker.interrupt();
        super.onDestroy();
    }

    /**
     * Binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
