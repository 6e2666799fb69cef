/*
 * Tests opening a safe by pattern and by text, and holds the helpers the other tests in this
 * package import. The helpers move a test between screens the way Android would: next takes the
 * intent a screen started and builds its target, back returns a child's result to its parent,
 * loaded and names wait for the background scan and lay the list out, and draw feeds touch events
 * across the pattern view. The time the home screen was built is kept in a static field so finish
 * can wait out its timer before the next test starts.
 */
package com.milenor.www.mysafe.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.PatternLockView;
import com.milenor.www.mysafe.ArchivesItemAdapter;
import com.milenor.www.mysafe.ArchivesListActivity;
import com.milenor.www.mysafe.MainActivity;
import com.milenor.www.mysafe.OpenSafeActivity;
import com.milenor.www.mysafe.OpenSafeTextPassActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;
import com.milenor.www.mysafe.commonUtils.CreateDefaultDatabase;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Opening a safe by pattern and by text; its helpers serve the other tests of this folder. */
@RunWith(RobolectricTestRunner.class)
public class OpenSafeTest {
    /** The key of the pattern 0-1-2-5 (top row, then right middle). */
    static final String PATTERN_KEY = MyApplication.extractStringFromPattern("0125");
    /**
     * When the latest home screen was built; finish measures its wait from here, and while it is
     * still zero no sleep happens.
     */
    private static long homeShown;

    @After
    public void tearDown() throws Exception {
        finish();
    }

    @Test
    public void patternOpensOnlyItsOwnFolders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Seeds two folders under the pattern key and one under an unrelated key, which must not
        // appear.
        CreateDefaultDatabase.createDefauleDatebase(context, PATTERN_KEY);
        CreateDefaultDatabase.createOneDatabase(context, PATTERN_KEY, "工作", "document");
        CreateDefaultDatabase.createOneDatabase(context, "abcd", "别人的", "other");
        ActivityController<MainActivity> home = home();
        home.get().findViewById(R.id.lineOpenSafe).performClick();
        ActivityController<OpenSafeActivity> open = next(home, OpenSafeActivity.class);

        // Three dots is refused before any key is checked.
        draw(open.get().findViewById(R.id.lockView), 0, 1, 2);
        assertEquals("手势长度必须至少4位", ShadowToast.getTextOfLatestToast());
        draw(open.get().findViewById(R.id.lockView), 0, 1, 2, 5);
        ActivityController<ArchivesListActivity> grid = next(open, ArchivesListActivity.class);
        // passwdType 0 marks a pattern open; the text path below gets 1.
        assertEquals(0, grid.get().getIntent().getIntExtra("passwdType", -1));
        assertEquals(PATTERN_KEY, MyApplication.getInstance().getCurrentPass());
        loaded(grid.get());
        assertEquals(Arrays.asList("工作", "我的密码"), names(grid.get().findViewById(R.id.archivesList)));
        // Two folder tiles plus the add and recycle tiles.
        assertTiles(grid.get(), 2);
    }

    @Test
    public void textOpensOnlyItsOwnFoldersAndAWrongOneNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CreateDefaultDatabase.createDefauleDatebase(context, "abcd");
        CreateDefaultDatabase.createOneDatabase(context, "abcd", "旅行", "photo");
        // A pattern safe with its own default folder must not show up in the text open.
        CreateDefaultDatabase.createDefauleDatebase(context, PATTERN_KEY);
        ActivityController<ArchivesListActivity> grid = openGrid("abcd");
        assertEquals(1, grid.get().getIntent().getIntExtra("passwdType", -1));
        assertEquals(Arrays.asList("我的密码", "旅行"), names(grid.get().findViewById(R.id.archivesList)));
        assertTiles(grid.get(), 2);
        assertTrue(MyApplication.getInstance().isSafeArchiveOpened());

        // A password that opens nothing, and one whose only folder is in the recycle bin.
        CreateDefaultDatabase.createOneDatabase(context, "trash", "回收", "other");
        // Finds the database that opens under "trash" and moves its folder to the bin, so that key
        // has a file but no visible folder.
        for (String file : context.databaseList()) {
            if (DatabaseUtils.getInstance().getDb(file, "trash") != null) DatabaseUtils.getInstance().setArchiveToTrash();
        }
        DatabaseUtils.getInstance().clearAll();
        // Both keys must end the same way: a toast, the grid finishing and the current key
        // cleared.
        for (String key : new String[]{"wxyz", "trash"}) {
            ActivityController<ArchivesListActivity> none = openGrid(key);
            assertEquals("没有找到任何保险箱", ShadowToast.getTextOfLatestToast());
            assertTrue(none.get().isFinishing());
            assertEquals("", MyApplication.getInstance().getCurrentPass());
        }
    }

    private static void assertTiles(Activity grid, int folders) {
        RecyclerView list = grid.findViewById(R.id.archivesList);
        // Folder tiles come first, then the add tile, then the recycle tile, so the count is
        // folders + 2.
        assertEquals(folders + 2, list.getAdapter().getItemCount());
        // The add tile is at index folders and the recycle tile at folders + 1.
        assertEquals(ArchivesItemAdapter.ITEM_TYPE.ITEM_TYPE_ADD.ordinal(), list.getAdapter().getItemViewType(folders));
        assertEquals(ArchivesItemAdapter.ITEM_TYPE.ITEM_TYPE_RECYCLE.ordinal(), list.getAdapter().getItemViewType(folders + 1));
    }

    /** Ends a test once the app's requests and the home screens' 500 ms hint timer are done, so neither reaches the next. */
    static void finish() throws Exception {
        TestSupport.waitForRequests();
        // The timer runs 500 ms from when home was built, and 600 ms leaves a margin; a home built
        // 200 ms ago means sleeping 400 ms.
        long wait = homeShown + 600 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
        // Runs whatever the timer posted while this test still owns the looper.
        ShadowLooper.idleMainLooper();
    }

    static ActivityController<MainActivity> home() throws Exception {
        // Most callers want consent already given.
        return home(true);
    }

    /** The home screen, with the server stand-in up and, if asked, the privacy box ticked as a person does. */
    static ActivityController<MainActivity> home(boolean consent) throws Exception {
        TestSupport.server();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Stamped after setup, so finish measures from the moment the screen was up.
        homeShown = System.currentTimeMillis();
        CheckBox box = home.get().findViewById(R.id.checkPrivate);
        // Only an unticked box is clicked, since clicking a ticked one would untick it.
        if (consent && !box.isChecked()) {
            box.performClick();
            // Consuming this intent keeps next from taking it for the screen under test.
            shadowOf(home.get()).getNextStartedActivity(); // the storage permission request, the system's part
        }
        return home;
    }

    /** From the home screen through the open tile and the text lock screen to the folder grid. */
    static ActivityController<ArchivesListActivity> openGrid(String key) throws Exception {
        ActivityController<MainActivity> home = home();
        home.get().findViewById(R.id.lineOpenSafe).performClick();
        ActivityController<? extends Activity> lock;
        // The stored mode decides which lock screen the home tile opens; from the pattern screen,
        // the switch link leads to the text one.
        if (MyApplication.getOpenMode().equals("Pattern")) {
            lock = next(home, OpenSafeActivity.class);
            lock.get().findViewById(R.id.line_text_pattern_Pass).performClick();
            lock = next(lock, OpenSafeTextPassActivity.class);
        } else {
            lock = next(home, OpenSafeTextPassActivity.class);
        }
        ((EditText) lock.get().findViewById(R.id.editPass)).setText(key);
        lock.get().findViewById(R.id.buttonOK).performClick();
        ActivityController<ArchivesListActivity> grid = next(lock, ArchivesListActivity.class);
        loaded(grid.get());
        return grid;
    }

    /** The screen `from` started, brought up as Android does: `from` pauses, the new one shows, `from` stops. */
    static <T extends Activity> ActivityController<T> next(ActivityController<? extends Activity> from, Class<T> type) {
        // Runs posted work so that any screen a click starts is recorded before it is read.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        // Fails with the source screen's name if nothing was started, and fails if the intent
        // targets another class.
        assertNotNull("nothing started from " + from.get(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Pause, build, then stop is Android's order for a new screen, and a finishing source is
        // destroyed as the system would do.
        from.pause();
        ActivityController<T> to = Robolectric.buildActivity(type, intent).setup();
        from.stop();
        if (from.get().isFinishing()) from.destroy();
        return to;
    }

    /** Back from `child` to `parent`, which gets child's result. */
    static void back(ActivityController<? extends Activity> child, ActivityController<? extends Activity> parent) {
        child.get().findViewById(R.id.lineBack).performClick();
        child.pause();
        // The child's own starting intent stands for the request, followed by the result code and
        // data the child set.
        shadowOf(parent.get()).receiveResult(child.get().getIntent(), shadowOf(child.get()).getResultCode(),
                shadowOf(child.get()).getResultIntent());
        // Restart then resume brings the parent back in front, where it can refresh from the
        // result.
        parent.restart().resume();
        child.stop().destroy();
    }

    /** Waits until the screen's background scan has hidden its spinner, then lets the list lay out. */
    static void loaded(Activity activity) throws InterruptedException {
        View spin = activity.findViewById(R.id.spinWait);
        // Polls until the spinner is hidden, then runs 100 ms of looper time so adapter updates
        // get laid out.
        TestSupport.waitUntil("the scan of " + activity, () -> spin.getVisibility() != View.VISIBLE);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The folder names a list shows once laid out, sorted. */
    static List<String> names(RecyclerView list) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only laid-out rows have view holders, which the idle above provides; tiles without a
            // name view, such as the add and recycle tiles, are skipped.
            TextView name = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtArchivesName);
            if (name != null) names.add(name.getText().toString());
        }
        // Sorting keeps assertions independent of the order in which the scan reports folders.
        Collections.sort(names);
        return names;
    }

    /** The row of a list that shows the folder `name`. */
    static View row(RecyclerView list, String name) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView text = row.findViewById(R.id.txtArchivesName);
            // The first row whose name matches exactly is returned.
            if (text != null && text.getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    static AlertDialog dialog() {
        // Cast to the appcompat AlertDialog, which getButton and findViewById are called on.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog; its listener runs from the main looper. */
    static void press(int button) {
        // The click only posts the listener, so the idle that follows is what makes it run before
        // the caller asserts.
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A finger drawing through the given dots (row * 3 + column) of a laid-out PatternLockView. */
    static void draw(PatternLockView view, int... dots) {
        assertTrue(view.getWidth() > 0);
        long down = SystemClock.uptimeMillis();
        // One more event than dots: a down on the first dot, moves through the rest, and an up
        // that repeats the last dot because the index is clamped to length - 1.
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            // Centre of the dot's cell inside the padding: with no padding and an inner width of
            // 300, dot 5 gives x = 100 * 2.5 = 250, and y is the inner height / 3 * 1.5.
            float x = view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f * (dot % 3 + 0.5f);
            float y = view.getPaddingTop() + (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f * (dot / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events 20 ms apart that share one down time form a single gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20L * i, action, x, y, 0));
        }
    }
}
