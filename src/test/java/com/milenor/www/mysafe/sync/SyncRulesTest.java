/*
 * Checks the rules the phone sync rests on inside one Robolectric JVM, playing both ends of each
 * connection in process. One test compares two folder lists by file name and last change. Another
 * drives the sync screen's rows and its summary dialog. A third runs a full two-file transfer
 * against SyncServerTransfer over loopback sockets, and two more break a file transfer off midway
 * and check that the folder's bytes stay unchanged. The compare list and the server come from
 * getInstance, so tests clear or close them and set their callbacks each time. The helpers at the
 * end build records, read database files and speak the line-based socket exchanges.
 */
package com.milenor.www.mysafe.sync;

import static com.milenor.www.mysafe.sync.PhoneSyncTest.PASS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.TestSupport;
import com.milenor.www.mysafe.commonUtils.ArchivesStruct;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The rules the sync between two phones rests on: the compare states, the sync screen's choices, one file each way. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    @Test
    public void foldersCompareByFileNameAndLastChange() {
        ArchivesCompareList compare = ArchivesCompareList.getInstance();
        // The list comes from getInstance and can hold entries from earlier tests, so it is
        // emptied first.
        compare.clearAll();
        compare.addLocalArchive(archive("same.dat", "2024-01-01 08:00:00"));
        // newThis.dat is one second later here than on the other side and newOther.dat one second
        // earlier, which gives the NEW_THIS and NEW_OTHER states.
        compare.addLocalArchive(archive("newThis.dat", "2024-01-01 08:00:01"));
        compare.addLocalArchive(archive("newOther.dat", "2024-01-01 08:00:00"));
        compare.addLocalArchive(archive("onlyThis.dat", "2024-01-01 08:00:00"));
        compare.addOtherArchive(archive("onlyOther.dat", "2024-01-01 08:00:00"));
        compare.addOtherArchive(archive("newOther.dat", "2024-01-01 08:00:01"));
        compare.addOtherArchive(archive("newThis.dat", "2024-01-01 08:00:00"));
        compare.addOtherArchive(archive("same.dat", "2024-01-01 08:00:00"));
        compare.comparePhoneAndOther();
        Map<String, Integer> states = new HashMap<>();
        for (ArchiveCompareStruct struct : compare.getCompareArchivesMap()) {
            states.put(struct.getFileName(), struct.getCompareState());
        }
        Map<String, Integer> expected = new HashMap<>();
        expected.put("same.dat", ArchivesCompareList.COMPARE_EQUAL);
        expected.put("onlyOther.dat", ArchivesCompareList.COMPARE_ONLY_OTHER);
        expected.put("onlyThis.dat", ArchivesCompareList.COMPARE_ONLY_THIS);
        expected.put("newOther.dat", ArchivesCompareList.COMPARE_NEW_OTHER);
        expected.put("newThis.dat", ArchivesCompareList.COMPARE_NEW_THIS);
        assertEquals(expected, states);
        // Eight records give five entries, because a file present on both sides yields one entry,
        // not two.
        assertEquals(5, compare.getCompareArchivesMap().size());
    }

    @Test
    public void syncScreenOffersWhatDiffersAndRowsCycleDirection() throws Exception {
        // A folder with no notes on this phone whose file name and last change match the other
        // side's record, so the compare calls them equal.
        PhoneSyncTest.folder("same.dat", "相同的", "2024-01-01 08:00:00", 0);
        ArchivesCompareList compare = ArchivesCompareList.getInstance();
        compare.clearAll();
        compare.setNowPassword(PASS);
        ArchivesStruct other = archive("same.dat", "2024-01-01 08:00:00");
        other.setArchivesName("相同的");
        compare.addOtherArchive(other);
        SyncFromOtherActivity screen = Robolectric.buildActivity(SyncFromOtherActivity.class).setup().get();
        // The compare finishes off the test thread, so the test polls for the single entry and
        // then runs queued UI work so the row exists.
        TestSupport.waitUntil("the compared folders", () -> compare.getCompareArchivesMap().size() == 1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = ((RecyclerView) screen.findViewById(R.id.syncItems)).getAdapter();
        RecyclerView.ViewHolder row = ((RecyclerView) screen.findViewById(R.id.syncItems)).findViewHolderForAdapterPosition(1);

        // An equal folder starts with no direction, and the summary then reports nothing to sync.
        assertEquals(R.drawable.no, PhoneSyncTest.shown(row));
        screen.findViewById(R.id.lineOptions).performClick();
        assertEquals("没有文件夹需要同步更新！", message());

        // Each click moves the row one step: to this phone, to the other phone, then back to none;
        // summaries holds what the dialog starts with at each step.
        int[] cycle = {R.drawable.left_red, R.drawable.right_green, R.drawable.no};
        String[] summaries = {"1个文件夹需要同步，列表如下：\n    本机被更新：\n      相同的\n",
                "1个文件夹需要同步，列表如下：\n    其它手机被更新：\n      相同的\n", "没有文件夹需要同步更新！"};
        for (int i = 0; i < cycle.length; i++) {
            row.itemView.performClick();
            adapter.bindViewHolder(row, 1); // drawn again, as when scrolled back on screen
            assertEquals(cycle[i], PhoneSyncTest.shown(row));
            // The previous summary is closed before the options button opens the next one, which
            // getLatestDialog then returns.
            ShadowDialog.getLatestDialog().dismiss();
            screen.findViewById(R.id.lineOptions).performClick();
            assertTrue(message(), message().startsWith(summaries[i]));
        }

        // the row drawn again for a folder only the other phone has keeps nothing of this phone's
        ArchiveCompareStruct onlyOther = operation("onlyOther.dat", ArchivesCompareList.OPER_NO_SYNC);
        // The new entry becomes the second in the compared list, so it binds at adapter position 2
        // into the holder that showed 相同的.
        onlyOther.setCompareState(ArchivesCompareList.COMPARE_ONLY_OTHER);
        compare.addOtherArchive(archive("onlyOther.dat", "2024-01-01 08:00:00"));
        compare.getCompareArchivesMap().add(onlyOther);
        adapter.bindViewHolder(row, 2);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.txtArchivesName)).getText().toString());
    }

    @Test
    public void oneFileMovesEachWay() throws Exception {
        // Three notes against one make the two files differ, so a mix-up between them would show
        // in the byte checks at the end.
        PhoneSyncTest.folder("toThis.dat", "收到的", "2024-01-01 08:00:00", 3);
        PhoneSyncTest.folder("toOther.dat", "发出的", "2024-01-01 08:00:00", 1);
        // Both ends of the transfer run in this process and share one database folder, so a
        // correct transfer leaves each file byte for byte as it was.
        byte[] toThis = bytes("toThis.dat");
        byte[] toOther = bytes("toOther.dat");
        // the other side: its safe is open and its folder list known
        MyApplication.getInstance().setCurrentPass(PASS);
        MyApplication.getInstance().setArchivesList(Arrays.asList(archive("toThis.dat", "2024-01-01 08:00:00"),
                archive("toOther.dat", "2024-01-01 08:00:00")));
        MyApplication.getInstance().getArchivesList().get(0).setArchivesSize(toThis.length);

        ArchivesCompareList compare = ArchivesCompareList.getInstance();
        SyncServerTransfer server = SyncServerTransfer.getInstance();
        boolean[] listed = {false};
        // listed takes the result the server reports for the folder list exchange; the wait below
        // needs it true.
        server.setSyncServiceBack(result -> listed[0] = result);
        new Thread(server).start();
        // checkPcIP is retried because the server thread may not be listening yet; an empty pcIP
        // means no answer so far.
        TestSupport.waitUntil("the listening side", () -> { // found as CheckSyncActivity finds it
            new SyncUtils().checkPcIP("127.0.0.1", "token");
            return !MyApplication.getInstance().getPcIP().isEmpty();
        });
        // Starts the connecting side with the same token the listening side was probed with.
        MyApplication.getInstance().createNewSyncObject("token");
        try {
            TestSupport.waitUntil("the other side's folders", () -> listed[0]);
            // The password and the two records set above reach the compare list only through the
            // exchange.
            assertEquals(PASS, compare.getNowPassword());
            assertEquals(2, compare.getOtherArchivesLists().size());

            compare.getSyncArchivesMap().add(operation("toThis.dat", ArchivesCompareList.OPER_OTHER_TO_THIS));
            compare.getSyncArchivesMap().add(operation("toOther.dat", ArchivesCompareList.OPER_THIS_TO_OTHER));
            List<Float> progress = new ArrayList<>();
            boolean[] finished = {false};
            server.setSyncFinishedBack(new SyncServerTransfer.SyncFinishedDelegate() {
                @Override
                public void syncFinished() {
                    finished[0] = true;
                }

                @Override
                public void syncProgress(float value) {
                    progress.add(value);
                }
            });
            // The flag is set last, after both callbacks are in place, so no progress or finish
            // report can be missed.
            compare.setStartSyncArchives(true);
            TestSupport.waitUntil("the end of the sync", () -> finished[0]);
            // Progress arrives as a fraction, so a completed sync ends at 1.
            assertEquals(1f, progress.get(progress.size() - 1), 0.001f);
            assertArrayEquals(toThis, bytes("toThis.dat"));
            assertArrayEquals(toOther, bytes("toOther.dat"));
        } finally {
            // The callback is removed, the server closed and the list cleared even when an assert
            // fails, so later tests start fresh.
            server.setSyncFinishedBack(null);
            server.close();
            compare.clearAll();
        }
    }

    @Test
    public void aBrokenReceiveKeepsTheFolderAndTheSyncGoesOn() throws Exception {
        PhoneSyncTest.folder("kept.dat", "留下的", "2024-01-01 08:00:00", 2);
        byte[] kept = bytes("kept.dat");
        // pcIP is set directly, so the sync object can connect without a probe.
        MyApplication.getInstance().setPcIP("127.0.0.1");
        // The 10 s timeout makes a missing connection fail the test instead of hanging it.
        try (ServerSocket peer = new ServerSocket(10086)) { // the other phone
            peer.setSoTimeout(10000);
            MyApplication.getInstance().createNewSyncObject("token");
            // answer reads one line before each reply, so each word is sent only after the phone
            // has spoken.
            answer(peer, "GetDataList", "WaitSync");
            // The file port is open before SyncOne is sent, so this phone can connect to it for
            // the transfer.
            try (ServerSocket file = new ServerSocket(10087)) {
                answer(peer, "SyncOne", "kept.dat,2");
                try (Socket socket = file.accept()) { // the file breaks off after its first line
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // Two lines from the phone are read before the short, broken body is written
                    // and the socket closed.
                    in.readLine();
                    in.readLine();
                    socket.getOutputStream().write("AAAA\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            answer(peer, "SyncOne", "kept.dat,2"); // now nothing listens for the file
            answer(peer, "SyncFinish");
        }
        // After one broken and one unconnectable transfer, kept.dat still has its original bytes.
        assertArrayEquals(kept, bytes("kept.dat"));
    }

    @Test
    public void aBrokenSendKeepsTheFolderAndTheServerAnswers() throws Exception {
        PhoneSyncTest.folder("kept.dat", "留下的", "2024-01-01 08:00:00", 2);
        byte[] kept = bytes("kept.dat");
        ArchivesCompareList compare = ArchivesCompareList.getInstance();
        compare.clearAll();
        // The operation is queued and the start flag set before the server runs, so it has work as
        // soon as a peer polls.
        compare.getSyncArchivesMap().add(operation("kept.dat", ArchivesCompareList.OPER_OTHER_TO_THIS));
        compare.setStartSyncArchives(true);
        SyncServerTransfer server = SyncServerTransfer.getInstance();
        new Thread(server).start();
        try {
            TestSupport.waitUntil("the listening side", () -> {
                new SyncUtils().checkPcIP("127.0.0.1", "token");
                return !MyApplication.getInstance().getPcIP().isEmpty();
            });
            new Socket("127.0.0.1", 10086).close(); // a peer that says nothing
            // Asks as the other phone: after WaitSync and SyncOne, the last answer line names the
            // file to send.
            assertEquals("kept.dat,1", ask(10086, "WaitSync", "SyncOne"));
            ask(10087, "kept.dat,3,1", "AAAA"); // the file breaks off after its first line
            // Polls until WaitSync is answered with SyncFinish, which shows the server kept
            // serving after the broken transfer; the IOException is wrapped because
            // BooleanSupplier cannot throw checked exceptions.
            TestSupport.waitUntil("the end of the sync", () -> {
                try {
                    return "SyncFinish".equals(ask(10086, "WaitSync"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            assertArrayEquals(kept, bytes("kept.dat"));
        } finally {
            server.close();
            compare.clearAll();
        }
    }

    /** Takes the next connection: each line read is answered with the next of the given answers. */
    private static void answer(ServerSocket listening, String... answers) throws IOException {
        // Lines the peer sends after the last answer are not read; closing the socket ends the
        // exchange.
        try (Socket socket = listening.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String answer : answers) {
                in.readLine();
                socket.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Connects to the port, sends the lines and ends its output; the last line answered, or null. */
    private static String ask(int port, String... lines) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // If the server stays silent, readLine throws after 5 s instead of blocking the test.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
            // Shutting down output sends end of stream, so a server that reads to the end can
            // reply.
            socket.shutdownOutput();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String answer = null;
            // Reads until the server closes the connection and keeps only the last line, or null
            // if none came.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                answer = line;
            }
            return answer;
        }
    }

    private static ArchivesStruct archive(String file, String lastTime) {
        ArchivesStruct archive = new ArchivesStruct();
        archive.setArchivesFile(file);
        // The last change is parsed from the text form by the app's strToDateTime.
        archive.setArchivesDate(MyApplication.strToDateTime(lastTime));
        return archive;
    }

    private static ArchiveCompareStruct operation(String file, int operation) {
        ArchiveCompareStruct struct = new ArchiveCompareStruct();
        struct.setFileName(file);
        struct.setSyncOperation(operation);
        return struct;
    }

    private static byte[] bytes(String file) throws Exception {
        // Reads the raw database file from the app's database path, so transfers are checked byte
        // for byte.
        return Files.readAllBytes(MyApplication.getContext().getDatabasePath(file).toPath());
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
