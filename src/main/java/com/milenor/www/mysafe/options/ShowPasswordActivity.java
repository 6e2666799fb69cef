/*
 * Reveals one stored password after the user answers its recovery question, and can delete that
 * entry from the server. The intent supplies the question, answer, password and type, which are
 * kept in userPasswdStruct. The show button compares the typed answer with the stored one and, on
 * a match, displays the password as text or as a drawn pattern, depending on its type. The delete
 * button confirms in a dialog, then posts a delUserPass request. On success it returns RESULT_OK
 * with the password to the starting activity.
 */
package com.milenor.www.mysafe.options;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.HttpUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import org.json.JSONObject;

import java.util.HashMap;

public class ShowPasswordActivity extends AppCompatActivity {

    /**
     * Holds the entry passed in through the intent; each field read by getStringExtra is null when
     * that extra is absent.
     */
    private UserPasswdStruct userPasswdStruct = new UserPasswdStruct();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_password);

        Intent intent = getIntent();
        userPasswdStruct.setQuestion(intent.getStringExtra("passwdQuestion"));
        userPasswdStruct.setAnswer(intent.getStringExtra("passwdAnswer"));
        userPasswdStruct.setPasswd(intent.getStringExtra("passwd"));
        userPasswdStruct.setPasstype(intent.getIntExtra("passwdType", 0));

        TextView textQuestion = findViewById(R.id.textQuestion);
        textQuestion.setText(userPasswdStruct.getQuestion());

        Button buttonShow = findViewById(R.id.showButton);
        buttonShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);

                EditText editAnswer = findViewById(R.id.editAnswer);
                String   editString = editAnswer.getText().toString();

                // An exact, case-sensitive and untrimmed match is needed; if the stored answer is
                // null, equals returns false and the error toast shows.
                if (editString.equals(userPasswdStruct.getAnswer())) {
                    // Type 1 is shown as plain text; any other type is treated as a pattern.
                    if (userPasswdStruct.getPasstype() == 1) {
                        TextView textPassword = findViewById(R.id.textPassword);
                        textPassword.setVisibility(View.VISIBLE);
                        textPassword.setText(userPasswdStruct.getPasswd());
                    } else {
                        PatternLockView mPatternLockView = findViewById(R.id.lockView);
                        mPatternLockView.setVisibility(View.VISIBLE);
                        // The stored string is turned into a pattern and drawn with AUTO_DRAW. The
                        // view is then disabled so the user cannot draw over it.
                        mPatternLockView.setPattern(PatternLockView.PatternViewMode.AUTO_DRAW, PatternLockUtils.stringToPattern(mPatternLockView, MyApplication.extractStringToPattern(userPasswdStruct.getPasswd())));
                        mPatternLockView.setEnabled(false);
                    }

                    Button delButton  = findViewById(R.id.buttonDelete);
                           // The delete button is made visible only after a correct answer,
                           // although its click listener is attached in onCreate either way.
                           delButton.setVisibility(View.VISIBLE);

                } else {
                    Toast.makeText(ShowPasswordActivity.this, "密码问题回答错误", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button delButton = findViewById(R.id.buttonDelete);
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog dialog = new AlertDialog.Builder(ShowPasswordActivity.this).create();
                dialog.setIcon(R.drawable.ic_help_outline_black_24dp);
                dialog.setTitle("删除");
                dialog.setMessage("您确定要删除这个保存在云端服务器的密码及密码问题吗？");
                // The listener is empty because AlertDialog dismisses itself when any of its
                // buttons is clicked.
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "不删除   ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deletePassword();
                    }
                });
                dialog.show();
            }
        });

        LinearLayout lineBack = findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowPasswordActivity.this.finish();
            }
        });
    }

    /**
     * Sends the question, answer and password of this entry to delUserPass, and on success reports
     * the removal to the caller before finishing.
     */
    private void deletePassword() {
        HttpUtils.ResponseInterface httpResponse = new HttpUtils.ResponseInterface() {
            public void getBody(String szBody, final String tag) {

                if (tag.equals("netTimeout")) {
                    ShowPasswordActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ShowPasswordActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                        }
                    });

                } else if (tag.equals("delUserPass")) {
                    HashMap<String, Object> hashMap = HttpUtils.jsonToMap(szBody);

                    int errorcode = Integer.parseInt(hashMap.get("errorcode").toString());
                    if (errorcode == 0) {
                        // 请求成功
                        ShowPasswordActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ShowPasswordActivity.this, "密码删除成功", Toast.LENGTH_SHORT).show();

                                Intent intent = new Intent();
                                // The deleted password is sent back in the result intent, so the
                                // starting activity can tell which entry was removed.
                                intent.putExtra("passwd", userPasswdStruct.getPasswd());
                                setResult(RESULT_OK, intent);

                                ShowPasswordActivity.this.finish();
                            }
                        });
                    } else {
                        final String szMessage = HttpUtils.getStrFromMap(hashMap, "message");

                        ShowPasswordActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ShowPasswordActivity.this, szMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        };

        String  szUrl = "options/delUserPass";
        String  szRequest = "{\"token\":\"";
        // The token is inserted unquoted-escaped inside a literal pair of quotes, unlike the
        // fields below.
        szRequest += MyApplication.getLoginToken();
        szRequest += "\",\"question\":";
        // JSONObject.quote adds the surrounding quotes and escapes the content, which is why the
        // template has no quotes around these values. A null or empty string becomes "".
        szRequest += JSONObject.quote(userPasswdStruct.getQuestion());
        szRequest += ",\"answer\":";
        szRequest += JSONObject.quote(userPasswdStruct.getAnswer());
        szRequest += ",\"passwd\":";
        szRequest += JSONObject.quote(userPasswdStruct.getPasswd());
        szRequest += "}";

        HttpUtils.getInstance().addHttpRequestBean(httpResponse, "delUserPass", szRequest, szUrl);
    }
}
