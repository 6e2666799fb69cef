/*
 * Collects a national code, a phone number and a password, checks the first two by length only,
 * and hands them to LoginUtils for a phone login. The number is sent as code, dash, number and the
 * password as its MD5 hash. LoginUtils reports back through a LoginResponseInterface, and only a
 * true result closes this screen with RESULT_OK. The other two controls either open
 * RegisterByPhoneActivity in change-password mode or close the screen without a result.
 */
package com.milenor.www.mysafe.loginAndResgister;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.milenor.www.mysafe.R;
import com.milenor.www.mysafe.commonUtils.HttpUtils;

public class LoginByPhoneActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_by_phone);

        final EditText editPhone = findViewById(R.id.editPhone);
        // With the soft input mode below set to always visible, the keyboard opens on this field
        // as soon as the screen appears.
        editPhone.requestFocus();


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editNationCode = findViewById(R.id.editNationCode);
                String nationalCode = editNationCode.getText().toString();
                // Only the length is checked, so "8" is rejected while "86" or "+86" passes; the
                // characters themselves are not validated.
                if(nationalCode.length()<2){
                    Toast.makeText(LoginByPhoneActivity.this,"国家代码输入有误",Toast.LENGTH_SHORT).show();
                    return;
                }

                String phoneNumber = editPhone.getText().toString();
                // Fewer than 11 characters is rejected, so a 10-digit entry stops here, while 11
                // or more characters of any kind pass.
                if(phoneNumber.length()<11){
                    Toast.makeText(LoginByPhoneActivity.this,"手机号码输入有误",Toast.LENGTH_SHORT).show();
                    return;
                }


                EditText editPass = findViewById(R.id.editPass);
                String pass = editPass.getText().toString();
                // Only the hash is passed on to doLogin, so the raw password text never leaves
                // this activity.
                String md5Pass = HttpUtils.md5(pass);

                // For example, "86" and an 11-digit number give "86-" followed by those digits,
                // which LoginUtils sends as the phone value.
                String phoneUniqueNumber = nationalCode+"-"+phoneNumber;

                doLogin(phoneUniqueNumber,md5Pass);
            }
        });

        LinearLayout lineForgetPass = findViewById(R.id.lineForgetPass);
        lineForgetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginByPhoneActivity.this, RegisterByPhoneActivity.class);
                // The extra tells RegisterByPhoneActivity to run its change-password mode rather
                // than plain registration.
                intent.putExtra("phoneProcessType", RegisterByPhoneActivity.PHONE_CHANGE_PASS);
                startActivity(intent);
            }
        });


        LinearLayout lineBack = (LinearLayout)findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without setResult, so a caller that started this screen for a result gets
                // RESULT_CANCELED.
                finish();
            }
        });

    }

    /**
     * Builds a fresh LoginUtils bound to this activity for each attempt. On failure nothing
     * happens here, because LoginUtils has already shown a toast and cleared the login state, so
     * the user stays on this screen and can retry.
     */
    private void doLogin(String phoneUniqueNumber, String md5Pass) {
        LoginUtils.LoginResponseInterface responseInterface = new LoginUtils.LoginResponseInterface(){
            @Override
            public void loginResponse(boolean loginResult) {
                if(loginResult){
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }



            }
        };

        LoginUtils loginUtils = new LoginUtils(LoginByPhoneActivity.this, responseInterface);
        loginUtils.doLoginByPhone(phoneUniqueNumber,md5Pass);
    }



}
