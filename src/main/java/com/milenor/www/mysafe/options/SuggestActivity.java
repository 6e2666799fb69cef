/*
 * Collects a free-text suggestion and posts it to the server. The screen opens with the keyboard
 * requested visible. Tapping OK sends the trimmed text through HttpUtils and closes the screen
 * only after the server reports success. Failures and timeouts only show a toast.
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

import java.util.HashMap;

public class SuggestActivity extends AppCompatActivity {

    // Escapes text for embedding in a JSON string literal
    private static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped, so a"b becomes a\"b and not a\\"b.
        // Only backslash, quote, newline, carriage return and tab are replaced.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Posts the suggestion as {"token":"…","suggest":"…"} with a callback keyed on the
     * "setSuggestInfo" tag.
     */
    private void saveSuggest() {

        HttpUtils.ResponseInterface httpResponse = new HttpUtils.ResponseInterface() {
            public void getBody(String szBody, final String tag) {

                // A timeout leaves the screen open so the typed text can be sent again.
                if (tag.equals("netTimeout")) {
                    SuggestActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(SuggestActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                        }
                    });

                } else if (tag.equals("setSuggestInfo")) {
                    HashMap<String, Object> hashMap = HttpUtils.jsonToMap(szBody);

                    // The reply must contain a numeric errorcode, or parseInt throws; 0 is treated
                    // as success.
                    int errorcode = Integer.parseInt(hashMap.get("errorcode").toString());
                    if (errorcode == 0) {
                        // 请求成功
                        SuggestActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SuggestActivity.this, "您的建议已经我们已经接收到，非常感谢您的参与和支持！", Toast.LENGTH_SHORT).show();
                                SuggestActivity.this.finish();
                            }
                        });
                    } else {
                        final String szMessage = HttpUtils.getStrFromMap(hashMap, "message");

                        SuggestActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(SuggestActivity.this, szMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        };

        EditText editSuggest = findViewById(R.id.editText);

        String  szUrl = "options/setSuggestInfo";
        String  szRequest = "{\"token\":\"";
        szRequest += MyApplication.getLoginToken();
        szRequest += "\",\"suggest\":\"";
        // Trimming happens before escaping, so leading and trailing spaces and newlines never
        // reach the request.
        szRequest += escapeJson(editSuggest.getText().toString().trim());
        szRequest += "\"}";

        HttpUtils.getInstance().addHttpRequestBean(httpResponse, "setSuggestInfo", szRequest, szUrl);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        // Asks for the soft keyboard to be shown whenever this window gets focus, so the user can
        // type at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        LinearLayout lineOK = findViewById(R.id.lineOK);
        lineOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap sends a new request; nothing here stops repeated taps while a request
                // is pending.
                saveSuggest();
            }
        });

        LinearLayout lineBack = findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
