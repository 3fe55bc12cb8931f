/*
 * Groups the device's images or videos from MediaStore into one entry per parent folder and shows
 * them as a list; tapping a folder opens a picker for its files. A RadioGroup sets type (1 for
 * images, 2 for videos) and restarts the single loader with id 0. onCreateLoader builds the query
 * for the current type. onLoadFinished scans the cursor, skips missing or small files, groups the
 * rest by parent directory in photoFolderMap, sorts the folders and gives them to the adapter. On
 * a folder tap, that folder's files are copied into the static CACHE_FILES, which
 * SelectPhotoActivity or SelectVideoActivity read in onCreate, while the current selection travels
 * as an Intent extra.
 */
package com.valvano.smartframe.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.bean.FileBean;
import com.valvano.smartframe.bean.FolderInfo;
import com.valvano.smartframe.fliescan.FileInfo;
import com.valvano.smartframe.fliescan.FileMediaType;
import com.valvano.smartframe.util.ScanUtil;
import com.valvano.smartframe.util.Utils;
import com.valvano.smartframe.view.dialog.BaseNiceDialog;
import com.valvano.smartframe.view.dialog.NiceDialog;
import com.valvano.smartframe.view.dialog.ViewConvertListener;
import com.valvano.smartframe.view.dialog.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

public class PhotoFloderActivity extends AppCompatActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "PhotoFloderActivity";

    /**
     * Static hand-off list that carries the tapped folder's files to the next picker screen, which
     * reads it in its onCreate. It is cleared when this screen is created and again just before
     * each refill.
     */
    public static ArrayList<FileInfo> CACHE_FILES = new ArrayList<FileInfo>();
    public static int mImageTypeWidth = 450;
    public static int mImageTypeHeight = 450;

    private Context mContext;
    private PhotoFolderAdapter mAdapter;
    private RecyclerView mRvList = null;
    private RadioGroup mGroup;

    /**
     * Index positions matter: onCreateLoader sorts images by index 4 (date modified), and
     * onLoadFinished reads the MIME column through index 5 for both queries, because the image and
     * video tables use the same column name for it.
     */
    private static final String[] STORE_IMAGES = {
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.Media.MIME_TYPE,
    };

    //视频查询的列
    private static final String[] STORE_VIDEO = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.MIME_TYPE,
    };

    /**
     * Keyed by each file's parent directory path, so all files of one directory share a single
     * FolderInfo. Its values are re-sorted after the scan, so insertion order does not reach the
     * list.
     */
    private LinkedHashMap<String, FolderInfo> photoFolderMap = new LinkedHashMap<String, FolderInfo>();
    /**
     * Holds the folders in the same order as the adapter rows, so the item-click position indexes
     * straight into it; it is replaced on every load.
     */
    private ArrayList<FolderInfo> folderInfoList = new ArrayList<FolderInfo>();
    /**
     * Files already picked, received from the caller and passed on unchanged to the next picker.
     */
    private ArrayList<FileBean> sendFileList = new ArrayList<>();
    /**
     * Selects the query: 2 means videos, and onCreateLoader treats any other value as images.
     */
    private int type = 1;
    private boolean hasVideo = false;// 已经存有视频。如果有视频时不让添加其它的视频。

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_folder);
        Utils.destroyActivity(savedInstanceState, this);
        mContext = this;

        if (getIntent() != null) {
            sendFileList = (ArrayList<FileBean>) getIntent().getSerializableExtra(SelectPhotoActivity.SELECT_FILES);
            hasVideo = getIntent().getBooleanExtra("hasVideo",false);
        }
        // initView must run before the loader starts, because onLoadFinished writes into mAdapter,
        // which initView creates.
        initView();
        // Drops files left over from an earlier visit before any folder has been tapped here.
        CACHE_FILES.clear();
        // Loader id 0 is reused by loadData; since type is still 1 at this point, the first query
        // is for images.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        mGroup = findViewById(R.id.rg_type);
        mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_photo:
                        type = 1;
                        // restartLoader discards the running query and calls onCreateLoader again,
                        // which now reads the new type.
                        loadData();
                        break;
                    case R.id.rb_video:
                        type = 2;
                        loadData();
                        break;
                }
            }
        });
        mAdapter = new PhotoFolderAdapter(R.layout.adapter_folder_listview);
        mRvList = findViewById(R.id.lv_photo_folder);
        mRvList.setAdapter(mAdapter);
        mRvList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                //把照片或者视频添加到global list里,
                ArrayList<FileInfo> files = folderInfoList.get(position).getFileList();
                CACHE_FILES.clear();
                CACHE_FILES.addAll(files);
                Intent intent = new Intent();
                intent.putExtra(SelectPhotoActivity.SELECT_FILES, sendFileList);
                //判断是不是视频
                if (ScanUtil.LIST_VIDEO == FileMediaType.getMediaType(files.get(0).getFullPath())){
                    // When the caller reports that a video is already chosen, only a dialog with a
                    // confirm button is shown and no picker is started.
                    if (hasVideo){
                        //只能选择一个视频上传
                        NiceDialog.init()
                                .setLayoutId(R.layout.dialog_normal)
                                .setConvertListener(new ViewConvertListener() {
                                    @Override
                                    protected void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                                        holder.setOnClickListener(R.id.tv_confirm,v -> {
                                            dialog.dismiss();
                                        });
                                    }
                                })
                                .setAnimStyle(R.style.AlphaAnimation)
                                .setDimAmount(0.3f)
                                .setShowBottom(false)
                                .setHeight(230).setWidth(320)
                                .setOutCancel(true)
                                .show(getSupportFragmentManager());
                        return;
                    }

                    intent.setClass(mContext,SelectVideoActivity.class);
                }else {
                    //跳转到选择图片的页面
                    intent.setClass(mContext, SelectPhotoActivity.class);
                }
                startActivity(intent);
            }
        });
    }

    private void loadData() {
        getLoaderManager().restartLoader(0, null, PhotoFloderActivity.this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Images come newest-modified first; videos are sorted by display name in descending
        // order.
        CursorLoader cursorLoader = null;
        //扫描手机图片
        if (type != 2) {
            cursorLoader = new CursorLoader(mContext,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES, null, null,
                    STORE_IMAGES[4] + " DESC");
        } else {
            //扫描手机视频
            cursorLoader = new CursorLoader(mContext,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, STORE_VIDEO, null, null,
                    STORE_VIDEO[2] + " DESC");
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.e(TAG, "~~~~~ onLoadFinished(), 图片数量=" + cursor.getCount());
        // photoFolderMap is a field reused by every load, so it is emptied before scanning;
        // otherwise switching types would mix image and video folders.
        if (photoFolderMap.size() > 0) {
            photoFolderMap.clear();
        }
        while (cursor.moveToNext()) {
            //MIME类型以image开头的是图片, 否则是视频
            boolean isImage = cursor.getString(cursor.getColumnIndexOrThrow(STORE_IMAGES[5])).startsWith("image");
            int fileNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int fileIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Images get 0. For videos the MediaStore duration in milliseconds is read as an int.
            long duration = isImage ? 0 : cursor.getInt(cursor.getColumnIndexOrThrow(STORE_VIDEO[3]));
            String fileName = cursor.getString(fileNameIndex);
            if (fileName == null) continue;
            String filePath = cursor.getString(fileIndex);
            if (TextUtils.isEmpty(filePath)) continue;
            File file = new File(filePath);
            //跳过小于100KB的文件
            if (!file.exists() || file.length() < 102400) {
                continue;
            }
            // Example: "/storage/emulated/0/DCIM/Camera/a.jpg" gives parentDir
            // "/storage/emulated/0/DCIM/Camera", folderName "Camera" and parent
            // "/storage/emulated/0/DCIM".
            String parentDir = getParentDirByPath(filePath);
            //获取文件夹名称
            String folderName = new File(parentDir).getName();
            String parent = getParentDirByPath(parentDir);
            // The first qualifying file of a directory creates its entry and is passed as the
            // third constructor argument. For images this is the folder's most recently modified
            // file, because of the DESC sort.
            FolderInfo folderInfo = photoFolderMap.get(parentDir);
            if (folderInfo == null) {
                folderInfo = new FolderInfo(folderName, parent, filePath);
                photoFolderMap.put(parentDir, folderInfo);
            }
            // The media type is taken from the display name here, while the folder click checks
            // the full path.
            FileInfo fileInfo = new FileInfo(filePath,
                    FileMediaType.getMediaType(fileName),
                    false, duration);
            folderInfo.getFileList().add(fileInfo);

            Log.d(TAG, "+++++++ parentDir=" + parentDir + ", parent=" + parent + ", folderName=" + folderName);
        }
        // The map's values are copied into a new list, sorted, and handed to the adapter.
        // folderInfoList and the adapter data are set together so that click positions keep
        // matching.
        folderInfoList = new ArrayList<>(photoFolderMap.values());
        Collections.sort(folderInfoList, mFolderComparator);
        mAdapter.replaceData(folderInfoList);
        Log.e(TAG, "~~~~~ onLoadFinished():" + photoFolderMap.size() + ",photoFolderMap==" + photoFolderMap);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Empty input returns an empty string. Otherwise File.getParent strips the last path segment,
     * for example "/a/b/c.jpg" becomes "/a/b".
     */
    private String getParentDirByPath(String dir) {
        String parentDir = "";
        if (TextUtils.isEmpty(dir)) {
            return parentDir;
        }
        File fileDir = new File(dir);
        parentDir = fileDir.getParent();
        return parentDir;
    }

    /**
     * DCIM下的文件夹排在前面, 其余按父路径排序
     */
    Comparator<FolderInfo> mFolderComparator = new Comparator<FolderInfo>() {
        @Override
        public int compare(FolderInfo lhs, FolderInfo rhs) {
            if (lhs == null || rhs == null) return 0;
            // A folder whose parent path contains "DCIM" sorts before one whose parent path does
            // not. When both or neither contain it, String.compareTo orders by character code, so
            // "/0/Download" comes before "/0/Pictures" because 'D' < 'P'.
            if((!lhs.getParentPath().contains("DCIM"))&&rhs.getParentPath().contains("DCIM")){
                return 1;
            }else if ((lhs.getParentPath().contains("DCIM"))&&(!rhs.getParentPath().contains("DCIM"))) {
                return -1;
            }
            return lhs.getParentPath().compareTo(rhs.getParentPath());
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * Only message what 101 with arg1 8 does anything here, and it redraws all adapter rows.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e(TAG, "%%$%%$%%$%%$handleMessage(), msg=" + msg.what);
            switch (msg.what) {
                case 101:
                    switch (msg.arg1) {
                        case 8:
                            mAdapter.notifyDataSetChanged();
                            break;
                    }
            }
        }
    };

    /**
     * Each row shows the folder thumbnail, folder name, file count and parent path.
     */
    class PhotoFolderAdapter extends BaseQuickAdapter<FolderInfo, BaseViewHolder> {
        public PhotoFolderAdapter(int layoutResId) {
            super(layoutResId);
        }

        public void removeAllData() {
            mData.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Reports 0 rows while the library has no data list.
            return mData == null ? 0 : mData.size();
        }

        @Override
        protected void convert(BaseViewHolder holder, FolderInfo item) {
            // Glide caches both the source and the transformed bitmaps on disk, crops to fill the
            // view, and shows a transparent placeholder until the bitmap arrives, then cross-fades
            // in over 500 ms.
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.ALL);
            options.centerCrop();
            //设置占位图
            options.placeholder(R.drawable.transparent_background);
            Glide.with(mContext)
                    .asBitmap()
                    .load(item.getImgPath())
                    .apply(options)
                    .transition(BitmapTransitionOptions.withCrossFade(500))
                    .into((ImageView) holder.getView(R.id.iv_icon));
            holder.setText(R.id.tv_folderName, item.getFolderName());
            // The count is the size of the folder's file list at the time the row is bound.
            holder.setText(R.id.tv_count, String.format("%s", String.valueOf(item.getFileList().size())));
            holder.setText(R.id.tv_parent_path, item.getParentPath());
        }
    }

}
