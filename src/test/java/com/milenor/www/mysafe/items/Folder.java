package com.milenor.www.mysafe.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.milenor.www.mysafe.ArchivesDetail.ArchivesFileListActivity;
import com.milenor.www.mysafe.ArchivesListActivity;
import com.milenor.www.mysafe.MainActivity;
import com.milenor.www.mysafe.OpenSafeTextPassActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;
import com.milenor.www.mysafe.commonUtils.CreateDefaultDatabase;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pickerstub.PickerActivity;

/** The way a person reaches a folder (home, open the safe by text password, tap the folder tile) and the host's parts. */
final class Folder {
    private Folder() {
    }

    /** Creates a text-password safe with the app's own code, puts the given files in its folder, and opens it from home. */
    static ArchivesFileListActivity open(String password, String... files) throws Exception {
        return open(password, () -> {
            for (String file : files) {
                assertEquals(DatabaseUtils.SAVE_FILE_OK, DatabaseUtils.getInstance().addFileToArchives(file));
            }
        });
    }

    /** Creates a text-password safe with the app's own code, fills its folder while it is open, and opens it from home. */
    static ArchivesFileListActivity open(String password, Runnable fill) throws Exception {
        TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        MyApplication.setUserPrivatePermission(true);
        MyApplication.setAppLastVersionName(MyApplication.getNowVersionName(), 1);
        MyApplication.setAppLastVersionName(MyApplication.getNowVersionName(), 2);
        shadowOf(app).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.CAMERA");
        CreateDefaultDatabase.createDefauleDatebase(app, password);
        MyApplication.saveOpenMode(MyApplication.CONST_OPEN_MODE_PASS);
        DatabaseUtils.getInstance().getDb(app.databaseList()[0], password);
        fill.run();
        DatabaseUtils.getInstance().clearAll();

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.lineOpenSafe).performClick();
        OpenSafeTextPassActivity lock = start(home, OpenSafeTextPassActivity.class);
        ((EditText) lock.findViewById(R.id.editPass)).setText(password);
        lock.findViewById(R.id.buttonOK).performClick();
        ArchivesListActivity grid = start(lock, ArchivesListActivity.class);
        loaded(grid);
        RecyclerView tiles = grid.findViewById(R.id.archivesList);
        assertEquals(3, tiles.getChildCount());
        tiles.getChildAt(0).findViewById(R.id.archivesItem).performClick();
        ArchivesFileListActivity folder = start(grid, ArchivesFileListActivity.class);
        assertEquals("我的密码", ((TextView) folder.findViewById(R.id.textTitle)).getText().toString());
        loaded(folder);
        return folder;
    }

    /** Starts the activity the given one asked for, as the system would. */
    static <T extends Activity> T start(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the finished child's result to the activity that started it. */
    static void back(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Types into the search box and waits until the list shows what the search found. */
    static void search(ArchivesFileListActivity folder, String text) throws InterruptedException {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) folder.findViewById(R.id.archivesDetailList)).getAdapter();
        boolean[] shown = {false};
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown[0] = true;
            }
        };
        adapter.registerAdapterDataObserver(observer);
        ((EditText) folder.findViewById(R.id.search_src_text)).setText(text);
        TestSupport.waitUntil("the search", () -> shown[0]);
        adapter.unregisterAdapterDataObserver(observer);
        settle();
    }

    /** Waits until the list's loader has finished (its spinner hides; the threads fill the shown list, so no frame runs before) and lays out the rows. */
    static void loaded(Activity list) throws InterruptedException {
        View spin = list.findViewById(R.id.spinWait);
        TestSupport.waitUntil("the item list", () -> spin.getVisibility() != View.VISIBLE);
        settle();
    }

    /** Runs what is due on the main thread and lets a frame pass, so lists lay out their rows. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Opens the folder menu from lineOptions and taps the item, as on the shown popup. */
    static void menu(ArchivesFileListActivity folder, int itemId) {
        folder.findViewById(R.id.lineOptions).performClick();
        settle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = find(popup.getContentView(), ListView.class).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    /** The names of the rows the list shows, top to bottom. */
    static List<String> names(Activity list) {
        settle();
        List<String> names = new ArrayList<>();
        RecyclerView rows = list.findViewById(R.id.archivesDetailList);
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.txtFileName)).getText().toString());
        }
        return names;
    }

    /** The shown row with that name. */
    static View row(Activity list, String name) {
        RecyclerView rows = list.findViewById(R.id.archivesDetailList);
        int i = names(list).indexOf(name);
        assertTrue(name + " not in " + names(list), i >= 0);
        return rows.getChildAt(i);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The latest dialog, an AppCompat AlertDialog. */
    static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Types into the latest dialog's name box and presses its positive button. */
    static void answerName(String name) {
        ((EditText) dialog().findViewById(R.id.archivesName)).setText(name);
        confirm();
    }

    /** Presses the latest dialog's positive button. */
    static void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Runs the stand-in picker the activity started, ticks the named files and presses OK. */
    static void pick(Activity from, String... fileNames) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(PickerActivity.class.getName(), intent.getComponent().getClassName());
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, intent).setup().get();
        View root = picker.findViewById(android.R.id.content);
        for (TextView label : find(root, TextView.class)) {
            if (Arrays.asList(fileNames).contains(label.getText().toString())) {
                ((View) label.getParent()).performClick();
            }
        }
        for (Button button : find(root, Button.class)) {
            if (button.getText().toString().equals("确定")) {
                button.performClick();
            }
        }
        shadowOf(from).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Installs a camera app that answers ACTION_IMAGE_CAPTURE. */
    static void installCamera() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.CaptureActivity");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /** The camera app's part: takes a photo into the output path the activity asked for and returns. */
    static void takePhoto(Activity from, int width, int height) throws IOException {
        Intent capture = shadowOf(from).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(new File(output.getPath()), width, height);
        shadowOf(from).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** Writes a picture (JPEG or PNG by extension) and returns the file. */
    static File image(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(width % 256, height % 256, 90));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Writes a file of the given size with varied bytes and returns it. */
    static File file(File file, int size) throws IOException {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + size);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Every view of the given class under root, in order. */
    static <T extends View> List<T> find(View root, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(root)) {
            found.add(cls.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), cls));
            }
        }
        return found;
    }
}
