/*
 * getView binds a cell from mData, shows a selection mask when the file's full path is in
 * mSelectPaths, and either shows the cached thumbnail or calls loadThumb. loadThumb decodes on
 * ThreadPoolUtil's pool and posts the bitmap to the main thread. Only there is it put in the cache
 * and removed from mLoading, and the grid is then redrawn. Selection matches
 * FileBean.getUploadFile against FileInfo.getFullPath, so both must give the same path form.
 */
package com.valvano.smartframe.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valvano.ezfun2.R;
import com.valvano.smartframe.bean.FileBean;
import com.valvano.smartframe.fliescan.FileInfo;
import com.valvano.smartframe.http.ThreadPoolUtil;
import com.valvano.smartframe.util.ScanUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Grid items of the photo picker: a square thumbnail made by ScanUtil (decoded off the main
 * thread and cached) and a mark on the files whose path is among the selected FileBeans.
 */
public class FileListAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Bound to the main looper, so mThumbs and mLoading are changed only on the UI thread, the
     * same thread getView runs on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Used as both width and height of the decode, which gives square thumbnails.
     */
    private final int mThumbSize;
    private final LruCache<String, Bitmap> mThumbs;
    /**
     * Paths whose decode has started and has not yet produced a bitmap.
     */
    private final Set<String> mLoading = new HashSet<>();
    private List<FileInfo> mData = new ArrayList<>();
    private final Set<String> mSelectPaths = new HashSet<>();

    public FileListAdapter(Context context) {
        mContext = context;
        mThumbSize = context.getResources().getDimensionPixelSize(R.dimen.file_grid_item_size);
        // Budget is an eighth of the maximum heap, counted in bytes; with a 256 MB heap, about 32
        // MB of thumbnails stay cached and the least recently used are evicted first.
        mThumbs = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public void updateData(List<FileInfo> data) {
        // The caller's list is kept by reference, so later changes to it show after the next
        // redraw.
        mData = data;
        notifyDataSetChanged();
    }

    public void updateSelectFiles(List<FileBean> selectFiles) {
        // Rebuilt from scratch, so a file missing from the new list loses its mark.
        mSelectPaths.clear();
        for (FileBean bean : selectFiles) {
            mSelectPaths.add(bean.getUploadFile());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public FileInfo getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_file_grid, parent, false);
            holder = new ViewHolder();
            holder.thumb = convertView.findViewById(R.id.iv_file_thumb);
            holder.mask = convertView.findViewById(R.id.v_file_selected_mask);
            holder.mark = convertView.findViewById(R.id.tv_file_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileInfo info = mData.get(position);
        String path = info.getFullPath();
        boolean selected = mSelectPaths.contains(path);
        holder.mask.setVisibility(selected ? View.VISIBLE : View.GONE);
        holder.mark.setVisibility(selected ? View.VISIBLE : View.GONE);

        Bitmap thumb = mThumbs.get(path);
        // Setting null also clears the image a recycled cell still shows for another file, instead
        // of leaving a wrong thumbnail until the decode ends.
        holder.thumb.setImageBitmap(thumb);
        if (thumb == null) {
            loadThumb(info);
        }
        return convertView;
    }

    private void loadThumb(final FileInfo info) {
        final String path = info.getFullPath();
        // add returns false when the path is already loading, so repeated getView calls for a
        // visible cell start only one decode.
        if (!mLoading.add(path)) {
            return;
        }
        ThreadPoolUtil.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ScanUtil.getMediaThumb(mContext, info, mThumbSize, mThumbSize);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A file that cannot be decoded stays in mLoading, so it is not retried.
                        if (bitmap != null) {
                            mThumbs.put(path, bitmap);
                            mLoading.remove(path);
                            // Redraws the grid, and getView now finds the bitmap in the cache; an
                            // evicted thumbnail is decoded again on its next getView.
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    static class ViewHolder {
        ImageView thumb;
        View mask;
        View mark;
    }
}
