/*
 * Lets the user edit and save the account's safe hint. On creation getPassHint fills the text box
 * with the current hint from the server, and the OK row calls savePassHint to send the trimmed box
 * contents. A successful save closes this screen; a failure keeps it open with the server's
 * message as a Toast. The soft keyboard is asked to stay visible while the screen is shown.
 */
package com.milenor.www.mysafe.options;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.HttpUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import org.json.JSONObject;

import java.util.HashMap;

public class SafeHintEditActivity extends AppCompatActivity {

    /**
     * Same request and parsing as SafeHintActivity's getPassHint, but the result pre-fills the
     * editable box, so the user edits the saved text instead of starting empty.
     */
    private void getPassHint() {
        //请求网络服务，获得密码提示
        HttpUtils.ResponseInterface httpResponse = new HttpUtils.ResponseInterface() {
            @Override
            public void getBody(String httpBody, String tag) {

                if (tag.equals("netTimeout"))   //如果出现错误，就弹出错误信息
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SafeHintEditActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                if (tag.equals("getSecretInfo")) {
                    HashMap<String, Object> hash_data = HttpUtils.jsonToMap(httpBody);
                    int errorcode = Integer.parseInt(hash_data.get("errorcode").toString());
                    if (errorcode == 0) {
                        HashMap<String, Object> hash = HttpUtils.getMapData(hash_data);
                        // If the user starts typing before the reply arrives, setText replaces
                        // what they typed with the fetched hint.
                        final String hint = HttpUtils.getStrFromMap(hash, "hint");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((EditText) findViewById(R.id.editText)).setText(hint);
                            }
                        });
                    } else {
                        final String error_msg = HttpUtils.getStrFromMap(hash_data, "message");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SafeHintEditActivity.this, error_msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }


            }
        };

        String nowToken = MyApplication.getLoginToken();
        String inJson = "{\"token\":\"" + nowToken + "\"}";
        HttpUtils.getInstance().addHttpRequestBean(httpResponse, "getSecretInfo", inJson, "options/getSecretInfo");
    }


    /**
     * Reads the box when OK is tapped and sends it with tag "setSecretInfo"; the screen closes
     * only after the server answers with errorcode 0.
     */
    private void savePassHint() {
        //请求网络服务，设置密码提示
        HttpUtils.ResponseInterface httpResponse = new HttpUtils.ResponseInterface() {
            @Override
            public void getBody(String httpBody, String tag) {

                if (tag.equals("netTimeout"))   //如果出现错误，就弹出错误信息
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SafeHintEditActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // Only replies tagged "setSecretInfo" are handled here; a failure arrives as
                // "netTimeout" and has already returned above.
                if (tag.equals("setSecretInfo")) {
                    HashMap<String, Object> hash_data = HttpUtils.jsonToMap(httpBody);
                    int errorcode = Integer.parseInt(hash_data.get("errorcode").toString());
                    if (errorcode == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SafeHintEditActivity.this, "保险箱提示信息保存成功", Toast.LENGTH_SHORT).show();
                                // finish runs inside the UI-thread runnable, after the success
                                // Toast has been queued.
                                finish();
                            }
                        });
                    } else {
                        // Any nonzero errorcode keeps the screen open with the text still in the
                        // box, so the user can retry.
                        final String error_msg = HttpUtils.getStrFromMap(hash_data, "message");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SafeHintEditActivity.this, error_msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }


            }
        };

        String nowToken = MyApplication.getLoginToken();

        EditText editText = (EditText) findViewById(R.id.editText);
        // Spaces are trimmed before sending, so "  note  " is stored as "note" and an all-space
        // entry becomes an empty hint.
        String nowHint = editText.getText().toString().trim();

        // 用户输入需转义后再放入JSON
        String inJson = "{\"token\":\"" + nowToken + "\",\"hint\":" + JSONObject.quote(nowHint) + "}";
        // JSONObject.quote adds the surrounding quotes and escapes the text, so a hint a"b is sent
        // as "a\"b" and stays valid JSON.
        HttpUtils.getInstance().addHttpRequestBean(httpResponse, "setSecretInfo", inJson, "options/setSecretInfo");
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_hint_edit);

        //软键盘始终显示
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        ((LinearLayout) findViewById(R.id.lineOK)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap sends a new request; nothing blocks repeated taps while one is pending.
                savePassHint();   //保存密码提示
            }
        });

        ((LinearLayout) findViewById(R.id.lineBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();     //按返回按钮会结束本活动
            }
        });

        // The fetch is sent last, after both click listeners are in place.
        getPassHint();
    }



}
