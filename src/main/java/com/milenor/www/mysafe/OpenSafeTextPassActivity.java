/*
 * Unlocks the safe with a typed password, the text counterpart of the pattern screen, using the
 * same "firstOpen" extra defaulting to true. On a first open the typed text, even empty, becomes
 * the current pass and goes to ArchivesListActivity with passwdType 1. On a relock it must equal
 * the stored pass to mark the safe archive opened and finish. A checkbox stores whether this text
 * screen is the default open mode, and links clear the field, switch to the pattern screen or
 * leave.
 */
package com.milenor.www.mysafe;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.milenor.www.mysafe.commonUtils.MyApplication;

public class OpenSafeTextPassActivity extends AppCompatActivity {
    private boolean isFirstOpen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_open_safe_text_pass);

        isFirstOpen = getIntent().getBooleanExtra("firstOpen", true);

        String opentMode = MyApplication.getOpenMode();
        final CheckBox checkBox = (CheckBox)this.findViewById(R.id.checkBoxMode);
        // Only the exact, case-sensitive "pass" ticks the box here, the reverse of the pattern
        // screen's check.
        if(opentMode.equals("pass")) {
            checkBox.setChecked(true);
        }
        else {
            checkBox.setChecked(false);
        }

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkBox.isChecked())
                    MyApplication.saveOpenMode("pass");
                else
                    MyApplication.saveOpenMode("Pattern");
            }
        });

        Button button = (Button)this.findViewById(R.id.buttonOK);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = findViewById(R.id.editPass);
                // Unlike the pattern screen there is no length check or conversion, so the raw
                // text, even an empty field, is accepted as the pass on first open.
                String passKey = editText.getText().toString();
                if(isFirstOpen) {
                    MyApplication.getInstance().setCurrentPass(passKey);

                    Intent intent = new Intent(OpenSafeTextPassActivity.this, ArchivesListActivity.class);
                    intent.putExtra("openKey", passKey);
                    // 1 marks a text pass to the archive list, where the pattern screen sends 0.
                    intent.putExtra("passwdType", 1);
                    startActivity(intent);
                    finish();
                }
                else {
                    if(passKey.equals(MyApplication.getInstance().getCurrentPass())) {
                        MyApplication.getInstance().setSafeArchiveOpened(true);
                        finish();
                    }
                    else{
                        // A wrong password only shows a toast; the field keeps its text and the
                        // user can retry.
                        Toast.makeText(OpenSafeTextPassActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        LinearLayout lineClear = (LinearLayout)findViewById(R.id.lineClear);
        lineClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = findViewById(R.id.editPass);
                // Clearing only empties the field; it does not touch the stored pass.
                editText.setText("");
            }
        });

        LinearLayout lineTextPattern = (LinearLayout)findViewById(R.id.line_text_pattern_Pass);
        lineTextPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "firstOpen" is forwarded, so on the relock screen the pattern screen checks too.
                Intent intent = new Intent(OpenSafeTextPassActivity.this, OpenSafeActivity.class);
                intent.putExtra("firstOpen", isFirstOpen);
                startActivity(intent);
                finish();
            }
        });

        LinearLayout lineBack = (LinearLayout)findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isFirstOpen)
                    finish();
                else
                    rebackToMain();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // As on the pattern screen, the first non-repeated back on relock goes to MainActivity,
        // and super then handles back as usual.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !isFirstOpen) {
            rebackToMain();
        }

        return super.onKeyDown(keyCode, event);
    }

    private void rebackToMain() {
        Intent intent = new Intent(OpenSafeTextPassActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
