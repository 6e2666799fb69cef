package com.milenor.www.mysafe.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.milenor.www.mysafe.R;

import com.milenor.www.mysafe.commonUtils.ArchivesStruct;
import com.milenor.www.mysafe.commonUtils.DatabaseHelper;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * Sync between two phones by QR code, from both starts: the new phone (NewPhone) and the old phone
 * (OldPhone) each run in their own JVM, with their own data, in a network namespace of their own
 * joined by a veth pair (10.77.0.1 and 10.77.0.2); the server stand-in runs on 127.0.0.1 of the
 * new phone's namespace. The phones meet through files in a temp folder: the QR picture and a
 * marker when the new phone has finished. Needs root (ip netns).
 */
public class PhoneSyncTest {
    static final String PASS = "sync2024";

    @Test
    public void foldersMoveBothWaysBetweenTwoPhones() throws Exception {
        assertEquals("the phones run in network namespaces, which needs root", "0", exec("id", "-u").trim());
        String tag = "ms" + ProcessHandle.current().pid();
        String nsNew = tag + "n";
        String nsOld = tag + "o";
        File dir = Files.createTempDirectory("phonesync").toFile();
        String url = System.getProperty("mysafe.server");
        List<Process> processes = new ArrayList<>();
        try {
            exec("ip", "netns", "add", nsNew);
            exec("ip", "netns", "add", nsOld);
            exec("ip", "link", "add", nsNew, "type", "veth", "peer", "name", nsOld);
            int host = 1;
            for (String ns : new String[]{nsNew, nsOld}) {
                exec("ip", "link", "set", ns, "netns", ns);
                exec("ip", "-n", ns, "addr", "add", "10.77.0." + host++ + "/24", "dev", ns);
                exec("ip", "-n", ns, "link", "set", ns, "up");
                exec("ip", "-n", ns, "link", "set", "lo", "up");
            }
            processes.add(start(nsNew, dir, "server", "stubserver.VendorServer", String.valueOf(URI.create(url).getPort())));
            File serverLog = new File(dir, "server.log");
            boolean serving = until(30, () -> read(serverLog).contains("http://"));
            assertTrue("the server stand-in: " + read(serverLog), serving);
            Process newPhone = start(nsNew, dir, "new", "org.junit.runner.JUnitCore", NewPhone.class.getName());
            Process oldPhone = start(nsOld, dir, "old", "org.junit.runner.JUnitCore", OldPhone.class.getName());
            processes.add(newPhone);
            processes.add(oldPhone);
            until(900, () -> ended(newPhone) && ended(oldPhone) || failed(newPhone) || failed(oldPhone));
            newPhone.destroyForcibly().waitFor();
            oldPhone.destroyForcibly().waitFor();
            assertTrue("exit codes of the new and the old phone: " + newPhone.exitValue() + ", " + oldPhone.exitValue()
                    + " (137: stopped on time-out or when the other failed)\n--- new phone:\n" + tail(new File(dir, "new.log"))
                    + "\n--- old phone:\n" + tail(new File(dir, "old.log")),
                    newPhone.exitValue() == 0 && oldPhone.exitValue() == 0);
        } finally {
            for (Process process : processes) {
                process.destroyForcibly().waitFor();
            }
            new ProcessBuilder("ip", "netns", "del", nsNew).start().waitFor();
            new ProcessBuilder("ip", "netns", "del", nsOld).start().waitFor();
            for (File file : dir.listFiles()) {
                file.delete();
            }
            dir.delete();
        }
    }

    private static boolean ended(Process process) {
        return !process.isAlive();
    }

    private static boolean failed(Process process) {
        return ended(process) && process.exitValue() != 0;
    }

    /** Starts a class of the test class path with this JVM's flags in a namespace; its output goes to dir/name.log. */
    private static Process start(String ns, File dir, String name, String... mainAndArgs) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ip", "netns", "exec", ns,
                System.getProperty("java.home") + "/bin/java"));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(Arrays.asList("-Dmysafe.sync.dir=" + dir, "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        command.addAll(Arrays.asList(mainAndArgs));
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(dir, name + ".log")).start();
    }

    private static String exec(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(String.join(" ", command) + ": " + out, 0, process.waitFor());
        return out;
    }

    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    private static String tail(File file) {
        String text = read(file);
        return text.substring(Math.max(0, text.length() - 6000));
    }

    private static boolean until(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(200);
        }
        return true;
    }

    /** In a phone: waits up to the given seconds for the other phone, running the main looper meanwhile. */
    static void waitFor(int seconds, String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** In a phone: the next start of the given activity (other starts, such as permission requests, are passed over), or null. */
    static Intent started(Class<?> activity) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !activity.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** The direction a row of SyncFromOtherActivity shows: R.drawable.no, left_red (to this phone) or right_green. */
    static int shown(RecyclerView.ViewHolder row) {
        return shadowOf(((ImageView) row.itemView.findViewById(R.id.imageSyncType)).getDrawable()).getCreatedFromResId();
    }

    /** A folder (archive database) with the given name, last change and number of notes, opened by PASS. */
    static void folder(String file, String name, String lastTime, int notes) {
        DatabaseUtils db = DatabaseUtils.getInstance();
        db.setDb(new DatabaseHelper(MyApplication.getContext(), file, null, 1, true).getWritableDatabase(PASS));
        db.setDbFileName(file);
        db.setArchivesName(name);
        db.setArchivesImage("password");
        for (int i = 0; i < notes; i++) {
            db.addTextToArchives("note" + i, "text " + i, "", 2);
        }
        db.getDb(file, PASS).execSQL("update archivesInfo set LastTime=?", new Object[]{lastTime});
        db.clearAll();
    }

    /** Name and number of notes of every folder that opens with PASS, as the app reads them. */
    static Map<String, Integer> folders() {
        Map<String, Integer> folders = new TreeMap<>();
        for (String file : MyApplication.getContext().databaseList()) {
            if (DatabaseUtils.getInstance().getDb(file, PASS) != null) {
                ArchivesStruct archive = DatabaseUtils.getInstance().getArchiveStruct();
                folders.put(archive.getArchivesName(), archive.getArchiveCount());
            }
            DatabaseUtils.getInstance().clearAll();
        }
        return folders;
    }
}
