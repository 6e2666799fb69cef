/*
 * Shows the account's safe hint as read-only text that is fetched from the server each time the
 * screen is created. getPassHint sends the stored login token and fills the text view from the
 * reply's data map, or shows the server's message as a Toast. The edit row opens
 * SafeHintEditActivity and closes this screen, so returning from the editor does not land back
 * here.
 */
package com.milenor.www.mysafe.options;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.HttpUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import java.util.HashMap;

public class SafeHintActivity extends AppCompatActivity {

    /**
     * Sends the token with tag "getSecretInfo"; the callback parses the reply and hops to the UI
     * thread before touching any view.
     */
    private void getPassHint() {
        //请求网络服务，获得密码提示
        HttpUtils.ResponseInterface httpResponse = new HttpUtils.ResponseInterface() {
            @Override
            public void getBody(String httpBody, String tag) {

                // "netTimeout" stands in for the request tag when the network fails, so it is
                // handled before the body is parsed.
                if (tag.equals("netTimeout"))   //如果出现错误，就弹出错误信息
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SafeHintActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                if (tag.equals("getSecretInfo")) {
                    HashMap<String, Object> hash_data = HttpUtils.jsonToMap(httpBody);
                    int errorcode = Integer.parseInt(hash_data.get("errorcode").toString());
                    if (errorcode == 0) {
                        // On errorcode 0 the hint is read from the reply's data map; any other
                        // code shows the top-level "message" field instead.
                        HashMap<String, Object> hash = HttpUtils.getMapData(hash_data);
                        final String hint = HttpUtils.getStrFromMap(hash, "hint");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) findViewById(R.id.showText)).setText(hint);
                            }
                        });
                    } else {
                        final String error_msg = HttpUtils.getStrFromMap(hash_data, "message");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SafeHintActivity.this, error_msg, Toast.LENGTH_SHORT).show();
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


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_hint);

        ((LinearLayout) findViewById(R.id.lineEdit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SafeHintActivity.this, SafeHintEditActivity.class);
                startActivity(intent);
                // Finishing here means the editor returns straight to OptionsActivity, and a fresh
                // SafeHintActivity fetches the hint again next time.
                finish();       //同时关闭自己
            }
        });


        ((LinearLayout) findViewById(R.id.lineBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();     //按返回按钮会结束本活动，回到OptionsActivity
            }
        });

        // Runs once per creation, so the shown hint is not refreshed on resume.
        getPassHint();   //获得密码提示
    }


}
