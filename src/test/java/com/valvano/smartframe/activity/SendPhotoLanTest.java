package com.valvano.smartframe.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.TestHost;
import com.valvano.smartframe.bean.FileBean;
import com.valvano.smartframe.innernet.client.StreamServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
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

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SendPhotoLanTest {
    private static final File FRAME_STORE = new File(System.getProperty("frame.store"));
    private static final File CLOUD_STORE = new File("stubs/cloud/store");

    @Before
    public void setUp() throws Exception {
        TestHost.deviceId("test-device-lan");
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bind("FR100001", "123456");
        bind("FR100002", "888888");
        onWifi();
    }

    @Test
    public void sendsOverTheLanToTheFrameOnTheSameWifi() throws Exception {
        File photo = photo("lan");
        Activity send = open(photo, "FR100002");
        List<String> shownOnSearch = new ArrayList<>();
        TestHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shownOnSearch.add(text(ShadowDialog.getLatestDialog()));
            }
        }, new IntentFilter("action_serach_frame"));
        send.findViewById(R.id.btn_send).performClick();

        TestHost.until("sent", () -> send.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(send.getString(R.string.text_search_frame)), shownOnSearch);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        assertEquals(send.getString(R.string.text_upload_tip) + "100002, 1/1", text(dialog));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.pb_upload)).getProgress());
        assertArrayEquals(served(photo), Files.readAllBytes(new File(FRAME_STORE, photo.getName()).toPath()));
        assertFalse(new File(CLOUD_STORE, "FR100002/" + photo.getName()).exists());

        TestHost.until("history row", () -> SendPhotoCloudTest.history(photo) != null);
        assertEquals(Arrays.asList(photo.getPath()), new Gson().fromJson(SendPhotoCloudTest.history(photo).getImgPath(), List.class));
        assertEquals(Arrays.asList("FR100002"), new Gson().fromJson(SendPhotoCloudTest.history(photo).getFrameList(), List.class));
    }

    @Test
    public void frameNotFoundOnTheLanGetsItsShareThroughTheCloudAfterTenSeconds() throws Exception {
        File photo = photo("fallback");
        Activity send = open(photo, "FR100001", "FR100002");
        send.findViewById(R.id.btn_send).performClick();

        File onFrame = new File(FRAME_STORE, photo.getName());
        byte[] served = served(photo);
        TestHost.until("the frame on the LAN saved it", () -> onFrame.length() == served.length);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(send.getString(R.string.text_upload_tip) + "100002, 1/1", text(dialog));
        File inCloud = new File(CLOUD_STORE, "FR100001/" + photo.getName());
        assertFalse(inCloud.exists());

        withClock("sent through the cloud", () -> send.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(send.getString(R.string.send_photo_internet) + "1/1", text(dialog));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(inCloud.toPath()));
        assertArrayEquals(served, Files.readAllBytes(onFrame.toPath()));
        assertFalse(new File(CLOUD_STORE, "FR100002/" + photo.getName()).exists());
        TestHost.until("history row", () -> SendPhotoCloudTest.history(photo) != null);
        assertEquals(new HashSet<>(Arrays.asList("FR100001", "FR100002")),
                new HashSet<>(new Gson().fromJson(SendPhotoCloudTest.history(photo).getFrameList(), List.class)));
    }

    /** SendPhotoActivity as SelectPhotoActivity hands the picked file to it, its rows tapped so that the given frames are ticked. */
    private static Activity open(File photo, String... frames) {
        ArrayList<FileBean> picked = new ArrayList<>();
        picked.add(new FileBean(photo.getPath()));
        Intent intent = new Intent(TestHost.app(), SendPhotoActivity.class).putExtra(SelectPhotoActivity.SELECT_FILES, picked);
        Activity send = Robolectric.buildActivity(SendPhotoActivity.class, intent).setup().get();
        ListView list = send.findViewById(R.id.lv_frame);
        TestHost.until("frame list", () -> list.getChildCount() == 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.cb_frame);
            if (box.isChecked() != Arrays.asList(frames).contains((String) box.getTag())) {
                list.performItemClick(list.getChildAt(i), i, 0);
            }
        }
        TestHost.idle();
        return send;
    }

    /** The host's part: the phone is on the frame's Wi-Fi (the host side of stubs/frame/netns.sh). */
    private static void onWifi() throws Exception {
        WifiManager wifi = (WifiManager) TestHost.app().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x014DE70A; // 10.231.77.1, first octet in the lowest byte as Android keeps it
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("10.231.77.1"));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) TestHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Like TestHost.until, with the main looper's clock following real time, so the app's timers run. */
    private static void withClock(String what, BooleanSupplier condition) {
        long[] last = {System.currentTimeMillis()};
        TestHost.until(what, () -> {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
            last[0] = now;
            return condition.getAsBoolean();
        });
    }

    private static void bind(String frameId, String pwd) {
        assertEquals("{\"result\":100}", TestHost.cloud("bindFrame",
                "frameID=" + frameId + "&pwd=" + pwd + "&device_id=test-device-lan&username=lan"));
    }

    private static File photo(String name) throws Exception {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 640, 480);
        g.setColor(Color.BLUE);
        g.fillOval(100, 80, 300, 200);
        g.dispose();
        File file = new File(TestHost.app().getExternalFilesDir(null), name + System.nanoTime() + ".jpg");
        assertTrue(ImageIO.write(image, "jpg", file));
        return file;
    }

    /** What the app's StreamServer serves for the file (images are re-encoded by getImage). */
    private static byte[] served(File file) {
        try (InputStream in = StreamServer.getImage(file.getPath())) {
            return readAll(in);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.showText)).getText().toString();
    }
}
