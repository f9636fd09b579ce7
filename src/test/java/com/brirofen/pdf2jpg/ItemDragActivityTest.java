/*
 * Robolectric tests of the arrange screen, ItemDragActivity, driven by real touch events and menu
 * clicks. The first test puts three documents in a content provider, then drags, swipe-deletes,
 * opens and backs out. After each step it checks mAppList, the numbered row texts and the returned
 * "mListView" list. The second test forces SDK_INT to P so the entries are plain file paths, then
 * walks the six sort items and checks the FileProvider viewer intent and the toast shown when no
 * viewer exists.
 */
package com.brirofen.pdf2jpg;

import static com.brirofen.pdf2jpg.TestUtil.file;
import static com.brirofen.pdf2jpg.TestUtil.row;
import static com.brirofen.pdf2jpg.TestUtil.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ItemDragActivityTest {

    /**
     * Passes the list under "mAppList", the same extra MainActivity sends; setup runs the activity
     * through to resume so the rows are laid out before the test touches them.
     */
    private static ItemDragActivity arrange(ArrayList<String> entries) {
        Intent intent = new Intent().putStringArrayListExtra("mAppList", entries);
        return Robolectric.buildActivity(ItemDragActivity.class, intent).setup().get();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0; idling the main looper after each event lets any
        // work posted by the list finish before the next step or assertion.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static float middle(View row) {
        // Vertical centre of a row in ListView coordinates, so a touch there lands on that row: a
        // top of 100 and a height of 50 give 125.
        return row.getTop() + row.getHeight() / 2f;
    }

    @Test
    public void dragsSlidesToDeleteOpensAndReturnsTheList() {
        MediaStoreProvider documents = Robolectric.setupContentProvider(MediaStoreProvider.class, "documents");
        Uri table = Uri.parse("content://documents/document");
        String a = row(documents, table, "_display_name", "a.pdf").toString();
        String b = row(documents, table, "_display_name", "b.pdf").toString();
        String c = row(documents, table, "_display_name", "c.pdf").toString();
        ItemDragActivity activity = arrange(new ArrayList<>(Arrays.asList(a, b, c)));
        ListView rows = activity.findViewById(R.id.lv_edit);
        // Each row shows a 1-based position label and the display name looked up from the
        // provider, so texts returns label and name pairs.
        assertEquals(Arrays.asList("1:", "a.pdf", "2:", "b.pdf", "3:", "c.pdf"), texts(rows));

        // The drag starts on img_item_edit2; x stays at its centre while y moves from the middle
        // of row 0 to the middle of row 2.
        View handle = rows.getChildAt(0).findViewById(R.id.img_item_edit2);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        touch(rows, MotionEvent.ACTION_DOWN, x, middle(rows.getChildAt(0)));
        touch(rows, MotionEvent.ACTION_MOVE, x, middle(rows.getChildAt(2)));
        touch(rows, MotionEvent.ACTION_UP, x, middle(rows.getChildAt(2)));
        // Dropping the first row on the third moves a to the end, so [a, b, c] becomes [b, c, a],
        // and the labels are renumbered 1 to 3.
        assertEquals(Arrays.asList(b, c, a), activity.mAppList);
        assertEquals(Arrays.asList("1:", "b.pdf", "2:", "c.pdf", "3:", "a.pdf"), texts(rows));

        ViewGroup row = (ViewGroup) rows.getChildAt(0);
        // Swiping the first row, now b, from its centre to x = 0 should reveal the delete control,
        // which the test finds as the first child of the row's first child.
        touch(rows, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, middle(row));
        touch(rows, MotionEvent.ACTION_MOVE, 0, middle(row));
        touch(rows, MotionEvent.ACTION_UP, 0, middle(row));
        View delete = ((ViewGroup) row.getChildAt(0)).getChildAt(0);
        assertTrue(delete.isShown());
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting b leaves [c, a], relabelled 1 and 2.
        assertEquals(Arrays.asList("1:", "c.pdf", "2:", "a.pdf"), texts(rows));

        // Row 1 is now a, so the viewer intent must carry a's content URI unchanged, together with
        // the PDF MIME type.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse(a), viewer.getData());
        assertEquals("application/pdf", viewer.getType());

        // Back must return RESULT_OK with the edited list under "mListView", which MainActivity
        // then uses as its own list.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(c, a), shadowOf(activity).getResultIntent().getStringArrayListExtra("mListView"));
    }

    @Test
    public void belowQTheMenuSortsFilesAndATapOpensThemThroughTheFileProvider() throws Exception {
        // SDK_INT is a static field shared by every test in the JVM, so the real value is saved
        // here and restored in finally.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            TestUtil.forgetFileProviderRoots();
            // a has size 3 and time 2,000,000, b size 1 and time 3,000,000, c size 2 and time
            // 1,000,000, so the name, date and size orders all differ.
            String a = file("a.pdf", 3, 2_000_000).getPath();
            String b = file("b.pdf", 1, 3_000_000).getPath();
            String c = file("c.pdf", 2, 1_000_000).getPath();
            ItemDragActivity activity = arrange(new ArrayList<>(Arrays.asList(a, b, c)));
            MenuBuilder menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            // Six items: name, date and size, each ascending and descending.
            assertEquals(6, menu.size());

            int[] items = {R.id.menu_sortByNameASC, R.id.menu_sortByNameDESC, R.id.menu_sortByDateASC,
                    R.id.menu_sortByDateDESC, R.id.menu_sortBySizeASC, R.id.menu_sortBySizeDESC};
            // By date ascending the order is c (1,000,000), a (2,000,000), b (3,000,000); by size
            // ascending it is b (1), c (2), a (3); each DESC order is the reverse.
            String[][] orders = {{a, b, c}, {c, b, a}, {c, a, b}, {b, a, c}, {b, c, a}, {a, c, b}};
            for (int i = 0; i < items.length; i++) {
                assertTrue(shadowOf(activity).clickMenuItem(items[i]));
                assertEquals(Arrays.asList(orders[i]), activity.mAppList);
            }
            // mAppList changes as soon as a menu item is clicked, but the rows are only compared
            // after idling, against the last sort applied, size descending.
            shadowOf(Looper.getMainLooper()).idle();
            ListView rows = activity.findViewById(R.id.lv_edit);
            assertEquals(Arrays.asList("1:", "a.pdf", "2:", "c.pdf", "3:", "b.pdf"), texts(rows));

            rows.performItemClick(rows.getChildAt(0), 0, 0);
            Intent viewer = shadowOf(activity).getNextStartedActivity();
            // Below Q the tapped file path goes out as a content URI under the app's FileProvider
            // authority.
            assertEquals("com.brirofen.pdf2jpg.fileprovider", viewer.getData().getAuthority());
            assertEquals("application/pdf", viewer.getType());

            // checkActivities(true) makes startActivity fail when no activity resolves the intent,
            // as on a device with no PDF viewer, and the screen must answer with the toast.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            rows.performItemClick(rows.getChildAt(0), 0, 0);
            assertEquals("No app can open this PDF file.", ShadowToast.getTextOfLatestToast());
        } finally {
            // Both globals are reset even when an assertion fails, so later tests start activities
            // normally and see the real SDK level.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
