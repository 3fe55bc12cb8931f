/*
 * Loads every stored sent-history record from the database and turns each into a HistoryBean, with
 * its image and frame lists parsed from JSON. The beans are shown in a vertical list that has an
 * empty-state layout. initView must run before initData and initEvent, because both use the
 * adapter it creates. Tapping a child view in a row whose frame list holds more than one entry
 * opens a white bubble dialog above that view, listing the frames.
 */
package com.valvano.smartframe.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.blankj.utilcode.util.GsonUtils;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.adapter.SentHistoryAdapter;
import com.valvano.smartframe.bean.HistoryBean;
import com.valvano.smartframe.db.DBUtils;
import com.valvano.smartframe.db.SentHistoryBean;
import com.valvano.smartframe.view.CustomBubbleDialog;
import com.valvano.smartframe.view.dialog.Utils;
import com.xujiaji.happybubble.BubbleDialog;
import com.xujiaji.happybubble.BubbleLayout;
import com.xujiaji.happybubble.Util;

import java.util.ArrayList;
import java.util.List;

public class SentHistoryActivity extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView mRvAlbumHistory;
    private SentHistoryAdapter mAdapter;
    /**
     * Filled only by initData's callback and then handed to the adapter; records are appended to
     * it, never replaced.
     */
    private List<HistoryBean> mHistoryBeans = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sent_history);
        initView();
        initData();
        initEvent();
    }


    private void initView() {
        mRvAlbumHistory = findViewById(R.id.rv_album_history);
        mAdapter = new SentHistoryAdapter(R.layout.item_sent_history);
        mRvAlbumHistory.setAdapter(mAdapter);
        mRvAlbumHistory.setLayoutManager(new LinearLayoutManager(this));
        // The adapter shows this layout whenever its data is empty, which covers both no records
        // and records that were all skipped in initData.
        mAdapter.setEmptyView(R.layout.view_empty_layout, mRvAlbumHistory);
    }


    private void initData() {
        // Results arrive through the callback as an untyped object and are cast to a list of
        // SentHistoryBean below.
        DBUtils.get(this).getAllSentHistoryBean((data) -> {
            try {
                List<SentHistoryBean> allSentHistoryBean = (List<SentHistoryBean>) data;
                // Null or empty results return before setNewData, so the empty view set in
                // initView stays in place.
                if (allSentHistoryBean == null || allSentHistoryBean.size() == 0) return;
                for (SentHistoryBean sentHistoryBean : allSentHistoryBean) {
                    // Gson parses into a raw List, so elements are only assumed to be strings.
                    List<String> imgList = GsonUtils.fromJson(sentHistoryBean.getImgPath(), List.class);
                    List<String> frameList = GsonUtils.fromJson(sentHistoryBean.getFrameList(), List.class);
                    // skip entries without a usable first image
                    if (imgList == null || imgList.isEmpty() || imgList.get(0) == null || "null".equals(imgList.get(0))) {
                        continue;
                    }
                    // Entries reaching this point have a non-null first image, but frameList may
                    // still be null if the stored frame JSON is missing.
                    mHistoryBeans.add(new HistoryBean(frameList, imgList, sentHistoryBean.getDesc(), sentHistoryBean.getTime()));
                }
                mAdapter.setNewData(mHistoryBeans);
            } catch (Exception e) {
                // Any failure, such as a cast or JSON parse error, is only logged. Beans added
                // before it stay in mHistoryBeans, but they never reach the adapter because
                // setNewData is skipped.
                e.printStackTrace();
            }
        });

    }

    private void initEvent() {
        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            // The row's bean is read from the adapter's own data, indexed by the clicked position.
            HistoryBean historyBean = (HistoryBean) adapter.getData().get(position);
            List<String> frameList = historyBean.getFrameList();
            // The frame picker bubble opens only when more than one frame was used; clicks on
            // single-frame entries, or entries without a frame list, do nothing.
            if (frameList != null && frameList.size() > 1) {
                BubbleLayout bubbleLayout = new BubbleLayout(SentHistoryActivity.this);
                bubbleLayout.setBubbleColor(Color.WHITE);
                bubbleLayout.setShadowColor(getResources().getColor(R.color.bg_grey));
                // Zero look length and width give the bubble no pointer arrow, and initPadding
                // then recomputes the padding for that shape.
                bubbleLayout.setLookLength(0);
                bubbleLayout.setLookWidth(0);
                bubbleLayout.initPadding();
                // Shadow offsets and radii are given in dp and converted to pixels for this
                // screen.
                bubbleLayout.setShadowX(Util.dpToPx(this, 2));
                bubbleLayout.setShadowY(Util.dpToPx(this, 2));
                bubbleLayout.setShadowRadius(Util.dpToPx(this, 4));
                bubbleLayout.setBubbleRadius(Util.dpToPx(this, 10));

                // The dialog is anchored above the tapped child view, offset 18 dp from it.
                BubbleDialog dialog = new CustomBubbleDialog(this)
                        .setPosition(BubbleDialog.Position.TOP)
                        .setOffsetY(Utils.dp2px(this, 18))
                        .setClickedView(view)
                        .setBubbleLayout(bubbleLayout);

                ((CustomBubbleDialog) dialog).setData(frameList);
                // setData is reached through a cast because the builder chain returns the
                // BubbleDialog type; the frame list is set before show.
                dialog.show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // btn_back closes the screen without any other action.
            case R.id.btn_back:
                finish();
                break;
        }
    }

}
