/*
 * Exercises the three JavaScript interfaces that MainActivity registers on its WebView, each
 * fetched by name from Robolectric's ShadowWebView after trusted() has played PAGE as loaded. The
 * helpers build that activity, cast a registered interface to the bridge type the caller expects,
 * register an output stream for a Downloads row so the bytes the save bridge writes can be read
 * back, Base64-encode text chunks and read notification extras. Each test then calls a bridge the
 * way the page would and checks what Android recorded: content resolver rows, started and stopped
 * services, permission requests, posted notifications and evaluated JavaScript.
 */
package ir.belberia.app;

import static ir.belberia.app.MainActivityTest.PAGE;
import static ir.belberia.app.MainActivityTest.shadowWeb;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The save, call and notify bridges as the trusted page reaches them on MainActivity's WebView. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    /**
     * Returns the application's NotificationManager, whose shadow records every posted
     * notification so tests can look one up by its integer id.
     */
    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** MainActivity with our page loaded. */
    static ActivityController<MainActivity> trusted() {
        // setup() runs create, start and resume, so the WebView and its interfaces exist before
        // the load is played on it.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Playing onPageStarted and onPageFinished with PAGE is what lets the bridges act;
        // everyBridgeRefusesAPageNotOnOurHost shows them refusing when another host is loaded.
        MainActivityTest.load(c.get(), PAGE);
        return c;
    }

    @SuppressWarnings("unchecked")
    static <T> T bridge(Activity a, String name) {
        // T is taken from the caller's assignment, so a wrong name or bridge type fails at that
        // assignment with a ClassCastException, and an unregistered name yields null.
        return (T) shadowWeb(a).getJavascriptInterface(name);
    }

    /** Takes the bytes written to the n-th Downloads row. */
    static ByteArrayOutputStream row(Activity a, long n) {
        // The shadow resolver hands this stream to any openOutputStream call on exactly this URI,
        // so n must equal the id the fake insert assigns; these tests rely on the first insert in
        // a test getting id 1, the second id 2, and so on.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, n), bytes);
        return bytes;
    }

    static String chunk(String text) {
        // NO_WRAP keeps the encoded text free of line breaks, so "hello " becomes one unbroken
        // Base64 string as SaveBridge.write receives it.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null" rather than throwing, so a
        // missing title shows up as an assertion mismatch.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void savesAFileIntoDownloadsAndPublishesIt() {
        Activity a = trusted().get();
        SaveBridge save = bridge(a, "vsqAndroidSave");
        // The stream for row 1 must be registered before begin, because the bridge opens the row's
        // output stream while the save is in progress.
        ByteArrayOutputStream bytes = row(a, 1);

        assertTrue(save.begin("report.txt", "text/plain"));
        assertTrue(save.write(chunk("hello ")));
        assertTrue(save.write(chunk("world")));
        assertTrue(save.end(true));

        // The two chunks arrive concatenated in call order, which shows that each write appends to
        // the same open row.
        assertEquals("hello world", bytes.toString());
        ContentValues item = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("report.txt", item.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("text/plain", item.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("Download/Voice Squad", item.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        // The row is inserted with IS_PENDING set to 1; the single update after end(true) clears
        // it to 0, and with no deleted URIs this means the file was kept and published.
        assertEquals(1, (int) item.getAsInteger(MediaStore.Downloads.IS_PENDING));
        ContentValues done = shadowOf(a.getContentResolver()).getUpdateStatements().get(0).getContentValues();
        assertEquals(0, (int) done.getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertTrue(shadowOf(a.getContentResolver()).getDeletedUris().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("report.txt"));
    }

    @Test
    public void aCallRunsTheServiceUntilItEndsAndItsLeaveActionLeavesThePage() {
        ActivityController<MainActivity> c = trusted();
        Activity a = c.get();
        CallBridge call = bridge(a, "vsqAndroidCall");

        call.started("Alpha");
        // Robolectric only records the start request, so the service is built from that very
        // intent to see what it does with it.
        Intent start = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(CallService.class.getName(), start.getComponent().getClassName());
        ServiceController<CallService> service =
                Robolectric.buildService(CallService.class, start).create().startCommand(0, 1);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(Notifier.CALL_ONGOING_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("در تماس صوتی — Alpha", text(ongoing, Notification.EXTRA_TITLE));
        // While the call runs, the service is in the foreground under CALL_ONGOING_ID, its title
        // appends the name passed to started() after a fixed prefix, and it holds a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Leaving the call from the notification's Leave action.
        Intent leave = shadowOf(ongoing.actions[0].actionIntent).getSavedIntent();
        // startId 2 delivers the saved intent of the notification's first action; the service
        // reacts by evaluating a guarded vsqLeaveCall on the activity's WebView and stopping
        // itself.
        service.withIntent(leave).startCommand(0, 2);
        assertEquals("window.vsqLeaveCall && window.vsqLeaveCall()",
                shadowWeb(a).getLastEvaluatedJavascript());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Under Robolectric stopSelf only records the request, so destroy is called to run
        // onDestroy, which is where the wake lock is released.
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // ended() from the page asks the activity to stop CallService, recorded here as the next
        // stopped service.
        call.ended();
        Intent stop = shadowOf(a.getApplication()).getNextStoppedService();
        assertEquals(CallService.class.getName(), stop.getComponent().getClassName());
    }

    @Test
    public void notificationPermissionIsReadAndAskedFor() {
        Activity a = trusted().get();
        NotifyBridge notify = bridge(a, "vsqAndroidNotify");
        // permitted() is false at first because POST_NOTIFICATIONS has not been granted.
        assertFalse(notify.permitted());

        notify.request();
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        // request() asks for POST_NOTIFICATIONS with request code 3.
        assertEquals(3, ask.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, ask.requestedPermissions);

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(notify.permitted());
        shadowOf(notifications()).setNotificationsEnabled(false);
        // With the permission granted but notifications switched off in the manager, permitted()
        // is false again, so it needs both conditions to hold.
        assertFalse(notify.permitted());
    }

    @Test
    public void showPostsMessageAndCallNotificationsWhoseTapsOpenThePlace() {
        ActivityController<MainActivity> c = trusted();
        NotifyBridge notify = bridge(c.get(), "vsqAndroidNotify");
        // The message and the call note for the same channel are kept apart by their tags,
        // "place-general" and "call-general", whose hashCodes are the notification ids.
        notify.show("{\"from\":\"Sara\",\"kind\":\"image\",\"place\":{\"channel\":\"general\"}}");
        notify.show("{\"from\":\"Sara\",\"kind\":\"call\",\"place\":{\"channel\":\"general\"}}");

        Notification message = shadowOf(notifications()).getNotification("place-general".hashCode());
        assertEquals("messages", message.getChannelId());
        assertEquals("Sara", text(message, Notification.EXTRA_TITLE));
        assertEquals("📷 عکس", text(message, Notification.EXTRA_TEXT));
        Intent tap = shadowOf(message.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping the message notification opens MainActivity with the place JSON passed on as a
        // plain string extra.
        assertEquals("{\"channel\":\"general\"}", tap.getStringExtra(Notifier.EXTRA_PLACE));

        Notification call = shadowOf(notifications()).getNotification("call-general".hashCode());
        assertEquals("calls", call.getChannelId());
        assertEquals("📞 Sara", text(call, Notification.EXTRA_TITLE));
        assertEquals(Notification.CATEGORY_CALL, call.category);
        assertEquals("جواب دادن", String.valueOf(call.actions[0].title));
        // Delivering the answer action's intent as a new intent makes the page run vsqOpenPlace
        // with the answer flag true.
        c.newIntent(shadowOf(call.actions[0].actionIntent).getSavedIntent());
        assertTrue(shadowWeb(c.get()).getLastEvaluatedJavascript()
                .contains("window.vsqOpenPlace({\"channel\":\"general\"}, true)"));

        // Input that is not JSON posts nothing, so the count stays at the two notifications shown
        // above.
        notify.show("not json");
        assertEquals(2, shadowOf(notifications()).size());
    }
}
