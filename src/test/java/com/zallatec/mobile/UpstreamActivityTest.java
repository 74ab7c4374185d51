/*
 * Drives UpstreamActivity under Robolectric, opening it with a section extra and inspecting its
 * WebView through the shadow. The tests check which module page each section loads and which
 * requests the client serves or refuses. They follow the export link as it reads the #qsm text
 * area by script and hands an accepted model to a create-document picker whose answer may arrive
 * after recreation. They also route the page's file input to the system picker and split back
 * between the page, the WebView history and finishing.
 */
package com.zallatec.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zallatec.mobile.Requests.get;
import static com.zallatec.mobile.Requests.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpstreamActivityTest {
    /**
     * Module pages are served under this origin; the export link is a separate URL that the client
     * intercepts instead of loading.
     */
    private static final String MODULES = "https://catalog.zallatec.invalid/modules/";
    private static final String EXPORT = "https://catalog.zallatec.invalid/export-qsm";
    private static final Uri DOCUMENT = Uri.parse("content://documents/chosen");

    private static ActivityController<UpstreamActivity> open(String section) {
        // Only the section extra is set; open(null) stores a null extra, covering the
        // missing-section case.
        Intent intent = new Intent().putExtra("section", section);
        return Robolectric.buildActivity(UpstreamActivity.class, intent).setup();
    }

    /** The model that the vegetation page's #qsm holds. */
    private static String pageModel(Activity activity) throws IOException {
        // Reads the vegetation page from the assets, so the export test compares against the model
        // the page actually holds.
        try (InputStream page = activity.getAssets().open("modules/vegetation.html")) {
            // DOTALL lets the dot cross line breaks, and the lazy group stops at the first closing
            // textarea, leaving the raw text between the tags.
            Matcher area = Pattern.compile("<textarea id=\"qsm\"[^>]*>(.*?)</textarea>", Pattern.DOTALL)
                    .matcher(new String(page.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(area.find());
            return area.group(1);
        }
    }

    /** Follows the export link, answering the page's read of #qsm with the given script result. */
    private static void export(WebView reader, String qsmValue) {
        // The export link is overridden, and the activity must evaluate exactly this script to
        // read the text area's value.
        assertTrue(shadowOf(reader).getWebViewClient().shouldOverrideUrlLoading(reader, request("GET", EXPORT)));
        assertEquals("document.getElementById('qsm').value", shadowOf(reader).getLastEvaluatedJavascript());
        // evaluateJavascript reports results JSON-encoded, so a string arrives quoted and an
        // absent value as null.
        shadowOf(reader).getLastEvaluatedJavascriptCallback().onReceiveValue(qsmValue);
    }

    @Test
    public void loadsTheSectionPageOrFinishes() {
        // vegetation loads its module page and learn the docs index; a null or unknown section
        // finishes the activity.
        assertEquals(MODULES + "vegetation.html",
                shadowOf(Requests.webView(open("vegetation").get())).getLastLoadedUrl());
        assertEquals(MODULES + "docs/index.html",
                shadowOf(Requests.webView(open("learn").get())).getLastLoadedUrl());
        assertTrue(open(null).get().isFinishing());
        assertTrue(open("settings").get().isFinishing());
    }

    @Test
    public void servesModulesAndKeepsNavigationLocal() throws IOException {
        WebView reader = Requests.webView(open("learn").get());
        assertTrue(new String(Requests.body(get(reader, MODULES + "vegetation.html")), StandardCharsets.UTF_8)
                .contains("id=\"qsm\""));
        // Refused are the page under another origin, the export URL itself, a path climbing with
        // .., and a missing file; each must get a 404 response.
        for (String refused : new String[] {"https://zallatec.invalid/modules/vegetation.html", EXPORT,
                MODULES + "docs/../vegetation.html", MODULES + "missing.html"}) {
            assertEquals(refused, 404, get(reader, refused).getStatusCode());
        }
        WebViewClient client = shadowOf(reader).getWebViewClient();
        assertEquals(404, client.shouldInterceptRequest(reader, request("POST", MODULES + "vegetation.html"))
                .getStatusCode());
        // Pages under the modules origin load in the WebView; any other address is stopped with a
        // toast.
        assertFalse(client.shouldOverrideUrlLoading(reader, request("GET", MODULES + "vegetation.html")));
        assertTrue(client.shouldOverrideUrlLoading(reader, request("GET", "https://example.org/")));
        assertEquals("This link is outside the offline edition.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportsThePageModelAsADocument() throws IOException {
        ActivityController<UpstreamActivity> controller = open("vegetation");
        String model = pageModel(controller.get());
        // The link is tapped twice before the page answers the first read of #qsm.
        WebView reader = Requests.webView(controller.get());
        // The first tap's callback is held back; the second tap is answered first, then the first,
        // so both reads return the model.
        assertTrue(shadowOf(reader).getWebViewClient().shouldOverrideUrlLoading(reader, request("GET", EXPORT)));
        ValueCallback<String> first = shadowOf(reader).getLastEvaluatedJavascriptCallback();
        export(reader, JSONObject.quote(model));
        first.onReceiveValue(JSONObject.quote(model));
        // Two answered reads still start exactly one save picker.
        ShadowActivity.IntentForResult save = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("application/json", save.intent.getType());
        assertEquals("zallatec-woody-graph.json", save.intent.getStringExtra(Intent.EXTRA_TITLE));

        // The save target is chosen after the activity was recreated.
        UpstreamActivity recreated = controller.recreate().get();
        // The recreated activity receives the result and must write the model read before
        // recreation, byte for byte.
        ByteArrayOutputStream chosen = new ByteArrayOutputStream();
        shadowOf(recreated.getContentResolver()).registerOutputStream(DOCUMENT, chosen);
        shadowOf(recreated).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(DOCUMENT));
        assertArrayEquals(model.getBytes(StandardCharsets.UTF_8), chosen.toByteArray());
        assertEquals("Document saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesModelsThatAreNotQsm() {
        UpstreamActivity activity = open("vegetation").get();
        WebView reader = Requests.webView(activity);
        // Refused values: another schema_version, the expected schema padded beyond the size the
        // activity accepts, and null; none may start a picker.
        char[] padding = new char[131072];
        Arrays.fill(padding, 'a');
        String oversized = "{\"schema_version\":\"ZallaTec-QuantitativeStructureModel-v1\",\"pad\":\""
                + new String(padding) + "\"}";
        for (String value : new String[] {JSONObject.quote("{\"schema_version\":\"other\"}"),
                JSONObject.quote(oversized), "null"}) {
            export(reader, value);
            assertNull(value, shadowOf(activity).getNextStartedActivityForResult());
        }
    }

    @Test
    public void sendsTheFileInputToThePicker() {
        UpstreamActivity activity = open("vegetation").get();
        WebView reader = Requests.webView(activity);
        WebChromeClient chrome = shadowOf(reader).getWebChromeClient();
        AtomicReference<Uri[]> answer = new AtomicReference<>();
        ValueCallback<Uri[]> page = answer::set;
        // Three rounds: a content document, a cancel, and a file URI; only the content URI reaches
        // the page's callback, the others give it null.
        String[] picked = {DOCUMENT.toString(), null, "file:///sdcard/model.json"};
        for (String uri : picked) {
            // Reset each round so a stale value can't pass the assert; the callback must be called
            // every time, even with null.
            answer.set(new Uri[0]);
            // Returning true tells the WebView the activity will answer the callback.
            assertTrue(chrome.onShowFileChooser(reader, page, null));
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
            shadowOf(activity).receiveResult(request, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    uri == null ? null : new Intent().setData(Uri.parse(uri)));
            Uri[] expected = DOCUMENT.toString().equals(uri) ? new Uri[] {DOCUMENT} : null;
            assertArrayEquals(uri, expected, answer.get());
        }
    }

    @Test
    public void backClosesThePageGalleryThenGoesBackThenFinishes() {
        UpstreamActivity activity = open("learn").get();
        WebView reader = Requests.webView(activity);
        // A true answer means the page closed something of its own, so nothing else happens.
        activity.onBackPressed();
        shadowOf(reader).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(reader).setCanGoBack(true);
        // With history and a false answer, back goes back once in the WebView; only without
        // history does a false answer finish.
        activity.onBackPressed();
        shadowOf(reader).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(reader).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(reader).setCanGoBack(false);
        activity.onBackPressed();
        shadowOf(reader).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
