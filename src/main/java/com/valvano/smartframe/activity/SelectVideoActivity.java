/*
 * Shows a grid of video files from one folder. Tapping an mp4 opens PictureEditAudioActivity, and
 * the edited result comes back as an RxBus event rather than an activity result. The videos are
 * copied from PhotoFloderActivity.CACHE_FILES, and the earlier selection from the SELECT_FILES
 * extra, in onCreate. When a CROP_VIDEO event arrives, onResult appends the returned files to the
 * selection and opens SendPhotoActivity. The activity registers with RxBus in onCreate and
 * unregisters in onDestroy, so events stop reaching it once it is destroyed.
 */
package com.valvano.smartframe.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.bean.FileBean;
import com.valvano.smartframe.bean.editVideo.EventEntity;
import com.valvano.smartframe.bean.editVideo.LocalMedia;
import com.valvano.smartframe.fliescan.FileInfo;
import com.valvano.smartframe.util.PictureConfig;
import com.valvano.smartframe.util.Utils;
import com.valvano.smartframe.util.rxbus2.RxBus;
import com.valvano.smartframe.util.rxbus2.Subscribe;
import com.valvano.smartframe.util.rxbus2.ThreadMode;
import com.valvano.smartframe.view.VideoListAdapter;
import com.valvano.smartframe.view.dialog.BaseNiceDialog;
import com.valvano.smartframe.view.dialog.NiceDialog;
import com.valvano.smartframe.view.dialog.ViewConvertListener;
import com.valvano.smartframe.view.dialog.ViewHolder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xutils.common.util.LogUtil;

/**
 * 选择视频, 只支持mp4; 已选文件达到9个时弹窗提示
 */
public class SelectVideoActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "SelectVideoActivity";
    public static String KEY_FILE_INFO_LIST = "key_file_info_list";
    public static String ACTION_SELECT_PHOTO_COMPLETE = "action_select_photo_complete";

    public RecyclerView mRvVideo;
    public VideoListAdapter mAdapter;
    private ViewGroup mRootNoPhoto;
    private Context mContext;

    /**
     * Received from the caller. Its size is checked against nine before any video can be opened,
     * and onResult appends to it.
     */
    public ArrayList<FileBean> mSelectFiles = new ArrayList<FileBean>();

    private ArrayList<FileInfo> mVideoList = new ArrayList<FileInfo>();
    private Comparator comparator = new Comparator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_video);
        Utils.destroyActivity(savedInstanceState,this);
        // The isRegistered check keeps this instance from being registered a second time.
        if (!RxBus.getDefault().isRegistered(this)){
            RxBus.getDefault().register(this);
        }
        mContext = this;
        if (getIntent() != null) {
                mSelectFiles = (ArrayList<FileBean>) getIntent().getSerializableExtra(SelectPhotoActivity.SELECT_FILES);
            mVideoList.clear();
            // Copies the shared static list into this activity's own list before the adapter is
            // built on it.
            mVideoList.addAll(PhotoFloderActivity.CACHE_FILES);
            Log.e(TAG, "~~~~~~~ 收到的数据=" + mVideoList);
        }
        initData();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (RxBus.getDefault().isRegistered(this)) {
            RxBus.getDefault().unregister(this);
        }
    }

    /**
     * Runs on the main thread, so onResult can start activities directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(EventEntity eventEntity) {
        switch (eventEntity.what) {
            // CROP_VIDEO is the event code this screen handles. Other codes are ignored.
            case PictureConfig.CROP_VIDEO:
                onResult(eventEntity.medias);
                break;
        }
    }

    public void onResult(List<LocalMedia> medias) {
        // Each returned media's compressed path becomes a new FileBean, added after the files
        // already selected.
        for (LocalMedia media : medias) {
            FileBean bean = new FileBean(media.getCompressPath());
            mSelectFiles.add(bean);
        }
        Intent intent = new Intent(SelectVideoActivity.this, SendPhotoActivity.class);
        intent.putExtra(SelectPhotoActivity.SELECT_FILES, mSelectFiles);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only the first media's original path is sent as video_path, so medias must hold at least
        // one entry here.
        intent.putExtra("video_path",medias.get(0).getPath());
        startActivity(intent);
        finish();
        // Called right after finish so the given animation is used as this screen closes.
        overridePendingTransition(0,R.anim.a3);
    }

    private void initView() {
        mRootNoPhoto = findViewById(R.id.root_no_photo);
        mRvVideo = findViewById(R.id.rv_video);
        // The adapter is built on mVideoList, and the click handler reads items back through
        // adapter.getData() by position.
        mAdapter = new VideoListAdapter(R.layout.item_video_list,mVideoList);
        mRvVideo.setLayoutManager(new GridLayoutManager(this,4));
        mRvVideo.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The check runs before the tapped item is examined, so with nine files already
                // selected no video can be opened.
                if (mSelectFiles.size()>=9){
                    showTipDialog();
                    return;
                }
                FileInfo info = (FileInfo) adapter.getData().get(position);
                LogUtil.e("视频信息: "+info.toString());
                // The path is trimmed and lower-cased first, so a path ending in ".MP4" passes
                // while one ending in ".mkv" gets the toast.
                if (!info.getFullPath().trim().toLowerCase().endsWith(".mp4")){
                    ToastUtils.showShort("This video is not supported");
                    return;
                }

                Intent intent = new Intent(SelectVideoActivity.this,PictureEditAudioActivity.class);
                // The FileInfo is sent under edit_video; eventBus handles the result when a
                // CROP_VIDEO event comes back.
                intent.putExtra("edit_video",info);
                startActivity(intent);
            }
        });
    }

    private void showTipDialog() {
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
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
        }
    }

    private void initData() {
    }

    /**
     * Orders files by lower-cased name using Chinese-locale collation keys, so names follow
     * Collator rules rather than raw character codes.
     */
    private class Comparator implements java.util.Comparator<FileInfo> {
        private Collator collator = Collator.getInstance(Locale.CHINESE);

        @Override
        public int compare(FileInfo lhs, FileInfo rhs) {
            return collator.getCollationKey(lhs.getName().toLowerCase()).compareTo(collator.getCollationKey(rhs.getName().toLowerCase()));
        }
    }
}
