/*
 * Checks that the upload-state screen loads the cloud's page for this phone and that the page
 * lists a photo just sent. SendPhotoCloudTest's helpers set the device, send one photo to FR100002
 * with a remark, and then the state button is followed. The URL the WebView loaded is fetched
 * again over the network so that the page's rows can be read.
 */
package com.valvano.smartframe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.valvano.ezfun2.R;
import com.valvano.smartframe.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PhotoDownloadStateActivityTest {

    @Test
    public void showsTheCloudPageListingThisPhonesUploads() throws Exception {
        // Sending first gives the cloud an upload row for this device id, which the page lists
        // below.
        SendPhotoCloudTest.phone("test-device-send-state");
        File photo = SendPhotoCloudTest.photo(320, 240, false);
        SendPhotoActivity send = SendPhotoCloudTest.open(photo).get();
        SendPhotoCloudTest.choose(send, "FR100002");
        SendPhotoCloudTest.send(send, "for the page");

        send.findViewById(R.id.btn_send_state).performClick();
        PhotoDownloadStateActivity state = TestHost.next(send, PhotoDownloadStateActivity.class).get();
        String url = shadowOf((WebView) state.findViewById(R.id.webView)).getLastLoadedUrl();
        // The device id travels in the query, so only this phone's uploads are requested.
        assertEquals("http://photos.example/index.php?g=home&m=Bll&a=getPhotoes&device_id=test-device-send-state", url);
        String page;
        // The \A delimiter makes next() return the whole response as one token.
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            page = in.next();
        }
        // A row lists the file name, then the frame's name with its id in brackets, then the
        // remark.
        assertTrue(page, page.contains("<td>" + photo.getName() + "</td><td>Bedroom (FR100002)</td><td>for the page</td>"));

        state.findViewById(R.id.btn_back).performClick();
        assertTrue(state.isFinishing());
    }
}
