package com.teltario.aicam.aicam_android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.teltario.aicam.R;

/**
 * Shows the end user licence agreement text; back closes it.
 */
public class eulaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        setTitle(R.string.aboutpage_txt_eula);
    }
}
