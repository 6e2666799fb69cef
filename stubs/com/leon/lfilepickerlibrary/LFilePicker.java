// Stand-in for the LFilePicker library's com.leon.lfilepickerlibrary.LFilePicker: a builder whose
// start() opens the stand-in picker screen (pickerstub.PickerActivity) for several files of any
// type, returning their absolute paths under Constant.RESULT_INFO. The title is shown at the top,
// and the "not found" message is toasted when OK is pressed with nothing ticked. The picker shows
// no file-type icons and no back icon, so the icon style and back icon are accepted and ignored.
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

import com.leon.lfilepickerlibrary.utils.Constant;

import pickerstub.PickerActivity;

public class LFilePicker {

    private Activity activity;
    private int requestCode;
    private String title;
    private String notFoundFiles;

    public LFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public LFilePicker withTitle(String title) {
        this.title = title;
        return this;
    }

    public LFilePicker withIconStyle(int style) {
        return this;
    }

    public LFilePicker withBackIcon(int backStyle) {
        return this;
    }

    public LFilePicker withNotFoundBooks(String notFoundBooks) {
        this.notFoundFiles = notFoundBooks;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, PickerActivity.class);
        intent.putExtra(PickerActivity.EXTRA_TITLE, title);
        intent.putExtra(PickerActivity.EXTRA_EMPTY_MESSAGE, notFoundFiles);
        intent.putExtra(PickerActivity.EXTRA_RESULT_KEY, Constant.RESULT_INFO);
        activity.startActivityForResult(intent, requestCode);
    }
}
