package com.valvano.smartframe.adapter;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.bean.FileBean;

/**
 * The picked photos and video waiting to be sent, each with a remove button (iv_cancel, reported
 * as an item child click).
 */
public class SendAlbumAdapter extends BaseQuickAdapter<FileBean, BaseViewHolder> {

    public SendAlbumAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, FileBean item) {
        Glide.with(mContext).load(item.getUploadFile()).into((ImageView) helper.getView(R.id.title));
        helper.getView(R.id.tv_add).setVisibility(View.GONE);
        helper.getView(R.id.iv_cancel).setVisibility(View.VISIBLE);
        helper.addOnClickListener(R.id.iv_cancel);
    }
}
