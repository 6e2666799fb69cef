/*
 * Screen that waits for another phone to sync from. On creation it clears the compare list,
 * restarts the shared SyncServerTransfer on a new thread with a callback, and posts this device's
 * IPv4 address to "syncData/prepareSync". The token returned is prefixed with "MSAFE" and drawn as
 * a QR code. When the callback reports a request, it detaches itself and moves to
 * SyncFromOtherActivity. The refresh row requests a new token and redraws the code.
 */
package com.milenor.www.mysafe.sync;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.HttpUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

public class SyncOtherPhoneActivity extends AppCompatActivity {

    /**
     * Width and height in pixels requested from the QR encoder.
     */
    private final static int QRCODE_SIZE = 300;//二维码尺寸

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_other_phone);

        ArchivesCompareList.getInstance().clearAll();//清空数据列表

        createSyncServer();
        createQR();

        //初始化控件
        LinearLayout lineBack = findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回事件
                SyncOtherPhoneActivity.this.finish();
            }
        });

        LinearLayout line_Update_QR = findViewById(R.id.line_text_pattern_Pass);
        line_Update_QR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //重新生成二维码
                createQR();
            }
        });
    }

    //创建接收同步请求的服务
    private void createSyncServer() {
        // Any earlier run is closed before a new callback is installed and the same singleton is
        // started on a new thread.
        SyncServerTransfer.getInstance().close();
        SyncServerTransfer.SyncServiceBackDelegate syncDelegate = new SyncServerTransfer.SyncServiceBackDelegate() {
            @Override
            public void syncServiceRequestBack(boolean result) {
                // An empty password only produces a toast; navigation below still happens whenever
                // result is true.
                if (ArchivesCompareList.getInstance().getNowPassword().isEmpty()) {
                    // The callback runs on the server's thread, so the toast is posted to the UI
                    // thread.
                    SyncOtherPhoneActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SyncOtherPhoneActivity.this, "同步数据有错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                if (result) {//有收到同步请求
                    // The callback is detached before leaving, so later requests no longer reach
                    // this finished activity.
                    SyncServerTransfer.getInstance().setSyncServiceBack(null);
                    Intent thisIntent = new Intent(SyncOtherPhoneActivity.this, SyncFromOtherActivity.class);//将跳转到同步界面
                    SyncOtherPhoneActivity.this.startActivity(thisIntent);
                    SyncOtherPhoneActivity.this.finish();
                }
            }
        };
        SyncServerTransfer.getInstance().setSyncServiceBack(syncDelegate);
        new Thread(SyncServerTransfer.getInstance()).start();

    }

    //创建二维码
    private void createQR() {
        HttpUtils.ResponseInterface prepareSyncResponse = new HttpUtils.ResponseInterface() {
            @Override
            public void getBody(String bodyStr, String tag) {
                // The tag tells a network timeout apart from the "prepareSync" reply.
                if (tag.equals("netTimeout")) {
                    SyncOtherPhoneActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SyncOtherPhoneActivity.this, "网络连接错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (tag.equals("prepareSync")) {
                    HashMap mapData = HttpUtils.jsonToMap(bodyStr);
                    // A non-zero errorcode leaves the previous QR image unchanged.
                    int errorCode = Integer.parseInt(mapData.get("errorcode").toString());
                    if (errorCode == 0) {
                        // A token "abc" is shown as the QR content "MSAFEabc".
                        final String tokenStr = "MSAFE" + HttpUtils.getStrFromMap(HttpUtils.getMapData(mapData), "token");
                        SyncOtherPhoneActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageView show = (ImageView) findViewById(R.id.imageCode);
                                show.setImageBitmap(createCodeImage(tokenStr));
                            }
                        });
                    }
                }
            }
        };
        // The body is built by string concatenation, so a null IP gives {"ip":"null"}.
        String bodyStr = "{\"ip\":\"" + getLocalIP() + "\"}";
        HttpUtils.getInstance().addHttpRequestBean(prepareSyncResponse, "prepareSync", bodyStr, "syncData/prepareSync");
    }

    //生成二维码图片对象
    private Bitmap createCodeImage(String content) {
        // Returns null when the encoder rejects its arguments, and also after a WriterException
        // because bmp stays null.
        BitMatrix matrix;//生成二维码参数类
        Bitmap bmp = null;//图片对象
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QRCODE_SIZE, QRCODE_SIZE);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            int index;
            for (int y = 0; y < height; y++) {
                // Pixels are stored row by row; with width 300, row y = 2 starts at index 600.
                index = y * width;
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[index + x] = Color.BLACK;//黑色
                    } else {
                        pixels[index + x] = Color.WHITE;
                    }
                }
            }
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            return null;
        }
        return bmp;
    }

    //获取本机IP
    private String getLocalIP() {

        try {
            // Returns the first non-loopback IPv4 address in enumeration order, or null if none is
            // found or a SocketException occurs.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress()) {
                        //跳过回环地址
                        if (inetAddress instanceof Inet4Address) {
                            //如果inetaddress是IPv4那么的到的该组网卡或者wifi等的ip就是这个了
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }

        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
