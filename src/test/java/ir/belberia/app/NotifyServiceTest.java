/*
 * Runs NotifyService against a push server launched as a separate Java process from
 * stubs/PushServer.java, given port 0 and TOKEN. Setup reads the server's first stdout line to
 * learn its port, keeps a writer on its stdin so each written line becomes one note pushed to the
 * app, grants POST_NOTIFICATIONS and fetches the notify bridge from a loaded page; teardown kills
 * the process. The service works over the network off the test thread, so its effects are polled
 * for with await instead of being checked straight after each call.
 */
package ir.belberia.app;

import static ir.belberia.app.BridgesTest.bridge;
import static ir.belberia.app.BridgesTest.notifications;
import static ir.belberia.app.BridgesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Background listening against the push server's stand-in, started as the README says.
 * talkhub.example maps to 127.0.0.1 through the hosts file that surefire hands the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
    /**
     * The token the server is started with; the test that sends "wrong" relies on the server
     * rejecting any other value.
     */
    private static final String TOKEN = "s3cret";
    private Process stub;
    private Writer feed;
    private String base;
    private Activity activity;
    private NotifyBridge notify;

    @Before
    public void startStubAndPage() throws Exception {
        // Uses the running JDK's launcher to run the source file directly; port 0 lets the server
        // choose a free port, and its stderr is inherited so its errors show in the test output.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/PushServer.java", "0", TOKEN).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its first line, then strips every non-digit, so for
        // example "listening on 40123" gives port 40123.
        String first = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        base = "http://talkhub.example:" + first.replaceAll("\\D+", "");
        // OutputStreamWriter buffers its input, so each note must be flushed before the server
        // sees it.
        feed = new OutputStreamWriter(stub.getOutputStream(), StandardCharsets.UTF_8);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = BridgesTest.trusted().get();
        notify = bridge(activity, "vsqAndroidNotify");
    }

    @After
    public void stopStub() {
        // Kills the server process so that none outlives the test.
        stub.destroy();
    }

    private ServiceController<NotifyService> startedService() {
        // Robolectric only records the start request, so the service is built from that intent and
        // given startId 1.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(NotifyService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(NotifyService.class, start).create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checks the condition before every 50 ms sleep and fails with "timed out" once 15 seconds
        // have passed.
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void notesFromThePushServerBecomeNotificationsUntilStop() throws Exception {
        notify.start(base, TOKEN);
        // The first start also opens the request to ignore battery optimisations; the end of this
        // test shows it is not asked a second time.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(activity).getNextStartedActivity().getAction());
        ServiceController<NotifyService> service = startedService();
        assertEquals(Notifier.LISTENING_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("listening",
                shadowOf(service.get()).getLastForegroundNotification().getChannelId());

        // The trailing newline ends the note as one line; without the flush below it would stay in
        // the writer's buffer.
        feed.write("{\"from\":\"Sara\",\"kind\":\"voice\",\"place\":{\"channel\":\"general\"}}\n");
        feed.flush();
        // The id is the hashCode of the place tag, the same scheme Notifier uses for notes shown
        // through the bridge.
        int id = "place-general".hashCode();
        await(() -> shadowOf(notifications()).getNotification(id) != null);
        Notification note = shadowOf(notifications()).getNotification(id);
        assertEquals("🎤 پیام صوتی", text(note, Notification.EXTRA_TEXT));

        notify.stop();
        // stop() clears the stored token to an empty string before stopping the service.
        assertEquals("", NotifyService.prefs(activity).getString("token", ""));
        assertEquals(NotifyService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();

        // Asked once only.
        notify.start(base, TOKEN);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRejectedTokenIsForgottenAndTheServiceStops() throws Exception {
        notify.start(base, "wrong");
        ServiceController<NotifyService> service = startedService();
        // The server rejects the token, and the service reacts on its own thread by clearing the
        // token and stopping itself, hence the wait.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("", NotifyService.prefs(activity).getString("token", ""));
        service.destroy();
    }

    @Test
    public void aLaunchWithAStoredTokenListensAgain() {
        notify.start(base, TOKEN);
        // Clearing the recorded start from start() ensures the service start checked below comes
        // from the new activity's launch.
        shadowOf(activity.getApplication()).clearStartedServices();
        Activity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals(NotifyService.class.getName(),
                shadowOf(again.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
