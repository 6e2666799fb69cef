/*
 * Drives the receiving side of the two-phone sync inside one Robolectric JVM. It seeds two
 * folders, opens the sync screen from the home screen, and publishes its QR bitmap as a file the
 * other process polls for. It then waits for the sync screen that the old phone's answer starts,
 * sets each compared row's direction by clicking, confirms, and follows the progress bar to the
 * completion toast. Last, it checks the merged folder set and creates new.done, the marker the old
 * phone waits on before its own check.
 */
package com.milenor.www.mysafe.sync;

import static com.milenor.www.mysafe.sync.PhoneSyncTest.started;
import static com.milenor.www.mysafe.sync.PhoneSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.milenor.www.mysafe.MainActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * The new phone of PhoneSyncTest, run in its own JVM and network namespace (system property
 * mysafe.sync.dir: the folder shared with the old phone). It opens 设备同步, writes its QR code to
 * qr.png, takes the old phone's folder list, syncs, and writes new.done.
 */
@RunWith(RobolectricTestRunner.class)
public class NewPhone {

    @Test
    public void showsQrCodeAndSyncsWithOldPhone() throws Exception {
        File dir = new File(System.getProperty("mysafe.sync.dir"));
        PhoneSyncTest.folder("only_new.dat", "新手机的", "2024-01-02 08:00:00", 1);
        // Here both.dat has the earlier last change and one note, while the old phone's copy is
        // later and has two notes, so the old copy is expected to win.
        PhoneSyncTest.folder("both.dat", "两边都有", "2024-02-01 08:00:00", 1);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow ConnectivityManager gets an active, connected Wi‑Fi network before the sync
        // screen is opened.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        home.findViewById(R.id.checkPrivate).performClick();
        home.findViewById(R.id.lineSync).performClick();
        SyncOtherPhoneActivity qrScreen = Robolectric.buildActivity(SyncOtherPhoneActivity.class,
                started(SyncOtherPhoneActivity.class)).setup().get();
        ImageView code = qrScreen.findViewById(R.id.imageCode);
        TestSupport.waitUntil("the QR code", () -> code.getDrawable() instanceof BitmapDrawable);
        // The bitmap goes to qr.part and is renamed afterwards, so qr.png only ever appears
        // complete; the old phone starts reading as soon as that file exists.
        File part = new File(dir, "qr.part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            ((BitmapDrawable) code.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(part.renameTo(new File(dir, "qr.png")));

        // the old phone scans the code and sends its folders and key
        Intent[] next = new Intent[1];
        // started returns null until the activity has been started, and the lambda stores a found
        // intent in a one-element array because it cannot assign a local.
        waitFor(300, "the old phone's folders", () -> (next[0] = started(SyncFromOtherActivity.class)) != null);
        SyncFromOtherActivity sync = Robolectric.buildActivity(SyncFromOtherActivity.class, next[0]).setup().get();
        List<ArchiveCompareStruct> compared = ArchivesCompareList.getInstance().getCompareArchivesMap();
        // There are three entries: only_old.dat, only_new.dat and both.dat, each once.
        TestSupport.waitUntil("the compared folders", () -> compared.size() == 3);
        // Lets queued main-thread work run, so the RecyclerView has laid out its rows before they
        // are looked up.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        RecyclerView rows = sync.findViewById(R.id.syncItems);
        Map<String, Integer> wanted = new TreeMap<>();
        wanted.put("only_old.dat", R.drawable.left_red);
        wanted.put("only_new.dat", R.drawable.right_green);
        wanted.put("both.dat", R.drawable.left_red);
        for (int i = 0; i < compared.size(); i++) {
            // Folder rows start at adapter position 1, so compared entry i is the row at i + 1.
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i + 1);
            int direction = wanted.get(compared.get(i).getFileName());
            // Each click moves a row one step through three images, so at most three clicks reach
            // any wanted one; the assert below catches a row that never gets there.
            for (int click = 0; click < 3 && PhoneSyncTest.shown(row) != direction; click++) {
                row.itemView.findViewById(R.id.archivesItems).performClick();
            }
            assertEquals(compared.get(i).getFileName(), direction, PhoneSyncTest.shown(row));
        }

        sync.findViewById(R.id.lineOptions).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        String summary = ((TextView) confirm.findViewById(android.R.id.message)).getText().toString();
        assertTrue(summary, summary.startsWith("3个文件夹需要同步") && summary.contains("新增：新手机的"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProgressBar bar = sync.findViewById(R.id.progressBar);
        // The bar is only sampled while polling, so the largest value seen is kept; 100 shows that
        // it reached its end at some poll.
        int[] most = {0};
        waitFor(120, "the end of the sync", () -> {
            most[0] = Math.max(most[0], bar.getProgress());
            return "同步已完成！请重新打开保险箱。".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals(100, most[0]);
        assertTrue(sync.isFinishing());

        Map<String, Integer> expected = new TreeMap<>();
        expected.put("新手机的", 1);
        expected.put("旧手机的", 1);
        expected.put("两边都有", 2);
        // Both phones should end with the union: one note each for the single-side folders, and
        // both.dat with the old phone's two notes.
        assertEquals(expected, PhoneSyncTest.folders());
        // createNewFile returns false if the marker already exists, so the assert also proves this
        // run made it.
        assertTrue(new File(dir, "new.done").createNewFile());
    }
}
