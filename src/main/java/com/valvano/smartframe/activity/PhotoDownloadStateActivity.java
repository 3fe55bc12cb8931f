/*
 * Shows a remote status page for this device's photos in a WebView, with a progress bar that
 * follows loading. The page address includes the device id from Utils.getDeviceId. Link clicks are
 * loaded in the same WebView and bring the progress bar back, and the back button closes the
 * screen.
 */
package com.valvano.smartframe.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.valvano.ezfun2.R;
import com.valvano.smartframe.util.Utils;

public class PhotoDownloadStateActivity extends AppCompatActivity implements View.OnClickListener {

    private String webUrl;
    protected static final String TAG = "PhotoDownloadStateActivity";
    private Context mContext;
    private ProgressBar pb_load_url;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.activity_photo_download_state);
        pb_load_url = findViewById(R.id.pb_load_url);

        // 初始化
        webUrl = "http://photos.example/index.php?g=home&m=Bll&a=getPhotoes&device_id=" + Utils.getDeviceId(mContext);
        // The query string ends with this device's id, so the page shows results for this device
        // only.
        loadStatePage();
    }

    /**
     * 载入数据
     */
    private void loadStatePage() {
        Log.e(TAG, "~~~~~~~~~~~ loadStatePage(), url=" + webUrl);
        webView = findViewById(R.id.webView);
        webView.loadUrl(webUrl);

        //让WebView支持Javascript
        webView.getSettings().setJavaScriptEnabled(true);
        //并且，传入一个WebChromeClient实例
        webView.setWebChromeClient(new WebChromeClient() {
            //根据加载进度更新进度条
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; below that, progress is shown only above 5, so the 5
                // set on a link click stays put. For example, 3 leaves the bar alone and 40 moves
                // it to 40.
                if (newProgress == 100) { // 加载完成
                    pb_load_url.setVisibility(View.GONE);
                } else {  // 加载中或开始读取
                    pb_load_url.setMax(100);
                    if (newProgress > 5) {
                        pb_load_url.setProgress(newProgress);
                    }
                }
            }
        });
        //链接在本WebView内打开
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors are passed to the default handling only; the progress bar is not changed
                // here.
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            //点击链接时仍停留在本应用的WebView当中，并重新显示进度条
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "~~~~~~~~~~~ shouldOverrideUrlLoading(), url=" + url);
                pb_load_url.setMax(100);
                pb_load_url.setProgress(5);
                pb_load_url.setVisibility(View.VISIBLE);
                // Loading the URL here and returning true keeps every clicked link in this WebView
                // instead of passing it to another app, after resetting the bar to 5 and showing
                // it again.
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled, and it closes the screen.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }
}
