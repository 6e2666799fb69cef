/*
 * Lists the user's archives in a two-column grid, opened with the password passed in by the
 * launching screen. searchDatabase scans every app database on a worker thread. It keeps each one
 * that opens with that password and has a non-empty name, sorts them into the live list or the
 * recycle list by sync state, and publishes both to the application object. The adapter shares the
 * two list instances with this activity, so a scan refills them in place and notifies it. The
 * options popup leads to scanning, editing or saving the password, and non-VIP users get a dialog
 * pointing to the options screen instead. onDestroy closes the sync object and clears the shared
 * archive list.
 */
package com.milenor.www.mysafe;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.activity.CaptureActivity;
import com.milenor.www.mysafe.commonUtils.ArchivesStruct;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.GuideView;
import com.milenor.www.mysafe.commonUtils.MyApplication;
import com.milenor.www.mysafe.commonUtils.SpaceItemDecoration;
import com.milenor.www.mysafe.commonUtils.SwipeItemLayout;
import com.milenor.www.mysafe.options.OptionsActivity;
import com.milenor.www.mysafe.options.SavePasswordActivity;
import com.milenor.www.mysafe.other.SpinKitAnimate.SpinKitView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ArchivesListActivity extends AppCompatActivity {
    /**
     * Same instance as the adapter's. After a scan that finds archives, it holds the real archives
     * followed by the add-new and recycle marker entries.
     */
    private List<ArchivesStruct> archivesList = new ArrayList<>(); //archives list
    /**
     * Holds archives whose sync state equals 2. It is passed to the adapter together with the main
     * list.
     */
    private List<ArchivesStruct> recycleArchivesList = new ArrayList<>(); //archives list for recycled archives
    /**
     * Overwritten in onCreate by the "openKey" extra, which is null when the launching intent
     * lacks it.
     */
    private String currentPass = ""; //current open password
    /**
     * Only forwarded to SavePasswordActivity. It stays 0 when the extra is missing.
     */
    private int passwdType = 0; //password type passed on from the open activity

    private SpinKitView spinKitView;

    /**
     * Rebuilds both lists on a background thread, into new lists that replace the shown lists'
     * contents on the UI thread. The swap, notify, guide, toast and spinner steps go through
     * runOnUiThread.
     */
    public void searchDatabase()
    {
        // Shown on the calling UI thread. The last runnable posted by the worker hides it, whether
        // or not anything was found.
        spinKitView.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ArchivesStruct> foundList = new ArrayList<>();
                final List<ArchivesStruct> foundRecycleList = new ArrayList<>();
                // databaseList names every private database of the app. Files that do not open
                // with currentPass give null and are skipped.
                for (String fileName : MyApplication.getContext().databaseList()) {
                    if (DatabaseUtils.getInstance().getDb(fileName,currentPass) != null) {
                        // Reads from the database the singleton opened in the line above, so the
                        // getDb, getArchiveStruct and clearAll calls must stay in this order.
                        ArchivesStruct arch = DatabaseUtils.getInstance().getArchiveStruct();
                        // Archives with an empty name are left out of both lists.
                        if( !arch.getArchivesName().isEmpty())
                        {
                            // Size in bytes of the file on disk. If the path does not exist, the
                            // size keeps whatever getArchiveStruct set.
                            String dbFilePath=MyApplication.getContext().getDatabasePath(fileName).getAbsolutePath();
                            File file = new File(dbFilePath);
                            if (file.exists()) {
                                arch.setArchivesSize(file.length());
                            }
                            // A sync state of 2 marks a recycled archive. Any other value keeps it
                            // in the main grid.
                            if(arch.getNeedSyn() != 2) {
                                foundList.add(arch);
                            }else{
                                foundRecycleList.add(arch);
                            }

                        }
                    }
                    // Runs for every file, whether it opened or not, so no state from one database
                    // carries over to the next.
                    DatabaseUtils.getInstance().clearAll();
                }
                // Both setters receive these instances before the two marker items are appended to
                // foundList.
                MyApplication.getInstance().setArchivesList(foundList);
                MyApplication.getInstance().setRecycleArchivesList(foundRecycleList);
                // With no archive found, the else branch shows a toast, clears the stored password
                // and closes this screen.
                if(foundList.size()>0) {
                    MyApplication.getInstance().setSafeArchiveOpened(true);
                    //append the add-new item and the recycle item to the end of the list
                    ArchivesStruct newItem = new ArchivesStruct();
                    newItem.setArchivesFile("");
                    newItem.setAddNew(true);
                    newItem.setRecycle(false);
                    foundList.add(newItem);
                    ArchivesStruct recycleItem = new ArchivesStruct();
                    recycleItem.setArchivesFile("");
                    recycleItem.setAddNew(false);
                    recycleItem.setRecycle(true);
                    foundList.add(recycleItem);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Refilled in place rather than replaced, because the adapter built in
                            // onCreate holds the shown list instances.
                            archivesList.clear();
                            archivesList.addAll(foundList);
                            recycleArchivesList.clear();
                            recycleArchivesList.addAll(foundRecycleList);
                            RecyclerView archiveList = (RecyclerView) findViewById(R.id.archivesList);
                            // Looked up by id each time rather than kept in a field. The adapter
                            // was attached in onCreate before this runnable can run.
                            archiveList.getAdapter().notifyDataSetChanged();

                            // Shows the guide once per app version. Slot 2 holds the last version
                            // whose guide was finished, and it is only written in the second
                            // hint's click callback.
                            if(!MyApplication.getNowVersionName().equals(MyApplication.getAppLastVersionName(2))) {

                                //Scan to PC
                                ImageView imageScan= findViewById(R.id.imageScan);
                                TextView textScan=new TextView(ArchivesListActivity.this);
                                textScan.setText("扫一扫打开电脑端进行备份和操作，\n还可以将您的保险箱密码保存到服务器\n（VIP用户）");
                                textScan.setTextColor(Color.WHITE);
                                textScan.setTextSize(15);
                                textScan.setGravity(Gravity.LEFT);
                                //Swipe to operate
                                TextView textSwipe=new TextView(ArchivesListActivity.this);
                                textSwipe.setText("左划可以删除、重命名文件夹");
                                textSwipe.setTextColor(Color.WHITE);
                                textSwipe.setTextSize(15);
                                textSwipe.setGravity(Gravity.LEFT);

                                final GuideView.Builder builder = new GuideView.Builder(ArchivesListActivity.this);
                                // First hint, on the scan icon. Clicking it moves on to the next
                                // hint.
                                builder.addHintView(imageScan,   textScan, GuideView.Direction.BOTTOM, GuideView.MyShape.RECTANGULAR, -15, 5, new GuideView.OnClickCallback() {
                                    @Override
                                    public void onGuideViewClicked() {
                                        builder.showNext();
                                    }
                                }).addHintView(archiveList, textSwipe, GuideView.Direction.BOTTOM, GuideView.MyShape.RECTANGULAR, 15, -50, 10,10,(archiveList.getWidth() /2) -20,MyApplication.dp2px(110), new GuideView.OnClickCallback() {
                                    @Override
                                    public void onGuideViewClicked() {
                                        builder.showNext();
                                        // Recording the current version makes the check above
                                        // false on later scans until the version changes.
                                        MyApplication.setAppLastVersionName(MyApplication.getNowVersionName(),2);
                                    }
                                });
                                builder.show();
                            }
                        }
                    });
                }else
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ArchivesListActivity.this, "没有找到任何保险箱", Toast.LENGTH_SHORT).show();
                            MyApplication.getInstance().setCurrentPass("");
                            finish();
                        }
                    });
                }
                // Posted after the success or failure runnable, so the spinner hides after the
                // list refresh, or after finish has been requested.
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
        setContentView(R.layout.activity_archives_list);

        Intent intent = getIntent();
        // Kept for every database open in this activity and passed on to the adapter and child
        // screens.
        currentPass = intent.getStringExtra("openKey");//get pass from open activity
        passwdType = intent.getIntExtra("passwdType",0);//get passwd type from open activity

        spinKitView = (SpinKitView) findViewById(R.id.spinWait);

        LinearLayout lineOptions=(LinearLayout)findViewById(R.id.lineOptions);
        lineOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopMenu(view);
            }
        });

        // Starting the scan before the recycler is set up still works: the worker posts its
        // results to the UI thread, which is busy until onCreate returns, so the adapter exists by
        // then.
        searchDatabase();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.archivesList);
        recyclerView.addItemDecoration(new SpaceItemDecoration(10));
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives the same list instances that searchDatabase refills.
        recyclerView.setAdapter(new ArchivesItemAdapter(archivesList,recycleArchivesList,currentPass));
        // Routes touches through SwipeItemLayout's listener so the grid items can be swiped.
        recyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(this));
        //add a back button to exit activity
        LinearLayout lineBack = (LinearLayout)findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void scanToPC()
    {
        // Only VIP users reach the camera scan. Others get the dialog in the else branch.
        if(MyApplication.checkIsVIP()) {
            //check permission to access camera
            boolean permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (!permission) {
                // requestPermissions returns at once, so CaptureActivity is started without
                // waiting for the user's answer.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,}, 1);
            }

            Intent intent = new Intent(this, CaptureActivity.class);
            startActivity(intent);
        }else
        {
            AlertDialog p = new AlertDialog.Builder(this).create();
            p.setIcon(R.drawable.ic_lock_gray_24dp);
            p.setTitle("提示");
            p.setMessage("您还不是VIP会员，请在设置中购买VIP会员。");
            // Confirming opens the options screen and closes this list.
            p.setButton(DialogInterface.BUTTON_POSITIVE, "确定",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent();
                    intent.setClass(ArchivesListActivity.this, OptionsActivity.class);
                    startActivity(intent);
                    ArchivesListActivity.this.finish();
                }
            });
           p.show();
        }
    }

    private void showPopMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_archives_list, popupMenu.getMenu());
        try {
            // Reads PopupMenu's private mPopup field to force menu icons to show. Any failure is
            // printed, and the menu then shows with its default icon handling.
            Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            MenuPopupHelper popupHelper = (MenuPopupHelper) mPopup.get(popupMenu);
            popupHelper.setForceShowIcon(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_scan:
                        // The same camera check runs again inside scanToPC for VIP users. Non-VIP
                        // users are asked here and then see the dialog.
                        boolean permission = ContextCompat.checkSelfPermission(ArchivesListActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                        if (!permission) {
                            ActivityCompat.requestPermissions(ArchivesListActivity.this, new String[]{Manifest.permission.CAMERA,}, 1);
                        }
                        ArchivesListActivity.this.scanToPC();
                        break;
                    case R.id.action_edit:
                        // Opens the edit screen for a result, which leads to a rescan in
                        // onActivityResult.
                        ArchivesListActivity.this.showEditArchives();
                        break;
                    case R.id.action_savepass:
                        ArchivesListActivity.this.savePassword();
                        break;
                    default:
                        break;
                }
                 return false;
            }
        });
        popupMenu.show();
    }

    private void showEditArchives()
    {
        Intent intent = new Intent(this, ArchivesListEditActivity.class);
        intent.putExtra("openKey",this.currentPass);
        // The edit screen sets RESULT_OK when the user leaves it, so every return with this
        // request code triggers searchDatabase.
        startActivityForResult(intent,MyApplication.REQUESTCODE_FROM_ACTIVITY_FILE);
    }

    private void savePassword()
    {
        if(MyApplication.checkIsVIP()) {
            Intent intent = new Intent(this, SavePasswordActivity.class);
            intent.putExtra("openKey", this.currentPass);
            // The password type goes along with the key, so the save screen gets both values
            // received in onCreate.
            intent.putExtra("passwdType", this.passwdType);
            startActivity(intent);
        }else
        {
            AlertDialog p = new AlertDialog.Builder(this).create();
            p.setIcon(R.drawable.ic_lock_gray_24dp);
            p.setTitle("提示");
            p.setMessage("您还不是VIP会员，请在设置中购买VIP会员。");
            p.setButton(DialogInterface.BUTTON_POSITIVE, "确定",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent();
                    intent.setClass(ArchivesListActivity.this,OptionsActivity.class);
                    startActivity(intent);
                    ArchivesListActivity.this.finish();
                }
            });
            p.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            // A refresh request updates one archive in place instead of rescanning every database.
            if(requestCode == MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH) {
                // Names the database file whose entry should be refreshed.
                String newFileName = data.getStringExtra("fileName");
                // Marker entries have empty file names, so only an empty fileName could match
                // them.
                for (ArchivesStruct arch : archivesList) {
                    if (arch.getArchivesFile().equals(newFileName)) {
                        String dbFilePath=MyApplication.getContext().getDatabasePath(newFileName).getAbsolutePath();
                        File file = new File(dbFilePath);
                        if (file.exists()) {
                            // Size is refreshed even when the database fails to open with
                            // currentPass.
                            arch.setArchivesSize(file.length());
                        }
                        // The item count and last-change time change only when the database opens
                        // with currentPass. Otherwise they keep their old values.
                        if (DatabaseUtils.getInstance().getDb(newFileName,currentPass) != null) {
                            arch.setArchiveCount(DatabaseUtils.getInstance().getArchiveItemsCount());
                            arch.setArchivesDate(DatabaseUtils.getInstance().getArchiveLasttime());
                        }
                        // Runs whether or not the open succeeded, releasing the singleton's
                        // database before the next caller.
                        DatabaseUtils.getInstance().clearAll();
                        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.archivesList);
                        // Refreshes the whole grid, then stops at the first matching file name.
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                        break;
                    }
                }
                // At this point archivesList also contains the two marker entries added by the
                // last scan.
                MyApplication.getInstance().setArchivesList(archivesList);
            }else if(requestCode == MyApplication.REQUESTCODE_FROM_ACTIVITY_FILE)
            {
                //need search database again, after rename/create/delete files
                searchDatabase();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the sync object held by the application object when this screen goes away.
        MyApplication.getInstance().closeSyncObject();

        // Clears the application's archive list after the sync object is closed.
        MyApplication.getInstance().clearArchivesList();
    }
}
