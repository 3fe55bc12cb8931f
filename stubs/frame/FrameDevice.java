// Stand-in for the photo frame device on the LAN: UDP discovery on port 8860 and the TCP "REQ:/REPLY:" protocol with uploads.

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage: java FrameDevice.java <frame id> <name> <tcp port> <save folder>
 *
 * UDP 8860: "Action:Discover\nType:com.valvano.smartFrame" is answered, to the sender's address and
 * port, with "Action:Event\nType:..\nState:Online\nName:..\nId:..\nPort:..\n".
 * TCP: every header block ("Key:Value" lines ended by '\n', block ended by an empty line, followed by
 * ContLen bytes of body when a ContLen line is present) is answered with one "REPLY:200" block; the
 * ServState reply carries the server state lines. "Action:Upload" then fetches Host + FileName over
 * HTTP into the save folder and reports "ExtraAction:Upload" blocks with State 1 (start),
 * 2 (with Percent), 3 (done) or 4 (failed) and the FileName as received.
 */
public class FrameDevice {

    static final int UDP_PORT = 8860;
    static final String TYPE = "com.valvano.smartFrame";

    static String frameId, name;
    static int tcpPort;
    static Path saveDir;

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java FrameDevice.java <frame id> <name> <tcp port> <save folder>");
            System.exit(2);
        }
        frameId = args[0];
        name = args[1];
        tcpPort = Integer.parseInt(args[2]);
        saveDir = Paths.get(args[3]);
        Files.createDirectories(saveDir);

        DatagramSocket udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.setBroadcast(true);
        udp.bind(new InetSocketAddress("0.0.0.0", UDP_PORT));
        ServerSocket tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress("0.0.0.0", tcpPort));
        Thread discovery = new Thread(() -> discoveryRun(udp), "discovery");
        discovery.setDaemon(true);
        discovery.start();
        System.out.println("FrameDevice " + frameId + " '" + name + "' ready: udp " + UDP_PORT + ", tcp "
                + tcpPort + ", saving to " + saveDir.toAbsolutePath());
        while (true) {
            Socket s = tcp.accept();
            new Thread(() -> connectionRun(s), "conn-" + s.getRemoteSocketAddress()).start();
        }
    }

    // ---- UDP discovery ----

    static void discoveryRun(DatagramSocket udp) {
        byte[] buf = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (true) {
            try {
                packet.setLength(buf.length);
                udp.receive(packet);
                Map<String, String> msg = parseLines(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8));
                if (!"Discover".equals(msg.get("Action")) || !TYPE.equals(msg.get("Type"))) {
                    continue;
                }
                String reply = "Action:Event\n" + "Type:" + TYPE + "\n" + "State:Online\n" + "Name:" + name + "\n"
                        + "Id:" + frameId + "\n" + "Port:" + tcpPort + "\n";
                byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                System.out.println("discover from " + packet.getSocketAddress() + " answered");
            } catch (IOException e) {
                System.out.println("udp error: " + e);
            }
        }
    }

    static Map<String, String> parseLines(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                map.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return map;
    }

    // ---- TCP ----

    static void connectionRun(Socket s) {
        System.out.println("connected " + s.getRemoteSocketAddress());
        ExecutorService uploads = Executors.newSingleThreadExecutor();
        try (Socket socket = s) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Map<String, String> req;
            while ((req = readBlock(in)) != null) {
                if (req.isEmpty()) {
                    continue;
                }
                String contLen = req.get("ContLen");
                if (contLen != null) {
                    in.skipNBytes(Long.parseLong(contLen.trim()));
                }
                String action = req.get("Action");
                System.out.println("request " + req.get("REQ") + " " + action + " SeqId " + req.get("SeqId"));
                StringBuilder reply = new StringBuilder("REPLY:200\n");
                if (req.get("SeqId") != null) {
                    reply.append("SeqId:").append(req.get("SeqId")).append('\n');
                }
                if ("ServState".equals(action)) {
                    reply.append(serverState());
                }
                write(out, reply.append('\n').toString());
                if ("ACTION".equals(req.get("REQ")) && "Upload".equals(action)) {
                    Map<String, String> upload = req;
                    uploads.execute(() -> upload(upload, out));
                }
            }
        } catch (IOException e) {
            System.out.println("connection error: " + e);
        } finally {
            uploads.shutdownNow();
            System.out.println("disconnected " + s.getRemoteSocketAddress());
        }
    }

    /** The ServerState lines (Version .. Duration); this frame plays nothing, so the play fields are 0. */
    static String serverState() {
        return "Version:1\n" + "AirshareApkVersion:1\n" + "Volume:100\n" + "ScaleMode:0\n" + "MediaType:0\n"
                + "PlayStatus:0\n" + "PlayPos:0\n" + "Duration:0\n";
    }

    /** One header block; an empty map for a lone empty line, null at end of stream. */
    static Map<String, String> readBlock(InputStream in) throws IOException {
        Map<String, String> block = new LinkedHashMap<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int c = in.read();
            if (c == -1) {
                return block.isEmpty() ? null : block;
            }
            if (c != '\n') {
                line.write(c);
                continue;
            }
            String text = line.toString(StandardCharsets.UTF_8);
            line.reset();
            if (text.endsWith("\r")) {
                text = text.substring(0, text.length() - 1);
            }
            if (text.isEmpty()) {
                return block;
            }
            int colon = text.indexOf(':');
            if (colon > 0) {
                block.put(text.substring(0, colon), text.substring(colon + 1));
            }
        }
    }

    static void write(OutputStream out, String block) throws IOException {
        synchronized (out) {
            out.write(block.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    static void report(OutputStream out, int state, String fileName, int percent) {
        String block = "ExtraAction:Upload\n" + "State:" + state + "\n" + "FileName:" + fileName + "\n"
                + (state == 2 ? "Percent:" + percent + "\n" : "") + "\n";
        try {
            write(out, block);
        } catch (IOException e) {
            System.out.println("report failed: " + e);
        }
    }

    // ---- upload ----

    static void upload(Map<String, String> req, OutputStream out) {
        String fileName = req.getOrDefault("FileName", "");
        String host = req.getOrDefault("Host", "");
        report(out, 1, fileName, 0);
        Path target = saveDir.resolve(baseName(fileName));
        try {
            URL url = new URL(host + encodePath(fileName));
            System.out.println("upload: fetching " + url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            int status = conn.getResponseCode();
            if (status != 200) {
                throw new IOException("HTTP " + status);
            }
            long total = conn.getContentLengthLong();
            if (total < 0 && req.get("FileLen") != null) {
                total = Long.parseLong(req.get("FileLen").trim());
            }
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = conn.getInputStream(); OutputStream file = Files.newOutputStream(target)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    file.write(buf, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        report(out, 2, fileName, percent);
                        lastPercent = percent;
                    }
                }
            }
            if (total >= 0 && done != total) {
                throw new IOException("got " + done + " of " + total + " bytes");
            }
            System.out.println("upload: saved " + target + " (" + done + " bytes)");
            report(out, 3, fileName, 100);
        } catch (Exception e) {
            System.out.println("upload: failed " + fileName + ": " + e);
            try {
                Files.deleteIfExists(target);
            } catch (IOException ignored) {
            }
            report(out, 4, fileName, 0);
        }
    }

    static String baseName(String path) {
        String n = path.substring(path.lastIndexOf('/') + 1);
        return n.isEmpty() || n.equals(".") || n.equals("..") ? "upload.bin" : n;
    }

    /** Percent-encodes everything but unreserved characters and '/', as the StreamServer URL-decodes the path. */
    static String encodePath(String path) {
        StringBuilder sb = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~' || c == '/') {
                sb.append((char) c);
            } else {
                sb.append('%').append(String.format("%02X", c));
            }
        }
        return sb.toString();
    }
}
