package com.valvano.smartframe.view;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.fliescan.FileInfo;

import java.util.List;
import java.util.Locale;

/**
 * The videos of one folder: a frame of each as thumbnail, with its duration (mm:ss).
 */
public class VideoListAdapter extends BaseQuickAdapter<FileInfo, BaseViewHolder> {

    public VideoListAdapter(int layoutResId, List<FileInfo> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FileInfo item) {
        Glide.with(mContext).load(item.getFullPath()).into((ImageView) helper.getView(R.id.iv_thumb));
        // The duration comes from MediaStore, in milliseconds.
        long seconds = item.getDuraion() / 1000;
        // Locale.US keeps ASCII digits whatever the device's locale.
        helper.setText(R.id.tv_duration, String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }
}
