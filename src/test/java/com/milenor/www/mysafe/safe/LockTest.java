/*
 * Checks the lock screen options, the choice of which lock screen is the default, and the re-lock
 * that happens when the app comes back from the background. The options tests read the pattern
 * view's pixels to tell whether a touched dot is painted. The re-lock tests open a seeded safe,
 * pass the grid through stop and restart in relock, and unlock the screen that appears. Settings
 * stored through MyApplication carry over to screens built later in the same test.
 */
package com.milenor.www.mysafe.safe;

import static com.milenor.www.mysafe.safe.OpenSafeTest.dialog;
import static com.milenor.www.mysafe.safe.OpenSafeTest.draw;
import static com.milenor.www.mysafe.safe.OpenSafeTest.home;
import static com.milenor.www.mysafe.safe.OpenSafeTest.next;
import static com.milenor.www.mysafe.safe.OpenSafeTest.openGrid;
import static com.milenor.www.mysafe.safe.OpenSafeTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.andrognito.patternlockview.PatternLockView;
import com.milenor.www.mysafe.ArchivesListActivity;
import com.milenor.www.mysafe.MainActivity;
import com.milenor.www.mysafe.OpenSafeActivity;
import com.milenor.www.mysafe.OpenSafeTextPassActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;
import com.milenor.www.mysafe.commonUtils.CreateDefaultDatabase;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The lock screens' settings and the lock on coming back from the background. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    @After
    public void tearDown() throws Exception {
        OpenSafeTest.finish();
    }

    @Test
    public void settingsAndDefaultModeAreSavedAndApplied() throws Exception {
        ActivityController<MainActivity> home = home();
        home.get().findViewById(R.id.lineOpenSafe).performClick();
        ActivityController<OpenSafeActivity> lock = next(home, OpenSafeActivity.class);
        PatternLockView view = lock.get().findViewById(R.id.lockView);
        // With the default options, touching a dot changes how it is painted.
        assertTrue(showsFinger(view));

        lock.get().findViewById(R.id.lineOption).performClick();
        CheckBox feedback = dialog().findViewById(R.id.checkFeedback);
        CheckBox line = dialog().findViewById(R.id.checkShowline);
        assertTrue(feedback.isChecked() && line.isChecked());
        // Unticking both options and confirming saves them, which the MyApplication getters then
        // report.
        feedback.performClick();
        line.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("手势设置成功", ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.getLockViewFeedback() || MyApplication.getLockViewShowLine());
        // With the options off, touching a dot no longer changes its pixel.
        assertFalse(showsFinger(view));
        lock.get().findViewById(R.id.lineOption).performClick();
        // Reopening the options dialog shows the saved state rather than the defaults.
        assertFalse(((CheckBox) dialog().findViewById(R.id.checkFeedback)).isChecked()
                || ((CheckBox) dialog().findViewById(R.id.checkShowline)).isChecked());

        // The default-mode boxes choose the screen the home tile opens, and a new one keeps the settings.
        CheckBox mode = lock.get().findViewById(R.id.checkBoxMode);
        // The pattern screen is the default at first, so its mode box starts ticked.
        assertTrue(mode.isChecked());
        // Clicking it hands the default to the text screen, so a fresh home tile now opens the
        // text lock screen.
        mode.performClick();
        home = home();
        home.get().findViewById(R.id.lineOpenSafe).performClick();
        ActivityController<OpenSafeTextPassActivity> text = next(home, OpenSafeTextPassActivity.class);
        mode = text.get().findViewById(R.id.checkBoxMode);
        assertTrue(mode.isChecked());
        // Clicking the box on the text screen hands the default back to the pattern screen.
        mode.performClick();
        home = home();
        home.get().findViewById(R.id.lineOpenSafe).performClick();
        // The fresh pattern screen still paints no touched dot, so the saved options apply to
        // screens built later.
        assertFalse(showsFinger(next(home, OpenSafeActivity.class).get().findViewById(R.id.lockView)));
    }

    @Test
    public void patternLockShowsWhenTheAppComesBack() throws Exception {
        // The safe is keyed by the pattern 0-1-2-5, which is drawn below.
        CreateDefaultDatabase.createDefauleDatebase(MyApplication.getContext(), OpenSafeTest.PATTERN_KEY);
        ActivityController<MainActivity> home = home();
        home.get().findViewById(R.id.lineOpenSafe).performClick();
        ActivityController<OpenSafeActivity> open = next(home, OpenSafeActivity.class);
        draw(open.get().findViewById(R.id.lockView), 0, 1, 2, 5);
        ActivityController<ArchivesListActivity> grid = next(open, ArchivesListActivity.class);
        OpenSafeTest.loaded(grid.get());

        ActivityController<OpenSafeActivity> lock = relock(grid, OpenSafeActivity.class);
        PatternLockView view = lock.get().findViewById(R.id.lockView);
        // An extra dot makes the pattern wrong, so a toast appears and the screen stays up.
        draw(view, 0, 1, 2, 5, 8);
        assertEquals("手势错误", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.get().isFinishing());
        // Dot 3 is not part of the drawn pattern, so while the wrong pattern is shown dot 0 is
        // painted differently; once the two match again the view has cleared.
        assertNotEquals(pixel(view, 3), pixel(view, 0));
        TestSupport.waitUntil("the wrong pattern to clear", () -> pixel(view, 3) == pixel(view, 0));
        draw(view, 0, 1, 2, 5);
        // The right pattern closes the lock screen and leaves the safe marked open.
        assertTrue(lock.get().isFinishing());
        assertTrue(MyApplication.getInstance().isSafeArchiveOpened());
    }

    @Test
    public void textLockShowsWhenTheAppComesBack() throws Exception {
        CreateDefaultDatabase.createDefauleDatebase(MyApplication.getContext(), "abcd");
        // Text mode, so relock must bring up the text lock screen.
        MyApplication.saveOpenMode("pass");
        ActivityController<ArchivesListActivity> grid = openGrid("abcd");

        ActivityController<OpenSafeTextPassActivity> lock = relock(grid, OpenSafeTextPassActivity.class);
        // Switching to the pattern screen and back keeps the check: no pattern is this safe's key.
        lock.get().findViewById(R.id.line_text_pattern_Pass).performClick();
        ActivityController<OpenSafeActivity> pattern = next(lock, OpenSafeActivity.class);
        // A pattern cannot match a text key, so the pattern screen refuses it.
        draw(pattern.get().findViewById(R.id.lockView), 0, 1, 2, 5);
        assertEquals("手势错误", ShadowToast.getTextOfLatestToast());
        pattern.get().findViewById(R.id.line_text_pattern_Pass).performClick();
        lock = next(pattern, OpenSafeTextPassActivity.class);
        EditText pass = lock.get().findViewById(R.id.editPass);
        // A wrong password leaves the screen open with a toast.
        pass.setText("abce");
        lock.get().findViewById(R.id.buttonOK).performClick();
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.get().isFinishing());
        pass.setText("abcd");
        lock.get().findViewById(R.id.buttonOK).performClick();
        assertTrue(lock.get().isFinishing());
        assertTrue(MyApplication.getInstance().isSafeArchiveOpened());
    }

    /** Sends the app to the background from the open grid and back: the lock screen shows and the temp file goes. */
    private static <T extends Activity> ActivityController<T> relock(ActivityController<ArchivesListActivity> grid, Class<T> type) throws Exception {
        // Re-locking is checked from a state where the safe is already open.
        assertTrue(MyApplication.getInstance().isSafeArchiveOpened());
        File temp = new File(MyApplication.getContext().getCacheDir(), "opened.doc");
        // Creates an empty file and registers it as a temp file, so the return from the background
        // can be seen to remove it.
        new FileOutputStream(temp).close();
        MyApplication.addOneTempFile(temp.getPath());
        // Stopping alone leaves the file in place; it is only gone after the restart and resume
        // below.
        grid.pause().stop();
        assertTrue(temp.exists());
        grid.restart().resume();
        ActivityController<T> lock = next(grid, type);
        // Defaulting to true makes a missing extra fail, so the lock screen must be told
        // explicitly that this is not a first open.
        assertFalse(lock.get().getIntent().getBooleanExtra("firstOpen", true));
        assertFalse(temp.exists());
        return lock;
    }

    /** Whether the view shows a finger on its top left dot. */
    private static boolean showsFinger(PatternLockView view) {
        int untouched = pixel(view, 0);
        long now = SystemClock.uptimeMillis();
        // A sixth of the width and height is the centre of the top left cell in a 3 by 3 grid,
        // padding ignored.
        float x = view.getWidth() / 6f;
        float y = view.getHeight() / 6f;
        // Presses the dot, samples its pixel, then cancels so no pattern is completed.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        int touched = pixel(view, 0);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, x, y, 0));
        return touched != untouched;
    }

    /** The colour the view paints at the centre of a dot (row * 3 + column). */
    private static int pixel(PatternLockView view, int dot) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Column dot % 3 and row dot / 3 map to odd sixths of the size; dot 5 gives x = width * 5
        // / 6 and y = height * 3 / 6.
        return bitmap.getPixel(view.getWidth() * (dot % 3 * 2 + 1) / 6, view.getHeight() * (dot / 3 * 2 + 1) / 6);
    }
}
