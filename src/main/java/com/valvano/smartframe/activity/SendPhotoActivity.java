/*
 * Collects photos and videos, lets the user tick frames from a list fetched from a server, and
 * hands the batch to MainService for upload. Files come from share intents, the camera screen, the
 * album picker or saved state, and are kept in sendFileList; updateSendPhotoView mirrors that list
 * into the horizontal strip and the send, remark and tip views. Pressing send fetches the frame
 * list again with inSending set, so the response can drop frames that no longer exist before
 * sendPhoto builds UploadBeans and starts the service. Upload progress, failure and completion
 * return as broadcasts. These drive a progress dialog and, on completion, store a sent-history
 * record.
 */
package com.valvano.smartframe.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.UriUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.adapter.SendAlbumAdapter;
import com.valvano.smartframe.bean.FileBean;
import com.valvano.smartframe.bean.FrameInfo;
import com.valvano.smartframe.bean.FrameListBean;
import com.valvano.smartframe.db.DBUtils;
import com.valvano.smartframe.db.SentHistoryBean;
import com.valvano.smartframe.fliescan.FileMediaType;
import com.valvano.smartframe.service.MainService;
import com.valvano.smartframe.upload.UploadBean;
import com.valvano.smartframe.util.FileSizeUtil;
import com.valvano.smartframe.util.ScanUtil;
import com.valvano.smartframe.util.Utils;
import com.valvano.smartframe.util.aop.annotation.SingleClick;
import com.valvano.smartframe.view.BaseDialogBuilder;
import com.valvano.smartframe.view.dialog.BaseNiceDialog;
import com.valvano.smartframe.view.dialog.NiceDialog;
import com.valvano.smartframe.view.dialog.ViewConvertListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 多选上传照片
 *
 */
public class SendPhotoActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request code for PhotoFloderActivity launches. It is public static and not final, so any
     * code can reassign it.
     */
    public static int REQUEST_CODE_SELECT_PHOTO = 1;
    /**
     * Has no initializer, so it is 0 and differs from the picker's 1. onActivityResult recognises
     * camera results by this value alone.
     */
    public static int REQUEST_TAKE_CAMERA;

    private static final String TAG = "SendPhotoActivity";
    private Button mBtnSend;
    private Dialog uploadDialog;
    private Context mContext;
    private ListView mLvFrame;
    private SendFrameAdapter mAdapter;
    private RecyclerView mRvAlbum;
    private SendAlbumAdapter mSendAlbumAdapter;
    /**
     * True from a send press until the frame-list response is handled. In onSuccess it decides
     * between restoring remembered selections and checking and sending the current ones.
     */
    private boolean inSending = false;
    private BroadcastReceiver mUploadStateCast;
    private BroadcastReceiver mSelectPhotoComplentCast;
    private RelativeLayout mRlRemark;
    private EditText mEtAddMark;
    /**
     * Beans built by the last sendPhoto call. The completion handler reads them to build the
     * history entry, then clears them.
     */
    private ArrayList<UploadBean> mUploadList;
    private TextView mTvTips;
    private TextView mTvSentHistory;
    private Dialog errorDialog;
    /**
     * Guards against a second send while one is running. It goes false on a send press and becomes
     * true again on fetch error, no frame found, upload failure, upload completion or cancel.
     */
    private boolean canClick = true;
    private ArrayList<FrameInfo> frameList = new ArrayList<FrameInfo>();
    /**
     * Ids of the ticked frames. Rows read it through isFrameChecked, and the frame-list handler
     * saves each id's membership in SPUtils while sending.
     */
    private Set<String> selectFrameSet = new HashSet<>();
    /**
     * Set when the user is sent off to bind a frame. From then on every onResume clears frameList
     * and fetches it again.
     */
    private boolean isNeedUpdate;
    /**
     * Set when the user cancels an upload or leaves after a failure. From then on the upload
     * receiver ignores every broadcast.
     */
    private boolean mExited;
    /**
     * Queue of files to send. Restored from saved state, pruned of vanished files in onResume, and
     * handed to the album adapter by updateSendPhotoView.
     */
    private ArrayList<FileBean> sendFileList = new ArrayList<>();
    /**
     * Taken from the intent's "video_path" extra. In the history record it replaces the path of
     * any video entry.
     */
    private String mVideoPath;
    /**
     * True between onStop and onStart. If an upload completes while the screen is stopped, the
     * completion handler finishes the activity.
     */
    private boolean isExit = false;
    /**
     * Recomputed by every updateSendPhotoView call. Passed to PhotoFloderActivity, and it switches
     * the remark field off and the tip on.
     */
    private boolean hasVideo;

    /**
     * Endpoint that getFrameList posts to with the device id. The response is parsed as a
     * FrameListBean.
     */
    String mUrlGetFrameList = "http://frame-service.example/index.php?g=home&m=Bll&a=getMobileBind";

    /**
     * Starts the service, requests the frame list, builds views, then fills the album strip and
     * reads the launch intent. On API 23 and up the strip and intent only run once storage
     * permission is granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_photo);
        Utils.destroyActivity(savedInstanceState, this);
        mContext = this;
        // MainService is started at once. Later upload, cancel and continue commands reach it
        // through further startService calls carrying a CMD extra.
        Intent intent = new Intent(mContext, MainService.class);
        mContext.startService(intent);
        // First fetch runs with inSending false, so its response ticks the frames whose ids
        // SPUtils remembers as selected.
        initData();
        initView();
        // If storage is denied, initAlbumView never runs and mSendAlbumAdapter stays null.
        // onNewIntent checks for exactly that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtils.isGranted(PermissionConstants.STORAGE)) {
                PermissionUtils.permission(PermissionConstants.STORAGE)
                        .callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                initAlbumView();
                                initIntent(getIntent());
                            }

                            @Override
                            public void onDenied() {
                                ToastUtils.showLong("Need write external storage permission to send photos.");
                            }
                        })
                        .request();
            } else {
                initAlbumView();
                initIntent(getIntent());
            }

        } else {
            initAlbumView();
            initIntent(getIntent());
        }

        // Both receivers are registered whatever the permission outcome, and onDestroy unregisters
        // both.
        initUploadStateBroadCast();
        initSelectSendPhotoBroadCast();

    }

    @Override
    protected void onStart() {
        isExit = false;
        super.onStart();
    }

    /**
     * Drops queued files that were deleted from storage while the screen was hidden. Reloads
     * frames if a bind screen was opened.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // getSerializable during restore can return null when the key is absent, so the queue is
        // recreated before it is iterated.
        if (sendFileList == null) {
            sendFileList = new ArrayList<>();
        }
        // Missing files are gathered first and removed afterwards, because removing from the
        // ArrayList while iterating it with for-each would throw ConcurrentModificationException.
        ArrayList<FileBean> deleteFiles = new ArrayList<>();
        for (FileBean file : sendFileList) {
            if (!new File(file.getUploadFile()).exists()) {
                deleteFiles.add(file);
            }
        }
        if (deleteFiles.size() > 0) {
            sendFileList.removeAll(deleteFiles);
            updateSendPhotoView();
        }
        // onSuccess appends to frameList, so it is cleared first to avoid listing each frame
        // twice.
        if (isNeedUpdate) {
            frameList.clear();
            getFrameList();
        }

    }

    @Override
    protected void onStop() {
        // Marks the screen as stopped, so a completion broadcast arriving now closes it.
        isExit = true;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered only if its registration ran.
        if (mUploadStateCast != null) {
            unregisterReceiver(mUploadStateCast);
        }
        if (mSelectPhotoComplentCast != null) {
            unregisterReceiver(mSelectPhotoComplentCast);
        }
        super.onDestroy();
    }

    /**
     * Builds the horizontal strip over the queued files. Adds a trailing add button that opens the
     * camera or album chooser, and a delete hook on each item's cancel icon.
     */
    private void initAlbumView() {
        mSendAlbumAdapter = new SendAlbumAdapter(R.layout.sendphoto_view_item);
        mRvAlbum.setAdapter(mSendAlbumAdapter);
        mRvAlbum.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,
                false));
        // The add button reuses the item layout, with its title image swapped for the add
        // drawable, so it looks like one more tile at the end of the strip.
        View view = LayoutInflater.from(this).inflate(R.layout
                .sendphoto_view_item, mRvAlbum, false);
        mSendAlbumAdapter.addFooterView(view, 0, 0);

        Glide.with(mContext).asBitmap().load(R.drawable.btn_addview_normal)
                .into((ImageView) view.getRootView().findViewById(R.id.title));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            @SingleClick
            public void onClick(View v) {
                initChooseDialog();
            }
        });

        // Only taps on an item's cancel icon react. A tap elsewhere on the item does nothing.
        mSendAlbumAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            @SingleClick
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.iv_cancel) {
                    showDeleteMediaDialog(position);
                }
            }
        });

        // First render, so the send button, remark and tip match the queue before any intent is
        // read.
        updateSendPhotoView();
    }

    /**
     * Asks before removing the tile at position. The adapter drops it, and updateSendPhotoView
     * then recomputes visibility and the video flag.
     */
    private void showDeleteMediaDialog(int position) {
        new BaseDialogBuilder(mContext).setTitle(R.string.text_title_tip)
                .setMessage(R.string.text_delete_media_tip)
                .setButtons(R.string.cancel, R.string.ok, (context, builder, dialog, which, id) -> {
                    // In this builder's two-button dialogs the handlers here treat id 1 as the
                    // confirm button. Any other id only dismisses.
                    if (id == 1) {
                        mSendAlbumAdapter.remove(position);
                        updateSendPhotoView();
                    }
                    dialog.dismiss();
                }).create().show();
    }

    /**
     * @param uploadList 上传列表
     * @return 以"#"连接的相框id
     */
    private String generaFrameIds(ArrayList<FrameInfo> uploadList) {
        // Each id is followed by '#', so ids A and B give "A#B#" with a trailing separator, and an
        // empty list gives "".
        StringBuilder ids = new StringBuilder();
        for (FrameInfo e : uploadList) {
            ids.append(e.getId());
            ids.append("#");
        }
        return ids.toString();
    }

    /**
     * Registers a receiver for SelectPhotoActivity's completion action. onDestroy unregisters it.
     */
    private void initSelectSendPhotoBroadCast() {
        IntentFilter selectFilter = new IntentFilter();
        selectFilter.addAction(SelectPhotoActivity.ACTION_SELECT_PHOTO_COMPLETE);
        mSelectPhotoComplentCast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }

        };
        registerReceiver(mSelectPhotoComplentCast, selectFilter);
    }

    /**
     * Listens for the upload life cycle and search notices and turns them into dialog, toast and
     * history updates. The action names here are matched as literal strings in onReceive.
     */
    private void initUploadStateBroadCast() {

        IntentFilter uploadFilter = new IntentFilter();
        uploadFilter.addAction("action_start_upload");
        uploadFilter.addAction("action_upload_all_complete");
        uploadFilter.addAction("action_upload_fail");
        uploadFilter.addAction("action_upload_single_success");
        uploadFilter.addAction("action_serach_frame");
        uploadFilter.addAction("action_update_upload_percent");
        mUploadStateCast = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // After cancel or give-up the activity is finishing, so dialogs are not touched
                // any more.
                if (mExited) {
                    return;
                }
                String action = intent.getAction();
                // Search notice: the dialog shows the search text in place of the frame and count
                // line.
                if ("action_serach_frame".equals(action)) {
                    showUploadDialog(false, "", 0, 0, getString(R.string.text_search_frame), true);

                } else if ("action_start_upload".equals(action)) {
                    // On start the local queue and strip are emptied at once. mUploadList still
                    // holds the sent beans for the history entry written on completion.
                    sendFileList.clear();
                    mSendAlbumAdapter.notifyDataSetChanged();
                    Log.e(TAG, "%%%%%%%  上传的cache=" + MainService.getWaitUploadList());
                    // Missing extras default to 1, so the dialog then reads "1/1".
                    int position = intent.getIntExtra("key_upload_position", 1);
                    int size = intent.getIntExtra("key_upload_size", 1);
                    String destFrameId = intent.getStringExtra("frame_id");
                    boolean viaInternet = intent.getBooleanExtra("key_is_internet",
                            false);
                    showUploadDialog(viaInternet, destFrameId, position, size, "", false);
                } else if ("action_upload_fail".equals(action)) {
                    Log.e(TAG, "~~~~~ 收到上传失败的广播....");
                    // The progress dialog is closed and sending is allowed again before the retry
                    // dialog offers to continue or leave.
                    if (uploadDialog != null) {
                        canClick = true;
                        uploadDialog.dismiss();
                        uploadDialog = null;
                    }
                    showUploadErrorDialog();
                    Utils.showToast(getString(R.string.upload_fail));
                } else if ("action_upload_single_success".equals(action)) {
                    String filePath = intent.getStringExtra("extra_fileName");

                } else if ("action_upload_all_complete".equals(action)) {
                    Log.e(TAG, "-----1-----" + "收到上传全部完成的广播...");
                    Toast.makeText(context, getString(R.string.upload_success),
                            Toast.LENGTH_SHORT).show();
                    if (uploadDialog != null) {
                        canClick = true;
                        uploadDialog.dismiss();
                        uploadDialog = null;
                    }
                    // The history entry takes its remark and time from the first uploaded item.
                    // Only the screen that sent the list holds it; another one has nothing to record.
                    if (mUploadList == null || mUploadList.isEmpty()) {
                        return;
                    }
                    // One history record per batch: remark and time from the first bean, frames
                    // from selectFrameSet, and file paths as JSON.
                    SentHistoryBean sentHistoryBean = new SentHistoryBean();
                    sentHistoryBean.setDesc(mUploadList.get(0).getDesc());
                    sentHistoryBean.setTime(mUploadList.get(0).getUploadTime());
                    // The frame set is read at completion time. If the user ticked or unticked
                    // frames during the upload, the record shows the new choice.
                    sentHistoryBean.setFrameList(GsonUtils.toJson(selectFrameSet));
                    ArrayList<String> sendImgPath = new ArrayList<>();
                    // Video entries are recorded under mVideoPath when that extra was supplied, so
                    // the history points at that file and not at the uploaded one. Photos keep
                    // their own paths.
                    for (UploadBean bean : mUploadList) {
                        if (ScanUtil.LIST_VIDEO
                                == FileMediaType.getMediaType(bean.getUploadFile())) {
                            if (mVideoPath == null) {
                                sendImgPath.add(bean.getUploadFile());
                            } else {
                                sendImgPath.add(mVideoPath);
                            }
                        } else {
                            sendImgPath.add(bean.getUploadFile());
                        }
                    }
                    sentHistoryBean.setImgPath(GsonUtils.toJson(sendImgPath));
                    DBUtils.get(SendPhotoActivity.this).addOrUpdateSentHistory(sentHistoryBean, result -> {
                    });
                    // Resets the screen for the next batch: queue, sent beans and remark are
                    // cleared and the temporary crop directory is emptied before the strip is
                    // redrawn.
                    sendFileList.clear();
                    mUploadList.clear();
                    mEtAddMark.getText().clear();
                    FileUtils.deleteAllInDir(PictureEditAudioActivity.VIDEO_CROP_TEMP_FILE);
                    updateSendPhotoView();
                    // If the upload finished while the screen was stopped, it closes instead of
                    // waiting to be resumed.
                    if (isExit) {
                        finish();
                    }

                } else if ("action_update_upload_percent".equals(action)) {
                    // Percent defaults to 0. The bar's maximum is set to 100 on every update, so
                    // percent maps directly onto the bar.
                    int percent = intent.getIntExtra("extra_upload_percent", 0);
                    String fileName = intent.getStringExtra("extra_upload_file");
                    Log.e(TAG, "~~~~~~ uploadFile=" + fileName + ",percent=" + percent);
                    if (uploadDialog != null) {
                        ProgressBar pbUpload = uploadDialog.findViewById(R.id.pb_upload);
                        pbUpload.setMax(100);
                        pbUpload.setProgress(percent);
                    }
                }
            }
        };
        registerReceiver(mUploadStateCast, uploadFilter);
    }

    /**
     * Loading starts with the frame list only. Files are read later from the intent, once
     * permission allows it.
     */
    private void initData() {
        getFrameList();
    }

    /**
     * On each touch-down, hides the soft keyboard when the touch falls outside the focused
     * EditText. The event is always passed on to normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager
                        .HIDE_NOT_ALWAYS);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * True only when a focused EditText exists and the touch lies outside its bounds in window
     * coordinates.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && v instanceof EditText) {
            // Example: an EditText at (40, 600) that is 300×80 covers x 40–340 and y 600–680. A
            // touch at (100, 650) returns false and the keyboard stays. A touch at exactly x=40
            // counts as outside, because the bounds are compared strictly.
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0],
                    top = location[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            // hide when the touch lies outside the focused EditText
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * Binds the frame list to an adapter that shares frameList, and finds the strip, remark and
     * tip views. Only the history link gets a click listener here.
     */
    private void initView() {
        mLvFrame = findViewById(R.id.lv_frame);
        mAdapter = new SendFrameAdapter(mContext, frameList);
        mLvFrame.setAdapter(mAdapter);
        mLvFrame.setOnItemClickListener(this);
        mBtnSend = findViewById(R.id.btn_send);
        mRvAlbum = findViewById(R.id.rv_album);
        mRlRemark = findViewById(R.id.rl_remark);
        mEtAddMark = findViewById(R.id.et_add_remark);
        mTvTips = findViewById(R.id.tv_tips);
        mTvSentHistory = findViewById(R.id.tv_sent_history);
        mTvSentHistory.setOnClickListener(this);
    }

    /**
     * The queue is saved as one Serializable list under "sendFileList". onRestoreInstanceState
     * reads it back under the same key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("sendFileList", sendFileList);
    }

    /**
     * Runs after onStart, so it replaces whatever onCreate built from the intent. onResume then
     * prunes it, and redraws the strip only if a file had vanished.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        sendFileList = (ArrayList<FileBean>) savedInstanceState.getSerializable("sendFileList");
    }

    /**
     * Scans the queue for a video, sets the send, remark and tip views, then hands the list to the
     * album adapter.
     */
    private void updateSendPhotoView() {
        Log.e(TAG, ">>>>>>>>>> 横向图片集合=" + sendFileList);
        hasVideo = false;
        // Stops at the first video. One video anywhere in the queue is enough to set hasVideo.
        if (sendFileList.size() > 0) {
            for (FileBean file : sendFileList) {
                if (ScanUtil.LIST_VIDEO == FileMediaType.getMediaType(file.getUploadFile())) {
                    hasVideo = true;
                    break;
                }
            }
        }

        // Example: empty queue gives send INVISIBLE (its space is kept), remark GONE and tip
        // VISIBLE. Photos only give send and remark visible with the tip gone. Any video hides the
        // remark and shows the tip.
        if (sendFileList == null || sendFileList.size() == 0) {
            mBtnSend.setVisibility(View.INVISIBLE);
            mRlRemark.setVisibility(View.GONE);
            mTvTips.setVisibility(View.VISIBLE);
        } else {
            mBtnSend.setVisibility(View.VISIBLE);
            mRlRemark.setVisibility(hasVideo ? View.GONE : View.VISIBLE);
            mTvTips.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
        }

        mSendAlbumAdapter.setNewData(sendFileList);
    }

    /**
     * Limit notice shown when nine items are already queued. The confirm button only dismisses it.
     */
    private void showTipDialog() {
        NiceDialog.init()
                .setLayoutId(R.layout.dialog_normal)     //设置dialog布局文件
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(com.valvano.smartframe.view.dialog.ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.setOnClickListener(R.id.tv_confirm, view -> {
                            dialog.dismiss();
                        });
                    }
                })
                .setAnimStyle(R.style.AlphaAnimation)
                .setDimAmount(0.3f)            //dialog的遮罩深浅  0~1
                .setShowBottom(false)         //是否在底部显示dialog
                .setHeight(230)                 //dialog高度
                .setWidth(320)                  //dialog宽度
                .setOutCancel(true)            //点击dialog外是否可取消
                .show(getSupportFragmentManager());
    }

    /**
     * Bottom sheet with shoot, album and cancel. On API 23 and up, shoot and album only request
     * permissions, and onRequestPermissionsResult then opens the camera or picker.
     */
    private void initChooseDialog() {

        NiceDialog.init()
                .setLayoutId(R.layout.pop_picture_camera)     //设置dialog布局文件
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(com.valvano.smartframe.view.dialog.ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.getView(R.id.ll_shoot)
                                .setOnClickListener(v -> {
                                    // The nine-item limit is checked here for shooting. The album
                                    // choice passes the current queue to the picker without
                                    // checking it.
                                    if (sendFileList.size() >= 9) {
                                        dialog.dismiss();
                                        showTipDialog();
                                    } else {
                                        // Each branch dismisses the sheet after starting the
                                        // camera or the permission request.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            applyShootPermission();
                                        } else {
                                            openCamera();
                                        }
                                        dialog.dismiss();
                                    }
                                });
                        // The picker receives the current queue and the video flag, so it can show
                        // what is already chosen.
                        holder.getView(R.id.select_album)
                                .setOnClickListener(v -> {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        applyPhotoPermission();
                                    } else {
                                        Intent intent = new Intent(mContext, PhotoFloderActivity.class);
                                        intent.putExtra("selectFiles", sendFileList);
                                        intent.putExtra("hasVideo", hasVideo);
                                        startActivityForResult(intent, REQUEST_CODE_SELECT_PHOTO);
                                    }
                                    dialog.dismiss();

                                });
                        holder.getView(R.id.picture_tv_cancel)
                                .setOnClickListener(v -> {
                                    dialog.dismiss();
                                });
                    }
                })
                .setDimAmount(0.3f)            //dialog的遮罩深浅  0~1
                .setShowBottom(true)         //是否在底部显示dialog
                .setOutCancel(true)            //点击dialog外是否可取消
                .show(getSupportFragmentManager());
    }

    /**
     * Recomputes the video flag locally, then starts the camera screen with it under "hadVideo"
     * and the queue under "selectFiles".
     */
    private void openCamera() {
        boolean hasVideo = false;
        if (sendFileList.size() > 0) {
            for (FileBean file : sendFileList) {
                if (FileMediaType.getMediaType(file.getUploadFile()) == ScanUtil.LIST_VIDEO) {
                    hasVideo = true;
                    break;
                }
            }
        }
        Intent cameraIntent = new Intent(this, TakeCameraActivity.class);
        cameraIntent.putExtra("hadVideo", hasVideo);
        cameraIntent.putExtra("selectFiles", sendFileList);
        startActivityForResult(cameraIntent, REQUEST_TAKE_CAMERA);
    }


    /**
     * Only successful camera results are handled. The "path" extra becomes a new queued file and
     * the strip is redrawn.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("resultCode: " + resultCode + " ,requestCode: " + requestCode);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_TAKE_CAMERA) {
                String path = data.getStringExtra("path");
                LogUtil.e("path: " + path);
                sendFileList.add(new FileBean(path));
                updateSendPhotoView();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent returns this newer one.
        setIntent(intent);
        // Without storage access the album was never set up, and, as in onCreate, no intent is
        // processed.
        if (mSendAlbumAdapter == null) {
            return;
        }
        initIntent(intent);
        updateSendPhotoView();
    }

    /**
     * Reads files from an intent. A "selectFiles" list replaces the whole queue. Otherwise an
     * image share (single or multiple) is appended, copying content URIs into the cache first.
     */
    @SuppressWarnings("unchecked")
    private void initIntent(Intent intent) {
        try {
            ArrayList<FileBean> selectFiles = (ArrayList<FileBean>) intent.getSerializableExtra("selectFiles");
            mVideoPath = intent.getStringExtra("video_path");
            // A list from the picker or camera is adopted as the queue by reference, not merged.
            if (selectFiles != null) {
                sendFileList = selectFiles;
                updateSendPhotoView();
            } else {
                String type = intent.getType();
                String action = intent.getAction();

                // A share arriving with nine items already queued only shows the limit dialog and
                // adds nothing.
                if (sendFileList != null && sendFileList.size() >= 9) {
                    showTipDialog();
                    return;
                }

                // Single share: only image MIME types are taken. A content URI is copied to a
                // cache file; any other URI is resolved to a File.
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    {

                        if (type.startsWith("image/")) {
                            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                            // If the copy fails, getImageUrlWithAuthority returns null and the
                            // share is dropped.
                            if (uri.toString().startsWith("content")) {

                                String realPath = getImageUrlWithAuthority(this, uri);
                                if (realPath == null) {
                                    return;
                                }
                                sendFileList.add(new FileBean(realPath));
                                updateSendPhotoView();
                                Log.e(TAG, "=======111=======" + " realPath=" + realPath);
                            } else {
                                File file = UriUtils.uri2File(uri);
                                if (file != null) {
                                    sendFileList.add(new FileBean(file.getAbsolutePath()));
                                    updateSendPhotoView();
                                    Log.e(TAG, "=======111=======" + " realPath=" + file.getAbsolutePath());
                                }
                            }
                        }
                    }

                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                    {
                        if (type.startsWith("image/")) {
                            // Example: with 7 items queued and 4 images shared, two are added, the
                            // count reaches 9 and the loop breaks before the third.
                            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent
                                    .EXTRA_STREAM);
                            if (imageUris != null) {
                                for (Uri uri : imageUris) {
                                    // Multiple shares stop adding at the 9-item limit. A failed
                                    // copy skips only that URI.
                                    if (sendFileList.size() == 9) {
                                        break;
                                    }
                                    if (uri.toString().startsWith("content")) {
                                        String realPath = getImageUrlWithAuthority(this, uri);
                                        if (realPath == null) {
                                            continue;
                                        }
                                        sendFileList.add(new FileBean(realPath));
                                        updateSendPhotoView();
                                        Log.e(TAG, "=======222=======" + " realPath=" + realPath);
                                    } else {
                                        File file = UriUtils.uri2File(uri);
                                        if (file != null) {
                                            sendFileList.add(new FileBean(file.getAbsolutePath()));
                                            updateSendPhotoView();
                                            Log.e(TAG, "=======222=======" + " realPath=" + file.getAbsolutePath());
                                        }
                                    }

                                }
                                // Final redraw runs even when no URI was added.
                                updateSendPhotoView();
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception is printed and the rest of the intent is skipped, for example a single
            // share with no EXTRA_STREAM. Files added before that point stay queued.
            e.printStackTrace();
        }
    }

    /**
     * Looks up the MediaStore DATA column for a content URI and returns the first row's value.
     * Returns "" when the query, column lookup or read throws, and closes the cursor in every
     * case.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Dispatches clicks for back, send, download state and history by view id.
     */
    @SingleClick
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Back with more than one queued file asks before discarding. With zero or one
                // file the screen just closes.
                if (sendFileList.size() > 1) {
                    showLoseSelectPhotoDialog();
                } else {
                    finish();
                }
                break;
            case R.id.btn_send:
                // Send does not upload directly. After the click, network and selection checks it
                // refetches frames with inSending set, and the response calls sendPhoto.
                if (!canClick) {
                    return;
                }
                if (!Utils.isNetworkConnected(mContext)) {
                    showNoNetworkDialog();
                    return;
                }
                // With nothing ticked, the no-frame dialog asks to bind or select, depending on
                // whether any frames are known.
                if (selectFrameSet.size() == 0) {
                    showNoFrameDialog();
                } else {
                    canClick = false;
                    inSending = true;
                    getFrameList();
                }
                break;
            case R.id.btn_send_state:
                Intent intent = new Intent(mContext, PhotoDownloadStateActivity.class);
                mContext.startActivity(intent);
                break;
            case R.id.tv_sent_history:
                Intent historyIntent = new Intent(mContext, SentHistoryActivity.class);
                mContext.startActivity(historyIntent);
                break;
        }

    }

    /**
     * Joins the ticked frame ids, builds one UploadBean per queued file, and sends the list to
     * MainService.
     */
    private void sendPhoto() {
        //发送请求
        Log.e(TAG, "~~~~" + " 点击了发送按钮,选中的相框=" + selectFrameSet);
        if (selectFrameSet.size() == 0) {
            showNoFrameDialog();
            return;
        }
        // Ids are prefixed with commas and the first comma is then removed. For {A, B} that builds
        // ",A,B" and then "A,B", in the set's iteration order.
        StringBuilder frameIds = new StringBuilder();
        for (String id : selectFrameSet) {
            frameIds.append(",");
            frameIds.append(id);
        }
        if (frameIds.toString().startsWith(",")) {
            frameIds.deleteCharAt(0);
        }
        String destFrameId = frameIds.toString();
        Log.e(TAG, "-----上传的相框列表=" + destFrameId);
        String desc = mEtAddMark.getText().toString().trim();
        // Each selected file becomes one UploadBean. All of them share the same target frames and
        // remark, and an empty remark is sent as "". The whole list goes to MainService as
        // CMD_UPLOAD_PHOTO.
        mUploadList = new ArrayList<>();
        for (FileBean file : sendFileList) {
            UploadBean uploadBean = new UploadBean(destFrameId,
                    file.getUploadFile(), desc.length() > 0 ? desc : "", DeviceUtils
                    .getAndroidID(), Utils.DEVICE_NAME, System.currentTimeMillis(), file
                    .getTranslateScaleX(), file.getTranslateScaleY(), FileUtils
                    .getFileLastModified(file.getUploadFile()));
            mUploadList.add(uploadBean);
        }
        // The application context is used, so the command does not depend on this activity.
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        intent.putExtra(MainService.CMD, MainService.CMD_UPLOAD_PHOTO);
        Bundle bundle = new Bundle();
        bundle.putSerializable(MainService.KEY_UPLOAD_LIST, mUploadList);
        intent.putExtras(bundle);
        startService(intent);
    }

    /**
     * Information only. Its OK button carries no action.
     */
    private void showNoNetworkDialog() {
        new BaseDialogBuilder(mContext).setTitle(R.string.text_title_tip)
                .setMessage(R.string.text_no_network_tips)
                .setSingleButton(R.string.ok, null).create().show();
    }

    /**
     * Offered after a failed fetch while offline. When the button reports id -1, the frame list is
     * requested again.
     */
    private void showNoNetworkRetryDialog() {
        new BaseDialogBuilder(mContext).setTitle(R.string.text_title_tip)
                .setMessage(R.string.text_no_network_tips)
                .setSingleButton(R.string.ok, (context, builder, dialog, which, id) -> {
                    LogUtils.i("id: " + id);
                    if (id == -1) {
                        getFrameList();
                    }
                    dialog.dismiss();
                }).create().show();
    }

    /**
     * With no frames loaded, the message asks to bind one and OK opens binding. Otherwise it asks
     * the user to tick a frame, and OK only dismisses.
     */
    private void showNoFrameDialog() {
        String msg = "";
        if (frameList.size() == 0) {
            msg = mContext.getString(R.string.text_bind_frame_first);
        } else {
            msg = mContext.getString(R.string.text_select_frame_first);
        }
        new BaseDialogBuilder(mContext).setTitle(R.string.text_title_tip).setMessage(msg)
                .setSingleButton(R.string.ok, new BaseDialogBuilder.OnBaseDialogButtonClickListener() {
                    @Override
                    public void onDialogButtonClick(Context context, BaseDialogBuilder builder, Dialog dialog, int which, int id) {
                        if (id == -1) {
                            if (frameList.size() == 0) {
                                startBindFrameActivity();
                            }
                        }
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Sets isNeedUpdate so that onResume, after binding, reloads the frame list.
     */
    private void startBindFrameActivity() {
        Intent intent = new Intent(mContext, BindFrameActivity.class);
        startActivity(intent);
        isNeedUpdate = true;
    }

    /**
     * Confirms leaving with unsent files. Id 1 finishes the activity; anything else only
     * dismisses.
     */
    private void showLoseSelectPhotoDialog() {
        new BaseDialogBuilder(mContext).setTitle(R.string.text_title_tip).setMessage(R.string
                .text_lose_select_photo_tip).setButtons(R.string.cancel, R.string.ok, new
                BaseDialogBuilder.OnBaseDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(Context context, BaseDialogBuilder builder, Dialog
                    dialog, int which, int id) {
                if (id == 1) {
                    finish();
                }
                dialog.dismiss();
            }
        }).create().show();

    }

    /**
     * Shows or updates the progress dialog. It holds either customText or a line built from the
     * target frame name and the count, such as "2/5".
     */
    private void showUploadDialog(boolean showInternet, String destFrameId, int uploadNum, int
            uploadTotal, String customText, boolean custom) {
        // The dialog is built once and reused. Later calls only change its text and restart the
        // spinner until a handler dismisses it and sets it to null.
        if (uploadDialog == null) {
            uploadDialog = new BaseDialogBuilder(mContext).setView(R.layout.dialog_upload_photo)
                    .setSingleButton(R.string.cancel, new BaseDialogBuilder
                            .OnBaseDialogButtonClickListener() {

                        // Cancel marks the screen as exited, re-enables sending, tells the service
                        // to cancel the current upload, and finishes.
                        @Override
                        public void onDialogButtonClick(Context context,
                                                        BaseDialogBuilder builder,
                                                        Dialog dialog, int which, int id) {
                            if (id == -1) {
                                mExited = true;
                                canClick = true;
                                uploadDialog.dismiss();
                                sendUploadCancelCMD();
                                finish();
                            }
                            dialog.dismiss();
                        }
                    }).create();

        }
        // Example: a frame named "Living Room Frame" is shortened to "Living R...". If LIST_FRAME
        // is empty, the lookup returns the id itself, and only its last six characters are shown.
        TextView tvText = uploadDialog.findViewById(R.id.showText);
        StringBuilder sb = new StringBuilder();
        if (custom) {
            sb.append(customText);
        } else {
            String destFrameName = getFrameNameById(destFrameId);
            Log.e(TAG, "~~~~~ 读取的frameName=" + destFrameName + ",frameList=" + MainService.LIST_FRAME +
                    ",frameid=" + destFrameId);
            // Name equal to id means the lookup fell back to the id.
            if (destFrameName.equals(destFrameId)) {//说明没找到
                destFrameName = destFrameName.substring(destFrameName.length() - 6, destFrameName.length());
            } else if (destFrameName.length() > 8) {
                destFrameName = destFrameName.substring(0, 8) + "...";
            }
            String text = getString(R.string.text_upload_tip);
            // Internet uploads show their own prefix and no frame name. Local uploads show the
            // tip, the name and ", " before the count.
            if (showInternet) {
                sb.append(getString(R.string.send_photo_internet));
            } else {
                sb.append(text);
                sb.append(destFrameName);
                sb.append(", ");
            }
            sb.append(uploadNum);
            sb.append("/");
            sb.append(uploadTotal);

            LogUtils.d("String: " + sb);
        }
        tvText.setText(sb.toString());

        // The refresh animation is loaded again on every call, so the spinner restarts each time
        // the text changes.
        ImageView imageView = uploadDialog.findViewById(R.id.icon);
        Animation refreshAnimation = AnimationUtils.loadAnimation(mContext, R.anim.refresh);
        refreshAnimation.setInterpolator(new LinearInterpolator());
        imageView.setAnimation(refreshAnimation);
        imageView.startAnimation(refreshAnimation);

        // Not cancelable, so only its cancel button or a broadcast handler closes it.
        uploadDialog.setCancelable(false);
        uploadDialog.show();

    }

    /**
     * Returns the name of the frame whose id matches in MainService.LIST_FRAME. If the list is
     * empty it returns the id itself, or "" for a null or empty id. If no frame matches it returns
     * "".
     */
    private String getFrameNameById(String id) {
        if (MainService.LIST_FRAME.size() == 0) {
            if (id != null && !"".equals(id)) {
                return id;
            } else {
                return "";
            }
        }
        // Iterates over a copy, so the loop is not affected by changes to the shared list.
        for (FrameInfo info : new ArrayList<>(MainService.LIST_FRAME)) {
            if (info.getId().equals(id)) {
                Log.e(TAG, "找到frame, frameInfo=" + info);
                return info.getName();
            }
        }
        return "";
    }


    /**
     * Shown after a failed upload and not cancelable. Id -1 abandons and finishes the screen; id 1
     * continues the upload, but only when the network is up.
     */
    private void showUploadErrorDialog() {
        errorDialog = new BaseDialogBuilder(mContext).setTitle(R.string.text_title_tip)
                .setMessage(R.string.text_upload_fail)
                .setButtons(R.string.cancel, R.string.ok, new
                        BaseDialogBuilder.OnBaseDialogButtonClickListener() {
                            @Override
                            public void onDialogButtonClick(Context context, BaseDialogBuilder
                                    builder, Dialog dialog, int which, int id) {
                                switch (id) {
                                    case -1:
                                        errorDialog.dismiss();
                                        mExited = true;
                                        finish();
                                        break;
                                    case 1:
                                        // Offline, the no-network notice appears on top and the
                                        // error dialog stays open, so the user can retry.
                                        if (!Utils.isNetworkConnected(mContext)) {
                                            showNoNetworkDialog();
                                        } else {
                                            errorDialog.dismiss();
                                            sendContinueUploadCMD();
                                        }
                                        break;
                                }
                            }
                        }).create();
        errorDialog.setCancelable(false);
        errorDialog.show();
    }

    /**
     * Tells MainService to cancel the upload that is running now.
     */
    protected void sendUploadCancelCMD() {
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        intent.putExtra(MainService.CMD, MainService.CMD_CANCEL_CURRENT_UPLOAD);
        startService(intent);
    }

    /**
     * Tells MainService to go on after a failure.
     */
    private void sendContinueUploadCMD() {

        Intent intent = new Intent(getApplicationContext(), MainService.class);
        intent.putExtra(MainService.CMD, MainService.CMD_CONNTINUE_UPLOAD);
        startService(intent);
    }

    /**
     * Draws one checkable row per frame, with the frame name and free and total space. getItem and
     * getItemId return placeholders, so onItemClick reads the frame id from the checkbox tag.
     */
    class SendFrameAdapter extends BaseAdapter {
        private Context context = null;
        private List<FrameInfo> data;

        public SendFrameAdapter(Context context, ArrayList<FrameInfo> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Swaps the backing list reference and redraws. The new list is not copied into frameList.
         */
        public void updateData(List<FrameInfo> framelist) {
            this.data = framelist;
            notifyDataSetChanged();
        }

        /**
         * Reuses row views through the ViewHolder tag. Every bound row is tagged with its frame id
         * and ticked when that id is in selectFrameSet.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.send_list_item,
                        parent, false);
                vh = new ViewHolder();
                vh.mCbFrame = convertView.findViewById(R.id.cb_frame);
                vh.mFrameName = convertView.findViewById(R.id.tv_frameName);
                vh.mTvAvailSpace = convertView.findViewById(R.id.tv_avail_space);
                vh.mTvTotalSpace = convertView.findViewById(R.id.tv_total_space);
                convertView.setTag(vh);

            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            FrameInfo frameInfo = data.get(position);
            vh.mCbFrame.setTag(frameInfo.getId());

            // A name stored in SPUtils under the id plus "name" wins. If none is stored, the raw
            // id is shown.
            String name = SPUtils.getInstance().getString(frameInfo.getId() + "name", "");
            if ("".equals(name)) {
                vh.mFrameName.setText(frameInfo.getId());
            } else {
                vh.mFrameName.setText(name);
            }

            vh.mCbFrame.setChecked(isFrameChecked(frameInfo.getId()));

            // Space figures show only when the total is above 100 KiB (102400 bytes). A total of 0
            // or of exactly 102400 hides both views.
            if (TextUtils.isEmpty(String.valueOf(frameInfo.getTotalSpace())) || "0".equals(String
                    .valueOf(frameInfo.getTotalSpace())) || frameInfo.getTotalSpace() <= 100 * 1024) {
                vh.mTvAvailSpace.setVisibility(View.GONE);
                vh.mTvTotalSpace.setVisibility(View.GONE);
            } else {
                vh.mTvAvailSpace.setVisibility(View.VISIBLE);
                vh.mTvTotalSpace.setVisibility(View.VISIBLE);
                vh.mTvAvailSpace.setText(FileSizeUtil.byte2FitMemorySize(frameInfo.getAvailableSpace()));
                vh.mTvTotalSpace.setText(String.format("/%s", FileSizeUtil.byte2FitMemorySize
                        (frameInfo.getTotalSpace())));
            }
            return convertView;
        }

    }

    /**
     * Holds a row's checkbox and text views, so getView does not search the row again on reuse.
     */
    static class ViewHolder {
        CheckBox mCbFrame;
        TextView mFrameName;
        TextView mTvAvailSpace;
        TextView mTvTotalSpace;
    }

    /**
     * Toggles the frame id carried in the tapped row's checkbox tag. The redraw then ticks or
     * unticks the row from selectFrameSet.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckBox cbFrame = view.findViewById(R.id.cb_frame);
        String frameId = (String) cbFrame.getTag();
        if (selectFrameSet.contains(frameId)) {
            selectFrameSet.remove(frameId);
        } else {
            selectFrameSet.add(frameId);
        }
        mAdapter.notifyDataSetChanged();
    }

    public boolean isFrameChecked(String frameId) {
        return selectFrameSet.contains(frameId);
    }

    /**
     * Posts the device id and fetches the bound frames. Depending on inSending, the response
     * either restores remembered choices or checks the pending send and uploads.
     */
    private void getFrameList() {
        RequestParams params = new RequestParams(mUrlGetFrameList);
        params.addParameter("device_id", DeviceUtils.getAndroidID());
        params.addHeader("head", "android");
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            // A failed fetch cancels any pending send. The retry dialog appears only when there is
            // no network connection.
            @Override
            public void onError(Throwable error, boolean isOnCallback) {
                LogUtils.e("error" + error.getMessage());
                // A send waiting for this fetch is dropped, so the button works again.
                canClick = true;
                inSending = false;
                if (!NetworkUtils.isConnected()) {
                    showNoNetworkRetryDialog();
                }
            }

            @Override
            public void onFinished() {
            }

            @Override
            public void onSuccess(String result) {
                //将JSON字符串转换为json结构体
                Log.e(TAG, "~~~~ getFrameList(), result=" + result);
                // The whole response is parsed into a FrameListBean, and its frame list is read
                // for each id below.
                FrameListBean bean = GsonUtils.fromJson(result, FrameListBean.class);
                Set<String> sendingFrames = new HashSet<>();
                for (FrameInfo frameInfo : bean.getFrameInfo()) {
                    String frameId = frameInfo.getId();
                    // While sending, each returned frame's selected state is saved under its id.
                    // Outside a send, saved true values add the id to the selection.
                    if (inSending) {
                        if (selectFrameSet.contains(frameId)) {
                            sendingFrames.add(frameId);
                            SPUtils.getInstance().put(frameId, true);//记住用户的选择
                        } else {
                            SPUtils.getInstance().put(frameId, false);//记住用户的选择
                        }
                    } else {
                        if (SPUtils.getInstance().getBoolean(frameId, false)) {
                            selectFrameSet.add(frameId);
                        }
                    }
                }
                // When a send is pending and none of the selected frames still exist, the no-frame
                // dialog is shown instead of uploading, and the send is dropped.
                if (inSending) {
                    if (sendingFrames.size() != 0) {
                        // Example: ticked {A, B} and the server returns A and C, so sendingFrames
                        // is {A}. The sizes differ, the selection becomes {A}, and the upload
                        // targets only A.
                        if (sendingFrames.size() != selectFrameSet.size()) {//拿上次点击发送时选中的frame id 去进行上传,防止中间相框的删除导致失败
                            selectFrameSet.clear();
                            selectFrameSet.addAll(sendingFrames);
                        }
                        inSending = false;
                        // This path returns before frameList and the adapter are updated, so the
                        // list shown stays as it was.
                        sendPhoto();
                        return;
                    }
                    canClick = true;
                    inSending = false;
                    showNoFrameDialog();
                }
                // frameList gets the response appended, which showNoFrameDialog reads. The adapter
                // switches to the freshly parsed list.
                frameList.addAll(bean.getFrameInfo());
                mAdapter.updateData(bean.getFrameInfo());
            }
        });
    }

    /**
     * 申请照片权限
     */
    private void applyPhotoPermission() {
        // Request 1001: storage and camera, answered in onRequestPermissionsResult by opening the
        // album picker.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1001);
    }

    /**
     * 申请拍摄权限
     */
    private void applyShootPermission() {
        // Request 1002: the same two permissions, answered by opening the camera.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
        }, 1002);
    }

    /**
     * Request 1001 opens the picker when every permission is granted, or offers the app's settings
     * page. Request 1002 opens the camera, or asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        if (requestCode == 1001) {
            boolean granted = true;

            // One denied permission is enough to mark the request as failed.
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (!granted) {
                new BaseDialogBuilder(mContext).setTitle(R.string.text_title_tip)
                        .setMessage(R.string.permission_hint)
                        .setButtons(R.string.cancel, R.string.ok, (context, builder, dialog
                                , which, id) -> {
                            // Starting the settings screen is wrapped, so a failure to launch it
                            // is only printed.
                            if (id == 1) {
                                try {
                                    startActivity(getAppDetailSettingIntent());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            dialog.dismiss();
                        }).create().show();
            } else {
                Intent intent = new Intent(mContext, PhotoFloderActivity.class);
                intent.putExtra("selectFiles", sendFileList);
                intent.putExtra("hasVideo", hasVideo);
                startActivityForResult(intent, REQUEST_CODE_SELECT_PHOTO);
            }
        } else if (requestCode == 1002) {
            boolean granted = true;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (!granted) {
                new BaseDialogBuilder(mContext).setTitle(R.string.text_title_tip)
                        .setMessage(R.string.permission_hint)
                        .setButtons(R.string.cancel, R.string.ok, (context, builder, dialog
                                , which, id) -> {
                            if (id == 1) {
                                // Confirming asks for the shoot permissions again, which brings
                                // the result back to this method.
                                applyShootPermission();
                            }
                            dialog.dismiss();
                        }).create().show();
            } else {
                openCamera();
            }
        }
    }

    /**
     * 启动应用的设置
     */
    private Intent getAppDetailSettingIntent() {
        // Builds an intent for this package's system detail settings page. The new-task flag is
        // added to it.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        return intent;
    }

    /**
     * Copies a content URI's data into a cache file named with the current millis and ".jpg", and
     * returns the file's absolute path.
     */
    public static String getImageUrlWithAuthority(Context context, Uri uri) {
        String out = new File(context.getCacheDir(), System.currentTimeMillis() + ".jpg")
                .getAbsolutePath();
        InputStream is = null;
        // A URI with no authority is not read, and null is returned.
        if (uri.getAuthority() != null) {
            try {
                is = context.getContentResolver().openInputStream(uri);
                // If the write reports failure the path is replaced by null. The finally block
                // closes the stream either way.
                if (!FileIOUtils.writeFileFromIS(out, is, false)) out = null;
                return out;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when there is no authority or the stream could not be opened.
        return null;
    }
}
