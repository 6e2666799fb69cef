package com.milenor.www.mysafe.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milenor.www.mysafe.MainActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;
import com.milenor.www.mysafe.commonUtils.HttpUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.VendorServer;

/** What the account tests share: accounts made on the server stand-in as another phone would, and following the app's screens. */
final class Accounts {
    static final String PASS = "secret1";
    private static final AtomicInteger numbers = new AtomicInteger();

    private Accounts() {
    }

    /** A phone number no other test uses (the nation code is 86). */
    static String newNumber() {
        return "1718181" + String.format("%04d", numbers.incrementAndGet());
    }

    /** Posts a command to the server stand-in as the app does and returns its answer. */
    static JsonObject post(String command, JsonObject body) throws Exception {
        TestSupport.server();
        HttpURLConnection connection = (HttpURLConnection) new URL(HttpUtils.HTTP_URL + command).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    static JsonObject body(String... keysAndValues) {
        JsonObject body = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return body;
    }

    /** The SMS code the server stand-in last sent to the phone. */
    static String smsCode(String number) {
        try {
            return TestSupport.server().lastSmsCode("86-" + number);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers a phone account with PASS and returns its number. */
    static String registered() throws Exception {
        String number = newNumber();
        post("user/getVertifyCode", body("phone", "86-" + number));
        JsonObject register = body("phone", "86-" + number, "code", smsCode(number), "pass", PASS, "token", "");
        register.addProperty("regType", 1);
        assertEquals(0, post("user/registerFinish", register).get("errorcode").getAsInt());
        return number;
    }

    /** The answer of login/loginByPhone for the number and password. */
    static JsonObject loginByPhone(String number, String pass) throws Exception {
        return post("login/loginByPhone", body("phone", "86-" + number, "password", HttpUtils.md5(pass)));
    }

    static String token(String number) throws Exception {
        return loginByPhone(number, PASS).getAsJsonObject("data").get("token").getAsString();
    }

    /** The app started as the launcher starts it. */
    static ActivityController<MainActivity> home() throws Exception {
        TestSupport.server();
        // Android installs the manifest's providers (Picasso's context comes from one) when the app starts; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.milenor.www.mysafe.com.squareup.picasso");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The home screen of an app that kept the login of a new phone account (and the privacy consent): it logs in again at start. */
    static MainActivity loggedInHome() throws Exception {
        MyApplication.setUserPrivatePermission(true);
        MyApplication.setLoginToken(token(registered()));
        MainActivity home = home().get();
        waitUntilLoggedIn(home);
        return home;
    }

    static void waitUntilLoggedIn(MainActivity home) throws Exception {
        TextView option = home.findViewById(R.id.textOption);
        TestSupport.waitUntil("the logged-in home", () -> option.getText().toString().equals("设置"));
    }

    /** The screen the activity started, created as Android would. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Clicks a button of the dialog shown last; its listener runs from the main looper. */
    static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void waitForToast(String text) throws Exception {
        TestSupport.waitUntil("toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** Waits until home shows the WeChat user's nickname and the avatar that WeChat's API serves; returns the nickname. */
    static String waitForWeixinUser(MainActivity home) throws Exception {
        TextView title = home.findViewById(R.id.textViewTitle);
        TestSupport.waitUntil("the WeChat nickname", () -> title.getText().toString().startsWith("微信用户"));
        ImageView avatar = home.findViewById(R.id.imageViewUser);
        TestSupport.waitUntil("the WeChat avatar", () -> {
            // Picasso hands finished pictures to the screen in batches, 200 ms of the app's clock apart
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            return avatar.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(10, 10) == VendorServer.HEADIMG_COLOR;
        });
        return title.getText().toString();
    }

    /** Whether the WeChat SDK logged the text: with no WeChat here it refuses every request. */
    static boolean sdkLogged(String text) {
        return ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(item -> item.msg.contains(text));
    }
}
