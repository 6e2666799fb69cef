/*
 * Drives one phone screen used for three flows, chosen by the "phoneProcessType" intent extra:
 * registering, binding a phone to the logged-in account, or changing the phone login password. As
 * the phone field changes, a server check marks the number as usable or not through
 * setPhoneNumberCheckState. That method sets the flags that gate both the get-code click and the
 * OK button. Getting a code starts a 60-second lockout timer, and an SmsReceiver registered in
 * onCreate can fill the code field through setVertifyCode. OK sends nation code, phone, code,
 * password and flow type in one request and closes the screen on success.
 */
package com.milenor.www.mysafe.loginAndResgister;

import android.Manifest;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.HttpUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import org.json.JSONObject;

import java.util.HashMap;

public class RegisterByPhoneActivity extends AppCompatActivity implements SmsReceiver.SmsInteraction {
    /**
     * Registered in onCreate with this activity as its callback and unregistered in onDestroy.
     */
    private SmsReceiver smsReceiver = new SmsReceiver();
    /**
     * Gates the get-code click. It is cleared when a code request is sent and set again by the
     * timer's onFinish; setPhoneNumberCheckState also sets or clears it when a server check result
     * arrives.
     */
    private Boolean canGetNextVertifyCode = true;
    /**
     * True only after the server check reported the number usable for the current flow; until then
     * the OK button shows a toast instead of calling registerPhone.
     */
    private Boolean canDoProcess = false;
    /**
     * Whether the password field currently shows plain text.
     */
    private boolean eyeOpen1 = false;
    /**
     * Null until the first code request; kept so onDestroy can cancel it.
     */
    private CountDownTimer countDownTimer;

    /**
     * Flow values read from the intent extra; the chosen one is also sent to the server as
     * regType.
     */
    public static final int PHONE_REGISTER = 1;
    public static final int PHONE_BINDING = 2;
    public static final int PHONE_CHANGE_PASS = 3;
    /**
     * Check states, passed only to setPhoneNumberCheckState; they are a separate set from the flow
     * constants even where the numbers match.
     */
    private static final int PHONE_UNCHECK = 0;
    private static final int PHONE_CHECK_NOEXIST = 1;
    private static final int PHONE_CHECK_EXIST = 2;
    private int phoneProcessType = PHONE_REGISTER;

    /**
     * Asks the server whether the combined number is already registered. The state change is
     * posted through runOnUiThread so the views are touched on the UI thread. A nonzero errorcode
     * leaves the check state as it was.
     */
    private void vertifyPhoneRegistered(String phone) {
        HttpUtils.ResponseInterface registerResponse = new HttpUtils.ResponseInterface() {
            public void getBody(String responseBody, String tag) {
                if (tag.equals("vertifyPhone")) {
                    final HashMap map = HttpUtils.jsonToMap(responseBody);
                    int errorcode = Integer.parseInt(map.get("errorcode").toString());
                    if (errorcode == 0) {
                        // The "exists" flag sits inside the reply's data part, read through
                        // getMapData.
                        final boolean exists = Boolean.parseBoolean(HttpUtils.getMapData(map).get("exists").toString());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (exists) {
                                    setPhoneNumberCheckState(PHONE_CHECK_EXIST);
                                } else {
                                    setPhoneNumberCheckState(PHONE_CHECK_NOEXIST);
                                }
                            }
                        });
                    }
                }
            }
        };

        // JSONObject.quote escapes the value, so quotes or backslashes typed in the field cannot
        // break the JSON body.
        String content = "{\"phone\":" + JSONObject.quote(phone) + "}";
        HttpUtils.getInstance().addHttpRequestBean(registerResponse, "vertifyPhone", content, "user/checkUserRegister");
    }

    /**
     * Does nothing if the nation code is shorter than 2 characters. Also does nothing, with no
     * message, if the trimmed phone has 10 or fewer characters. On success there is no feedback;
     * only a server error is shown. Returns whether the request was sent.
     */
    private boolean getVertifyCode() {
        String nationCode = ((EditText) findViewById(R.id.editNationCode)).getText().toString();
        if (nationCode.length() < 2) {
            Toast.makeText(RegisterByPhoneActivity.this, "国家代码输入有误", Toast.LENGTH_SHORT).show();
            return false;
        }
        String phone = ((EditText) findViewById(R.id.editPhone)).getText().toString().trim();
        if (phone.length() > 10) {
            HttpUtils.ResponseInterface getVertifyCodeResponse = new HttpUtils.ResponseInterface() {
                public void getBody(String responseBody, String tag) {
                    if (tag.equals("getVertifyCode")) {
                        HashMap map = HttpUtils.jsonToMap(responseBody);
                        int errorcode = Integer.parseInt(map.get("errorcode").toString());
                        if (errorcode != 0) {
                            final String message = HttpUtils.getStrFromMap(map, "message");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(RegisterByPhoneActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            };

            // The server key for a number is nation code, dash, trimmed phone; for example "86"
            // and "13800000000" give "86-13800000000", the same form the phone check and
            // registerPhone use.
            String phoneUniqueNumber = nationCode + "-" + phone;
            String content = "{\"phone\":" + JSONObject.quote(phoneUniqueNumber) + "}";
            HttpUtils.getInstance().addHttpRequestBean(getVertifyCodeResponse, "getVertifyCode", content, "user/getVertifyCode");
            return true;
        }
        return false;
    }

    /**
     * Validates in order: nation code of 2 or more characters, phone of 11 or more after trimming,
     * a non-empty trimmed code, and a password of 6 or more characters (not trimmed). It stops at
     * the first failure with a toast, then sends everything in one request. On errorcode 0 it
     * shows the server message, marks the app as having a phone when binding, and finishes the
     * activity; otherwise it only shows the message.
     */
    private void registerPhone() {
        String nationCode = ((EditText) findViewById(R.id.editNationCode)).getText().toString();
        if (nationCode.length() < 2) {
            Toast.makeText(RegisterByPhoneActivity.this, "国家代码输入有误", Toast.LENGTH_SHORT).show();
            return;
        }
        String phone = ((EditText) findViewById(R.id.editPhone)).getText().toString().trim();
        if (phone.length() < 11) {
            Toast.makeText(RegisterByPhoneActivity.this, "手机号码不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        String vertifyCode = ((EditText) findViewById(R.id.editVertifyCode)).getText().toString().trim();
        if (vertifyCode.isEmpty()) {
            Toast.makeText(RegisterByPhoneActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        String pass = ((EditText) findViewById(R.id.editPass)).getText().toString();
        if (pass.length() < 6) {
            Toast.makeText(RegisterByPhoneActivity.this, "密码太短", Toast.LENGTH_SHORT).show();
            return;
        }
        HttpUtils.ResponseInterface registerResponse = new HttpUtils.ResponseInterface() {
            public void getBody(String responseBody, String tag) {
                if (tag.equals("registerFinish")) {
                    HashMap map = HttpUtils.jsonToMap(responseBody);
                    final String message = HttpUtils.getStrFromMap(map, "message");
                    int errorcode = Integer.parseInt(map.get("errorcode").toString());
                    if (errorcode == 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(RegisterByPhoneActivity.this, message, Toast.LENGTH_SHORT).show();
                                if (phoneProcessType == PHONE_BINDING) {
                                    MyApplication.getInstance().setHavePhone(true);
                                }
                                RegisterByPhoneActivity.this.finish();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(RegisterByPhoneActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        };
        // Only the binding flow sends the login token; register and change-password send an empty
        // token string.
        String token = "";
        if (phoneProcessType == PHONE_BINDING) {
            token = MyApplication.getLoginToken();
        }
        String phoneUniqueNumber = nationCode + "-" + phone;
        // regType carries the flow constant as a bare number, e.g. 3 for a password change.
        String content = "{\"phone\":" + JSONObject.quote(phoneUniqueNumber) + ",\"code\":" + JSONObject.quote(vertifyCode) + ",\"pass\":" + JSONObject.quote(pass) + ",\"token\":\"" + token + "\",\"regType\":" + phoneProcessType + "}";
        HttpUtils.getInstance().addHttpRequestBean(registerResponse, "registerFinish", content, "user/registerFinish");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_by_phone);

        // 动态申请短信读取权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous; the rest of onCreate runs without waiting for the
            // user's answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, 1);
        }

        TextView textTitle = findViewById(R.id.textTitle);
        Button btnOK = findViewById(R.id.buttonOK);

        // Any extra value other than 2 or 3 keeps the default title and button text, yet is still
        // stored and later sent as regType.
        phoneProcessType = getIntent().getIntExtra("phoneProcessType", PHONE_REGISTER);
        switch (phoneProcessType) {
            case (PHONE_BINDING):
                textTitle.setText("绑定手机号码");
                btnOK.setText("绑定手机号");
                break;
            case (PHONE_CHANGE_PASS):
                textTitle.setText("修改手机登录密码");
                btnOK.setText("修改密码");
                break;
        }

        btnOK.setOnClickListener(new View.OnClickListener() {
            // 点击确定按钮，然后向服务器注册、绑定或修改密码
            public void onClick(View view) {
                if (canDoProcess) {
                    registerPhone();
                } else {
                    Toast.makeText(RegisterByPhoneActivity.this, "手机号码不符合要求", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 弹出注册界面时，默认显示键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Starts with no check mark and canDoProcess false, so OK is refused until a server check
        // succeeds.
        setPhoneNumberCheckState(PHONE_UNCHECK);

        // 当手机号码输入完毕后，如果是注册、绑定手机，检查手机号是否已经注册；如果是修改密码，检查手机号是否已经绑定。
        final EditText editPhone = findViewById(R.id.editPhone);
        editPhone.requestFocus();
        editPhone.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Runs after every edit. A short nation code shows a toast on each keystroke and skips
            // the check. A phone over 10 characters triggers a server check per keystroke, and 9
            // or 10 characters reset the state to unchecked. For example, deleting one digit from
            // an 11-digit number clears the old result, while 8 or fewer characters leave the
            // state untouched.
            public void afterTextChanged(Editable editable) {
                String nationCode = ((EditText) findViewById(R.id.editNationCode)).getText().toString();
                if (nationCode.length() < 2) {
                    Toast.makeText(RegisterByPhoneActivity.this, "国家代码输入有误", Toast.LENGTH_SHORT).show();
                    return;
                }
                String phone = editable.toString().trim();
                if (phone.length() > 10) {
                    String phoneUniqueNumber = nationCode + "-" + phone;
                    vertifyPhoneRegistered(phoneUniqueNumber);
                } else if (phone.length() > 8) {
                    setPhoneNumberCheckState(PHONE_UNCHECK);
                }
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        // The receiver listens for incoming SMS at runtime and reports parsed codes back through
        // setVertifyCode.
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        smsReceiver.setSmsInteraction(this);
        registerReceiver(smsReceiver, intentFilter);

        // 点击获取验证码的响应事件
        LinearLayout lineGetCode = findViewById(R.id.lineGetCode);
        lineGetCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clicks are ignored while the lockout runs or after a failed phone check.
                if (!canGetNextVertifyCode) {
                    return;
                }
                if (!getVertifyCode()) {
                    return;
                }
                // The flag is cleared only after a request was actually sent, so an invalid number
                // does not start the lockout.
                canGetNextVertifyCode = false;

                // 等待 60 秒后才能再次获取验证码
                final TextView txtGetVertifyCode = findViewById(R.id.txtGetCode);
                txtGetVertifyCode.setText("60秒后获取");
                // Runs 60000 ms, ticking every 1000 ms; onTick gets the remaining milliseconds,
                // and integer division turns e.g. 42500 into 42.
                countDownTimer = new CountDownTimer(60000, 1000) {

                    @Override
                    public void onTick(long l) {    // 每隔 1 秒，显示时间
                        txtGetVertifyCode.setText(l / 1000 + "秒后获取");
                    }

                    @Override
                    public void onFinish() {    // 60 秒后，重新设置可以获取验证码
                        canGetNextVertifyCode = true;
                        txtGetVertifyCode.setText("获取验证码");
                    }
                };
                countDownTimer.start();
            }
        });

        // 切换密码的明文和密文显示
        LinearLayout lineShowPass = findViewById(R.id.lineShowPass);
        lineShowPass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EditText editPass = findViewById(R.id.editPass);
                ImageView imgEye = findViewById(R.id.imgEye);
                if (eyeOpen1) {
                    // Each variant is ORed with TYPE_CLASS_TEXT, since a variation only applies
                    // within its input class.
                    editPass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    imgEye.setImageResource(R.drawable.ic_remove_red_eye_gray_24dp);
                    eyeOpen1 = false;
                } else {
                    editPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    imgEye.setImageResource(R.drawable.ic_remove_red_eye_blue_24dp);
                    eyeOpen1 = true;
                }
            }
        });

        LinearLayout lineBack = findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Maps the check result and the current flow to the icon, the hint text and both gating flags.
     * For register and binding a number not yet in use is good. For a password change the number
     * must already exist, so the outcomes are mirrored. The hint text is only set in the
     * change-password case; the other visible case shows whatever text the view already holds.
     */
    private void setPhoneNumberCheckState(int state) {
        ImageView imgCheck = findViewById(R.id.imgCheck);
        TextView txtCheckPhone = findViewById(R.id.txtCheckPhone);
        switch (state) {
            case PHONE_UNCHECK: // 没有验证的状态
                imgCheck.setImageDrawable(null);
                txtCheckPhone.setVisibility(View.INVISIBLE);
                canDoProcess = false;
                break;
            case PHONE_CHECK_NOEXIST:   // 手机号码没有被注册或绑定
                switch (phoneProcessType) {
                    case PHONE_REGISTER:  // 注册：没有被注册时显示绿钩
                    case PHONE_BINDING:    // 绑定：没有被绑定时绿钩
                        imgCheck.setImageResource(R.drawable.ic_done_green_24dp);
                        txtCheckPhone.setVisibility(View.INVISIBLE);
                        canGetNextVertifyCode = true;
                        canDoProcess = true;
                        break;
                    case PHONE_CHANGE_PASS: // 修改密码：没有被绑定时叉叉
                        imgCheck.setImageResource(R.drawable.ic_no_red_24dp);
                        txtCheckPhone.setVisibility(View.VISIBLE);
                        txtCheckPhone.setText("手机号码还没有被绑定");
                        canGetNextVertifyCode = false;
                        canDoProcess = false;
                        break;
                }
                break;
            case PHONE_CHECK_EXIST:   // 手机号码已经被注册或绑定
                switch (phoneProcessType) {
                    case PHONE_REGISTER:  // 注册：已经被注册时显示叉叉
                    case PHONE_BINDING:    // 绑定：已经被绑定时显示叉叉
                        imgCheck.setImageResource(R.drawable.ic_no_red_24dp);
                        txtCheckPhone.setVisibility(View.VISIBLE);
                        canGetNextVertifyCode = false;
                        canDoProcess = false;
                        break;
                    case PHONE_CHANGE_PASS: // 修改密码：已经被绑定时显示绿钩
                        imgCheck.setImageResource(R.drawable.ic_done_green_24dp);
                        txtCheckPhone.setVisibility(View.INVISIBLE);
                        canGetNextVertifyCode = true;
                        canDoProcess = true;
                        break;
                }
                break;
        }
    }

    /**
     * Called from SmsReceiver.onReceive with the parsed code, overwriting whatever the user typed
     * in the code field.
     */
    public void setVertifyCode(int vertifyCode) {
        EditText editVertifyCode = findViewById(R.id.editVertifyCode);
        editVertifyCode.setText(vertifyCode + "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with registerReceiver in onCreate; cancelling the timer keeps onTick
        // and onFinish from touching the views after the activity is gone.
        unregisterReceiver(smsReceiver);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
