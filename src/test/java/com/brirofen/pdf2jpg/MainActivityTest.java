/*
 * Robolectric tests of MainActivity's routing on both sides of API 29. The first test puts two
 * PDFs in a documents provider and answers the picker intent with both URIs in ClipData. It then
 * forwards the list to ItemDragActivity and feeds that screen's back result into main, checking
 * the count text. The second test forces SDK_INT to P and checks the permission request and the
 * searcher intent carrying the current list. It also checks that a cancelled searcher result still
 * replaces the list and that the output button opens OutputFileActivity.
 */
package com.brirofen.pdf2jpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Uses the external-storage documents authority, so the picked URIs look like ones the system
     * picker returns and ItemDragActivity can query their display names.
     */
    private static final Uri DOCUMENTS = Uri.parse("content://com.android.externalstorage.documents/document");

    @Test
    public void picksPdfsHandsThemToArrangeAndTakesTheListBack() {
        MediaStoreProvider documents = Robolectric.setupContentProvider(MediaStoreProvider.class, DOCUMENTS.getAuthority());
        ContentValues values = new ContentValues();
        values.put(OpenableColumns.DISPLAY_NAME, "a.pdf");
        Uri a = documents.insert(DOCUMENTS, values);
        values.put(OpenableColumns.DISPLAY_NAME, "b.pdf");
        Uri b = documents.insert(DOCUMENTS, values);

        // With no SDK override, the ACTION_OPEN_DOCUMENT assertion below requires the test's
        // default SDK level to be Q or later.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_choose).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("application/pdf", pick.intent.getType());
        // a is the clip's first item and b is added as the second, as in a multiple pick; main
        // reads them in that order through getClipData.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // receiveResult delivers the result to onActivityResult under the request code main used
        // when it started this intent.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked);

        main.findViewById(R.id.btn_arrange).performClick();
        Intent arrange = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemDragActivity.class.getName(), arrange.getComponent().getClassName());
        // The order of picking, a then b, must be kept.
        assertEquals(Arrays.asList(a.toString(), b.toString()), arrange.getStringArrayListExtra("mAppList"));

        // The forwarded intent itself starts the arrange screen, so the same "mAppList" extra
        // reaches it.
        ItemDragActivity drag = Robolectric.buildActivity(ItemDragActivity.class, arrange).setup().get();
        ListView rows = drag.findViewById(R.id.lv_edit);
        // Row 1 must show b.pdf, the display name stored in the provider, rather than the URI.
        assertEquals("b.pdf", ((TextView) rows.getChildAt(1).findViewById(R.id.txt_item_edit)).getText().toString());
        drag.onBackPressed();
        Intent result = shadowOf(drag).getResultIntent();
        // The arrange screen's own result code and intent go back to main, which takes the
        // "mListView" list and updates the count.
        shadowOf(main).receiveResult(arrange, shadowOf(drag).getResultCode(), result);
        assertEquals(result.getStringArrayListExtra("mListView"), main.mAppList);
        // The English message_chosen_pdfs string filled with a list size of 2.
        assertEquals("2 PDF files chosen", ((TextView) main.findViewById(R.id.tv_count)).getText().toString());
    }

    @Test
    public void belowQTheSearcherChoosesEvenWhenCancelledAndTheFileListShowsTheOutput() {
        int sdk = Build.VERSION.SDK_INT;
        // Forcing P before setup makes onCreate ask for the storage permissions and makes
        // choosePdfs start the searcher instead of the picker.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                    .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

            main.findViewById(R.id.btn_choose).performClick();
            Intent search = shadowOf(main).getNextStartedActivity();
            assertEquals(PDFSearcherActivity.class.getName(), search.getComponent().getClassName());
            // main starts with an empty list, so the searcher is handed an empty one.
            assertEquals(Collections.emptyList(), search.getStringArrayListExtra("mAppList"));
            ArrayList<String> chosen = new ArrayList<>(Collections.singletonList("/sdcard/a.pdf"));
            // RESULT_CANCELED still carries the searcher's marks, and main must take them because
            // its list branch never checks the result code.
            shadowOf(main).receiveResult(search, Activity.RESULT_CANCELED, new Intent().putStringArrayListExtra("mListView", chosen));
            assertEquals(chosen, main.mAppList);

            main.findViewById(R.id.btn_output).performClick();
            assertEquals(OutputFileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
