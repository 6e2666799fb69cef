// Stand-in for the PictureSelector library's com.luck.picture.lib.entity.LocalMedia: one picked
// file, as returned by PictureSelector.obtainMultipleResult.
package com.luck.picture.lib.entity;

public class LocalMedia {

    private final String realPath;

    public LocalMedia(String realPath) {
        this.realPath = realPath;
    }

    /** The file's absolute path. */
    public String getRealPath() {
        return realPath;
    }
}
