// Stand-in for the PictureSelector library's com.luck.picture.lib.config.PictureMimeType: the
// gallery mode value for images.
package com.luck.picture.lib.config;

public final class PictureMimeType {

    private static final int TYPE_IMAGE = 1;

    private PictureMimeType() {
    }

    public static int ofImage() {
        return TYPE_IMAGE;
    }
}
