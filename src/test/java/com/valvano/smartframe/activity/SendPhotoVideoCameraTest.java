/*
 * Checks how SendPhotoActivity's strip takes one video or photos from the camera, and how it
 * refuses further media once full. The helpers drive the UI as a user would. tapAddTile scrolls to
 * the strip's last item, the add tile, taps it, then picks an entry in the dialog it opens.
 * openVideoFolders goes from there through the album and permissions into PhotoFloderActivity's
 * video tab. shoot follows TakeCameraActivity to the camera intent, writes JPEG to the URI it asks
 * for, and passes the result back. addVideo puts video files with a duration into MediaStore.
 */
package com.valvano.smartframe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class SendPhotoVideoCameraTest {
    /**
     * The bytes the fake camera writes; shoot checks that the saved photo has exactly this length.
     */
    private static final byte[] JPEG = TestHost.jpeg(64, 48, 0, false);

    @Before
    public void setUp() {
        // Storage and camera permissions are granted up front, so the permission steps inside the
        // helpers can succeed.
        TestHost.deviceId("test-device-video");
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @Test
    public void picksOneMp4AndRefusesOtherFormats() throws IOException {
        // A 75 000 ms MP4 and a 5 000 ms AVI in one folder, Movies/Trip/, which yields the single
        // video folder openVideoFolders waits for.
        String mp4 = addVideo("trip.mp4", 75000);
        addVideo("trip.avi", 5000);
        ActivityController<SendPhotoActivity> send = Robolectric.buildActivity(SendPhotoActivity.class).setup();
        PhotoFloderActivity folders = openVideoFolders(send.get());
        click(folders, R.id.lv_photo_folder, 0);
        SelectVideoActivity videos = TestHost.next(folders, SelectVideoActivity.class).get();
        RecyclerView rv = videos.findViewById(R.id.rv_video);
        // Durations are shown as minutes:seconds, so 75 000 ms is 75 s, or 01:15.
        assertEquals("01:15", text(rv, 0, R.id.tv_duration));
        assertEquals("00:05", text(rv, 1, R.id.tv_duration));

        // The AVI row is refused with a toast, and no activity is started.
        click(videos, R.id.rv_video, 1);
        assertEquals("This video is not supported", TestHost.text(ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)));
        assertNull(shadowOf(videos).getNextStartedActivity());

        // The MP4 opens PictureEditAudioActivity; confirming there hands the video back and
        // finishes the video list.
        click(videos, R.id.rv_video, 0);
        PictureEditAudioActivity edit = TestHost.next(videos, PictureEditAudioActivity.class).get();
        edit.findViewById(R.id.btn_confirm).performClick();
        TestHost.until("video handed back", videos::isFinishing);
        // Passes results back through the finished screens to the send screen.
        SendPhotoActivityTest.backTo(send, videos);
        RecyclerView strip = send.get().findViewById(R.id.rv_album);
        // Two items: the video and the add tile, which always sits last in the strip.
        assertEquals(2, strip.getAdapter().getItemCount());
        // With a video in the strip, the remark area is hidden and the tips text is shown.
        assertEquals(View.GONE, send.get().findViewById(R.id.rl_remark).getVisibility());
        assertEquals(View.VISIBLE, send.get().findViewById(R.id.tv_tips).getVisibility());
        // The chosen video is copied into the VIDEO_CROP_TEMP_FILE directory under its own name,
        // with the same length.
        File copy = new File(PictureEditAudioActivity.VIDEO_CROP_TEMP_FILE, new File(mp4).getName());
        assertEquals(new File(mp4).length(), copy.length());

        // Choosing a second video is refused: nothing is started, and the limit tip is shown.
        folders = openVideoFolders(send.get());
        click(folders, R.id.lv_photo_folder, 0);
        assertNull(shadowOf(folders).getNextStartedActivity());
        assertTrue(SendPhotoActivityTest.showsLimitTip(folders));
    }

    @Test
    public void shootsPhotosIntoTheStripUpToNine() throws Exception {
        // A video exists only so that the video folder can be opened later, when the strip is
        // already full.
        addVideo("trip.mp4", 75000);
        File[] picked = new File[8];
        for (int i = 0; i < picked.length; i++) {
            picked[i] = SendPhotoCloudTest.photo(64, 48, false);
        }
        // Eight photos arrive through the starting intent.
        ActivityController<SendPhotoActivity> send = Robolectric.buildActivity(SendPhotoActivity.class, SendPhotoCloudTest.picked(picked)).setup();
        File photo = new File(shoot(send.get()));
        // Eight picked photos, plus one shot, plus the add tile make ten items; nine is the limit.
        assertEquals(10, ((RecyclerView) send.get().findViewById(R.id.rv_album)).getAdapter().getItemCount());
        assertEquals(JPEG.length, photo.length());
        assertEquals(View.VISIBLE, send.get().findViewById(R.id.rl_remark).getVisibility());

        // With nine photos, choosing shoot starts nothing and shows the limit tip.
        tapAddTile(send.get(), R.id.ll_shoot);
        assertNull(shadowOf(send.get()).getNextStartedActivity());
        assertTrue(SendPhotoActivityTest.showsLimitTip(send.get()));

        // A full strip of photos also refuses a video chosen from the list.
        PhotoFloderActivity folders = openVideoFolders(send.get());
        click(folders, R.id.lv_photo_folder, 0);
        SelectVideoActivity videos = TestHost.next(folders, SelectVideoActivity.class).get();
        click(videos, R.id.rv_video, 0);
        assertNull(shadowOf(videos).getNextStartedActivity());
        assertTrue(SendPhotoActivityTest.showsLimitTip(videos));
    }

    /** Add tile -> shoot -> permissions -> TakeCameraActivity, the host's camera saving a JPEG; returns the photo's path. */
    private static String shoot(SendPhotoActivity send) throws IOException {
        tapAddTile(send, R.id.ll_shoot);
        // Answers the permission request first; only then does the activity start
        // TakeCameraActivity.
        TestHost.answerPermissions(send);
        Intent take = shadowOf(send).getNextStartedActivity();
        assertEquals(TakeCameraActivity.class.getName(), take.getComponent().getClassName());
        TakeCameraActivity camera = Robolectric.buildActivity(TakeCameraActivity.class, take).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes the JPEG to the output URI the capture intent names, as a camera app would.
        try (OutputStream out = TestHost.app().getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(JPEG);
        }
        // A RESULT_OK capture makes TakeCameraActivity finish; its result intent carries the saved
        // photo's path in the "path" extra.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        // Forwards the camera screen's result code and intent to the send screen as its activity
        // result.
        shadowOf(send).receiveResult(take, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        TestHost.idle();
        return shadowOf(camera).getResultIntent().getStringExtra("path");
    }

    private static void tapAddTile(SendPhotoActivity send, int choice) {
        RecyclerView strip = send.findViewById(R.id.rv_album);
        // Scrolls to the last position so the add tile gets a view holder; until then,
        // findViewHolderForAdapterPosition returns null.
        strip.scrollToPosition(strip.getAdapter().getItemCount() - 1);
        TestHost.until("add tile", () -> strip.findViewHolderForAdapterPosition(strip.getAdapter().getItemCount() - 1) != null);
        View footer = strip.findViewHolderForAdapterPosition(strip.getAdapter().getItemCount() - 1).itemView;
        ((ViewGroup) footer).getChildAt(0).performClick();
        TestHost.idle();
        // The tile's dialog offers its entries by view id, such as ll_shoot or select_album.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        TestHost.idle();
    }

    /** Add tile -> album -> (the host grants the permissions) -> the video tab of PhotoFloderActivity. */
    private static PhotoFloderActivity openVideoFolders(SendPhotoActivity send) {
        tapAddTile(send, R.id.select_album);
        TestHost.answerPermissions(send);
        PhotoFloderActivity folders = TestHost.next(send, PhotoFloderActivity.class).get();
        // Switches the folder list to the video tab, then waits until exactly one folder is
        // listed.
        folders.findViewById(R.id.rb_video).performClick();
        RecyclerView rv = folders.findViewById(R.id.lv_photo_folder);
        TestHost.until("video folders", () -> rv.getAdapter().getItemCount() == 1);
        return folders;
    }

    private static void click(Activity activity, int recyclerId, int position) {
        RecyclerView rv = activity.findViewById(recyclerId);
        // Waits until the row is bound, because rows are laid out asynchronously.
        TestHost.until("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestHost.idle();
    }

    /**
     * Assumes the row has already been laid out; otherwise the view holder is null.
     */
    private static String text(RecyclerView rv, int position, int id) {
        return TestHost.text(rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id));
    }

    /** The host's part: a video file with its MediaStore row and duration; returns its path. */
    private static String addVideo(String name, long durationMs) throws IOException {
        // The MIME type follows the extension: .mp4 gives video/mp4, anything else gives
        // video/x-msvideo. The content is 150 KB of zero bytes.
        Uri uri = TestHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Trip/", name,
                name.endsWith(".mp4") ? "video/mp4" : "video/x-msvideo", new byte[150 * 1024]);
        ContentValues values = new ContentValues();
        // The duration is written to the same MediaStore row in a separate update.
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        TestHost.app().getContentResolver().update(uri, values, null, null);
        return TestHost.path(uri);
    }
}
