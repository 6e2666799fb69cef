/*
 * Lets the user compare the archives on this phone with those of the other phone and start a sync
 * between them. On creation it wires the back and options buttons and attaches a list adapter that
 * reads its rows from the ArchivesCompareList singleton. searchDatabase then fills that
 * singleton's local list on a worker thread and asks it to compare both sides. The options button
 * runs doSync, which turns the per-row operations into a sync list, asks for confirmation,
 * registers a SyncServerTransfer delegate and raises the start flag. Progress and completion reach
 * the screen through that delegate.
 */
package com.milenor.www.mysafe.sync;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.ArchivesStruct;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;
import com.milenor.www.mysafe.commonUtils.SpaceItemDecoration;
import com.milenor.www.mysafe.other.SpinKitAnimate.SpinKitView;

import java.io.File;

public class SyncFromOtherActivity extends AppCompatActivity {

	/**
	 * Set once the user confirms a sync, so a second tap on the options button cannot start
	 * another run; it is not cleared again here, and the activity finishes when the sync
	 * completes.
	 */
	private boolean isStart=false;
	private SpinKitView spinKitView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sync_from_other);
		isStart=false;
		spinKitView=findViewById(R.id.spinWait);

		LinearLayout backButton = findViewById(R.id.lineBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LinearLayout optionsButton = findViewById(R.id.lineOptions);
		optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSync();
			}
		});

		RecyclerView rv = findViewById(R.id.syncItems);
		rv.addItemDecoration(new SpaceItemDecoration(1));
		rv.setLayoutManager(new LinearLayoutManager(this));
		// The adapter is given no data; it reads rows straight from ArchivesCompareList, so it
		// shows only its title row until searchDatabase has compared both sides and notified it.
		SyncFromOtherAdapter adapter=new SyncFromOtherAdapter();
		rv.setAdapter(adapter);

		searchDatabase();

	}

	private void doSync()
	{
		// Taps are ignored once a sync has been confirmed.
		if(isStart) return;
		// The sync list is rebuilt from scratch with the start flag down, so entries left by an
		// earlier cancelled dialog do not carry over.
		ArchivesCompareList.getInstance().getSyncArchivesMap().clear();
		ArchivesCompareList.getInstance().setStartSyncArchives(false);

		String phoneNames="";
		String otherPhoneNames="";
		int phoneCount=0;
		int otherPhoneCount=0;
		// Each compared row adds at most one sync entry; rows whose operation is neither
		// direction, such as no-sync, add nothing.
		for(int i=0;i<ArchivesCompareList.getInstance().getCompareArchivesMap().size();i++) {
			ArchiveCompareStruct struct=ArchivesCompareList.getInstance().getCompareArchivesMap().get(i);
			int otherID=ArchivesCompareList.getInstance().findArchiveByFileName(struct.getFileName(),true);
			int phoneID=ArchivesCompareList.getInstance().findArchiveByFileName(struct.getFileName(),false);
			// 2: the other phone gets updated
			if(struct.getSyncOperation()== ArchivesCompareList.OPER_THIS_TO_OTHER)
			{
				otherPhoneCount++;
				ArchiveCompareStruct syncStruct=new ArchiveCompareStruct();
				// Prefer the copy the other phone already has; otherwise the file is new there, so
				// its name and file come from this phone and the name gets a prefix marking it as
				// an addition.
				if(otherID>=0) {
					otherPhoneNames += "      " + ArchivesCompareList.getInstance().getOtherArchivesLists().get(otherID).getArchivesName() + "\n";
					syncStruct.setFileName(ArchivesCompareList.getInstance().getOtherArchivesLists().get(otherID).getArchivesFile());
				}
				else
					if(phoneID>=0)
					{
						otherPhoneNames += "      新增：" + ArchivesCompareList.getInstance().getThisPhoneArchivesLists().get(phoneID).getArchivesName() + "\n";
						syncStruct.setFileName(ArchivesCompareList.getInstance().getThisPhoneArchivesLists().get(phoneID).getArchivesFile());
					}
				syncStruct.setSyncOperation(ArchivesCompareList.OPER_THIS_TO_OTHER);
				ArchivesCompareList.getInstance().getSyncArchivesMap().add(syncStruct);
			}
			else
				// 1: this phone gets updated
				if(struct.getSyncOperation()==ArchivesCompareList.OPER_OTHER_TO_THIS)
				{
					phoneCount++;
					ArchiveCompareStruct syncStruct=new ArchiveCompareStruct();
					// Mirror of the branch above: prefer this phone's existing copy, otherwise
					// take the name and file from the other phone and mark it as new here.
					if(phoneID>=0) {
						phoneNames += "      " + ArchivesCompareList.getInstance().getThisPhoneArchivesLists().get(phoneID).getArchivesName() + "\n";
						syncStruct.setFileName(ArchivesCompareList.getInstance().getThisPhoneArchivesLists().get(phoneID).getArchivesFile());
					}
					else
						if(otherID>=0)
						{
							phoneNames += "      新增：" + ArchivesCompareList.getInstance().getOtherArchivesLists().get(otherID).getArchivesName() + "\n";
							syncStruct.setFileName(ArchivesCompareList.getInstance().getOtherArchivesLists().get(otherID).getArchivesFile());
						}
					syncStruct.setSyncOperation(ArchivesCompareList.OPER_OTHER_TO_THIS);
					ArchivesCompareList.getInstance().getSyncArchivesMap().add(syncStruct);
				}
		}
		int count=phoneCount+otherPhoneCount;
		// Nothing is selected to sync, so an information dialog is shown and the method stops with
		// the sync list empty and the flag down.
		if(count==0)
		{
			final AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setIcon(R.drawable.ic_settings_gray_24dp);
			alert.setTitle("系统提示");
			alert.setMessage("没有文件夹需要同步更新！");
			alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alert.dismiss();
						}
					});
			alert.show();
			return;
		}
		// The message gives the total, then one section per side that has entries; for example 2
		// entries for the other phone and 1 here give a count of 3 and both sections.
		String info=count+"个文件夹需要同步，列表如下：\n";
		if(otherPhoneCount>0) info+="    其它手机被更新：\n"+otherPhoneNames;
		if(phoneCount>0) info+="    本机被更新：\n"+phoneNames;
		info+="\n是否开始同步？";
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setIcon(R.drawable.ic_help_outline_black_24dp);
		dialog.setTitle("同步");
		dialog.setMessage(info);
		// Cancel only closes the dialog; the entries built above stay in the sync list, but the
		// start flag stays false.
		dialog.setButton( AlertDialog.BUTTON_NEGATIVE,"取消   ",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{

					}
				});
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						final ProgressBar progressBar=findViewById(R.id.progressBar);
						// From here doSync refuses to run again for the life of this activity.
						isStart =true;
						// The delegate's methods may be called off the UI thread, so each touches
						// views only inside runOnUiThread.
						SyncServerTransfer.SyncFinishedDelegate syncFinishedBack=new SyncServerTransfer.SyncFinishedDelegate() {
							@Override
							public void syncFinished() {
								// The flag is dropped, the delegate unregistered and the transfer
								// closed before the UI work, so the singletons are idle by the
								// time the activity finishes.
								ArchivesCompareList.getInstance().setStartSyncArchives(false);
								SyncServerTransfer.getInstance().setSyncFinishedBack(null);
								SyncServerTransfer.getInstance().close();
								SyncFromOtherActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressBar.setProgress(0);
										Toast.makeText(SyncFromOtherActivity.this,"同步已完成！请重新打开保险箱。", Toast.LENGTH_SHORT).show();
										SyncFromOtherActivity.this.finish();
									}
								});
							}

							@Override
							public void syncProgress(float progress) {
								SyncFromOtherActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// progress is a fraction; for example 0.456 × 100 = 45.6
										// rounds to 46.
										progressBar.setProgress(Math.round(progress*100));
									}
								});
							}
						};
						// The delegate is registered and the bar reset before the start flag is
						// raised last, so the sync list and the callback are already in place when
						// the flag goes true.
						SyncServerTransfer.getInstance().setSyncFinishedBack(syncFinishedBack);
						progressBar.setProgress(0);
						ArchivesCompareList.getInstance().setStartSyncArchives(true);
					}
				});
		dialog.show();

	}

	private void searchDatabase()
	{
		// The spinner stays visible until the UI-thread step at the end of the worker hides it.
		spinKitView.setVisibility(View.VISIBLE);
		// Every database in the app is opened in turn, so the work runs on its own thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String[] databases = MyApplication.getContext().databaseList();
				for (String dbName : databases) {
					String password = ArchivesCompareList.getInstance().getNowPassword();
					// A database that does not open with the current password is skipped; clearAll
					// runs on this path and the normal one before the next name is tried.
					if (DatabaseUtils.getInstance().getDb(dbName, password) == null) {
						DatabaseUtils.getInstance().clearAll();
						continue;
					}
					ArchivesStruct archives = DatabaseUtils.getInstance().getArchiveStruct();
					// Only databases whose archive record has a non-empty name are added; the size
					// is set to the file's length in bytes and is left as read when the file is
					// missing.
					if (!archives.getArchivesName().isEmpty()) {
						    String dbFilePath = MyApplication.getContext().getDatabasePath(dbName).getAbsolutePath();
						    File dbFile = new File(dbFilePath);
						    if (dbFile.exists()) {
							    archives.setArchivesSize(dbFile.length());
							}
							ArchivesCompareList.getInstance().addLocalArchive(archives);
					}
					DatabaseUtils.getInstance().clearAll();
				}
				// The compare and refresh run on the UI thread after every database has been read,
				// since the adapter reads the compare result directly.
				SyncFromOtherActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ArchivesCompareList.getInstance().comparePhoneAndOther();
						RecyclerView rv = findViewById(R.id.syncItems);
						rv.getAdapter().notifyDataSetChanged();
						spinKitView.setVisibility(View.INVISIBLE);
					}
				});
			}
		});
		thread.start();
	}

}
