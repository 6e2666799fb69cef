/*
 * Shows the privacy terms in a WebView with JavaScript enabled and records the user's choice in
 * MyApplication. Cancel stores false; accept stores true and, if external storage write access is
 * not granted yet, asks for it. Both buttons and the back link close the screen.
 */
package com.milenor.www.mysafe;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.milenor.www.mysafe.commonUtils.MyApplication;

public class UserPrivateActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_private);

        LinearLayout lineBack = (LinearLayout)findViewById(R.id.lineBack);
        lineBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        // Declining only records false; the screen closes without any permission request.
        btnCancel.setOnClickListener(v -> {
            MyApplication.setUserPrivatePermission(false);
            finish();
        });

        Button btnAccept = (Button)findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(v -> {
            // The choice is saved before the permission check, so it is kept whether or not the
            // request is later granted.
            MyApplication.setUserPrivatePermission(true);

            // The request uses code 1, and because the activity finishes right after asking, it
            // does not handle the result itself.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);

            finish();
        });

        WebView web = (WebView)findViewById(R.id.web);
        web.loadUrl("https://www.privacy-site.example/secret.html");
        web.getSettings().setJavaScriptEnabled(true);
    }
}
