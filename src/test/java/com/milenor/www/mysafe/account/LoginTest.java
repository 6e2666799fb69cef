/*
 * Drives the app's logins against the VendorServer test server: logging in again at start from a
 * kept token, phone login through LoginByPhoneActivity, refused logins and local input checks, and
 * WeChat login, in which the SDK's response is sent through MMessageActV2 into WXEntryActivity.
 * Two further tests check HttpUtils' request queue and its token-invalid check. Accounts are made
 * over HTTP as another phone would make them, so each test uses a fresh number, and the app starts
 * only with state put into MyApplication. Network answers arrive on other threads, so every check
 * waits through TestSupport.waitUntil, which idles the main looper.
 */
package com.milenor.www.mysafe.account;

import static com.milenor.www.mysafe.account.Accounts.text;
import static com.milenor.www.mysafe.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.milenor.www.mysafe.MainActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;
import com.google.gson.JsonObject;
import com.milenor.www.mysafe.commonUtils.AESECBHelper;
import com.milenor.www.mysafe.commonUtils.HttpUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;
import com.milenor.www.mysafe.loginAndResgister.LoginByPhoneActivity;
import com.milenor.www.mysafe.loginAndResgister.LoginUtils;
import com.milenor.www.mysafe.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Logging in: again at start with the kept token, by phone and by WeChat from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * HttpUtils is one instance shared by all tests in the JVM, so a request still running after
     * one test could otherwise answer into the next.
     */
    @After
    public void finishRequests() throws Exception {
        TestSupport.waitForRequests();
    }

    @Test
    public void autoLoginAtStart() throws Exception {
        // Registering and then logging in over HTTP gives a token the server knows; the token is
        // stored before home is built, so the start uses it to log in again.
        String token = Accounts.token(Accounts.registered());
        MyApplication.setLoginToken(token);
        MainActivity home = Accounts.home().get();

        Accounts.waitUntilLoggedIn(home);
        // Besides logging in, the start has fetched the WeChat AppID that the WeChat login depends
        // on.
        assertEquals("wx0123456789abcdef", MyApplication.getInstance().getWeiXID());
        assertEquals(View.GONE, home.findViewById(R.id.linearLogin).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.lineAgreement).getVisibility());
        assertTrue(MyApplication.getInstance().getHaveLogin());
        // The token MyApplication keeps and the one HttpUtils sends must be the same.
        assertEquals(token, HttpUtils.getInstance().getMyToken());
    }

    @Test
    public void loginByPhoneFromHome() throws Exception {
        String number = Accounts.registered();
        MainActivity home = Accounts.home().get();
        home.findViewById(R.id.checkPrivate).performClick();
        home.findViewById(R.id.linearLogin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.linePhone).performClick();
        // The login screen is started for a result, and Robolectric does not pass results between
        // activities built separately, so the test builds it from the recorded intent and later
        // hands its result back with receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        LoginByPhoneActivity login = Robolectric.buildActivity(LoginByPhoneActivity.class, started.intent).setup().get();

        type(login, R.id.editPhone, number);
        type(login, R.id.editPass, Accounts.PASS);
        login.findViewById(R.id.btnLogin).performClick();
        // The login screen finishes only once the server's answer has arrived, so isFinishing
        // marks the end of the round trip.
        TestSupport.waitUntil("the login", login::isFinishing);
        assertTrue(ShadowToast.showedToast("登录成功"));
        shadowOf(home).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals("设置", text(home, R.id.textOption));
        assertEquals(View.GONE, home.findViewById(R.id.linearLogin).getVisibility());
        assertEquals(MyApplication.getLoginToken(), HttpUtils.getInstance().getMyToken());
    }

    @Test
    public void refusedLoginsLeaveTheAppLoggedOut() throws Exception {
        // a kept token the server no longer knows: the start stays logged out
        MyApplication.setLoginToken("0123456789abcdef0123456789abcdef");
        MainActivity home = Accounts.home().get();
        // This waits first for the AppID fetch of the start and then for every request, so the
        // answer to the kept token has arrived before the screen is checked.
        TestSupport.waitUntil("the WeChat AppID", () -> !MyApplication.getInstance().getWeiXID().isEmpty());
        TestSupport.waitForRequests();
        assertEquals(View.VISIBLE, home.findViewById(R.id.linearLogin).getVisibility());
        assertFalse(MyApplication.getInstance().getHaveLogin());
        // The refused token is cleared when the answer arrives, not at once, so this is a wait
        // rather than a direct assert.
        TestSupport.waitUntil("the refused token dropped", () -> MyApplication.getLoginToken().isEmpty());

        // a wrong password: the server's message, and the kept token is dropped
        LoginByPhoneActivity login = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
        // A newly registered number, so the password is the only wrong field.
        type(login, R.id.editPhone, Accounts.registered());
        type(login, R.id.editPass, "wrong-password");
        login.findViewById(R.id.btnLogin).performClick();
        Accounts.waitForToast("手机号码或密码错误");
        assertFalse(login.isFinishing());
        assertEquals("", MyApplication.getLoginToken());

        // the app's own checks, before anything is sent
        type(login, R.id.editPhone, "1718181");
        login.findViewById(R.id.btnLogin).performClick();
        // The toast is read right after the click with no wait; this works only because the check
        // runs on the click itself. "1718181" has seven digits, where newNumber gives eleven, e.g.
        // "17181810001".
        assertEquals("手机号码输入有误", ShadowToast.getTextOfLatestToast());
        type(login, R.id.editNationCode, "8");
        login.findViewById(R.id.btnLogin).performClick();
        // The phone field still holds the short number, yet the nation-code message is the one
        // shown, so that check comes before the phone-number check.
        assertEquals("国家代码输入有误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reloginAnswersOnTheMainThread() throws Exception {
        AtomicReference<Thread> answered = new AtomicReference<>();
        LoginByPhoneActivity screen = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
        // relogin is called directly with a callback that records its thread; the answer comes
        // from a network thread, so finding the main thread here shows that LoginUtils hands the
        // result back to the main looper.
        new LoginUtils(screen, ok -> answered.set(Thread.currentThread())).relogin(Accounts.token(Accounts.registered()));
        TestSupport.waitUntil("the login's answer", () -> answered.get() != null);
        assertEquals(Looper.getMainLooper().getThread(), answered.get());
    }

    @Test
    public void answerWithoutErrorcodeFailsTheLogin() throws Exception {
        LoginByPhoneActivity login = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
        type(login, R.id.editPhone, Accounts.registered());
        type(login, R.id.editPass, Accounts.PASS);
        // A non-empty token is set first, so that clearing it on the failed answer can be
        // observed.
        MyApplication.setLoginToken("0123456789abcdef0123456789abcdef");
        TestSupport.server().failNext("login/loginByPhone");
        login.findViewById(R.id.btnLogin).performClick();
        TestSupport.waitUntil("the failed login", () -> MyApplication.getLoginToken().isEmpty());
        assertFalse(login.isFinishing());
        assertFalse(MyApplication.getInstance().getHaveLogin());
    }

    @Test
    public void loginByWeixinFromHome() throws Exception {
        ActivityController<MainActivity> controller = Accounts.home();
        MainActivity home = controller.get();
        TestSupport.waitUntil("the WeChat AppID", () -> !MyApplication.getInstance().getWeiXID().isEmpty());
        home.findViewById(R.id.checkPrivate).performClick();
        home.findViewById(R.id.linearLogin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lineWeixin).performClick();
        // No WeChat app is installed under Robolectric, so the SDK refuses sendReq and logs it;
        // the log line shows that the app did send the SendAuth request.
        assertTrue(Accounts.sdkLogged("sendReq failed"));
        // Home is paused while WeChat would be in front; resuming it later runs
        // MainActivity.onResume, which picks up the code WXEntryActivity stored.
        controller.pause();

        // WeChat's part: it answers the SendAuth with a code, through the SDK's channel, to WXEntryActivity
        SendAuth.Resp resp = new SendAuth.Resp();
        // newNumber makes the code unique per test, e.g. "code17181810001" on the first call in
        // the JVM.
        resp.code = "code" + Accounts.newNumber();
        resp.state = "example_state";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = home.getPackageName();
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        // send only starts an activity in the target package, and Robolectric runs nothing for it,
        // so the test takes the started intent and builds WXEntryActivity from it.
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        // onResp stores the code and then finishes, so a finished entry together with the stored
        // code shows that the ERR_OK path ran.
        assertTrue(entry.isFinishing());
        assertEquals(resp.code, MyApplication.getInstance().getWxRespCode());

        controller.resume();
        Accounts.waitUntilLoggedIn(home);
        assertTrue(ShadowToast.showedToast("登录成功"));
        // The same login type 2 is expected after the WeChat login at start in the next test.
        assertEquals(2, MyApplication.getInstance().getLoginType());
        assertEquals(MyApplication.getLoginToken(), HttpUtils.getInstance().getMyToken());
        // WeChat's own API gives the nickname and the avatar; the nickname is kept on the server
        String nickname = Accounts.waitForWeixinUser(home);
        // The nickname is saved by a separate request after it appears on screen, so the queue is
        // drained before the server is asked for it.
        TestSupport.waitForRequests();
        assertEquals(nickname, TestSupport.server().petName(MyApplication.getLoginToken()));
    }

    @Test
    public void weixinAutoLoginAtStart() throws Exception {
        // a WeChat account that logged in before (as on another phone) and kept its login token
        JsonObject access = Accounts.post("login/getAccess",
                Accounts.body("resp", AESECBHelper.encrypt("code" + Accounts.newNumber()))).getAsJsonObject("data");
        JsonObject login = Accounts.post("login/loginByWeixin", Accounts.body(
                "unionid", AESECBHelper.decrypt(access.get("uni").getAsString()),
                "refresh_token", AESECBHelper.decrypt(access.get("ref").getAsString())));
        MyApplication.setLoginToken(login.getAsJsonObject("data").get("token").getAsString());
        MainActivity home = Accounts.home().get();

        Accounts.waitUntilLoggedIn(home);
        assertEquals(2, MyApplication.getInstance().getLoginType());
        assertTrue(MyApplication.getInstance().getHaveLogin());
        // The openid kept after the login at start equals the decrypted "ope" field, so the WeChat
        // identity is restored as well as the token.
        assertEquals(AESECBHelper.decrypt(access.get("ope").getAsString()), MyApplication.getInstance().getOpenid());
        Accounts.waitForWeixinUser(home);
    }

    @Test
    public void queueGoesOnAfterAnAnswerHandlerFails() throws Exception {
        TestSupport.server();
        List<String> answered = new CopyOnWriteArrayList<>();
        // The first handler throws; the test passes only if HttpUtils still sends the second
        // queued request and calls its handler, so one failing handler does not stall the queue.
        HttpUtils.getInstance().addHttpRequestBean((body, tag) -> {
            throw new IllegalStateException("handler failed");
        }, "first", "{}", "login/getAI");
        HttpUtils.getInstance().addHttpRequestBean((body, tag) -> answered.add(tag), "second", "{}", "login/getAI");
        TestSupport.waitUntil("the second answer", () -> answered.contains("second"));
    }

    @Test
    public void invalidTokenMessageIsKnown() {
        // An errorcode of 1 with the message "invalid token" counts as an invalid token; a map
        // with no errorcode at all does not.
        assertTrue(HttpUtils.checkTokenInvalid(HttpUtils.jsonToMap("{\"errorcode\":1,\"message\":\"invalid token\"}")));
        assertFalse(HttpUtils.checkTokenInvalid(HttpUtils.jsonToMap("{\"message\":\"ok\"}")));
    }
}
