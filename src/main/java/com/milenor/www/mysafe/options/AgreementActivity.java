/*
 * Shows the user agreement: a web view loads the agreement page, and a back row closes the screen.
 */
package com.milenor.www.mysafe.options;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.milenor.www.mysafe.R;

public class AgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        // 返回
        LinearLayout lineBack = (LinearLayout)findViewById(R.id.lineBack);
        // Finishing the activity returns to the screen that started it, with no result set.
        lineBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

        // 显示协议内容
        WebView web = (WebView)findViewById(R.id.web);
        // The page is fetched over the network each time the screen opens, so it appears only when
        // online.
        web.loadUrl("http://www.vendor.example/agreement.html");
        web.getSettings().setJavaScriptEnabled(true);

    }
}
