/*
 * Adds files to a fresh safe folder through each of the menu's three routes: the file picker, the
 * gallery picker and the camera. Folder opens the safe, plays the picker or camera app, and reads
 * back the rows that appear. Each test writes its source files to external storage, adds them,
 * waits for the toast that counts the files added, and then checks the rows' names, order, sizes
 * and thumbnail dimensions. Files the route does not take, or that are over the size limit, are
 * left out of that count.
 */
package com.milenor.www.mysafe.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.milenor.www.mysafe.ArchivesDetail.ArchivesFileListActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** Adding files from the folder menu: the file picker, the gallery picker and the camera. */
@RunWith(RobolectricTestRunner.class)
public class AddFilesTest {
    /**
     * Source files are written here, where the add code and the picker can reach them.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @After
    public void quiet() throws Exception {
        TestSupport.waitForRequests();
    }

    @Test
    public void filesFromFilePicker() throws Exception {
        // 3*1024+100 bytes is listed as 3k, which shows sizes are cut to whole kilobytes; the txt
        // file is not ticked.
        Folder.file(new File(storage, "合同.docx"), 3 * 1024 + 100);
        Folder.file(new File(storage, "歌曲.mp3"), 5 * 1024);
        Folder.file(new File(storage, "其他.txt"), 10);
        ArchivesFileListActivity folder = Folder.open("file1234");
        Folder.menu(folder, R.id.action_add_file);
        Folder.pick(folder, "合同.docx", "歌曲.mp3");
        added(folder, 2);
        // The mp3 row comes first, even though the docx was picked first.
        assertEquals(Arrays.asList("歌曲.mp3", "合同.docx"), Folder.names(folder));
        assertEquals("5k", Folder.text(Folder.row(folder, "歌曲.mp3"), R.id.txtFileSize));
        assertEquals("3k", Folder.text(Folder.row(folder, "合同.docx"), R.id.txtFileSize));
    }

    @Test
    public void imagesFromGalleryWithThumbnails() throws Exception {
        // Thumbnails keep the aspect ratio at a width of 64: 384*64/512 gives 48, and 128*64/256
        // gives 32.
        File sea = Folder.image(new File(storage, "海边.jpg"), 512, 384);
        File hill = Folder.image(new File(storage, "山顶.png"), 256, 128);
        Folder.file(new File(storage, "说明.txt"), 10);
        ArchivesFileListActivity folder = Folder.open("image1234");
        Folder.menu(folder, R.id.action_add_image);
        Folder.pick(folder, "海边.jpg", "山顶.png", "说明.txt");
        // The txt file is ticked as well, but only the two pictures are counted.
        added(folder, 2);
        assertEquals(Arrays.asList("海边.jpg", "山顶.png"), Folder.names(folder));
        // Encoded image sizes vary, so the expected text uses the list's rule: whole kilobytes,
        // with at least 1k.
        assertEquals(Math.max(1, sea.length() / 1024) + "k", Folder.text(Folder.row(folder, "海边.jpg"), R.id.txtFileSize));
        assertEquals(Math.max(1, hill.length() / 1024) + "k", Folder.text(Folder.row(folder, "山顶.png"), R.id.txtFileSize));
        assertEquals("64x48", icon(Folder.row(folder, "海边.jpg")));
        assertEquals("64x32", icon(Folder.row(folder, "山顶.png")));
    }

    @Test
    public void brokenImageIsAddedWithoutThumbnail() throws Exception {
        // 100 bytes that are not an image, named .jpg; the file is still added, and only its row
        // is checked.
        Folder.file(new File(storage, "损坏.jpg"), 100);
        ArchivesFileListActivity folder = Folder.open("broken12");
        Folder.menu(folder, R.id.action_add_image);
        Folder.pick(folder, "损坏.jpg");
        added(folder, 1);
        assertEquals(Arrays.asList("损坏.jpg"), Folder.names(folder));
    }

    @Test
    public void photoFromCamera() throws Exception {
        ArchivesFileListActivity folder = Folder.open("photo1234");
        // The camera app is registered before the menu tap, so the photo item finds an activity
        // for ACTION_IMAGE_CAPTURE.
        Folder.installCamera();
        Folder.menu(folder, R.id.action_add_photo);
        Folder.takePhoto(folder, 1024, 768);
        File temp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "tempPhoto.jpg");
        // The size is read before the add finishes, because the temporary photo is gone
        // afterwards, as the last assertion checks.
        long size = temp.length();
        added(folder, 1);
        String name = Folder.names(folder).get(0);
        // The stored name is a timestamp: a four-digit year, then month and day, an underscore,
        // six digits, and .jpg.
        assertTrue(name, name.matches("\\d{4}-\\d\\d-\\d\\d_\\d{6}\\.jpg"));
        assertEquals(Math.max(1, size / 1024) + "k", Folder.text(Folder.row(folder, name), R.id.txtFileSize));
        assertEquals("64x48", icon(Folder.row(folder, name)));
        assertFalse(temp.exists());
    }

    @Test
    public void fileOverTheLimitIsRefused() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(storage, "大文件.bin"), "rw")) {
            // setLength makes the file one byte over DatabaseUtils.MAX_FILE_SIZE without writing
            // its content.
            big.setLength(DatabaseUtils.MAX_FILE_SIZE + 1L);
        }
        Folder.file(new File(storage, "小文件.bin"), 2048);
        ArchivesFileListActivity folder = Folder.open("big12345");
        Folder.menu(folder, R.id.action_add_file);
        Folder.pick(folder, "大文件.bin", "小文件.bin");
        added(folder, 1);
        assertEquals(Arrays.asList("小文件.bin"), Folder.names(folder));
    }

    private static void added(ArchivesFileListActivity folder, int count) throws Exception {
        // The toast names the number actually added, so a wrong count keeps this wait from ending.
        TestSupport.waitUntil("the add", () -> ShadowToast.showedToast("添加成功了" + count + "个文件"));
        Folder.loaded(folder);
    }

    private static String icon(View row) {
        // Reads the icon's bitmap size; an icon that is not a BitmapDrawable fails here with a
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageIcon)).getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
