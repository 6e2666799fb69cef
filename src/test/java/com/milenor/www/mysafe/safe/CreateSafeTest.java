/*
 * Walks through making a new safe from the home screen, once with a drawn pattern and once with a
 * typed password, then opens the safe just made and checks its single default folder. Each step
 * asserts the prompts shown for short or mismatched input, the open mode that gets stored, and
 * that the folder screen opens its database under the same key. Screen changes and dialog presses
 * go through the OpenSafeTest helpers, and its finish ends each test here too.
 */
package com.milenor.www.mysafe.safe;

import static com.milenor.www.mysafe.safe.OpenSafeTest.dialog;
import static com.milenor.www.mysafe.safe.OpenSafeTest.draw;
import static com.milenor.www.mysafe.safe.OpenSafeTest.home;
import static com.milenor.www.mysafe.safe.OpenSafeTest.loaded;
import static com.milenor.www.mysafe.safe.OpenSafeTest.names;
import static com.milenor.www.mysafe.safe.OpenSafeTest.next;
import static com.milenor.www.mysafe.safe.OpenSafeTest.press;
import static com.milenor.www.mysafe.safe.OpenSafeTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.PatternLockView;
import com.milenor.www.mysafe.ArchivesDetail.ArchivesFileListActivity;
import com.milenor.www.mysafe.ArchivesListActivity;
import com.milenor.www.mysafe.MainActivity;
import com.milenor.www.mysafe.NewSafeGuide.NewSafeActivity;
import com.milenor.www.mysafe.NewSafeGuide.NewSafeTextPassActivity;
import com.milenor.www.mysafe.OpenSafeActivity;
import com.milenor.www.mysafe.OpenSafeTextPassActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Making a safe with a pattern and with a text password. */
@RunWith(RobolectricTestRunner.class)
public class CreateSafeTest {

    @After
    public void tearDown() throws Exception {
        // Shared end-of-test wait, so requests and home-screen timers from this test cannot fire
        // during the next one.
        OpenSafeTest.finish();
    }

    @Test
    public void patternDrawnTwiceMakesASafe() throws Exception {
        // Built without ticking the privacy box, so the first tap on the add tile must be refused.
        ActivityController<MainActivity> home = home(false);
        home.get().findViewById(R.id.linearLayoutAdd).performClick();
        assertEquals("用户隐私政策", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        // Without consent the tap only shows the privacy dialog and starts no screen.
        assertNull(shadowOf(home.get()).getNextStartedActivity());

        // Once the box is ticked, the same tap reaches the pattern setup screen.
        home.get().findViewById(R.id.checkPrivate).performClick();
        home.get().findViewById(R.id.linearLayoutAdd).performClick();
        ActivityController<NewSafeActivity> make = next(home, NewSafeActivity.class);
        PatternLockView lock = make.get().findViewById(R.id.lockView);
        TextView info = make.get().findViewById(R.id.textViewInfo);
        // Three dots is one short of the four the app asks for, so a toast appears and nothing is
        // recorded.
        draw(lock, 0, 1, 2);
        assertEquals("手势长度必须至少4位", ShadowToast.getTextOfLatestToast());
        // A valid first pattern; the info line then asks for the same pattern again.
        draw(lock, 0, 1, 2, 5);
        assertEquals("请再次设置手势", info.getText().toString());
        // A second pattern with an extra dot differs from the first, so setup starts over at its
        // first prompt.
        draw(lock, 0, 1, 2, 5, 8);
        assertEquals("两次设置的手势不一致，请重新设置", ShadowToast.getTextOfLatestToast());
        assertEquals("请设置手势", info.getText().toString());
        // The same four-dot pattern twice is accepted, and the positive button confirms the dialog
        // that follows.
        draw(lock, 0, 1, 2, 5);
        draw(lock, 0, 1, 2, 5);
        press(DialogInterface.BUTTON_POSITIVE);
        // The stored open mode is what sends the home tile to the pattern lock screen later.
        assertEquals("Pattern", MyApplication.getOpenMode());

        ActivityController<OpenSafeActivity> open = next(make, OpenSafeActivity.class);
        draw(open.get().findViewById(R.id.lockView), 0, 1, 2, 5);
        // Drawing 0-1-2-5 must give PATTERN_KEY, the key that constant is built from.
        assertDefaultFolderOpens(next(open, ArchivesListActivity.class), OpenSafeTest.PATTERN_KEY);
    }

    @Test
    public void textTypedTwiceMakesASafe() throws Exception {
        ActivityController<MainActivity> home = home();
        home.get().findViewById(R.id.linearLayoutAdd).performClick();
        ActivityController<NewSafeActivity> pattern = next(home, NewSafeActivity.class);
        // Switches from pattern setup to text-password setup.
        pattern.get().findViewById(R.id.line_text_pattern_Pass).performClick();
        ActivityController<NewSafeTextPassActivity> make = next(pattern, NewSafeTextPassActivity.class);
        EditText first = make.get().findViewById(R.id.editNew);
        EditText second = make.get().findViewById(R.id.editNew2);
        // Each row is first entry, second entry and the expected toast: three characters is too
        // short, and two four-character entries differ in their last letter.
        String[][] tries = {{"abc", "abc", "密码长度必须至少4位"}, {"abcd", "abce", "两次输入的密码不一致，请重新输入"}};
        for (String[] typed : tries) {
            first.setText(typed[0]);
            second.setText(typed[1]);
            make.get().findViewById(R.id.buttonOK).performClick();
            assertEquals(typed[2], ShadowToast.getTextOfLatestToast());
            // After each refused try both fields are emptied.
            assertEquals("", first.getText().toString() + second.getText());
        }
        // No database file exists yet, so neither refused try made a safe.
        assertEquals(0, MyApplication.getContext().databaseList().length);
        first.setText("abcd");
        second.setText("abcd");
        make.get().findViewById(R.id.buttonOK).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Text mode is stored as "pass", which the home tile and openGrid read to choose the text
        // lock screen.
        assertEquals("pass", MyApplication.getOpenMode());

        ActivityController<OpenSafeTextPassActivity> open = next(make, OpenSafeTextPassActivity.class);
        ((EditText) open.get().findViewById(R.id.editPass)).setText("abcd");
        open.get().findViewById(R.id.buttonOK).performClick();
        assertDefaultFolderOpens(next(open, ArchivesListActivity.class), "abcd");
    }

    /** The grid shows the one folder "我的密码", and tapping it opens its database with the key. */
    private static void assertDefaultFolderOpens(ActivityController<ArchivesListActivity> grid, String key) throws Exception {
        // Waits for the grid's background scan before its rows are read.
        loaded(grid.get());
        RecyclerView list = grid.get().findViewById(R.id.archivesList);
        assertEquals(Collections.singletonList("我的密码"), names(list));
        row(list, "我的密码").findViewById(R.id.archivesItem).performClick();
        ActivityController<ArchivesFileListActivity> folder = next(grid, ArchivesFileListActivity.class);
        // The folder screen gets the key through its intent, and it must be the key the safe was
        // opened with.
        assertEquals(key, folder.get().getIntent().getStringExtra("openKey"));
        loaded(folder.get());
        assertEquals("我的密码", ((TextView) folder.get().findViewById(R.id.textTitle)).getText().toString());
        // The file name handed to the folder screen is the database the shared DatabaseUtils
        // instance now has open.
        assertEquals(folder.get().getIntent().getStringExtra("fileName"), DatabaseUtils.getInstance().getDbFileName());
    }
}
