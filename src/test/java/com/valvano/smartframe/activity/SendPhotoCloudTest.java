/*
 * Robolectric tests that drive SendPhotoActivity through a cloud send of a small and a large JPEG
 * to the frames FR100001 and FR100002. Before each test, setUp binds both frames to the phone,
 * writes both photos to DCIM and opens the activity with them picked, waiting until both frame
 * rows appear. The tests tick frames with choose and send with a remark through send, then check
 * the copies under STORE, the progress dialog and the saved history row. The failure tests use
 * failSend, which renames the small photo away right after the tap and puts it back once the
 * upload-failed dialog shows.
 */
package com.valvano.smartframe.activity;

import static com.valvano.smartframe.TestHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.blankj.utilcode.util.NetworkUtils;
import com.google.gson.Gson;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.TestHost;
import com.valvano.smartframe.bean.FileBean;
import com.valvano.smartframe.db.BaseAppDB;
import com.valvano.smartframe.db.SentHistoryBean;
import com.valvano.smartframe.service.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SendPhotoCloudTest {
    /**
     * Uploaded copies are read from here as STORE/<frame id>/<photo file name>, one folder per
     * frame.
     */
    static final File STORE = new File("stubs/cloud/store");
    private File small;
    private File big;
    private SendPhotoActivity activity;

    @Before
    public void setUp() throws Exception {
        // Binding both frames here is what lets open's wait for exactly two frame rows finish.
        phone("test-device-send");
        small = photo(320, 240, false);
        // A 2000x1500 noisy image, which photo asserts is at least 200 KiB; the first test expects
        // its stored copy to be 1024x768.
        big = photo(2000, 1500, true);
        activity = open(small, big).get();
    }

    @Test
    public void sendsTwoPhotosToTwoFramesThroughTheCloud() throws Exception {
        // Precondition: the host reports no Wi-Fi connection.
        assertFalse(NetworkUtils.isWifiConnected());
        // With no ids given, choose unticks every row, so the next tap on send must show the
        // select-frame-first tip.
        choose(activity);
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals(activity.getString(R.string.text_select_frame_first), text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_message)));
        choose(activity, "FR100001", "FR100002");
        // The active network is saved and then cleared so this send sees no network; it is
        // restored afterwards so the real send below can proceed.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals(activity.getString(R.string.text_no_network_tips), text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_message)));
        shadowOf(cm).setActiveNetworkInfo(network);

        RecyclerView strip = activity.findViewById(R.id.rv_album);
        List<Integer> stripOnStart = new ArrayList<>();
        // When the upload-start broadcast arrives, this forces a layout pass on the album strip
        // and records how many children it has at that moment; the check below expects one.
        TestHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-measuring at the strip's current size with EXACTLY and laying it out again
                // makes the RecyclerView build its child views right now, without waiting for a
                // frame.
                strip.measure(MeasureSpec.makeMeasureSpec(strip.getWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(strip.getHeight(), MeasureSpec.EXACTLY));
                strip.layout(strip.getLeft(), strip.getTop(), strip.getRight(), strip.getBottom());
                stripOnStart.add(strip.getChildCount());
            }
        }, new IntentFilter("action_start_upload"));
        // Lower bound for the history row's time; the upper bound is taken when the row is
        // checked.
        long before = System.currentTimeMillis();
        send(activity, "Holiday");
        assertEquals(1, (int) stripOnStart.get(0));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The counter reads 2/2 because two photos were sent; by the success toast the bar has
        // moved, the dialog is gone and the remark box is empty.
        assertEquals(activity.getString(R.string.send_photo_internet) + "2/2", text(progress.findViewById(R.id.showText)));
        assertTrue(((ProgressBar) progress.findViewById(R.id.pb_upload)).getProgress() > 0);
        assertFalse(progress.isShowing());
        assertEquals("", ((EditText) activity.findViewById(R.id.et_add_remark)).getText().toString());

        for (String frame : Arrays.asList("FR100001", "FR100002")) {
            // Byte-equal means the small photo is stored unchanged, while the big one is scaled:
            // 2000x1500 times 0.512 gives 1024x768, keeping 4:3.
            assertArrayEquals(Files.readAllBytes(small.toPath()), stored(frame, small));
            BufferedImage scaled = ImageIO.read(new File(STORE, frame + "/" + big.getName()));
            assertEquals(1024, scaled.getWidth());
            assertEquals(768, scaled.getHeight());
        }
        // The history row is polled for rather than read once.
        TestHost.until("history row", () -> history(small) != null);
        SentHistoryBean row = history(small);
        assertEquals("Holiday", row.getDesc());
        assertTrue(row.getTime() >= before && row.getTime() <= System.currentTimeMillis());
        // Frames are compared as sets, so their order in the row does not matter; image paths are
        // compared as a list and must keep the picked order.
        assertEquals(new HashSet<>(Arrays.asList("FR100001", "FR100002")),
                new HashSet<>(new Gson().fromJson(row.getFrameList(), List.class)));
        assertEquals(Arrays.asList(small.getPath(), big.getPath()), new Gson().fromJson(row.getImgPath(), List.class));
    }

    @Test
    public void failedUploadAsksAgainAndOkResumes() throws Exception {
        // failSend leaves the upload-failed dialog showing; its right button is the one that
        // retries.
        Dialog error = failSend();
        error.findViewById(R.id.dialog_base_right).performClick();
        // peekNextStartedService reads the retry's service intent without removing it; it must
        // carry cmd 7.
        assertEquals(7, shadowOf(TestHost.app()).peekNextStartedService().getIntExtra("cmd", -1));
        TestHost.idle();
        assertEquals(activity.getString(R.string.text_search_frame), text(ShadowDialog.getLatestDialog().findViewById(R.id.showText)));
        // Ten seconds of main-looper time are run so that delayed work can fire before waiting for
        // the success toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestHost.until("sent", () -> activity.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(small.toPath()), stored("FR100001", small));
        assertTrue(new File(STORE, "FR100001/" + big.getName()).exists());
        TestHost.until("history row", () -> history(small) != null);
    }

    @Test
    public void cancelInTheErrorOrTheProgressDialogLeaves() throws Exception {
        // The left button of the error dialog must end the screen.
        failSend().findViewById(R.id.dialog_base_left).performClick();
        assertTrue(activity.isFinishing());

        // A fresh activity is opened because the previous one is finishing.
        activity = open(small, big).get();
        failSend().findViewById(R.id.dialog_base_right).performClick();
        TestHost.idle();
        // After the retry, the latest dialog is shown while MainService counts two files to
        // upload.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, MainService.getOriglUploadFileSize());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_left).performClick();
        // Cancel in that dialog must start the service with cmd 5 and finish the screen; after
        // idling, the count is back to zero.
        assertEquals(5, shadowOf(TestHost.app()).peekNextStartedService().getIntExtra("cmd", -1));
        assertTrue(activity.isFinishing());
        TestHost.idle();
        assertEquals(0, MainService.getOriglUploadFileSize());
    }

    @Test
    public void sendToAFrameUnboundMeanwhileShowsTheTipAndTheButtonStillSends() {
        choose(activity, "FR100001");
        // The frame is unbound in the cloud after it was ticked, so the tap must bring up the
        // select-frame-first tip; after rebinding, the same button must still complete a send.
        TestHost.cloud("unBind", "frameID=FR100001&UserId=test-device-send");
        activity.findViewById(R.id.btn_send).performClick();
        TestHost.until("tip", () -> ShadowDialog.getLatestDialog() != null && activity.getString(R.string.text_select_frame_first).equals(
                text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_message))));
        TestHost.bindInCloud("test-device-send", "FR100001", "123456");
        send(activity, "again");
        TestHost.until("history row", () -> history(small) != null);
    }

    @Test
    public void aSecondSendScreenOpenedDuringTheUploadSeesItEnd() {
        // The receiver builds a second SendPhotoActivity during the upload; the isEmpty guard
        // keeps it to one even if the broadcast repeats.
        List<SendPhotoActivity> second = new ArrayList<>();
        TestHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (second.isEmpty()) {
                    second.add(Robolectric.buildActivity(SendPhotoActivity.class).create().get());
                }
            }
        }, new IntentFilter("action_start_upload"));
        choose(activity, "FR100001");
        send(activity, "while another screen opens");
        assertEquals(1, second.size());
        TestHost.until("history row", () -> history(small) != null);
    }

    /** Sends to FR100001 while the first picked photo is gone; it is back when the error dialog shows. */
    private Dialog failSend() {
        choose(activity, "FR100001");
        // The rename happens after the tap, so send is accepted while the file is present and the
        // upload then finds it missing.
        File away = new File(small.getPath() + ".away");
        activity.findViewById(R.id.btn_send).performClick();
        assertTrue(small.renameTo(away));
        String failed = activity.getString(R.string.text_upload_fail);
        TestHost.until("error dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && failed.equals(text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_message))));
        // Putting the file back lets a retry upload it and lets history(small) match it later.
        assertTrue(away.renameTo(small));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Throws if the frame's copy is absent, which fails the calling test.
     */
    static byte[] stored(String frame, File photo) throws Exception {
        return Files.readAllBytes(new File(STORE, frame + "/" + photo.getName()).toPath());
    }

    /**
     * Returns the first row whose image-path JSON contains the photo's file name, or null while no
     * such row exists; the nanoTime in each name keeps matches from being ambiguous.
     */
    static SentHistoryBean history(File photo) {
        for (SentHistoryBean row : BaseAppDB.getInstance(TestHost.app()).getPhotoFrameDao().getAllSentHistory()) {
            if (row.getImgPath().contains(photo.getName())) {
                return row;
            }
        }
        return null;
    }

    /** This phone: its id, FR100001 and FR100002 bound to it in the cloud, storage access granted. */
    static void phone(String deviceId) {
        TestHost.deviceId(deviceId);
        TestHost.bindInCloud(deviceId, "FR100001", "123456");
        TestHost.bindInCloud(deviceId, "FR100002", "888888");
        // Storage permissions are granted up front, so the screens need not ask for them.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A JPEG in the phone's DCIM folder: noise makes it large, a plain one small. */
    static File photo(int w, int h, boolean noise) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        // nanoTime in the name keeps files from different runs and tests apart.
        File file = new File(dir, (noise ? "big" : "small") + System.nanoTime() + ".jpg");
        Files.write(file.toPath(), TestHost.jpeg(w, h, 16, noise));
        // The 204800-byte line checks that the noisy image really is large and the plain one
        // really is small.
        assertEquals(noise, file.length() >= 200 * 1024);
        return file;
    }

    /** SendPhotoActivity given the picked photos as SelectPhotoActivity hands them in, its frame list loaded. */
    static ActivityController<SendPhotoActivity> open(File... photos) {
        return open(picked(photos));
    }

    static ActivityController<SendPhotoActivity> open(Intent intent) {
        // setup() brings the activity up to resumed before the wait for its two frame rows.
        ActivityController<SendPhotoActivity> controller = Robolectric.buildActivity(SendPhotoActivity.class, intent).setup();
        ListView frames = controller.get().findViewById(R.id.lv_frame);
        TestHost.until("frame list", () -> frames.getChildCount() == 2);
        return controller;
    }

    static Intent picked(File... photos) {
        ArrayList<FileBean> files = new ArrayList<>();
        for (File photo : photos) {
            files.add(new FileBean(photo.getPath()));
        }
        // The picked files are passed as FileBean entries under SelectPhotoActivity.SELECT_FILES.
        return new Intent(TestHost.app(), SendPhotoActivity.class).putExtra(SelectPhotoActivity.SELECT_FILES, files);
    }

    /** Taps the frame rows so that exactly the given frames are ticked. */
    static void choose(SendPhotoActivity activity, String... frameIds) {
        ListView frames = activity.findViewById(R.id.lv_frame);
        for (int i = 0; i < frames.getChildCount(); i++) {
            CheckBox box = frames.getChildAt(i).findViewById(R.id.cb_frame);
            // Each row's checkbox tag holds its frame id; a row is tapped only when its tick
            // differs from the wanted state, so rows already right are left alone.
            if (box.isChecked() != Arrays.asList(frameIds).contains(box.getTag())) {
                frames.performItemClick(frames.getChildAt(i), i, 0);
            }
        }
        TestHost.idle();
    }

    static void send(SendPhotoActivity activity, String remark) {
        ((EditText) activity.findViewById(R.id.et_add_remark)).setText(remark);
        activity.findViewById(R.id.btn_send).performClick();
        String sent = activity.getString(R.string.upload_success);
        TestHost.until("sent", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
    }
}
