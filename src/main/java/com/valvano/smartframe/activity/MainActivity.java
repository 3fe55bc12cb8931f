/*
 * Home menu screen, shown only after the user has accepted the agreement stored in
 * SharedPreferences; otherwise it redirects to StartAgreeActivity. Once past the check it starts
 * MainService, shows the app version, and sets up AirShareCache, the analytics agent and xUtils.
 * onDestroy undoes this by releasing any receivers, the cache and the service. onClick opens the
 * bind, photo-sending or agreement screen depending on the tapped item.
 */
package com.valvano.smartframe.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.valvano.ezfun2.R;
import com.valvano.smartframe.service.MainService;
import com.valvano.smartframe.util.AirShareCache;
import com.valvano.smartframe.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.text.MessageFormat;

import org.xutils.x;

/**
 * 首页菜单
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    Intent mServiceIntent;

    private Context mContext;
    private BroadcastReceiver mNewVersionBroadCast;
    private BroadcastReceiver mUpdateNativeRecordReceiver;
    private TextView mTvVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The early return keeps the rest of setup from running in an activity that is already
        // finishing and has no layout.
        if (!checkAgree()) {
            startActivity(new Intent(MainActivity.this, StartAgreeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        mContext = this;
        // Utils and initService run before initView, and mContext must already be set because
        // initService builds its intent with it.
        Utils.init(this);
        initService();
        initView();
        AirShareCache.init(getApplicationContext());
        MobclickAgent.setDebugMode(true);
        MobclickAgent.setScenarioType(mContext, MobclickAgent.EScenarioType.E_UM_NORMAL);
        x.Ext.init(getApplication());
        x.Ext.setDebug(true); // 输出debug日志
    }

    @Override
    protected void onResume() {
        // The agent is told about every resume and pause so it can measure session time for this
        // screen.
        MobclickAgent.onResume(mContext);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(mContext);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver fields stay null unless assigned, so only receivers that were actually
        // registered are unregistered.
        if (mNewVersionBroadCast != null) {
            unregisterReceiver(mNewVersionBroadCast);
        }
        if (mUpdateNativeRecordReceiver != null) {
            unregisterReceiver(mUpdateNativeRecordReceiver);
        }
        AirShareCache.deInit();
        // mServiceIntent is null when onCreate returned early for the agreement check, so the
        // service is stopped only if this screen started it.
        if (mServiceIntent != null) {
            stopService(mServiceIntent);
        }
    }

    private boolean checkAgree() {
        // The flag defaults to false, so on first launch, before anything is stored, the user is
        // sent to the agreement screen.
        SharedPreferences sp = getSharedPreferences("Agree", MODE_PRIVATE);
        return sp.getBoolean("agree", false);
    }


    private void initService() {
        mServiceIntent = new Intent(mContext, MainService.class);
        startService(mServiceIntent);
    }

    private void initView() {
        mTvVersion = findViewById(R.id.tv_version);
        String versionName = getVersionName();
        // MessageFormat joins the label and version, so a label "Version " and version "1.2" give
        // "Version 1.2"; a null version is shown as "null".
        mTvVersion.setText(MessageFormat.format("{0}{1}", getString(R.string.text_current_version), versionName));
    }

    //获取版本名称
    private String getVersionName() {
        // Returns the versionName of this app's own package, or null if the package lookup throws
        // NameNotFoundException.
        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    public void onClick(View v) {
        // One intent is built per click and given a target class only by a matching case; an
        // unknown id starts nothing.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.item_bind: // 绑定相框
                intent.setClass(mContext, BindFrameActivity.class);
                startActivity(intent);
                break;
            case R.id.item_photo: // 更新图片
                intent.setClass(mContext, SendPhotoActivity.class);
                startActivity(intent);
                break;
            case R.id.item_buy_now:
                intent.setClass(mContext, AgreementActivity.class);
                startActivity(intent);
                break;
        }
    }
}
