/*
 * Runs as a foreground service for the length of a call. Each start command posts the ongoing-call
 * notification built by Notifier and takes a CPU wake lock and a Wi-Fi lock, which onDestroy
 * releases. A start command carrying ACTION_LEAVE, sent by the notification's button, instead runs
 * the shared onLeave callback and stops the service. Callers use the static start and stop helpers
 * rather than building intents themselves.
 */
package ir.belberia.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/** The foreground service kept alive for the length of a call. */
public final class CallService extends Service {
    static final String ACTION_LEAVE = "ir.belberia.app.LEAVE_CALL";

    static final String EXTRA_TITLE = "title";

    /** Asks the page to leave the call when the notification's Leave action is tapped.
     * {@link MainActivity} assigns it and clears it again in {@code onDestroy}. */
    static volatile Runnable onLeave;

    /**
     * From API 26 startForegroundService is used, which obliges onStartCommand to call
     * startForeground soon after. The title ends up after the notification heading.
     */
    static void start(Context c, String title) {
        Intent i = new Intent(c, CallService.class).putExtra(EXTRA_TITLE, title);
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
    }

    static void stop(Context c) {
        c.stopService(new Intent(c, CallService.class));
    }

    private PowerManager.WakeLock cpu;

    private WifiManager.WifiLock wifi;

    @Override
    public int onStartCommand(Intent i, int flags, int id) {
        // A Leave tap posts no notification and takes no locks; stopSelf ends the service, so
        // onDestroy releases whatever an earlier start command held.
        if (i != null && ACTION_LEAVE.equals(i.getAction())) {
            Runnable leave = onLeave;  // read once: it is cleared on another thread
            if (leave != null) leave.run();
            stopSelf();
            return START_NOT_STICKY;
        }

        // A null intent, or one without the extra, gives a null title, which callOngoing treats as
        // empty.
        Notification n = Notifier.callOngoing(
                this, i != null ? i.getStringExtra(EXTRA_TITLE) : null, leaveIntent());
        try {
            // From API 30 the foreground service types are passed explicitly; both media playback
            // and microphone are declared together.
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(
                        Notifier.CALL_ONGOING_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(Notifier.CALL_ONGOING_ID, n);
            }
        } catch (Exception e) {
            // The system refused the foreground start: stop without holding any locks.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Locks are taken only after startForeground succeeds. Repeated start commands reuse
        // CALL_ONGOING_ID, so the notification is replaced, and hold() keeps locks it already has.
        hold();
        // If the process is killed the system does not recreate the service; only a new start()
        // brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Both locks are non-reference-counted, so one release frees each no matter how many start
        // commands came in. Nulling the fields lets a later hold() create fresh locks.
        if (cpu != null && cpu.isHeld()) cpu.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
        cpu = null;
        wifi = null;
        super.onDestroy();
    }

    /**
     * Request code 1 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent.
     * FLAG_IMMUTABLE stops the sender from altering its action.
     */
    private PendingIntent leaveIntent() {
        Intent i = new Intent(this, CallService.class).setAction(ACTION_LEAVE);
        return PendingIntent.getService(
                this, 1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void hold() {
        if (cpu == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "belberia:call");
            cpu.setReferenceCounted(false);
            // The wake lock lapses by itself after 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours,
            // even if onDestroy never runs.
            cpu.acquire(6 * 60 * 60 * 1000L);
        }
        if (wifi == null) {
            WifiManager wm =
                    (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // When no Wi-Fi service is available, only the CPU lock is held.
            if (wm != null) {
                @SuppressWarnings("deprecation") // WIFI_MODE_FULL_LOW_LATENCY requires API 29.
                int mode = Build.VERSION.SDK_INT >= 29
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifi = wm.createWifiLock(mode, "belberia:call");
                wifi.setReferenceCounted(false);
                wifi.acquire();
            }
        }
    }
}
