/*
 * Unlocks the safe with a drawn pattern, in one of two modes chosen by the "firstOpen" extra,
 * which defaults to true. On a first open, any pattern of at least four characters becomes the
 * current pass in the application object and is handed to ArchivesListActivity with passwdType 0.
 * On a relock, the pattern must equal that stored pass, and a match marks the safe archive opened
 * and finishes. Haptic feedback and line drawing come from MyApplication settings, which a dialog
 * edits and applies at once. A checkbox stores whether the pattern screen is the default open
 * mode, and links switch to the text password screen or leave.
 */
package com.milenor.www.mysafe;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import java.util.List;

public class OpenSafeActivity extends AppCompatActivity {
    /**
     * True while choosing the pass that opens the archives, false when re-checking a pass already
     * stored; it is only set from the intent in onCreate.
     */
    private boolean isFirstOpen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_open_safe);

        isFirstOpen = getIntent().getBooleanExtra("firstOpen", true);

        final PatternLockView patternLockView = (PatternLockView)findViewById(R.id.lockView);

        patternLockView.setTactileFeedbackEnabled(MyApplication.getLockViewFeedback());
        // Stealth mode hides the drawn line, so it is the negation of the show-line setting: with
        // show-line true, stealth is off.
        patternLockView.setInStealthMode(!MyApplication.getLockViewShowLine());

        LinearLayout lineOption = (LinearLayout)findViewById(R.id.lineOption);
        lineOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(OpenSafeActivity.this);
                // The dialog is created from an empty builder and then configured directly, so
                // icon, title, view and buttons are all set on the AlertDialog itself before show.
                AlertDialog dialog = builder.create();
                dialog.setIcon(R.drawable.ic_settings_gray_24dp);
                dialog.setTitle("设置手势");

                LayoutInflater layoutInflater = LayoutInflater.from(OpenSafeActivity.this);
                @SuppressLint("InflateParams")
                View dialogView = layoutInflater.inflate(R.layout.dialog_lockview_setting, null);
                dialog.setView(dialogView);

                final CheckBox checkFeedback = (CheckBox)dialogView.findViewById(R.id.checkFeedback);
                // Both boxes start from the stored settings, so cancelling leaves the settings as
                // they were.
                checkFeedback.setChecked(MyApplication.getLockViewFeedback());

                final CheckBox checkShowline = (CheckBox)dialogView.findViewById(R.id.checkShowline);
                checkShowline.setChecked(MyApplication.getLockViewShowLine());

                // The cancel handler is empty; the dialog's own button handling closes it and
                // nothing is saved.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyApplication.setLockViewFeedback(checkFeedback.isChecked());
                        MyApplication.setLockViewShowLine(checkShowline.isChecked());

                        // The view is updated from the getters right after saving, so it shows
                        // exactly what was stored.
                        patternLockView.setTactileFeedbackEnabled(MyApplication.getLockViewFeedback());
                        patternLockView.setInStealthMode(!MyApplication.getLockViewShowLine());
                        Toast.makeText(OpenSafeActivity.this, "手势设置成功", Toast.LENGTH_SHORT).show();
                    }
                });
                dialog.show();
            }
        });

        String opentMode = MyApplication.getOpenMode();
        final CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxMode);
        // equals is case-sensitive: only the exact string "Pattern" ticks the box, and any other
        // mode, including "pass", leaves it clear.
        if(opentMode.equals("Pattern")) {
            checkBox.setChecked(true);
        }
        else {
            checkBox.setChecked(false);
        }

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticking stores "Pattern", the value read back above; unticking stores "pass",
                // the value the text screen checks for.
                if(checkBox.isChecked())
                    MyApplication.saveOpenMode("Pattern");
                else
                    MyApplication.saveOpenMode("pass");
            }
        });

        patternLockView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {
            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                String passKey = PatternLockUtils.patternToString(patternLockView, pattern);
                // Patterns shorter than four characters are rejected and cleared before any pass
                // logic runs, so neither mode ever sees them.
                if(passKey.length()<4) {
                    Toast.makeText(OpenSafeActivity.this, "手势长度必须至少4位", Toast.LENGTH_SHORT).show();
                    patternLockView.clearPattern();
                }
                else {
                    // The pattern string is converted by MyApplication before use, so on this
                    // screen both the stored current pass and the compared value are in that
                    // converted form.
                    passKey = MyApplication.extractStringFromPattern(passKey);
                    if (isFirstOpen) {
                        // First open: whatever pattern is drawn becomes the current pass with no
                        // comparison, and this screen is replaced by the archive list.
                        MyApplication.getInstance().setCurrentPass(passKey);

                        Intent intent = new Intent(OpenSafeActivity.this, ArchivesListActivity.class);
                        intent.putExtra("openKey", passKey);
                        // passwdType 0 marks a pattern pass; the text screen sends 1 for the same
                        // extra.
                        intent.putExtra("passwdType", 0);
                        startActivity(intent);
                        finish();
                    } else if (passKey.equals(MyApplication.getInstance().getCurrentPass())) {
                        MyApplication.getInstance().setSafeArchiveOpened(true);
                        finish();
                    } else {
                        // 验证失败
                        patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                        patternLockView.invalidate();
                        Toast.makeText(OpenSafeActivity.this, "手势错误", Toast.LENGTH_SHORT).show();

                        // The wrong-pattern state stays visible for 500 ms: a worker thread
                        // sleeps, then clearPattern runs on the UI thread because the view must be
                        // touched there; an interrupt only cuts the wait short.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                OpenSafeActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        patternLockView.clearPattern();
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }

            @Override
            public void onCleared() {
            }
        });

        LinearLayout lineTextPass = (LinearLayout)findViewById(R.id.line_text_pattern_Pass);
        lineTextPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "firstOpen" is forwarded, so on the relock screen the text screen checks too.
                Intent intent = new Intent(OpenSafeActivity.this, OpenSafeTextPassActivity.class);
                intent.putExtra("firstOpen", isFirstOpen);
                startActivity(intent);
                finish();
            }
        });

        LinearLayout lineBack = (LinearLayout)findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On first open back just closes; on relock it starts MainActivity through
                // rebackToMain.
                if(isFirstOpen)
                    finish();
                else
                    rebackToMain();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event, not auto-repeats, and only on relock, triggers the jump to
        // main; super still runs, so the normal back handling follows.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !isFirstOpen) {
            rebackToMain();
        }

        return super.onKeyDown(keyCode, event);
    }

    private void rebackToMain() {
        Intent intent = new Intent(OpenSafeActivity.this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and removes activities above it in its
        // task, with NEW_TASK set alongside.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
