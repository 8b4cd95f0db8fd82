package com.ixlerel.dev2092.app59576;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets the content through the screen's {@link #setContentView()}
 * hook, sets up the toolbar (title, colours, Up) and starts the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the theme of a context is of a given family, by the theme's resource name.
     */
    public static class ThemeChecker {
        /**
         * The activity's own theme, when it has one, is checked; otherwise the application's theme
         * is used.
         */
        public boolean isMaterial(Context context, String family) {
            int themeRes = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    // getThemeResource already falls back to the application's theme when the
                    // activity declares none.
                    themeRes = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // the application's theme stays
                }
            }
            // A theme of 0 means none, so it is checked first because getResourceEntryName cannot
            // resolve 0. The match is case-insensitive and on a substring: entry
            // "AppTheme_Material" with family "material" gives true.
            return themeRes != 0 && context.getResources().getResourceEntryName(themeRes).toLowerCase().contains(family.toLowerCase());
        }
    }

    /** Title reported for the screen (analytics are not rebuilt: it is logged). */
    protected abstract String getActivityTitleForAnalytics();

    /** Type reported for the screen, e.g. "Audio". */
    protected abstract String getActivityTypeForAnalytics();

    /** Sets the screen's layout; called by {@link #onCreate} before it returns. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the screen's views exist, with the toolbar colour and its text colour. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** True when the screen colours the window itself; otherwise the base colours the status bar. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** True when Up may lead to one of {@link #getParentClassNamesArray()}. */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names Up navigation goes to, first match that is not this screen. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Loads ads once the screen is shown (ads are not rebuilt: see AdManager). */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so a bar set up by the screen's layout is the one
        // configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up is shown for detail screens too, but onOptionsItemSelected handles it only
                // when a parent is reachable; otherwise the platform's default applies.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Window.setStatusBarColor exists only from API 21.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeAttrs.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the screen's onCreate, so its controls exist when they are painted.
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        // The text colour is -1 when the theme has no toolbar_theme. As a colour int, -1 is opaque
        // white.
        onToolbarSwatchReady(ThemeAttrs.resolveColor(this, R.attr.colorPrimary),
                toolbarTheme != 0 ? ThemeAttrs.getTextColorPrimary(this, toolbarTheme) : -1);
        // Posted so the ad load runs after the current layout pass. A screen finished in between
        // loads nothing.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("AndromoActivity", "screen view: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /** Called by the screens after inflating their menu; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        // The inflater and addDefaultItems are not used; only the platform's default applies.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            for (String className : getParentClassNamesArray()) {
                // This screen's own class is skipped so Up never restarts it. The first other name
                // wins. With CLEAR_TOP, an existing instance is brought back and the screens above
                // it are closed.
                if (!className.equals(getClass().getName())) {
                    Intent intent = new Intent().setClassName(this, className);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                }
            }
        }
        // Reached when nothing was started: not Up, no reachable parent, or every name is this
        // screen.
        return super.onOptionsItemSelected(item);
    }
}
