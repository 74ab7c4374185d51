/*
 * Hosts bundled web pages in a WebView under a virtual https host, serving only /modules/ paths
 * from the app's assets and answering every other request with an empty 404. The web client
 * decides which navigations stay in the view, answers each subrequest from assets, and turns one
 * pseudo link into a native document export. A chrome client sends the page's file inputs to the
 * system document picker. Two pieces of pending state, the page's file callback and a cache file
 * awaiting a save target, connect each picker launch to onActivityResult, and the export file also
 * survives activity recreation through onSaveInstanceState.
 */
package com.zallatec.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class UpstreamActivity extends Activity {
    private static final String HOST = "catalog.zallatec.invalid";
    /**
     * Request codes that onActivityResult uses to tell the open-picker result from the save-picker
     * result.
     */
    private static final int OPEN_CLOUD = 5;
    private static final int SAVE_MODEL = 6;
    private WebView reader;
    /**
     * Held from onShowFileChooser until a picker result or destruction; each path that drops it
     * first hands it a value or null, so the page is never left waiting.
     */
    private ValueCallback<Uri[]> selectedFiles;
    /**
     * Cache file holding the export between saveQsm and the SAVE_MODEL result; while it is
     * non-null, a second export will not start.
     */
    private File pendingModel;

    /**
     * Maps the intent's section extra to a page under /modules/, so "learn" yields
     * docs/index.html; any other value, null included, gives null and onCreate finishes at once.
     */
    static String startPage(String section) {
        return "vegetation".equals(section) ? "vegetation.html" : "learn".equals(section) ? "docs/index.html" : null;
    }

    // Only paths under /modules/ on the virtual host are served from the bundled assets.
    private static boolean local(Uri uri) {
        // Rejecting ".." and backslashes keeps the path from stepping outside the modules folder,
        // because the path later becomes an asset name once its leading slash is dropped.
        return "https".equals(uri.getScheme())
                && HOST.equals(uri.getAuthority())
                && uri.getPath() != null
                && uri.getPath().startsWith("/modules/")
                && !uri.getPath().contains("..")
                && !uri.getPath().contains("\\");
    }

    /**
     * Fixed types come first for extensions the pages rely on; otherwise the text after the last
     * dot is lower-cased and looked up, so "modules/a.PNG" asks for "png", and an unknown
     * extension falls back to octet-stream.
     */
    static String mime(String path) {
        if (path.endsWith(".js") || path.endsWith(".mjs")) return "application/javascript";
        if (path.endsWith(".wasm")) return "application/wasm";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".p3d") || path.endsWith(".md") || path.endsWith(".csv")) return "text/plain";
        String type = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Built fresh on each call because the WebView consumes the stream; every blocked or missing
     * resource gets this, so no request falls through to the network.
     */
    static WebResourceResponse absent() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Unavailable",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Restores the export file name before anything else, so a save result that arrives after
        // recreation still finds its file in the cache directory.
        if (state != null && state.getString("exportFile") != null) {
            pendingModel = new File(getCacheDir(), state.getString("exportFile"));
        }
        String page = startPage(getIntent().getStringExtra("section"));
        if (page == null) {
            finish();
            return;
        }
        reader = new WebView(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(reader);
        // From API 35 apps draw edge to edge by default, so the root pads itself by the system
        // bars, cutout and keyboard and consumes the insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets edge = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                view.setPadding(edge.left, edge.top, edge.right, edge.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(root);
        WebSettings settings = reader.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With file and content access off, pages reach the app's files only through the request
        // intercept below.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        reader.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The vegetation page requests the export through this pseudo link.
                if (request.isForMainFrame()
                        && "https://catalog.zallatec.invalid/export-qsm".equals(request.getUrl().toString())
                        && "https://catalog.zallatec.invalid/modules/vegetation.html".equals(view.getUrl())) {
                    // The export runs only when the vegetation page is the current page and the
                    // link targets the main frame; in every case the pseudo navigation itself is
                    // cancelled.
                    saveQsm();
                    return true;
                }
                // Local URLs load in place and everything else is cancelled; only top-level
                // navigations get a toast, so subframes fail silently.
                if (local(request.getUrl())) return false;
                if (request.isForMainFrame()) {
                    Toast.makeText(UpstreamActivity.this, "This link is outside the offline edition.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Non-GET requests get a 404 even on a local path.
                if (!local(request.getUrl()) || !"GET".equals(request.getMethod())) return absent();
                // Dropping the leading slash turns /modules/x.js into the asset name modules/x.js;
                // a missing asset throws IOException and becomes a 404.
                String path = request.getUrl().getPath().substring(1);
                try {
                    return new WebResourceResponse(mime(path), null, getAssets().open(path));
                } catch (IOException unavailable) {
                    return absent();
                }
            }
        });
        reader.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A newer chooser request first resolves the older one with null, so the older
                // request is not left unanswered.
                if (selectedFiles != null) selectedFiles.onReceiveValue(null);
                selectedFiles = callback;
                Intent cloud = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*");
                try {
                    startActivityForResult(cloud, OPEN_CLOUD);
                } catch (ActivityNotFoundException unavailable) {
                    selectedFiles.onReceiveValue(null);
                    selectedFiles = null;
                    Toast.makeText(UpstreamActivity.this, "No document picker available.", Toast.LENGTH_SHORT).show();
                }
                // Returning true tells the WebView the app owns the callback, even when the picker
                // failed to launch.
                return true;
            }
        });
        // restoreState returns null when nothing was saved or the restore fails, and the start
        // page then loads fresh.
        if (state == null || reader.restoreState(state) == null) {
            reader.loadUrl("https://" + HOST + "/modules/" + page);
        }
    }

    private void saveQsm() {
        // An export is already waiting for its save target.
        if (pendingModel != null) return;
        // The script result arrives as JSON text, so a string value comes back quoted and escaped
        // and JSONTokener unwraps it; a missing element yields null, which fails the String check.
        reader.evaluateJavascript("document.getElementById('qsm').value", value -> {
            // A second tap may pass the guard above before the first answer arrives; the answer
            // that comes later sees the first export pending and is dropped.
            if (pendingModel != null) return;
            try {
                Object parsed = new JSONTokener(value).nextValue();
                // The cap counts UTF-8 bytes, not characters, so a 50000-character string of
                // 3-byte characters (150000 bytes) is refused.
                if (!(parsed instanceof String) || ((String) parsed).getBytes(StandardCharsets.UTF_8).length > 131072) return;
                if (!"ZallaTec-QuantitativeStructureModel-v1".equals(
                        new JSONObject((String) parsed).optString("schema_version"))) return;
                // The field is set before writing, so a failed write lets the catch delete the
                // partial file.
                pendingModel = File.createTempFile("native-export-", ".tmp", getCacheDir());
                try (OutputStream output = new FileOutputStream(pendingModel)) {
                    output.write(((String) parsed).getBytes(StandardCharsets.UTF_8));
                }
                Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, "zallatec-woody-graph.json");
                startActivityForResult(save, SAVE_MODEL);
            } catch (IOException | JSONException | ActivityNotFoundException failure) {
                if (pendingModel != null) pendingModel.delete();
                pendingModel = null;
                Toast.makeText(UpstreamActivity.this, "Could not prepare document export.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == SAVE_MODEL) {
            // Taking and clearing the field first means any outcome, a cancel included, frees
            // saveQsm for another export, and the finally always deletes the cache copy.
            File model = pendingModel;
            pendingModel = null;
            if (model == null) return;
            try {
                if (result != RESULT_OK || data == null || data.getData() == null) return;
                try (InputStream input = new FileInputStream(model);
                     OutputStream output = getContentResolver().openOutputStream(data.getData(), "wt")) {
                    if (output == null) throw new IOException("Document unavailable");
                    byte[] buffer = new byte[32768];
                    for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
                    Toast.makeText(this, "Document saved.", Toast.LENGTH_SHORT).show();
                } catch (IOException | SecurityException failure) {
                    Toast.makeText(this, "Could not write the document.", Toast.LENGTH_SHORT).show();
                }
            } finally {
                model.delete();
            }
            return;
        }
        // Ignores other request codes and chooser results that arrive with no pending callback.
        if (request != OPEN_CLOUD || selectedFiles == null) return;
        Uri selected = result == RESULT_OK && data != null ? data.getData() : null;
        // Only content URIs reach the page; a cancel, missing data or any other scheme answers
        // null.
        selectedFiles.onReceiveValue(selected != null && "content".equals(selected.getScheme()) ? new Uri[]{selected} : null);
        selectedFiles = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only the file name is stored; onCreate resolves it against the cache directory again.
        if (pendingModel != null) state.putString("exportFile", pendingModel.getName());
        if (reader != null) reader.saveState(state);
    }

    @Override
    public void onBackPressed() {
        if (reader == null) {
            super.onBackPressed();
            return;
        }
        // Lets the page close its gallery first; only a JavaScript true counts as handled, and
        // otherwise the WebView goes back in its history or the activity handles back normally.
        reader.evaluateJavascript("window.grammarGallery ? window.grammarGallery.close() : false", closed -> {
            if (!"true".equals(closed)) {
                if (reader.canGoBack()) reader.goBack();
                else UpstreamActivity.super.onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Answers a chooser request still pending, so the page is not left waiting when the
        // activity goes away.
        if (selectedFiles != null) selectedFiles.onReceiveValue(null);
        if (reader != null) reader.destroy();
        super.onDestroy();
    }
}
