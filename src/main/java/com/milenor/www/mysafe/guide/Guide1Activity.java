/*
 * Shows the first guide screen by inflating activity_guide1, with no state or logic of its own.
 */
package com.milenor.www.mysafe.guide;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.milenor.www.mysafe.R;

public class Guide1Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide1);
    }
}
