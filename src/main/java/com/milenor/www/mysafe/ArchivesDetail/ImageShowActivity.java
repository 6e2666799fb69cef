/*
 * Shows one stored image full screen. The file's bytes are copied from the database into a cache
 * file named after the file, and Picasso then loads that file asynchronously into a zoomable
 * PhotoView, shrinking it to the view's width. The title shows the file name, the save bar passes
 * the ID and name to DatabaseUtils.saveFileDialog, and the back bar closes the activity. When the
 * intent carries no file ID, nothing is loaded and the save bar does nothing.
 */
package com.milenor.www.mysafe.ArchivesDetail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import java.io.File;

/**
 * 图片查看窗口
 */
public class ImageShowActivity extends AppCompatActivity {

    /**
     * Stays -1 when the intent has no ID, and every database action here checks itemID > -1 first.
     */
    private int itemID = -1; //文件的id号

    private String fileName; //文件名

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_show);

        Intent intent = getIntent();
        //文件名称，加上扩展名
        fileName = intent.getStringExtra("archivesFileName");

        //设置图片的标题
        final TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(fileName);

        itemID = intent.getIntExtra("archivesFileID", -1); //获得文件的id号码
        if (itemID > -1) { //获得档案文件的内容
            // The cache file takes exactly the archive file's name, so opening another file with
            // the same name writes to the same path.
            String path = MyApplication.getCachePath() + File.separator + fileName; //缓存文件路径

            //从档案文件的blob字段保存到临时文件中，默认文件名为档案文件名
            int saveResult = DatabaseUtils.getInstance().saveToTempFile(itemID, path);
            if (saveResult == DatabaseUtils.SAVE_FILE_OK) {  //写入成功，采用picasso显示图片，这是一种异步的方法
                PhotoView photoView = (PhotoView) findViewById(R.id.imageShow);

                File file = new File(path);
                // RGB_565 uses two bytes per pixel instead of four, which halves bitmap memory but
                // drops alpha.
                Picasso.get().load(file).config(Bitmap.Config.RGB_565).transform(getTransformation(photoView))
                        .into(photoView);
            }
        }

        //保存时的函数处理方法
        final LinearLayout lineSave = (LinearLayout) findViewById(R.id.lineSave);
        lineSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemID > -1) {
                    DatabaseUtils.getInstance().saveFileDialog(itemID, fileName, MyApplication.ITEM_TYPE_IMAGE, ImageShowActivity.this);
                }
            }
        });

        //返回时的函数处理方法
        final LinearLayout lineBack = (LinearLayout) findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //提供一个图像转换函数，在显示前调整图片的大小
    private static Transformation getTransformation(final ImageView desiredView) {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap bitmap) {
                // Read when Picasso runs the transform; if the view has not been laid out yet this
                // is 0, and the height check below then returns the bitmap unscaled.
                final int targetWidth = desiredView.getWidth();

                if (bitmap.getWidth() == 0 || bitmap.getWidth() < targetWidth) { //图片没有控件宽，则直接显示，空图片也显示
                    return bitmap;
                }

                // 如果图像比控件宽，则进行缩小
                double aspectRatio = (double) bitmap.getHeight() / (double) bitmap.getWidth();
                // The height keeps the aspect ratio: a 2000 x 1500 bitmap in a 1000 px wide view
                // gives a ratio of 0.75 and a 1000 x 750 result.
                int targetHeight = (int) (targetWidth * aspectRatio);
                if (targetHeight == 0 || targetWidth == 0) {
                    return bitmap;
                }

                Bitmap result = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
                // Picasso expects a transformation that returns a new bitmap to recycle its input,
                // so the source is recycled only in that case.
                if (result != bitmap) {
                    // Same bitmap is returned if sizes are the same
                    bitmap.recycle();
                }

                return result;
            }

            @Override
            public String key() {
                // Picasso uses this string to tell transformed images apart in its cache; it is
                // the same for every view width.
                return "transformation desiredWidth";
            }
        };
    }

}
