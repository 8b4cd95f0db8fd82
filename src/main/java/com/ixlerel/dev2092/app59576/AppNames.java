package com.ixlerel.dev2092.app59576;

import android.content.Context;

/**
 * The app's name, for texts that fall back to it.
 */
public final class AppNames {

    private AppNames() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name for a resource from {@link #getNameRes}; without one, the app's label. */
    public static String getName(Context context, int nameRes) {
        // labelRes is 0 when the label is literal text, so loadLabel supplies that text instead.
        if (nameRes > 0) {
            return context.getString(nameRes);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
