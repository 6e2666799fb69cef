// Stand-in for the PictureSelector library's com.luck.picture.lib.PictureSelectionModel: holds the
// gallery settings and forResult opens the stand-in picker screen (pickerstub.PickerActivity) for
// several files, returning their paths under "extra_result_media". An ImageEngine object cannot
// travel in an Intent, so forResult leaves it in a static field the picker screen reads through
// getImageEngine().
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.engine.ImageEngine;

import pickerstub.PickerActivity;

public class PictureSelectionModel {

    private static ImageEngine currentImageEngine;

    private final Activity activity;
    private final int chooseMode;
    private ImageEngine imageEngine;

    PictureSelectionModel(Activity activity, int chooseMode) {
        this.activity = activity;
        this.chooseMode = chooseMode;
    }

    public PictureSelectionModel imageEngine(ImageEngine engine) {
        imageEngine = engine;
        return this;
    }

    public void forResult(int requestCode) {
        currentImageEngine = imageEngine;
        Intent intent = new Intent(activity, PickerActivity.class);
        intent.putExtra(PickerActivity.EXTRA_IMAGES_ONLY, chooseMode == PictureMimeType.ofImage());
        intent.putExtra(PickerActivity.EXTRA_USE_IMAGE_ENGINE, true);
        intent.putExtra(PickerActivity.EXTRA_RESULT_KEY, PictureSelector.EXTRA_RESULT_SELECTION);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The engine of the gallery opened last, or null if it was given none. */
    public static ImageEngine getImageEngine() {
        return currentImageEngine;
    }
}
