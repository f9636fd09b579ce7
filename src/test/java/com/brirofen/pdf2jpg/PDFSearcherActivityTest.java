/*
 * Robolectric tests of the PDF searcher below Q, which finds PDFs through media-store file rows
 * and lists them in a RecyclerView. Each test registers a fake media provider, creates real files
 * with matching "_data" rows, starts the screen with a chosen list and waits for the list to fill.
 * The tests cover ordering and pre-ticked marks, the Done result, the "No" results of both back
 * paths and the empty view.
 */
package com.brirofen.pdf2jpg;

import static com.brirofen.pdf2jpg.TestUtil.file;
import static com.brirofen.pdf2jpg.TestUtil.row;
import static com.brirofen.pdf2jpg.TestUtil.texts;
import static com.brirofen.pdf2jpg.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PDFSearcherActivityTest {
    private static final Uri FILES = MediaStore.Files.getContentUri("external");
    private MediaStoreProvider media;

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * The list fills only after the search finishes, so the helper waits until an adapter is set
     * and at least one child exists; the empty-view text counts as that child too.
     */
    private PDFSearcherActivity search(ArrayList<String> chosen) throws InterruptedException {
        Intent intent = new Intent().putStringArrayListExtra("mAppList", chosen);
        PDFSearcherActivity activity = Robolectric.buildActivity(PDFSearcherActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_pdf);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return activity;
    }

    /**
     * Creates a real file and a matching "_data" row; date_modified is stored in seconds, so
     * 1,000,000 ms becomes 1000.
     */
    private String add(String path, int size, long modified) throws Exception {
        File file = file(path, size, modified);
        row(media, FILES, "_data", file.getPath(), "date_modified", modified / 1000);
        return file.getPath();
    }

    @Test
    public void listsPdfsNewestFirstAndReturnsTheMarkedOnes() throws Exception {
        String older = add("Download/older.pdf", 3, 1_000_000);
        // The upper-case .PDF extension must still match, while notes.txt must be skipped even
        // though it is the newest.
        String newer = add("Download/newer.PDF", 5, 2_000_000);
        add("Download/notes.txt", 4, 3_000_000);

        PDFSearcherActivity activity = search(new ArrayList<>(Collections.singletonList(older)));
        RecyclerView list = activity.findViewById(R.id.rv_pdf);
        // Rows are sorted by modification time descending, newer (2,000,000) before older
        // (1,000,000), with sizes shown in bytes.
        assertEquals(Arrays.asList("newer.PDF", "5 B", "older.pdf", "3 B"), texts(list));
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.cb_select)).isChecked());
        // older came in through "mAppList", so its row starts ticked.
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.cb_select)).isChecked());

        // Tapping newer ticks it as well, and the commit button's label counts two marks.
        list.getChildAt(0).performClick();
        assertEquals("Done (2)", texts(activity.findViewById(R.id.commit)).get(0));
        activity.findViewById(R.id.commit).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The returned list follows the display order, newer then older, not the order in which
        // the marks were made.
        assertEquals(Arrays.asList(newer, older), shadow.getResultIntent().getStringArrayListExtra("mListView"));
        assertEquals("Yes", shadow.getResultIntent().getStringExtra("isDoneButtonTapped"));
    }

    @Test
    public void backArrowAndSystemBackReturnTheMarksWithNo() throws Exception {
        String pdf = add("a.pdf", 3, 1_000_000);
        // /gone.pdf has neither a file nor a media row, so it is dropped from the returned marks.
        PDFSearcherActivity activity = search(new ArrayList<>(Arrays.asList(pdf, "/gone.pdf")));
        ShadowActivity shadow = shadowOf(activity);

        activity.onBackPressed();
        // 0 is RESULT_CANCELED; system back still returns the marks.
        assertEquals(0, shadow.getResultCode());
        assertEquals(Collections.singletonList(pdf), shadow.getResultIntent().getStringArrayListExtra("mListView"));
        assertEquals("No", shadow.getResultIntent().getStringExtra("isDoneButtonTapped"));

        ((RecyclerView) activity.findViewById(R.id.rv_pdf)).getChildAt(0).performClick();
        activity.findViewById(R.id.iv_back).performClick();
        assertEquals(0, shadow.getResultCode());
        assertEquals(Collections.emptyList(), shadow.getResultIntent().getStringArrayListExtra("mListView"));
        assertEquals("No", shadow.getResultIntent().getStringExtra("isDoneButtonTapped"));
    }

    @Test
    public void emptyAndUnreadablePdfsLeaveTheEmptyView() throws Exception {
        // A zero-byte file and a row whose path does not exist are both skipped, leaving the
        // empty-view text as the only child.
        add("empty.pdf", 0, 1_000_000);
        row(media, FILES, "_data", "/gone/missing.pdf", "date_modified", 2000);
        PDFSearcherActivity activity = search(new ArrayList<>());
        assertEquals(Collections.singletonList("No PDF files found."), texts(activity.findViewById(R.id.rv_pdf)));
    }
}
