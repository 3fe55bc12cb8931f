/*
 * Checks that SendPhotoActivity delivers a photo over the LAN to a frame on the phone's Wi-Fi. It
 * also checks that a chosen frame not found there gets the photo through the cloud once the app's
 * timers run out. setUp registers the phone and then fakes a connected Wi-Fi, so the app searches
 * the local network. A frame's copy is compared with what StreamServer.getImage serves rather than
 * with the raw file. Cloud deliveries are checked per frame folder under SendPhotoCloudTest.STORE,
 * and withClock drives the main looper's clock while waiting for the cloud fallback.
 */
package com.valvano.smartframe.activity;

import static com.valvano.smartframe.TestHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.TestHost;
import com.valvano.smartframe.innernet.client.StreamServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SendPhotoLanTest {
    /**
     * Directory the frame on the LAN writes received files to, taken from the frame.store system
     * property; if that property is unset, the File constructor gets null and class setup fails.
     */
    private static final File FRAME_STORE = new File(System.getProperty("frame.store"));

    @Before
    public void setUp() throws Exception {
        // The phone is registered before Wi-Fi is faked, so every test starts as a known device
        // that is already on the frame's network.
        SendPhotoCloudTest.phone("test-device-lan");
        onWifi();
    }

    @Test
    public void sendsOverTheLanToTheFrameOnTheSameWifi() throws Exception {
        File photo = SendPhotoCloudTest.photo(640, 480, false);
        SendPhotoActivity send = SendPhotoCloudTest.open(photo).get();
        SendPhotoCloudTest.choose(send, "FR100002");
        List<String> shownOnSearch = new ArrayList<>();
        // Records the dialog's text at the moment the search broadcast fires, which shows what the
        // user saw while the app was searching.
        TestHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shownOnSearch.add(text(ShadowDialog.getLatestDialog().findViewById(R.id.showText)));
            }
        }, new IntentFilter("action_serach_frame"));
        send.findViewById(R.id.btn_send).performClick();

        // Waits until the latest toast is upload_success, which marks the end of the send.
        TestHost.until("sent", () -> send.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one search broadcast was seen, and the dialog then showed text_search_frame.
        assertEquals(Arrays.asList(send.getString(R.string.text_search_frame)), shownOnSearch);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        // After the search, the dialog shows the upload tip, then the frame id's digits without
        // the FR prefix, then the count sent out of the total, here 1/1.
        assertEquals(send.getString(R.string.text_upload_tip) + "100002, 1/1", text(dialog.findViewById(R.id.showText)));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.pb_upload)).getProgress());
        // The frame receives the bytes StreamServer serves, which can differ from the file on disk
        // because images are re-encoded.
        assertArrayEquals(served(photo), Files.readAllBytes(new File(FRAME_STORE, photo.getName()).toPath()));
        // A frame reached over the LAN gets nothing through the cloud store.
        assertFalse(new File(SendPhotoCloudTest.STORE, "FR100002/" + photo.getName()).exists());

        // The history row is written after the toast, so it is polled for; its image and frame
        // lists are stored as JSON arrays.
        TestHost.until("history row", () -> SendPhotoCloudTest.history(photo) != null);
        assertEquals(Arrays.asList(photo.getPath()), new Gson().fromJson(SendPhotoCloudTest.history(photo).getImgPath(), List.class));
        assertEquals(Arrays.asList("FR100002"), new Gson().fromJson(SendPhotoCloudTest.history(photo).getFrameList(), List.class));
    }

    @Test
    public void frameNotFoundOnTheLanGetsItsShareThroughTheCloudAfterTenSeconds() throws Exception {
        File photo = SendPhotoCloudTest.photo(640, 480, false);
        SendPhotoActivity send = SendPhotoCloudTest.open(photo).get();
        // FR100002 answers on the LAN and FR100001 does not, so only FR100001 should fall back to
        // the cloud.
        SendPhotoCloudTest.choose(send, "FR100001", "FR100002");
        send.findViewById(R.id.btn_send).performClick();

        File onFrame = new File(FRAME_STORE, photo.getName());
        byte[] served = served(photo);
        // Waits on the file length, because the frame writes the file while the cloud fallback is
        // still pending.
        TestHost.until("the frame on the LAN saved it", () -> onFrame.length() == served.length);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // While the fallback waits, the dialog still shows the LAN tip for the frame that was
        // found.
        assertEquals(send.getString(R.string.text_upload_tip) + "100002, 1/1", text(dialog.findViewById(R.id.showText)));
        File inCloud = new File(SendPhotoCloudTest.STORE, "FR100001/" + photo.getName());
        // Before the looper's clock moves on, nothing has been sent to the unfound frame.
        assertFalse(inCloud.exists());

        // Uses withClock rather than TestHost.until, so the app's posted timers can elapse and
        // trigger the cloud send.
        withClock("sent through the cloud", () -> send.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        // The cloud send replaces the dialog text with send_photo_internet followed by the count,
        // 1/1.
        assertEquals(send.getString(R.string.send_photo_internet) + "1/1", text(dialog.findViewById(R.id.showText)));
        // The cloud copy holds the original file's bytes unchanged, unlike the LAN copy.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(inCloud.toPath()));
        assertArrayEquals(served, Files.readAllBytes(onFrame.toPath()));
        // The frame served over the LAN is not also sent through the cloud.
        assertFalse(new File(SendPhotoCloudTest.STORE, "FR100002/" + photo.getName()).exists());
        TestHost.until("history row", () -> SendPhotoCloudTest.history(photo) != null);
        // Compared as sets, because the frame list's order is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("FR100001", "FR100002")),
                new HashSet<>(new Gson().fromJson(SendPhotoCloudTest.history(photo).getFrameList(), List.class)));
    }

    /** The host's part: the phone is on the frame's Wi-Fi (the host side of stubs/frame/netns.sh). */
    private static void onWifi() throws Exception {
        // Fakes both the DHCP lease and the connection info with the same address, plus an active
        // Wi-Fi network, so every check the app makes sees the phone on that subnet.
        WifiManager wifi = (WifiManager) TestHost.app().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x014DE70A; // 10.231.77.1, first octet in the lowest byte as Android keeps it
        // The mask is given in the same low-byte-first order as the address.
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("10.231.77.1"));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) TestHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Like TestHost.until, with the main looper's clock following real time, so the app's timers run. */
    private static void withClock(String what, BooleanSupplier condition) {
        // A one-element array, so the lambda can update the time of the previous poll.
        long[] last = {System.currentTimeMillis()};
        TestHost.until(what, () -> {
            long now = System.currentTimeMillis();
            // Advances the main looper by the real time elapsed since the last poll, running any
            // tasks that came due. If 300 ms passed, tasks posted up to 300 ms ahead run now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
            last[0] = now;
            return condition.getAsBoolean();
        });
    }

    /** What the app's StreamServer serves for the file (images are re-encoded by getImage). */
    private static byte[] served(File file) {
        // Any failure to produce the served stream fails the test as an AssertionError.
        try (InputStream in = StreamServer.getImage(file.getPath())) {
            return readAll(in);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies until read returns 0 or less; with this non-empty buffer, that happens only at
        // the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
