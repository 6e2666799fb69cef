/*
 * Exercises password entries under Robolectric: PassEditActivity opened from the folder's add menu
 * or from a .pass row, with title, password and remark fields, a show-password toggle, copying to
 * the clipboard and checks for empty input. Its picture area opens a popup offering camera or
 * album; once a picture is set, tapping the area opens ShowPassImageActivity, where the picture
 * can be deleted. Several tests first add an entry through the add helper, reopen it by row name,
 * and compare fields and bitmap sizes, so the saved data survives going back to the folder. The
 * last test denies the camera permission and checks that a permission request is started in place
 * of the camera.
 */
package com.milenor.www.mysafe.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.milenor.www.mysafe.ArchivesDetail.ArchivesFileListActivity;
import com.milenor.www.mysafe.ArchivesDetail.PassEditActivity;
import com.milenor.www.mysafe.ArchivesDetail.ShowPassImageActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Password items: PassEditActivity from the folder menu and from a row, with a picture from the camera or the album. */
@RunWith(RobolectricTestRunner.class)
public class PassItemsTest {

    @After
    public void quiet() throws Exception {
        TestSupport.waitForRequests();
    }

    @Test
    public void addEditCopyAndShowPasswords() throws Exception {
        // A folder with no files; every row in these tests comes from the add helper.
        ArchivesFileListActivity folder = Folder.open("pass1234");
        add(folder, "网银", "abc123", "工商银行");
        add(folder, "邮箱", "mail!88", "");
        // The second entry added is listed first.
        assertEquals(Arrays.asList("邮箱.pass", "网银.pass"), Folder.names(folder));

        PassEditActivity edit = open(folder, "网银.pass");
        assertEquals("网银.pass", ((TextView) edit.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("网银", field(edit, R.id.editTitle).getText().toString());
        assertEquals("abc123", field(edit, R.id.editPass).getText().toString());
        assertEquals("工商银行", field(edit, R.id.editRemark).getText().toString());

        edit.findViewById(R.id.lineShowPass1).performClick();
        // The first tap on lineShowPass1 switches the field to a visible-password type and the
        // second switches it back, so the control is a toggle.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field(edit, R.id.editPass).getInputType());
        edit.findViewById(R.id.lineShowPass1).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field(edit, R.id.editPass).getInputType());

        edit.findViewById(R.id.lineCopy).performClick();
        assertEquals("密码已经复制到剪贴板中", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) edit.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy places the raw password, not the whole entry, as the first item of the primary
        // clip.
        assertEquals("abc123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        field(edit, R.id.editTitle).setText("工行网银");
        field(edit, R.id.editPass).setText("xyz789");
        field(edit, R.id.editRemark).setText("新卡");
        edit.findViewById(R.id.lineOK).performClick();
        Folder.back(edit, folder);
        Folder.loaded(folder);
        // Changing the title renames the row, and the new password and remark replace the old ones
        // on the same entry instead of adding a second one.
        assertEquals(Arrays.asList("邮箱.pass", "工行网银.pass"), Folder.names(folder));
        edit = open(folder, "工行网银.pass");
        assertEquals("xyz789", field(edit, R.id.editPass).getText().toString());
        assertEquals("新卡", field(edit, R.id.editRemark).getText().toString());
        edit = open(folder, "邮箱.pass");
        // The other entry is untouched, and its empty remark reads back as an empty string.
        assertEquals("mail!88", field(edit, R.id.editPass).getText().toString());
        assertEquals("", field(edit, R.id.editRemark).getText().toString());
    }

    @Test
    public void titleAndPasswordAreNeeded() throws Exception {
        ArchivesFileListActivity folder = Folder.open("pass2345");
        Folder.menu(folder, R.id.action_add_pass);
        PassEditActivity edit = Folder.start(folder, PassEditActivity.class);
        edit.findViewById(R.id.lineOK).performClick();
        // Validation checks the title before the password, so the first toast names the title even
        // though both fields are empty.
        assertEquals("密码标题不能为空", ShadowToast.getTextOfLatestToast());
        field(edit, R.id.editTitle).setText("网银");
        edit.findViewById(R.id.lineOK).performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.lineCopy).performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        // Failed checks keep the screen open; copying an empty password is refused with the same
        // toast.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void pictureFromCameraAndAlbum() throws Exception {
        File album = Folder.image(new File(Environment.getExternalStorageDirectory(), "相册.png"), 1300, 650);
        ArchivesFileListActivity folder = Folder.open("pass3456");
        Folder.installCamera();
        // The remark runs over eight lines so the layout below it grows.
        add(folder, "网银", "abc123", "工商银行\n卡号尾号 1234\n开户行：城西支行\n柜台：8 号\n预留手机号\n网银盾\n年费\n备用邮箱");
        PassEditActivity edit = open(folder, "网银.pass");
        // a long note leaves the picture area in reach on the smallest phone
        assertTrue(TestSupport.reachable(edit.findViewById(R.id.linePic)));
        popup(edit, R.id.linearCamera);
        Folder.takePhoto(edit, 2400, 1600);
        // Worked numbers: the 2400×1600 photo is shown as 600×400, a quarter on each side with the
        // same 3:2 ratio.
        assertSize(picture(edit, R.id.imagePic), 600, 400);
        // The camera step leaves no tempPhoto.jpg behind in DCIM.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "tempPhoto.jpg").exists());

        edit.findViewById(R.id.lineBack).performClick();
        edit = open(folder, "网银.pass");
        // Leaving with lineBack rather than lineOK still keeps the photo on an existing entry.
        assertSize(picture(edit, R.id.imagePic), 600, 400);
        // With a picture set, tapping the area opens the viewer instead of the popup.
        edit.findViewById(R.id.linePic).performClick();
        ShowPassImageActivity show = Folder.start(edit, ShowPassImageActivity.class);
        assertSize(picture(show, R.id.imageShow), 600, 400);
        show.findViewById(R.id.lineDelete).performClick();
        assertEquals("您确定要删除该照片吗？", ((TextView) Folder.dialog().findViewById(android.R.id.message)).getText().toString());
        Folder.confirm();
        Folder.back(show, edit);
        // After the confirmed delete and the return, the edit screen's picture is cleared at once.
        assertNull(((ImageView) edit.findViewById(R.id.imagePic)).getDrawable());

        // With no picture, the same tap shows the camera/album popup again.
        popup(edit, R.id.linearPhoto);
        Folder.pick(edit, "相册.png");
        // Worked numbers: the 1300×650 album image is shown as 650×325, half on each side, unlike
        // the quarter used for the camera photo.
        assertSize(picture(edit, R.id.imagePic), 650, 325);
        edit.findViewById(R.id.lineBack).performClick();
        edit = open(folder, "网银.pass");
        edit.findViewById(R.id.linePic).performClick();
        show = Folder.start(edit, ShowPassImageActivity.class);
        assertSize(picture(show, R.id.imageShow), 650, 325);
        // Picking from the album leaves the source image in place.
        assertTrue(album.exists());
    }

    @Test
    public void newPasswordKeepsPictureUntilSaved() throws Exception {
        Folder.image(new File(Environment.getExternalStorageDirectory(), "卡片.jpg"), 300, 200);
        ArchivesFileListActivity folder = Folder.open("pass4567");
        Folder.menu(folder, R.id.action_add_pass);
        PassEditActivity edit = Folder.start(folder, PassEditActivity.class);
        popup(edit, R.id.linearPhoto);
        Folder.pick(edit, "卡片.jpg");
        edit.findViewById(R.id.linePic).performClick();
        // An entry that has not been saved yet cannot open the viewer; the toast asks for the
        // entry to be saved first, yet the picked picture is still stored when lineOK is pressed.
        assertEquals("请首先保存该密码文件", ShadowToast.getTextOfLatestToast());
        field(edit, R.id.editTitle).setText("门禁");
        field(edit, R.id.editPass).setText("2468");
        edit.findViewById(R.id.lineOK).performClick();
        Folder.back(edit, folder);
        Folder.loaded(folder);
        edit = open(folder, "门禁.pass");
        assertSize(picture(edit, R.id.imagePic), 300, 200);
    }

    @Test
    public void cameraWaitsForItsPermission() throws Exception {
        ArchivesFileListActivity folder = Folder.open("pass5678");
        Folder.installCamera();
        // Once the permission is denied, both the folder's photo action and the edit screen's
        // camera entry start only the permission request and no camera activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.CAMERA");
        Folder.menu(folder, R.id.action_add_photo);
        asked(shadowOf(folder).getNextStartedActivity());
        assertNull(shadowOf(folder).getNextStartedActivity());
        Folder.menu(folder, R.id.action_add_pass);
        PassEditActivity edit = Folder.start(folder, PassEditActivity.class);
        popup(edit, R.id.linearCamera);
        asked(shadowOf(edit).getNextStartedActivity());
        assertNull(shadowOf(edit).getNextStartedActivity());
        // After the grant, the same popup entry goes straight to the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        popup(edit, R.id.linearCamera);
        Folder.takePhoto(edit, 2400, 1600);
        assertSize(picture(edit, R.id.imagePic), 600, 400);
    }

    /** The permission request, which the system answers later. */
    private static void asked(Intent request) {
        // Robolectric records requestPermissions as a started activity carrying this action, so
        // the request can be checked like any other intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
    }

    /**
     * The add flow goes through the folder's menu, fills all three fields, saves, returns and
     * waits for the folder to reload so the new row can be found.
     */
    private static void add(ArchivesFileListActivity folder, String title, String password, String remark) throws Exception {
        Folder.menu(folder, R.id.action_add_pass);
        PassEditActivity edit = Folder.start(folder, PassEditActivity.class);
        field(edit, R.id.editTitle).setText(title);
        field(edit, R.id.editPass).setText(password);
        field(edit, R.id.editRemark).setText(remark);
        edit.findViewById(R.id.lineOK).performClick();
        Folder.back(edit, folder);
        Folder.loaded(folder);
    }

    private static PassEditActivity open(ArchivesFileListActivity folder, String name) {
        Folder.row(folder, name).findViewById(R.id.archivesItem).performClick();
        return Folder.start(folder, PassEditActivity.class);
    }

    /** Taps the picture area and then the given entry of the camera/album popup. */
    private static void popup(PassEditActivity edit, int entry) {
        // The popup is taken from the application's shadow; it must be showing after the tap and
        // closed once an entry is chosen.
        edit.findViewById(R.id.linePic).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(entry).performClick();
        assertFalse(popup.isShowing());
    }

    private static EditText field(PassEditActivity edit, int id) {
        return edit.findViewById(id);
    }

    private static Bitmap picture(android.app.Activity activity, int id) {
        // Fails with a ClassCastException or NullPointerException when the view has no bitmap, so
        // callers use it only where a picture is expected.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    private static void assertSize(Bitmap bitmap, int width, int height) {
        // Width and height are compared as one "WxH" string, so a failure shows both sizes
        // together.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
