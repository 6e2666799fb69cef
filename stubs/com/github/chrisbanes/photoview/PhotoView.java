// Stand-in for the PhotoView library's com.github.chrisbanes.photoview.PhotoView: the app only uses
// it as an ImageView (found in layouts, given bitmaps, a Picasso target), so it is a plain
// ImageView without pinch zoom.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
