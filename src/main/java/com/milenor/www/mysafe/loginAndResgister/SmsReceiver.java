/*
 * Listens for incoming SMS broadcasts and joins the bodies of all PDUs in one broadcast into a
 * single text. When that text contains SMS_PREFIX, it extracts the first run of five digits and
 * passes it as an int to the registered SmsInteraction. The activity registers it at runtime and
 * sets itself as the callback.
 */
package com.milenor.www.mysafe.loginAndResgister;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsReceiver extends BroadcastReceiver {

    private static final String SMS_PREFIX = "【示例公司】";
    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Null until setSmsInteraction is called; codes arriving before then are dropped.
     */
    private SmsInteraction smsInteraction = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
            SmsMessage[] messages = null;
            String msgText = "";
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Each PDU is one segment of a possibly multipart message, so the bodies are
                // concatenated in order.
                Object[] objects = (Object[]) bundle.get("pdus");
                messages = new SmsMessage[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) objects[i]);
                }

                StringBuffer buffer = new StringBuffer();
                for (SmsMessage message : messages) {
                    buffer.append(message.getMessageBody());
                }
                msgText = buffer.toString();
            }

            // 判断短信是否带有指定的前缀，如果是，获取其中的验证码
            if (msgText.indexOf(SMS_PREFIX) != -1) {
                String vCode = parseVertifyCode(msgText).trim();
                // parseVertifyCode returns either an empty string or exactly five ASCII digits, so
                // this check only rules out no match and parseInt cannot fail.
                if (vCode.length() == 5) {
                    int vertifyCode = Integer.parseInt(vCode);
                    if (smsInteraction != null) {
                        smsInteraction.setVertifyCode(vertifyCode);
                    }
                }
            }
        }
    }

    private String parseVertifyCode(String msg) {
        // The first five consecutive digits anywhere count, including digits inside a longer
        // number, e.g. "1234567" gives "12345".
        Matcher matcher = Pattern.compile("(?:\\d{5})").matcher(msg);
        StringBuffer stringBuffer = new StringBuffer(64) ;
        if(matcher.find()){
            stringBuffer.append(matcher.group());
        }
        return stringBuffer.toString();
    }

    public interface SmsInteraction{
        void setVertifyCode(int vertifycode);
    }

    public void setSmsInteraction(SmsInteraction smsInteraction) {
        this.smsInteraction = smsInteraction;
    }
}
