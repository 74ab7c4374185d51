/*
 * Checks the GalleryFiles bridge as the studio page reaches it: each test launches StudioActivity
 * under Robolectric from the package's launch intent and takes the registered GalleryFiles object
 * off its WebView. One test follows a gallery through saving, overwriting, listing and reading,
 * then past the activity's destruction; the other feeds names and text that save must refuse.
 */
package com.zallatec.mobile;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryFilesTest {
    private static ActivityController<StudioActivity> start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zallatec.mobile");
        return Robolectric.buildActivity(StudioActivity.class, launch).setup();
    }

    private static GalleryFiles gallery(ActivityController<StudioActivity> studio) {
        return (GalleryFiles) shadowOf(Requests.webView(studio.get())).getJavascriptInterface("GalleryFiles");
    }

    @Test
    public void keepsGrammarsForLaterVisitsAndRefusesAfterClose() {
        ActivityController<StudioActivity> studio = start();
        GalleryFiles gallery = gallery(studio);
        assertEquals("[]", gallery.list());
        assertTrue(gallery.save("tree.p3d", "first"));
        // Saving again under the same name overwrites, so the read below returns the second text.
        assertTrue(gallery.save("tree.p3d", "tree"));
        assertTrue(gallery.save("bush.p3d", "bush"));
        // list sorts the names, so bush comes first whatever the save order.
        assertEquals("[\"bush.p3d\",\"tree.p3d\"]", gallery.list());
        assertEquals("tree", gallery.read("tree.p3d"));
        assertNull(gallery.read("fern.p3d"));

        // A fresh activity sees the same files, because they live in the app's files directory.
        assertEquals("[\"bush.p3d\",\"tree.p3d\"]", gallery(start()).list());
        // After destruction the old object answers as for an empty gallery, which only holds once
        // close has run on it.
        studio.destroy();
        assertEquals("[]", gallery.list());
        assertNull(gallery.read("tree.p3d"));
        assertFalse(gallery.save("fern.p3d", "fern"));
    }

    @Test
    public void refusesNamesOutsideTheGalleryAndOversizedText() {
        GalleryFiles gallery = gallery(start());
        // Each name fails plain(): empty, a parent step through a slash, a backslash, a leading
        // dot, and null.
        for (String name : new String[] {"", "../tree.p3d", "a\\b", ".hidden", null}) {
            assertFalse(name, gallery.save(name, "text"));
        }
        // One ASCII char is one UTF-8 byte, so this text is one byte over the limit.
        char[] oversized = new char[StudioActivity.GRAMMAR_BYTES + 1];
        Arrays.fill(oversized, 'a');
        assertFalse(gallery.save("big.p3d", new String(oversized)));
        assertEquals("[]", gallery.list());
    }
}
