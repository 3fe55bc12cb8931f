package com.valvano.smartframe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvano.ezfun2.R;
import com.valvano.smartframe.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SendPhotoVideoCameraTest {
    private static final byte[] JPEG = jpeg();

    @Before
    public void setUp() {
        TestHost.deviceId("test-device-video");
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @Test
    public void picksOneMp4AndRefusesOtherFormats() throws IOException {
        String mp4 = addVideo("trip.mp4", 75000);
        addVideo("trip.avi", 5000);
        ActivityController<SendPhotoActivity> send = Robolectric.buildActivity(SendPhotoActivity.class).setup();
        PhotoFloderActivity folders = openVideoFolders(send.get());
        click(folders, R.id.lv_photo_folder, 0);
        SelectVideoActivity videos = start(folders, SelectVideoActivity.class);
        RecyclerView rv = videos.findViewById(R.id.rv_video);
        assertEquals("01:15", text(rv, 0, R.id.tv_duration));
        assertEquals("00:05", text(rv, 1, R.id.tv_duration));

        click(videos, R.id.rv_video, 1);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("This video is not supported", toast.getText().toString());
        assertNull(shadowOf(videos).getNextStartedActivity());

        click(videos, R.id.rv_video, 0);
        PictureEditAudioActivity edit = start(videos, PictureEditAudioActivity.class);
        edit.findViewById(R.id.btn_confirm).performClick();
        TestHost.until("video handed back", videos::isFinishing);
        Intent back = shadowOf(videos).getNextStartedActivity();
        assertEquals(SendPhotoActivity.class.getName(), back.getComponent().getClassName());
        send.newIntent(back);
        TestHost.idle();
        RecyclerView strip = send.get().findViewById(R.id.rv_album);
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals(View.GONE, send.get().findViewById(R.id.rl_remark).getVisibility());
        assertEquals(View.VISIBLE, send.get().findViewById(R.id.tv_tips).getVisibility());
        File copy = new File(PictureEditAudioActivity.VIDEO_CROP_TEMP_FILE, new File(mp4).getName());
        assertEquals(new File(mp4).length(), copy.length());

        folders = openVideoFolders(send.get());
        click(folders, R.id.lv_photo_folder, 0);
        assertNull(shadowOf(folders).getNextStartedActivity());
        assertLimitTip(folders);
    }

    @Test
    public void shootsPhotosIntoTheStripUpToNine() throws IOException {
        addVideo("trip.mp4", 75000);
        ActivityController<SendPhotoActivity> send = Robolectric.buildActivity(SendPhotoActivity.class).setup();
        RecyclerView strip = send.get().findViewById(R.id.rv_album);
        for (int i = 1; i <= 9; i++) {
            File photo = new File(shoot(send.get()));
            assertEquals(i + 1, strip.getAdapter().getItemCount());
            assertEquals(JPEG.length, photo.length());
        }
        assertEquals(View.VISIBLE, send.get().findViewById(R.id.rl_remark).getVisibility());

        tapAddTile(send.get(), R.id.ll_shoot);
        assertNull(shadowOf(send.get()).getNextStartedActivity());
        assertLimitTip(send.get());

        PhotoFloderActivity folders = openVideoFolders(send.get());
        click(folders, R.id.lv_photo_folder, 0);
        SelectVideoActivity videos = start(folders, SelectVideoActivity.class);
        click(videos, R.id.rv_video, 0);
        assertNull(shadowOf(videos).getNextStartedActivity());
        assertLimitTip(videos);
    }

    /** Add tile -> shoot -> permissions -> TakeCameraActivity, the host's camera saving a JPEG; returns the photo's path. */
    private static String shoot(SendPhotoActivity send) throws IOException {
        tapAddTile(send, R.id.ll_shoot);
        TestHost.answerPermissions(send);
        Intent take = shadowOf(send).getNextStartedActivity();
        assertEquals(TakeCameraActivity.class.getName(), take.getComponent().getClassName());
        TakeCameraActivity camera = Robolectric.buildActivity(TakeCameraActivity.class, take).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        try (OutputStream out = TestHost.app().getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(JPEG);
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        shadowOf(send).receiveResult(take, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        TestHost.idle();
        return shadowOf(camera).getResultIntent().getStringExtra("path");
    }

    private static void tapAddTile(SendPhotoActivity send, int choice) {
        RecyclerView strip = send.findViewById(R.id.rv_album);
        strip.scrollToPosition(strip.getAdapter().getItemCount() - 1);
        TestHost.until("add tile", () -> strip.findViewHolderForAdapterPosition(strip.getAdapter().getItemCount() - 1) != null);
        View footer = strip.findViewHolderForAdapterPosition(strip.getAdapter().getItemCount() - 1).itemView;
        ((ViewGroup) footer).getChildAt(0).performClick();
        TestHost.idle();
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        TestHost.idle();
    }

    private static void assertLimitTip(Activity activity) {
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(activity.getString(R.string.text_limit_tip),
                ((TextView) ((ViewGroup) tip.findViewById(R.id.tv_confirm).getParent()).getChildAt(1)).getText().toString());
    }

    /** Add tile -> album -> (the host grants the permissions) -> the video tab of PhotoFloderActivity. */
    private static PhotoFloderActivity openVideoFolders(SendPhotoActivity send) {
        tapAddTile(send, R.id.select_album);
        TestHost.answerPermissions(send);
        PhotoFloderActivity folders = start(send, PhotoFloderActivity.class);
        folders.findViewById(R.id.rb_video).performClick();
        RecyclerView rv = folders.findViewById(R.id.lv_photo_folder);
        TestHost.until("video folders", () -> rv.getAdapter().getItemCount() == 1);
        return folders;
    }

    private static <T extends Activity> T start(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestHost.idle();
        return activity;
    }

    private static void click(Activity activity, int recyclerId, int position) {
        RecyclerView rv = activity.findViewById(recyclerId);
        TestHost.until("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestHost.idle();
    }

    private static String text(RecyclerView rv, int position, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The host's part: a video file with its MediaStore row and duration; returns its path. */
    private static String addVideo(String name, long durationMs) throws IOException {
        Uri uri = TestHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Trip/", name,
                name.endsWith(".mp4") ? "video/mp4" : "video/x-msvideo", new byte[150 * 1024]);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        TestHost.app().getContentResolver().update(uri, values, null, null);
        try (Cursor c = TestHost.app().getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
