/*
 * Shows one archive's files for editing. onCreate reads the database file name, key and title from
 * the launching intent, binds FileEditListAdapter to the list field, and starts a background load.
 * The loader thread fetches entries through DatabaseUtils into a fresh list. It then posts to the
 * UI thread either to copy them into the adapter's list and refresh, or to show a toast when none
 * are found, and finally hides the spinner. Both back paths set RESULT_OK; only the on-screen back
 * control also calls DatabaseUtils.clearAll.
 */
package com.milenor.www.mysafe.ArchivesDetail;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.other.SpinKitAnimate.SpinKitView;

import java.util.ArrayList;
import java.util.List;

public class FileEditListActivity extends AppCompatActivity {
    /**
     * This same instance is given to the adapter and filled on the UI thread from the loader
     * thread's list, so it must be filled in place and never reassigned.
     */
    private List<ArchivesFileStruct> archivesFileList = new ArrayList<>();
    private String currentPass = "";
    private String databaseFileName = "";
    private String archivesName = "";
    private int archiveType = ArchivesFileListActivity.ARCH_TYPE_OTHER;
    private SpinKitView spinKitView;

    // 档案详情列表加载
    private void getFileList() {
        // 显示加载动画
        spinKitView.setVisibility(View.VISIBLE);
        // Database work runs off the UI thread, and every view change is posted back with
        // runOnUiThread. onCreate calls this before setAdapter, but the posted runnables only run
        // after onCreate returns, so getAdapter is set by then.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取每个档案详情
                DatabaseUtils.getInstance().getDb(databaseFileName, currentPass);
                // A fresh list is filled off-thread, so the adapter's list is only changed on the
                // UI thread.
                final List<ArchivesFileStruct> newFileList = new ArrayList<>();
                DatabaseUtils.getInstance().getArchivesFileList(newFileList);
                // 刷新listview
                if (newFileList.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            archivesFileList.clear();
                            archivesFileList.addAll(newFileList);
                            RecyclerView recyclerListView = findViewById(R.id.archivesDetailList);
                            recyclerListView.getAdapter().notifyDataSetChanged();
                        }
                    });
                } else {
                    // With no entries, the existing list is left untouched and only a toast is
                    // shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FileEditListActivity.this, "没有找到任何文件", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // This is posted on both branches, after the refresh or the toast, so the spinner
                // is always hidden once loading ends.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 隐藏加载动画
                        spinKitView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_edit_list);
        // 获取intent传过来的数据
        Intent oldintent = getIntent();
        // A missing extra makes these null rather than the "" defaults; only dataType has a
        // fallback, ARCH_TYPE_OTHER.
        currentPass = oldintent.getStringExtra("openKey");
        databaseFileName = oldintent.getStringExtra("fileName");
        archivesName = oldintent.getStringExtra("dataTitle");
        archiveType = oldintent.getIntExtra("dataType", ArchivesFileListActivity.ARCH_TYPE_OTHER);
        // 设置顶部标题
        TextView textTile = (TextView) findViewById(R.id.textTitle);
        textTile.setText("编辑" + archivesName);
        // 等待动画
        spinKitView = (SpinKitView) findViewById(R.id.spinWait);
        // 获取文件列表
        getFileList();
        // 设置列表的加载适配器
        RecyclerView recyclerView = findViewById(R.id.archivesDetailList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new FileEditListAdapter(archivesFileList));
        // 返回按钮
        LinearLayout lineBack = (LinearLayout) findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 返回前清理数据库工具中的数据
                DatabaseUtils.getInstance().clearAll();
                setReturnParam();
                finish();
            }
        });
        // 动态声明需要的权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The permission is requested only when not already granted; loading has already
            // started regardless of the answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    // 绑定系统返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first event of a held key; super still receives
        // every key, including this one.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setReturnParam();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setReturnParam() {
        // The empty Intent carries no extras; the caller receives only RESULT_OK.
        setResult(RESULT_OK, new Intent());
    }
}
