/*
 * Drives StudioActivity under Robolectric through its bridges and its WebView client. Before each
 * test the activity is launched from the package's launch intent, the MobileFiles DocumentPicker
 * is taken from the WebView and the studio page is reported finished. Tests then call bridge
 * methods, play the system picker by answering the recorded start-for-result intents with one
 * fixed content URI, and check the script the activity evaluated, what its client served, or what
 * reached the registered streams. The fields hold that state, so attach must run again after any
 * recreation.
 */
package com.zallatec.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zallatec.mobile.Requests.body;
import static com.zallatec.mobile.Requests.get;
import static com.zallatec.mobile.Requests.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StudioActivityTest {
    /**
     * Every page URL in these tests is built on this origin, which ends with a slash.
     */
    private static final String ORIGIN = "https://zallatec.invalid/";
    /**
     * Every picker answer carries this URI, and its content is registered on the shadow resolver
     * before answering.
     */
    private static final Uri DOCUMENT = Uri.parse("content://documents/chosen");

    private ActivityController<StudioActivity> controller;
    private StudioActivity activity;
    private WebView studio;
    private StudioActivity.DocumentPicker files;

    @Before
    public void launch() {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zallatec.mobile");
        // Guards that the launch intent resolves to StudioActivity, so setup runs the activity the
        // package launches.
        assertEquals(StudioActivity.class.getName(), start.getComponent().getClassName());
        controller = Robolectric.buildActivity(StudioActivity.class, start).setup();
        attach(controller.get());
    }

    /**
     * The recreation test calls this again, since recreate yields a new activity with a new
     * WebView and bridge.
     */
    private void attach(StudioActivity started) {
        activity = started;
        studio = Requests.webView(activity);
        files = (StudioActivity.DocumentPicker) shadowOf(studio).getJavascriptInterface("MobileFiles");
        // Marks the studio page as loaded before any test step reads evaluated script.
        shadowOf(studio).getWebViewClient().onPageFinished(studio, ORIGIN + "workshop.html");
    }

    private String lastScript() {
        return shadowOf(studio).getLastEvaluatedJavascript();
    }

    /**
     * Builds the notice script expected from the activity; JSONObject.quote turns the message into
     * a quoted, escaped string literal.
     */
    private static String notice(String message) {
        return "window.fileNotice(" + org.json.JSONObject.quote(message) + ")";
    }

    /** The next picker request that the activity started, which must have this action. */
    private Intent choose(String action) {
        // Takes the oldest pending start-for-result off the shadow's queue, so each call consumes
        // one request; with none pending the next line throws a NullPointerException.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, next.intent.getAction());
        return next.intent;
    }

    private void answer(Intent request, int result) {
        // Answers that exact intent, so the activity receives it as the result of its own request,
        // with DOCUMENT as the chosen file.
        shadowOf(activity).receiveResult(request, result, new Intent().setData(DOCUMENT));
    }

    private File staged() {
        // The tests expect a text export to wait here while its save picker is open; whether it
        // exists shows whether the staging was cleaned up.
        return new File(activity.getCacheDir(), "pending-export.utf8");
    }

    @Test
    public void startsOnTheStudioPageWithBothBridges() {
        assertEquals(ORIGIN + "workshop.html", shadowOf(studio).getLastLoadedUrl());
        assertTrue(shadowOf(studio).getJavascriptInterface("MobileFiles") instanceof StudioActivity.DocumentPicker);
        assertTrue(shadowOf(studio).getJavascriptInterface("GalleryFiles") instanceof GalleryFiles);
    }

    @Test
    public void servesOnlyThePagesFromTheAssets() throws Exception {
        WebResourceResponse page = get(studio, ORIGIN + "workshop.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(body(page), StandardCharsets.UTF_8).contains("window.openDeviceGrammar"));
        assertEquals("text/html", get(studio, ORIGIN + "modules/vegetation.html").getMimeType());
        WebViewClient client = shadowOf(studio).getWebViewClient();
        // Refused are another page at the origin, another host, plain http, a path climbing out of
        // modules with .., and a missing module; each must get a 404 response, since a null answer
        // fails here with a NullPointerException.
        for (String refused : new String[] {ORIGIN + "index.html", "https://other.invalid/workshop.html",
                "http://zallatec.invalid/workshop.html", ORIGIN + "modules/../workshop.html",
                ORIGIN + "modules/missing.html"}) {
            assertEquals(refused, 404, get(studio, refused).getStatusCode());
        }
        // Only GET is served; the same page requested with POST is refused.
        assertEquals(404, client.shouldInterceptRequest(studio, request("POST", ORIGIN + "workshop.html"))
                .getStatusCode());
    }

    @Test
    public void opensOneGrammarAtATimeAndServesItByToken() throws Exception {
        files.openGrammar();
        Intent request = choose(Intent.ACTION_OPEN_DOCUMENT);
        // A second openGrammar while the first picker is unanswered must start no second picker.
        files.openGrammar();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The shadow resolver serves this stream for DOCUMENT, so it must be registered before the
        // result is delivered.
        shadowOf(activity.getContentResolver()).registerInputStream(DOCUMENT,
                new ByteArrayInputStream("first".getBytes(StandardCharsets.UTF_8)));
        answer(request, Activity.RESULT_OK);
        String first = openedUrl();
        // The announced URL's first character is dropped because ORIGIN already ends with a slash,
        // giving the absolute URL with its token.
        WebResourceResponse served = get(studio, ORIGIN + first.substring(1));
        assertEquals("first", new String(body(served), StandardCharsets.UTF_8));
        // The served grammar carries Cache-Control no-store.
        assertEquals("no-store", served.getResponseHeaders().get("Cache-Control"));
        // A wrong token gets 404, so the grammar is served only at the URL announced to the page.
        assertEquals(404, get(studio, ORIGIN + "opened-grammar.p3d?token=wrong").getStatusCode());

        files.openGrammar();
        shadowOf(activity.getContentResolver()).registerInputStream(DOCUMENT,
                new ByteArrayInputStream("second".getBytes(StandardCharsets.UTF_8)));
        answer(choose(Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK);
        String second = openedUrl();
        // Opening a second grammar makes the first URL fail; only the latest one is served.
        assertEquals(404, get(studio, ORIGIN + first.substring(1)).getStatusCode());

        files.openGrammar();
        shadowOf(activity.getContentResolver()).registerInputStream(DOCUMENT,
                new ByteArrayInputStream(new byte[StudioActivity.GRAMMAR_BYTES + 1]));
        answer(choose(Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK);
        assertEquals(notice("File operation failed: File is too large."), lastScript());
        assertEquals("second", new String(body(get(studio, ORIGIN + second.substring(1))), StandardCharsets.UTF_8));
    }

    /** The page's URL of the grammar that the last window.openDeviceGrammar call announced. */
    private String openedUrl() throws JSONException {
        // matches() needs the whole script to be one openDeviceGrammar call; the greedy group
        // takes everything inside the outer parentheses, which is parsed as a JSON array of the
        // call's arguments.
        Matcher call = Pattern.compile("window\\.openDeviceGrammar\\((.*)\\)").matcher(lastScript());
        assertTrue(lastScript(), call.matches());
        JSONArray arguments = new JSONArray("[" + call.group(1) + "]");
        // The first argument is the display name and the second the URL the page fetches.
        assertEquals("Imported.p3d", arguments.getString(0));
        return arguments.getString(1);
    }

    @Test
    public void savesATextExportThroughTheStagedFile() {
        // A text export opens a create-document picker titled with the suggested name; the text
        // reaches DOCUMENT only after the result.
        files.saveDocument("tree.p3d", "grammar text", "grammar");
        Intent request = choose(Intent.ACTION_CREATE_DOCUMENT);
        assertEquals("tree.p3d", request.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream chosen = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(DOCUMENT, chosen);
        answer(request, Activity.RESULT_OK);
        // ByteArrayOutputStream.toString decodes with the platform charset, which is enough for
        // this ASCII text.
        assertEquals("grammar text", chosen.toString());
        assertEquals(notice("Saved Imported.p3d"), lastScript());
        assertFalse(staged().exists());

        files.saveDocument("mesh.ply", "ply", "mesh");
        request = choose(Intent.ACTION_CREATE_DOCUMENT);
        // While the picker is open the export sits in the staged file, and a cancelled picker must
        // remove it too.
        assertTrue(staged().exists());
        answer(request, Activity.RESULT_CANCELED);
        assertFalse(staged().exists());

        // An unknown kind starts no picker, and neither does an oversized grammar, which gets a
        // notice instead.
        files.saveDocument("tree.p3d", "text", "picture");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        char[] oversized = new char[StudioActivity.GRAMMAR_BYTES + 1];
        Arrays.fill(oversized, 'a');
        files.saveDocument("tree.p3d", new String(oversized), "grammar");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(notice("This export exceeds the file size limit."), lastScript());
    }

    @Test
    public void streamsAPlyExportInChunks() {
        // beginPly declares the total byte count and returns a token; a second begin while one
        // stream is open returns the empty string.
        String token = files.beginPly(6);
        assertNotEquals("", token);
        assertEquals("", files.beginPly(6));
        // A chunk under any token other than the open one is refused.
        assertFalse(files.appendPly("other", "AQID"));
        assertTrue(files.appendPly(token, "AQID"));
        // Finishing before the declared six bytes arrived is refused, a chunk beyond them is
        // refused, and finishing succeeds once the count matches.
        assertFalse(files.finishPly(token, "mesh.ply"));
        assertTrue(files.appendPly(token, "BAUG"));
        assertFalse(files.appendPly(token, "Bw=="));
        assertTrue(files.finishPly(token, "mesh.ply"));
        Intent request = choose(Intent.ACTION_CREATE_DOCUMENT);
        assertEquals("application/octet-stream", request.getType());
        assertEquals("mesh.ply", request.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream chosen = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(DOCUMENT, chosen);
        answer(request, Activity.RESULT_OK);
        // The chosen document holds the bytes of the two accepted chunks, in order.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, chosen.toByteArray());

        // A size of zero is refused, and cancelPly frees the stream so the next begin gets a token
        // again.
        assertEquals("", files.beginPly(0));
        String cancelled = files.beginPly(3);
        files.cancelPly(cancelled);
        assertNotEquals("", files.beginPly(3));
    }

    @Test
    public void fullScreenViewerHidesTheSystemBars() {
        files.setViewerFullscreen(true);
        // The insets are checked only after the main looper has run the tasks queued on it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getWindow().getDecorView().getRootWindowInsets()
                .isVisible(android.view.WindowInsets.Type.statusBars()));
    }

    @Test
    public void opensOnlyKnownUpstreamSections() {
        // A known section starts UpstreamActivity with the name in the section extra; settings
        // starts nothing.
        files.openUpstream("vegetation");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpstreamActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("vegetation", started.getStringExtra("section"));
        files.openUpstream("settings");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backAsksThePageAndForegroundIsReported() {
        // Pausing and resuming each report the foreground state to the page.
        controller.pause();
        assertEquals("window.mobileForeground(false)", lastScript());
        controller.resume();
        assertEquals("window.mobileForeground(true)", lastScript());
        // Back asks the page first: a true answer keeps the activity, a false one lets it finish.
        activity.onBackPressed();
        shadowOf(studio).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(studio).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheOnePickerRule() {
        // The picker opened before recreation still counts in the new activity, so a second
        // openGrammar there starts nothing.
        files.openGrammar();
        choose(Intent.ACTION_OPEN_DOCUMENT);
        attach(controller.recreate().get());
        files.openGrammar();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
