/*
 * Helpers for Robolectric tests that share the emulated device between steps. waitFor keeps
 * draining the main looper until work posted from other threads has made a condition true. texts
 * flattens a view tree into its visible strings. file and row build fixtures: a zero-filled file
 * with a chosen size and modified time under external storage, and a content-provider row whose
 * values are all passed as strings. forgetFileProviderRoots clears FileProvider's static root
 * cache so that the provider reads its roots again for the current test's external storage folder.
 */
package com.brirofen.pdf2jpg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class TestUtil {
    /** Runs the main looper until the condition holds, for the work that the screens do on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 500 rounds of a 10 ms sleep, so it gives up after about five
        // seconds plus looper time. The condition is checked before each round, so a condition
        // that already holds returns without sleeping.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling runs the tasks that background work posted to the main thread, which
            // Robolectric's paused looper would otherwise leave queued.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checking once more makes a timeout fail the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** The texts shown under a view, in order, empty ones left out. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // length() > 0 skips empty TextViews, and Buttons and EditTexts count here because they
        // are TextViews.
        if (view instanceof TextView && ((TextView) view).length() > 0)
            texts.add(((TextView) view).getText().toString());
        // A group's own text comes before its children's, and children are walked by index, so the
        // list follows depth-first layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /**
     * FileProvider keeps the roots it read in a static cache, while each test has a new external storage folder.
     */
    static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** A file of the given size and time under external storage. */
    static File file(String path, int size, long modified) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // The result of mkdirs is not checked: missing folders are created and existing ones are
        // left alone.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        // The time is set after the bytes are written, because writing updates the modified time.
        file.setLastModified(modified);
        return file;
    }

    /** Inserts a row of column, value pairs. */
    static Uri row(ContentProvider provider, Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Arguments alternate column and value, so an odd count throws
        // ArrayIndexOutOfBoundsException at the last column. String.valueOf turns 10 into "10" and
        // null into "null"; in an INTEGER column such as _size, SQLite's affinity stores "10" as
        // the number 10.
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        return provider.insert(uri, values);
    }
}
