/*
 * Checks SentHistoryActivity, opened from SendPhotoActivity's tv_sent_history. Sends are made
 * through the SendPhotoCloudTest helpers or by inserting SentHistoryBean rows through
 * PhotoFrameDao. The list shows rows newest first, each with its remark, its time, a thumbnail per
 * image, and a bubble dialog that lists its frames. Stored rows with an empty image list are left
 * out, while a row without frames is shown but opens no bubble. Inserting a bean with an existing
 * id replaces that row.
 */
package com.valvano.smartframe.activity;

import static com.valvano.smartframe.TestHost.text;
import static com.valvano.smartframe.TestHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.TestHost;
import com.valvano.smartframe.db.BaseAppDB;
import com.valvano.smartframe.db.DBUtils;
import com.valvano.smartframe.db.PhotoFrameDao;
import com.valvano.smartframe.db.SentHistoryBean;
import com.valvano.smartframe.view.CustomBubbleDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SentHistoryActivityTest {

    @Before
    public void setUp() throws Exception {
        SendPhotoCloudTest.phone("test-device-send-history");
        // a phone that has sent nothing yet (the database object outlives one test in this JVM)
        for (SentHistoryBean row : BaseAppDB.getInstance(TestHost.app()).getPhotoFrameDao().getAllSentHistory()) {
            // Each row read from the DAO is deleted by its id through DBUtils, so every test
            // starts with an empty history.
            DBUtils.get(TestHost.app()).deleteSentHistoryBeanById(row.getId());
        }
    }

    @Test
    public void listsSendsNewestFirstWithTheFramesInABubble() throws Exception {
        File first = SendPhotoCloudTest.photo(320, 240, false);
        File second = SendPhotoCloudTest.photo(320, 240, false);
        ActivityController<SendPhotoActivity> controller = SendPhotoCloudTest.open(first);
        SendPhotoActivity send = controller.get();
        SendPhotoCloudTest.choose(send, "FR100001");
        // The first send carries remark "first", goes to one frame and holds one photo.
        SendPhotoCloudTest.send(send, "first");
        // A new intent on the same activity picks both photos for the second send to two frames.
        controller.newIntent(SendPhotoCloudTest.picked(second, first));
        SendPhotoCloudTest.choose(send, "FR100001", "FR100002");
        SendPhotoCloudTest.send(send, "second");
        // Collects the frame names the send screen lists; the bubble for the newest row must show
        // the same names.
        List<String> names = new ArrayList<>();
        ListView frames = send.findViewById(R.id.lv_frame);
        for (int i = 0; i < frames.getChildCount(); i++) {
            names.add(text(frames.getChildAt(i).findViewById(R.id.tv_frameName)));
        }
        // History rows are saved asynchronously, so both are polled for before the list screen
        // opens.
        TestHost.until("history rows", () -> SendPhotoCloudTest.history(first) != null && SendPhotoCloudTest.history(second) != null);

        RecyclerView list = open(send).findViewById(R.id.rv_album_history);
        TestHost.until("rows shown", () -> list.getChildCount() == 2);
        View newest = row(list, 0);
        View oldest = row(list, 1);
        // Newest first: the second send is at position 0.
        assertEquals("second", text(newest.findViewById(R.id.tv_remark)));
        assertEquals("first", text(oldest.findViewById(R.id.tv_remark)));
        // The time is formatted as yyyy-MM-dd HH:mm in the default locale, from the stored time of
        // the row.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                .format(new Date(SendPhotoCloudTest.history(second).getTime())), text(newest.findViewById(R.id.tv_time)));
        LinearLayout images = newest.findViewById(R.id.ll_images);
        // One thumbnail per stored image path: two for the newest row, one for the oldest.
        assertEquals(2, images.getChildCount());
        // Thumbnails load asynchronously, so the test waits until the last one has a drawable.
        TestHost.until("images", () -> ((ImageView) images.getChildAt(1)).getDrawable() != null);
        assertEquals(1, ((ViewGroup) oldest.findViewById(R.id.ll_images)).getChildCount());

        newest.findViewById(R.id.tv_frames).performClick();
        TestHost.idle();
        Dialog bubble = ShadowDialog.getLatestDialog();
        assertTrue(bubble instanceof CustomBubbleDialog && bubble.isShowing());
        List<String> shown = texts(bubble.getWindow().getDecorView());
        // The same number of names and all of them, in any order.
        assertEquals(names.size(), shown.size());
        assertTrue(shown.containsAll(names));
        bubble.dismiss();
        // Tapping frames on the oldest row, sent to a single frame, opens no new dialog and leaves
        // the dismissed bubble hidden.
        oldest.findViewById(R.id.tv_frames).performClick();
        TestHost.idle();
        assertEquals(bubble, ShadowDialog.getLatestDialog());
        assertFalse(bubble.isShowing());
    }

    @Test
    public void noHistoryShowsTheEmptyView() {
        SendPhotoActivity send = Robolectric.buildActivity(SendPhotoActivity.class).setup().get();
        RecyclerView list = open(send).findViewById(R.id.rv_album_history);
        TestHost.idle();
        // With no stored rows, the list holds a single child showing text_sent_empty.
        assertEquals(1, list.getChildCount());
        assertEquals(Arrays.asList(send.getString(R.string.text_sent_empty)), texts(list));
    }

    @Test
    public void storedEntriesWithoutImagesOrFramesDoNotHideTheOthers() throws Exception {
        SentHistoryBean noImages = saved("no images", System.currentTimeMillis());
        // An image list stored as an empty JSON array.
        noImages.setImgPath("[]");
        // One minute older than noImages, with its frame list set to null.
        SentHistoryBean noFrames = saved("no frames", noImages.getTime() - 60000);
        noFrames.setFrameList(null);
        BaseAppDB.getInstance(TestHost.app()).getPhotoFrameDao().insertSentHistory(noImages);
        BaseAppDB.getInstance(TestHost.app()).getPhotoFrameDao().insertSentHistory(noFrames);

        SendPhotoActivity send = Robolectric.buildActivity(SendPhotoActivity.class).setup().get();
        SentHistoryActivity history = open(send);
        RecyclerView list = history.findViewById(R.id.rv_album_history);
        TestHost.until("row shown", () -> list.findViewById(R.id.tv_remark) != null);
        // Only the row without frames is shown; the row without images is left out.
        assertEquals(1, list.getChildCount());
        assertEquals("no frames", text(row(list, 0).findViewById(R.id.tv_remark)));
        Dialog before = ShadowDialog.getLatestDialog();
        row(list, 0).findViewById(R.id.tv_frames).performClick();
        TestHost.idle();
        // Tapping frames on a row with a null frame list opens no dialog and does not close the
        // screen.
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertFalse(history.isFinishing());
    }

    @Test
    public void listsByTimeAndASavedRowSavedAgainReplacesIt() throws Exception {
        // the send saved first carries the later time, so its id is the older one
        PhotoFrameDao dao = BaseAppDB.getInstance(TestHost.app()).getPhotoFrameDao();
        SentHistoryBean later = saved("later", System.currentTimeMillis());
        // insertSentHistory returns the new row's id, which is stored on the bean so a later
        // insert targets the same row.
        later.setId((int) dao.insertSentHistory(later));
        dao.insertSentHistory(saved("earlier", later.getTime() - 60000));
        later.setDesc("later, edited");
        // Inserting again with that id replaces the row instead of adding a third.
        dao.insertSentHistory(later);

        SendPhotoActivity send = Robolectric.buildActivity(SendPhotoActivity.class).setup().get();
        RecyclerView list = open(send).findViewById(R.id.rv_album_history);
        TestHost.until("rows shown", () -> list.getChildCount() == 2);
        // Sorted by time, so the later send comes first even though its id is the smaller one.
        assertEquals("later, edited", text(row(list, 0).findViewById(R.id.tv_remark)));
        assertEquals("earlier", text(row(list, 1).findViewById(R.id.tv_remark)));
    }

    /**
     * Builds an unsaved bean for frame FR100001 with one freshly made photo; both lists are JSON
     * arrays.
     */
    private static SentHistoryBean saved(String remark, long time) throws Exception {
        SentHistoryBean bean = new SentHistoryBean();
        bean.setDesc(remark);
        bean.setTime(time);
        bean.setFrameList(new Gson().toJson(Arrays.asList("FR100001")));
        bean.setImgPath(new Gson().toJson(Arrays.asList(SendPhotoCloudTest.photo(320, 240, false).getPath())));
        return bean;
    }

    /** Taps tv_sent_history and starts the screen it asks for. */
    private static SentHistoryActivity open(SendPhotoActivity send) {
        send.findViewById(R.id.tv_sent_history).performClick();
        return TestHost.next(send, SentHistoryActivity.class).get();
    }

    /**
     * Assumes the row at that position is already laid out.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
