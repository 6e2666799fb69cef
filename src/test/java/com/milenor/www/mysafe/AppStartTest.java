/*
 * Checks the app's start as the launcher does it: the manifest's launch intent must open
 * MainActivity, the home screen built from that intent must show the seven listed views, and the
 * window is drawn into a PNG. NATIVE graphics mode makes drawing produce real pixels. The last
 * check scrolls the privacy checkbox onto Robolectric's default screen and requires all of it to
 * be visible.
 */
package com.milenor.www.mysafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.milenor.www.mysafe.commonUtils.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app as the launcher does and writes a picture of the home screen to target/home.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherStartsHomeScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The application Robolectric built from the manifest must be the app's own MyApplication
        // class.
        assertTrue(context instanceof MyApplication);
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
        ActivityInfo info = pm.getActivityInfo(launch.getComponent(), 0);
        // An activity-alias entry has targetActivity set, so the alias is resolved to the activity
        // it opens before comparing; a plain activity entry leaves it null, and its own name is
        // used.
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        assertEquals(MainActivity.class.getName(), name);

        // setup() runs create, start, resume and makes the window visible, so the views are
        // measured and laid out before they are checked and drawn.
        Activity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int id : new int[]{R.id.linearLayoutAdd, R.id.lineOpenSafe, R.id.linearLogin, R.id.lineSync,
                R.id.lineRegister, R.id.lineAgreement, R.id.checkPrivate}) {
            assertNotNull(home.findViewById(id));
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        View root = home.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; createBitmap throws on a zero
        // width or height, so this step needs the layout that setup() produced.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream throws; PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the privacy consent at the bottom is in reach on the smallest phone
        assertTrue(TestSupport.reachable(home.findViewById(R.id.checkPrivate)));
    }
}
