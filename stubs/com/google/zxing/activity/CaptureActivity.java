// Stand-in for the QR scanner module's com.google.zxing.activity.CaptureActivity. The camera is a
// device, so here the "camera picture" is an image file at a fixed path:
//     <external storage>/mysafe_scan.png   (SCAN_FILE_NAME in Environment.getExternalStorageDirectory())
// The activity decodes the QR code in that file with zxing core (QRCodeReader over the bitmap's
// pixels). A text that starts with MyApplication.PC_TOKEN ("MSAFE") is the sync QR code of
// another phone or PC: the rest of the text is passed to sync.CheckSyncActivity as both the
// MyApplication.KEY_PC_IP and MyApplication.KEY_PC_TOKEN extras. Any other text, or no readable
// code, gives a short toast. Either way the activity then finishes.
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.milenor.www.mysafe.commonUtils.MyApplication;
import com.milenor.www.mysafe.sync.CheckSyncActivity;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {

    /** Name of the picture read in place of the camera, in the external storage folder. */
    public static final String SCAN_FILE_NAME = "mysafe_scan.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = new File(Environment.getExternalStorageDirectory(), SCAN_FILE_NAME);
        String text = decode(file);
        if (text == null) {
            Toast.makeText(this, "没有识别到二维码", Toast.LENGTH_SHORT).show();
        } else if (text.startsWith(MyApplication.PC_TOKEN)) {
            String rest = text.substring(MyApplication.PC_TOKEN.length());
            Intent intent = new Intent(this, CheckSyncActivity.class);
            intent.putExtra(MyApplication.KEY_PC_IP, rest);
            intent.putExtra(MyApplication.KEY_PC_TOKEN, rest);
            startActivity(intent);
        } else {
            Toast.makeText(this, "不是保险箱的同步二维码", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /** The text of the QR code in the picture, or null if there is no picture or no readable code. */
    private static String decode(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            return new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                    hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
