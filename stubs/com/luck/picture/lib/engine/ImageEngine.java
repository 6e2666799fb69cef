// Stand-in for the PictureSelector library's image engine interface; only the member the app's gallery stand-in calls.
package com.luck.picture.lib.engine;

import android.content.Context;
import android.widget.ImageView;

public interface ImageEngine {
    void loadGridImage(Context context, String url, ImageView imageView);
}
