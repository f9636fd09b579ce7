/*
 * Wraps ContextCompat.getDrawable so callers can load a drawable resource with one static call on
 * any API level.
 */
package com.brirofen.pdf2jpg;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class Utils {
    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
