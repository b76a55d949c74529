/*
 * Checks the rules the bridges are built on: which page URLs PageGate accepts, how SaveBridge
 * cleans file names, defaults the type and discards saves that are unfinished, failed or
 * cancelled, and which title, text, channel and id Notifier picks for a note. Each test builds its
 * activity through BridgesTest.trusted() and reads the results from the shadow content resolver or
 * notification manager, reusing the BridgesTest helpers for bridges, Downloads rows, chunks and
 * notification text.
 */
package ir.belberia.app;

import static ir.belberia.app.BridgesTest.bridge;
import static ir.belberia.app.BridgesTest.chunk;
import static ir.belberia.app.BridgesTest.notifications;
import static ir.belberia.app.BridgesTest.row;
import static ir.belberia.app.BridgesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentUris;
import android.provider.MediaStore;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** The rules the bridges rest on: which page is trusted, saved names and discards, notification texts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void onlyTheExactHostIsTrusted() {
        PageGate gate = new PageGate("talkhub.example");
        // A gate with no page set accepts nothing.
        assertFalse(gate.trusted());
        gate.setPage("https://talkhub.example/app?x=1");
        assertTrue(gate.trusted());
        // Rejected in turn: a host differing only in case, a subdomain, a URL without a scheme,
        // and null; the comparison is exact and case-sensitive, while a path and query on the
        // exact host are fine.
        for (String page : new String[] {"https://TalkHub.example/", "https://a.talkhub.example/",
                "talkhub.example/app", null}) {
            gate.setPage(page);
            assertFalse(page, gate.trusted());
        }
    }

    private static List<String> savedNames(ShadowContentResolver resolver) {
        // Returns the display names of the inserted rows in insert order, one for each begin call.
        return resolver.getInsertStatements().stream()
                .map(s -> s.getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME))
                .collect(Collectors.toList());
    }

    @Test
    public void savedNamesAreCleaned() {
        Activity a = BridgesTest.trusted().get();
        SaveBridge save = bridge(a, "vsqAndroidSave");
        String longName = "x".repeat(146) + ".pdf";
        // Each begin inserts a row even though the save before it was never ended, so every name
        // below shows up as its own insert.
        for (String name : new String[] {" ../a\\b:c*?\"<>|\n.txt ", "..", null, longName}) {
            save.begin(name, null);
        }
        save.end(false);
        List<String> names = savedNames(shadowOf(a.getContentResolver()));
        // Surrounding spaces are trimmed and each of / \ : * ? " < > | and the newline becomes an
        // underscore, giving seven underscores after the c, while the leading dots stay.
        assertEquals(".._a_b_c_______.txt", names.get(0));
        assertEquals("voice-squad-file", names.get(1));
        // A name of ".." and a null name both fall back to the same default file name.
        assertEquals("voice-squad-file", names.get(2));
        // The 150-character name keeps its last 120 characters, so it is cut from the front and
        // the .pdf extension survives.
        assertEquals(longName.substring(30), names.get(3));
        // A null MIME type is stored as application/octet-stream.
        assertEquals("application/octet-stream", shadowOf(a.getContentResolver())
                .getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));
    }

    @Test
    public void anUnfinishedFailedOrCancelledSaveIsDeleted() {
        Activity a = BridgesTest.trusted().get();
        SaveBridge save = bridge(a, "vsqAndroidSave");
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        // Output streams for rows 1 to 3 are registered first, since the resolver is expected to
        // insert exactly three rows here.
        for (long n = 1; n <= 3; n++) row(a, n);

        // A write before any begin has nothing to write to and returns false.
        assertFalse(save.write(chunk("early")));
        assertTrue(save.begin("one.txt", "text/plain"));
        // Beginning "two.txt" while "one.txt" is open discards row 1.
        assertTrue(save.begin("two.txt", "text/plain"));
        assertFalse(save.write("%%% not base64 %%%"));
        // A chunk that is not Base64 fails the write, and the save is then gone, so end(true)
        // returns false and row 2 is deleted.
        assertFalse(save.end(true));
        assertTrue(save.begin("three.txt", "text/plain"));
        assertTrue(save.write(chunk("x")));
        // end(false) cancels a save with valid data, returns false and deletes row 3.
        assertFalse(save.end(false));

        for (long n = 1; n <= 3; n++) {
            assertEquals(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, n),
                    resolver.getDeletedUris().get((int) n - 1));
        }
        // No update ever cleared IS_PENDING, so none of the three rows was published.
        assertTrue(resolver.getUpdateStatements().isEmpty());
    }

    private static Notification shown(Activity a, String json, String tag) {
        NotifyBridge notify = bridge(a, "vsqAndroidNotify");
        notify.show(json);
        // Looks the notification up by the hashCode of the expected tag, returning null if nothing
        // was posted under it.
        return shadowOf(notifications()).getNotification(tag.hashCode());
    }

    @Test
    public void titlesAndTextsFollowTheNote() {
        Activity a = BridgesTest.trusted().get();
        // With no place the tag is "place-" with an empty channel; an explicit title is used as
        // given, and a poll note gets empty text.
        Notification n = shown(a, "{\"title\":\"Hi\",\"kind\":\"poll\"}", "place-");
        assertEquals("Hi", text(n, Notification.EXTRA_TITLE));
        assertEquals("", text(n, Notification.EXTRA_TEXT));

        n = shown(a, "{\"from\":\"\",\"kind\":\"sticker\",\"squad\":\"Owls\",\"channel\":\"lobby\","
                + "\"place\":{\"channel\":\"p\"}}", "place-p");
        // An empty sender gives a fixed title that names the #channel and the squad, and a sticker
        // gets the generic new-message text.
        assertEquals("Voice Squad (#lobby، Owls)", text(n, Notification.EXTRA_TITLE));
        assertEquals("پیام تازه", text(n, Notification.EXTRA_TEXT));

        String longFrom = "n".repeat(70);
        n = shown(a, "{\"from\":\"" + longFrom + "\",\"mention\":true}", "place-");
        // A 70-character sender is cut to its first 64 characters, and a mention gets the mention
        // text.
        assertEquals(longFrom.substring(0, 64), text(n, Notification.EXTRA_TITLE));
        assertEquals("شما را صدا زد", text(n, Notification.EXTRA_TEXT));

        n = shown(a, "{\"from\":\"Sara\",\"kind\":\"voice\",\"call\":true,\"squad\":\"Owls\","
                + "\"place\":{\"channel\":\"q\"}}", "call-q");
        assertEquals("📞 Sara", text(n, Notification.EXTRA_TITLE));
        // call=true routes the note to the "call-" tag and the calls channel with the call prompt,
        // overriding the voice kind's text.
        assertEquals("در حال تماس با شماست — جواب می‌دهید؟", text(n, Notification.EXTRA_TEXT));
        assertEquals("calls", n.getChannelId());
    }

    @Test
    public void oneNotificationStandsForEachPlaceAndKind() {
        Activity a = BridgesTest.trusted().get();
        shown(a, "{\"from\":\"A\",\"place\":{\"channel\":\"g\"}}", "place-g");
        // Both notes share the tag "place-g", so the second replaces the first, and the note for h
        // is added alongside, leaving two in all.
        Notification later = shown(a, "{\"from\":\"B\",\"place\":{\"channel\":\"g\"}}", "place-g");
        shown(a, "{\"from\":\"D\",\"place\":{\"channel\":\"h\"}}", "place-h");
        assertEquals("B", text(later, Notification.EXTRA_TITLE));
        assertEquals(2, shadowOf(notifications()).size());
    }
}
