/*
 * Drives the text-item flow end to end under Robolectric: two notes are added to an opened folder
 * through its add-text menu and name dialog, each is opened in the viewer, and one is changed
 * through the editor reached from the viewer. The Folder helpers carry each screen to the next.
 * The folder activity stays alive throughout, so its rows can be clicked again after each edit to
 * read back what was saved.
 */
package com.milenor.www.mysafe.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.milenor.www.mysafe.ArchivesDetail.ArchivesFileListActivity;
import com.milenor.www.mysafe.ArchivesDetail.TextEditActivity;
import com.milenor.www.mysafe.ArchivesDetail.TextShowActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Text items: added from the folder menu's name dialog, read in the viewer, edited from it. */
@RunWith(RobolectricTestRunner.class)
public class TextItemsTest {

    @After
    public void quiet() throws Exception {
        // Runs after every test so that requests the app started finish before the next test's
        // setup begins.
        TestSupport.waitForRequests();
    }

    @Test
    public void addViewAndEditNotes() throws Exception {
        ArchivesFileListActivity folder = Folder.open("text1234");
        add(folder, "日记", "今天去了公园。");
        add(folder, "购物清单", "牛奶\n面包");
        // Names come back sorted, so the second note added is listed first, and each carries a
        // .txt suffix the test never typed.
        assertEquals(Arrays.asList("购物清单.txt", "日记.txt"), Folder.names(folder));

        Folder.row(folder, "日记.txt").findViewById(R.id.archivesItem).performClick();
        TextShowActivity show = Folder.start(folder, TextShowActivity.class);
        assertEquals("日记.txt", ((TextView) show.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("今天去了公园。", ((TextView) show.findViewById(R.id.showText)).getText().toString());

        show.findViewById(R.id.lineEdit).performClick();
        // Tapping edit closes the viewer rather than leaving it under the editor.
        assertTrue(show.isFinishing());
        TextEditActivity edit = Folder.start(show, TextEditActivity.class);
        EditText editText = edit.findViewById(R.id.editText);
        assertEquals("今天去了公园。", editText.getText().toString());
        editText.setText("今天去了公园，又去了书店。");
        edit.findViewById(R.id.lineOK).performClick();
        assertTrue(edit.isFinishing());

        // Opening the note again from the folder row shows that the change was saved, not just
        // shown in the editor.
        Folder.row(folder, "日记.txt").findViewById(R.id.archivesItem).performClick();
        show = Folder.start(folder, TextShowActivity.class);
        assertEquals("今天去了公园，又去了书店。", ((TextView) show.findViewById(R.id.showText)).getText().toString());
        Folder.row(folder, "购物清单.txt").findViewById(R.id.archivesItem).performClick();
        show = Folder.start(folder, TextShowActivity.class);
        assertEquals("牛奶\n面包", ((TextView) show.findViewById(R.id.showText)).getText().toString());
    }

    private static void add(ArchivesFileListActivity folder, String name, String text) throws Exception {
        Folder.menu(folder, R.id.action_add_txt);
        // The name dialog is prefilled with a default name before anything is typed.
        assertEquals("新文本文件", ((EditText) Folder.dialog().findViewById(R.id.archivesName)).getText().toString());
        // Spaces around the name check trimming, since the editor's title must equal the bare
        // name.
        Folder.answerName(" " + name + " ");
        TextEditActivity edit = Folder.start(folder, TextEditActivity.class);
        assertEquals(name, ((TextView) edit.findViewById(R.id.textTitle)).getText().toString());
        ((EditText) edit.findViewById(R.id.editText)).setText(text);
        edit.findViewById(R.id.lineOK).performClick();
        // Returns the editor's result to the folder, then waits for its rescan so the new row
        // exists before the caller looks for it.
        Folder.back(edit, folder);
        Folder.loaded(folder);
    }
}
