/*
 * Shows the user agreement from its layout; the back button only finishes the activity, which
 * returns to the screen that opened it.
 */
package com.valvano.smartframe.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.valvano.ezfun2.R;

/**
 * 用户协议
 */
public class AgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }
}
