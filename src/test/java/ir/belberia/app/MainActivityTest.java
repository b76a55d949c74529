/*
 * Drives MainActivity under Robolectric and reads its WebView through ShadowWebView, checking the
 * start URL and settings, which incoming links and in-page navigations stay in the WebView,
 * restored state, back handling, notification taps that open a place in the page, media permission
 * requests, the file chooser, and the host check behind the bridges. Helpers locate the WebView as
 * the content view's first child, play a page load as start then finish, build link and
 * notification-tap intents, and deliver a permission answer the way the framework does. Media and
 * Picked are fakes that record what the activity answered, so tests can assert on a request that
 * is still pending. Several tests depend on call order: a waiting place is opened only after
 * onPageFinished, and a media request is settled only when the permission answer arrives.
 */
package ir.belberia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Opening, links, back, notification taps, media, files and the trusted page: MainActivity as
 * Robolectric builds it from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * PAGE is on the host the app accepts; BridgesTest and NotifyServiceTest load it so the
     * bridges will act.
     */
    static final String PAGE = "https://talkhub.example/app";

    static WebView web(Activity a) {
        // Relies on the WebView being the first child of the content view; if the activity ever
        // wraps it in another view, this cast fails.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ShadowWebView shadowWeb(Activity a) {
        return shadowOf(web(a));
    }

    /** Plays the WebView finishing a page load. */
    static void load(Activity a, String url) {
        // Both callbacks run, in this order, because a waiting place is delivered only once
        // onPageFinished arrives.
        shadowWeb(a).getWebViewClient().onPageStarted(web(a), url, null);
        shadowWeb(a).getWebViewClient().onPageFinished(web(a), url);
    }

    static Intent view(String url) {
        // Builds an ACTION_VIEW intent carrying the URL as data, the form a link opened from
        // outside the app takes.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void opensTheStartPageWithItsSettings() {
        Activity a = Robolectric.setupActivity(MainActivity.class);
        // With no link in the launch intent the activity loads BuildConfig.START_URL; the
        // remaining checks cover the WebView subclass, JavaScript, the user agent suffix and the
        // background colour.
        assertEquals(BuildConfig.START_URL, shadowWeb(a).getLastLoadedUrl());
        assertTrue(web(a) instanceof CallWebView);
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        assertTrue(web(a).getSettings().getUserAgentString().endsWith(" BelbeRiaAndroid/2.0.0"));
        assertEquals(0xFF121214, shadowWeb(a).getBackgroundColor());
    }

    @Test
    public void aLinkToOurHostStartsTheAppThereAndAnotherHostDoesNot() {
        // A launch link on the accepted host is loaded as given, while one on any other host is
        // ignored and START_URL is loaded instead.
        Activity ours = Robolectric.buildActivity(MainActivity.class,
                view("https://talkhub.example/s/7")).setup().get();
        assertEquals("https://talkhub.example/s/7", shadowWeb(ours).getLastLoadedUrl());
        Activity other = Robolectric.buildActivity(MainActivity.class,
                view("https://evil.example/s/7")).setup().get();
        assertEquals(BuildConfig.START_URL, shadowWeb(other).getLastLoadedUrl());
    }

    @Test
    public void aRecreatedActivityRestoresItsWebViewInsteadOfLoading() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The pushed history entry becomes part of the WebView's saved state, so the recreated
        // activity showing it proves onCreate restored that state rather than loading START_URL.
        shadowWeb(c.get()).pushEntryToHistory("https://talkhub.example/s/9");
        Bundle saved = new Bundle();
        c.saveInstanceState(saved);
        Activity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals("https://talkhub.example/s/9", shadowWeb(again).getLastLoadedUrl());
    }

    @Test
    public void linksStayInsideOnlyForOurHost() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Activity a = c.get();
        // Returning false lets the WebView load a link on the app's own host itself, and no
        // outside activity is started.
        assertFalse(shadowWeb(a).getWebViewClient()
                .shouldOverrideUrlLoading(web(a), request("https://talkhub.example/s/1")));
        assertNull(shadowOf(a).getNextStartedActivity());

        // A link to another host returns true, so the WebView does not load it, and the same URL
        // is handed out in an ACTION_VIEW intent.
        assertTrue(shadowWeb(a).getWebViewClient()
                .shouldOverrideUrlLoading(web(a), request("https://news.example/x")));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://news.example/x", out.getDataString());

        // A new intent linking to a foreign host leaves the WebView on START_URL, while one on the
        // own host is loaded at once.
        c.newIntent(view("https://news.example/y"));
        assertEquals(BuildConfig.START_URL, shadowWeb(a).getLastLoadedUrl());
        c.newIntent(view("https://talkhub.example/s/2"));
        assertEquals("https://talkhub.example/s/2", shadowWeb(a).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageOrMovesTheTaskBack() {
        Activity a = Robolectric.setupActivity(MainActivity.class);
        shadowWeb(a).setCanGoBack(true);
        // When the page has history, back calls goBack exactly once and the task stays in front.
        a.onBackPressed();
        assertEquals(1, shadowWeb(a).getGoBackInvocations());
        assertFalse(shadowOf(a).isTaskMovedToBack());

        shadowWeb(a).setCanGoBack(false);
        a.onBackPressed();
        // Without page history the task is moved to the back instead of the activity finishing, so
        // the page stays alive for the next return.
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    /**
     * Builds the intent a notification tap sends: an explicit MainActivity component, the place
     * JSON as a string and the answer flag.
     */
    static Intent place(String place, boolean answer) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Notifier.EXTRA_PLACE, place)
                .putExtra(Notifier.EXTRA_ANSWER, answer);
    }

    @Test
    public void aColdStartFromANotificationOpensThePlaceOnceThePageIsLoaded() {
        Activity a = Robolectric.buildActivity(MainActivity.class,
                place("{\"channel\":\"general\"}", false)).setup().get();
        // On a cold start the place is held, with nothing evaluated, until the page has finished
        // loading.
        assertNull(shadowWeb(a).getLastEvaluatedJavascript());
        load(a, PAGE);
        assertTrue(shadowWeb(a).getLastEvaluatedJavascript()
                .contains("window.vsqOpenPlace({\"channel\":\"general\"}, false)"));
    }

    @Test
    public void aRecreatedActivityOpensOnlyAPlaceThatWasStillWaiting() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                place("{\"channel\":\"general\"}", true)).setup();
        // The place is still waiting when the activity is recreated, so it survives in the saved
        // state and opens after the load on the new WebView.
        c.recreate();
        load(c.get(), PAGE);
        assertTrue(shadowWeb(c.get()).getLastEvaluatedJavascript().contains("general"));
        c.recreate();
        load(c.get(), PAGE);
        // After it has been opened the place is no longer kept, so a second recreation and load
        // evaluates nothing.
        assertNull(shadowWeb(c.get()).getLastEvaluatedJavascript());
    }

    @Test
    public void aWarmTapOpensAtOnceOrWaitsAndDropsAPlaceThatIsNoObject() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Activity a = c.get();
        shadowWeb(a).getWebViewClient().onPageStarted(web(a), PAGE, null);
        c.newIntent(place("{\"channel\":\"a\"}", true));
        // The page has started but not finished, so the warm tap waits instead of evaluating at
        // once.
        assertNull(shadowWeb(a).getLastEvaluatedJavascript());
        shadowWeb(a).getWebViewClient().onPageFinished(web(a), PAGE);
        assertTrue(shadowWeb(a).getLastEvaluatedJavascript().contains("({\"channel\":\"a\"}, true)"));

        c.newIntent(place("{\"channel\":\"b\"}", false));
        // Once the page has finished, a later tap is evaluated immediately, with its own answer
        // flag.
        assertTrue(shadowWeb(a).getLastEvaluatedJavascript().contains("({\"channel\":\"b\"}, false)"));

        c.newIntent(place("[1]", false));
        c.newIntent(place("alert(1)", false));
        // "[1]" is JSON but not an object and "alert(1)" is not JSON; both are dropped, so the
        // last evaluated script still names channel b.
        assertTrue(shadowWeb(a).getLastEvaluatedJavascript().contains("({\"channel\":\"b\"}, false)"));
    }

    @Test
    public void mediaIsDeniedToAForeignOriginAndGrantedByAndroidsAnswer() {
        Activity a = Robolectric.setupActivity(MainActivity.class);
        WebChromeClient chrome = shadowWeb(a).getWebChromeClient();
        String[] both = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};

        Media foreign = new Media("https://evil.example", both);
        chrome.onPermissionRequest(foreign);
        // A request from a foreign origin is denied immediately, without asking Android for any
        // permission.
        assertEquals(Boolean.FALSE, foreign.granted);

        Media asked = new Media("https://talkhub.example", both);
        chrome.onPermissionRequest(asked);
        // A request from the own origin stays unanswered while RECORD_AUDIO and CAMERA are
        // requested from Android.
        assertNull(asked.granted);
        Media second = new Media("https://talkhub.example", both);
        chrome.onPermissionRequest(second);
        // A second request that arrives while the first is still waiting is denied at once.
        assertEquals(Boolean.FALSE, second.granted);
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                ask.requestedPermissions);
        answer(a, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        // Granting audio but denying camera denies the waiting request, so every Android
        // permission behind it must be granted.
        assertEquals(Boolean.FALSE, asked.granted);

        Media again = new Media("https://talkhub.example", both);
        // Android's permissions were never actually granted by the answer above, so the new
        // request asks again, and two grants make it grant.
        chrome.onPermissionRequest(again);
        answer(a, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(Boolean.TRUE, again.granted);

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Media held = new Media("https://talkhub.example", new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        chrome.onPermissionRequest(held);
        assertEquals(Boolean.TRUE, held.granted);
        // With RECORD_AUDIO already held, an audio-only request is granted at once with exactly
        // the resources it named.
        assertArrayEquals(held.getResources(), held.grantedResources);
    }

    @Test
    public void theFilePickerHandsBackOneSeveralOrNoPicks() {
        Activity a = Robolectric.setupActivity(MainActivity.class);
        Uri one = Uri.parse("content://docs/1"), two = Uri.parse("content://docs/2");

        Picked single = pick(a, WebChromeClient.FileChooserParams.MODE_OPEN);
        Intent asked = shadowOf(a).peekNextStartedActivityForResult().intent;
        // The default of true means this passes only if the chooser intent explicitly sets
        // EXTRA_ALLOW_MULTIPLE to false for MODE_OPEN.
        assertFalse(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(one));
        // A single pick comes back through the result's data URI.
        assertArrayEquals(new Uri[] {one}, single.uris);

        Picked many = pick(a, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        asked = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
        // Several picks come back through ClipData, handed over in clip order.
        assertArrayEquals(new Uri[] {one, two}, many.uris);

        Picked cancelled = pick(a, WebChromeClient.FileChooserParams.MODE_OPEN);
        shadowOf(a).receiveResult(shadowOf(a).peekNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled pick still invokes the callback, with null, so the page's chooser request is
        // ended rather than left open.
        assertTrue(cancelled.answered);
        assertNull(cancelled.uris);
    }

    @Test
    public void everyBridgeRefusesAPageNotOnOurHost() {
        Activity a = Robolectric.setupActivity(MainActivity.class);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The loaded host begins with the accepted name but is a different host, so every bridge
        // call below must be refused.
        load(a, "https://talkhub.example.evil.example/app");
        SaveBridge save = BridgesTest.bridge(a, "vsqAndroidSave");
        CallBridge call = BridgesTest.bridge(a, "vsqAndroidCall");
        NotifyBridge notify = BridgesTest.bridge(a, "vsqAndroidNotify");

        assertFalse(save.begin("a.txt", "text/plain"));
        call.started("Alpha");
        notify.show("{\"from\":\"x\"}");
        notify.start("https://talkhub.example", "t");
        notify.request();
        assertFalse(notify.permitted());
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
        assertTrue(shadowOf(BridgesTest.notifications()).getAllNotifications().isEmpty());
        // Empty NotifyService prefs show that start() stored nothing while the page was refused.
        assertTrue(NotifyService.prefs(a).getAll().isEmpty());
        assertNull(shadowOf(a).getLastRequestedPermission());

        load(a, PAGE);
        // The same bridge object answers true once PAGE is loaded, so the host is checked on each
        // call against the current page rather than when the bridge was registered.
        assertTrue(notify.permitted());
    }

    /** Android's answer to the last permission request, dispatched as the system does. */
    static void answer(Activity a, int... results) {
        // The results must be given in the same order as the permissions in the last request,
        // because they are paired by index.
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Dispatching under the "@android:requestPermissions:" key with the original request code
        // routes the result to the activity's onRequestPermissionsResult, as the system would.
        shadowOf(a).internalCallDispatchActivityResult(
                "@android:requestPermissions:", ask.requestCode, Activity.RESULT_OK, data);
    }

    static WebResourceRequest request(String url) {
        // A main-frame GET made with a user gesture; only the URL varies between calls.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** A media request as the WebView makes it, recording the answer. */
    static final class Media extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        Boolean granted;
        String[] grantedResources;

        Media(String origin, String[] resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = true; grantedResources = r; }
        @Override public void deny() { granted = false; }
    }

    /** A chooser callback as the WebView hands it over. */
    static final class Picked {
        boolean answered;
        Uri[] uris;
    }

    static Picked pick(Activity a, int mode) {
        Picked p = new Picked();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
        // onShowFileChooser must return true, taking over the request; the callback only records
        // what comes back later through the activity result.
        assertTrue(shadowWeb(a).getWebChromeClient().onShowFileChooser(web(a), uris -> {
            p.answered = true;
            p.uris = uris;
        }, params));
        return p;
    }
}
