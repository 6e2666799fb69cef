/*
 * Lists the archives found in the recycle bin. A background thread opens every app database with
 * the pass from the "openKey" extra, keeps those whose needSyn value is 2, and hands them to a
 * RecyclerView through ArchivesEditItemAdapter. A spinner shows during the search, and the screen
 * closes with a toast when nothing is found. Leaving by the back link or back key sets RESULT_OK
 * with an empty intent for the caller.
 */
package com.milenor.www.mysafe;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milenor.www.mysafe.commonUtils.ArchivesStruct;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;
import com.milenor.www.mysafe.commonUtils.SpaceItemDecoration;
import com.milenor.www.mysafe.other.SpinKitAnimate.SpinKitView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrashActivity extends AppCompatActivity {
    private List<ArchivesStruct> recycleArchivesList = new ArrayList<>();
    private SpinKitView spinKitView;

    /**
     * Replaced in onCreate by the "openKey" extra, which is null if the extra is absent.
     */
    private String currentPass = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trash);

        currentPass = getIntent().getStringExtra("openKey");

        spinKitView = (SpinKitView) findViewById(R.id.spinWait);

        // The search runs on a background thread and fills this list on the UI thread. The adapter
        // below holds this same list instance, so the later notifyDataSetChanged shows the items.
        searchDatabase();

        RecyclerView recycleRecyclerView = (RecyclerView)findViewById(R.id.archivesRecycleList);
        recycleRecyclerView.addItemDecoration(new SpaceItemDecoration(10));
        LinearLayoutManager recycleLayoutManager = new LinearLayoutManager(this);//用于控制RecycleView的显示方式，比如水平显示，垂直显示等
        recycleRecyclerView.setLayoutManager(recycleLayoutManager);
        ArchivesEditItemAdapter recycleAdapter = new ArchivesEditItemAdapter(recycleArchivesList, currentPass, true);
        recycleRecyclerView.setAdapter(recycleAdapter);

        LinearLayout lineBack = (LinearLayout)findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setReturnParam();
                finish();
            }
        });
    }

    public void searchDatabase() {
        spinKitView.setVisibility(View.VISIBLE);

        //开启一个新线程，在新线程里执行耗时的方法
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Found archives go to a list of this thread's own, put into the shown list on
                // the UI thread.
                final List<ArchivesStruct> foundList = new ArrayList<>();
                String databaseList[] = MyApplication.getContext().databaseList();
                for(String dbName : databaseList) {

                    // A non-null result means the database opened with the current pass; the
                    // archive struct is then read from DatabaseUtils, which holds the opened
                    // database until clearAll.
                    if (DatabaseUtils.getInstance().getDb(dbName, currentPass) != null) {
                        ArchivesStruct archivesStruct = DatabaseUtils.getInstance().getArchiveStruct();
                        if (!archivesStruct.getArchivesName().isEmpty()) {
                            // Only archives with a non-empty name and needSyn equal to 2 are
                            // shown; all others are skipped.
                            if(archivesStruct.getNeedSyn() == 2) {
                                //显示原始文件大小
                                String path = MyApplication.getContext().getDatabasePath(dbName).getAbsolutePath();
                                File file = new File(path);
                                if (file.exists()) {
                                    // The shown size is the database file's length on disk,
                                    // replacing the struct's size; if the file is missing, the
                                    // struct's own size stays.
                                    archivesStruct.setArchivesSize(file.length());
                                }

                                foundList.add(archivesStruct);
                            }
                        }
                    }

                    //释放
                    DatabaseUtils.getInstance().clearAll();
                }

                // An empty result toasts and finishes instead of showing an empty list.
                if(foundList.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //先清空原来的内容
                            recycleArchivesList.clear();
                            recycleArchivesList.addAll(foundList);
                            RecyclerView recyclerView = (RecyclerView)findViewById(R.id.archivesRecycleList);
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TrashActivity.this, "在回收站里没有找到任何保险箱", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }

                // Posted after the list or toast runnable, so in both cases the spinner is hidden
                // once that one has run.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        spinKitView.setVisibility(View.INVISIBLE);
                    }
                });

            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setReturnParam();
        }

        return super.onKeyDown(keyCode, event);
    }

    private void setReturnParam() {
        // The result intent carries no data, so the caller receives only RESULT_OK.
        setResult(RESULT_OK, new Intent());
    }
}
