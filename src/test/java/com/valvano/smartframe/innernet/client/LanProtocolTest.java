/*
 * Unit tests for the LAN protocol helpers. AShareRequest.parseRequest reads one block of Key:Value
 * lines ended by a blank line. It leaves the ContLen body in the stream for the caller, returns
 * null at the end of the stream, and throws on a line without a colon or one longer than the
 * buffer. HttpReq gets the same checks for discovery text and HTTP request heads. The other tests
 * cover AShareClient's discovery listener and CallbackList's rules for callbacks that change
 * during postCall.
 */
package com.valvano.smartframe.innernet.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LanProtocolTest {

    @Test
    public void frameReplyBlocksAreReadInTurnUntilTheStreamEnds() throws Exception {
        // Two blocks in one stream; the first is followed by a three-byte body.
        InputStream in = stream("REPLY:200\nContLen:3\n\nabc"
                + "ExtraAction:Upload\nState:2\nFileName:/sd/a:b.jpg\n\n");
        byte[] buf = new byte[64];

        AShareRequest reply = AShareRequest.parseRequest(in, buf);
        assertEquals(200, reply.getInt("REPLY", -1));
        assertEquals(3, reply.contentLength);
        // The body is read straight from the stream after parsing, which shows the parser stops at
        // the blank line.
        assertEquals("abc", new String(new byte[]{(byte) in.read(), (byte) in.read(), (byte) in.read()}, StandardCharsets.UTF_8));

        AShareRequest report = AShareRequest.parseRequest(in, buf);
        assertEquals("Upload", report.getString("ExtraAction"));
        assertEquals(2, report.getInt("State", -1));
        // A missing key gives back the default passed in.
        assertEquals(-1, report.getInt("Percent", -1));
        // The value is split only at the first colon, so a path containing a colon survives whole.
        assertEquals("/sd/a:b.jpg", report.getString("FileName"));
        // A block without ContLen has a content length of 0.
        assertEquals(0, report.contentLength);

        // A space after the colon is ignored, so " 2" reads as 2.
        AShareRequest spaced = AShareRequest.parseRequest(stream("REPLY:200\nContLen: 2\n\nde"), buf);
        assertEquals(2, spaced.contentLength);

        // The stream is exhausted after the second block, so parsing returns null.
        assertNull(AShareRequest.parseRequest(in, buf));
    }

    @Test
    public void badOrOverlongHeaderLineIsRejected() {
        assertThrows(RuntimeException.class, () -> AShareRequest.parseRequest(stream("REPLY200\n\n"), new byte[64]));
        // The header line is longer than the eight-byte buffer, so parsing throws.
        assertThrows(RuntimeException.class, () -> AShareRequest.parseRequest(stream("Name:0123456789\n\n"), new byte[8]));
    }

    @Test
    public void discoveryTextGivesTrimmedValuesOfEveryLine() {
        // Lines split on both \r\n and \n, and spaces around values are trimmed.
        Map<String, String> reply = HttpReq.splitTextParams(
                "Action:Event\r\nType: com.valvano.smartFrame \nName:Living room\nPort:4567\nId:FR100002");
        assertEquals("Event", reply.get("Action"));
        assertEquals("com.valvano.smartFrame", reply.get("Type"));
        assertEquals("Living room", reply.get("Name"));
        assertEquals("4567", reply.get("Port"));
        assertEquals("FR100002", reply.get("Id"));
    }

    @Test
    public void discoveredFrameWithoutAnIdIsNotListedAndOthersStillAre() {
        AShareClient client = AShareClient.getInstance();
        // An instance of the inner listener class belonging to the singleton client.
        AShareClient.MyServiceListener listener = client.new MyServiceListener();
        // A frame announced without an Id is ignored; the next announcement, which has one, is
        // still listed by its Id.
        listener.onServerMessage(ServiceMessage.parseMessage("Action:Event\nState:Online\nName:Hall\nPort:8870\n"),
                InetAddress.getLoopbackAddress());
        listener.onServerMessage(ServiceMessage.parseMessage("Action:Event\nState:Online\nName:Study\nPort:8870\nId:FR900009\n"),
                InetAddress.getLoopbackAddress());
        assertEquals("Study", client.getServerById("FR900009").name);
        assertNull(client.getServerById(null));
    }

    @Test
    public void callbacksAddedOrRemovedWhileAnEventFiresAreThereOnceOrNotAtAll() {
        CallbackList<StringBuilder> callbacks = new CallbackList<>();
        StringBuilder first = new StringBuilder(), second = new StringBuilder();
        callbacks.add(first);
        // During a call, adding a callback that is already registered does not duplicate it, and
        // one added then removed is never called. After both calls, first holds "12" and second
        // holds nothing.
        callbacks.postCall(c -> {
            c.append("1");
            callbacks.add(first);
            callbacks.add(second);
            callbacks.remove(second);
        });
        callbacks.postCall(c -> c.append("2"));
        assertEquals("12", first.toString());
        assertEquals("", second.toString());
    }

    @Test
    public void httpRequestLineKeepsSpacesInThePathAndHeadersAreTrimmed() throws Exception {
        // The request line splits at the first and last spaces, so the path keeps its inner space.
        InputStream in = stream("GET /sd/my clip.mp4 HTTP/1.1\r\nRange: bytes=4-\r\nContent-Length: 0\r\nKeep\r\n\r\n");
        HttpReq req = HttpReq.parseRequest(in, new byte[256]);
        assertEquals("GET", req.method);
        assertEquals("/sd/my clip.mp4", req.requestUri);
        assertEquals("HTTP/1.1", req.version);
        assertEquals("bytes=4-", req.getHeader("Range"));
        assertEquals(0, req.contentLength);
        // A header line without a colon is kept with an empty value.
        assertEquals("", req.getHeader("Keep"));

        // Nothing is left in the stream, so parsing returns null.
        assertNull(HttpReq.parseRequest(in, new byte[256]));
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
