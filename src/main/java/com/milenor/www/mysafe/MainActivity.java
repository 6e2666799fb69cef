/*
 * Runs the home screen, whose rows are wired in onCreate to open the safe, create a safe, log in,
 * register, sync or read the agreement. Most rows pass through canDoNext first, which drops the
 * action and shows a privacy dialog until the stored consent flag is set. At start, getAppID
 * fetches an encrypted WeChat app ID, decrypts and stores it in MyApplication, then doAutologin
 * tries a relogin with the saved token. A WeChat login started from the login dialog is finished
 * in onResume once a response code is stored. Each successful login callback here ends in
 * setAfterLoginMainview, and all state is shared through the MyApplication singleton rather than
 * through fields of this class.
 */
package com.milenor.www.mysafe;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.milenor.www.mysafe.NewSafeGuide.NewSafeActivity;
import com.milenor.www.mysafe.commonUtils.AESECBHelper;
import com.milenor.www.mysafe.commonUtils.GuideView;
import com.milenor.www.mysafe.commonUtils.HttpUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;
import com.milenor.www.mysafe.loginAndResgister.LoginByPhoneActivity;
import com.milenor.www.mysafe.loginAndResgister.LoginUtils;
import com.milenor.www.mysafe.loginAndResgister.RegisterByPhoneActivity;
import com.milenor.www.mysafe.options.AgreementActivity;
import com.milenor.www.mysafe.options.OptionsActivity;
import com.milenor.www.mysafe.sync.SyncOtherPhoneActivity;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Time in milliseconds of the last back press that showed the exit hint. Its start value of 0
     * makes the first press always show the hint, because the current time minus 0 is far above
     * 2000.
     */
    private long exitTime = 0;

    /**
     * Clears the stored app ID first, so while this request is pending getWeiXID is empty and the
     * WeChat option in the login dialog sends nothing. Toasts are posted with runOnUiThread so
     * they reach the UI thread whichever thread delivers the response.
     */
    private void getAppID() {
        MyApplication.getInstance().setWeiXID("");
        HttpUtils.ResponseInterface getAIResponse = new HttpUtils.ResponseInterface() {
            @Override
            public void getBody(String strBody, String tag) {
                // A netTimeout tag is handled before any parsing, so a failed request only shows a
                // toast and leaves the app ID empty.
                if (tag.equals("netTimeout")) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                if (tag.equals("getAI")) {
                    HashMap<String, Object> mapResp = HttpUtils.jsonToMap(strBody);
                    // errorcode must be present and numeric: a missing key makes get return null
                    // and toString throw, and a non-numeric value makes parseInt throw, both
                    // inside this callback.
                    int nErrorCode = Integer.parseInt(mapResp.get("errorcode").toString());
                    if (nErrorCode == 0) {
                        HashMap<String, Object> mapData = HttpUtils.getMapData(mapResp);
                        String appID = HttpUtils.getStrFromMap(mapData, "AI");
                        // The AI field arrives encrypted and is stored only after AESECBHelper has
                        // decrypted it.
                        appID = AESECBHelper.decrypt(appID);
                        MyApplication.getInstance().setWeiXID(appID);
                        // Autologin runs only after the app ID is known. Any nonzero errorcode
                        // skips both storing the ID and the relogin.
                        doAutologin();
                    }
                }
            }
        };

        // The body is a fixed JSON object. The getAI tag passed with the request is the one the
        // callback above checks to recognise its response.
        String json = "{\"password\":\"YOUR_PASSWORD\"}";
        HttpUtils.getInstance().addHttpRequestBean(getAIResponse, "getAI", json, "login/getAI");
    }

    /**
     * Does nothing when no token is saved. On failure the saved token is cleared, so the next
     * start does not retry it. On success, WeChat users also get their profile loaded.
     */
    private void doAutologin() {
        String token = MyApplication.getLoginToken();
        if (!token.isEmpty()) {
            // Clearing the WeChat response code keeps onResume from starting a separate WeChat
            // code login while this relogin is running.
            MyApplication.getInstance().setWxRespCode("");
            LoginUtils.LoginResponseInterface responseInterface = new LoginUtils.LoginResponseInterface() {
                @Override
                public void loginResponse(boolean isSuccess) {
                    if (isSuccess) {
                        if (MyApplication.getInstance().getLoginType() == MyApplication.TYPE_WEIXIN) getWeixinUserinfo();
                        setAfterLoginMainview();
                    } else {
                        MyApplication.setLoginToken("");
                    }
                }
            };
            LoginUtils loginUtils = new LoginUtils(this, responseInterface);
            loginUtils.relogin(token);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 确保数据库目录存在
        String dir = MyApplication.getContext().getDatabasePath("ignored").getParentFile().getAbsolutePath();
        // getDatabasePath with any name gives a file inside the databases directory, so its parent
        // is that directory. Only the last directory level is created, and any exception is
        // ignored.
        try {
            File fileDir = new File(dir);
            if (! fileDir.exists())
                fileDir.mkdir();
        }catch (Exception ignore) {}

        // 开启新保险箱
        LinearLayout linearLayout = findViewById(R.id.linearLayoutAdd);
        // This row and the others below, except the agreement and privacy links, first call
        // canDoNext and do nothing when it returns false.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canDoNext()) {
                    Intent intent = new Intent(MainActivity.this, NewSafeActivity.class);
                    startActivity(intent);
                }
            }
        });

        // 打开保险箱
        linearLayout = findViewById(R.id.lineOpenSafe);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored open mode is trimmed, so "Pattern" with surrounding spaces still
                // opens the pattern screen. Any other value, including an empty one, opens the
                // text password screen.
                if (canDoNext()) {
                    // 按照打开方式选择图案或文字密码界面
                    if (MyApplication.getOpenMode().trim().equals("Pattern")) {
                        Intent intent = new Intent(MainActivity.this, OpenSafeActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainActivity.this, OpenSafeTextPassActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        // 登录处理
        linearLayout = findViewById(R.id.linearLogin);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the app ID is still empty the fetch is retried, but the dialog opens at once.
                // The WeChat option stays inert until the new ID arrives, because getAppID clears
                // it first.
                if (canDoNext()) {
                    if (MyApplication.getInstance().getWeiXID().isEmpty())
                        getAppID();
                    openSelectLoginWayDialog(false);
                }
            }
        });

        // 设备同步
        linearLayout = findViewById(R.id.lineSync);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sync is refused unless isWifiConnect reports an active Wi-Fi network. Mobile
                // data or no network only shows the toast.
                if (canDoNext()) {
                    // 判断是否已经连接WIFI
                    if (!isWifiConnect()) {
                        Toast.makeText(getApplicationContext(), "请首先连接Wifi", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent intent = new Intent(MainActivity.this, SyncOtherPhoneActivity.class);
                    startActivity(intent);
                }
            }
        });

        // 用户注册
        linearLayout = findViewById(R.id.lineRegister);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canDoNext()) {
                    // Marks no safe as open before leaving. Logged-in users get the settings
                    // screen, and everyone else gets the login dialog with registration labels.
                    MyApplication.getInstance().setSafeArchiveOpened(false);
                    if (MyApplication.getInstance().getHaveLogin()) {
                        Intent intent = new Intent(MainActivity.this, OptionsActivity.class);
                        startActivity(intent);
                    } else
                        openSelectLoginWayDialog(true);
                }
            }
        });

        // 使用协议
        linearLayout = findViewById(R.id.lineAgreement);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AgreementActivity.class);
                startActivity(intent);
            }
        });

        // 用户隐私政策
        TextView textAgree = findViewById(R.id.textViewPrivate);
        // Started for result so that onActivityResult re-reads the consent flag into the checkbox
        // when the user comes back.
        textAgree.setOnClickListener(view -> {
            Intent intent = new Intent(MainActivity.this, UserPrivateActivity.class);
            startActivityForResult(intent, MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH);
        });

        // 设置同意状态
        CheckBox checkBox = findViewById(R.id.checkPrivate);
        // Every click writes the flag, so unchecking withdraws consent and canDoNext blocks the
        // rows again. Storage permission is requested only on checking, and only when it is not
        // yet granted.
        checkBox.setOnClickListener(view -> {
            MyApplication.setUserPrivatePermission(checkBox.isChecked());
            if (checkBox.isChecked()) {
                // 申请权限
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        });
        // setChecked does not fire the click listener, so loading the stored state writes nothing
        // back and requests no permission.
        checkBox.setChecked(MyApplication.getUserPrivatePermission());

        // 初始化参数
        getAppID();

        // 检验是否已经弹出
        if (!MyApplication.getNowVersionName().equals(MyApplication.getAppLastVersionName(1))) {
            // The guide appears once per app version, because the version stored in slot 1 is
            // updated only at the last guide step. Closing the app earlier shows the guide again
            // on the next launch. Timer fires 500 ms later on its own thread, so showHint is
            // posted to the UI thread.
            Timer timerHint = new Timer();
            timerHint.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showHint();
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * Returns true when consent is stored. Otherwise it returns false at once and shows a dialog.
     * The caller's action is dropped, not resumed, after the user agrees, so the user must tap the
     * row again.
     */
    private boolean canDoNext() {
        final boolean[] bRet = new boolean[1];
        bRet[0] = true;

        if (!MyApplication.getUserPrivatePermission()) {
            bRet[0] = false;

            // 提示用户首先阅读用户协议
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setIcon(R.drawable.ic_person_red_24dp);
            alert.setTitle("用户隐私政策");
            alert.setMessage("请您首先阅读用户隐私政策！\n秘银保险箱只需您通过微信或手机号码进行注册，并不会获取您的其他个人信息！\n\n" +
                    "如果您不同意秘银保险箱的隐私政策，秘银保险箱的各项功能将无法正常使用。");

            // The single confirm button sits in the negative slot and opens the privacy screen for
            // result. On return, the checkbox is resynced there.
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, "确定", (dialogInterface, i) -> {
                Intent intent = new Intent(MainActivity.this, UserPrivateActivity.class);
                startActivityForResult(intent, MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH);
            });

            alert.show();
        }

        return bRet[0];
    }

    /**
     * Builds a five-step guide over the home rows. Steps show in the order of the addHintView
     * calls, and each step's callback advances with showNext on the same builder.
     */
    private void showHint() {
        LinearLayout linearAdd = findViewById(R.id.linearLayoutAdd);
        LinearLayout lineOpenSafe = findViewById(R.id.lineOpenSafe);
        LinearLayout lineLogin = findViewById(R.id.linearLogin);
        LinearLayout lineSync = findViewById(R.id.lineSync);
        LinearLayout lineUser = findViewById(R.id.lineUser);

        // Each hint is a white, 15sp, left-aligned TextView built in code. The last one, over
        // lineUser, lists new-version features rather than describing a row.
        TextView txtAdd = new TextView(this);
        txtAdd.setText("可以增加多个保险箱，\n密码都不一样，\n谁也不知道你有几个保险箱。");
        txtAdd.setTextColor(Color.WHITE);
        txtAdd.setTextSize(15);
        txtAdd.setGravity(Gravity.LEFT);

        TextView txtOpen = new TextView(this);
        txtOpen.setText("高强度加密各种密码、文档、照片，\n不会上传到网上，\n让你的重要信息安全无忧。");
        txtOpen.setTextColor(Color.WHITE);
        txtOpen.setTextSize(15);
        txtOpen.setGravity(Gravity.LEFT);

        TextView txtLogin = new TextView(this);
        txtLogin.setText("注册为VIP会员，可以在电脑上备份、\n操作保险箱。\n多一份保障，多一份安全。");
        txtLogin.setTextColor(Color.WHITE);
        txtLogin.setTextSize(15);
        txtLogin.setGravity(Gravity.LEFT);

        TextView txtSync = new TextView(this);
        txtSync.setText("更换新手机，可以直接通过原手机迁移数据。");
        txtSync.setTextColor(Color.WHITE);
        txtSync.setTextSize(15);
        txtSync.setGravity(Gravity.LEFT);

        TextView txtUpdate = new TextView(this);
        txtUpdate.setText("新版本增加功能：\n1、两个手机之间同步数据；\n2、保险箱密码可以保存到服务器；\n" +
                "3、按照文件名搜索；\n4、分享到微信、QQ功能；\n5、增加了回收站功能。");
        txtUpdate.setTextColor(Color.WHITE);
        txtUpdate.setTextSize(15);
        txtUpdate.setGravity(Gravity.LEFT);

        GuideView.Builder builder = new GuideView.Builder(this);

        builder.addHintView(linearAdd, txtAdd, GuideView.Direction.BOTTOM, GuideView.MyShape.RECTANGULAR,0, -100, new GuideView.OnClickCallback() {
            @Override
            public void onGuideViewClicked() {
                builder.showNext();
            }
        }).addHintView(lineOpenSafe, txtOpen, GuideView.Direction.BOTTOM, GuideView.MyShape.RECTANGULAR,0, -100, new GuideView.OnClickCallback() {
            @Override
            public void onGuideViewClicked() {
                builder.showNext();
            }
        }).addHintView(lineLogin, txtLogin, GuideView.Direction.TOP, GuideView.MyShape.RECTANGULAR,0, 100, new GuideView.OnClickCallback() {
            @Override
            public void onGuideViewClicked() {
                builder.showNext();
            }
        }).addHintView(lineSync, txtSync, GuideView.Direction.LEFT_BOTTOM, GuideView.MyShape.RECTANGULAR,30, 70, new GuideView.OnClickCallback() {
            @Override
            public void onGuideViewClicked() {
                builder.showNext();
            }
        }).addHintView(lineUser, txtUpdate, GuideView.Direction.BOTTOM, GuideView.MyShape.RECTANGULAR,0, 70, new GuideView.OnClickCallback() {
            @Override
            public void onGuideViewClicked() {
                builder.showNext();
                // Only this final step records the current version, so the guide stops appearing
                // once all five steps have been clicked through.
                MyApplication.setAppLastVersionName(MyApplication.getNowVersionName(), 1);
            }
        });

        builder.show();
    }

    /**
     * Can be called from any thread, because every view change is posted to the UI thread. The
     * four rows are null-checked but textOption is not, so the layout must contain it. The
     * register row reads getHaveLogin, not this label, when it decides to open settings.
     */
    private void setAfterLoginMainview() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 登录之后，隐藏登录、协议及隐私等条目
                LinearLayout layout = findViewById(R.id.linearLogin);
                if (layout != null)
                    layout.setVisibility(View.GONE);
                layout = findViewById(R.id.lineAgreement);
                if (layout != null)
                    layout.setVisibility(View.GONE);
                layout = findViewById(R.id.linePrivate);
                if (layout != null)
                    layout.setVisibility(View.GONE);
                layout = findViewById(R.id.linePrivateHint);
                if (layout != null)
                    layout.setVisibility(View.GONE);

                // Register变更为Option
                TextView textView = findViewById(R.id.textOption);
                textView.setText("设置");
            }
        });
    }

    /**
     * One dialog serves both login and registration. isLoginFromRegister only relabels the two
     * options and selects the phone screen; the WeChat option behaves the same in both modes.
     */
    private void openSelectLoginWayDialog(final boolean isLoginFromRegister) {
        // 建立并显示弹出框
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setIcon(R.drawable.ic_person_black_24dp);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
        View view = layoutInflater.inflate(R.layout.dialog_select_way, null);
        if (isLoginFromRegister) {
            TextView textView = view.findViewById(R.id.txtWeixin);
            textView.setText("微信注册");
            textView = view.findViewById(R.id.txtPhone);
            textView.setText("手机注册");
        }

        alert.setView(view);

        // 使用微信方式登录
        LinearLayout linearLayout = view.findViewById(R.id.lineWeixin);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any earlier code is cleared so that onResume starts a WeChat login only after a
                // new code has been set.
                MyApplication.getInstance().setWxRespCode("");
                // 调用微信登录
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "example_state";
                // The auth request is sent only when an app ID has been fetched. Otherwise tapping
                // just closes the dialog.
                if (!MyApplication.getInstance().getWeiXID().isEmpty())
                    MyApplication.getInstance().getWxApi().sendReq(req);

                alert.dismiss();
            }
        });

        // 使用手机方式登录
        linearLayout = view.findViewById(R.id.linePhone);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.getInstance().setWxRespCode("");
                // Registration opens its screen with the PHONE_REGISTER extra and no result. Login
                // is started for result so onActivityResult can switch the UI when it returns
                // RESULT_OK.
                if (isLoginFromRegister) {
                    Intent intent = new Intent(MainActivity.this, RegisterByPhoneActivity.class);
                    intent.putExtra("phoneProcessType", RegisterByPhoneActivity.PHONE_REGISTER);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, LoginByPhoneActivity.class);
                    startActivityForResult(intent, MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH);
                }

                alert.dismiss();
            }
        });

        alert.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.clearTempFiles();
    }

    //监听返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first press, or any press more than 2000 ms after the last hint, shows the hint and
        // resets the window. A press within 2000 ms finishes the activity. For example, presses at
        // 10000 and 11500 finish, while presses at 10000 and 12500 show the hint twice.
        if((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_DOWN))
        {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Consuming the event stops the default back handling, which would otherwise finish on
            // the first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to this screen always counts as leaving any open safe.
        MyApplication.getInstance().setSafeArchiveOpened(false);

        // 未登录且已取得微信授权时，使用微信登录
        if (!MyApplication.getInstance().getHaveLogin() && !MyApplication.getInstance().getWxRespCode().isEmpty()) {
            // A WeChat code login runs only when the user is not logged in and a response code is
            // stored. On failure the UI stays unchanged.
            LoginUtils.LoginResponseInterface responseInterface = new LoginUtils.LoginResponseInterface() {
                @Override
                public void loginResponse(boolean isSuccess) {
                    if (isSuccess) {
                        getWeixinUserinfo();
                        setAfterLoginMainview();
                    }
                }
            };
            LoginUtils loginUtils = new LoginUtils(this, responseInterface);
            loginUtils.doLoginByWeixin();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The UI switches only for RESULT_OK with the refresh request code while logged in. The
        // checkbox below is resynced after every result, because the privacy screen may have
        // changed the flag.
        if (resultCode == RESULT_OK) {
            // 从手机登录等界面返回后，更新已经登录的UI界面状态
            if (requestCode == MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH) {
                if (MyApplication.getInstance().getHaveLogin())
                    setAfterLoginMainview();
            }
        }

        CheckBox checkBox = findViewById(R.id.checkPrivate);
        checkBox.setChecked(MyApplication.getUserPrivatePermission());
    }

    // 获取微信用户信息
    private void getWeixinUserinfo() {
        // Builds the userinfo URL from the access token and openid held in MyApplication and
        // issues the request on a new thread. The response callback posts all view changes and the
        // follow-up request to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = HttpUtils.WEIXIN_URL + "sns/userinfo?access_token=" +
                        MyApplication.getInstance().getAccess_token() +
                        "&openid=" + MyApplication.getInstance().getOpenid();
                HttpUtils.ResponseInterface wxRespInterface = new HttpUtils.ResponseInterface() {
                    @Override
                    public void getBody(String strBody, String tag) {
                        if (tag.equals("netTimeout")) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        if (tag.equals("weixin")) {
                            final HashMap<String, Object> mapResp = HttpUtils.jsonToMap(strBody);
                            final String nickname = HttpUtils.getStrFromMap(mapResp, "nickname");
                            final String headimgurl = HttpUtils.getStrFromMap(mapResp, "headimgurl");
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 设置头像
                                    if (!headimgurl.isEmpty()) {
                                        ImageView imageView = findViewById(R.id.imageViewUser);
                                        // Picasso loads the avatar asynchronously, shows the
                                        // default person icon until it arrives, and scales it to
                                        // 64 by 64 pixels.
                                        Picasso.get().load(headimgurl).placeholder(R.drawable.ic_person_black_24dp).resize(64, 64).into(imageView);
                                    }

                                    // 设置用户名
                                    if (!nickname.isEmpty()) {
                                        TextView textView = findViewById(R.id.textViewTitle);
                                        textView.setText(nickname);
                                    }

                                    // 向服务器保存用户的微信用户昵称
                                    String json = "{\"token\":\"" + MyApplication.getLoginToken() + "\",\"petname\":" + JSONObject.quote(nickname) + "}";
                                    HttpUtils.getInstance().addHttpRequestBean(null, "setPetName", json, "login/setPetName");
                                }
                            });
                        }
                    }
                };
                HttpUtils.getInstance().getHttpResponse(wxRespInterface, "weixin", url);
            }
        }).start();
    }

    /**
     * True only when an active network exists and its type is Wi-Fi. No network, or mobile data,
     * yields false.
     */
    private boolean isWifiConnect() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
            return true;
        }
        return false;
    }
}
