/*
 * Previews one video passed in the intent and, on confirm, copies it on a background thread into
 * the send folder, then posts a one-item LocalMedia list to RxBus and closes. The original path
 * goes in path and the copy's path in compressPath. onCreate starts playback, confirm stops it
 * before copying, and onDestroy stops it again.
 */
package com.valvano.smartframe.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.bean.editVideo.EventEntity;
import com.valvano.smartframe.bean.editVideo.LocalMedia;
import com.valvano.smartframe.fliescan.FileInfo;
import com.valvano.smartframe.http.ThreadPoolUtil;
import com.valvano.smartframe.util.PictureConfig;
import com.valvano.smartframe.util.Utils;
import com.valvano.smartframe.util.rxbus2.RxBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频确认: 播放选中的视频, 确认后把要发送的视频放进临时目录, 通过RxBus(CROP_VIDEO)交给选择视频页面
 */
public class PictureEditAudioActivity extends AppCompatActivity {

    /**
     * Folder of the videos waiting to be sent; SendPhotoActivity empties it after a whole batch is
     * sent.
     */
    public static final String VIDEO_CROP_TEMP_FILE = Utils.EXTERNAL_DIR + File.separator + "video_crop";

    /**
     * Set once in onCreate from the "edit_video" extra; confirm reads it again for the source
     * path.
     */
    private FileInfo mVideo;
    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_edit_audio);
        mVideo = (FileInfo) getIntent().getSerializableExtra("edit_video");
        mVideoView = findViewById(R.id.vv_video);
        mVideoView.setVideoPath(mVideo.getFullPath());
        mVideoView.start();
        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.btn_confirm).setOnClickListener(v -> confirm());
    }

    @Override
    protected void onDestroy() {
        mVideoView.stopPlayback();
        super.onDestroy();
    }

    private void confirm() {
        mVideoView.stopPlayback();
        // Disabled so a second tap cannot start another copy while one runs; it is enabled again
        // only when the copy fails.
        findViewById(R.id.btn_confirm).setEnabled(false);
        String src = mVideo.getFullPath();
        // The copy keeps the source's file name, e.g. /x/clip.mp4 becomes
        // VIDEO_CROP_TEMP_FILE/clip.mp4, so two videos with the same name share one destination.
        File dest = new File(VIDEO_CROP_TEMP_FILE, new File(src).getName());
        // a video can be large: copy it off the main thread
        ThreadPoolUtil.execute(() -> {
            // && short-circuits: when the folder cannot be created, no copy is tried and copied is
            // false.
            boolean copied = FileUtils.createOrExistsDir(VIDEO_CROP_TEMP_FILE) && FileUtils.copy(new File(src), dest);
            // Back on the main thread, because the toast, the button and finish all touch the UI.
            runOnUiThread(() -> {
                if (!copied) {
                    ToastUtils.showShort(R.string.text_video_copy_fail);
                    findViewById(R.id.btn_confirm).setEnabled(true);
                    return;
                }
                LocalMedia media = new LocalMedia();
                media.setPath(src);
                media.setCompressPath(dest.getAbsolutePath());
                List<LocalMedia> medias = new ArrayList<>();
                medias.add(media);
                // CROP_VIDEO tags the event so its receiver can tell it from other EventEntity
                // posts; finish follows, so the preview closes only after posting.
                RxBus.getDefault().post(new EventEntity(PictureConfig.CROP_VIDEO, medias));
                finish();
            });
        });
    }
}
