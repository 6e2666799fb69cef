/*
 * Drives RegisterByPhoneActivity under Robolectric against the test server in its three modes:
 * registering from the home screen, binding a phone to a logged-in account from the options
 * screen, and changing the password from the login screen's forgotten-password link. Each flow
 * reaches a code through requestCode, which waits for enterPhone's server check, asks for a code
 * and then reads the code the server issued through Accounts.smsCode. receiveSms plays the
 * network's part by broadcasting hand-built PDUs, so the screen's own SMS handling fills in the
 * code. After each test, the requests still in flight are waited out.
 */
package com.milenor.www.mysafe.account;

import static com.milenor.www.mysafe.account.Accounts.text;
import static com.milenor.www.mysafe.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.milenor.www.mysafe.MainActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;
import com.milenor.www.mysafe.commonUtils.AESECBHelper;
import com.milenor.www.mysafe.commonUtils.MyApplication;
import com.milenor.www.mysafe.loginAndResgister.LoginByPhoneActivity;
import com.milenor.www.mysafe.loginAndResgister.RegisterByPhoneActivity;
import com.milenor.www.mysafe.options.OptionsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** RegisterByPhoneActivity's three flows with the server's SMS code: register, bind a phone, change the password. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Runs after every test and waits on TestSupport for the server requests the test left
     * running.
     */
    @After
    public void finishRequests() throws Exception {
        TestSupport.waitForRequests();
    }

    /**
     * The full path from home, ending with a direct phone login that proves the server stored the
     * new account.
     */
    @Test
    public void registerWithSmsAutoFill() throws Exception {
        MainActivity home = Accounts.home().get();
        // The privacy box is ticked before the register line is tapped, the order a person follows
        // on the home screen.
        home.findViewById(R.id.checkPrivate).performClick();
        home.findViewById(R.id.lineRegister).performClick();
        // Register opens a dialog first, and the dialog's phone row is what starts
        // RegisterByPhoneActivity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("手机注册", ((TextView) dialog.findViewById(R.id.txtPhone)).getText().toString());
        dialog.findViewById(R.id.linePhone).performClick();
        RegisterByPhoneActivity register = Accounts.follow(home, RegisterByPhoneActivity.class).get();

        String number = Accounts.newNumber();
        String code = requestCode(register, number);
        // The server's code is wrapped in a full message, so the assertion shows the code reaches
        // editVertifyCode with no typing.
        receiveSms("【示例公司】您的验证码是" + code + "，5分钟内有效。");
        assertEquals(code, text(register, R.id.editVertifyCode));
        type(register, R.id.editPass, "register1");
        register.findViewById(R.id.buttonOK).performClick();
        // Registering is a server call, so the success toast is awaited instead of being read
        // right after the click.
        Accounts.waitForToast("注册成功");
        assertTrue(register.isFinishing());
        // An errorcode of 0 from a fresh phone login with this number and password confirms that
        // the account exists on the server.
        assertEquals(0, Accounts.loginByPhone(number, "register1").get("errorcode").getAsInt());
    }

    @Test
    public void smsAutoFillTakesOnlyTheCompanysCode() throws Exception {
        // Built directly, without the home screen, because only the screen's handling of incoming
        // SMS is exercised.
        RegisterByPhoneActivity register = Robolectric.buildActivity(RegisterByPhoneActivity.class).setup().get();
        // A code message without the bracketed signature at its front must leave the field empty.
        receiveSms("您的验证码是54321");
        assertEquals("", text(register, R.id.editVertifyCode));
        // a long SMS comes in parts: the code may be split between them
        receiveSms("【示例公司】您的验证码是12", "345，5分钟内有效。");
        // The parts are read as one text: 12 from the first part and 345 from the second give
        // 12345.
        assertEquals("12345", text(register, R.id.editVertifyCode));
    }

    @Test
    public void registerRefusals() throws Exception {
        RegisterByPhoneActivity register = Robolectric.buildActivity(RegisterByPhoneActivity.class).setup().get();
        // A number that is already registered shows the txtCheckPhone warning, and OK is then
        // refused at once with a toast.
        enterPhone(register, Accounts.registered());
        assertEquals(View.VISIBLE, register.findViewById(R.id.txtCheckPhone).getVisibility());
        register.findViewById(R.id.buttonOK).performClick();
        assertEquals("手机号码不符合要求", ShadowToast.getTextOfLatestToast());

        String code = requestCode(register, Accounts.newNumber());
        // The wrong code is chosen to differ from the issued one: if the server sent 11111, then
        // 22222 is typed; otherwise 11111 is typed.
        type(register, R.id.editVertifyCode, code.equals("11111") ? "22222" : "11111");
        type(register, R.id.editPass, "short");
        register.findViewById(R.id.buttonOK).performClick();
        // This toast is read right after the click with no wait, unlike the wrong-code refusal,
        // which waits for the server.
        assertEquals("密码太短", ShadowToast.getTextOfLatestToast());
        type(register, R.id.editPass, "register1");
        register.findViewById(R.id.buttonOK).performClick();
        Accounts.waitForToast("验证码错误");
        // A refused code leaves the screen open for another try.
        assertFalse(register.isFinishing());
    }

    /**
     * The account comes from the server's WeChat login calls made directly, so it has no phone
     * until this test binds one.
     */
    @Test
    public void bindPhoneFromOptions() throws Exception {
        // a WeChat account logged in, as WXEntryActivity and MainActivity leave the app
        JsonObject access = Accounts.post("login/getAccess", Accounts.body("resp", AESECBHelper.encrypt("code" + Accounts.newNumber())))
                .getAsJsonObject("data");
        // The server sends the unionid encrypted with AESECBHelper, and it is decrypted before
        // being passed to loginByWeixin.
        String unionid = AESECBHelper.decrypt(access.get("uni").getAsString());
        String token = Accounts.post("login/loginByWeixin", Accounts.body("unionid", unionid, "refresh_token", "r"))
                .getAsJsonObject("data").get("token").getAsString();
        // Puts the app into the logged-in state with this account's token before the options
        // screen is built.
        MyApplication.setLoginToken(token);
        MyApplication.getInstance().setHaveLogin(true);
        // The controller is kept so that the screen can be paused and resumed after the bind.
        ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class).setup();
        OptionsActivity options = controller.get();
        // An account with no phone is offered binding on this row.
        assertEquals("绑定手机号码", text(options, R.id.txtPhone));

        options.findViewById(R.id.line_ChangePhonePass).performClick();
        RegisterByPhoneActivity bind = Accounts.follow(options, RegisterByPhoneActivity.class).get();
        assertEquals("绑定手机号码", text(bind, R.id.textTitle));
        String number = Accounts.newNumber();
        // In this flow the code is typed by hand rather than delivered by SMS.
        type(bind, R.id.editVertifyCode, requestCode(bind, number));
        type(bind, R.id.editPass, "bind123");
        bind.findViewById(R.id.buttonOK).performClick();
        Accounts.waitForToast("绑定成功");
        assertTrue(bind.isFinishing());
        // After the pause and resume, txtPhone must read the changed label; the test checks the
        // screen only at this point.
        controller.pause().resume();
        assertEquals("修改手机登录密码", text(options, R.id.txtPhone));
        // the phone now logs in to the WeChat account
        assertEquals(0, Accounts.loginByPhone(number, "bind123").get("errorcode").getAsInt());
        // A relogin with the original token reports havePhone, which shows the bind reached the
        // same account the WeChat login created.
        assertTrue(Accounts.post("login/relogin", Accounts.body("token", token)).getAsJsonObject("data").get("havePhone").getAsBoolean());
    }

    @Test
    public void changePasswordThenLogin() throws Exception {
        String number = Accounts.registered();
        LoginByPhoneActivity login = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
        login.findViewById(R.id.lineForgetPass).performClick();
        RegisterByPhoneActivity change = Accounts.follow(login, RegisterByPhoneActivity.class).get();
        assertEquals("修改手机登录密码", text(change, R.id.textTitle));
        // This flow refuses an unregistered number, the reverse of registration: here the number
        // must already be bound.
        enterPhone(change, Accounts.newNumber());
        assertEquals("手机号码还没有被绑定", text(change, R.id.txtCheckPhone));

        // The registered number then passes the check and receives a code.
        type(change, R.id.editVertifyCode, requestCode(change, number));
        type(change, R.id.editPass, "changed1");
        change.findViewById(R.id.buttonOK).performClick();
        Accounts.waitForToast("密码修改成功");
        assertTrue(change.isFinishing());

        // The same login instance is used again, since starting the change screen did not finish
        // it.
        type(login, R.id.editPhone, number);
        type(login, R.id.editPass, "changed1");
        login.findViewById(R.id.btnLogin).performClick();
        // Logging in is asynchronous, so the login screen finishing is the signal, and the success
        // toast must have appeared by then.
        TestSupport.waitUntil("the login", login::isFinishing);
        assertTrue(ShadowToast.showedToast("登录成功"));
    }

    /** Types the phone number and waits for the server's check of it. */
    private static void enterPhone(RegisterByPhoneActivity screen, String number) throws Exception {
        // The image is cleared first so that a drawable left by an earlier check cannot end the
        // wait; this lets one screen be checked twice, as registerRefusals does.
        ImageView check = screen.findViewById(R.id.imgCheck);
        check.setImageDrawable(null);
        type(screen, R.id.editPhone, number);
        TestSupport.waitUntil("the phone check", () -> check.getDrawable() != null);
    }

    /** Enters a phone the flow accepts and has the server send it a code. */
    private static String requestCode(RegisterByPhoneActivity screen, String number) throws Exception {
        enterPhone(screen, number);
        // INVISIBLE means this flow accepted the number; only then is the code requested.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.txtCheckPhone).getVisibility());
        screen.findViewById(R.id.lineGetCode).performClick();
        // The code is polled from the server's record for this number until it appears.
        TestSupport.waitUntil("the SMS code", () -> Accounts.smsCode(number) != null);
        return Accounts.smsCode(number);
    }

    /** Does the phone network's part: an SMS_RECEIVED broadcast with one SMS-DELIVER PDU per part. */
    private static void receiveSms(String... parts) {
        Application application = RuntimeEnvironment.getApplication();
        // The broadcast below requires RECEIVE_SMS of its receivers, so the application is granted
        // it first, which lets the app's own receiver get the message.
        shadowOf(application).grantPermissions(Manifest.permission.RECEIVE_SMS);
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Each part becomes its own PDU, in order, as the platform delivers a long message.
            pdus[i] = deliverPdu("10690000", parts[i]);
        }
        // The format 3gpp tells SmsMessage.createFromPdu to parse these as GSM PDUs.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp");
        application.sendBroadcast(sms, Manifest.permission.RECEIVE_SMS);
        // Runs the receiver on the main looper so that the code field is filled before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /** A GSM 03.40 SMS-DELIVER PDU with the text in UCS-2. */
    private static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                // no service centre address
        pdu.write(0x04);                                // SMS-DELIVER, no more messages to send
        pdu.write(sender.length());                     // sender: digit count, type, swapped BCD digits
        pdu.write(0x81);
        for (int i = 0; i < sender.length(); i += 2) {
            // Digits are packed two to a byte with the second digit in the high nibble: digits 1
            // and 0 give 0x01, and a lone last digit 7 is padded to 0xF7.
            int high = i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (sender.charAt(i) - '0'));
        }
        pdu.write(0x00);                                // protocol identifier
        pdu.write(0x08);                                // data coding: UCS-2
        pdu.writeBytes(new byte[]{0x52, 0x21, 0x71, 0x21, 0x43, 0x65, 0x23});  // 25-12-17 12:34:56 +08:00
        // UCS-2 takes two octets per character, and for this coding the length byte counts octets,
        // so a 10-character part writes 20.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }
}
