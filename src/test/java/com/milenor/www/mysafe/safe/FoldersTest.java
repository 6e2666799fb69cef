/*
 * Exercises folder management on an opened safe: adding folders of a chosen type from the grid's
 * add tile, renaming and trashing them by swiping a tile, restoring and deleting them from the
 * recycle bin, and doing the same through the edit screen reached from the options menu. Databases
 * are seeded directly with CreateDefaultDatabase under the key "abcd" before the grid is opened
 * with that key. Each check re-reads the list after the app's background scan. The grid's last two
 * adapter positions are the add tile and the recycle tile, and the clicks and recycleTile depend
 * on that layout.
 */
package com.milenor.www.mysafe.safe;

import static com.milenor.www.mysafe.safe.OpenSafeTest.back;
import static com.milenor.www.mysafe.safe.OpenSafeTest.dialog;
import static com.milenor.www.mysafe.safe.OpenSafeTest.loaded;
import static com.milenor.www.mysafe.safe.OpenSafeTest.names;
import static com.milenor.www.mysafe.safe.OpenSafeTest.next;
import static com.milenor.www.mysafe.safe.OpenSafeTest.openGrid;
import static com.milenor.www.mysafe.safe.OpenSafeTest.press;
import static com.milenor.www.mysafe.safe.OpenSafeTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milenor.www.mysafe.ArchivesListActivity;
import com.milenor.www.mysafe.ArchivesListEditActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TrashActivity;
import com.milenor.www.mysafe.commonUtils.CreateDefaultDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Folders of an open safe: new, rename, trash, restore and delete. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    @After
    public void tearDown() throws Exception {
        OpenSafeTest.finish();
    }

    @Test
    public void addTileMakesFoldersOfTheChosenType() throws Exception {
        // Seeds the default folder so the grid has something to open under this key.
        CreateDefaultDatabase.createDefauleDatebase(RuntimeEnvironment.getApplication(), "abcd");
        ActivityController<ArchivesListActivity> grid = openGrid("abcd");
        RecyclerView list = grid.get().findViewById(R.id.archivesList);
        // Each pair is the type option in the dialog and the icon resource a folder of that type
        // must show.
        int[][] types = {{R.id.linePhoto, R.drawable.photo}, {R.id.lineDocument, R.drawable.document}};
        for (int i = 0; i < types.length; i++) {
            // The add tile sits just before the recycle tile, at count minus two; the count grows
            // on each pass, so the position is recomputed.
            list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 2).itemView.performClick();
            assertEquals("新建文件夹", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
            ((EditText) dialog().findViewById(R.id.archivesName)).setText(" 新" + i + " ");
            dialog().findViewById(types[i][0]).performClick();
            press(DialogInterface.BUTTON_POSITIVE);
            loaded(grid.get());
            ImageView icon = row(list, "新" + i).findViewById(R.id.imgArchive);
            // Robolectric records which resource a drawable was created from, so the icon is
            // compared by resource id.
            assertEquals(types[i][1], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // names sorts its result, so this order is alphabetical rather than the order of creation.
        assertEquals(Arrays.asList("我的密码", "新0", "新1"), names(list));

        // a blank name makes no folder, and the app goes on
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 2).itemView.performClick();
        ((EditText) dialog().findViewById(R.id.archivesName)).setText("   ");
        // A name that is blank after trimming goes through the same positive button; the screen
        // must stay up and the list unchanged.
        press(DialogInterface.BUTTON_POSITIVE);
        loaded(grid.get());
        assertFalse(grid.get().isFinishing());
        assertEquals(Arrays.asList("我的密码", "新0", "新1"), names(list));
    }

    @Test
    public void swipeRenamesAndTrashesAndTheBinRestoresAndDeletes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CreateDefaultDatabase.createDefauleDatebase(context, "abcd");
        CreateDefaultDatabase.createOneDatabase(context, "abcd", "工作", "document");
        CreateDefaultDatabase.createOneDatabase(context, "abcd", "旅行", "photo");
        ActivityController<ArchivesListActivity> grid = openGrid("abcd");
        RecyclerView list = grid.get().findViewById(R.id.archivesList);
        // With nothing trashed yet, the bin tile only shows a toast and starts no screen.
        recycleTile(list).performClick();
        assertEquals("回收站里没有任何已删除的文件夹", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(grid.get()).getNextStartedActivity());

        // The swipe exposes the tile's hidden buttons, and the edit button brings up a rename
        // dialog prefilled with the current name.
        swipeLeft(list, "工作").findViewById(R.id.buttonEdit).performClick();
        assertEquals("工作", ((EditText) dialog().findViewById(R.id.archivesName)).getText().toString());
        ((EditText) dialog().findViewById(R.id.archivesName)).setText("公司");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("文件夹名称修改成功", ShadowToast.getTextOfLatestToast());
        // The renamed folder is found by its new name, which shows the rename reached the grid.
        for (String name : new String[]{"公司", "旅行"}) {
            swipeLeft(list, name).findViewById(R.id.buttonDelete).performClick();
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals("文件夹删除成功", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Collections.singletonList("我的密码"), names(list));
        // The bin tile's counter shows the two trashed folders.
        assertEquals("2", ((TextView) recycleTile(list).findViewById(R.id.txtArchivesCount)).getText().toString());

        recycleTile(list).performClick();
        ActivityController<TrashActivity> trash = next(grid, TrashActivity.class);
        loaded(trash.get());
        RecyclerView bin = trash.get().findViewById(R.id.archivesRecycleList);
        assertEquals(Arrays.asList("公司", "旅行"), names(bin));
        // In the bin, the edit button restores the folder rather than renaming it.
        row(bin, "公司").findViewById(R.id.buttonEdit).performClick();
        assertEquals("文件夹已经还原", ShadowToast.getTextOfLatestToast());
        row(bin, "旅行").findViewById(R.id.buttonDelete).performClick();
        // Two dialog answers in a row: positive on the confirm, then negative on whatever dialog
        // is latest after it; the delete still reports success.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("文件夹删除成功", ShadowToast.getTextOfLatestToast());
        // Of the three database files, only the deleted folder's is gone; the restored folder and
        // the default remain.
        assertEquals(2, context.databaseList().length);

        // Coming back lets the grid rescan, so the restored folder reappears and the bin count
        // drops to zero.
        back(trash, grid);
        loaded(grid.get());
        assertEquals(Arrays.asList("公司", "我的密码"), names(list));
        assertEquals("0", ((TextView) recycleTile(list).findViewById(R.id.txtArchivesCount)).getText().toString());
    }

    @Test
    public void editMenuRenamesAndDeletes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CreateDefaultDatabase.createDefauleDatebase(context, "abcd");
        CreateDefaultDatabase.createOneDatabase(context, "abcd", "工作", "document");
        ActivityController<ArchivesListActivity> grid = openGrid("abcd");
        // Opens the options popup, which Robolectric exposes as the latest popup window holding a
        // ListView of menu items.
        grid.get().findViewById(R.id.lineOptions).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Clicks the entry by its menu id, not by its position in the list.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.action_edit) menu.performItemClick(null, i, i);
        }
        ActivityController<ArchivesListEditActivity> edit = next(grid, ArchivesListEditActivity.class);
        loaded(edit.get());
        RecyclerView rows = edit.get().findViewById(R.id.archivesList);
        row(rows, "工作").findViewById(R.id.buttonEdit).performClick();
        ((EditText) dialog().findViewById(R.id.archivesName)).setText("公司");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("文件夹名称修改成功", ShadowToast.getTextOfLatestToast());
        // Deletes the default folder itself, leaving only the renamed one.
        row(rows, "我的密码").findViewById(R.id.buttonDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("文件夹删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("公司"), names(rows));
        // One database file remains once the default folder is deleted.
        assertEquals(1, context.databaseList().length);

        back(edit, grid);
        loaded(grid.get());
        // The grid shows both changes made on the edit screen once it is in front again.
        assertEquals(Collections.singletonList("公司"), names(grid.get().findViewById(R.id.archivesList)));
    }

    private static View recycleTile(RecyclerView list) {
        // The recycle tile is the last adapter position, just after the add tile.
        return list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
    }

    /** A finger dragging a folder's tile to the left across the grid; returns the tile, open. */
    private static View swipeLeft(RecyclerView list, String name) {
        View tile = row(list, name);
        // The drag runs along the tile's vertical middle, from 5 px inside its right edge to 5 px
        // inside its left edge.
        float y = tile.getTop() + tile.getHeight() / 2f;
        float from = tile.getRight() - 5;
        float to = tile.getLeft() + 5;
        long down = SystemClock.uptimeMillis();
        // Seven events 30 ms apart: a down at i = 0, moves at 1 to 5 and an up at 6, each a sixth
        // further along; for a tile spanning 0 to 305, x goes from 300 to 5 in steps of about
        // 49.2.
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 30L * i, action, from + (to - from) * i / 6, y, 0));
        }
        // Lets the swipe settle animation run so the tile comes to rest open.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // A positive scrollX means the tile slid left and its buttons are exposed.
        assertTrue(tile.getScrollX() > 0);
        return tile;
    }
}
