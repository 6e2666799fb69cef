/*
 * Edits the text of one item, or creates a new text item when no id is passed. The title shows the
 * "archivesFileName" extra. With an id, the stored text is loaded into the editor, and OK
 * overwrites that item; without one, OK adds a new item under the file name. Only a successful
 * save returns RESULT_OK, and the back button finishes without setting a result.
 */
package com.milenor.www.mysafe.ArchivesDetail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.DatabaseUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

public class TextEditActivity extends AppCompatActivity {
    /**
     * -1 selects the create-new path in the OK handler.
     */
    private int   itemID = -1;
    private String fileName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_edit);

        Intent intent = getIntent();
        fileName = intent.getStringExtra("archivesFileName");
        TextView textView = (TextView) findViewById(R.id.textTitle);
        textView.setText(fileName);

        itemID   = intent.getIntExtra("archivesFileID", -1);
        final EditText editText = (EditText) findViewById(R.id.editText);
        if(itemID>-1){
            String info = DatabaseUtils.getInstance().getTextDataByID(itemID);
            editText.setText(info);
        }

        //自动弹出键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        ((LinearLayout)findViewById(R.id.lineOK)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( itemID > -1 ){
                    // The edit path overwrites the stored text and does not check the outcome, so
                    // it always goes on to RESULT_OK.
                    DatabaseUtils.getInstance().editTextDataByID(itemID,editText.getText().toString(),"");
                }
                else { //新增
                    // A new item is stored under the file name with the text type. Any return
                    // other than SAVE_FILE_OK shows a "save failed" toast and keeps the screen
                    // open, so the typed text stays in the editor.
                    if (DatabaseUtils.getInstance().addTextToArchives(fileName, editText.getText().toString(),"",MyApplication.ITEM_TYPE_TEXT) != DatabaseUtils.SAVE_FILE_OK) {
                        Toast.makeText(TextEditActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                TextEditActivity.this.setResult( RESULT_OK );
                TextEditActivity.this.finish();
            }
        });

        ((LinearLayout)findViewById(R.id.lineBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextEditActivity.this.finish();
            }
        });
    }
}
