/*
 * Lists the logged-in user's saved password questions, fetched from the server. getPasswordInfo
 * clears the shared list and sends a token-bearing request. Its callback parses the reply into a
 * local list and hands it to the UI thread, where it is appended and the adapter notified.
 * GetPasswordAdapter holds the same list object, so the rows always follow it. When
 * ShowPasswordActivity returns OK with a non-empty passwd, the list is fetched again.
 */
package com.milenor.www.mysafe.options;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.HttpUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;
import com.milenor.www.mysafe.commonUtils.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetPasswordActivity extends AppCompatActivity {

    // 用户保存设置
    private List<UserPasswdStruct> userPasswdList = new ArrayList<UserPasswdStruct>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_password);

        // 查询密码列表
        getPasswordInfo();

        // 返回
        LinearLayout lineBack = (LinearLayout)findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

        // 显示问题列表
        RecyclerView questionList = (RecyclerView)findViewById(R.id.questionList);
        questionList.addItemDecoration(new SpaceItemDecoration(1));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        questionList.setLayoutManager(layoutManager);

        // The adapter keeps this same list object, so later clear and addAll calls show after
        // notifyDataSetChanged.
        GetPasswordAdapter adapter = new GetPasswordAdapter(userPasswdList);
        questionList.setAdapter(adapter);

    }

    // 获取密码信息
    private void getPasswordInfo() {

        // 网络连接返回处理
        HttpUtils.ResponseInterface getPasswordInfoInterface = new HttpUtils.ResponseInterface() {

            @Override
            public void getBody(String strBody, String httpAction) {

                // The "netTimeout" action marks a failed request. Only a toast is shown, and the
                // list stays empty after the earlier clear.
                if (httpAction.equals("netTimeout")) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(GetPasswordActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                // Replies with any other action name are ignored.
                if (httpAction.equals("getUserPassQuestion")) {

                    HashMap<String, Object> hashMap = HttpUtils.jsonToMap(strBody);
                    // An errorcode of 0 means success; any other value falls through to the server
                    // message toast.
                    if (Integer.parseInt(hashMap.get("errorcode").toString()) == 0) {

                        // 查询成功
                        JsonArray accountListData = HttpUtils.getMapArrayData(hashMap);
                        // A null array is treated as empty. The loop then runs zero times, and the
                        // empty branch below shows its toast.
                        if (accountListData == null)
                            accountListData = new JsonArray();

                        // 循环添加数组，在界面线程里换入列表
                        final List<UserPasswdStruct> receivedList = new ArrayList<UserPasswdStruct>();
                        for (JsonElement jsonElement: accountListData) {

                            // Each element is turned back into JSON text and parsed into a map.
                            // passwd, question and answer are read as JsonElement strings, while
                            // passtype is parsed as an int from its text.
                            HashMap<String, Object> arrayData = HttpUtils.jsonToMap(jsonElement.toString());

                            // 账号保存结构
                            UserPasswdStruct usrPasswd = new UserPasswdStruct();
                            usrPasswd.setPasswd(((JsonElement) arrayData.get("passwd")).getAsString());
                            usrPasswd.setPasstype(Integer.parseInt(arrayData.get("passtype").toString()));
                            usrPasswd.setQuestion(((JsonElement) arrayData.get("question")).getAsString());
                            usrPasswd.setAnswer(((JsonElement) arrayData.get("answer")).getAsString());

                            receivedList.add(usrPasswd);

                        }

                        // 刷新列表显示
                        if (receivedList.size() > 0) {

                            // The list is changed here, not in the callback, because the adapter
                            // reads it on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    userPasswdList.addAll(receivedList);
                                    RecyclerView recyclerView = (RecyclerView)findViewById(R.id.questionList);
                                    recyclerView.getAdapter().notifyDataSetChanged();

                                }
                            });

                        }else{

                            // The empty branch still notifies the adapter, so the cleared list is
                            // drawn. It then tells the user the server holds no saved passwords.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    userPasswdList.addAll(receivedList);
                                    RecyclerView recyclerView = (RecyclerView)findViewById(R.id.questionList);
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    Toast.makeText(GetPasswordActivity.this, "服务器没有保存任何密码", Toast.LENGTH_SHORT).show();
                                }
                            });

                        }


                    } else {

                        // 查询失败
                        final String message = HttpUtils.getStrFromMap(hashMap, "message");
                        // The failure text comes from the server's "message" field and is shown
                        // unchanged.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GetPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }
            }
        };

        // 发送查询密码的请求
        userPasswdList.clear();
        // Clearing first and notifying empties the screen while the new request is pending. On the
        // call from onCreate no adapter exists yet, hence the null check.
        RecyclerView questionList = (RecyclerView)findViewById(R.id.questionList);
        if (questionList.getAdapter() != null)
            questionList.getAdapter().notifyDataSetChanged();
        // The body is a one-field JSON object, for example {"token":"abc"}, built from the login
        // token that MyApplication holds.
        String bodyString = "{\"token\":\"" + MyApplication.getLoginToken() + "\"}";
        // The action name "getUserPassQuestion" is what getBody checks to route the reply; the
        // last argument is the request path.
        HttpUtils.getInstance().addHttpRequestBean(getPasswordInfoInterface, "getUserPassQuestion", bodyString, "options/getUserPassQuestion");

    }

    /**
     * The request code matches the one GetPasswordAdapter uses to start ShowPasswordActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 返回值有误，就退出
        if (resultCode != RESULT_OK)
            return;

        // A refetch happens only when the result is OK and the returned passwd extra is non-empty;
        // otherwise the current list stays.
        if(requestCode == MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH) {

            // 销毁了次窗口，返回密码值
            if (!data.getStringExtra("passwd").isEmpty()) {

                // 重新获取密码信息
                getPasswordInfo();

            }
        }

    }
}
