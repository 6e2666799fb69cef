/*
 * Fills a safe folder with forty copies of one file and deletes every other one, then runs
 * compress from the folder menu and confirms its dialog. After the done toast, the database file
 * must have shrunk by at least eight 4096-byte pages, and the twenty remaining items must still be
 * listed.
 */
package com.milenor.www.mysafe.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milenor.www.mysafe.ArchivesDetail.ArchivesFileListActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Compressing a folder from its menu gives the space of deleted items back. */
@RunWith(RobolectricTestRunner.class)
public class CompressTest {

    @After
    public void quiet() throws Exception {
        TestSupport.waitForRequests();
    }

    @Test
    public void compressGivesSpaceBack() throws Exception {
        File note = Folder.file(new File(Environment.getExternalStorageDirectory(), "备注.bin"), 1800);
        // Forty small items, every other one deleted: half-empty pages that only VACUUM packs together.
        ArchivesFileListActivity folder = Folder.open("pack1234", () -> {
            for (int i = 1; i <= 40; i++) {
                DatabaseUtils.getInstance().addFileToArchives(note.getPath());
            }
            // Deletes odd ids 1 to 39, twenty of the forty, which leaves ids 2, 4 and so on up to
            // 40.
            for (int id = 1; id <= 40; id += 2) {
                DatabaseUtils.getInstance().deleteArchivesFile(id);
            }
        });
        // The first entry of databaseList is the database Folder.open opened, and its size is
        // taken before compressing.
        File db = RuntimeEnvironment.getApplication().getDatabasePath(RuntimeEnvironment.getApplication().databaseList()[0]);
        long before = db.length();

        Folder.menu(folder, R.id.action_compressdb);
        assertEquals("压缩档案需要较长时间，是否继续？", ((TextView) Folder.dialog().findViewById(android.R.id.message)).getText().toString());
        Folder.confirm();
        TestSupport.waitUntil("the compress", () -> ShadowToast.showedToast("档案压缩完成"));
        // 8 * 4096 is eight 4096-byte pages, and on failure the message shows both sizes.
        assertTrue(before + " -> " + db.length(), db.length() <= before - 8 * 4096);
        assertEquals(20, ((RecyclerView) folder.findViewById(R.id.archivesDetailList)).getAdapter().getItemCount());
    }
}
