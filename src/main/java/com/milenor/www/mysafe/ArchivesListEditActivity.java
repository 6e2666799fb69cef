/*
 * Shows the same archives as a single-column edit list, using the password from the "openKey"
 * extra. searchDatabase scans every app database on a worker thread with the same open-and-name
 * filter as the grid screen. It does not split off recycled archives and adds no marker entries.
 * The list instance is shared with ArchivesEditItemAdapter and refilled on the UI thread. Leaving
 * by the back row or the back key sets RESULT_OK, so ArchivesListActivity rescans when this screen
 * returns.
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

public class ArchivesListEditActivity extends AppCompatActivity {
    /**
     * Same instance as the adapter's. It holds every opened archive with a name, including those
     * with sync state 2.
     */
    private List<ArchivesStruct> archivesList = new ArrayList<>(); //archives list
    private String currentPass = ""; //current open password

    private SpinKitView spinKitView;

    public void searchDatabase()
    {
        // Hidden again by the last runnable the worker posts, whichever branch ran.
        spinKitView.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Found archives go to a list of this thread's own, which replaces the shown
                // list's contents on the UI thread.
                final List<ArchivesStruct> foundList = new ArrayList<>();
                // Databases that do not open with currentPass give null and are skipped.
                for (String fileName : MyApplication.getContext().databaseList()) {
                    if (DatabaseUtils.getInstance().getDb(fileName,currentPass) != null) {
                        ArchivesStruct arch = DatabaseUtils.getInstance().getArchiveStruct();
                        if( !arch.getArchivesName().isEmpty())
                        {
                            String databasePath=MyApplication.getContext().getDatabasePath(fileName).getAbsolutePath();
                            File file = new File(databasePath);
                            if (file.exists()) {
                                arch.setArchivesSize(file.length());
                            }
                            foundList.add(arch);
                        }
                    }
                    // Runs for every file so the singleton carries no database into the next
                    // iteration.
                    DatabaseUtils.getInstance().clearAll();
                }
                // When no archive is found, the else branch shows a toast, clears the stored
                // password and closes this screen.
                if(foundList.size()>0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Refilled in place, because the adapter created in onCreate shares
                            // this instance.
                            archivesList.clear();
                            archivesList.addAll(foundList);
                            RecyclerView archiveList = (RecyclerView) findViewById(R.id.archivesList);
                            archiveList.getAdapter().notifyDataSetChanged();
                        }
                    });
                }else
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ArchivesListEditActivity.this, "没有找到任何保险箱", Toast.LENGTH_SHORT).show();
                            MyApplication.getInstance().setCurrentPass("");
                            finish();
                        }
                    });
                }
                // Posted after the result runnable, so the spinner hides after the refresh, or
                // after finish has been requested.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archives_list_edit);

        Intent intent = getIntent();
        // Null if the caller gave no "openKey". Every getDb call in the scan uses this value.
        currentPass = intent.getStringExtra("openKey");//get pass from open activity

        spinKitView = (SpinKitView) findViewById(R.id.spinWait);
        // The adapter is attached below before the posted results can run, because the UI thread
        // stays busy until onCreate returns.
        searchDatabase();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.archivesList);
        recyclerView.addItemDecoration(new SpaceItemDecoration(10));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives the list instance that searchDatabase refills.
        recyclerView.setAdapter(new ArchivesEditItemAdapter(archivesList,currentPass,false));

        LinearLayout lineBack = (LinearLayout) findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the result before finish so the caller sees RESULT_OK and rescans.
                setReturnParam();
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //capture back button
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            setReturnParam();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setReturnParam(){
        // The intent carries no extras, because the caller checks only the request and result
        // codes for this screen.
        setResult(RESULT_OK, new Intent());
    }
}
