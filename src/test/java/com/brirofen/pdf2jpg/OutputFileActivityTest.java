/*
 * Robolectric tests of the output list below Q, which reads image files from the PDF2JPG folder on
 * external storage. The first test creates five files and expects only the non-empty, non-hidden
 * images, newest first. It then opens one through a media scan, shares it through the
 * FileProvider, renames one and deletes another. The second test checks the rename rules for a
 * blank name, a name already taken and a typed image extension. The third checks that a missing
 * folder is created and saved as the "settings_text" preference.
 */
package com.brirofen.pdf2jpg;

import static com.brirofen.pdf2jpg.TestUtil.file;
import static com.brirofen.pdf2jpg.TestUtil.texts;
import static com.brirofen.pdf2jpg.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class OutputFileActivityTest {

    /** Taps a row, then an action: 0 open, 1 delete, 2 rename, 3 share. */
    private static void act(OutputFileActivity activity, int row, int action) {
        ListView rows = activity.findViewById(R.id.lvOutputFiles);
        rows.performItemClick(rows.getChildAt(row), row, row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, action, action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void rename(OutputFileActivity activity, int row, String name) {
        act(activity, row, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsImagesNewestFirstAndOpensSharesRenamesAndDeletes() throws Exception {
        TestUtil.forgetFileProviderRoots();
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // page-2.png has time 2,000,000 and page-1.jpg has 1,000,000, so page-2.png comes first;
        // .hidden.jpg (hidden name), empty.jpg (size 0) and notes.txt (not an image) must be left
        // out even though their times are newer.
        File newer = file("PDF2JPG/page-2.png", 3, 2_000_000);
        file("PDF2JPG/page-1.jpg", 3, 1_000_000);
        file("PDF2JPG/.hidden.jpg", 3, 3_000_000);
        file("PDF2JPG/empty.jpg", 0, 3_000_000);
        file("PDF2JPG/notes.txt", 3, 3_000_000);
        OutputFileActivity activity = Robolectric.buildActivity(OutputFileActivity.class).setup().get();
        ListView rows = activity.findViewById(R.id.lvOutputFiles);
        assertEquals(Arrays.asList("page-2.png", "page-1.jpg"), texts(rows));

        act(activity, 0, 0);
        // Opening does not finish at once: the viewer only starts after the file is in the media
        // store, so the test polls until an activity start shows up.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Uri scanned = shadowOf(activity).getNextStartedActivity().getData();
        // The viewer's URI must resolve in the media store to the canonical path of page-2.png.
        try (Cursor cursor = media.query(scanned, new String[]{"_data"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(newer.getCanonicalPath(), cursor.getString(0));
        }

        act(activity, 0, 3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing uses a FileProvider URI rather than the media store one.
        assertEquals("com.brirofen.pdf2jpg.fileprovider", shared.getAuthority());

        // Renaming page-1.jpg to "renamed" with no extension keeps .jpg, giving renamed.jpg in the
        // same place in the list.
        rename(activity, 1, "renamed");
        assertEquals("The file is renamed.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("page-2.png", "renamed.jpg"), texts(rows));

        act(activity, 0, 1);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(newer.exists());
        assertEquals("The file is deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("renamed.jpg"), texts(rows));
    }

    @Test
    public void renameRefusesABlankOrTakenNameAndKeepsATypedImageExtension() throws Exception {
        file("PDF2JPG/page-1.jpg", 3, 1_000_000);
        file("PDF2JPG/page-2.jpg", 3, 2_000_000);
        OutputFileActivity activity = Robolectric.buildActivity(OutputFileActivity.class).setup().get();
        rename(activity, 0, "");
        assertEquals("The file name cannot be blank.", ShadowToast.getTextOfLatestToast());
        // Row 0 is page-2.jpg, the newer file; renaming it to page-1 would give page-1.jpg, which
        // already exists, so the rename fails and both names remain.
        rename(activity, 0, "page-1");
        assertEquals("Failed to rename the file.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("page-2.jpg", "page-1.jpg"), texts(activity.findViewById(R.id.lvOutputFiles)));
        // A typed image extension is kept as written, case included, so cover.PNG gets no .jpg
        // added; the file keeps its time and stays first.
        rename(activity, 0, "cover.PNG");
        assertEquals(Arrays.asList("cover.PNG", "page-1.jpg"), texts(activity.findViewById(R.id.lvOutputFiles)));
    }

    @Test
    public void aMissingOutputFolderIsCreatedAndStoredAsTheDefault() {
        // No files are created, so the PDF2JPG folder does not exist before the activity starts.
        OutputFileActivity activity = Robolectric.buildActivity(OutputFileActivity.class).setup().get();
        File folder = new File(Environment.getExternalStorageDirectory(), "PDF2JPG");
        assertTrue(folder.isDirectory());
        // The stored default is the folder path with a trailing slash.
        assertEquals(folder + "/", PreferenceManager.getDefaultSharedPreferences(activity).getString("settings_text", ""));
    }
}
