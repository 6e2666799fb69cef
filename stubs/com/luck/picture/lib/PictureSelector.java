// Stand-in for the PictureSelector library's com.luck.picture.lib.PictureSelector: create(Activity)
// and openGallery start a PictureSelectionModel, which opens the stand-in picker screen
// (pickerstub.PickerActivity); obtainMultipleResult reads the picked paths back from the result
// Intent (a string list under "extra_result_media") as LocalMedia objects.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public class PictureSelector {

    /** Result extra holding the picked absolute paths. */
    static final String EXTRA_RESULT_SELECTION = "extra_result_media";

    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    /** chooseMode is a PictureMimeType value; PictureMimeType.ofImage() lists image files only. */
    public PictureSelectionModel openGallery(int chooseMode) {
        return new PictureSelectionModel(activity, chooseMode);
    }

    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        List<String> paths = data.getStringArrayListExtra(EXTRA_RESULT_SELECTION);
        if (paths != null) {
            for (String path : paths) {
                result.add(new LocalMedia(path));
            }
        }
        return result;
    }
}
