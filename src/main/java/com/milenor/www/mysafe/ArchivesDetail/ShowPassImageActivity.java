/*
 * Shows one stored item's image in a zoomable PhotoView and lets the user clear it. The item id
 * arrives as the "archivesFileID" extra. When that id is -1 or missing, nothing is loaded and the
 * delete button does nothing. Every exit through the layout's back button, the system back key or
 * a confirmed delete sets a RESULT_OK result. Its "needRefresh" extra tells the caller whether the
 * image was removed (1) or not (0).
 */
package com.milenor.www.mysafe.ArchivesDetail;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

public class ShowPassImageActivity extends AppCompatActivity {
    /**
     * -1 means no item was passed; every database access below is guarded by itemID > -1.
     */
    private int itemID = -1;
    /**
     * Becomes 1 only after a confirmed delete; setReturnParam reads it so the caller knows whether
     * to reload.
     */
    private int picDelete = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_pass_image);

        Intent intent = getIntent();
        itemID = intent.getIntExtra("archivesFileID", -1);

        if(itemID>-1){
            String showImageStr = DatabaseUtils.getInstance().getItemImageByID(itemID);
            PhotoView photoView = (PhotoView) findViewById(R.id.imageShow);
            // The image comes back from the database as a string, and MyApplication turns it into
            // what the PhotoView draws.
            MyApplication.showImageByStr(photoView, showImageStr);
        }

        ((LinearLayout)findViewById(R.id.lineDelete)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( itemID > -1 ) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(ShowPassImageActivity.this).create();
                    alertDialog.setIcon(R.drawable.ic_help_outline_black_24dp);
                    alertDialog.setTitle("删除");
                    alertDialog.setMessage("您确定要删除该照片吗？");
                    // The negative button only dismisses the dialog; nothing is changed.
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "不删除   ",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // 按钮事件
                                }
                            });
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "删除",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // 按钮事件
                                    DatabaseUtils.getInstance().editTextImageByID(itemID,"");
                                    picDelete = 1;

                                    // The result must be set before finish() so the caller
                                    // receives needRefresh = 1.
                                    setReturnParam();
                                    finish();
                                }
                            });
                    alertDialog.show();
                }
            }
        });

        ((LinearLayout)findViewById(R.id.lineBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setReturnParam();
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first event of a held key. The super call then
        // does the normal back handling, which closes the activity with the result just set.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setReturnParam();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setReturnParam() {
        Intent intent = new Intent();
        intent.putExtra( "needRefresh", picDelete);
        setResult( RESULT_OK , intent);
    }
}
