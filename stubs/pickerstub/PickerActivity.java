// Stand-in picker screen shared by the stand-ins for the picker libraries (LFilePicker,
// PictureSelector, MultiImageSelector), which have no published build to use here. It builds its
// views in code: a title, the files of one folder (the external storage folder unless EXTRA_FOLDER
// names another; only image files, by extension, when EXTRA_IMAGES_ONLY is set, each with a
// thumbnail drawn by PictureSelector's image engine when EXTRA_USE_IMAGE_ENGINE is set, else
// decoded here), a CheckBox per file (at most one ticked when EXTRA_SINGLE is set) and an OK
// button. OK returns the ticked files' absolute paths as a string ArrayList under the key given
// in EXTRA_RESULT_KEY with RESULT_OK; with nothing ticked it toasts EXTRA_EMPTY_MESSAGE and stays.
package pickerstub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.engine.ImageEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PickerActivity extends Activity {

    /** String: absolute path of the folder to list; the external storage folder if absent. */
    public static final String EXTRA_FOLDER = "pickerstub.folder";
    /** boolean: list only image files. */
    public static final String EXTRA_IMAGES_ONLY = "pickerstub.imagesOnly";
    /** boolean: allow only one ticked file. */
    public static final String EXTRA_SINGLE = "pickerstub.single";
    /** boolean: draw thumbnails with PictureSelectionModel.getImageEngine(). */
    public static final String EXTRA_USE_IMAGE_ENGINE = "pickerstub.useImageEngine";
    /** String: the title shown at the top. */
    public static final String EXTRA_TITLE = "pickerstub.title";
    /** String: the message toasted when OK is pressed with nothing ticked. */
    public static final String EXTRA_EMPTY_MESSAGE = "pickerstub.emptyMessage";
    /** String: the extra key the chosen paths are returned under. */
    public static final String EXTRA_RESULT_KEY = "pickerstub.resultKey";

    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};

    private final List<File> files = new ArrayList<>();
    private final List<CheckBox> checkBoxes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is one of the views built below, so the window shows none of its own.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        String folder = intent.getStringExtra(EXTRA_FOLDER);
        File dir = folder != null ? new File(folder) : Environment.getExternalStorageDirectory();
        final boolean imagesOnly = intent.getBooleanExtra(EXTRA_IMAGES_ONLY, false);
        final boolean single = intent.getBooleanExtra(EXTRA_SINGLE, false);
        ImageEngine engine = intent.getBooleanExtra(EXTRA_USE_IMAGE_ENGINE, false)
                ? PictureSelectionModel.getImageEngine() : null;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title == null) {
            title = imagesOnly ? "选择图片" : "选择文件";
        }
        String emptyMessage = intent.getStringExtra(EXTRA_EMPTY_MESSAGE);
        if (emptyMessage == null) {
            emptyMessage = imagesOnly ? "请至少选择一张图片" : "请至少选择一个文件";
        }
        final String resultKey = intent.getStringExtra(EXTRA_RESULT_KEY);
        final String noneTickedMessage = emptyMessage;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setPadding(dp(16), dp(16), dp(16), dp(8));
        root.addView(titleView);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        root.addView(scrollView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        File[] found = dir.listFiles();
        if (found != null) {
            Arrays.sort(found, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : found) {
                if (file.isFile() && (!imagesOnly || isImage(file))) {
                    files.add(file);
                }
            }
        }

        for (File file : files) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(8), dp(16), dp(8));

            final CheckBox checkBox = new CheckBox(this);
            checkBoxes.add(checkBox);
            row.addView(checkBox);
            if (single) {
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            for (CheckBox other : checkBoxes) {
                                if (other != buttonView) {
                                    other.setChecked(false);
                                }
                            }
                        }
                    }
                });
            }

            if (imagesOnly) {
                ImageView thumbnail = new ImageView(this);
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(56), dp(56));
                params.leftMargin = dp(8);
                row.addView(thumbnail, params);
                if (engine != null) {
                    engine.loadGridImage(this, file.getAbsolutePath(), thumbnail);
                } else {
                    thumbnail.setImageBitmap(decodeThumbnail(file.getAbsolutePath(), dp(56)));
                }
            }

            TextView name = new TextView(this);
            name.setText(file.getName());
            name.setTextSize(16);
            name.setPadding(dp(8), 0, 0, 0);
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.toggle();
                }
            });
            list.addView(row);
        }

        if (files.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(imagesOnly ? "没有图片" : "没有文件");
            empty.setPadding(dp(16), dp(16), dp(16), dp(16));
            list.addView(empty);
        }

        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> paths = new ArrayList<>();
                for (int i = 0; i < files.size(); i++) {
                    if (checkBoxes.get(i).isChecked()) {
                        paths.add(files.get(i).getAbsolutePath());
                    }
                }
                if (paths.isEmpty()) {
                    Toast.makeText(PickerActivity.this, noneTickedMessage, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent data = new Intent();
                data.putStringArrayListExtra(resultKey, paths);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        root.addView(ok, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private static boolean isImage(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : IMAGE_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /** Decodes the image scaled down by a power of two to about the given size; null if unreadable. */
    private static Bitmap decodeThumbnail(String path, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
