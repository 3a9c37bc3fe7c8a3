/*
 * Static helpers for formatting numbers for display and for hiding the soft keyboard.
 */
package com.taldemex.usims;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class BaseFunction {

    // Whole numbers without a decimal part (5.0 -> "5"), others as they are (2.5 -> "2.5").
    public static String displayDouble(double value) {
        // Infinity equals its own rint, hence the explicit check; NaN fails the equality and is
        // printed as NaN.
        if (value == Math.rint(value) && !Double.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, a new View that is not attached is used, and its window token
            // is null.
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
