/*
 * Screen for buying VIP time through WeChat Pay. The pay button posts an "order/pay" request; a
 * successful reply carries payment parameters, which are packed into a PayReq and sent through
 * MyApplication's WeChat API, and its order number is kept in out_trade_no. When the user comes
 * back to the screen, onResume sees that number and calls queryPay, which posts "order/queryPay".
 * On success it stores the new expiry date in MyApplication and closes the screen. onCreate shows
 * the date one year after the later of the current expiry and now.
 */
package com.milenor.www.mysafe.payment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.HttpUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class WeixinPayActivity extends AppCompatActivity {
    /**
     * Order number from the last successful pay reply; empty until doPayment succeeds, which keeps
     * onResume from querying.
     */
    private String out_trade_no = "";
    private void doPayment() {
        // Each UI step in this callback is posted through runOnUiThread, so the toasts and the
        // WeChat call run on the main thread.
        HttpUtils.ResponseInterface paymentCallback = new HttpUtils.ResponseInterface() {
            @Override
            public void getBody(String body, String action) {
                // The action string is either the tag passed to addHttpRequestBean or
                // "netTimeout"; any other value is ignored.
                if (action.equals("netTimeout")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WeixinPayActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (action.equals("pay")) {
                    HashMap<String, Object> map = HttpUtils.jsonToMap(body);
                    // errorcode 0 means the order was created; any other value shows the server's
                    // "message" field.
                    if (Integer.parseInt(map.get("errorcode").toString()) == 0) {
                        HashMap<String, Object> map2 = HttpUtils.getMapData(map);
                        final String appid = HttpUtils.getStrFromMap(map2, "appid");
                        final String partnerid = HttpUtils.getStrFromMap(map2, "partnerid");
                        final String prepayid = HttpUtils.getStrFromMap(map2, "prepayid");
                        final String packageStr = HttpUtils.getStrFromMap(map2, "package");
                        final String noncestr = HttpUtils.getStrFromMap(map2, "noncestr");
                        final String timestamp = HttpUtils.getStrFromMap(map2, "timestamp");
                        final String sign = HttpUtils.getStrFromMap(map2, "sign");
                        // Saved before the request goes to WeChat, so that when control returns to
                        // this activity, onResume finds the number and asks for the result.
                        out_trade_no = HttpUtils.getStrFromMap(map2, "outtradeno");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each field is copied unchanged from the server's data map into
                                // the WeChat request object.
                                PayReq request = new PayReq();
                                request.appId = appid;
                                request.partnerId = partnerid;
                                request.prepayId= prepayid;
                                request.packageValue = packageStr;
                                request.nonceStr= noncestr;
                                request.timeStamp= timestamp;
                                request.sign= sign;
                                MyApplication.getInstance().getWxApi().sendReq(request);
                            }
                        });
                    } else {
                        String message = HttpUtils.getStrFromMap(map, "message");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WeixinPayActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        };
        // The JSON body is built by string concatenation with the login token and a fixed amount
        // of 6.00; the tag "pay" comes back as the action in getBody.
        String requestBody = "{\"token\":\"" + MyApplication.getLoginToken() + "\",\"cashnum\":6.00}";
        HttpUtils.getInstance().addHttpRequestBean(paymentCallback, "pay",
                requestBody, "order/pay");
    }
    private void queryPay() {
        HttpUtils.ResponseInterface paymentCallback = new HttpUtils.ResponseInterface() {
            @Override
            public void getBody(String body, String action) {
                if (action.equals("netTimeout")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WeixinPayActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (action.equals("queryPay")) {
                    HashMap<String, Object> map = HttpUtils.jsonToMap(body);
                    if (Integer.parseInt(map.get("errorcode").toString()) == 0) {
                        HashMap<String, Object> map2 = HttpUtils.getMapData(map);
                        // The expiry comes back as a string of a long; once stored in
                        // MyApplication it is what onCreate reads through getExpireDate next time.
                        long expireDate = Long.parseLong(HttpUtils.getStrFromMap(map2, "expireDate"));
                        MyApplication.getInstance().setExpireDate(expireDate);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WeixinPayActivity.this, "订单支付成功", Toast.LENGTH_SHORT).show();
                                // Closing after success means the next visit to this screen
                                // computes its date from the new expiry.
                                finish();
                            }
                        });
                    } else {
                        String message = HttpUtils.getStrFromMap(map, "message");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WeixinPayActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        };
        // The query is keyed by the order number saved in doPayment.
        String requestBody = "{\"token\":\"" + MyApplication.getLoginToken() + "\",\"outtradeno\":\"" + out_trade_no + "\"}";
        HttpUtils.getInstance().addHttpRequestBean(paymentCallback, "queryPay",
                requestBody, "order/queryPay");
    }
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when the screen first opens, and the empty check skips the query
        // then; a failed query leaves the number set, so each later resume asks again.
        if (!out_trade_no.isEmpty()) {
            //如果结束后返回，则开始查询交易结果
            queryPay();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weixin_pay);
        LinearLayout lineBack = findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button btnPayment = findViewById(R.id.btnPayment);
        btnPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPayment();
            }
        });
        // While VIP time remains, the new year is counted from the expiry; otherwise it is counted
        // from now. For example, with three months left, the shown date is fifteen months ahead.
        long expireDate = MyApplication.getInstance().getExpireDate();
        //当前时间
        long currentTime = System.currentTimeMillis();
        if (expireDate > currentTime) {
            this.setDateArea(expireDate);
        } else {
            this.setDateArea(currentTime);
        }
    }

    /**
     * Adds one calendar year to baseTime and shows the result as yyyy/MM/dd in txtDate; only the
     * text changes.
     */
    private void setDateArea(long baseTime) {
        Date date = new Date(baseTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, 1);//把日期往后增加一年。
        String endDate = "支付后VIP截止日期：" + sdf.format(calendar.getTime());
        TextView txtDate = findViewById(R.id.txtDate);
        txtDate.setText(endDate);
    }
}
