/*
 * Robolectric tests of the API 29 and later output list, which reads images from the media store
 * through a fake provider. The first test inserts four images and expects only the two under
 * "Pictures/PDF/", with the newest date_added first. It then opens, shares and deletes them
 * through each row's action dialog. The second test marks an image as owned by another package, so
 * deleting it needs the user's consent through an IntentSender; the row must stay until that
 * request returns RESULT_OK.
 */
package com.brirofen.pdf2jpg;

import static com.brirofen.pdf2jpg.TestUtil.row;
import static com.brirofen.pdf2jpg.TestUtil.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

import host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class OutputFileActivityAfterQTest {

    /** Taps a row, then an action: 0 open, 1 delete, 2 share. */
    private static void act(ListView rows, int row, int action) {
        // A tap opens an item dialog; clickOnItem picks the action by index, and idling runs
        // whatever that action posts.
        rows.performItemClick(rows.getChildAt(row), row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsDashedPicturesNewestFirstAndOpensSharesAndDeletes() {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The row helper takes column name and value pairs; relative_path and date_added decide
        // which rows show and in which order.
        Uri older = row(media, images, "_display_name", "doc-1.jpg", "relative_path", "Pictures/PDF/", "date_added", 100, "_size", 5);
        Uri newer = row(media, images, "_display_name", "doc-2.jpg", "relative_path", "Pictures/PDF/", "date_added", 200, "_size", 5);
        // photo.jpg (Pictures/, no dash) and scan-3.jpg (DCIM/) are both expected to be left out,
        // even though their date_added values are the largest.
        row(media, images, "_display_name", "photo.jpg", "relative_path", "Pictures/", "date_added", 300, "_size", 5);
        row(media, images, "_display_name", "scan-3.jpg", "relative_path", "DCIM/", "date_added", 400, "_size", 5);
        OutputFileActivityAfterQ activity = Robolectric.buildActivity(OutputFileActivityAfterQ.class).setup().get();
        ListView rows = activity.findViewById(R.id.lvOutputFiles);
        // Sorted by date_added descending, so 200 comes before 100.
        assertEquals(Arrays.asList("doc-2.jpg", "doc-1.jpg"), texts(rows));

        act(rows, 0, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // Open hands the media store URI of doc-2.jpg straight to the viewer.
        assertEquals(newer, viewer.getData());

        act(rows, 0, 2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share goes through a chooser whose wrapped intent carries the same URI as EXTRA_STREAM.
        assertEquals(newer, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        act(rows, 1, 1);
        // Delete asks for confirmation first; only the positive button removes the provider row
        // and then the list entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("doc-2.jpg"), texts(rows));
        try (Cursor cursor = media.query(older, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void deletingAnImageOfAnotherAppAsksForConsentThenDeletesIt() {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // With owner_package_name set to another package, the delete is expected to need the
        // user's consent instead of succeeding at once.
        Uri image = row(media, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_display_name", "doc-1.jpg",
                "relative_path", "Pictures/PDF/", "owner_package_name", "com.example.earlier");
        OutputFileActivityAfterQ activity = Robolectric.buildActivity(OutputFileActivityAfterQ.class).setup().get();
        ListView rows = activity.findViewById(R.id.lvOutputFiles);
        act(rows, 0, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentSenderRequest consent = shadowOf(activity).getLastIntentSenderRequest();
        // Until consent arrives, the row stays listed.
        assertEquals(Collections.singletonList("doc-1.jpg"), texts(rows));

        // The user allows it, and the system lets the app write the image.
        ContentValues granted = new ContentValues();
        granted.putNull("owner_package_name");
        media.update(image, granted, null, null);
        // The result comes back under the request code the activity chose for the IntentSender,
        // with a null intent, after which the list must be empty.
        activity.onActivityResult(consent.requestCode, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), texts(rows));
    }
}
