/*
 * Checks StreamServer's HTTP side. setUp starts the singleton server and polls until it reports a
 * port. A file becomes available only after offer names it in an AShareClient upload. It is then
 * fetched by its percent-encoded path, either whole with 200 or from a byte range with 206. A path
 * that was not offered, or a file that does not exist, gets 404.
 */
package com.valvano.smartframe.innernet.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valvano.smartframe.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StreamServerTest {
    private String base;

    @Before
    public void setUp() throws Exception {
        StreamServer.instance().start();
        String port;
        long end = System.currentTimeMillis() + 10000;
        // The port is whatever follows the last colon of getNetworkInfo; "0" means not yet bound.
        // The wait gives up after 10 s and uses whatever port is reported then.
        while ((port = StreamServer.instance().getNetworkInfo().replaceAll(".*:", "")).equals("0")
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        base = "http://127.0.0.1:" + port;
    }

    @Test
    public void servesAVideoAsIsByItsDecodedPathWholeOrFromARange() throws Exception {
        File dir = new File(TestHost.app().getExternalFilesDir(null), "my clips");
        dir.mkdirs();
        File video = new File(dir, "trip #1.mp4");
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            // Each byte is i*7, truncated to a byte, so any slice of the file has its own pattern.
            data[i] = (byte) (i * 7);
        }
        Files.write(video.toPath(), data);
        offer(video);
        // Space and # are percent-encoded so the URL is valid; the server has to decode them back
        // to the file path.
        String path = video.getPath().replace(" ", "%20").replace("#", "%23");

        HttpURLConnection whole = get(path);
        assertEquals(200, whole.getResponseCode());
        assertEquals(data.length, whole.getContentLength());
        assertArrayEquals(data, body(whole));

        HttpURLConnection tail = get(path);
        // An open-ended range from byte 9000 of 10 000 returns the last 1000 bytes, with
        // Content-Range "bytes 9000-9999/10000".
        tail.setRequestProperty("Range", "bytes=9000-");
        assertEquals(206, tail.getResponseCode());
        assertEquals("bytes 9000-9999/10000", tail.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 9000, 10000), body(tail));
    }

    @Test
    public void answersNotFoundForAFileThatIsGoneOrWasNotOfferedForUpload() throws Exception {
        File gone = new File(TestHost.app().getExternalFilesDir(null), "gone.mp4");
        // Offered but never written, so it is answered with 404.
        offer(gone);
        assertEquals(404, get(gone.getPath()).getResponseCode());

        File notOffered = new File(TestHost.app().getExternalFilesDir(null), "not offered.mp4");
        // Written but never offered, so it is answered with 404 as well.
        Files.write(notOffered.toPath(), new byte[100]);
        assertEquals(404, get(notOffered.getPath().replace(" ", "%20")).getResponseCode());
    }

    /** The phone names the file in an upload to the frame (sent only while a frame is connected). */
    private static void offer(File file) {
        AShareClient.getInstance().uploadFile(file.getPath(), "Video", "Upload", "", "", "", 0.5f, 0.5f, 0, 0);
    }

    private HttpURLConnection get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // A 10 s read timeout, so a server that stops answering fails the test instead of hanging.
        c.setReadTimeout(10000);
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        // The buffer is sized from Content-Length; after readFully, the stream must be at its end,
        // which proves the server sent no extra bytes.
        byte[] body = new byte[c.getContentLength()];
        try (DataInputStream in = new DataInputStream(c.getInputStream())) {
            in.readFully(body);
            assertEquals(-1, in.read());
        }
        return body;
    }
}
