package com.milenor.www.mysafe.commonUtils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.ImageEngine;

// Image loader handed to the picture selector; loads with Glide.
public class GlideEngine implements ImageEngine {

    private static final GlideEngine instance = new GlideEngine();

    private GlideEngine() {
    }

    public static GlideEngine createGlideEngine() {
        return instance;
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        // A finishing or destroyed Activity must not be given to Glide.
        if (!ImageLoaderUtils.assertValidRequest(context)) {
            return;
        }
        Glide.with(context)
                .load(url)
                .centerCrop()
                .into(imageView);
    }
}
