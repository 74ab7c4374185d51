package com.zallatec.mobile;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Builds the requests that the WebView hands its client, and reads what the client answers. */
final class Requests {
    private Requests() {
    }

    /** The WebView that the activity puts inside its root layout. */
    static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static WebResourceRequest request(final String method, final String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The answer of the view's client to a GET of url. */
    static WebResourceResponse get(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request("GET", url));
    }

    static byte[] body(WebResourceResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }
}
