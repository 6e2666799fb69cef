/*
 * Runs the phone side of a line-based sync protocol over TCP. run() listens on the main port and
 * handles one client connection at a time, reading a single command line and answering it. A
 * GetDataList exchange loads the peer's archive list, password and token into the shared
 * ArchivesCompareList. Each later WaitSync request takes the head of that list's pending entries,
 * announces its file name and direction, and opens a second listener on the file port, whose
 * worker thread streams the file as Base64 lines. doingSyncArchive blocks a new transfer while one
 * runs, progressPercent adds up across files, and an empty pending list sends SyncFinish and ends
 * the accept loop.
 */
package com.milenor.www.mysafe.sync;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milenor.www.mysafe.ArchivesDetail.ArchivesFileListActivity;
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
import java.net.ServerSocket;
import java.net.Socket;

import static com.milenor.www.mysafe.sync.SyncUtils.BYTE_SIZE_DATA;
import static com.milenor.www.mysafe.sync.SyncUtils.COMMAND_CHECK_CONNECTION;
import static com.milenor.www.mysafe.sync.SyncUtils.COMMAND_GET_DATALIST;
import static com.milenor.www.mysafe.sync.SyncUtils.COMMAND_SYNC_FILE_FINISH;
import static com.milenor.www.mysafe.sync.SyncUtils.COMMAND_SYNC_FINISH;
import static com.milenor.www.mysafe.sync.SyncUtils.COMMAND_SYNC_ONE;
import static com.milenor.www.mysafe.sync.SyncUtils.COMMAND_WAITFOR_SYNC;
import static com.milenor.www.mysafe.sync.SyncUtils.OPER_PC_TO_PHONE;
import static com.milenor.www.mysafe.sync.SyncUtils.OPER_PHONE_TO_PC;

/**
 * One shared instance, because the connection handlers are inner classes that read and write its
 * counters and flags, so that state lasts across the many short connections of one sync session.
 */
public class SyncServerTransfer implements Runnable {

    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static SyncServerTransfer ins = null;

    private ServerSocket serverSocket;
    /**
     * Set to true when a file worker thread is started and back to false when that worker ends;
     * volatile because the worker thread writes it while the accept thread reads it.
     */
    private volatile boolean doingSyncArchive=false;
    /**
     * Largest pending-list size seen in this session; it divides each chunk's share of progress so
     * all files together sum to about 1, and it is reset to 0 when the list empties.
     */
    private int syncFileCount=0;
    /**
     * Set once SyncFinish has been sent; run() checks it before the next accept, and close()
     * clears it for the next session.
     */
    private boolean isSyncFinished=false;
    /**
     * Running fraction of the whole sync, summed chunk by chunk in the file workers; e.g. with
     * syncFileCount 2, a 4096-byte chunk of an 8192-byte file adds 4096/8192/2 = 0.25.
     */
    private float progressPercent=0;

    /**
     * Gets progress updates from the file workers and the finished notice from run(); may be null.
     */
    private SyncFinishedDelegate syncFinishedBack;
    /**
     * Told when the peer's data list has been parsed; may be null.
     */
    private SyncServiceBackDelegate syncServiceBack;

    public void setSyncServiceBack(SyncServiceBackDelegate delegate){
        this.syncServiceBack=delegate;
    }

    public  void  setSyncFinishedBack(SyncFinishedDelegate delegate){
        this.syncFinishedBack=delegate;
    }

    private SyncServerTransfer(){

    }
    public static SyncServerTransfer getInstance(){
        if(ins==null){
            ins=new SyncServerTransfer();
        }
        return ins;
    }


    /**
     * Each accepted connection is handled to completion on this thread before the next accept, so
     * commands are processed strictly one at a time. The finished flag is only checked between
     * connections, so after SyncFinish the loop notifies the delegate and exits. Any IOException,
     * including the one accept throws when close() shuts the socket, also ends the loop.
     */
    public void run() {

        try {
            // Progress restarts at zero for each new listening session.
            progressPercent=0;
            //服务器启动监听
            serverSocket = new ServerSocket(MyApplication.SOCKET_PORT);
            //接受客户端请求，如果没有，一直处于阻塞状态
            while (!Thread.currentThread().isInterrupted()) {
                if(!isSyncFinished){
                    Socket client = serverSocket.accept();//返回来的是那个客户端的请求接口
                    ServerHandleThread handleThread=new ServerHandleThread(client);
                    // run() is called directly, not on a new thread, so the handler finishes
                    // before the next accept.
                    handleThread.run();
                }
                else {
                    if(syncFinishedBack!=null){
                        syncFinishedBack.syncFinished();
                    }
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closing the socket makes a blocked accept throw, which ends run(); clearing the finished
     * flag lets a later run() listen again.
     */
    public void close(){
        if(serverSocket!=null){
            try {
                serverSocket.close();
                serverSocket=null;
            } catch (IOException e) {

            }
        }
        isSyncFinished=false;
    }

    /**
     * Handles one command connection; the reader and output stream are kept in fields so
     * syncArchives can continue the exchange on the same socket.
     */
    private class ServerHandleThread {

        private Socket clientSocket;
        private BufferedReader bufferedReader;
        private OutputStream outputStream;

        public ServerHandleThread(Socket socket){
            clientSocket=socket;
        }

        public void run() {

            try {
                InputStream clientInStream = clientSocket.getInputStream();
                InputStreamReader clientStreamReader=new InputStreamReader(clientInStream,"UTF-8");
                bufferedReader = new BufferedReader(clientStreamReader);//得到的请求是什么
                // Null if the client closes without sending a line; then no branch matches and the
                // connection is just closed.
                String command = bufferedReader.readLine();

                outputStream = clientSocket.getOutputStream();

                // Echoing the command back is how SyncUtils.checkPcIP recognizes a live peer.
                if(COMMAND_CHECK_CONNECTION.equals(command)){
                    outputStream.write((COMMAND_CHECK_CONNECTION+"\n").getBytes("UTF-8"));
                    outputStream.flush();
                }
                else if(COMMAND_GET_DATALIST.equals(command)){
                    // Acknowledges first, then expects the JSON list as the very next line, and
                    // finally tells the peer to start polling with WaitSync.
                    outputStream.write((COMMAND_GET_DATALIST+"\n").getBytes("UTF-8"));
                    outputStream.flush();

                    String dataListStr = bufferedReader.readLine();
                    if(dataListStr!=null){
                        this.parseDataList(dataListStr);
                    }

                    outputStream.write((COMMAND_WAITFOR_SYNC+"\n").getBytes("UTF-8"));
                    outputStream.flush();
                }
                else if(COMMAND_WAITFOR_SYNC.equals(command)){
                    // Only one file transfer may run at a time; while a worker is busy the peer is
                    // told to wait and ask again.
                    if(!doingSyncArchive){
                        syncArchives();
                    }
                    else {
                        outputStream.write((COMMAND_WAITFOR_SYNC+"\n").getBytes("UTF-8"));
                        outputStream.flush();
                    }
                }
                bufferedReader.close();
                clientStreamReader.close();

                outputStream.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // Closing the socket here also covers the IOException path, where the streams
                // above were left open.
                try {
                    if(clientSocket!=null){
                        clientSocket.close();
                    }
                }
                catch (Exception ex)
                {
                    clientSocket=null;
                    System.out.println("服务端 finally 异常:" + ex.getMessage());

                }
            }
        }

        /**
         * Advances the sync by one entry per WaitSync request: the head of the pending list is
         * announced with SyncOne, and once the peer echoes SyncOne the name and direction are sent
         * and a file worker is started. The head is removed whether or not a transfer started, so
         * declined entries and entries needing no sync are skipped. An empty list ends the session
         * with SyncFinish; before sync has started the peer is told to wait.
         */
        private void syncArchives() {
            if(ArchivesCompareList.getInstance().isStartSyncArchives()){
                // Keeps the largest size seen, so the divisor stays at the session's total even as
                // entries are removed; e.g. sizes 3, 2, 1 leave it at 3.
                if(syncFileCount<ArchivesCompareList.getInstance().getSyncArchivesMap().size()){
                    syncFileCount=ArchivesCompareList.getInstance().getSyncArchivesMap().size();
                }
                if(ArchivesCompareList.getInstance().getSyncArchivesMap().size()>0){
                    String fileName=ArchivesCompareList.getInstance().getSyncArchivesMap().get(0).getFileName();
                    int syncOper= ArchivesCompareList.getInstance().getSyncArchivesMap().get(0).getSyncOperation();// 1--phone to pc
                    if(syncOper==OPER_PHONE_TO_PC){
                        try {

                            outputStream.write((COMMAND_SYNC_ONE+"\n").getBytes("UTF-8"));
                            outputStream.flush();
                            String pcResponse=bufferedReader.readLine();
                            if(COMMAND_SYNC_ONE.equals(pcResponse)){
                                // The constructor binds the file port before the peer learns the
                                // file name, so the listener exists before the peer connects; if
                                // binding throws, the catch below skips both the reply and the
                                // flag.
                                ServerFileHandleThread fileHandle=new ServerFileHandleThread();//先监听10087，再让对方连接
                                // Reply is one line of name and direction, e.g. "name,1".
                                String responseStr=fileName+","+OPER_PHONE_TO_PC+"\n";
                                outputStream.write((responseStr).getBytes("UTF-8"));
                                outputStream.flush();
                                // Set before the thread starts so a WaitSync arriving mid-transfer
                                // is told to wait.
                                doingSyncArchive=true;
                                Thread thread=new Thread(fileHandle);
                                thread.start();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    else if(syncOper==OPER_PC_TO_PHONE){
                        try {
                            outputStream.write((COMMAND_SYNC_ONE+"\n").getBytes("UTF-8"));
                            outputStream.flush();
                            String pcResponse=bufferedReader.readLine();
                            if(COMMAND_SYNC_ONE.equals(pcResponse)){
                                ServerFileHandleThread fileHandle=new ServerFileHandleThread();//先监听10087，再让对方连接
                                String responseStr=fileName+","+OPER_PC_TO_PHONE+"\n";
                                outputStream.write((responseStr).getBytes("UTF-8"));
                                outputStream.flush();
                                doingSyncArchive=true;
                                Thread thread=new Thread(fileHandle);
                                thread.start();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    else {//该文件无需同步
                        try {
                            outputStream.write((COMMAND_WAITFOR_SYNC+"\n").getBytes("UTF-8"));
                            outputStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if(ArchivesCompareList.getInstance().getSyncArchivesMap().size()>0){
                        ArchivesCompareList.getInstance().getSyncArchivesMap().remove(0);
                    }
                }
                else {
                    // Reset so a later session counts files from its own list.
                    syncFileCount=0;

                    try {

                        outputStream.write((COMMAND_SYNC_FINISH+"\n").getBytes("UTF-8"));
                        outputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // run() sees this after this connection closes and stops accepting.
                    isSyncFinished=true;
                }
            }
            else {
                try {

                    outputStream.write((COMMAND_WAITFOR_SYNC+"\n").getBytes("UTF-8"));
                    outputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Expects a JSON object whose "list" array has one object per archive with archivesFile,
         * archivesName, archivesSize, archiveCount, imageSrc and archivesDate, plus top-level key
         * and token strings. The shared list is cleared first, so each GetDataList replaces the
         * previous peer list. Without "list" nothing changes and the delegate is not told;
         * malformed JSON or a missing field throws an unchecked exception.
         */
        private void parseDataList(String dataListStr){
            JsonObject jsonObject = JsonParser.parseString(dataListStr).getAsJsonObject();
            if(jsonObject.has("list")){
                JsonArray jsonArray = jsonObject.getAsJsonArray("list");
                ArchivesCompareList.getInstance().clearAll();
                for (int i = 0; i < jsonArray.size(); i++){
                    JsonObject itemObj = jsonArray.get(i).getAsJsonObject();
                    ArchivesStruct archivesStruct=new ArchivesStruct();
                    archivesStruct.setArchivesFile(itemObj.get("archivesFile").getAsString());
                    archivesStruct.setArchivesName(itemObj.get("archivesName").getAsString());
                    archivesStruct.setArchivesSize(itemObj.get("archivesSize").getAsLong());
                    archivesStruct.setArchiveCount(itemObj.get("archiveCount").getAsInt());
                    archivesStruct.setArchivesType(getArchiveType(itemObj.get("imageSrc").getAsString()));
                    archivesStruct.setArchivesDate(MyApplication.strToDateTime(itemObj.get("archivesDate").getAsString()));
                    ArchivesCompareList.getInstance().addOtherArchive(archivesStruct);
                }
                ArchivesCompareList.getInstance().setNowPassword(jsonObject.get("key").getAsString());
                ArchivesCompareList.getInstance().setNowToken(jsonObject.get("token").getAsString());
                if(syncServiceBack!=null){
                    syncServiceBack.syncServiceRequestBack(true);
                }
            }
        }

        /**
         * Unknown names fall back to ARCH_TYPE_OTHER, the same as "other".
         */
        private int getArchiveType(String imgSrc){
            int type=ArchivesFileListActivity.ARCH_TYPE_OTHER;
            if(imgSrc.equals("password")){
                type=ArchivesFileListActivity.ARCH_TYPE_PASS;
            }
            else if(imgSrc.equals("document")){
                type=ArchivesFileListActivity.ARCH_TYPE_DOC;
            }
            else if(imgSrc.equals("photo")){
                type=ArchivesFileListActivity.ARCH_TYPE_PHOTO;
            }
            else if(imgSrc.equals("sound")){
                type=ArchivesFileListActivity.ARCH_TYPE_SOUND;
            }
            else if(imgSrc.equals("other")){
                type=ArchivesFileListActivity.ARCH_TYPE_OTHER;
            }
            return type;
        }
    }

    /**
     * Serves one file transfer on the file port: it accepts a single connection and reads a header
     * line. With type OPER_PHONE_TO_PC it receives Base64 lines into a temporary file; with
     * OPER_PC_TO_PHONE it sends the local file as Base64 lines ending with SyncFileFinish.
     * Afterwards it closes its listener and clears doingSyncArchive.
     */
    private class ServerFileHandleThread implements Runnable {

        private ServerSocket serverFileSocket = null;
        private Socket fileSocket = null;
        private String transferFileName="";
        private String transferFileName_Temp="";
        private long fileSize=0;
        private int transferType = 0;

        /**
         * Binding here, at construction, puts the listener in place before the peer is told to
         * connect; throws if the port is already in use.
         */
        ServerFileHandleThread() throws IOException {
            serverFileSocket = new ServerSocket(MyApplication.SOCKET_PORT_FILE);
        }

        @Override
        public void run() {
            try{
                // Only one connection is accepted; the listener is closed after it.
                fileSocket = serverFileSocket.accept();
                InputStream clientInStream = fileSocket.getInputStream();
                InputStreamReader clientStreamReader=new InputStreamReader(clientInStream,"UTF-8");
                BufferedReader fileBuffer = new BufferedReader(clientStreamReader);//得到的请求是什么
                String fileLine=fileBuffer.readLine();
                // Header is name,size,type, e.g. "a.dat,8192,1" gives name a.dat, size 8192 and
                // type 1.
                String[] fileInfo=fileLine==null ? new String[0] : fileLine.split(",");
                if(fileInfo.length>1){
                    transferFileName=fileInfo[0];
                    fileSize=Long.valueOf(fileInfo[1]);
                    transferType = Integer.valueOf(fileInfo[2]);
                    if(transferType==OPER_PHONE_TO_PC){
                        // Data goes first to a temporary .dat file beside the databases, named by
                        // the archives ID, so a partial receive never overwrites the current file.
                        transferFileName_Temp=MyApplication.getContext().getDatabasePath("ignored").getParentFile().getAbsolutePath()+ File.separator+ MyApplication.getArchivesID()+".dat";
                        File tempFile=new File(transferFileName_Temp);

                        BufferedOutputStream outputStream = null;
                        try {
                            outputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
                            String fileTran = fileBuffer.readLine();
                            // Each line is one Base64 chunk; the loop stops at SyncFileFinish or
                            // at end of stream, and in the latter case fileTran stays null.
                            while (fileTran!=null && !fileTran.equals(COMMAND_SYNC_FILE_FINISH)){
                                byte[] fileItem= Base64.decode(fileTran, Base64.DEFAULT);
                                outputStream.write(fileItem, 0, fileItem.length);
                                if(syncFinishedBack!=null){
                                    int index=ArchivesCompareList.getInstance().findArchiveByFileName(transferFileName,true);
                                    if(index>=0){
                                        long archiveSize=ArchivesCompareList.getInstance().getOtherArchivesLists().get(index).getArchivesSize();
                                        // Progress is measured against the archive size from the
                                        // peer's list, not the header size; e.g. 2048 bytes of a
                                        // 4096-byte archive with syncFileCount 2 adds 0.25.
                                        float progress=(float)fileItem.length/archiveSize/syncFileCount;
                                        progressPercent+=progress;
                                        syncFinishedBack.syncProgress(progressPercent);
                                    }

                                }
                                fileTran = fileBuffer.readLine();
                            }
                            outputStream.flush();
                            outputStream.close();

                            // The peer's name is resolved under the database directory and checked
                            // below to stay inside it before anything is replaced.
                            String phoneFileName=MyApplication.getContext().getDatabasePath(transferFileName).getAbsolutePath();//用文件名取
                            File phoneFile=new File(phoneFileName);
                            // An incomplete receive, or a name resolving outside the database
                            // directory, keeps the existing file and discards the temp file.
                            if(fileTran==null || !isInDatabaseDir(phoneFile)){//接收不完整时保留手机上的文件
                                tempFile.delete();
                            }
                            else {
                                if(phoneFile.exists()){
                                    phoneFile.delete();
                                }
                                if(tempFile.exists()){
                                    tempFile.renameTo(phoneFile);
                                }
                            }
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        }

                    }
                    else if(transferType==OPER_PC_TO_PHONE){
                        //读取并忽略一行命令
                        fileBuffer.readLine();
                        // After the header, one more line from the peer is read and discarded; the
                        // requested name is then resolved under the database directory.
                        String phoneFileName=MyApplication.getContext().getDatabasePath(transferFileName).getAbsolutePath();//用文件名取
                        File phoneFile=new File(phoneFileName);

                        // A missing file, or one outside the database directory, gets no reply at
                        // all, not even SyncFileFinish; the connection is just closed.
                        if(phoneFile.exists()==true && isInDatabaseDir(phoneFile)){
                            // This local length, which shadows the header's size, is what progress
                            // in this direction is measured against.
                            long fileSize=phoneFile.length();
                            FileInputStream fis = null;
                            try {
                                OutputStream outputStream=fileSocket.getOutputStream();
                                byte[] buffer = new byte[BYTE_SIZE_DATA];
                                int len = 0;
                                fis = new FileInputStream(phoneFileName);
                                while ((len = fis.read(buffer)) != -1) {
                                    // Each read of up to BYTE_SIZE_DATA bytes becomes one Base64
                                    // line with no inner breaks, matching the line-per-chunk
                                    // format the receiving branch reads; e.g. a 10000-byte file
                                    // goes out as 4096, 4096 and 1808 bytes.
                                    String trans=Base64.encodeToString(buffer,0,len,Base64.NO_WRAP)+"\n";
                                    outputStream.write(trans.getBytes("UTF-8"));
                                    outputStream.flush();

                                    if(syncFinishedBack!=null){
                                        float progress=(float)len/fileSize/syncFileCount;
                                        progressPercent+=progress;
                                        syncFinishedBack.syncProgress(progressPercent);
                                    }
                                }
                                // The terminator line tells the peer the file is complete.
                                outputStream.write((COMMAND_SYNC_FILE_FINISH+"\n").getBytes("UTF-8"));
                                outputStream.flush();
                                outputStream.close();

                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {

                                if (fis != null) {
                                    try {
                                        fis.close();
                                    } catch (IOException e) {

                                    }
                                }
                            }
                        }
                    }
                }

                fileBuffer.close();
                clientStreamReader.close();
                clientInStream.close();
                fileSocket.close();
            }catch (IOException e) {
                e.printStackTrace();
                if (fileSocket != null) {
                    try {
                        fileSocket.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Reached on both the success and the IOException paths, freeing the file port and
            // letting the next WaitSync start another transfer.
            fileServerClose();
            doingSyncArchive=false;
        }

        /**
         * Compares canonical paths, so ".." parts and symbolic links are resolved before the
         * prefix test; the trailing separator keeps a sibling directory whose name begins with the
         * same text from matching.
         */
        private boolean isInDatabaseDir(File file) throws IOException {
            File baseDir=MyApplication.getContext().getDatabasePath("ignored").getParentFile();
            String basePath=baseDir.getCanonicalPath()+File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        }

        /**
         * The field is nulled after closing, so a second call does nothing.
         */
        public void fileServerClose(){
            if (serverFileSocket!=null){
                try {
                    serverFileSocket.close();
                    serverFileSocket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Called when the peer's data list has arrived; this class only ever passes true.
     */
    public interface SyncServiceBackDelegate{
        void syncServiceRequestBack(boolean result);
    }

    /**
     * syncProgress gets the running fraction of all files done; syncFinished is called once from
     * run() when the session ends.
     */
    public interface SyncFinishedDelegate{
        void syncFinished();
        void syncProgress(float value);
    }
}
