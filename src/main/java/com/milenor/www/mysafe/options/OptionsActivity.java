/*
 * Shows the account settings screen and sends each tap to the screen or dialog that handles it.
 * Phone-binding and VIP views are redrawn from values held by MyApplication, once in onCreate and
 * again on each onResume, so changes made on other screens show up on return. Logout and account
 * deletion both first save the current login token and then clear the stored one. They then hand
 * the saved token to doLogout, whose server reply decides whether the app process is ended.
 */
package com.milenor.www.mysafe.options;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.HttpUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;
import com.milenor.www.mysafe.loginAndResgister.RegisterByPhoneActivity;
import com.milenor.www.mysafe.payment.WeixinPayActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class OptionsActivity extends AppCompatActivity {

    /**
     * Posts the given token to the logout endpoint asynchronously; the reply arrives later in
     * getBody, which finishes this activity and ends the whole process only when the server
     * reports errorcode 0.
     */
    private void doLogout(String nowToken) {        //退出登录

        HttpUtils.ResponseInterface httpResponse = new HttpUtils.ResponseInterface() {
            @Override
            public void getBody(String httpBody, final String tag) {
                // A network failure is reported with the tag "netTimeout" instead of the request
                // tag, so it is checked first and returns before any body parsing; runOnUiThread
                // makes sure the Toast is shown on the UI thread whichever thread delivers the
                // callback.
                if (tag.equals("netTimeout"))   //如果出现错误，就弹出错误信息
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(OptionsActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                if (tag.equals("doLogout")) {
                    HashMap<String, Object> hashMap = HttpUtils.jsonToMap(httpBody);
                    // A nonzero errorcode takes no action and shows no message, so the user stays
                    // on this screen even though the caller has already cleared the stored token.
                    int errorcode = Integer.parseInt(hashMap.get("errorcode").toString());
                    if (errorcode == 0) {
                        finish();
                        // finish alone would only close this screen; System.exit also stops every
                        // other activity and the process itself.
                        System.exit(0); //退出程序。
                    }
                }
            }
        };

        // The token is pasted straight between quotes, e.g. a token abc gives {"token":"abc"}.
        String inJson = "{\"token\":\"" + nowToken + "\"}";
        // The tag "doLogout" is what getBody matches against, so it must stay the same as the
        // string checked there.
        HttpUtils.getInstance().addHttpRequestBean(httpResponse, "doLogout", inJson, "login/doLogout");
    }

    /**
     * Picks one of two labellings for the phone row from MyApplication's getHavePhone flag; the
     * same row's click handler in onCreate reads that flag again to choose between binding and
     * password change.
     */
    private void setBindPhoneState() {

        ImageView imgPhone = findViewById(R.id.imgPhone);
        TextView txtPhone = findViewById(R.id.txtPhone);
        TextView txtPhoneInfo = findViewById(R.id.txtPhoneInfo);

        // Without a bound phone the row offers binding; with one it offers changing the phone
        // login password.
        if (!MyApplication.getInstance().getHavePhone()) {
            imgPhone.setImageResource(R.drawable.ic_phone_gray_24dp);
            txtPhone.setText("绑定手机号码");
            txtPhoneInfo.setText("绑定手机号码后可以使用手机号进行登录");
        } else {
            imgPhone.setImageResource(R.drawable.ic_lock_orange_24dp);
            txtPhone.setText("修改手机登录密码");
            txtPhoneInfo.setText("如果使用手机注册，在这里修改手机登录密码");

        }
    }

    /**
     * Shows the membership expiry date only while it is in the future. If it is past or zero, no
     * view is touched, so the layout's defaults or whatever an earlier call set stay in place.
     */
    private void setVIPState() {
        long ExpireDate = MyApplication.getInstance().getExpireDate();
        // ExpireDate is compared as epoch milliseconds against System.currentTimeMillis(), so any
        // value at or below the current time counts as not a member.
        if (ExpireDate > System.currentTimeMillis()) {

            Date out_to_confirm_date = new Date(ExpireDate);
            // The pattern yyyy/MM/dd gives year, month and day joined by slashes, formatted in the
            // device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
            String expireDateStr = formatter.format(out_to_confirm_date);

            String str = "会员到期日：" + expireDateStr + "  （续费）";

            ((TextView) findViewById(R.id.txtPayVIP)).setText(str);
            ((ImageView) findViewById(R.id.imgPayVIP)).setImageResource(R.drawable.vip);
            ((ImageView) findViewById(R.id.imgPerson)).setImageResource(R.drawable.ic_person_red_24dp);
            ((ImageView) findViewById(R.id.imgIcon)).setImageResource(R.drawable.mysafe);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_options);

        setBindPhoneState();     //设置电话状态


        ((LinearLayout) findViewById(R.id.line_ChangePhonePass)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getHavePhone is read at click time rather than cached, so the choice matches the
                // current state even if it changed since the labels were set.
                if (!MyApplication.getInstance().getHavePhone()) {             //没有登录电话，于是该功能就是绑定新号码，转到注册电话界面
                    Intent intent = new Intent(OptionsActivity.this, RegisterByPhoneActivity.class);
                    // The phoneProcessType extra tells RegisterByPhoneActivity which of its flows
                    // to run; both branches open the same activity and differ only in this value.
                    intent.putExtra("phoneProcessType", RegisterByPhoneActivity.PHONE_BINDING);
                    startActivity(intent);
                } else {                                 //在有登录电话的时候，直接到修改电话登录密码的界面
                    Intent intent = new Intent(OptionsActivity.this, RegisterByPhoneActivity.class);
                    intent.putExtra("phoneProcessType", RegisterByPhoneActivity.PHONE_CHANGE_PASS);
                    startActivity(intent);
                }
            }
        });


        setVIPState();   //设置会员续费状态

        ((LinearLayout) findViewById(R.id.line_PaymentVIP)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OptionsActivity.this, WeixinPayActivity.class);
                startActivity(intent);
            }
        });



        ((LinearLayout) findViewById(R.id.line_Pass)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only members reach SafeHintActivity; everyone else gets a one-button notice
                // dialog whose OK handler does nothing beyond the dialog's own dismissal.
                if (MyApplication.checkIsVIP()) {
                    Intent intent = new Intent(OptionsActivity.this, SafeHintActivity.class);
                    startActivity(intent);
                } else {
                    AlertDialog alertToVIP = new AlertDialog.Builder(OptionsActivity.this).create();
                    alertToVIP.setIcon(R.drawable.ic_lock_gray_24dp);
                    alertToVIP.setTitle("提示");
                    alertToVIP.setMessage("您还不是VIP会员。");
                    alertToVIP.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertToVIP.show();
                }
            }
        });


        ((LinearLayout) findViewById(R.id.lineBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();     //按返回按钮会结束本活动
            }
        });


        ((Button) findViewById(R.id.ExitAllButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Two-button confirmation; the negative button just lets the dialog close, and
                // only the positive button starts logout.
                AlertDialog alertToLogout = new AlertDialog.Builder(OptionsActivity.this).create();
                alertToLogout.setIcon(R.drawable.ic_person_black_24dp);
                alertToLogout.setTitle("退出登录");
                alertToLogout.setMessage("您确定要退出登录吗？");
                alertToLogout.setButton(AlertDialog.BUTTON_NEGATIVE, "否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing.
                    }
                });
                alertToLogout.setButton(AlertDialog.BUTTON_POSITIVE, "退出登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The token has to be read before it is cleared, because doLogout sends it
                        // to the server after the stored copy has already been blanked.
                        String nowToken = MyApplication.getLoginToken();    //先保存住token
                        MyApplication.setLoginToken("");
                        doLogout(nowToken);
                    }
                });
                alertToLogout.show();
            }
        });

        ((LinearLayout) findViewById(R.id.line_ChangeIcon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same membership gate as the safe-hint row, here guarding the icon-change screen.
                if (MyApplication.checkIsVIP()) {       //是VIP才能使用图标更换
                    Intent intent = new Intent(OptionsActivity.this, ChangeAppIconActivity.class);
                    startActivity(intent);
                } else {
                    AlertDialog alertToVIP = new AlertDialog.Builder(OptionsActivity.this).create();
                    alertToVIP.setIcon(R.drawable.ic_lock_gray_24dp);
                    alertToVIP.setTitle("提示");
                    alertToVIP.setMessage("您还不是VIP会员。");
                    alertToVIP.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertToVIP.show();
                }
            }
        });


        ((LinearLayout) findViewById(R.id.lineSuggest)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OptionsActivity.this, SuggestActivity.class);
                startActivity(intent);
            }
        });

        ((LinearLayout) findViewById(R.id.line_Get_Pass)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OptionsActivity.this, GetPasswordActivity.class);
                startActivity(intent);
            }
        });


        ((LinearLayout) findViewById(R.id.line_DelUser)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Account deletion goes through two confirmation dialogs and then a success notice
                // before any request is sent; backing out at either confirmation leaves the token
                // untouched.
                AlertDialog alertInit = new AlertDialog.Builder(OptionsActivity.this).create();
                alertInit.setIcon(R.drawable.ic_help_outline_black_24dp);
                alertInit.setTitle("注销账户");
                alertInit.setMessage("您确定要注销您自己的账户吗？注销后您的所有信息都将失去！");
                alertInit.setButton(AlertDialog.BUTTON_NEGATIVE, "不注销   ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
                alertInit.setButton(AlertDialog.BUTTON_POSITIVE, "注销", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //再次确认一遍
                        AlertDialog alertInitAgain = new AlertDialog.Builder(OptionsActivity.this).create();
                        alertInitAgain.setIcon(R.drawable.ic_help_outline_black_24dp);
                        alertInitAgain.setTitle("再次确认注销账户");
                        alertInitAgain.setMessage("您再次确认是否要注销您自己的账户？注销后您的所有信息都将再也找不到了！");
                        // In this second dialog the NEGATIVE slot holds the confirming action and
                        // the POSITIVE slot holds the cancel, the reverse of the first dialog's
                        // layout.
                        alertInitAgain.setButton(AlertDialog.BUTTON_NEGATIVE, "确定注销   ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //在这里执行　退出登录的功能。
                                String nowToken = MyApplication.getLoginToken();    //先保存住token
                                // The stored token is cleared as soon as deletion is confirmed,
                                // but the saved copy is only sent once the success notice is
                                // acknowledged.
                                MyApplication.setLoginToken("");

                                final AlertDialog alertAfterDeleteAccount = new AlertDialog.Builder(OptionsActivity.this).create();
                                alertAfterDeleteAccount.setIcon(R.drawable.ic_highlight_off_gray_24dp);
                                alertAfterDeleteAccount.setTitle("注销账户成功");
                                alertAfterDeleteAccount.setMessage("账户已经注销。\n为了保证您的信息安全，账户信息还将为您保留15天，在这段时间内您还可以用原账户找回您的信息！");
                                alertAfterDeleteAccount.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // nowToken is captured by this inner listener, which Java
                                        // allows because the local is never reassigned.
                                        doLogout(nowToken);
                                    }
                                });
                                alertAfterDeleteAccount.show();

                            }
                        });
                        // Cancelling here only closes the dialog; the token has not been touched
                        // yet.
                        alertInitAgain.setButton(AlertDialog.BUTTON_POSITIVE, "先不注销", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        });
                        alertInitAgain.show();

                    }
                });
                alertInit.show();

            }
        });

    }   //onCreate


    @Override
    protected void onResume() {     //在从别的页面回来的时候，也许电话号码登录进入会员等后，回来要重新设置这些标记。比如，可以修改电话登录密码了，或者绑定电话号码了，VIP服务延长了
        // On the first start this runs right after onCreate, so both state setters run twice;
        // later it runs on every return from a child screen such as phone binding or payment.
        super.onResume();
        setBindPhoneState();     //设置电话状态
        setVIPState();   //设置会员续费状态
    }   //onResume

}
