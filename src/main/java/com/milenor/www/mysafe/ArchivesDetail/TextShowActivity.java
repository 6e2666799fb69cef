/*
 * Read-only view of one text item, loaded by the "archivesFileID" extra, with its
 * "archivesFileName" extra as the title. The edit button passes the same name and id to
 * TextEditActivity and closes this screen, so leaving the editor goes back past this view.
 */
package com.milenor.www.mysafe.ArchivesDetail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

public class TextShowActivity extends AppCompatActivity {
    private int   itemID = -1;
    private String fileName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_show);

        Intent intent = getIntent();
        fileName = intent.getStringExtra("archivesFileName");
        TextView textView = (TextView) findViewById(R.id.textTitle);
        textView.setText(fileName);

        itemID   = intent.getIntExtra("archivesFileID", -1);

        TextView shwoText = (TextView) findViewById(R.id.showText);

        // Without a valid id there is nothing to show, so the activity closes itself; the
        // listeners below are still attached before it goes.
        if(itemID>-1){
            String info = DatabaseUtils.getInstance().getTextDataByID(itemID);
            shwoText.setText(info);
        }
        else {
            finish();
        }

        ((LinearLayout)findViewById(R.id.lineEdit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id is checked again so the editor is only opened for an existing item and
                // never switches into its create-new path.
                if( itemID > -1 ){
                    Intent intentEdit = new Intent(TextShowActivity.this, TextEditActivity.class);
                    intentEdit.putExtra("archivesFileName", fileName);
                    intentEdit.putExtra("archivesFileID",   itemID);
                    startActivityForResult(intentEdit, MyApplication.REQUESTCODE_FROM_ACTIVITY_NEED_REFRESH);
                    // Finishing here drops this screen from the back stack right after the editor
                    // is launched.
                    TextShowActivity.this.finish();
                }
            }
        });

        ((LinearLayout)findViewById(R.id.lineBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextShowActivity.this.finish();
            }
        });
    }
}
