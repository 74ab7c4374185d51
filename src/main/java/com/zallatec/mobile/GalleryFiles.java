/*
 * Exposed to the studio page as GalleryFiles: the user's own gallery of grammars, kept as files in
 * the folder "gallery" under the app's private files directory. Bridge calls arrive on a
 * background thread and may still come in while the activity goes away, so every method shares
 * one lock and, once close has run, answers as for an empty gallery.
 */
package com.zallatec.mobile;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;

public final class GalleryFiles {
    private final File folder;
    private boolean closed;

    public GalleryFiles(Context context) {
        folder = new File(context.getFilesDir(), "gallery");
    }

    /**
     * A plain file name stays inside the gallery folder: not empty, no separator, no leading dot.
     */
    private static boolean plain(String name) {
        return name != null && !name.isEmpty() && !name.startsWith(".")
                && !name.contains("/") && !name.contains("\\");
    }

    @JavascriptInterface
    public synchronized String list() {
        String[] names = closed ? null : folder.list();
        if (names == null) return "[]";
        Arrays.sort(names);
        return new JSONArray(Arrays.asList(names)).toString();
    }

    @JavascriptInterface
    public synchronized String read(String name) {
        if (closed || !plain(name)) return null;
        try (InputStream input = new FileInputStream(new File(folder, name))) {
            return new String(StudioActivity.readAtMost(input, StudioActivity.GRAMMAR_BYTES),
                    StandardCharsets.UTF_8);
        } catch (IOException missing) {
            return null;
        }
    }

    @JavascriptInterface
    public synchronized boolean save(String name, String text) {
        if (closed || !plain(name) || text == null) return false;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > StudioActivity.GRAMMAR_BYTES) return false;
        folder.mkdirs();
        // Replaces a grammar already saved under that name.
        try (OutputStream output = new FileOutputStream(new File(folder, name))) {
            output.write(bytes);
            return true;
        } catch (IOException failure) {
            return false;
        }
    }

    public synchronized void close() {
        closed = true;
    }
}
