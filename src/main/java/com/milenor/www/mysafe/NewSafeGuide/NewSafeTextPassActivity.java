/*
 * First-time setup of the safe with a text password typed twice. OK checks that the first field
 * has at least four characters and compares it with the second field. On a match, it creates the
 * default database with the password, saves the open mode "pass" and shows a dialog that leads to
 * OpenSafeTextPassActivity. Two eye buttons each switch one field between hidden and visible text,
 * and a link swaps this screen for the pattern setup.
 */
package com.milenor.www.mysafe.NewSafeGuide;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.milenor.www.mysafe.OpenSafeTextPassActivity;
import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.CreateDefaultDatabase;
import com.milenor.www.mysafe.commonUtils.MyApplication;

public class NewSafeTextPassActivity extends AppCompatActivity {
    /**
     * True while the first password field shows plain text; the first eye button flips it.
     */
    private boolean eyeOpen1 = false;
    /**
     * Same for the second field and its eye button.
     */
    private boolean eyeOpen2 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_safe_text_pass);

        ((Button)findViewById(R.id.buttonOK)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are looked up on each click, so their text is read at the moment OK
                // is pressed.
                EditText editPass1 = (EditText) findViewById(R.id.editNew);
                EditText editPass2 = (EditText) findViewById(R.id.editNew2);
                String password = editPass1.getText().toString();
                // Only the first field's length is checked, but the second must then equal it. For
                // example, "abc" fails here, while "abcd" with "abce" fails the comparison below.
                if( password.length() < 4 ) {
                    Toast.makeText(NewSafeTextPassActivity.this, "密码长度必须至少4位", Toast.LENGTH_SHORT).show();
                    // Both fields are emptied and focus returns to the first, so the user enters
                    // the pair again from the start.
                    editPass1.setText("");
                    editPass2.setText("");
                    editPass1.requestFocus();
                    return;
                }

                if( password.equals( editPass2.getText().toString() ) ){
                    // Unlike the pattern setup, the typed password is passed as it is.
                    CreateDefaultDatabase.createDefauleDatebase( NewSafeTextPassActivity.this, password );
                    // "pass" marks this mode, as opposed to the "Pattern" saved by the pattern
                    // setup.
                    MyApplication.saveOpenMode("pass");
                    final AlertDialog alertDialog = new AlertDialog.Builder(NewSafeTextPassActivity.this).create();
                    alertDialog.setIcon(R.drawable.ic_lock_gray_24dp);
                    alertDialog.setTitle("系统提示");
                    alertDialog.setMessage( getString(R.string.createNewInfo) );
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intentOpen = new Intent(NewSafeTextPassActivity.this, OpenSafeTextPassActivity.class);
                                    NewSafeTextPassActivity.this.startActivity(intentOpen);
                                    NewSafeTextPassActivity.this.finish();
                                }
                            });
                    // Only a positive button exists; pressing it opens the text unlock screen and
                    // closes this one.
                    alertDialog.show();
                }

                else{
                    Toast.makeText(NewSafeTextPassActivity.this, "两次输入的密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
                    editPass1.setText("");
                    editPass2.setText("");
                    editPass1.requestFocus();
                }
            }
        });

        //显示密码1
        ((LinearLayout)findViewById(R.id.lineShowPass1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editPass = (EditText) findViewById(R.id.editNew);
                ImageView image  = (ImageView)findViewById(R.id.imageEye1);
                if( eyeOpen1 ){
                    // Back to hidden: the password variation masks the characters, and the icon
                    // turns gray.
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    image.setImageResource(R.drawable.ic_remove_red_eye_gray_24dp);
                    eyeOpen1 = false;
                }
                else {
                    // The visible-password variation shows the characters, and the blue icon marks
                    // this state.
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    image.setImageResource(R.drawable.ic_remove_red_eye_blue_24dp);
                    eyeOpen1 = true;
                }
            }
        });

        //显示密码2
        ((LinearLayout)findViewById(R.id.lineShowPass2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editPass = (EditText) findViewById(R.id.editNew2);
                ImageView image  = (ImageView)findViewById(R.id.imageEye2);
                // Mirrors the first toggle for the second field, with its own flag, so the two
                // fields switch independently.
                if( eyeOpen2 ){
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    image.setImageResource(R.drawable.ic_remove_red_eye_gray_24dp);
                    eyeOpen2 = false;
                }
                else {
                    editPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    image.setImageResource(R.drawable.ic_remove_red_eye_blue_24dp);
                    eyeOpen2 = true;
                }
            }
        });

        ((LinearLayout) findViewById(R.id.line_text_pattern_Pass)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewSafeTextPassActivity.this, NewSafeActivity.class);
                NewSafeTextPassActivity.this.startActivity(intent);
                // Finishing makes the setup screens replace each other instead of stacking.
                NewSafeTextPassActivity.this.finish();
            }
        });

        ((LinearLayout)findViewById(R.id.lineBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves setup without creating a database or saving an open mode.
                NewSafeTextPassActivity.this.finish();
            }
        });
    }
}
