package com.ixlerel.dev2092.app59576;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: ads are not rebuilt. It lets the screens run and shows nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the layout; shows nothing. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would restart the ads; does nothing. */
    public static void resume() {
    }
}
