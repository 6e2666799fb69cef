/*
 * Exercises the jobs of OptionsActivity: logout and account deletion, a suggestion, editing and
 * then showing the safe hint, the rows kept for VIPs, a VIP payment left unpaid, and switching the
 * launcher icon. Most tests reach settings from a logged-in home built with a fresh phone account;
 * the tests that need only local state build OptionsActivity directly. Logout and deletion end
 * with System.exit, which exitStatus turns into a recorded status, and after that the old token is
 * tried against the server over HTTP. VIP status is given by setting an expiry date one day ahead
 * in MyApplication.
 */
package com.milenor.www.mysafe.account;

import static com.milenor.www.mysafe.account.Accounts.text;
import static com.milenor.www.mysafe.account.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.milenor.www.mysafe.MainActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;
import com.milenor.www.mysafe.commonUtils.HttpUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;
import com.milenor.www.mysafe.options.ChangeAppIconActivity;
import com.milenor.www.mysafe.options.OptionsActivity;
import com.milenor.www.mysafe.options.SafeHintActivity;
import com.milenor.www.mysafe.options.SafeHintEditActivity;
import com.milenor.www.mysafe.options.SuggestActivity;
import com.milenor.www.mysafe.payment.WeixinPayActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;

import stubserver.VendorServer;

/** The jobs of the settings screen, reached from the logged-in home screen. */
@RunWith(RobolectricTestRunner.class)
public class OptionsJobsTest {

    @After
    public void finishRequests() throws Exception {
        TestSupport.waitForRequests();
    }

    /** The settings screen, opened from the home screen of a logged-in phone account. */
    private static OptionsActivity options() throws Exception {
        MainActivity home = Accounts.loggedInHome();
        // Once logged in, this row starts OptionsActivity; follow asserts that the started intent
        // names it.
        home.findViewById(R.id.lineRegister).performClick();
        return Accounts.follow(home, OptionsActivity.class).get();
    }

    @Test
    public void logout() throws Exception {
        OptionsActivity options = options();
        String token = MyApplication.getLoginToken();
        options.findViewById(R.id.ExitAllButton).performClick();
        // The app passes status 0 to System.exit once the logout is answered.
        assertEquals(0, exitStatus(() -> Accounts.clickDialog(DialogInterface.BUTTON_POSITIVE)));
        assertTrue(options.isFinishing());
        assertEquals("", MyApplication.getLoginToken());
        // Errorcode 2 for the old token is what the test expects once the server has ended that
        // login.
        assertEquals(2, Accounts.post("options/getSecretInfo", Accounts.body("token", token)).get("errorcode").getAsInt());
    }

    @Test
    public void deleteAccount() throws Exception {
        OptionsActivity options = options();
        String token = MyApplication.getLoginToken();
        options.findViewById(R.id.line_DelUser).performClick();
        // Deletion goes through three dialogs: it is confirmed, then a second dialog is answered
        // with its negative button, after which the token is already empty, and the last positive
        // button ends the process.
        Accounts.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Accounts.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", MyApplication.getLoginToken());
        assertEquals(0, exitStatus(() -> Accounts.clickDialog(DialogInterface.BUTTON_POSITIVE)));
        assertEquals(2, Accounts.post("options/getSecretInfo", Accounts.body("token", token)).get("errorcode").getAsInt());
    }

    /**
     * The app ends its process once the server has answered the logout (System.exit). This catches the exit, and,
     * since the next start is a new process, drops the HttpUtils that the exit left with its request unfinished.
     */
    private static int exitStatus(Runnable click) throws Exception {
        // An array, so that the anonymous manager can write to it; -1 means no exit has happened
        // yet.
        int[] status = {-1};
        // Both checkPermission overrides allow everything, so that only exit is intercepted; on
        // JDK 18 and later setSecurityManager throws unless java.security.manager=allow is set.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing here keeps System.exit from ending the test JVM; the exception unwinds
                // the app code that called exit.
                throw new SecurityException("the app ends its process");
            }
        });
        try {
            click.run();
            TestSupport.waitUntil("the app's exit", () -> status[0] != -1);
        } finally {
            // This runs in finally, so the manager is removed even when the wait times out.
            System.setSecurityManager(null);
        }
        Field instance = HttpUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The private static field is cleared by reflection once the manager is gone, so later
        // tests get no HttpUtils still holding the unfinished request.
        instance.set(null, null);
        return status[0];
    }

    @Test
    public void suggestion() throws Exception {
        OptionsActivity options = options();
        options.findViewById(R.id.lineSuggest).performClick();
        SuggestActivity suggest = Accounts.follow(options, SuggestActivity.class).get();
        // Quotes, a line break and Chinese text check that the suggestion passes through JSON
        // encoding unchanged; the fresh number keeps it apart from other tests' suggestions.
        String text = "希望增加\"指纹\"解锁\n谢谢 " + Accounts.newNumber();
        type(suggest, R.id.editText, text);
        suggest.findViewById(R.id.lineOK).performClick();
        Accounts.waitForToast("您的建议已经我们已经接收到，非常感谢您的参与和支持！");
        assertTrue(suggest.isFinishing());
        // VendorServer's private list of received suggestions is read by reflection.
        Field suggestions = VendorServer.class.getDeclaredField("suggestions");
        suggestions.setAccessible(true);
        assertTrue(((List<?>) suggestions.get(TestSupport.server())).contains(text));
    }

    @Test
    public void safeHintEditedThenShown() throws Exception {
        OptionsActivity options = options();
        // An expiry 86400000 ms (24 hours) ahead makes the account count as VIP, so the hint row
        // opens its screen instead of a refusal.
        MyApplication.getInstance().setExpireDate(System.currentTimeMillis() + 86400000L);
        options.findViewById(R.id.line_Pass).performClick();
        SafeHintActivity hint = Accounts.follow(options, SafeHintActivity.class).get();
        hint.findViewById(R.id.lineEdit).performClick();
        SafeHintEditActivity edit = Accounts.follow(hint, SafeHintEditActivity.class).get();
        // Opening the edit screen finishes the hint screen, so the result is checked later on a
        // new hint screen opened from settings.
        assertTrue(hint.isFinishing());
        // Any answer the edit screen asked for is applied before typing, so it cannot overwrite
        // the typed text.
        TestSupport.waitForRequests();
        ShadowLooper.idleMainLooper();
        // The hint shown later has the surrounding spaces trimmed.
        type(edit, R.id.editText, "  生日加门牌号  ");
        edit.findViewById(R.id.lineOK).performClick();
        Accounts.waitForToast("保险箱提示信息保存成功");
        assertTrue(edit.isFinishing());

        options.findViewById(R.id.line_Pass).performClick();
        SafeHintActivity shown = Accounts.follow(options, SafeHintActivity.class).get();
        TestSupport.waitUntil("the hint", () -> text(shown, R.id.showText).equals("生日加门牌号"));
    }

    @Test
    public void vipRowsRefuseOthers() throws Exception {
        // Built directly, with no login and no expiry date, so the account is not VIP: neither row
        // starts an activity, and a dialog gives the refusal.
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        for (int row : new int[]{R.id.line_Pass, R.id.line_ChangeIcon}) {
            options.findViewById(row).performClick();
            assertNull(shadowOf(options).getNextStartedActivity());
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals("您还不是VIP会员。", message.getText().toString());
        }
    }

    @Test
    public void vipPaymentStaysUnpaid() throws Exception {
        OptionsActivity options = options();
        options.findViewById(R.id.line_PaymentVIP).performClick();
        ActivityController<WeixinPayActivity> controller = Accounts.follow(options, WeixinPayActivity.class);
        WeixinPayActivity pay = controller.get();
        pay.findViewById(R.id.btnPayment).performClick();
        // With no WeChat installed, the SDK's logged refusal shows that the PayReq was sent.
        TestSupport.waitUntil("the PayReq sent through WeChat", () -> Accounts.sdkLogged("sendReq failed"));

        // Pausing and resuming is the return from WeChat; on resume the order is found unpaid, the
        // screen stays open and VIP status stays off.
        controller.pause().resume();
        Accounts.waitForToast("订单尚未支付");
        assertFalse(pay.isFinishing());
        assertFalse(MyApplication.checkIsVIP());
    }

    @Test
    public void changeAppIcon() throws Exception {
        MyApplication.getInstance().setExpireDate(System.currentTimeMillis() + 86400000L);
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        PackageManager packages = options.getPackageManager();
        // The launcher icon is switched by enabling one of these two components of the package and
        // disabling the other.
        ComponentName main = new ComponentName(options, "com.milenor.www.mysafe.icon_tag_main");
        ComponentName calc = new ComponentName(options, "com.milenor.www.mysafe.icon_tag_calc");

        options.findViewById(R.id.line_ChangeIcon).performClick();
        ChangeAppIconActivity icons = Accounts.follow(options, ChangeAppIconActivity.class).get();
        icons.findViewById(R.id.line_Calc).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(calc));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(main));
        // The dialog that follows the switch closes the icon screen with its positive button.
        Accounts.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(icons.isFinishing());

        options.findViewById(R.id.line_ChangeIcon).performClick();
        // Choosing the other row turns the switch back: main enabled again, calc disabled.
        Accounts.follow(options, ChangeAppIconActivity.class).get().findViewById(R.id.line_ChangeMysafe).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(main));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(calc));
    }
}
