/*
 * Shows the image named by the img_url extra in a square, zoomable PhotoView that starts at 2.5x.
 * As the user pans, a matrix listener turns the image's displayed bounds into horizontal and
 * vertical position ratios between 0 and 1. The send button posts those ratios over RxBus as a
 * SET_GRAVITY event and closes the screen. A guide dialog with an animation appears on entry until
 * the user dismisses it with cancel, which turns it off through a stored preference.
 */
package com.valvano.smartframe.activity;

import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.bumptech.glide.Glide;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.bean.TranslateEntity;
import com.valvano.smartframe.util.rxbus2.RxBus;
import com.valvano.smartframe.view.dialog.BaseNiceDialog;
import com.valvano.smartframe.view.dialog.NiceDialog;
import com.valvano.smartframe.view.dialog.ViewConvertListener;
import com.valvano.smartframe.view.dialog.ViewHolder;
import com.valvano.smartframe.view.photoview.OnMatrixChangedListener;
import com.valvano.smartframe.view.photoview.PhotoView;

public class SetPicGravityActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView mTvTitle;
    private RelativeLayout mRlPic;
    private PhotoView mIvPic;
    private Button mBtnSend;
    private Handler mHandler;
    /**
     * Replaced in onCreate by the img_url extra when an intent is present.
     */
    private String mUrl = "";
    /**
     * Both ratios start at 0.5, the centre, and keep that value until the first matrix change;
     * both RxBus events carry them.
     */
    float mScaleXP = 0.5f;//按比例算放大图片小偏移的X量
    float mScaleYP = 0.5f;//按比例算放大图片小偏移的Y量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pic_gravity);
        if (getIntent() != null) {
            mUrl = getIntent().getStringExtra("img_url");
        }
        // Views must be looked up before listeners and data are attached to them.
        initView();
        initEvent();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing always posts RESET_CLICK with the current ratios, even after btn_send has already
        // posted SET_GRAVITY, so subscribers receive both events on a send.
        TranslateEntity translateEntity = new TranslateEntity(ImagePreviewActivity.RESET_CLICK,
                mScaleXP, mScaleYP);
        RxBus.getDefault().post(translateEntity);
    }

    /**
     * Shows a guide dialog that a touch outside cannot dismiss. Both buttons stop the animation
     * and close it, and only cancel also stores show_gravity_tips as false, so initData no longer
     * schedules the guide.
     */
    private void showTipsDialog() {
        NiceDialog.init()
                .setLayoutId(R.layout.dialog_choose_area_tips)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, BaseNiceDialog dialog) {
                        // The cast assumes guide_anim is an animation drawable; it is started only
                        // after it is set as the background.
                        AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.guide_anim);
                        holder.getView(R.id.iv_tips).setBackgroundDrawable(anim);
                        anim.start();

                        holder.getView(R.id.tv_confirm).setOnClickListener(view -> {
                            anim.stop();
                            dialog.dismiss();
                        });
                        holder.getView(R.id.tv_cancel).setOnClickListener(view -> {
                            SPUtils.getInstance().put("show_gravity_tips", false);
                            anim.stop();
                            dialog.dismiss();
                        });
                    }
                })
                .setAnimStyle(R.style.AlphaAnimation)
                .setDimAmount(0.3f)     //调节灰色背景透明度[0-1]
                .setShowBottom(false)     //是否在底部显示弹出窗口
                .setMargin(25)
                .setOutCancel(false)
                .show(getSupportFragmentManager());
    }

    private void initView() {
        mIvPic = findViewById(R.id.iv_pic);
        mBtnSend = findViewById(R.id.btn_send);
        mTvTitle = findViewById(R.id.tv_title);
        mRlPic = findViewById(R.id.rl_pic);
    }

    /**
     * Tapping the title closes the screen without sending, while btn_send posts the ratios before
     * closing.
     */
    private void initEvent() {
        mBtnSend.setOnClickListener(this);
        mTvTitle.setOnClickListener(this);
    }

    private void initData() {
        mHandler = new Handler();
        mIvPic.setZoomable(true);
        // Starts zoomed to 2.5, with the focus at half the screen width on both axes, which is the
        // centre of the square set up next, and animates the change.
        mIvPic.setScale(2.5f, ScreenUtils.getScreenWidth() / 2, ScreenUtils.getScreenWidth() / 2, true);

        // The picture area becomes a square whose side is the screen width, the same side the
        // matrix listener uses to compute the ratios.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth());
        mRlPic.setLayoutParams(linearParams);

        // The listener is registered before the image loads, so every later matrix change updates
        // the ratios.
        mIvPic.setOnMatrixChangeListener(new MatrixChangeListener());
        Glide.with(this).asDrawable().load(mUrl).into(mIvPic);
        // The preference defaults to true, and the guide is posted through the handler 50 ms later
        // instead of being shown directly from onCreate.
        if (SPUtils.getInstance().getBoolean("show_gravity_tips", true)) {
            //默认提示
            mHandler.postDelayed(() -> showTipsDialog(), 50);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_title:
                finish();
                break;
            case R.id.btn_send:
                // The ratios sent are those from the last matrix change, or 0.5 each if none
                // happened.
                TranslateEntity translateEntity = new TranslateEntity(ImagePreviewActivity.SET_GRAVITY,
                        mScaleXP, mScaleYP);
                RxBus.getDefault().post(translateEntity);
                finish();
                break;
        }
    }

    /**
     * Converts each new display rectangle of the photo into the two position ratios. The
     * rectangle's left and top are zero or negative when the image overhangs the container's left
     * or top edge.
     */
    private class MatrixChangeListener implements OnMatrixChangedListener {
        @Override
        public void onMatrixChanged(RectF rectF) {

            float rectFLeft = rectF.left;//左边偏移量
            float rectW = rectF.width();
            float rectFTop = rectF.top;//上边偏移量
            float rectH = rectF.height();

            // A positive offset means a gap before the image edge. Clamping it to 0 gives a ratio
            // of 0, so left 20 with width 2500 gives 0 / 1500 = 0.
            rectFLeft = rectFLeft > 0 ? 0 : rectFLeft;
            rectFTop = rectFTop > 0 ? 0 : rectFTop;
            // The ratio is how far the image has scrolled out of its scrollable range, from 0 at
            // the left edge to 1 at the right. For example, width 2500, screen 1000 and left -750
            // give 750 / 1500 = 0.5. An image no wider than the screen cannot scroll and is
            // centred, which gives 0.5.
            int side = ScreenUtils.getScreenWidth();
            mScaleXP = rectW > side ? Math.abs(rectFLeft) / (rectW - side) : 0.5f;
            // The vertical ratio uses the same side because the area is square, so height 2500 and
            // top -1500 give 1500 / 1500 = 1, the bottom edge.
            mScaleYP = rectH > side ? Math.abs(rectFTop) / (rectH - side) : 0.5f;
        }
    }
}
