/*
 * Lets the user store the current password in the cloud under a recovery question and answer. On
 * creation it asks the server for the questions already saved for this login and keeps them in
 * userPasswdList. It then watches the question field and flags any text that matches a stored
 * question exactly. The save button posts the question, answer, password and type to the server.
 * Both requests go through HttpUtils with a tagged callback, which switches to the UI thread
 * before it touches views.
 */
package com.milenor.www.mysafe.options;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.HttpUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SavePasswordActivity extends AppCompatActivity {
    /**
     * Password to store, replaced in onCreate by the "openKey" intent extra; getStringExtra gives
     * null when the extra is missing.
     */
    private String currentPass = "";
    /**
     * Type flag forwarded unchanged to the server; it defaults to 0 when the intent carries no
     * "passwdType".
     */
    private int passwdType = 0;

    /**
     * Questions already saved on the server, filled only by the getPasswordInfo callback and read
     * by the question-field watcher.
     */
    private List<UserPasswdStruct> userPasswdList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_password);

        // The fetch runs asynchronously, so the duplicate check below matches nothing until this
        // response has filled userPasswdList.
        getPasswordInfo();

        Intent intent = getIntent();
        currentPass   = intent.getStringExtra("openKey");
        passwdType    = intent.getIntExtra("passwdType", 0);

        LinearLayout lineBack = findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePasswd();
            }
        });

        final EditText editQuestion = findViewById(R.id.editQuestion);
        editQuestion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Compares the raw, untrimmed field text to each stored question with exact,
                // case-sensitive equals. The first match turns the label and the field red and
                // returns early. The warning is only visual, because savePasswd does not consult
                // it.
                String  question = editQuestion.getText().toString();
                TextView textQuestion = findViewById(R.id.textQuestion);
                for (int i=0; i <userPasswdList.size(); i++) {
                    if (question.equals(userPasswdList.get(i).getQuestion())) {
                        textQuestion.setText("该问题已经使用过了");
                        textQuestion.setTextColor(Color.RED);
                        editQuestion.setTextColor(Color.RED);
                        return;
                    }
                }
                // With no match, the label text and both colours are reset, undoing any earlier
                // warning.
                textQuestion.setText("密码提示问题");
                editQuestion.setTextColor(Color.BLACK);
                textQuestion.setTextColor(Color.BLACK);
            }
        });
    }

    // Escapes text for embedding in a JSON string literal
    private static String escapeJson(String value) {
        // Backslashes are doubled first so that later replacements are not escaped twice. For
        // example, a"b becomes a\"b; if the quote were replaced first, the backslash pass would
        // turn it into a\\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Builds the setUserPass request by hand from the question, answer, stored password and type,
     * then queues it. The activity finishes only when the server reports success.
     */
    private void savePasswd() {

        HttpUtils.ResponseInterface httpResponse = new HttpUtils.ResponseInterface() {
            public void getBody(String szBody, final String tag) {

                // "netTimeout" arrives as the tag in place of the request tag when the call fails;
                // it only shows a toast, and the screen stays open.
                if (tag.equals("netTimeout")) {
                    SavePasswordActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SavePasswordActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                        }
                    });

                } else if (tag.equals("setUserPass")) {
                    HashMap<String, Object> hashMap = HttpUtils.jsonToMap(szBody);

                    // Every reply is expected to carry a numeric errorcode; parseInt throws if it
                    // is absent or not a number, and 0 means success.
                    int errorcode = Integer.parseInt(hashMap.get("errorcode").toString());
                    if (errorcode == 0) {
                        // 请求成功
                        SavePasswordActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SavePasswordActivity.this, "密码保存成功", Toast.LENGTH_SHORT).show();
                                // Finish runs inside the UI-thread runnable, after the success
                                // toast has been queued.
                                SavePasswordActivity.this.finish();
                            }
                        });
                    } else {
                        final String szMessage = HttpUtils.getStrFromMap(hashMap, "message");

                        SavePasswordActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SavePasswordActivity.this, szMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        };

        EditText editQuestion = findViewById(R.id.editQuestion);
        EditText editAnswer   = findViewById(R.id.editAnswer);

        String  szUrl = "options/setUserPass";
        // The question and answer are trimmed and escaped, and passwdType is appended as a bare
        // number. With token t, question q, answer a, password 12 and type 1, this gives
        // {"token":"t","question":"q","answer":"a","passwd":"12","passwdType":1}.
        String  szRequest = "{\"token\":\"";
                szRequest += MyApplication.getLoginToken();
                szRequest += "\",\"question\":\"";
                szRequest += escapeJson(editQuestion.getText().toString().trim());
                szRequest += "\",\"answer\":\"";
                szRequest += escapeJson(editAnswer.getText().toString().trim());
                szRequest += "\",\"passwd\":\"";
                szRequest += escapeJson(currentPass);
                szRequest += "\",\"passwdType\":";
                szRequest += passwdType;
                szRequest += "}";

        HttpUtils.getInstance().addHttpRequestBean(httpResponse, "setUserPass", szRequest, szUrl);
    }

    /**
     * Requests the user's saved question entries and turns each array element into a
     * UserPasswdStruct appended to userPasswdList.
     */
    private void getPasswordInfo() {
        HttpUtils.ResponseInterface httpResponse = new HttpUtils.ResponseInterface() {
            public void getBody(String szBody, final String tag) {
                // 解析返回的请求结果
                if (tag.equals("netTimeout")) {
                    SavePasswordActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SavePasswordActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                        }
                    });

                } else if (tag.equals("getUserPassQuestion")) {

                    HashMap<String, Object> hashMap = HttpUtils.jsonToMap(szBody);
                    int errorcode = Integer.parseInt(hashMap.get("errorcode").toString());
                    if (errorcode == 0) {
                        JsonArray arrayData = HttpUtils.getMapArrayData(hashMap);
                        // A success reply with no data array leaves the list empty and shows
                        // nothing.
                        if (arrayData == null) { return; }

                        Iterator<JsonElement> itArray = arrayData.iterator();
                        while (itArray.hasNext()) {

                            HashMap<String, Object> single = HttpUtils.jsonToMap(itArray.next().toString());

                            UserPasswdStruct passwdStruct = new UserPasswdStruct();

                            // The map values are JsonElements, so toString on a string primitive
                            // includes its quotes; replace removes them, along with any quotes
                            // inside the value.
                            passwdStruct.setPasswd(single.get("passwd").toString().replace("\"", ""));
                            // passtype must print as a plain integer, or parseInt throws.
                            passwdStruct.setPasstype(Integer.parseInt(single.get("passtype").toString()));
                            // getAsString returns the unquoted text directly, so the watcher's
                            // equals compares against the bare question.
                            passwdStruct.setQuestion(((JsonElement) single.get("question")).getAsString());
                            passwdStruct.setAnswer(single.get("answer").toString().replace("\"", ""));

                            userPasswdList.add(passwdStruct);
                        }

                    } else {
                        final String szMessage = HttpUtils.getStrFromMap(hashMap, "message");

                        SavePasswordActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SavePasswordActivity.this, szMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        };

        // Clearing before the request means the list holds only entries from this response.
        userPasswdList.clear();

        String  szUrl = "options/getUserPassQuestion";
        String  szRequest = "{\"token\":\"";
            szRequest += MyApplication.getLoginToken();
            szRequest += "\"}";

        HttpUtils.getInstance().addHttpRequestBean(httpResponse, "getUserPassQuestion", szRequest, szUrl);
    }
}
