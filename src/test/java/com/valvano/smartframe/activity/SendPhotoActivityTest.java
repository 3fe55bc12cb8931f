/*
 * These tests drive SendPhotoActivity and the pickers it opens (folder list, photo grid, preview,
 * crop screen), as well as share intents sent to it. The photos are JPEGs placed in a MediaStore
 * through TestHost.addMedia, each tinted in one colour channel, so the colour of a view's centre
 * pixel shows which picture it holds. Native graphics make bitmaps readable pixel by pixel, and
 * the fixed 360x800 dp screen gives known sizes for the crop geometry. Before each test the
 * phone's device id is set, stored preferences are cleared and the camera permission is granted.
 * Returning to the running SendPhotoActivity goes through backTo, which delivers the CLEAR_TOP
 * intent to the same controller.
 */
package com.valvano.smartframe.activity;

import static com.valvano.smartframe.TestHost.jpeg;
import static com.valvano.smartframe.TestHost.next;
import static com.valvano.smartframe.TestHost.path;
import static com.valvano.smartframe.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.TestHost;
import com.valvano.smartframe.bean.FileBean;
import com.valvano.smartframe.upload.UploadBean;
import com.valvano.smartframe.view.photoview.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class SendPhotoActivityTest {
    private static final String DEVICE = "test-device-pick";
    /**
     * Each constant is the shift TestHost.jpeg applies to a channel byte: 0xC0 << 16 is 0xC00000,
     * a red; << 8 gives a green; << 0 gives a blue.
     */
    private static final int RED = 16, GREEN = 8, BLUE = 0;

    @Before
    public void setUp() throws Exception {
        SendPhotoCloudTest.phone(DEVICE);
        // Passing true commits the clear at once, so per-frame flags such as the FR100002 tick set
        // in pickPhotosFromAlbumFolders do not carry over to the next test.
        SPUtils.getInstance().clear(true);
        // The camera is granted up front, so answerPermissions reports it as granted when the
        // album is opened.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static Uri photo(String dir, String name, byte[] data) throws Exception {
        return TestHost.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dir, name, "image/jpeg", data);
    }

    /** The tint of the picture an image view shows: R, G, B, or ? while it shows none. */
    private static char shown(ImageView view) {
        Drawable d = view.getDrawable();
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        if (b == null) {
            return '?';
        }
        // The centre pixel decides. In a noisy picture the tinted channel is 0x80 or more and the
        // others are at most 0x7F, so the tinted channel wins. Red must beat both other channels;
        // otherwise green beats blue or the answer is B.
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(p) > Color.green(p) && Color.red(p) > Color.blue(p) ? 'R' : Color.green(p) > Color.blue(p) ? 'G' : 'B';
    }

    /** The pictures of a strip of picked items (rv_album), left to right, without the add tile. */
    private static String strip(Activity activity) {
        RecyclerView rv = activity.findViewById(R.id.rv_album);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // LinearLayout children are skipped, because the add tile is a LinearLayout and it is
            // left out of the result.
            if (!(rv.getChildAt(i) instanceof LinearLayout)) {
                sb.append(shown((ImageView) rv.getChildAt(i).findViewById(R.id.title)));
            }
        }
        return sb.toString();
    }

    private static void waitStrip(Activity activity, String expected) {
        TestHost.until("strip " + expected, () -> expected.equals(strip(activity)));
    }

    private static int stripCount(Activity activity) {
        // This counts adapter items, whether laid out or not, less one for the add tile.
        return ((RecyclerView) activity.findViewById(R.id.rv_album)).getAdapter().getItemCount() - 1;
    }

    static Dialog niceDialog(AppCompatActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only a fragment whose dialog is currently showing counts, so a dismissed dialog
            // gives null.
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog();
            }
        }
        return null;
    }

    /** Whether the activity shows the tip that at most nine items can be picked. */
    static boolean showsLimitTip(AppCompatActivity activity) {
        Dialog dialog = niceDialog(activity);
        // The tip is found by its text anywhere in the dialog's visible views.
        return dialog != null && TestHost.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.text_limit_tip));
    }

    /** Android hands a CLEAR_TOP intent for the singleTask SendPhotoActivity to the running one. */
    static void backTo(ActivityController<SendPhotoActivity> send, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The intent must target SendPhotoActivity; newIntent then gives it to the instance
        // already running instead of building a new one.
        assertEquals(SendPhotoActivity.class.getName(), intent.getComponent().getClassName());
        send.newIntent(TestHost.delivered(intent));
        TestHost.idle();
    }

    /** Add tile -> album -> storage and camera granted -> the folder list. */
    private static ActivityController<PhotoFloderActivity> openAlbum(SendPhotoActivity send) {
        RecyclerView rv = send.findViewById(R.id.rv_album);
        ((ViewGroup) rv.getChildAt(rv.getChildCount() - 1)).getChildAt(0).performClick();
        TestHost.idle();
        niceDialog(send).findViewById(R.id.select_album).performClick();
        TestHost.idle();
        // Picking the album option closes the chooser before the permission request is made.
        assertNull(niceDialog(send));
        // The album opens only after the pending permission request is answered, so this must come
        // before next().
        TestHost.answerPermissions(send);
        ActivityController<PhotoFloderActivity> folders = next(send, PhotoFloderActivity.class);
        RecyclerView list = folders.get().findViewById(R.id.lv_photo_folder);
        // The folder list fills asynchronously, so the test waits for at least one row.
        TestHost.until("folders", () -> list.getChildCount() > 0);
        return folders;
    }

    private static String folderRows(PhotoFloderActivity folders) {
        RecyclerView list = folders.findViewById(R.id.lv_photo_folder);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row reads as folder name, space, count, semicolon, for example "Camera 2;".
            sb.append(text(list.getChildAt(i).findViewById(R.id.tv_folderName))).append(' ').append(text(list.getChildAt(i).findViewById(R.id.tv_count))).append(';');
        }
        return sb.toString();
    }

    private static SelectPhotoActivity openFolder(PhotoFloderActivity folders, int row) {
        ((RecyclerView) folders.findViewById(R.id.lv_photo_folder)).getChildAt(row).performClick();
        SelectPhotoActivity select = next(folders, SelectPhotoActivity.class).get();
        GridView grid = select.findViewById(R.id.gv_content);
        // The test waits until every adapter item has a laid-out child, so getChildAt(position) is
        // the view of that item.
        TestHost.until("grid", () -> grid.getChildCount() == grid.getAdapter().getCount());
        return select;
    }

    private static void tapGrid(SelectPhotoActivity select, int position) {
        GridView grid = select.findViewById(R.id.gv_content);
        // The item's position is also passed as its id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        TestHost.idle();
    }

    private static boolean marked(SelectPhotoActivity select, int position) {
        return ((GridView) select.findViewById(R.id.gv_content)).getChildAt(position).findViewById(R.id.tv_file_selected).getVisibility() == View.VISIBLE;
    }

    /**
     * The next intent the app starts MainService with, read while it is still queued: the crop
     * position travels only in it, and delivering it would start an upload outliving the test.
     */
    private static Intent nextServiceCommand() throws InterruptedException {
        // The queue is only peeked and only the main looper is idled; TestHost.idle would hand the
        // intent to MainService and start the upload.
        for (long end = System.currentTimeMillis() + 20000; shadowOf(TestHost.app()).peekNextStartedService() == null; Thread.sleep(20)) {
            assertTrue("no service command", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(TestHost.app()).peekNextStartedService();
    }

    private static Intent shared(Intent share) {
        // The share is resolved as the system chooser would resolve it, then made explicit for the
        // app's own receiving activity.
        ActivityInfo target = TestHost.app().getPackageManager().resolveActivity(share, 0).activityInfo;
        return share.setClassName(target.packageName, target.name);
    }

    @Test
    public void pickPhotosFromAlbumFolders() throws Exception {
        // A stored true for FR100002 makes that frame start ticked; FR100001 has no stored value
        // and starts unticked.
        SPUtils.getInstance().put("FR100002", true);
        photo("DCIM/Camera/", "a.jpg", jpeg(640, 480, RED, true));
        photo("DCIM/Camera/", "b.jpg", jpeg(640, 480, GREEN, true));
        // This 160 x 120 picture does not count towards the Camera folder (Camera 2 below), so
        // pictures that small are left out of the lists.
        photo("DCIM/Camera/", "tiny.jpg", jpeg(160, 120, BLUE, true));
        photo("Pictures/Trip/", "c.jpg", jpeg(640, 480, BLUE, true));
        // The video appears only under the video tab, as "Movies 1", and never among the photo
        // folders.
        TestHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "v.mp4", "video/mp4", new byte[200 * 1024]);

        ActivityController<SendPhotoActivity> send = SendPhotoCloudTest.open(new Intent());
        ListView frames = send.get().findViewById(R.id.lv_frame);
        assertEquals("FR100001", text(frames.getChildAt(0).findViewById(R.id.tv_frameName)));
        assertFalse(((CheckBox) frames.getChildAt(0).findViewById(R.id.cb_frame)).isChecked());
        assertEquals("FR100002", text(frames.getChildAt(1).findViewById(R.id.tv_frameName)));
        assertTrue(((CheckBox) frames.getChildAt(1).findViewById(R.id.cb_frame)).isChecked());
        // The send button stays invisible until something has been picked.
        assertEquals(View.INVISIBLE, send.get().findViewById(R.id.btn_send).getVisibility());

        PhotoFloderActivity folders = openAlbum(send.get()).get();
        // Folders are named after the last segment of their relative path and counted per kind.
        assertEquals("Camera 2;Trip 1;", folderRows(folders));
        folders.findViewById(R.id.rb_video).performClick();
        TestHost.until("video folders", () -> "Movies 1;".equals(folderRows(folders)));
        folders.findViewById(R.id.rb_photo).performClick();
        TestHost.until("photo folders", () -> "Camera 2;Trip 1;".equals(folderRows(folders)));

        SelectPhotoActivity select = openFolder(folders, 0);
        GridView grid = select.findViewById(R.id.gv_content);
        // Thumbnails load asynchronously; the test waits until both cells show a picture.
        TestHost.until("thumbnails", () -> shown((ImageView) grid.getChildAt(0).findViewById(R.id.iv_file_thumb)) != '?'
                && shown((ImageView) grid.getChildAt(1).findViewById(R.id.iv_file_thumb)) != '?');
        // Preview is disabled while nothing is picked.
        assertFalse(select.findViewById(R.id.bt_preview).isEnabled());
        tapGrid(select, 0);
        tapGrid(select, 1);
        assertTrue(marked(select, 0) && marked(select, 1));
        // The Done button shows how many items are picked.
        assertEquals("Done (2)", text(select.findViewById(R.id.btn_complente)));
        assertTrue(select.findViewById(R.id.bt_preview).isEnabled());

        select.findViewById(R.id.btn_complente).performClick();
        assertTrue(select.isFinishing());
        backTo(send, select);
        // The test does not fix the order of the grid, so either order of the two picks is
        // accepted.
        TestHost.until("strip of both", () -> strip(send.get()).matches("RG|GR"));
        assertEquals(View.VISIBLE, send.get().findViewById(R.id.btn_send).getVisibility());
        // Once something is picked, the send button and the remark row both appear.
        assertEquals(View.VISIBLE, send.get().findViewById(R.id.rl_remark).getVisibility());
    }

    @Test
    public void nineItemsAtMost() throws Exception {
        ArrayList<Uri> shared = new ArrayList<>();
        byte[] red = jpeg(640, 480, RED, true);
        // Ten copies of one red picture give the grid ten items, one more than the limit.
        for (int i = 0; i < 10; i++) {
            // The shares below use file URIs built from each row's path, not content URIs.
            shared.add(Uri.fromFile(new File(path(photo("DCIM/Camera/", "p" + i + ".jpg", red)))));
        }
        ActivityController<SendPhotoActivity> send = SendPhotoCloudTest.open(new Intent());
        SelectPhotoActivity select = openFolder(openAlbum(send.get()).get(), 0);
        for (int i = 0; i < 9; i++) {
            tapGrid(select, i);
        }
        assertFalse(showsLimitTip(select));
        tapGrid(select, 9);
        // The tenth pick is refused with the tip and is not marked, and the count stays at nine.
        assertTrue(showsLimitTip(select));
        niceDialog(select).findViewById(R.id.tv_confirm).performClick();
        TestHost.idle();
        assertNull(niceDialog(select));
        assertFalse(marked(select, 9));
        assertEquals("Done (9)", text(select.findViewById(R.id.btn_complente)));
        // Unmarking the first item frees a slot, so the tenth can now be marked and the count
        // stays at nine.
        tapGrid(select, 0);
        tapGrid(select, 9);
        assertTrue(marked(select, 9));
        assertEquals("Done (9)", text(select.findViewById(R.id.btn_complente)));

        // Nothing is picked on the send screen yet, so a share of ten fills the strip to nine
        // without showing the tip.
        send.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared));
        TestHost.idle();
        assertEquals(9, stripCount(send.get()));
        assertFalse(showsLimitTip(send.get()));
        // With the strip full, a further single share shows the tip and adds nothing.
        send.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared.get(9)));
        TestHost.idle();
        assertTrue(showsLimitTip(send.get()));
        assertEquals(9, stripCount(send.get()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void previewAndSetCropPosition() throws Exception {
        photo("DCIM/Camera/", "a.jpg", jpeg(640, 480, RED, true));
        photo("DCIM/Camera/", "b.jpg", jpeg(640, 480, GREEN, true));
        ActivityController<SendPhotoActivity> send = SendPhotoCloudTest.open(new Intent());
        SelectPhotoActivity select = openFolder(openAlbum(send.get()).get(), 0);
        tapGrid(select, 0);
        tapGrid(select, 1);
        select.findViewById(R.id.bt_preview).performClick();
        assertTrue(select.isFinishing());
        ImagePreviewActivity preview = next(select, ImagePreviewActivity.class).get();
        // The preview receives the picked files in its "selectFiles" extra; the second of them is
        // the one cropped below.
        ArrayList<FileBean> picked = (ArrayList<FileBean>) preview.getIntent().getSerializableExtra("selectFiles");
        assertEquals("Done (2)", text(preview.findViewById(R.id.btn_send)));
        ViewPager pager = preview.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        TestHost.until("preview strip", () -> strip(preview).matches("RG|GR"));
        // The strip order is saved here, because the send screen must show the same order at the
        // end.
        String order = strip(preview);
        ((RecyclerView) preview.findViewById(R.id.rv_album)).getChildAt(1).performClick();
        TestHost.idle();
        assertEquals(1, pager.getCurrentItem());

        preview.findViewById(R.id.iv_tailor).performClick();
        ActivityController<SetPicGravityActivity> crop = next(preview, SetPicGravityActivity.class);
        // The crop screen gets the path of the picture currently shown in the preview, which is
        // the second picked file.
        assertEquals(picked.get(1).getUploadFile(), crop.getIntent().getStringExtra("img_url"));
        // The looper clock is moved on 100 ms, enough for the tips dialog with its running guide
        // animation to be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog tips = niceDialog(crop.get());
        AnimationDrawable guide = (AnimationDrawable) tips.findViewById(R.id.iv_tips).getBackground();
        assertTrue(guide.isRunning());
        tips.findViewById(R.id.tv_cancel).performClick();
        TestHost.idle();
        assertNull(niceDialog(crop.get()));
        // Dismissing the tips stops the animation.
        assertFalse(guide.isRunning());
        PhotoView pic = crop.get().findViewById(R.id.iv_pic);
        // order.charAt(1) is the tint of the second picked picture, which is the one opened for
        // cropping.
        TestHost.until("picture to crop", () -> shown(pic) == order.charAt(1));
        // Another 500 ms lets the view settle on its starting scale before the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        long t = SystemClock.uptimeMillis();
        // The drag goes left from x 200 to x 100 in 20 px steps, all with the same time stamp,
        // which moves the picture off its centre.
        pic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        for (int x = 180; x >= 100; x -= 20) {
            pic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        pic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 200, 0));
        RectF rect = pic.getDisplayRect();
        // The scrolled distance is divided by the scroll range, giving a fraction from 0 (left
        // edge) to 1 (right edge). For example, a display rect 1200 px wide on a 900 px screen
        // with left at -150 gives 150 / 300 = 0.5, the centre.
        float cropX = Math.abs(rect.left) / (rect.width() - ScreenUtils.getScreenWidth());
        // The drag must have moved the crop away from the centre by more than 0.05.
        assertNotEquals(0.5f, cropX, 0.05f);
        crop.get().findViewById(R.id.btn_send).performClick();
        assertTrue(crop.get().isFinishing());
        // The crop screen's lifecycle is run to the end after it finishes, before the preview
        // carries on.
        crop.pause().stop().destroy();
        TestHost.idle();

        preview.findViewById(R.id.iv_tailor).performClick();
        ActivityController<SetPicGravityActivity> again = next(preview, SetPicGravityActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // On the second opening of the crop screen no tips dialog is shown.
        assertNull(niceDialog(again.get()));
        // This second crop screen is left through its title; the upload check below shows that the
        // first crop position is still kept.
        again.get().findViewById(R.id.tv_title).performClick();
        again.pause().stop().destroy();
        TestHost.idle();

        preview.findViewById(R.id.btn_send).performClick();
        assertTrue(preview.isFinishing());
        backTo(send, preview);
        TestHost.until("strip", () -> order.equals(strip(send.get())));
        ListView frames = send.get().findViewById(R.id.lv_frame);
        // A frame is ticked so that the send button has a target.
        frames.performItemClick(frames.getChildAt(0), 0, 0);
        send.get().findViewById(R.id.btn_send).performClick();
        // The command is read while it is still queued, so no upload is started.
        Intent command = nextServiceCommand();
        assertEquals(4, command.getIntExtra("cmd", -1));
        // The uploads travel in the "uplaod_list" extra, one per picked item.
        ArrayList<UploadBean> uploads = (ArrayList<UploadBean>) command.getSerializableExtra("uplaod_list");
        assertEquals(2, uploads.size());
        for (UploadBean upload : uploads) {
            boolean cropped = upload.getUploadFile().equals(picked.get(1).getUploadFile());
            // The cropped file carries the measured cropX, the other one the centre 0.5; Y is 0.5
            // for both, since only a horizontal drag was made.
            assertEquals(cropped ? cropX : 0.5f, upload.getTranslateScaleX(), 0.001f);
            assertEquals(0.5f, upload.getTranslateScaleY(), 0.001f);
        }
    }

    @Test
    public void sharedImagesAreAdded() throws Exception {
        Uri red = photo("Pictures/Shared/", "r.jpg", jpeg(160, 120, RED, true));
        Uri green = photo("Pictures/Shared/", "g.jpg", jpeg(160, 120, GREEN, true));
        Uri blue = photo("Pictures/Shared/", "b.jpg", jpeg(160, 120, BLUE, true));
        // A single content-URI share opens the screen with that picture in the strip.
        ActivityController<SendPhotoActivity> send = SendPhotoCloudTest.open(shared(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, red)));
        waitStrip(send.get(), "R");
        ArrayList<Uri> more = new ArrayList<>();
        more.add(Uri.fromFile(new File(path(green))));
        more.add(blue);
        // The second share mixes a file URI and a content URI, and both are added after the item
        // already there.
        send.newIntent(shared(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, more)));
        waitStrip(send.get(), "RGB");
    }

    @Test
    public void aShareAfterStorageAccessWasDeniedIsNotTaken() throws Exception {
        Uri red = photo("Pictures/Shared/", "r.jpg", jpeg(160, 120, RED, true));
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(TestHost.app()).denyPermissions(storage);
        // The screen is built directly, while storage access is denied.
        ActivityController<SendPhotoActivity> send = Robolectric.buildActivity(SendPhotoActivity.class).setup();
        TestHost.idle();
        send.newIntent(shared(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, red)));
        TestHost.idle();
        // The send button stays invisible, which shows that the shared picture was not added.
        assertEquals(View.INVISIBLE, send.get().findViewById(R.id.btn_send).getVisibility());
        shadowOf(TestHost.app()).grantPermissions(storage);
    }

    @Test
    public void aPictureThatCannotScrollIsCroppedAtItsCentre() throws Exception {
        // A plain 1600 x 200 picture shown at screen width is shorter than it is wide, so there is
        // nothing to drag vertically.
        String wide = path(photo("DCIM/Camera/", "wide.jpg", jpeg(1600, 200, RED, false)));
        SetPicGravityActivity crop = Robolectric.buildActivity(SetPicGravityActivity.class, new Intent().putExtra("img_url", wide)).setup().get();
        PhotoView pic = crop.findViewById(R.id.iv_pic);
        TestHost.until("picture to crop", () -> shown(pic) == 'R');
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The displayed height is below the screen width, which confirms that the picture cannot
        // scroll vertically.
        assertTrue(pic.getDisplayRect().height() < ScreenUtils.getScreenWidth());
        // The vertical position stays exactly at the centre, and the horizontal one stays within
        // the 0 to 1 range.
        assertEquals(0.5f, crop.mScaleYP, 0f);
        assertTrue(crop.mScaleXP >= 0 && crop.mScaleXP <= 1);
    }

    @Test
    public void removeAPickedItemAfterConfirming() throws Exception {
        ArrayList<Uri> two = new ArrayList<>();
        two.add(Uri.fromFile(new File(path(photo("Pictures/Shared/", "r.jpg", jpeg(160, 120, RED, true))))));
        two.add(Uri.fromFile(new File(path(photo("Pictures/Shared/", "g.jpg", jpeg(160, 120, GREEN, true))))));
        ActivityController<SendPhotoActivity> send = SendPhotoCloudTest.open(shared(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, two)));
        waitStrip(send.get(), "RG");
        RecyclerView rv = send.get().findViewById(R.id.rv_album);
        rv.getChildAt(0).findViewById(R.id.iv_cancel).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(send.get().getString(R.string.text_delete_media_tip), text(confirm.findViewById(R.id.dialog_base_message)));
        // The left button cancels: the dialog closes and both items stay.
        confirm.findViewById(R.id.dialog_base_left).performClick();
        TestHost.idle();
        assertFalse(confirm.isShowing());
        assertEquals("RG", strip(send.get()));
        rv.getChildAt(0).findViewById(R.id.iv_cancel).performClick();
        // The right button confirms, and the first item, the red one, is removed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_right).performClick();
        waitStrip(send.get(), "G");
        rv.getChildAt(0).findViewById(R.id.iv_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_right).performClick();
        waitStrip(send.get(), "");
        // With the strip empty, the send button hides again and the tips text returns.
        assertEquals(View.INVISIBLE, send.get().findViewById(R.id.btn_send).getVisibility());
        assertEquals(View.VISIBLE, send.get().findViewById(R.id.tv_tips).getVisibility());
    }
}
