package com.valvano.smartframe.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseViewHolder;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.bean.FileBean;

/**
 * The picked photos and video waiting to be sent, each with a remove button (iv_cancel, reported
 * as an item child click).
 */
public class SendAlbumAdapter extends ChooseAlbumAdapter {

    public SendAlbumAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, FileBean item) {
        super.convert(helper, item);
        // Shown on every bind; the parent adapter leaves iv_cancel as the layout defines it.
        helper.getView(R.id.iv_cancel).setVisibility(View.VISIBLE);
        // Taps on iv_cancel reach the item child click listener with the row's position.
        helper.addOnClickListener(R.id.iv_cancel);
    }
}
