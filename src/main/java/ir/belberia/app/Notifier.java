/*
 * Creates the app's four notification channels on demand and builds every notification: the
 * ongoing-call one used by CallService, a listening one, and message or call notifications
 * described by page JSON. Taps go through open(), which targets MainActivity and carries the place
 * JSON and answer flag that MainActivity hands back to the page. Posting again with the same ID
 * replaces the earlier notification.
 */
package ir.belberia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

/** Builds and posts the app's notifications. */
final class Notifier {
    /** The place to open, as JSON, when a notification is tapped. */
    static final String EXTRA_PLACE = "place";

    /** Whether opening the place should also answer the call. */
    static final String EXTRA_ANSWER = "answer";

    /**
     * Channel IDs; a channel's settings are fixed once the channel first exists on a device.
     */
    private static final String MESSAGES = "messages";

    private static final String CALLS = "calls";

    /** The silent channel for the ongoing call. */
    private static final String IN_CALL = "in-call";

    /**
     * Distinct from LISTENING_ID, so the call and listening notifications never replace each
     * other.
     */
    static final int CALL_ONGOING_ID = 1;

    /** The silent channel shown while listening for notifications. */
    private static final String LISTENING = "listening";

    static final int LISTENING_ID = 2;

    private Notifier() {}

    private static NotificationManager manager(Context c) {
        NotificationManager m = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 26 there are no channels; the builder below then ignores the channel ID.
        if (Build.VERSION.SDK_INT >= 26) {
            // Safe to repeat: creating an existing channel keeps it.
            m.createNotificationChannel(new NotificationChannel(
                    MESSAGES, "پیام‌ها",
                    NotificationManager.IMPORTANCE_DEFAULT));

            NotificationChannel calls = new NotificationChannel(
                    CALLS, "تماس‌ها",
                    NotificationManager.IMPORTANCE_HIGH);
            // A delay of 0, then three 400 ms vibrations separated by 200 ms pauses.
            calls.setVibrationPattern(new long[] {0, 400, 200, 400, 200, 400});
            m.createNotificationChannel(calls);

            m.createNotificationChannel(new NotificationChannel(
                    IN_CALL, "در تماس",
                    NotificationManager.IMPORTANCE_LOW));

            NotificationChannel listening = new NotificationChannel(
                    LISTENING, "روشن برای اعلان‌ها",
                    NotificationManager.IMPORTANCE_MIN);
            // The listening channel shows no launcher badge.
            listening.setShowBadge(false);
            m.createNotificationChannel(listening);
        }
        return m;
    }

    /**
     * manager(c) runs first so the channel exists before anything is posted on it.
     */
    private static Notification.Builder builder(Context c, String channel) {
        manager(c);
        return (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, channel) : new Notification.Builder(c))
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFF5865F2);
    }

    /**
     * The id is the PendingIntent request code. Intents differing only in extras count as the same
     * PendingIntent, so distinct codes keep different places apart, and FLAG_UPDATE_CURRENT
     * refreshes the extras when a code repeats.
     */
    static PendingIntent open(Context c, String place, boolean answer, int id) {
        Intent i =
                new Intent(c, MainActivity.class)
                        // Started from a notification: a new task, or the activity already on top.
                        .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Without a place, MainActivity sees no EXTRA_PLACE and just shows the page.
        if (place != null) i.putExtra(EXTRA_PLACE, place);
        i.putExtra(EXTRA_ANSWER, answer);
        return PendingIntent.getActivity(
                c,
                id,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The ongoing call notification, with a single action: leaving the call. */
    static Notification callOngoing(Context c, String title, PendingIntent leave) {
        // The title is the one CallService passes in. For example, null or "" gives no suffix,
        // and "Alpha" gives " — Alpha". The tap intent uses request code 10.
        String suffix = title == null || title.isEmpty() ? "" : " — " + title;
        return builder(c, IN_CALL)
                .setContentTitle("در تماس صوتی" + suffix)
                .setContentText(
                        "وویس اسکواد صدای شما را می‌فرستد، حتی وقتی برنامه کنار است.")
                .setOngoing(true)
                .setContentIntent(open(c, null, false, 10))
                .addAction(new Notification.Action.Builder(null, "خروج از تماس", leave).build())
                .build();
    }

    /**
     * Ongoing notification on the minimum-importance channel; tapping opens the app with request
     * code 11 and no place.
     */
    static Notification listening(Context c) {
        return builder(c, LISTENING)
                .setContentTitle("وویس اسکواد برای اعلان‌ها روشن است")
                .setContentText("با بسته بودن برنامه، پیام‌ها و تماس‌ها خبر داده می‌شوند.")
                .setOngoing(true)
                .setContentIntent(open(c, null, false, 11))
                .build();
    }

    /** The notification text for a message, chosen by its kind. */
    private static String kindWords(String kind) {
        // Any kind outside the listed ones gets the generic new-message text.
        switch (kind) {
            case "image":
                return "📷 عکس";
            case "voice":
                return "🎤 پیام صوتی";
            case "video":
                return "🎬 ویدیو";
            case "gif":
                return "🎞 گیف";
            case "file":
                return "📎 فایل";
            case "poll":
                return "📊 نظرسنجی";
            case "call":
                return "📞 تماس صوتی";
            default:
                return "پیام تازه";
        }
    }

    static void show(Context c, JSONObject m) {
        String kind = m.optString("kind", "message");
        // A notification counts as a call if kind is "call" or the call flag is set; either one
        // switches channel, title, body and actions.
        boolean call = "call".equals(kind) || m.optBoolean("call", false);
        // `place` is handed back to the page when the notification is tapped.
        JSONObject place = m.optJSONObject("place");
        // The channel comes from the place object and is empty when there is no place.
        String channel = place != null ? place.optString("channel", "") : "";

        String title;
        String body;
        // A title key means the sender wrote the text; body defaults to empty.
        if (m.has("title")) {
            // Text already prepared by the sender.
            title = m.optString("title", "Voice Squad");
            body = m.optString("body", "");
        } else {
            String from = m.optString("from", "Voice Squad");
            if (from.isEmpty()) from = "Voice Squad";
            // Long sender names are cut to their first 64 characters; an empty name falls back to
            // "Voice Squad".
            if (from.length() > 64) from = from.substring(0, 64);
            String squad = m.optString("squad", "");
            // The squad suffix is added only when squad is non-empty; it takes the channel from
            // the top-level JSON, not from place.
            String squadPart = squad.isEmpty() ? "" : " (#" + m.optString("channel", "") + "، " + squad + ")";
            // A call title gets a phone emoji prefix and no squad part. Otherwise the body is the
            // mention text for plain messages that mention the user, or the kind text.
            title = call ? "📞 " + from : from + squadPart;
            if (call) body = "در حال تماس با شماست — جواب می‌دهید؟";
            else if (m.optBoolean("mention", false) && "message".equals(kind)) body = "شما را صدا زد";
            else body = kindWords(kind);
        }

        String placeJson = place != null ? place.toString() : null;
        // One notification per place: a newer one replaces the older.
        String tag = (call ? "call-" : "place-") + channel;
        // For channel "general", a call gets tag "call-general" and a message "place-general", so
        // the two never replace each other. Messages without a place all share "place-".
        int id = tag.hashCode();
        Notification.Builder n =
                builder(c, call ? CALLS : MESSAGES)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setContentIntent(open(c, placeJson, false, id));

        // The Answer action uses request code id + 1, so its answer=true extra is not overwritten
        // by the plain tap intent on code id.
        if (call) {
            // "Answer" opens the place with the answer flag set.
            n.setCategory(Notification.CATEGORY_CALL)
                    .addAction(
                            new Notification.Action.Builder(
                                            null, "جواب دادن", open(c, placeJson, true, id + 1))
                                    .build());
        } else {
            n.setCategory(Notification.CATEGORY_MESSAGE);
        }
        // Posting with the same id replaces the earlier notification for that tag.
        manager(c).notify(id, n.build());
    }

    /** Whether the app may post notifications. */
    static boolean permitted(Context c) {
        // From API 33 the runtime permission is required; in every case the user must not have
        // turned notifications off.
        if (Build.VERSION.SDK_INT >= 33
                && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return manager(c).areNotificationsEnabled();
    }
}
