package com.valvano.smartframe.adapter;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.bean.FileBean;

/**
 * The strip of chosen files under the preview; tapping one shows it in the pager.
 */
public class ChooseAlbumAdapter extends BaseQuickAdapter<FileBean, BaseViewHolder> {

    public ChooseAlbumAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, FileBean item) {
        // Loads the item's upload file path into the image view with id title.
        Glide.with(mContext).load(item.getUploadFile()).into((ImageView) helper.getView(R.id.title));
        // Hidden on every bind, so a recycled row never shows it.
        helper.getView(R.id.tv_add).setVisibility(View.GONE);
    }
}
