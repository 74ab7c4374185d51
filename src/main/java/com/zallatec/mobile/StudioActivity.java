/*
 * Hosts a studio page in a WebView, serves it from bundled assets under a fixed HTTPS origin, and
 * bridges it to the system document picker. The page calls the MobileFiles bridge to open a
 * grammar, save a text export, or stream a PLY binary in base64 chunks. Picker results arrive in
 * onActivityResult and are reported back by evaluating window functions on the page. Every save
 * writes to one staged cache file, launches the picker, then copies that file into the chosen
 * document and deletes it. pickerActive allows one picker at a time and survives recreation, and
 * the PLY upload fields are shared under the activity's monitor.
 */
package com.zallatec.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class StudioActivity extends Activity {

    /**
     * Requests to this host are answered locally in shouldInterceptRequest, either from assets or
     * from the opened grammar.
     */
    private static final String ORIGIN = "https://zallatec.invalid/";
    /**
     * Request codes that let onActivityResult tell an open result from a save result.
     */
    private static final int OPEN = 101;
    private static final int SAVE = 102;
    /**
     * Caps both the grammar read from a picked file and a grammar export, at 2097152 bytes.
     */
    static final int GRAMMAR_BYTES = 2 * 1024 * 1024;
    /**
     * Reads the whole stream into memory and fails as soon as the total would pass limit. A file
     * of exactly limit bytes is accepted. With a 2097152 limit, after 128 full 16 KiB reads the
     * size is 2097152, so any further positive read throws. A null stream becomes an IOException,
     * so callers handle it through their normal failure path.
     */
    static byte[] readAtMost(InputStream source, int limit) throws IOException {
        if (source == null) {
            throw new IOException("Document provider did not open the file.");
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = source.read(buffer)) != -1) {
            // Checked before writing, so the buffer never holds more than limit bytes.
            if (out.size() + read > limit) {
                throw new IOException("File is too large.");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
    private WebView studio;
    /**
     * Set in onPageFinished; until then evaluate queues instead of running script.
     */
    private boolean pageReady;
    /**
     * PLY upload state, always touched under the activity's monitor because bridge calls arrive
     * off the UI thread. A non-null partialPly means an upload is in progress, and only one may
     * run at a time.
     */
    private FileOutputStream plyStream;
    private File partialPly;
    private int expectedPlyBytes;
    private int writtenPlyBytes;
    /**
     * Holds only the latest script requested before load; a second request overwrites the first.
     */
    private String queuedAction;
    private GalleryFiles gallery;
    /**
     * True from launchPicker until onActivityResult. It is restored in onCreate so a recreated
     * activity still refuses a second picker.
     */
    private boolean pickerActive;
    /**
     * Remembered so onWindowFocusChanged can hide the bars again.
     */
    private boolean immersiveViewer;

    /**
     * Uses the same monitor as the bridge's synchronized blocks, so it is safe to call from inside
     * them because the lock is reentrant. Closing errors are ignored and the temp file is deleted.
     * Clearing partialPly lets beginPly start a new upload; the byte counters are reset there
     * instead.
     */
    private synchronized void discardPly() {
        if (plyStream != null) {
            try {
                plyStream.close();
            } catch (IOException closeFailure) {
                // The file is being removed as failed already.
            }
            plyStream = null;
        }
        if (partialPly != null) {
            partialPly.delete();
        }
        partialPly = null;
    }

    /**
     * Pairs the picked file's bytes with a random token that the page must present to fetch them.
     * Each new pick replaces the previous one and makes older URLs invalid.
     */
    private static final class OpenedGrammar {
        final String token = UUID.randomUUID().toString();
        final byte[] source;

        OpenedGrammar(byte[] source) {
            this.source = source;
        }
    }

    /**
     * Volatile because onActivityResult writes it on the UI thread while shouldInterceptRequest
     * reads it on a WebView request thread.
     */
    private volatile OpenedGrammar openedGrammar;

    /**
     * Exposed to the page as MobileFiles. Its methods run on a background thread, so anything
     * touching windows, activities or pickers is posted with runOnUiThread.
     */
    public final class DocumentPicker {
        @JavascriptInterface
        public void setViewerFullscreen(final boolean full) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyViewerSize(full);
                }
            });
        }

        @JavascriptInterface
        public void openUpstream(final String section) {
            // Sections for which UpstreamActivity.startPage returns null are ignored and nothing
            // is started.
            if (UpstreamActivity.startPage(section) == null) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(StudioActivity.this, UpstreamActivity.class)
                        .putExtra("section", section));
                }
            });
        }

        @JavascriptInterface
        public void openGrammar() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An open request made while a picker is showing is dropped.
                    if (pickerActive) return;
                    Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                    launchPicker(request, OPEN);
                }
            });
        }

        @JavascriptInterface
        public String beginPly(int bytes) {
            synchronized (StudioActivity.this) {
                if (bytes <= 0 || bytes > 48 * 1024 * 1024 || partialPly != null) {
                    return "";
                }
                try {
                    partialPly = File.createTempFile("progen-ply-", ".bin", getCacheDir());
                    plyStream = new FileOutputStream(partialPly);
                    expectedPlyBytes = bytes;
                    writtenPlyBytes = 0;
                    return partialPly.getName();
                } catch (IOException failure) {
                    discardPly();
                    return "";
                }
            }
        }

        @JavascriptInterface
        public boolean appendPly(String token, String base64) {
            synchronized (StudioActivity.this) {
                if (partialPly == null || !partialPly.getName().equals(token)
                        || base64 == null || base64.length() > 32 * 1024) {
                    return false;
                }
                try {
                    byte[] chunk = Base64.decode(base64, Base64.NO_WRAP);
                    if (writtenPlyBytes + chunk.length > expectedPlyBytes) {
                        return false;
                    }
                    plyStream.write(chunk);
                    writtenPlyBytes += chunk.length;
                    return true;
                } catch (IOException | IllegalArgumentException failure) {
                    discardPly();
                    return false;
                }
            }
        }

        @JavascriptInterface
        public void cancelPly(String token) {
            synchronized (StudioActivity.this) {
                if (partialPly != null && partialPly.getName().equals(token)) {
                    discardPly();
                }
            }
        }

        @JavascriptInterface
        public boolean finishPly(String token, String name) {
            final File document;
            synchronized (StudioActivity.this) {
                if (partialPly == null || !partialPly.getName().equals(token)
                        || writtenPlyBytes != expectedPlyBytes) {
                    return false;
                }
                try {
                    plyStream.close();
                } catch (IOException failure) {
                    discardPly();
                    return false;
                }
                document = partialPly;
                partialPly = null;
                plyStream = null;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The finished file is dropped if the activity is going away or another picker
                    // is already showing.
                    if (isFinishing() || isDestroyed() || pickerActive) {
                        document.delete();
                        return;
                    }
                    // Moves the upload to the single staged path that onActivityResult copies from
                    // on SAVE.
                    if (!document.renameTo(stagedDocument())) {
                        document.delete();
                        notice("Could not prepare the PLY document.");
                        return;
                    }
                    Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .setType("application/octet-stream")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                    request.putExtra(Intent.EXTRA_TITLE, name);
                    launchPicker(request, SAVE);
                }
            });
            return true;
        }

        @JavascriptInterface
        public void saveDocument(final String name, final String text, final String kind) {
            if (name == null || text == null || !("grammar".equals(kind) || "mesh".equals(kind))) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pickerActive) return;
                    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                    int limit = "grammar".equals(kind) ? GRAMMAR_BYTES : 16 * 1024 * 1024;
                    if (bytes.length > limit) {
                        notice("This export exceeds the file size limit.");
                        return;
                    }
                    // Truncates and replaces whatever the staged file held before.
                    try (FileOutputStream output = new FileOutputStream(stagedDocument())) {
                        output.write(bytes);
                    } catch (IOException e) {
                        notice("Could not prepare the file for saving.");
                        return;
                    }
                    Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .setType("text/plain")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                    request.putExtra(Intent.EXTRA_TITLE, name);
                    launchPicker(request, SAVE);
                }
            });
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the one-picker rule across recreation while a picker is still open.
        pickerActive = savedInstanceState != null && savedInstanceState.getBoolean("pickerActive");
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        studio = new WebView(this);
        root.addView(studio);
        getWindow().setStatusBarColor(0xFFFBF8F1);
        getWindow().setNavigationBarColor(0xFFFBF8F1);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        studio.setBackgroundColor(0xFFFBF8F1);
        root.setBackgroundColor(0xFFFBF8F1);
        // On API 35 and above, pads the root by system bars, display cutout and keyboard insets
        // and consumes them, so the WebView is laid out inside them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public android.view.WindowInsets onApplyWindowInsets(View view,
                        android.view.WindowInsets insets) {
                    android.graphics.Insets safe = insets.getInsets(
                        android.view.WindowInsets.Type.systemBars()
                        | android.view.WindowInsets.Type.displayCutout()
                        | android.view.WindowInsets.Type.ime());
                    view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                    return android.view.WindowInsets.CONSUMED;
                }
            });
        }
        // On API 30 to 34, only the keyboard is handled, by padding the WebView's bottom edge.
        // With the root at y 0, root height 2000 and keyboard inset 800, keyboardTop is 1200. A
        // WebView at y 100 with height 1900 ends at 2000, giving padding min(1900, 800) = 800. The
        // result is clamped to 0 when the keyboard is below the WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            studio.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    android.view.WindowInsets insets = studio.getRootWindowInsets();
                    if (insets == null) return;
                    int keyboardPadding = 0;
                    if (insets.isVisible(android.view.WindowInsets.Type.ime())) {
                        // Pad the WebView by the part of it the keyboard covers,
                        // measured from the bottom edge of the root view.
                        int[] rootOrigin = new int[2];
                        int[] webOrigin = new int[2];
                        studio.getRootView().getLocationOnScreen(rootOrigin);
                        studio.getLocationOnScreen(webOrigin);
                        int keyboardTop = rootOrigin[1]
                            + studio.getRootView().getHeight()
                            - insets.getInsets(android.view.WindowInsets.Type.ime())
                                .bottom;
                        int webBottom = webOrigin[1] + studio.getHeight();
                        keyboardPadding = Math.max(
                            0, Math.min(studio.getHeight(),
                                webBottom - keyboardTop));
                    }
                    // Padding is only updated when it changed, which avoids redundant updates on
                    // every layout pass.
                    if (studio.getPaddingBottom() != keyboardPadding) {
                        studio.setPadding(studio.getPaddingLeft(),
                            studio.getPaddingTop(),
                            studio.getPaddingRight(),
                            keyboardPadding);
                    }
                }
            });
        }
        studio.getSettings().setJavaScriptEnabled(true);
        studio.getSettings().setDomStorageEnabled(true);
        studio.getSettings().setUseWideViewPort(true);
        // File and content access are off, so the page receives local content only through
        // shouldInterceptRequest.
        studio.getSettings().setAllowFileAccess(false);
        studio.getSettings().setAllowContentAccess(false);
        studio.setWebChromeClient(new WebChromeClient());
        studio.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Non-GET requests, non-HTTPS requests and other hosts all get
                // UpstreamActivity.absent().
                if (!"GET".equals(request.getMethod())
                        || !"https".equals(url.getScheme())
                        || !"zallatec.invalid".equals(url.getAuthority())) {
                    return UpstreamActivity.absent();
                }
                String path = url.getPath();
                // The opened grammar is served only for the current token and marked no-store.
                if ("/opened-grammar.p3d".equals(path)) {
                    OpenedGrammar opened = openedGrammar;
                    if (opened == null || !opened.token.equals(url.getQueryParameter("token"))) {
                        return UpstreamActivity.absent();
                    }
                    return new WebResourceResponse("text/plain", "UTF-8", 200, "OK",
                        java.util.Collections.singletonMap("Cache-Control", "no-store"),
                        new ByteArrayInputStream(opened.source));
                }
                // Only /workshop.html and paths under /modules/ are served, and any path with two
                // dots or a backslash is refused. For example, /modules/a.js opens the asset
                // modules/a.js after the leading slash is removed.
                if (path == null
                        || (!"/workshop.html".equals(path)
                        && !path.startsWith("/modules/"))
                        || path.contains("..") || path.contains("\\")) {
                    return UpstreamActivity.absent();
                }
                try {
                    return new WebResourceResponse(UpstreamActivity.mime(path), null,
                        getAssets().open(path.substring(1)));
                } catch (IOException missing) {
                    return UpstreamActivity.absent();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs the script queued before load exactly once, then clears it.
                pageReady = true;
                if (queuedAction != null) {
                    evaluate(queuedAction);
                    queuedAction = null;
                }
            }
        });
        studio.addJavascriptInterface(new DocumentPicker(), "MobileFiles");
        gallery = new GalleryFiles(this);
        studio.addJavascriptInterface(gallery, "GalleryFiles");
        setContentView(root);
        studio.loadUrl(ORIGIN + "workshop.html");
    }

    private static String quoted(String value) {
        // JSON quoting leaves U+2028/U+2029 as they are; escape them so the
        // result is also a valid JavaScript string literal.
        return org.json.JSONObject.quote(value)
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029");
    }

    private void evaluate(String javascript) {
        // Before the page is ready only the last call survives: two notices sent before load show
        // only the second.
        if (pageReady) {
            studio.evaluateJavascript(javascript, null);
        } else {
            queuedAction = javascript;
        }
    }

    private void notice(String message) {
        evaluate("window.fileNotice(" + quoted(message) + ")");
    }

    /**
     * One fixed cache path shared by text and PLY exports; pickerActive keeps two saves from
     * overlapping on it.
     */
    private File stagedDocument() {
        return new File(getCacheDir(), "pending-export.utf8");
    }

    private void launchPicker(Intent request, int requestCode) {
        try {
            // The flag is raised before launching and cleared again if no activity can handle the
            // intent.
            pickerActive = true;
            startActivityForResult(request, requestCode);
        } catch (ActivityNotFoundException noPicker) {
            pickerActive = false;
            notice("No system document picker is available.");
        }
    }

    private void applyViewerSize(boolean full) {
        // On API 30 and above, the insets controller hides the bars and lets a swipe reveal them
        // briefly. Older versions use decor flags, where leaving fullscreen restores the light-bar
        // flags set in onCreate.
        immersiveViewer = full;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller == null) return;
            if (full) {
                controller.setSystemBarsBehavior(
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(android.view.WindowInsets.Type.systemBars());
            } else {
                controller.show(android.view.WindowInsets.Type.systemBars());
            }
        } else {
            int flags = full
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Hides the bars again whenever the window regains focus while the viewer is fullscreen.
        if (focused && immersiveViewer) applyViewerSize(true);
    }

    @Override
    protected void onPause() {
        // Notifies the page before the WebView pauses, and only once the page has loaded.
        if (pageReady) studio.evaluateJavascript("window.mobileForeground(false)", null);
        studio.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView before telling the page, the reverse of onPause.
        studio.onResume();
        if (pageReady) studio.evaluateJavascript("window.mobileForeground(true)", null);
    }

    /**
     * Falls back to Imported.p3d when the provider returns no row or a null name, or throws. Also
     * used to name the target in the Saved notice.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(
                uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException providerFailure) {
            // Fall back to the default name when the provider cannot be queried.
        }
        return "Imported.p3d";
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != OPEN && request != SAVE) return;
        pickerActive = false;
        if (result != Activity.RESULT_OK || data == null) {
            if (request == SAVE) stagedDocument().delete();
            return;
        }
        try {
            // A result without a URI ends here; for SAVE the finally block still deletes the
            // staged file.
            if (data.getData() == null) return;
            Uri uri = data.getData();
            if (request == OPEN) {
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    // An oversized file throws before openedGrammar is replaced, so the previous
                    // grammar stays available.
                    OpenedGrammar opened = new OpenedGrammar(readAtMost(input, GRAMMAR_BYTES));
                    openedGrammar = opened;
                    evaluate("window.openDeviceGrammar("
                        + quoted(displayName(uri)) + ","
                        + quoted("/opened-grammar.p3d?token=" + opened.token) + ")");
                }
                return;
            }
            try (InputStream source = new FileInputStream(stagedDocument());
                    OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                if (output == null) {
                    throw new IOException("The document provider did not open the destination.");
                }
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = source.read(buffer)) != -1) output.write(buffer, 0, read);
            }
            notice("Saved " + displayName(uri));
        } catch (IOException | RuntimeException failure) {
            notice("File operation failed: " + failure.getMessage());
        } finally {
            if (request == SAVE) stagedDocument().delete();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        // Read back in onCreate.
        saved.putBoolean("pickerActive", pickerActive);
    }

    @Override
    public void onBackPressed() {
        // The callback receives the script result JSON-encoded, so only a literal true from
        // mobileBack counts as handled. Anything else, including a page without mobileBack, falls
        // through to the default back action.
        studio.evaluateJavascript("window.mobileBack ? window.mobileBack() : false",
            new android.webkit.ValueCallback<String>() {
            @Override
            public void onReceiveValue(String handled) {
                if (!"true".equals(handled)) StudioActivity.super.onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes any unfinished upload, then detaches both bridges before the WebView is
        // destroyed, and closes the gallery last.
        discardPly();
        studio.removeJavascriptInterface("MobileFiles");
        studio.removeJavascriptInterface("GalleryFiles");
        studio.destroy();
        gallery.close();
        super.onDestroy();
    }
}
