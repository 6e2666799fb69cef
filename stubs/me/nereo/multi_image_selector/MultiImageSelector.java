// Stand-in for the MultiImageSelector library's me.nereo.multi_image_selector.MultiImageSelector: a
// builder whose start() opens the stand-in picker screen (pickerstub.PickerActivity) for image
// files, returning their absolute paths as a string list under "select_result". single() allows
// only one ticked image. The picker has no camera tile, so showCamera is accepted and ignored.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;

import pickerstub.PickerActivity;

public class MultiImageSelector {

    private static final String EXTRA_RESULT = "select_result";

    private boolean single = false;

    private MultiImageSelector() {
    }

    public static MultiImageSelector create() {
        return new MultiImageSelector();
    }

    public MultiImageSelector showCamera(boolean show) {
        return this;
    }

    public MultiImageSelector single() {
        single = true;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, PickerActivity.class);
        intent.putExtra(PickerActivity.EXTRA_IMAGES_ONLY, true);
        intent.putExtra(PickerActivity.EXTRA_SINGLE, single);
        intent.putExtra(PickerActivity.EXTRA_RESULT_KEY, EXTRA_RESULT);
        activity.startActivityForResult(intent, requestCode);
    }
}
