/*
 * Lets the user choose which of two launcher icons the app shows. Each of the two rows calls
 * switchIcon with a code (1 or 2), then shows a confirmation dialog whose OK button closes this
 * screen. switchIcon sets the enabled state of two launcher component names in the package
 * manager. For code 1 or 2 it enables one and disables the other, which changes the icon and label
 * the launcher shows.
 */
package com.milenor.www.mysafe.options;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.milenor.www.mysafe.R;

public class ChangeAppIconActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_app_icon);

        // 改成计算器logo
        LinearLayout lineChangeToCalc = (LinearLayout)findViewById(R.id.line_Calc);
        lineChangeToCalc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 具体切换代码
                switchIcon(1);

                // The dialog is created first and then configured. Its OK button finishes the
                // whole activity, not just the dialog.
                final AlertDialog alertDialog = new AlertDialog.Builder(ChangeAppIconActivity.this).create();
                alertDialog.setIcon(R.drawable.calculator);
                alertDialog.setTitle("系统提示");
                alertDialog.setMessage("设置成功，退出软件后稍等即可改变。\n如果没有改变，请重启手机。");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alertDialog.show();

            }
        });

        // 改成mysafe logo
        LinearLayout lineChangeToMysafe = (LinearLayout)findViewById(R.id.line_ChangeMysafe);
        lineChangeToMysafe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 具体切换代码
                switchIcon(2);

                final AlertDialog alertDialog = new AlertDialog.Builder(ChangeAppIconActivity.this).create();
                alertDialog.setIcon(R.drawable.mysafe);
                alertDialog.setTitle("系统提示");
                alertDialog.setMessage("设置成功，退出软件后稍等即可改变。\n如果没有改变，请重启手机。");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alertDialog.show();

            }
        });

        // 返回键
        LinearLayout lineBack = (LinearLayout)findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
    }

    // 1：计算器图标，2：主图标
    private void switchIcon(int iconIndex) {

        // Any exception from the package manager is caught and dropped, so the caller gets no
        // signal of failure.
        try{

            PackageManager packageManager = this.getPackageManager();

            // Both codes 1 and 2 pass this check; code 3 leaves both components unchanged.
            if(iconIndex != 3) {

                // 原来的主要logo
                ComponentName componentNameMain = new ComponentName(this.getBaseContext(), "com.milenor.www.mysafe.icon_tag_main");
                // For example, code 2 gives ENABLED for the main icon and code 1 gives DISABLED.
                int enableFlagMain = iconIndex == 2 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

                // 状态不同时才切换
                if (packageManager.getComponentEnabledSetting(componentNameMain) != enableFlagMain) {
                    // DONT_KILL_APP keeps the app's process running, so the dialog can still show
                    // after the change.
                    packageManager.setComponentEnabledSetting(componentNameMain, enableFlagMain, PackageManager.DONT_KILL_APP);
                }

                // 计算器logo
                ComponentName componentNameCalc = new ComponentName(this.getBaseContext(), "com.milenor.www.mysafe.icon_tag_calc");
                // The calculator flag mirrors the main one. Code 1 gives ENABLED and code 2 gives
                // DISABLED, so for these codes the two are never enabled together.
                int enableFlagCalc = iconIndex == 1 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

                // 状态不同时才切换
                if (packageManager.getComponentEnabledSetting(componentNameCalc) != enableFlagCalc) {
                    packageManager.setComponentEnabledSetting(componentNameCalc, enableFlagCalc, PackageManager.DONT_KILL_APP);
                }

            }

        }catch(Exception e){
        }

    }
}
