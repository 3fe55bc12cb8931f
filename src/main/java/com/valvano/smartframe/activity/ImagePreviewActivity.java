/*
 * Shows the chosen media files, or one captured photo passed as a path, in a swipeable pager with
 * a horizontal thumbnail strip, and lets the user open a crop-position screen for the current
 * image or hand the selection to the select or send screens. The flag usePath decides whether
 * mList or selectFiles backs both the strip and the pager, so their positions line up.
 * mCurrentIndex follows the pager. canClick blocks the crop button from its click until a
 * TranslateEntity event arrives over RxBus and eventBus stores the returned scale offsets on a
 * FileBean.
 */
package com.valvano.smartframe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.blankj.utilcode.util.LogUtils;
import com.bumptech.glide.Glide;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.adapter.ChooseAlbumAdapter;
import com.valvano.smartframe.bean.FileBean;
import com.valvano.smartframe.bean.TranslateEntity;
import com.valvano.smartframe.fliescan.FileMediaType;
import com.valvano.smartframe.util.ScanUtil;
import com.valvano.smartframe.util.aop.annotation.SingleClick;
import com.valvano.smartframe.util.rxbus2.RxBus;
import com.valvano.smartframe.util.rxbus2.Subscribe;
import com.valvano.smartframe.util.rxbus2.ThreadMode;
import com.valvano.smartframe.view.preview.HackyViewPager;
import com.valvano.smartframe.view.preview.PhotoView;

import java.util.ArrayList;

/**
 * 预览
 *
 */
public class ImagePreviewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Codes read from TranslateEntity.getWhat(): SET_GRAVITY carries crop offsets and re-enables
     * the crop button, while RESET_CLICK only re-enables it.
     */
    public static final int SET_GRAVITY = 1010;
    public static final int RESET_CLICK = 1020;

    /**
     * Set by onPageSelected; until a page change is reported it stays 0, so cropping and offset
     * updates target the first file.
     */
    private int mCurrentIndex = 0;

    /**
     * Replaced in onCreate by the "selectFiles" extra; the same list is sent on to the next
     * screen.
     */
    private ArrayList<FileBean> selectFiles = new ArrayList<>();

    private HackyViewPager mPager;

    private ImageView mIvTailor;
    private RecyclerView mRvAlbum;
    private ChooseAlbumAdapter mAdapter;
    private Button mBtnSend;

    /**
     * Holds at most one FileBean, built from the "pic_path" extra, and backs the views only when
     * usePath is true.
     */
    private ArrayList<FileBean> mList = new ArrayList<>();
    /**
     * Set only when the intent carries a usable pic_path; it decides the data source, the button
     * label and which file cropping targets.
     */
    private boolean usePath = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // RxBus routes TranslateEntity events to eventBus; the isRegistered check keeps this
        // activity registered only once.
        if (!RxBus.getDefault().isRegistered(this)) {
            RxBus.getDefault().register(this);
        }
        // The intent must be read before the init calls, because initView and initRecyclerView
        // already branch on usePath and selectFiles.
        if(getIntent() != null) {
            selectFiles = (ArrayList<FileBean>) getIntent().getSerializableExtra("selectFiles");
            String picPath = getIntent().getStringExtra("pic_path");
            if (picPath != null && !"".equals(picPath) && !"null".equals(picPath)){
                usePath = true;
                mList.add(new FileBean(picPath));
                LogUtils.i("接收到拍照地址: " + picPath);
            }
        }
        // Order matters: initView finds the views and initRecyclerView creates mAdapter, and
        // initEvent then attaches listeners to both.
        initView();
        initRecyclerView();
        initEvent();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from delivering events to a destroyed activity.
        if (RxBus.getDefault().isRegistered(this)) {
            RxBus.getDefault().unregister(this);
        }
    }

    private void initView() {
        mPager = findViewById(R.id.viewPager);
        mIvTailor = findViewById(R.id.iv_tailor);
        mRvAlbum = findViewById(R.id.rv_album);
        mBtnSend = findViewById(R.id.btn_send);
        //viewpager的间距
        mPager.setPageMargin((int) (getResources().getDisplayMetrics().density * 15));
        // In path mode the label is fixed; otherwise the count fills btn_complete, so three
        // selected files insert "3".
        mBtnSend.setText(usePath ? "Complete" : getString(R.string.btn_complete, "" + selectFiles.size()));
    }

    private void initRecyclerView() {
        mAdapter = new ChooseAlbumAdapter(R.layout.sendphoto_view_item);
        mRvAlbum.setAdapter(mAdapter);
        // The strip and the pager read the same list, so thumbnail position n is pager page n.
        mAdapter.setNewData(usePath ? mList : selectFiles);
        mRvAlbum.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    }

    private void initEvent() {
        mIvTailor.setOnClickListener(this);
        //底部列表加载item点击
        mAdapter.setOnItemClickListener((adapter, view, position) -> {
            // Changing the page goes through onPageSelected, which updates mCurrentIndex and the
            // crop icon.
            mPager.setCurrentItem(position);
        });

        //viewpager的图片更改
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return usePath ? mList.size() : selectFiles.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page gets a new PhotoView; Glide loads the file's upload path, and
                // CENTER_INSIDE fits the whole image without cutting it.
                PhotoView photoView = new PhotoView(ImagePreviewActivity.this);
                photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                FileBean fileBean = usePath ? mList.get(position) : selectFiles.get(position);
                Glide.with(ImagePreviewActivity.this).load(fileBean.getUploadFile()).into(photoView);
                container.addView(photoView);
                return photoView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The page object is the view itself, which is why isViewFromObject compares by
                // identity.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        //页面切换onPageSelected
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentIndex = position;
                FileBean fileBean = usePath ? mList.get(position) : selectFiles.get(position);
                String path = fileBean.getUploadFile();
                // Video files get a greyed, disabled crop icon; any other media type enables it.
                int mediaType = FileMediaType.getMediaType(path);
                if (mediaType == ScanUtil.LIST_VIDEO) {
                    mIvTailor.setImageResource(R.drawable.icon_preview_tailor_unselect);
                    mIvTailor.setEnabled(false);
                } else {
                    mIvTailor.setImageResource(R.drawable.icon_preview_tailor);
                    mIvTailor.setEnabled(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    //全局的onClick事件控制
    @SingleClick
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_tailor://照片裁切点击事件
                // While canClick is false a crop screen is already open, so further taps do
                // nothing until eventBus resets the flag.
                if (!canClick) {
                    break;
                }
                canClick = false;
                Intent gravityIntent = new Intent(this, SetPicGravityActivity.class);
                // In path mode the only file is mList's first entry; otherwise it is the file on
                // the current page.
                gravityIntent.putExtra("img_url", (usePath ? mList.get(0) : selectFiles.get(mCurrentIndex)).getUploadFile());
                startActivity(gravityIntent);
                break;

            case R.id.tv_title:
                // Goes back to SendPhotoActivity in path mode or SelectPhotoActivity otherwise.
                // CLEAR_TOP reuses an existing instance in the task and drops the screens above
                // it, then this preview finishes.
                Class resultActivity = usePath ? SendPhotoActivity.class : SelectPhotoActivity.class;
                Intent intent = new Intent(ImagePreviewActivity.this, resultActivity);
                intent.putExtra("selectFiles", selectFiles);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;

            case R.id.btn_send:
                // Passes the current selection, with any crop offsets stored by eventBus, to
                // SendPhotoActivity and closes the preview.
                Intent sendIntent = new Intent(ImagePreviewActivity.this, SendPhotoActivity.class);
                sendIntent.putExtra("selectFiles", selectFiles);
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(sendIntent);
                finish();
                break;
        }
    }

    /**
     * Gate for the crop button: cleared when the crop screen opens, set again by either event
     * code.
     */
    private boolean canClick = true;

    /**
     * Runs on the main thread, so the flag and FileBean updates happen on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventBus(TranslateEntity translateEntity) {
        switch (translateEntity.getWhat()) {
            case SET_GRAVITY://照片裁剪位置设置结果
                canClick = true;
                // In path mode the offsets go to the last entry of selectFiles; otherwise to the
                // entry at mCurrentIndex.
                if (usePath) {
                    selectFiles.get(selectFiles.size() - 1).setTranslateScaleX(translateEntity.getTranslateScaleX());
                    selectFiles.get(selectFiles.size() - 1).setTranslateScaleY(translateEntity.getTranslateScaleY());
                    LogUtils.e("选择的文件是: " + selectFiles.get(selectFiles.size() - 1).getUploadFile());
                } else {
                    selectFiles.get(mCurrentIndex).setTranslateScaleX(translateEntity.getTranslateScaleX());
                    selectFiles.get(mCurrentIndex).setTranslateScaleY(translateEntity.getTranslateScaleY());
                }
                LogUtils.i(" ------mScaleXP = " + translateEntity.getTranslateScaleX() + " , mScaleYP = " + translateEntity.getTranslateScaleY());
                break;
            case RESET_CLICK:
                canClick = true;
                break;
        }
    }

}
