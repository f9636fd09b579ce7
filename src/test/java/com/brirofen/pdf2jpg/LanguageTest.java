/*
 * Checks that each secondary screen applies the language stored in the default shared preferences
 * when it is created. The helper writes "languagePref", sets "languageChangedPre" to "1", builds
 * the screen with an empty "mAppList" and compares the locale in its resource configuration.
 */
package com.brirofen.pdf2jpg;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    private static void assertOpensIn(String languagePref, Locale locale, Class<? extends Activity> screen) {
        // commit writes synchronously, so both values are stored before the activity is built and
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("languagePref", languagePref).putString("languageChangedPre", "1").commit();
        Intent intent = new Intent().putStringArrayListExtra("mAppList", new ArrayList<>());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        assertEquals(locale, activity.getResources().getConfiguration().locale);
    }

    @Test
    public void everyScreenOpensInTheChosenLanguage() {
        assertOpensIn("fr", Locale.FRENCH, PDFSearcherActivity.class);
        // The region form "zh-rCN", written like an Android resource qualifier, must map to
        // Locale.SIMPLIFIED_CHINESE.
        assertOpensIn("zh-rCN", Locale.SIMPLIFIED_CHINESE, ItemDragActivity.class);
        assertOpensIn("de", Locale.GERMAN, OutputFileActivity.class);
        assertOpensIn("ja", Locale.JAPANESE, OutputFileActivityAfterQ.class);
    }
}
