/*
 * Holds the screen that the WeChat SDK opens to deliver requests and responses. The activity
 * closes itself as soon as it is created. The two handler callbacks only log what they receive.
 */
package com.valvano.internetPhotoframe.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "WXEntryActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "@@@@@@@@@@@@@ onCreate()");
		
		super.onCreate(savedInstanceState);
		
        finish();
	}

	@Override
	public void onReq(BaseReq req) {
		Log.e(TAG, "~~~~~~~~ onReq=" + req);
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e(TAG, "~~~~~~~~ onResp=" + resp);

	}
}
