/*
 * Asks for agreement on first start: agreeing stores true under "agree" in the "Agree"
 * preferences, opens MainActivity and finishes, while disagreeing only finishes.
 */
package com.valvano.smartframe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.valvano.ezfun2.R;

/**
 * 首次启动: 用户协议. 同意后记住并进入首页, 不同意则退出
 */
public class StartAgreeActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_agree);
        findViewById(R.id.btn_agree).setOnClickListener(this);
        findViewById(R.id.btn_disagree).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_agree:
                // MainActivity.checkAgree reads this flag
                getSharedPreferences("Agree", MODE_PRIVATE).edit().putBoolean("agree", true).apply();
                startActivity(new Intent(this, MainActivity.class));
                // Finished so that Back from MainActivity does not return to the agreement.
                finish();
                break;
            case R.id.btn_disagree:
                // Nothing is written, so the flag stays unset.
                finish();
                break;
        }
    }
}
