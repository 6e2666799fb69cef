/*
 * Turns a file path into a view request and hands it to the system. The lowercased extension picks
 * a MIME type from the platform table, the path is wrapped in a file URI, and the system chooses
 * an app; when none accepts it, a short toast is shown instead of an exception.
 */
package com.milenor.www.mysafe.commonUtils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

// Opens an exported file with whatever app handles its type.
public class CallOtherOpenFile {

    public static void openFile(Context context, String filePath) {
        String extName = MyApplication.getExtensionName(filePath).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extName);
        if (mimeType == null) {
            // An unknown extension falls back to the wildcard type, so any viewer may be offered
            // rather than none.
            mimeType = "*/*";
        }

        // file:// is allowed because MyApplication installs an empty VmPolicy.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because context may not be an Activity, and starting an activity from another
        // kind of context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), mimeType);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
