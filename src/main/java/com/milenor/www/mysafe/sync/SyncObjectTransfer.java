/*
 * Acts as a client of the PC side on its own thread. It connects to the PC's IP on the command
 * port and sends "GetDataList"; if the PC echoes it, it answers with a JSON map of the current
 * password, the construction token and the archive list. A "WaitSync" reply starts a two-second
 * poll in which each "SyncOne" answer names one database file to upload or download over the file
 * port. The fields exit, isTranferingFile, isTransferToPC and syncWaitErrorCount carry state
 * between polls and transfers, and the application's sync object is cleared when run ends.
 */
package com.milenor.www.mysafe.sync;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.milenor.www.mysafe.commonUtils.ArchivesStruct;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncObjectTransfer implements Runnable {

    /**
     * Volatile so that a value set through setExit from another thread is seen by the polling loop
     * in run.
     */
    private volatile boolean exit = false;
    /**
     * True only while a file socket is connected, and reset in a finally block; the poll loop
     * skips sending a check while it is set.
     */
    private boolean isTranferingFile = false;
    /**
     * Sent to the PC as the "token" entry of the JSON built by sendArchivesList.
     */
    private String pcTokenStr = "";
    /**
     * Counts I/O failures across polls and transfers and is never reset, so the fourth failure in
     * the whole session sets exit.
     */
    private int syncWaitErrorCount = 0;
    /**
     * Set from the optional third field of a "SyncOne" reply and cleared by sendOneArchive after a
     * raw upload.
     */
    private boolean isTransferToPC = false; //发送给PC侧为true，发送给手机为false

    public SyncObjectTransfer(String tokenStr) {
        pcTokenStr = tokenStr;
    }

    @Override
    public void run() {
        String ip = MyApplication.getInstance().getPcIP();
        InetSocketAddress remoteAddress = new InetSocketAddress(ip, MyApplication.SOCKET_PORT);
        Socket clientSocket = new Socket();

        try {
            // The command connection gets a 2000 ms connect timeout; the per-poll connections use
            // 1000 ms.
            clientSocket.connect(remoteAddress, 2000);

            OutputStream writer = clientSocket.getOutputStream();
            writer.write(("GetDataList" + "\n").getBytes("UTF-8"));
            writer.flush();
            InputStream inputStream = clientSocket.getInputStream();
            InputStreamReader reader = new InputStreamReader(inputStream);
            BufferedReader bufReader = new BufferedReader(reader);
            String reciverStr = bufReader.readLine();
            // The list is sent only when the PC echoes "GetDataList", but the second line below is
            // read either way.
            if ("GetDataList".equals(reciverStr)) {
                String listStr = sendArchivesList();
                listStr += "\n";
                writer.write(listStr.getBytes("UTF-8"));
                writer.flush();
            }

            // This second line decides whether polling starts. The command socket is closed first
            // because each poll opens its own connection.
            reciverStr = bufReader.readLine();
            bufReader.close();
            reader.close();
            writer.close();
            clientSocket.close();

            if ("WaitSync".equals(reciverStr)) {
                while (!exit) {
                    try {
                        if (!isTranferingFile) {
                            sendCheckSyncMessage();
                        }
                        // The Exception catch also takes InterruptedException from this sleep, so
                        // interrupting the thread ends the loop.
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }

        } catch (IOException e) {
            // A failed connect or handshake skips polling entirely and falls through to clearing
            // the sync object.
            e.printStackTrace();
            try {
                clientSocket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached after normal completion, after a "SyncFinish" or error exit, and after a failed
        // connect.
        MyApplication.getInstance().clearSyncObject();
    }


    /**
     * Opens a fresh connection for each poll. Any transfer it triggers runs after this socket is
     * closed, on its own connection to the file port.
     */
    private void sendCheckSyncMessage() {
        String ip = MyApplication.getInstance().getPcIP();
        InetSocketAddress remoteAddress = new InetSocketAddress(ip, MyApplication.SOCKET_PORT);
        Socket clientSocket = new Socket();

        String fileName = "";
        int mode = SyncUtils.OPER_NO_SYNC;

        try {
            clientSocket.connect(remoteAddress, 1000);

            OutputStream writer = clientSocket.getOutputStream();
            writer.write(("WaitSync" + "\n").getBytes("UTF-8"));
            writer.flush();
            InputStream inputStream = clientSocket.getInputStream();
            InputStreamReader reader = new InputStreamReader(inputStream);
            BufferedReader bufReader = new BufferedReader(reader);
            String reciverStr = bufReader.readLine();
            if (reciverStr.equals("SyncOne")) {
                writer.write(("SyncOne" + "\n").getBytes("UTF-8"));
                writer.flush();
                reciverStr = bufReader.readLine();
                // The reply has the form "name,mode[,pc]". For "a.db,<mode>,pc", fileName is
                // "a.db" and isTransferToPC becomes true. A reply with a single field leaves
                // fileName empty, so nothing is transferred.
                String strArray[] = reciverStr.split(",");
                if (strArray.length > 1) {
                    fileName = strArray[0];
                    mode = Integer.parseInt(strArray[1]);
                    if (strArray.length > 2) {
                        isTransferToPC = (strArray[2].equals("pc"));
                    }
                }
            } else if (reciverStr.equals("SyncFinish")) {
                exit = true;//同步完成
            }
            bufReader.close();
            reader.close();
            writer.close();
            clientSocket.close();

        } catch (IOException e) {
            // Each failed poll counts toward the shared limit of three tolerated failures.
            syncWaitErrorCount++;
            if (syncWaitErrorCount > 3) {
                exit = true;//超时退出吧？
            }
            e.printStackTrace();
        } finally {
            try {
                clientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An empty fileName means no file was requested; a mode other than the two handled values
        // is ignored.
        if (!fileName.isEmpty()) {
            if (mode == SyncUtils.OPER_PHONE_TO_PC) {
                sendOneArchive(fileName);
            } else if (mode == SyncUtils.OPER_PC_TO_PHONE) {
                recvOneArchive(fileName);
            }
        }
    }

    /**
     * Downloads into a temporary file named by the archives ID plus ".dat" in the database
     * directory. The target is replaced only after the end marker arrives.
     */
    private void recvOneArchive(String fileName) {
        File file = getArchiveFile(fileName);//数据库实际路径文件对象
        // Null means the name resolves outside the database directory, so nothing is written.
        if (file == null) {
            return;
        }
        String curPath = MyApplication.getContext().getDatabasePath("ignored").getParentFile().getAbsolutePath();
        File saveFile = new File(curPath + File.separator + MyApplication.getArchivesID() + ".dat");

        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(saveFile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        String ip = MyApplication.getInstance().getPcIP();
        InetSocketAddress remoteAddress = new InetSocketAddress(ip, MyApplication.SOCKET_PORT_FILE);
        Socket clientSocket = new Socket();
        boolean received = false;

        try {
            clientSocket.connect(remoteAddress, 1000);
            isTranferingFile = true;

            String fileHeader = fileName + "," + "0" + "," + "2" + "\n"; //第一个0表示忽略该文件的大小,第二个2表示接收文件
            OutputStream os = clientSocket.getOutputStream();
            os.write(fileHeader.getBytes("UTF-8"));
            os.flush();//发送文件名称、文件长度和传输模式
            InputStream inputStream = clientSocket.getInputStream();
            InputStreamReader reader = new InputStreamReader(inputStream,"UTF-8");
            BufferedReader bufReader = new BufferedReader(reader);

            // After the header, "SyncOne" tells the peer to start streaming the Base64 lines.
            os.write(("SyncOne" + "\n").getBytes("UTF-8"));
            os.flush();

            try {
                String fileStr = bufReader.readLine();
                // Each line is one Base64 chunk decoded straight into the temporary file. The loop
                // stops at "SyncFileFinish" or when the stream ends.
                while (fileStr != null && !fileStr.equals("SyncFileFinish")) {
                    byte[] buffer = Base64.decode(fileStr, Base64.DEFAULT);
                    outputStream.write(buffer, 0, buffer.length);
                    fileStr = bufReader.readLine();
                }
                outputStream.flush();
                outputStream.close();
                // True only if the end marker was seen; a stream that closes early leaves the
                // download marked incomplete.
                received = fileStr != null;

            } catch (IOException e) {
                e.printStackTrace();
            }

            inputStream.close();
            bufReader.close();
            reader.close();
            os.close();
            clientSocket.close();
        } catch (IOException e) {
            syncWaitErrorCount++;
            if (syncWaitErrorCount > 3) {
                exit = true;//超时退出吧？
            }
            e.printStackTrace();
        } finally {
            isTranferingFile = false;
        }

        //用接收完整的文件覆盖实际文件；接收不完整时保留实际文件
        if (!received) {
            try {
                // Closes the temporary stream in case the failure came before the inner close,
                // then deletes the partial file.
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            saveFile.delete();
            return;
        }
        // The old file is deleted first so the completed download can be renamed into its place.
        if (file.exists()) {
            file.delete();
        }
        if (saveFile.exists()) {
            saveFile.renameTo(file);
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads over the file port with a header carrying the real size and transfer mode "1". It
     * reads the whole local file in BYTE_SIZE_DATA chunks.
     */
    private void sendOneArchive(String fileName) {
        File file = getArchiveFile(fileName);
        if (file != null && file.exists()) {
            long fileSize = file.length();
            String ip = MyApplication.getInstance().getPcIP();
            InetSocketAddress remoteAddress = new InetSocketAddress(ip, MyApplication.SOCKET_PORT_FILE);
            Socket clientSocket = new Socket();

            try {
                clientSocket.connect(remoteAddress, 1000);
                isTranferingFile = true;

                String fileHeader = fileName + "," + fileSize + "," + "1" + "\n"; //第三个"1"表示发送文件
                OutputStream os = clientSocket.getOutputStream();
                os.write(fileHeader.getBytes("UTF-8"));
                os.flush();//发送文件名称、文件长度和传输模式

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The PC receives raw bytes with no end marker, so the size in the header delimits
                // the data. A phone receives Base64 lines ending with "SyncFileFinish", the format
                // recvOneArchive reads.
                if (isTransferToPC) {

                    try (InputStream in = new FileInputStream(file)) {
                        int length = -1;
                        byte[] buffer = new byte[SyncUtils.BYTE_SIZE_DATA];
                        while ((length = in.read(buffer)) != -1) {
                            os.write(buffer, 0, length);
                            os.flush();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Reset after each raw upload, so the next request defaults to the line format
                    // unless its reply says "pc" again.
                    isTransferToPC = false;
                } else {
                    try (InputStream in = new FileInputStream(file)) {
                        int leng = -1;
                        byte[] buffer = new byte[SyncUtils.BYTE_SIZE_DATA];
                        String s;
                        while ((leng = in.read(buffer)) != -1) {
                            // NO_WRAP keeps each chunk on a single line, so the receiver's
                            // readLine gets exactly one chunk per line.
                            s = Base64.encodeToString(buffer, 0, leng, Base64.NO_WRAP) + "\n";
                            os.write(s.getBytes("UTF-8"));
                            os.flush();
                        }
                        os.write(("SyncFileFinish" + "\n").getBytes("UTF-8"));
                        os.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                os.close();
                clientSocket.close();
            } catch (IOException e) {
                syncWaitErrorCount++;
                if (syncWaitErrorCount > 3) {
                    exit = true;//超时退出吧？
                }
                e.printStackTrace();
            } finally {
                isTranferingFile = false;
            }
        }
    }

    /**
     * Resolves a name inside the database directory and returns null when its canonical parent
     * differs, as with "../x" or "sub/x.db", or when canonicalization fails. A file that does not
     * exist yet is still returned.
     */
    private File getArchiveFile(String fileName) {
        File dbDir = MyApplication.getContext().getDatabasePath("ignored").getParentFile();
        File file = new File(dbDir, fileName);
        try {
            File parent = file.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(dbDir.getCanonicalFile())) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Builds a JSON object with the entries "key", "token" and "list", formatting dates with
     * MyApplication.DateFormat. It adds no newline; run appends it.
     */
    private String sendArchivesList() {
        List<ArchivesStruct> listData = MyApplication.getInstance().getArchivesList();
        Gson gson = new GsonBuilder().setDateFormat(MyApplication.DateFormat).create();
        Map<String, Object> mapData = new HashMap<>();
        mapData.put("key", MyApplication.getInstance().getCurrentPass());
        mapData.put("token", pcTokenStr);
        mapData.put("list", listData);

        return gson.toJson(mapData);
    }

    /**
     * Only ends the loop at its next check; a sleep or transfer already running is not
     * interrupted.
     */
    public void setExit(boolean ext) {
        exit = ext;
    }

}
