/*
 * Shows a grid of photo files from one folder, where the user toggles up to nine selections and
 * then goes on to send or preview them. The files come from the static
 * PhotoFloderActivity.CACHE_FILES, and the earlier selection comes from the SELECT_FILES extra.
 * Selections are kept in mFileBeanHashMap keyed by path. After each toggle, selectFiles is rebuilt
 * from that map, the count and preview buttons are refreshed, and the adapter receives the new
 * list. Both following screens receive selectFiles as an extra, and this screen then finishes.
 */
package com.valvano.smartframe.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valvano.ezfun2.R;
import com.valvano.smartframe.bean.FileBean;
import com.valvano.smartframe.fliescan.FileInfo;
import com.valvano.smartframe.util.Utils;
import com.valvano.smartframe.util.aop.annotation.SingleClick;
import com.valvano.smartframe.view.FileGridView;
import com.valvano.smartframe.view.FileListAdapter;
import com.valvano.smartframe.view.dialog.BaseNiceDialog;
import com.valvano.smartframe.view.dialog.NiceDialog;
import com.valvano.smartframe.view.dialog.ViewConvertListener;
import com.valvano.smartframe.view.dialog.ViewHolder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 选择照片, 最多只能选择9张, 超出时弹窗提示
 */
public class SelectPhotoActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String FILE_BEANS = "file_beans";
    public static String KEY_FILE_INFO_LIST = "key_file_info_list";
    public static String ACTION_SELECT_PHOTO_COMPLETE = "action_select_photo_complete";

    private static final String TAG = "SelectPhotoActivity";
    private ViewGroup mRootNoPhoto;
    public FileGridView mGridView;
    public FileListAdapter mAdapter;
    private Button mBtnComplete;
    private Button mBtPreview;

    private Context mContext;

    public static final int SCAN_COMPLETE = 1;
    /**
     * Extra key used by all three picker screens for the ArrayList<FileBean> of chosen files.
     */
    public static final String SELECT_FILES = "selectFiles";
    /**
     * Holds the list received from the Intent until the first toggle; after that it is rebuilt
     * from mFileBeanHashMap.
     */
    public ArrayList<FileBean> selectFiles = new ArrayList<FileBean>();

    private ArrayList<FileInfo> mImgList = new ArrayList<FileInfo>();
    private final List<FileInfo> TEMP_IMAGE_INFOS = new ArrayList<>();
    /**
     * Keyed by file path (getUploadFile for received beans, getFullPath for new ones), so a path
     * can be selected only once.
     */
    private HashMap<String, FileBean> mFileBeanHashMap = new HashMap<String, FileBean>();
    private Comparator comparator = new Comparator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photo);
        Utils.destroyActivity(savedInstanceState, this);
        mContext = this;
        if (getIntent() != null) {
            selectFiles = (ArrayList<FileBean>) getIntent().getSerializableExtra(SelectPhotoActivity.SELECT_FILES);
            // Seeds the map so that files chosen earlier show as selected and count toward the
            // limit of nine.
            for (FileBean bean : selectFiles) {
                mFileBeanHashMap.put(bean.getUploadFile(), bean);
            }
            mImgList.clear();
            // Copies the shared static list into this activity's own list.
            mImgList.addAll(PhotoFloderActivity.CACHE_FILES);
            Log.e(TAG, "~~~~~~~ 收到的数据=" + mImgList);
        }
        initData();
        initView();
    }

    private void initView() {
        mRootNoPhoto = findViewById(R.id.root_no_photo);
        mBtnComplete = findViewById(R.id.btn_complente);
        mGridView = findViewById(R.id.gv_content);
        mBtPreview = findViewById(R.id.bt_preview);
        mBtPreview.setOnClickListener(this);
        // Runs before the adapter exists; it only touches the two buttons and reads the received
        // selection.
        updateSelectCountView();
        mAdapter = new FileListAdapter(SelectPhotoActivity.this);
        mGridView.setAdapter(mAdapter);
        mGridView.setSelector(R.drawable.selector_filelist_item);
        mGridView.setOnItemClickListener((adapterView, view, position, id) -> {
            // The position points into mImgList, which is also the list given to the adapter, so
            // the two must stay in the same order.
            String path = mImgList.get(position).getFullPath();
            if (!mFileBeanHashMap.containsKey(path)) {
                // The limit only blocks adding: with nine selected, tapping a new path shows the
                // dialog, while tapping an already selected path still removes it.
                if (mFileBeanHashMap.size() >= 9) {
                    showTipDialog();
                    return;
                }

                FileBean bean = new FileBean(path);
                mFileBeanHashMap.put(path, bean);
            } else {
                mFileBeanHashMap.remove(path);
            }
            // Order matters: selectFiles must be rebuilt before the count view and the adapter
            // read it.
            updateSelectFiles();
            updateSelectCountView();
            mAdapter.updateSelectFiles(selectFiles);
        });
        mAdapter.updateData(mImgList);
        mAdapter.updateSelectFiles(selectFiles);
    }

    /**
     * The result follows HashMap iteration order, not the order of taps.
     */
    private void updateSelectFiles() {
        selectFiles.clear();
        for (String key : mFileBeanHashMap.keySet()) {
            selectFiles.add(mFileBeanHashMap.get(key));
        }
    }

    private void updateSelectCountView() {
        // The count fills the string's format argument, for example "3". The preview button turns
        // orange and enabled at one or more selections, and grey and disabled at zero.
        mBtnComplete.setText(getString(R.string.btn_complete, "" + selectFiles.size()));
        mBtPreview.setBackgroundColor(selectFiles.size() > 0 ? getResources().getColor(R.color.text_oringe) : getResources().getColor(R.color.bg_grey));
        mBtPreview.setEnabled(selectFiles.size() > 0);
    }

    private void showTipDialog() {
        NiceDialog.init()
                .setLayoutId(R.layout.dialog_normal)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        holder.setOnClickListener(R.id.tv_confirm, v -> dialog.dismiss());
                    }
                })
                .setAnimStyle(R.style.AlphaAnimation)
                .setDimAmount(0.3f)
                .setShowBottom(false)
                .setHeight(230).setWidth(320)
                .setOutCancel(true)
                .show(getSupportFragmentManager());
    }

    /**
     * Complete opens SendPhotoActivity with FLAG_ACTIVITY_CLEAR_TOP. Preview opens
     * ImagePreviewActivity with the same list. Both also finish this screen, and cancel simply
     * finishes it.
     */
    @SingleClick
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_complente:
                intent = new Intent(mContext, SendPhotoActivity.class);
                intent.putExtra(SelectPhotoActivity.SELECT_FILES, selectFiles);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.bt_preview:
                intent = new Intent(mContext, ImagePreviewActivity.class);
                intent.putExtra(SelectPhotoActivity.SELECT_FILES, selectFiles);
                startActivity(intent);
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
