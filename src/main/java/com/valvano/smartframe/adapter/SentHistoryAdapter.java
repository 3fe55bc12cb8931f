package com.valvano.smartframe.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.blankj.utilcode.util.SPUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.bean.HistoryBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One sent entry a row: its images, remark, send time and the names of the frames it went to.
 * The frames' text reports an item child click (the activity shows all names when there are
 * several).
 */
public class SentHistoryAdapter extends BaseQuickAdapter<HistoryBean, BaseViewHolder> {
    /**
     * One per adapter. SimpleDateFormat is not thread-safe, so it must stay on the thread that
     * binds rows.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    public SentHistoryAdapter(int layoutResId) {
        super(layoutResId);
    }

    /** The name the user gave the frame on the bind screen, else its id. */
    public static String getFrameName(String frameId) {
        // The key is the id plus "name": frame "A1" reads "A1name". A name stored as "" also falls
        // back to the id.
        String name = SPUtils.getInstance().getString(frameId + "name", "");
        return "".equals(name) ? frameId : name;
    }

    @Override
    protected void convert(BaseViewHolder helper, HistoryBean item) {
        LinearLayout images = helper.getView(R.id.ll_images);
        // Rows are recycled, so the previous entry's images are removed before this entry's are
        // added.
        images.removeAllViews();
        int size = mContext.getResources().getDimensionPixelSize(R.dimen.history_image_size);
        int gap = mContext.getResources().getDimensionPixelSize(R.dimen.history_image_gap);
        // getPicList must not be null. Each path gets a square view of history_image_size with a
        // gap on its right.
        for (String path : item.getPicList()) {
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.rightMargin = gap;
            images.addView(imageView, lp);
            Glide.with(mContext).load(path).into(imageView);
        }

        helper.setText(R.id.tv_remark, item.getMark());
        helper.getView(R.id.tv_remark).setVisibility(TextUtils.isEmpty(item.getMark()) ? View.GONE : View.VISIBLE);
        // getDate is read as milliseconds since the epoch.
        helper.setText(R.id.tv_time, mDateFormat.format(new Date(item.getDate())));

        // The frame list is null when the stored frame JSON was missing.
        List<String> names = new ArrayList<>();
        if (item.getFrameList() != null) {
            for (String frameId : item.getFrameList()) {
                names.add(getFrameName(frameId));
            }
        }
        // A null frame list shows as empty text.
        helper.setText(R.id.tv_frames, TextUtils.join(", ", names));
        helper.addOnClickListener(R.id.tv_frames);
    }
}
