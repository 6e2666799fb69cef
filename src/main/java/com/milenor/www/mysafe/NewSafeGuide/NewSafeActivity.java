/*
 * First-time setup of the safe with a drawn unlock pattern. The pattern must be drawn twice: the
 * first valid one is kept in patternStr, and the second must match it, while a mismatch resets to
 * the first step. On a match, the pattern is turned into a key string, the default database is
 * created with it, the open mode "Pattern" is saved, and a dialog leads to OpenSafeActivity. A
 * link swaps this screen for the text-password setup.
 */
package com.milenor.www.mysafe.NewSafeGuide;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.milenor.www.mysafe.OpenSafeActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.CreateDefaultDatabase;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import java.util.List;

public class NewSafeActivity extends AppCompatActivity {
    /**
     * Empty means no first pattern yet; otherwise it holds the first attempt until it is confirmed
     * or rejected.
     */
    private String patternStr = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_safe);

        ((LinearLayout)findViewById(R.id.line_text_pattern_Pass)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentOpen = new Intent(NewSafeActivity.this, NewSafeTextPassActivity.class);
                NewSafeActivity.this.startActivity(intentOpen);
                // Finishing makes the two setup screens replace each other instead of stacking up.
                NewSafeActivity.this.finish();
            }
        });

        ((LinearLayout)findViewById(R.id.lineBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewSafeActivity.this.finish();
            }
        });

        final PatternLockView patternLockView = (PatternLockView) findViewById(R.id.lockView);
        patternLockView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {
            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                // Converts the dots to a string and clears the grid at once, so the next attempt
                // starts from a blank view.
                String patternStrTemp = PatternLockUtils.patternToString(patternLockView, pattern);
                patternLockView.clearPattern();
                // Patterns shorter than four characters are rejected without touching patternStr.
                // A short second attempt therefore leaves the first one still waiting for
                // confirmation.
                if( patternStrTemp.length() < 4 ) {
                    Toast.makeText(NewSafeActivity.this, "手势长度必须至少4位", Toast.LENGTH_SHORT).show();
                    return;
                }

                // First valid attempt: store it and ask the user to draw it again.
                if(  patternStr.isEmpty() ){
                    patternStr = patternStrTemp;
                    TextView textView=(TextView)findViewById(R.id.textViewInfo);
                    textView.setText("请再次设置手势");
                }
                else if( patternStr.length() > 3 ){
                    if( patternStr.equals( patternStrTemp ) ){
                        // The database is created from the extracted string, not from the raw
                        // pattern string.
                        patternStr = MyApplication.extractStringFromPattern(patternStr);
                        CreateDefaultDatabase.createDefauleDatebase(NewSafeActivity.this, patternStr );
                        // Records which unlock mode to use from now on.
                        MyApplication.saveOpenMode("Pattern");
                        final AlertDialog alertDialog = new AlertDialog.Builder(NewSafeActivity.this).create();
                        alertDialog.setIcon(R.drawable.ic_lock_gray_24dp);
                        alertDialog.setTitle("系统提示");
                        alertDialog.setMessage(getString(R.string.createNewInfo));
                        // Only a positive button is set, so the user moves on to the unlock screen
                        // by confirming it.
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intentOpen = new Intent(NewSafeActivity.this, OpenSafeActivity.class);
                                        NewSafeActivity.this.startActivity(intentOpen);
                                        NewSafeActivity.this.finish();
                                    }
                                });
                        alertDialog.show();
                    }
                    else{
                        // Clearing patternStr sends the next drawn pattern back to the
                        // first-attempt branch.
                        patternStr = "";
                        Toast.makeText(NewSafeActivity.this, "两次设置的手势不一致，请重新设置", Toast.LENGTH_SHORT).show();
                        TextView textView=(TextView)findViewById(R.id.textViewInfo);
                        textView.setText("请设置手势");
                    }
                }
            }

            @Override
            public void onCleared() {
            }
        });
    }
}
