/*
 * Exercises a safe password kept on the server behind a question: it is saved, refused when the
 * question is reused, listed, revealed with the right answer, deleted, and shown as a pattern when
 * it is one. SavePasswordActivity writes the entry, and GetPasswordActivity lists the questions
 * and starts ShowPasswordActivity for a result. The tests pass that result back by hand with
 * receiveResult, which makes the list ask the server again. The list fills from a background
 * request, so the tests wait for the requests and then idle the main looper briefly before reading
 * rows.
 */
package com.milenor.www.mysafe.account;

import static com.milenor.www.mysafe.account.Accounts.text;
import static com.milenor.www.mysafe.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.PatternLockView;
import com.google.gson.JsonObject;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;
import com.milenor.www.mysafe.commonUtils.MyApplication;
import com.milenor.www.mysafe.options.GetPasswordActivity;
import com.milenor.www.mysafe.options.OptionsActivity;
import com.milenor.www.mysafe.options.SavePasswordActivity;
import com.milenor.www.mysafe.options.ShowPasswordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** An open safe's password kept on the server behind a question, and got back with the answer. */
@RunWith(RobolectricTestRunner.class)
public class SavedPasswordTest {

    /**
     * Waits after each test for the server requests the test left running.
     */
    @After
    public void finishRequests() throws Exception {
        TestSupport.waitForRequests();
    }

    /**
     * One entry through its whole life, ending with a list that is empty both on the server and on
     * screen.
     */
    @Test
    public void savedListedShownDeleted() throws Exception {
        // Logs in by setting a registered account's token directly, without driving any login
        // screen.
        MyApplication.setLoginToken(Accounts.token(Accounts.registered()));
        // the open safe's menu (VIP) starts this screen with the safe's text password
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SavePasswordActivity.class)
                .putExtra("openKey", "abcd1234").putExtra("passwdType", 1);
        // The passwdType 1 goes with a text password here, and the pattern test starts its screen
        // with 0.
        SavePasswordActivity save = Robolectric.buildActivity(SavePasswordActivity.class, open).setup().get();
        type(save, R.id.editQuestion, "我的小学");
        type(save, R.id.editAnswer, "实验小学");
        save.findViewById(R.id.saveButton).performClick();
        Accounts.waitForToast("密码保存成功");
        assertTrue(save.isFinishing());
        // a question already used is pointed out
        SavePasswordActivity again = Robolectric.buildActivity(SavePasswordActivity.class, open).setup().get();
        // The new screen's startup requests are waited out before typing, so the
        // duplicate-question warning can appear.
        TestSupport.waitForRequests();
        type(again, R.id.editQuestion, "我的小学");
        assertEquals("该问题已经使用过了", text(again, R.id.textQuestion));

        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        options.findViewById(R.id.line_Get_Pass).performClick();
        GetPasswordActivity list = Accounts.follow(options, GetPasswordActivity.class).get();
        TestSupport.waitForRequests();
        // After the list's request returns, 100 ms on the main looper lets the RecyclerView lay
        // out its rows, so that getChildAt(0) exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View item = ((RecyclerView) list.findViewById(R.id.questionList)).getChildAt(0);
        assertEquals("我的小学", ((TextView) item.findViewById(R.id.textQuestion)).getText().toString());
        item.findViewById(R.id.lineItemPasswd).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // The detail screen is built from the Intent the list started, so it carries the list's
        // extras, and its result is fed back later.
        ShowPasswordActivity show = Robolectric.buildActivity(ShowPasswordActivity.class, started.intent).setup().get();

        type(show, R.id.editAnswer, "实验中学");
        show.findViewById(R.id.showButton).performClick();
        assertEquals("密码问题回答错误", ShadowToast.getTextOfLatestToast());
        // After a wrong answer the password view stays GONE.
        assertEquals(View.GONE, show.findViewById(R.id.textPassword).getVisibility());
        type(show, R.id.editAnswer, "实验小学");
        show.findViewById(R.id.showButton).performClick();
        assertEquals("abcd1234", text(show, R.id.textPassword));
        assertEquals(View.VISIBLE, show.findViewById(R.id.textPassword).getVisibility());

        show.findViewById(R.id.buttonDelete).performClick();
        // Delete asks for confirmation first, and the positive button confirms it.
        Accounts.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Accounts.waitForToast("密码删除成功");
        assertTrue(show.isFinishing());
        // The detail screen's result is handed back to the list, which reloads its questions.
        shadowOf(list).receiveResult(started.intent, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
        TestSupport.waitForRequests();
        // A direct query confirms the server holds no entries, independently of the screen.
        assertEquals(0, Accounts.post("options/getUserPassQuestion", Accounts.body("token", MyApplication.getLoginToken()))
                .getAsJsonArray("data").size());
        // the list asked again: the server holds none, and the screen says so with an empty list
        Accounts.waitForToast("服务器没有保存任何密码");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.questionList)).getChildCount());
    }

    /**
     * Quotes and backslashes must pass through saving, listing and revealing unchanged.
     */
    @Test
    public void quotesAndBackslashesKeptThenFailedRefreshEmptiesList() throws Exception {
        String token = Accounts.token(Accounts.registered());
        MyApplication.setLoginToken(token);
        // The entry is posted straight to the server, so its characters arrive exactly as written
        // here.
        JsonObject entry = Accounts.body("token", token, "question", "他说\"好\"", "answer", "C:\\家", "passwd", "ab\"cd");
        // The passwdType is added as a JSON number, while the body's other fields are given as
        // strings.
        entry.addProperty("passwdType", 1);
        Accounts.post("options/setUserPass", entry);
        GetPasswordActivity list = Robolectric.buildActivity(GetPasswordActivity.class).setup().get();
        TestSupport.waitForRequests();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView questions = list.findViewById(R.id.questionList);
        assertEquals("他说\"好\"", ((TextView) questions.getChildAt(0).findViewById(R.id.textQuestion)).getText().toString());
        questions.getChildAt(0).findViewById(R.id.lineItemPasswd).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        ShowPasswordActivity show = Robolectric.buildActivity(ShowPasswordActivity.class, started.intent).setup().get();
        type(show, R.id.editAnswer, "C:\\家");
        show.findViewById(R.id.showButton).performClick();
        assertEquals("ab\"cd", text(show, R.id.textPassword));
        show.findViewById(R.id.buttonDelete).performClick();
        Accounts.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Accounts.waitForToast("密码删除成功");

        // the list asks again, and the server refuses (the login ended elsewhere): no stale row is left
        Accounts.post("login/doLogout", Accounts.body("token", token));
        shadowOf(list).receiveResult(started.intent, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
        TestSupport.waitForRequests();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The RecyclerView here is the one found earlier, so zero children means the old row was
        // removed after the refused reload.
        assertEquals(0, questions.getChildCount());
    }

    /**
     * A pattern password is drawn on a PatternLockView, so the test checks the pixels of the drawn
     * view rather than text.
     */
    @Test
    public void patternPasswordIsDrawn() throws Exception {
        // as the list starts it for a saved pattern: dots 0, 1, 2 and 3 in the app's code
        Intent entry = new Intent(RuntimeEnvironment.getApplication(), ShowPasswordActivity.class)
                .putExtra("passwdType", 0).putExtra("passwd", "oG9N")
                .putExtra("passwdQuestion", "我的小学").putExtra("passwdAnswer", "实验小学");
        Activity show = Robolectric.buildActivity(ShowPasswordActivity.class, entry).setup().get();
        type(show, R.id.editAnswer, "实验小学");
        show.findViewById(R.id.showButton).performClick();
        // Idles the main looper so that the revealed lock view is laid out before it is drawn.
        ShadowLooper.idleMainLooper();

        PatternLockView lock = show.findViewById(R.id.lockView);
        assertEquals(View.VISIBLE, lock.getVisibility());
        Bitmap picture = Bitmap.createBitmap(lock.getWidth(), lock.getHeight(), Bitmap.Config.ARGB_8888);
        // The view is drawn into an off-screen bitmap so that pixel colours can be read.
        lock.draw(new Canvas(picture));
        int green = 0xFF4CAF50;
        for (int dot = 0; dot < 9; dot++) {
            // Each dot is sampled at the centre of its cell in a 3x3 grid: dot 4 is column 1 and
            // row 1, so x is width times 1.5 over 3.
            int x = (int) (lock.getWidth() * (dot % 3 + 0.5f) / 3);
            int y = (int) (lock.getHeight() * (dot / 3 + 0.5f) / 3);
            // Dots 0 to 3 must be green and dots 4 to 8 must not.
            assertEquals("dot " + dot, dot < 4, picture.getPixel(x, y) == green);
        }
        // below the pattern, the delete button is in reach on the smallest phone
        assertTrue(TestSupport.reachable(show.findViewById(R.id.buttonDelete)));
    }
}
