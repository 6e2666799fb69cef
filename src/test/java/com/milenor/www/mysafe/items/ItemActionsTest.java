/*
 * Drives ArchivesFileListActivity under Robolectric the way a user would: opening pictures in
 * ImageShowActivity, saving copies into the public Download, DCIM and Movies folders, handing
 * documents to another app, sharing through a chooser, and renaming, deleting and searching both
 * in the folder and in FileEditListActivity. Each test writes real files to the emulated external
 * storage, opens a folder over them through the Folder helper, then taps row buttons and checks
 * the latest toast, the next started intent and the bytes of any copy. The private helpers bundle
 * tap-then-verify steps shared by several tests, and TestSupport.waitForRequests runs after every
 * test.
 */
package com.milenor.www.mysafe.items;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.milenor.www.mysafe.ArchivesDetail.ArchivesFileListActivity;
import com.milenor.www.mysafe.ArchivesDetail.FileEditListActivity;
import com.milenor.www.mysafe.ArchivesDetail.ImageShowActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** What a person does with the items of a folder: open, save out, open with another app, share, rename, delete, search, edit list. */
@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest {
    /**
     * Root of the emulated external storage; every test creates its source files here, while save
     * targets are resolved through getExternalStoragePublicDirectory.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @After
    public void quiet() throws Exception {
        TestSupport.waitForRequests();
    }

    @Test
    public void openImagesAndSaveOne() throws Exception {
        // Two pictures of different sizes; only the jpg is later saved and compared byte for byte.
        File view = Folder.image(new File(storage, "风景.jpg"), 400, 300);
        File face = Folder.image(new File(storage, "头像.png"), 120, 160);
        ArchivesFileListActivity folder = Folder.open("show1234", view.getPath(), face.getPath());
        // The save step writes into DCIM, so that folder must exist in Robolectric's storage
        // before the click.
        publicFolders();
        // Android installs the manifest's providers (Picasso's context comes from one) when the app starts; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.milenor.www.mysafe.com.squareup.picasso");

        // The png is opened first only to check that the viewer's title shows the tapped item's
        // file name.
        ImageShowActivity show = openImage(folder, "头像.png");
        assertEquals("头像.png", ((TextView) show.findViewById(R.id.textTitle)).getText().toString());
        show = openImage(folder, "风景.jpg");
        // In the viewer, lineSave opens the same destination dialog as a row's save button, and
        // lineCamera chooses DCIM, as the toast path asserted below shows.
        show.findViewById(R.id.lineSave).performClick();
        Folder.dialog().findViewById(R.id.lineCamera).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "风景.jpg");
        assertEquals("文件保存到" + saved.getPath() + "成功", ShadowToast.getTextOfLatestToast());
        // The copy must match the source exactly, so the save writes the item's plain bytes out,
        // not a re-encoded picture.
        assertArrayEquals(Files.readAllBytes(view.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void saveItemsToDownloadCameraAndMovies() throws Exception {
        File report = Folder.file(new File(storage, "报告.docx"), 4000);
        File data = Folder.file(new File(storage, "数据.bin"), 3000);
        File note = new File(storage, "备忘.txt");
        Files.write(note.toPath(), "买菜\n交电费".getBytes("UTF-8"));
        ArchivesFileListActivity folder = Folder.open("save1234", report.getPath(), data.getPath(), note.getPath());
        publicFolders();

        // Each call uses a different dialog entry, and the pairing is fixed by the test:
        // lineDownload to Downloads, lineCamera to DCIM, lineVideo to Movies, whatever the file
        // type, so even the text note lands in Movies.
        save(folder, report, R.id.lineDownload, Environment.DIRECTORY_DOWNLOADS);
        save(folder, data, R.id.lineCamera, Environment.DIRECTORY_DCIM);
        save(folder, note, R.id.lineVideo, Environment.DIRECTORY_MOVIES);
    }

    @Test
    public void openDocumentsWithAnotherApp() throws Exception {
        // Standard MIME types of Word and Excel documents; the intent started for each file must
        // carry exactly these.
        String docx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        String xlsx = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        File report = Folder.file(new File(storage, "报告.docx"), 4000);
        File sheet = Folder.file(new File(storage, "表格.xlsx"), 2500);
        File archive = Folder.file(new File(storage, "归档.zip"), 1500);
        ArchivesFileListActivity folder = Folder.open("open1234", report.getPath(), sheet.getPath(), archive.getPath());
        publicFolders();
        // The other app: an office viewer for Word and Excel files; nothing here opens a zip.
        ComponentName viewer = new ComponentName("com.example.office", "com.example.office.ViewActivity");
        // The filter matches only ACTION_VIEW with the default category, a file Uri and one of the
        // two office types, so the zip finds no handler.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType(docx);
        filter.addDataType(xlsx);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // With checkActivities(true), Robolectric makes startActivity throw
        // ActivityNotFoundException when no activity resolves the intent, as a device would, which
        // is what produces the zip case below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        openWithOtherApp(folder, report, docx);
        openWithOtherApp(folder, sheet, xlsx);
        Folder.row(folder, "归档.zip").findViewById(R.id.archivesItem).performClick();
        // Nothing was recorded as started for the zip; the toast says no app can open the file.
        assertNull(shadowOf(folder).getNextStartedActivity());
        assertEquals("没有可以打开此文件的应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareItems() throws Exception {
        File view = Folder.image(new File(storage, "风景.jpg"), 400, 300);
        File note = new File(storage, "备忘.txt");
        Files.write(note.toPath(), "买菜\n交电费".getBytes("UTF-8"));
        File report = Folder.file(new File(storage, "报告.docx"), 4000);
        // The lambda fills the folder through DatabaseUtils instead of paths: one text entry,
        // which is listed as 网银.pass, and the three files.
        ArchivesFileListActivity folder = Folder.open("share1234", () -> {
            DatabaseUtils.getInstance().addTextToArchives("网银", "[pass]abc123[pass]工商银行", "", 1);
            for (File file : new File[]{view, note, report}) {
                DatabaseUtils.getInstance().addFileToArchives(file.getPath());
            }
        });
        publicFolders();

        Intent pass = share(folder, "网银.pass");
        assertEquals("text/plain", pass.getType());
        // Traced from the stored body "[pass]abc123[pass]工商银行": the shared text is the title, then
        // abc123 on the 密码 line and 工商银行 on the 说明 line.
        assertEquals("网银\n密码：abc123\n说明：工商银行", pass.getStringExtra(Intent.EXTRA_TEXT));
        Intent text = share(folder, "备忘.txt");
        assertEquals("text/plain", text.getType());
        assertEquals("买菜\n交电费", text.getStringExtra(Intent.EXTRA_TEXT));
        Intent image = share(folder, "风景.jpg");
        assertEquals("image/*", image.getType());
        // Pictures go out as a stream Uri rather than as text, after being copied into DCIM, which
        // the byte comparison below checks.
        assertNotNull(image.getParcelableExtra(Intent.EXTRA_STREAM));
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "风景.jpg");
        assertArrayEquals(Files.readAllBytes(view.toPath()), Files.readAllBytes(exported.toPath()));

        // Which buttons a row shows depends on the item's type: a docx row has no share button, a
        // password row has no save button, a picture row has both.
        assertEquals(View.GONE, Folder.row(folder, "报告.docx").findViewById(R.id.buttonShare).getVisibility());
        assertEquals(View.GONE, Folder.row(folder, "网银.pass").findViewById(R.id.buttonSave).getVisibility());
        assertEquals(View.VISIBLE, Folder.row(folder, "风景.jpg").findViewById(R.id.buttonShare).getVisibility());
    }

    @Test
    public void renameDeleteAndSearch() throws Exception {
        File report = Folder.file(new File(storage, "报告.docx"), 4000);
        File data = Folder.file(new File(storage, "数据.bin"), 3000);
        File plan = Folder.file(new File(storage, "计划.xlsx"), 2000);
        ArchivesFileListActivity folder = Folder.open("name1234", report.getPath(), data.getPath(), plan.getPath());

        Folder.row(folder, "报告.docx").findViewById(R.id.buttonEdit).performClick();
        // The rename dialog is filled with the name without its extension, and the answer replaces
        // only that part, so 报告.docx becomes 年度报告.docx.
        assertEquals("报告", ((EditText) Folder.dialog().findViewById(R.id.archivesName)).getText().toString());
        Folder.answerName("年度报告");
        assertEquals("文件名称修改成功", ShadowToast.getTextOfLatestToast());
        Folder.row(folder, "数据.bin").findViewById(R.id.buttonDelete).performClick();
        Folder.confirm();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The expected order is fixed by the test and differs from the order the files were added.
        assertEquals(Arrays.asList("计划.xlsx", "年度报告.docx"), Folder.names(folder));

        Folder.search(folder, "年度");
        assertEquals(Collections.singletonList("年度报告.docx"), Folder.names(folder));
        // A search with no match empties the list and shows the toast for no files found.
        Folder.search(folder, "不存在");
        assertEquals("没有找到任何文件", ShadowToast.getTextOfLatestToast());
        assertTrue(Folder.names(folder).isEmpty());
        ((EditText) folder.findViewById(R.id.search_src_text)).setText("");
        Folder.loaded(folder);
        assertEquals(Arrays.asList("计划.xlsx", "年度报告.docx"), Folder.names(folder));
    }

    @Test
    public void editListRenamesAndDeletes() throws Exception {
        File report = Folder.file(new File(storage, "报告.docx"), 4000);
        File data = Folder.file(new File(storage, "数据.bin"), 3000);
        File plan = Folder.file(new File(storage, "计划.xlsx"), 2000);
        ArchivesFileListActivity folder = Folder.open("edit1234", report.getPath(), data.getPath(), plan.getPath());

        // The folder's edit action opens FileEditListActivity over the same items, and its renames
        // and deletes must show in the folder after going back.
        Folder.menu(folder, R.id.action_edit_file);
        FileEditListActivity edit = Folder.start(folder, FileEditListActivity.class);
        Folder.loaded(edit);
        assertEquals("编辑我的密码", ((TextView) edit.findViewById(R.id.textTitle)).getText().toString());
        Folder.row(edit, "计划.xlsx").findViewById(R.id.buttonEdit).performClick();
        Folder.answerName("新计划");
        assertEquals("文件名称修改成功", ShadowToast.getTextOfLatestToast());
        Folder.row(edit, "数据.bin").findViewById(R.id.buttonDelete).performClick();
        Folder.confirm();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The list is already reordered inside the edit screen: 新计划.xlsx now comes before 报告.docx.
        assertEquals(Arrays.asList("新计划.xlsx", "报告.docx"), Folder.names(edit));

        edit.findViewById(R.id.lineBack).performClick();
        // Folder.back returns from the edit screen, and the folder must be reloaded before its
        // rows reflect the changes made there.
        Folder.back(edit, folder);
        Folder.loaded(folder);
        assertEquals(Arrays.asList("新计划.xlsx", "报告.docx"), Folder.names(folder));
    }

    @Test
    public void lastItemDeletedInEditListLeavesNoRow() throws Exception {
        // Edge case: after the only item is deleted in the edit list, the folder reloads to zero
        // rows and shows the no-files toast instead of a stale row.
        File report = Folder.file(new File(storage, "报告.docx"), 4000);
        ArchivesFileListActivity folder = Folder.open("last1234", report.getPath());
        Folder.menu(folder, R.id.action_edit_file);
        FileEditListActivity edit = Folder.start(folder, FileEditListActivity.class);
        Folder.loaded(edit);
        Folder.row(edit, "报告.docx").findViewById(R.id.buttonDelete).performClick();
        Folder.confirm();
        edit.findViewById(R.id.lineBack).performClick();
        Folder.back(edit, folder);
        Folder.loaded(folder);
        assertEquals("没有找到任何文件", ShadowToast.getTextOfLatestToast());
        assertTrue(Folder.names(folder).isEmpty());
    }

    /** The phone's public folders, which exist on a device. */
    private static void publicFolders() {
        // mkdirs only returns false when a folder already exists, and that result is ignored, so
        // calling this more than once is harmless.
        for (String dir : new String[]{Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES}) {
            Environment.getExternalStoragePublicDirectory(dir).mkdirs();
        }
    }

    /**
     * The picture is loaded asynchronously, so the helper polls until the ImageView has a
     * drawable, letting Folder.settle run between checks.
     */
    private static ImageShowActivity openImage(ArchivesFileListActivity folder, String name) throws Exception {
        Folder.row(folder, name).findViewById(R.id.archivesItem).performClick();
        ImageShowActivity show = Folder.start(folder, ImageShowActivity.class);
        ImageView image = show.findViewById(R.id.imageShow);
        TestSupport.waitUntil("the picture", () -> {
            Folder.settle();
            return image.getDrawable() != null;
        });
        return show;
    }

    /**
     * Taps the row's save button, chooses the destination entry place, and expects the copy under
     * the public folder dir with the same name and bytes.
     */
    private static void save(ArchivesFileListActivity folder, File item, int place, String dir) throws Exception {
        Folder.row(folder, item.getName()).findViewById(R.id.buttonSave).performClick();
        Folder.dialog().findViewById(place).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(dir), item.getName());
        assertEquals("文件保存到" + saved.getPath() + "成功", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(item.toPath()), Files.readAllBytes(saved.toPath()));
    }

    /**
     * Tapping a document row must first copy it into Downloads and then start ACTION_VIEW with the
     * given type and a file Uri pointing at that copy, not at the original.
     */
    private static void openWithOtherApp(ArchivesFileListActivity folder, File item, String type) throws Exception {
        Folder.row(folder, item.getName()).findViewById(R.id.archivesItem).performClick();
        Intent open = shadowOf(folder).getNextStartedActivity();
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), item.getName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(type, open.getType());
        assertEquals(Uri.fromFile(exported), open.getData());
        assertArrayEquals(Files.readAllBytes(item.toPath()), Files.readAllBytes(exported.toPath()));
    }

    /**
     * Sharing always goes through a chooser titled 分享 that wraps an ACTION_SEND intent; the inner
     * intent is returned so callers can check its type and extras.
     */
    private static Intent share(ArchivesFileListActivity folder, String name) {
        Folder.row(folder, name).findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }
}
