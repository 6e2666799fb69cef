/*
 * Creates or edits a password entry whose stored text packs the password and a remark as
 * "[pass]password[pass]remark". An archivesFileID above -1 in the intent means edit mode: the
 * name, text and image are loaded through DatabaseUtils, and saving updates that row and renames
 * it with a .pass extension if the title changed. Otherwise saving inserts a new entry. An
 * optional picture comes from the camera or the gallery through SelectPicPopupWindow, is
 * compressed into imageStr, and is written at once for a stored entry or on first save for a new
 * one.
 */
package com.milenor.www.mysafe.ArchivesDetail;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import java.io.File;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

/**
 * 密码内容编辑窗口
 */
public class PassEditActivity extends AppCompatActivity {
    private String passName; //密码文件名
    private String password; //密码
    private String remark; //备注
    /**
     * Tracks whether editPass shows plain text; the eye button flips it together with the input
     * type and the icon.
     */
    private boolean eyeOpen = false;  //显示密码状态
    private int itemID; //档案的id号码，如果大于-1，则采用更新操作。否则为插入操作

    //密码对应图片编码后的字符串
    private String imageStr = "";

    /**
     * Created anew each time the picture bar is tapped while there is no image, and dismissed by
     * itemsOnClick.
     */
    SelectPicPopupWindow menuWindow; //拍照的弹出窗口

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pass_edit);

        Intent intent = getIntent();
        //密码名，【密码】
        passName = intent.getStringExtra("archivesFileName");
        itemID = intent.getIntExtra("archivesFileID", -1);
        final EditText editTitle = (EditText) findViewById(R.id.editTitle);
        final EditText editPass = (EditText) findViewById(R.id.editPass);
        if (itemID > -1) { //itemID!=-1的含义为，如果不为空，则表示传递进行，否则为新建密码
            //设置密码的标题
            final TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(passName);

            String fileNameNoEx = MyApplication.getFileNameNoEx(passName); //获得文件名，去除扩展名
            editTitle.setText(fileNameNoEx);

            //保存密码时，需要把密码和备注分别保存，取出的时候，只需要区分一下就可以啦
            String passAndText = DatabaseUtils.getInstance().getTextDataByID(itemID);
            extractPass(passAndText); //从字符串中提取密码和备注内容

            //提取密码完毕后，对应的值才能进行设置
            final EditText editRemark = (EditText) findViewById(R.id.editRemark);
            editRemark.setText(remark);
            editPass.setText(password);

            //获得密码对应的图片字符串并显示
            imageStr = DatabaseUtils.getInstance().getItemImageByID(itemID);
            // If imageStr comes back empty, tapping the picture bar offers to pick a picture
            // instead of opening the viewer.
            ImageView imagePic = (ImageView) findViewById(R.id.imagePic);
            MyApplication.showImageByStr(imagePic,imageStr);
        }

        //保存时的函数处理方法
        final LinearLayout lineOK = (LinearLayout) findViewById(R.id.lineOK);
        lineOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is checked untrimmed, so a title made only of spaces passes.
                if (editTitle.getText().toString().isEmpty()) {  //密码标题不能为空
                    Toast.makeText(PassEditActivity.this, "密码标题不能为空", Toast.LENGTH_SHORT).show();
                    editTitle.setFocusable(true);
                    return;
                }
                if (editPass.getText().toString().isEmpty()) {  //密码不能为空
                    Toast.makeText(PassEditActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    editPass.setFocusable(true);
                    return;
                }
                if (itemID > -1) { //传入的是ID，表示修改
                    // The image string is rewritten along with the text, so the current picture is
                    // stored even if onActivityResult has already written it.
                    DatabaseUtils.getInstance().editTextDataByID(itemID, buildPass(), imageStr);

                    //获得当前文件名称，是否被修改
                    String nameNoEx = MyApplication.getFileNameNoEx(passName);
                    // The typed title is compared with the stored name without its extension; only
                    // a change causes a rename, and the new name always ends in .pass.
                    if (!nameNoEx.equals(editTitle.getText().toString())){  //档案名称被修改
                        String newFileName = editTitle.getText().toString() + ".pass";
                        DatabaseUtils.getInstance().editArchivesFileName(newFileName, itemID);  //修改档案表名称
                    }
                } else {
                    String title = editTitle.getText().toString(); //标题
                    // A new entry gets its title, packed text and any chosen picture in one call;
                    // on failure the activity stays open, so nothing typed is lost.
                    if (DatabaseUtils.getInstance().addTextToArchives(title, buildPass(), imageStr, MyApplication.ITEM_TYPE_PASS) != DatabaseUtils.SAVE_FILE_OK) {
                        Toast.makeText(PassEditActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // RESULT_OK with no data tells the caller that something was saved, on both the
                // update path and the insert path.
                setResult(RESULT_OK, null); //当保存成功时返回
                finish();
            }
        });

        //显示密码时的函数处理方法
        final LinearLayout lineShowPass1 = (LinearLayout) findViewById(R.id.lineShowPass1);
        lineShowPass1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editPass = (EditText) findViewById(R.id.editPass);
                final ImageView imageEye = (ImageView) findViewById(R.id.imageEye);
                if (eyeOpen) {  //密码内容目前显示
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    imageEye.setImageResource(R.drawable.ic_remove_red_eye_gray_24dp);
                    eyeOpen = false;
                } else {
                    // The visible state keeps TYPE_CLASS_TEXT, like the hidden state. The eye icon
                    // and eyeOpen switch together.
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    imageEye.setImageResource(R.drawable.ic_remove_red_eye_blue_24dp);
                    eyeOpen = true;
                }
            }
        });

        //复制时的函数处理方法
        final LinearLayout lineCopy = (LinearLayout) findViewById(R.id.lineCopy);
        lineCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editPass = (EditText) findViewById(R.id.editPass);
                if (editPass.getText().toString().isEmpty()) {
                    Toast.makeText(PassEditActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The password goes to the system clipboard as plain text with the label "text".
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("text", editPass.getText().toString());
                cmb.setPrimaryClip(mClipData);
                Toast.makeText(PassEditActivity.this, "密码已经复制到剪贴板中", Toast.LENGTH_SHORT).show();
            }
        });

        //显示图片处理函数
        final LinearLayout linePic = (LinearLayout) findViewById(R.id.linePic);
        linePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty imageStr means there is no picture yet, so the tap offers camera or
                // gallery; otherwise it opens the viewer.
                if (imageStr.isEmpty()) {
                    //跳转至选择图片和拍照窗口。实例化SelectPicPopupWindow
                    menuWindow = new SelectPicPopupWindow(PassEditActivity.this, itemsOnClick);
                    //显示窗口
                    menuWindow.showAtLocation((View) findViewById(R.id.mainViewName), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
                } else {  //档案图片已存在，进行查看处理
                    if (itemID > -1) {  //已经存在于数据库的档案
                        //跳转至图片显示页面，显示该密码对应的图片

                        Intent intent = new Intent(PassEditActivity.this, ShowPassImageActivity.class);
                        intent.putExtra("archivesFileID", itemID);
                        // The viewer is started for a result so that onActivityResult can clear
                        // the picture if it was deleted there.
                        startActivityForResult(intent, MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH);

                    } else {
                        // A new entry has no database row yet, and the viewer loads by ID, so the
                        // picture cannot be shown until the entry is saved.
                        Toast.makeText(PassEditActivity.this, "请首先保存该密码文件", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        //返回时的函数处理方法
        final LinearLayout lineBack = (LinearLayout) findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    //为弹出窗口SelectPicPopupWindow定义监听函数
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is closed before acting, so it does not stay over the camera or gallery
            // screen.
            menuWindow.dismiss();
            int id = v.getId();
            if (id == R.id.linearCamera) {  //拍照
                cameraToPic();
            } else if (id == R.id.linearPhoto) {  //从相册选取
                // Single mode returns at most one path, which onActivityResult reads as the first
                // entry of select_result.
                MultiImageSelector.create()
                        .showCamera(false) //不使用里面的相机
                        .single() // 单选模式
                        .start(PassEditActivity.this, MyApplication.REQUESTCODE_FROM_ACTIVITY_IMAGE);
            }
        }
    };

    //打开本地照相机拍照，需要确认是否有打开照相机的权限
    private void cameraToPic() {
        //检测权限
        if (ContextCompat.checkSelfPermission(PassEditActivity.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            //申请CAMERA权限，通过注册ActivityCompat.OnRequestPermissionsResultCallback接口，来实现回调的
            ActivityCompat.requestPermissions(PassEditActivity.this,
                    new String[]{Manifest.permission.CAMERA}, 1); //以1作为权限申请的标志
            // The answer comes later, so the camera starts on a tap after it is granted.
            return;
        }

        MyApplication.getInstance().setNoLockOnce(true);  //拍照时设置手机锁只通过本次

        // The camera app writes the photo to this fixed temp path, which onActivityResult reads
        // and then deletes.
        File outputImage = new File(MyApplication.getTempCameraFileName()); //建立一个临时文件的file对象

        // 将File对象转换为Uri并启动照相程序
        Uri imageUri = Uri.fromFile(outputImage);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); //指定图片输出地址
        // If no app handles ACTION_IMAGE_CAPTURE, nothing is started and the tap has no effect.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, MyApplication.REQUESTCODE_FROM_ACTIVITY_CAMERA);    //启动照相
            // 拍照结束后一般会执行onActivityResult()
        }
    }

    //拍摄照片或选取图片完成后，把图片编码成字符串，挂接到本档案下
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        //处理照片
        if (resultCode == RESULT_OK) { //返回成功

            if (requestCode == MyApplication.REQUESTCODE_FROM_ACTIVITY_CAMERA) {  //从相机返回的处理
                //压缩图片到600像素，然后编码为字符串

                imageStr = MyApplication.compressImageAndEncode(MyApplication.getTempCameraFileName(), 600);

                if (itemID > -1) { //itemID不为-1，更新到相应的档案文件中
                    // A stored entry gets the picture written immediately; a new entry keeps it in
                    // imageStr until the save button inserts it.
                    DatabaseUtils.getInstance().editTextImageByID(itemID, imageStr);
                }

                File fileDelete = new File(MyApplication.getTempCameraFileName());
                fileDelete.delete();  //图片保存为字符串后，清除掉原有的临时文件

                ImageView imagePic = (ImageView) findViewById(R.id.imagePic);
                MyApplication.showImageByStr(imagePic,imageStr);
            } else if (requestCode == MyApplication.REQUESTCODE_FROM_ACTIVITY_IMAGE) { //从系统相册返回的处理函数

                // An empty selection leaves the current picture unchanged.
                List<String> imagePath = intent.getStringArrayListExtra("select_result");
                // 判断从相册返回的图片文件有效性
                if (imagePath.isEmpty()) {
                    return;
                }
                // 将图片文件转换成字符串
                imageStr = MyApplication.compressImageAndEncode(imagePath.get(0), 600);

                if (itemID > -1) { //itemID不为-1，更新到相应的档案文件中
                    DatabaseUtils.getInstance().editTextImageByID(itemID, imageStr);
                }

                ImageView imagePic = (ImageView) findViewById(R.id.imagePic);
                MyApplication.showImageByStr(imagePic,imageStr);

            } else if (requestCode == MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH) {  //从全文显示界面返回，根据 needRefresh=1，表示全文的也被删除了
                //判断全文是否被删除
                int needRefresh = intent.getIntExtra("needRefresh", 0);
                if (needRefresh == 1) {
                    // Clearing imageStr puts the picture bar back into picking mode and keeps a
                    // later save from writing the old picture.
                    imageStr = "";

                    // 先回收 Drawable 的 Bitmap，然后用 ImageView.setImageDrawable(null) 释放 ImageView 的已回收的 Bitmap。

                    //回收指定ImageView正占用的内存
                    ImageView imageView = (ImageView) findViewById(R.id.imagePic);
                    Drawable d = imageView.getDrawable();
                    // 回收 ImageView 相应 Drawable 中的 Bitmap 实例
                    if (d != null && d instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    // 最后再设置成 null，这是 ImageView 的 getDrawable() 返回 NULL
                    imageView.setImageDrawable(null);
                }
            }
        }
    }

    //生成密码字符串，采用密码+备注方式，中间采用特殊字符隔开
    private String buildPass() {
        // Reads the current fields, not the password and remark members, so unsaved edits are what
        // get stored; a password "abc" and a remark "note" give "[pass]abc[pass]note".
        EditText editRemark = (EditText) findViewById(R.id.editRemark);
        String remark = editRemark.getText().toString(); //备注
        EditText editPass = (EditText) findViewById(R.id.editPass);
        String password = editPass.getText().toString(); //密码

        return "[pass]" + password + "[pass]" + remark;
    }

    //从字符串中提取密码和备注
    private void extractPass(String passAndText) {
        // Both fields are reset first, so an empty input leaves them empty rather than null.
        password = "";
        remark = "";
        int idx;
        if (passAndText.isEmpty())
            return;
        // Splitting on the last marker lets a password that itself contains "[pass]" come back
        // intact, as long as the remark does not contain it.
        idx = passAndText.lastIndexOf("[pass]");  //找到最后一个分隔符的位置
        if (idx > -1 && idx < passAndText.length() - 1) { //存在密码和备注
            // Tracing "[pass]abc[pass]note": idx is 9, remark is "note", passW is
            // "[pass]abc[pass]", and cutting six characters from each end leaves "abc"; with an
            // empty remark the text ends in the marker and the remark comes back as "".
            remark = passAndText.substring(idx + "[pass]".length()); //从分隔符后面的备注处开始
            String passW = passAndText.substring(0, passAndText.length() - remark.length()); //密码+2x分隔符的长度
            password = passW.substring("[pass]".length(), passW.length() - "[pass]".length()); //提取密码部分
        }
    }
}
