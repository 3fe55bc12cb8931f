package com.valvano.smartframe.activity;

import static com.valvano.smartframe.TestHost.bindInCloud;
import static com.valvano.smartframe.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valvano.ezfun2.R;
import com.valvano.smartframe.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class BindFrameActivityTest {

    @Test
    public void openingTheScreenListsThisPhonesFrames() {
        String device = device("list");
        // FR100003 is bound before FR100001, so the assertion below shows that rows follow binding
        // order rather than id order.
        bindInCloud(device, "FR100003", "2468");
        bindInCloud(device, "FR100001", "123456");
        ListView list = open(device).findViewById(R.id.slv_frame);
        // The list is filled after the cloud answers, so the test polls until both rows are laid
        // out before it checks their order.
        TestHost.until("the cloud's frames listed", () -> rows(list).size() == 2);
        assertEquals(Arrays.asList("FR100003", "FR100001"), rows(list));
    }

    @Test
    public void bindingAFrameByIdAndPasswordAddsItsRow() {
        String device = device("add");
        BindFrameActivity screen = open(device);
        ListView list = screen.findViewById(R.id.slv_frame);
        // bind returns only once the loading overlay has gone, so the row must already be in the
        // list when the next line reads it.
        assertEquals("Frame bound.", bind(screen, "FR100002", "888888"));
        assertEquals(Collections.singletonList("FR100002"), rows(list));
        // A successful bind empties the id field.
        assertEquals("", ((EditText) screen.findViewById(R.id.ed_frameId)).getText().toString());
        // The id is matched with its quotes so that it must be a whole JSON string in the cloud's
        // list for this device.
        assertTrue(TestHost.cloud("getMobileBind", "device_id=" + device).contains("\"FR100002\""));
    }

    @Test
    public void bindingRefusesBadInputAndReportsFailures() {
        String device = device("errors");
        bindInCloud(device, "FR100001", "123456");
        BindFrameActivity screen = open(device);
        ListView list = screen.findViewById(R.id.slv_frame);
        TestHost.until("the bound frame listed", () -> rows(list).size() == 1);
        EditText id = screen.findViewById(R.id.ed_frameId);
        View bindButton = screen.findViewById(R.id.btn_bind);

        // With the id field empty, no dialog of any kind opens; nothing has opened a dialog
        // earlier in this test, so the latest dialog is still null.
        bindButton.performClick();
        assertNull(ShadowDialog.getLatestDialog());

        id.setText("FR100001");
        bindButton.performClick();
        // An id already in the list is refused with a toast before the password dialog or the
        // network check, so the latest dialog is still null.
        assertEquals("Frame FR100001 is already bound.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // The real network info is kept here so that it can be put back after each offline step.
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is what the screen treats as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        id.setText("FR100002");
        bindButton.performClick();
        Dialog noNetwork = ShadowDialog.getLatestDialog();
        assertEquals("No network connection.", text(noNetwork.findViewById(R.id.dialog_base_message)));
        // The left button of the no-network dialog closes it and binds nothing.
        noNetwork.findViewById(R.id.dialog_base_left).performClick();
        assertFalse(noNetwork.isShowing());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        bindButton.performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        // OK with an empty password field shows a toast and leaves the dialog open for another
        // try.
        password.findViewById(R.id.dialog_base_right).performClick();
        assertEquals("Enter the password.", ShadowToast.getTextOfLatestToast());
        assertTrue(password.isShowing());
        // The network is checked again on OK, so dropping it after the dialog opened still stops
        // the request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((EditText) password.findViewById(R.id.input)).setText("888888");
        password.findViewById(R.id.dialog_base_right).performClick();
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
        // The loading overlay stays hidden because no request was ever sent.
        assertEquals(View.GONE, screen.findViewById(R.id.rl_dialog).getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        assertEquals("Binding failed: wrong password or unknown frame.", bind(screen, "FR100002", "111111"));
        // The cloud is frozen here, so bind only returns once the app gives up by itself; that has
        // to happen within the 20 seconds TestHost.until waits.
        assertEquals("Server error, please try again later.", whileCloudPaused(() -> bind(screen, "FR100002", "111111")));
        // Neither failure adds a row or a binding in the cloud.
        assertEquals(Collections.singletonList("FR100001"), rows(list));
        assertFalse(TestHost.cloud("getMobileBind", "device_id=" + device).contains("FR100002"));
    }

    /** The cloud not answering: its process (started by scripts/stubs.sh) is stopped meanwhile. */
    private static String whileCloudPaused(Supplier<String> action) {
        try {
            // The cloud process's id is read from the pid file written by the script that started
            // it.
            String pid = new String(Files.readAllBytes(Paths.get("/tmp/smartframe-cloud.pid"))).trim();
            // A STOP signal freezes the process without closing its port, so requests hang instead
            // of being refused.
            new ProcessBuilder("kill", "-STOP", pid).start().waitFor();
            try {
                return action.get();
            } finally {
                // CONT is sent in finally, so the cloud resumes even when the action fails;
                // otherwise every later test would hang too.
                new ProcessBuilder("kill", "-CONT", pid).start().waitFor();
            }
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void renamingAFrameKeepsTheNameAndTappingItShowsTheId() {
        String device = device("rename");
        bindInCloud(device, "FR100003", "2468");
        ListView list = open(device).findViewById(R.id.slv_frame);
        TestHost.until("the bound frame listed", () -> rows(list).size() == 1);
        // The edit button on the first row opens the rename dialog.
        list.getChildAt(0).findViewById(R.id.btn_edit).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals("Rename frame", text(rename.findViewById(R.id.dialog_base_title)));
        ((EditText) rename.findViewById(R.id.input)).setText("Office");
        rename.findViewById(R.id.dialog_base_right).performClick();
        // Idling lets the save callback update the row before it is read.
        TestHost.idle();
        assertFalse(rename.isShowing());
        assertEquals(Collections.singletonList("Office"), rows(list));

        // A newly opened screen shows the new name, so the name is kept beyond the screen that set
        // it.
        ListView reopened = open(device).findViewById(R.id.slv_frame);
        TestHost.until("the frame listed again", () -> rows(reopened).size() == 1);
        assertEquals(Collections.singletonList("Office"), rows(reopened));
        // Tapping the name, rather than the edit button, shows the frame's id in a dialog title.
        reopened.getChildAt(0).findViewById(R.id.ed_frameName).performClick();
        assertEquals("ID:FR100003", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_base_title)));
    }

    @Test
    public void swipingARowAndConfirmingDeleteUnbindsTheFrame() {
        String device = device("delete");
        bindInCloud(device, "FR100001", "123456");
        bindInCloud(device, "FR100002", "888888");
        ListView list = open(device).findViewById(R.id.slv_frame);
        TestHost.until("the bound frames listed", () -> rows(list).size() == 2);
        View row = list.getChildAt(0);
        // Every touch is made at the vertical middle of the first row, so the whole gesture stays
        // on that row.
        float y = row.getTop() + row.getHeight() / 2f;
        // The swipe starts 10 px from the right edge and moves left in 20 px steps. For a list 480
        // px wide it goes down at 470, moves through 450, 430 and so on to 10, and lifts at 10.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y);
        for (int x = list.getWidth() - 30; x > 0; x -= 20) {
            touch(list, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(list, MotionEvent.ACTION_UP, 10, y);
        // A separate tap near the right edge of the swiped row then asks to delete it.
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 20, y);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() - 20, y);
        TestHost.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Unbind and delete this frame?", text(confirm.findViewById(R.id.dialog_base_message)));
        confirm.findViewById(R.id.dialog_base_right).performClick();
        TestHost.idle();
        // The row is removed right away; the unbinding in the cloud is waited for separately below
        // because it may finish later.
        assertEquals(Collections.singletonList("FR100002"), rows(list));
        TestHost.until("the cloud to unbind FR100001",
                () -> !TestHost.cloud("getMobileBind", "device_id=" + device).contains("FR100001"));
        // Deleting one frame leaves the other bound in the cloud.
        assertTrue(TestHost.cloud("getMobileBind", "device_id=" + device).contains("\"FR100002\""));
    }

    /** Types the id, taps bind, types the password, taps OK; returns the toast once binding ends. */
    private static String bind(BindFrameActivity screen, String id, String pwd) {
        ((EditText) screen.findViewById(R.id.ed_frameId)).setText(id);
        // The password dialog is the latest dialog right after the click; its title is checked so
        // that a different dialog, such as no-network, fails here rather than later.
        screen.findViewById(R.id.btn_bind).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        assertEquals("Enter the frame password", text(password.findViewById(R.id.dialog_base_title)));
        ((EditText) password.findViewById(R.id.input)).setText(pwd);
        password.findViewById(R.id.dialog_base_right).performClick();
        View loading = screen.findViewById(R.id.rl_dialog);
        // Seeing the overlay right after OK proves the request was started; waiting for GONE alone
        // would pass even if nothing was sent.
        assertEquals(View.VISIBLE, loading.getVisibility());
        TestHost.until("binding to end", () -> loading.getVisibility() == View.GONE);
        // The outcome is the latest toast, which for these cases is shown when binding ends.
        return ShadowToast.getTextOfLatestToast();
    }

    /** A device id of its own for every run, as the cloud keeps its bindings between runs. */
    private static String device(String job) {
        // The millisecond clock makes the id new on each run, and the job name keeps tests of the
        // same run apart.
        return "test-device-bind-" + job + "-" + System.currentTimeMillis();
    }

    private static BindFrameActivity open(String device) {
        // The device id is set before MainActivity is built, so the app reads this test's id.
        TestHost.deviceId(device);
        // Recording the agreement makes MainActivity show its menu instead of the agreement
        // screen.
        TestHost.agreed();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.item_bind).performClick();
        // next fails unless the activity just started is BindFrameActivity, and it hands over the
        // intent as Android would deliver it.
        return TestHost.next(main, BindFrameActivity.class).get();
    }

    /**
     * Only rows that are laid out are counted, which are the children of the ListView; rows
     * scrolled off screen would be missing.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i).findViewById(R.id.ed_frameName)));
        }
        return names;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are both now, and meta state is 0; the event goes back to the pool
        // once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
