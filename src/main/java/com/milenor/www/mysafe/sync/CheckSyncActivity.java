/*
 * Checks whether the PC named in the launching intent can be reached for vault sync and, if so,
 * lets the user start it. The intent carries an encrypted PC IP under "pcIP", decrypted with
 * AESECBHelper, and a token under "pcToken". A background thread runs SyncUtils.checkPcIP; if
 * MyApplication then holds a non-empty PC IP, the button is restyled, relabelled and enabled.
 * Pressing it creates a new sync object with the token, shows a notice, and closes the screen once
 * the notice is dismissed.
 */
package com.milenor.www.mysafe.sync;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.AESECBHelper;
import com.milenor.www.mysafe.commonUtils.MyApplication;

public class CheckSyncActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_sync);
        LinearLayout lineBack = findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Keeps the display on while this window is showing, so the screen does not turn off
        // during the check.
        Window window = this.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        final String pcip = AESECBHelper.decrypt(intent.getStringExtra("pcIP"));
        final String pcTokenStr = intent.getStringExtra("pcToken");
        final Button btnOpenPC = findViewById(R.id.btnOpenPC);
        // Any earlier sync object is closed before checking, so a press of the button starts with
        // a fresh one.
        MyApplication.getInstance().closeSyncObject();
        btnOpenPC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.getInstance().createNewSyncObject(pcTokenStr);
                final AlertDialog alert = new AlertDialog.Builder(CheckSyncActivity.this).create();
                alert.setIcon(R.drawable.ic_lock_gray_24dp);//icon
                alert.setTitle("系统提示");//标题
                alert.setMessage("已经建立了与电脑端的连接，\n在同步完成前请不要退出该保险箱");//内容
                alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                    }
                });
                // Finishing here, rather than in the OK handler, closes the screen however the
                // dialog is dismissed.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                alert.show();
            }
        });
        // The check runs on a worker thread, and the UI changes are posted back with
        // runOnUiThread; if no PC IP is set afterwards, the screen is left unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SyncUtils synUtils = new SyncUtils();
                synUtils.checkPcIP(pcip, pcTokenStr);
                //如果查询结果为可以打开，则打开电脑端启动按钮
                if (!MyApplication.getInstance().getPcIP().isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final TextView txtCheckIP = findViewById(R.id.txtCheckIP);
                            txtCheckIP.setText("可以打开电脑端进行同步");
                            btnOpenPC.setBackgroundResource(R.drawable.selectbuttonfillshape_blue);
                            btnOpenPC.setText("打开电脑端");
                            btnOpenPC.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }
}
