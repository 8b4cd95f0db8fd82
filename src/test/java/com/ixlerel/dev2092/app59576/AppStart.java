/*
 * Launches every launcher activity of the app's manifest in Robolectric and saves a PNG of each
 * screen. The Host object supplies the application and a settle() call, made after each start and
 * again after each teardown. For each entry the activity is built by class name, brought up, drawn
 * into a bitmap and written under target, then paused, stopped and destroyed before the next entry
 * starts.
 */
package com.ixlerel.dev2092.app59576;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as the launcher would: each MAIN/LAUNCHER entry of the manifest is opened, its
 * playlist loaded by its manager and the screen drawn to target/&lt;screen&gt;.png. Not one of the
 * tests; run with {@code mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // setPackage keeps the query to this app's own entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(main, 0);
        assertFalse("no launcher entries", entries.isEmpty());
        for (ResolveInfo entry : entries) {
            String name = entry.activityInfo.name;
            Intent intent = new Intent(main).setClassName(entry.activityInfo.packageName, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The manifest's class name is loaded directly; asSubclass throws ClassCastException
            // if it is not an Activity. setup() takes it through create, start, resume and
            // visible.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            host.settle();
            View decor = screen.get().getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; the configured 360x640 dp screen at
            // xhdpi (2 px per dp) is 720x1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Named by simple class name, e.g. "a.b.MainActivity" gives target/MainActivity.png;
            // the target folder must already exist or the stream throws.
            File png = new File("target", name.substring(name.lastIndexOf('.') + 1) + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("started " + entry.loadLabel(host.app.getPackageManager()) + ": " + png);
            // Each screen is fully torn down before the next one starts, so they do not overlap.
            screen.pause().stop().destroy();
            host.settle();
        }
    }
}
