/*
 * Plays the sending side of the two-phone sync in its own Robolectric JVM. It seeds its folders,
 * unlocks the safe by password and waits until the folder grid has loaded both. Once the new
 * phone's qr.png exists, it copies the picture to the scan location, and the grid menu's first
 * entry leads through CaptureActivity to CheckSyncActivity. After the new phone answers, the open
 * button confirms the connection. The test then keeps this JVM, and so its side of the sync, alive
 * until new.done shows the other side is done.
 */
package com.milenor.www.mysafe.sync;

import static com.milenor.www.mysafe.sync.PhoneSyncTest.started;
import static com.milenor.www.mysafe.sync.PhoneSyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.activity.CaptureActivity;
import com.milenor.www.mysafe.ArchivesListActivity;
import com.milenor.www.mysafe.OpenSafeTextPassActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * The old phone of PhoneSyncTest, run in its own JVM and network namespace (system property
 * mysafe.sync.dir: the folder shared with the new phone). It opens its safe, scans qr.png from
 * the grid's menu (VIP), connects to the new phone and serves the sync until new.done appears.
 */
@RunWith(RobolectricTestRunner.class)
public class OldPhone {

    @Test
    public void scansQrCodeAndSyncsWithNewPhone() throws Exception {
        File dir = new File(System.getProperty("mysafe.sync.dir"));
        PhoneSyncTest.folder("only_old.dat", "旧手机的", "2024-01-01 08:00:00", 1);
        // Its both.dat is the later copy and holds two notes, so after the sync both phones should
        // count two for that folder.
        PhoneSyncTest.folder("both.dat", "两边都有", "2024-03-01 08:00:00", 2);
        // Sets the expiry one day (86400000 ms) after now, so it stays in the future for the whole
        // run.
        MyApplication.getInstance().setExpireDate(System.currentTimeMillis() + 86400000L);

        OpenSafeTextPassActivity open = Robolectric.buildActivity(OpenSafeTextPassActivity.class).setup().get();
        ((EditText) open.findViewById(R.id.editPass)).setText(PhoneSyncTest.PASS);
        open.findViewById(R.id.buttonOK).performClick();
        ArchivesListActivity grid = Robolectric.buildActivity(ArchivesListActivity.class,
                started(ArchivesListActivity.class)).setup().get();
        // Both seeded folders must be in the app's archive list before the menu is used.
        TestSupport.waitUntil("the safe's folders", () -> MyApplication.getInstance().getArchivesList().size() == 2);

        File qr = new File(dir, "qr.png");
        // Waits up to 300 s, because the new phone first has to start up and draw its code.
        waitFor(300, "the new phone's QR code", qr::exists);
        File scan = new File(Environment.getExternalStorageDirectory(), CaptureActivity.SCAN_FILE_NAME);
        // The external storage folder may not exist yet, and Files.copy below needs it; the copy
        // also fails if the target already exists.
        scan.getParentFile().mkdirs();
        Files.copy(qr.toPath(), scan.toPath());
        grid.findViewById(R.id.lineOptions).performClick();
        // The options click shows a popup whose content is the menu list; position 0 is the entry
        // clicked.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
                started(CaptureActivity.class)).setup().get();
        // The next started CheckSyncActivity is the one that follows from the scan.
        CheckSyncActivity check = Robolectric.buildActivity(CheckSyncActivity.class,
                started(CheckSyncActivity.class)).setup().get();
        Button openPC = check.findViewById(R.id.btnOpenPC);
        // The button is polled until it becomes enabled, which happens only after the new phone
        // has answered over the network.
        TestSupport.waitUntil("the new phone's answer", openPC::isEnabled);
        assertEquals("打开电脑端", openPC.getText().toString());
        openPC.performClick();
        AlertDialog connected = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("已经建立了与电脑端的连接，\n在同步完成前请不要退出该保险箱",
                ((TextView) connected.findViewById(android.R.id.message)).getText().toString());

        // Returning early would end this JVM and drop the connection the new phone is still
        // syncing over, so the test waits for new.done first.
        waitFor(300, "the new phone's end of the sync", () -> new File(dir, "new.done").exists());
        Map<String, Integer> expected = new TreeMap<>();
        expected.put("新手机的", 1);
        expected.put("旧手机的", 1);
        expected.put("两边都有", 2);
        assertEquals(expected, PhoneSyncTest.folders());
    }
}
