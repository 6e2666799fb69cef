/*
 * Shows the entries of one password-protected archive database and lets the user search them, add
 * files, photos, passwords and text, open an editor, and compact the database. The password,
 * database file name, title and type arrive as Intent extras. Every database call goes through the
 * DatabaseUtils singleton: getDb opens the archive with the password before each load, and later
 * adds and the vacuum run against that open database. Work runs on plain threads, and results are
 * posted back with runOnUiThread into the one list the RecyclerView adapter wraps. Pickers and
 * child screens report through onActivityResult, which either adds files or reloads the list.
 * Leaving sets a result that carries the database file name.
 */
package com.milenor.www.mysafe.ArchivesDetail;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.leon.lfilepickerlibrary.LFilePicker;
import com.leon.lfilepickerlibrary.utils.Constant;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.GlideEngine;
import com.milenor.www.mysafe.commonUtils.MyApplication;
import com.milenor.www.mysafe.commonUtils.SwipeItemLayout;
import com.milenor.www.mysafe.other.SpinKitAnimate.SpinKitView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ArchivesFileListActivity extends AppCompatActivity {
    /**
     * Type codes for an archive. archiveType holds one of them, taken from the dataType extra, and
     * this class only forwards it to FileEditListActivity.
     */
    public static final int ARCH_TYPE_PASS = 1;     //账号密码档案
    public static final int ARCH_TYPE_DOC = 2;      //文件档案
    public static final int ARCH_TYPE_PHOTO = 3;    //图片档案
    public static final int ARCH_TYPE_SOUND = 4;    //录音档案
    public static final int ARCH_TYPE_OTHER = 5;    //其他

    /**
     * Only the UI thread changes this list, always inside runOnUiThread. The adapter holds this
     * same instance, so it is cleared and refilled in place and must never be reassigned.
     */
    private List<ArchivesFileStruct> archivesFileList = new ArrayList<>();      //档案文件列表
    /**
     * Sent with every getDb call and forwarded to FileEditListActivity, so the editor opens the
     * same encrypted archive.
     */
    private String currentPass = "";                //当前访问总密码
    /**
     * Forwarded to the editor and returned to the caller by setReturnParam.
     */
    private String databaseFileName = "";           //数据库名称
    private String archivesName = "";                //档案名称
    private int archiveType = ARCH_TYPE_OTHER;       //档案类型
    /**
     * Shown during a full reload, a file add and a vacuum. A keyword search does not show it.
     */
    private SpinKitView spinKitView;                  //动画控件


    /**
     * Opens the archive database with the stored password on a worker thread and reloads the full
     * file list. The rows are read into a new list, which replaces the shown list's contents on the
     * UI thread. The spinner is shown for the load and hidden on every path, empty or not.
     */
    private void getFileList() {
        // Set on the calling thread, which is the UI thread for every caller here, so the spinner
        // appears before the worker starts.
        spinKitView.setVisibility(View.VISIBLE);
        (new Thread(new Runnable() {
            @Override
            public void run() {
                //打开档案数据库
                DatabaseUtils.getInstance()
                        .getDb(databaseFileName, currentPass);
                //获取档案内容列表
                final List<ArchivesFileStruct> newFileList = new ArrayList<>();
                // DatabaseUtils fills the passed list in place. The shown list is never touched
                // from this worker thread.
                DatabaseUtils.getInstance()
                        .getArchivesFileList(newFileList);

                // Both branches clear the shown list, so an empty result empties the screen
                // instead of leaving the old rows. Only the empty branch adds the toast.
                if (newFileList.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            archivesFileList.clear();
                            archivesFileList.addAll(newFileList);
                            RecyclerView archivesFileListView = findViewById(R.id.archivesDetailList);
                            archivesFileListView.getAdapter().notifyDataSetChanged();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            archivesFileList.clear();
                            RecyclerView archivesFileListView = findViewById(R.id.archivesDetailList);
                            archivesFileListView.getAdapter().notifyDataSetChanged();
                            Toast.makeText(ArchivesFileListActivity.this, "没有找到任何文件", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // Posted after the list update from the same thread, and posted tasks run in
                // order, so the spinner hides only after the list has been refreshed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spinKitView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        })).start();
    }

    /**
     * Filters the list by the search text. Unlike getFileList it shows no spinner. Like it, each
     * search reads into a list of its own and puts it into the shown list on the UI thread.
     */
    private void getFileListByCondition(String condition) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                //取得档案数据库
                DatabaseUtils.getInstance()
                        .getDb(databaseFileName, currentPass);
                //获取档案内容列表
                final List<ArchivesFileStruct> newFileList = new ArrayList<>();
                // The condition is never empty here, because the search listener sends empty text
                // to getFileList instead.
                DatabaseUtils.getInstance()
                        .getArchiveFileListByCondition(condition, newFileList);

                // Same handling as the full load: a match replaces the list, and no match clears
                // it and shows a toast.
                if (newFileList.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            archivesFileList.clear();
                            archivesFileList.addAll(newFileList);
                            RecyclerView archivesFileListView = findViewById(R.id.archivesDetailList);
                            archivesFileListView.getAdapter().notifyDataSetChanged();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            archivesFileList.clear();
                            RecyclerView archivesFileListView = findViewById(R.id.archivesDetailList);
                            archivesFileListView.getAdapter().notifyDataSetChanged();
                            Toast.makeText(ArchivesFileListActivity.this, "没有找到任何文件", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        })).start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archives_file_list);

        // getStringExtra returns null for an absent extra, so the empty-string defaults are
        // replaced even when the caller leaves a key out.
        Intent intent = getIntent();
        //从上一级Activity获取当前的Pass
        currentPass = intent.getStringExtra("openKey");
        //从intent获取数据库文件名称
        databaseFileName = intent.getStringExtra("fileName");
        //从intent获取档案名称
        archivesName = intent.getStringExtra("dataTitle");
        //从intent获取档案类型
        archiveType = intent.getIntExtra("dataType", ARCH_TYPE_OTHER);

        //显示档案名称
        TextView title = findViewById(R.id.textTitle);
        title.setText(archivesName);

        // Must be looked up before getFileList runs, because getFileList makes the spinner visible
        // at once.
        spinKitView = findViewById(R.id.spinWait);

        //点击选项->弹出操作菜单
        LinearLayout lineOptions = findViewById(R.id.lineOptions);
        lineOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Anchors the popup menu to the tapped options row.
                showPopMenu(view);
            }
        });
        //获取档案列表
        getFileList();

        RecyclerView archivesFileListView = findViewById(R.id.archivesDetailList);
        archivesFileListView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter wraps this same list object, which the loads refill in place on the UI
        // thread, so notifyDataSetChanged is enough to refresh. getFileList was started before this
        // line, but its UI update is posted to the main thread and runs only after onCreate
        // returns, so the adapter is set by then.
        archivesFileListView.setAdapter(new ArchivesFileListAdapter(archivesFileList));
        // Installs SwipeItemLayout's touch listener on the list, so item rows handle their swipe
        // gestures through it.
        archivesFileListView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(this));

        //点击左上角回退按钮->关闭数据库，返回档案列表
        LinearLayout lineBack = findViewById(R.id.lineBack);
        // Closes the database through clearAll, then sets the result before finish, so the calling
        // screen receives the file name.
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //关闭档案数据库连接
                DatabaseUtils.getInstance()
                        .clearAll();
                //返回到主activity
                setReturnParam();
                finish();
            }
        });

        //搜索由条件
        SearchView searchEdit = findViewById(R.id.searchEdit);
        //设置searchView默认以图标显示
        searchEdit.setIconifiedByDefault(true);
        //设置搜索输入框文本大小
        EditText searchAuto = (EditText) searchEdit.findViewById(R.id.search_src_text);
        // setTextSize with a bare float uses scaled pixels, so this is 13sp.
        searchAuto.setTextSize(13);
        //search输入变化监听
        searchEdit.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            //文字改变监听
            @Override
            public boolean onQueryTextChange(String s) {
                // Clearing the query reloads the full list with the spinner. Any other text runs a
                // filtered search on every keystroke.
                if (s.isEmpty()) {
                    getFileList();
                } else {
                    //根据关键词获取档案列表
                    getFileListByCondition(s);
                }
                // Returning true marks each text change as handled by this listener.
                return true;
            }

            //确定提交不做处理
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to SearchView's default handling. The list already
                // follows each text change.
                return false;
            }
        });

        //检查是否有外部存储读写权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both requests use request code 1. The camera permission is checked again when a
            // photo is taken, so a denial here only matters at that point.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        //检查是否有摄像头访问权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    //弹出操作菜单
    private void showPopMenu(View v) {
        // Inflates the archive menu into a popup anchored to the options row.
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_archives_file_list, popupMenu.getMenu());
        //显示菜单图标
        try {
            // Reaches PopupMenu's private mPopup field by reflection to force icons on. If the
            // field is absent or of another type, the exception is caught and the menu still
            // shows, without icons.
            Field field = popupMenu.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            MenuPopupHelper helper = (MenuPopupHelper) field.get(popupMenu);
            helper.setForceShowIcon(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                //弹出菜单点击项目处理
                switch (menuItem.getItemId()) {
                    //编辑文件列表
                    case R.id.action_edit_file: {
                        // Passes the same four extras this screen received. The editor's result
                        // comes back under NEED_REFRESH, which makes onActivityResult reload the
                        // list.
                        Intent intent = new Intent(ArchivesFileListActivity.this, FileEditListActivity.class);
                        intent.putExtra("openKey", currentPass);
                        intent.putExtra("fileName", databaseFileName);
                        intent.putExtra("dataTitle", archivesName);
                        intent.putExtra("dataType", archiveType);
                        startActivityForResult(intent, MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH);
                    }
                    break;
                    //添加文件
                    case R.id.action_add_file: {
                        // The chosen paths come back under REQUESTCODE_FROM_ACTIVITY_FILE, in the
                        // Constant.RESULT_INFO extra that onActivityResult reads.
                        LFilePicker picker = new LFilePicker();
                        picker.withActivity(ArchivesFileListActivity.this)
                                .withRequestCode(MyApplication.REQUESTCODE_FROM_ACTIVITY_FILE)
                                .withTitle("文件选择")
                                .withIconStyle(0)
                                .withBackIcon(0)
                                .withNotFoundBooks("至少选择一个文件")
                                .start();
                    }
                    break;
                    //添加图片
                    case R.id.action_add_image: {
                        //检查是否有外部存储读权限
                        if (ContextCompat.checkSelfPermission(ArchivesFileListActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // The gallery below opens straight after the request, without waiting
                            // for the user's answer.
                            ActivityCompat.requestPermissions(ArchivesFileListActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        }

                        // 188 is the request code that onActivityResult matches to take the
                        // gallery selection.
                        PictureSelector.create(ArchivesFileListActivity.this)
                                .openGallery(PictureMimeType.ofImage())
                                .imageEngine(GlideEngine.createGlideEngine())
                                .forResult(188);
                    }
                    break;
                    //添加拍照
                    case R.id.action_add_photo: {
                        //检查是否有摄像头访问权限
                        if (ContextCompat.checkSelfPermission(ArchivesFileListActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(ArchivesFileListActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
                            // The answer comes later, so the camera starts on a tap after it is
                            // granted.
                            break;
                        }
                        //拍照后不锁屏一次
                        MyApplication.getInstance().setNoLockOnce(true);

                        //拍照文件存放到设定的路径
                        Uri cameraSaveImage = Uri.fromFile(new File(MyApplication.getTempCameraFileName()));
                        //拍照
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraSaveImage);
                        // When no app can handle image capture, nothing starts and no message is
                        // shown.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(intent, MyApplication.REQUESTCODE_FROM_ACTIVITY_CAMERA);
                        }
                    }
                    break;
                    //添加密码
                    case R.id.action_add_pass: {
                        // Started without extras. On return, the NEED_REFRESH code makes
                        // onActivityResult reload the list.
                        Intent intent = new Intent(ArchivesFileListActivity.this, PassEditActivity.class);
                        startActivityForResult(intent, MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH);
                    }
                    break;
                    //添加文本
                    case R.id.action_add_txt: {
                        AlertDialog alertDialog = (new AlertDialog.Builder(ArchivesFileListActivity.this)).create();
                        alertDialog.setIcon(R.drawable.ic_insert_file_black_16dp);
                        alertDialog.setTitle("新建文本文件");

                        LayoutInflater inflater = LayoutInflater.from(ArchivesFileListActivity.this);
                        View editView = inflater.inflate(R.layout.dialog_edit_name, null);
                        alertDialog.setView(editView);

                        //新文本文件名称
                        final EditText archivesNameEdit = editView.findViewById(R.id.archivesName);
                        // The default name is preselected, so the first keystroke replaces it.
                        archivesNameEdit.setText("新文本文件");
                        archivesNameEdit.selectAll();
                        //取消按钮
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // AlertDialog dismisses itself after any button, so an empty
                                // handler just closes the dialog.
                                return;
                            }
                        });

                        //确定按钮
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The trimmed name is passed on unchecked and may be empty. The
                                // list refreshes when TextEditActivity returns under NEED_REFRESH.
                                String textFileName = archivesNameEdit.getText().toString().trim();
                                Intent intent = new Intent(ArchivesFileListActivity.this, TextEditActivity.class);
                                intent.putExtra("archivesFileName", textFileName);
                                startActivityForResult(intent, MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH);
                            }
                        });
                        // Opens the keyboard together with the dialog, so the name can be typed at
                        // once.
                        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        alertDialog.show();
                    }
                    break;
                    //档案内容压缩
                    case R.id.action_compressdb: {
                        AlertDialog alertDialog = (new AlertDialog.Builder(ArchivesFileListActivity.this)).create();
                        alertDialog.setIcon(R.drawable.ic_settings_gray_24dp);
                        alertDialog.setTitle("压缩档案");
                        // Asks for confirmation because the vacuum below can take a long time.
                        alertDialog.setMessage("压缩档案需要较长时间，是否继续？");

                        //取消按钮
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消   ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                return;
                            }
                        });

                        //确定 压缩档案内容
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "继续压缩", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // VACUUM can take long, so it runs on a worker thread under the
                                // spinner, as adding files does.
                                spinKitView.setVisibility(View.VISIBLE);
                                (new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //数据库VACUUM
                                        DatabaseUtils.getInstance()
                                                .vacuumDB();
                                        // The spinner hides and the completion toast shows once
                                        // vacuumDB returns. No result from it is checked.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                spinKitView.setVisibility(View.INVISIBLE);
                                                //显示压缩完成
                                                Toast.makeText(ArchivesFileListActivity.this, "档案压缩完成", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                })).start();
                            }
                        });
                        alertDialog.show();
                    }
                    break;
                }

                // The popup closes after a click whatever this returns.
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * 获取返回值
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK skip every add and reload, and fall through to the
        // temp-file cleanup below.
        if (resultCode == RESULT_OK) {
            //调用文件选择程序
            if (requestCode == MyApplication.REQUESTCODE_FROM_ACTIVITY_FILE) {
                // The picker returns a list of file path strings, which are added as a batch.
                List<String> list = data.getStringArrayListExtra(Constant.RESULT_INFO);
                addFileListToDatabase(list);
            }
            //调用照相程序
            else if (requestCode == MyApplication.REQUESTCODE_FROM_ACTIVITY_CAMERA) {
                // With EXTRA_OUTPUT set, the camera returns its image in the temp file, not in
                // data, so the path is rebuilt from the temp name.
                List<String> list = new ArrayList<>();
                list.add(MyApplication.getTempCameraFileName());
                addFileListToDatabase(list);
            }
            //调用图片选择程序
            else if (requestCode == 188) {
                // The gallery result is read only when data is present.
                if (data != null) {
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    //添加文件队列
                    List<String> list = new ArrayList<>();
                    for (LocalMedia media : selectList) {
                        // Each selected item contributes its getRealPath value as a file path to
                        // add.
                        list.add(media.getRealPath());
                    }
                    addFileListToDatabase(list);
                }
            }
            //调用编辑页面
            else if (requestCode == MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH) {
                //更新文件列表
                getFileList();
            }
        }
        //清除拍照临时文件
        // After an add, addFileListToDatabase clears them once its thread has read the files, since
        // one of them may be among the files being added.
        if (resultCode != RESULT_OK || requestCode == MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH) {
            // Example: a cancelled camera shot returns RESULT_CANCELED, so the temp files are
            // cleared here. A successful pick instead clears them later in addFileListToDatabase.
            MyApplication.clearTempFiles();
        }
    }

    /**
     * 将新添加的文件添加到数据库中
     * 清理照相临时文件
     */
    private void addFileListToDatabase(List<String> fileList) {
        // An empty selection returns before the spinner shows, so the spinner is never left on
        // with nothing to hide it.
        if (fileList.size() == 0) return;
        spinKitView.setVisibility(View.VISIBLE);
        (new Thread(new Runnable() {
            @Override
            public void run() {
                int fileNumber = 0;
                // Files are added one at a time against the database opened by the last getDb
                // call. Example: three paths, two of which return SAVE_FILE_OK, give the message
                // 添加成功了2个文件. Any other return value is just not counted.
                for (String filePathName : fileList) {
                    //向档案中加入文件
                    int result = DatabaseUtils.getInstance().addFileToArchives(filePathName);
                    if (result == DatabaseUtils.SAVE_FILE_OK) fileNumber++;
                }
                //传递变量给主线程会话
                final String info = "添加成功了" + fileNumber + "个文件";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spinKitView.setVisibility(View.INVISIBLE);
                        //显示添加文件成功
                        Toast.makeText(ArchivesFileListActivity.this, info, Toast.LENGTH_SHORT).show();
                        //更新列表内容
                        getFileList();

                        // The temp camera file is deleted after any add, whichever picker supplied
                        // the files, and so are the other temp files.
                        new File(MyApplication.getTempCameraFileName()).delete();
                        // Runs after the add loop has read every path, so no file is deleted while
                        // it is still being added.
                        MyApplication.clearTempFiles();
                    }
                });
            }
        })).start();

    }

    /**
     * app监听返回键
     * 返回前设置本页面的返回值
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 acts only on the first back event, not on key repeats. The result is
        // set before super handles the key, and super's default back handling then finishes the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            setReturnParam();
        }
        return super.onKeyDown(keyCode, event);
    }

    //设置本页面的返回值
    private void setReturnParam() {
        // The result carries only the database file name, with RESULT_OK, on both the key path and
        // the back-arrow path.
        Intent intent = new Intent();
        intent.putExtra("fileName", databaseFileName);
        setResult(RESULT_OK, intent);
    }
}
