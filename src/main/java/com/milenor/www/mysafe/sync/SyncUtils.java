/*
 * Holds the command strings, sync direction codes and chunk size shared by the sync protocol, and
 * finds a reachable PC. checkPcIP clears the stored PC address, then tries each address in a
 * comma-separated list on the main port, with a 2-second connect and read timeout. It stores the
 * first address whose reply equals CheckConnetion; if none answers, the stored address stays
 * empty.
 */
package com.milenor.www.mysafe.sync;

import com.milenor.www.mysafe.commonUtils.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SyncUtils {
    public static final String COMMAND_CHECK_CONNECTION="CheckConnetion";
    public static final String COMMAND_GET_DATALIST="GetDataList";
    public static final String COMMAND_SYNC_ONE="SyncOne";
    public static final String COMMAND_WAITFOR_SYNC="WaitSync";
    public static final String COMMAND_SYNC_FILE_FINISH="SyncFileFinish";
    public static final String COMMAND_SYNC_FINISH="SyncFinish";

    public static final int OPER_NO_SYNC=0;
    public static final int OPER_PHONE_TO_PC=1;
    public static final int OPER_PC_TO_PHONE=2;

    /**
     * Bytes read per chunk before Base64 encoding.
     */
    public static final int BYTE_SIZE_DATA=4096;

    /**
     * Token passed to the latest checkPcIP call.
     */
    private String pcTokenStr="";

    public void checkPcIP(String ipAddress,String pcToken) {

        pcTokenStr=pcToken;
        MyApplication.getInstance().setPcIP("");
        String[] ipArray=ipAddress.split(",");
        for (int i=0;i<ipArray.length;i++){
            try {
                String ipAdr=ipArray[i];
                SocketAddress sockaddr = new InetSocketAddress(ipAdr, MyApplication.SOCKET_PORT);
                Socket sock = new Socket();
                int timeoutMs = 2000;   // 2 seconds

                try {
                    sock.connect(sockaddr, timeoutMs);
                    sock.setSoTimeout(timeoutMs);
                    OutputStream outputStream=sock.getOutputStream();
                    // Same text as COMMAND_CHECK_CONNECTION, which the server echoes back.
                    String commandStr = "CheckConnetion\n";
                    outputStream.write(commandStr.getBytes("UTF-8"));
                    outputStream.flush();

                    InputStream inputStream=sock.getInputStream();
                    InputStreamReader inputStreamReader=new InputStreamReader(inputStream);
                    BufferedReader br = new BufferedReader(inputStreamReader);
                    String line = br.readLine();

                    br.close();
                    inputStreamReader.close();
                    outputStream.close();
                    // Any other reply closes this socket and moves to the next address; a timeout
                    // or refused connection is caught and also moves on.
                    if(line.equals(COMMAND_CHECK_CONNECTION)){
                        MyApplication.getInstance().setPcIP(ipAdr);
                        return;
                    }
                    else{
                        sock.close();
                    }

                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
