/* Stand-in for a Sovereign dental unit (a device) on loopback. Over TCP it answers what
 * fenririo/SovereignConnectionImpl, Sovereign and TFTPWorker send: the configuration handshake,
 * heartbeats every 2 s, settings transfer and firmware upload requests with their ready events
 * (the firmware is installed with progress events), and TFTP reads and writes in 512-byte blocks.
 * Its HTTP server serves the unit's CGI paths (settings download, settings and firmware upload);
 * a request must carry basic authentication, whose password it does not check (it holds none).
 * It keeps its files in its folder: users.tar, unitconf.tar, installed firmware, TFTP files.
 *
 * java sovereignunit.SovereignUnit [listenport=6811] [httpport=80] [dir=.] [name=Sovereign]
 *      [firmware=1.0.0] */
package sovereignunit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SovereignUnit {

    static final String USER_FILE = "users.tar";
    static final String CONFIG_FILE = "unitconf.tar";
    static final int BLOCK = 512;

    private final ServerSocket m_server;
    private final HttpServer m_http;
    private final File m_dir;
    private final String m_name;
    private final String m_firmware;
    /** Files posted over HTTP, by file name, until the ready event over TCP says what they are. */
    private final Map<String, byte[]> m_posted = new HashMap<String, byte[]>();
    private volatile boolean m_installing = false;

    public SovereignUnit(int listenPort, int httpPort, File dir, String name, String firmware) throws IOException {
        m_dir = dir;
        dir.mkdirs();
        m_name = name;
        m_firmware = firmware;
        InetAddress lo = InetAddress.getLoopbackAddress();
        m_server = new ServerSocket(listenPort, 5, lo);
        m_http = HttpServer.create(new InetSocketAddress(lo, httpPort), 5);
        m_http.createContext("/cgi-bin/", this::cgi);
        m_http.start();
        new Thread(this::acceptLoop, "SovereignUnit-accept").start();
    }

    public int getListenPort() {
        return m_server.getLocalPort();
    }

    public int getHttpPort() {
        return m_http.getAddress().getPort();
    }

    public void close() throws IOException {
        m_server.close();
        m_http.stop(0);
    }

    private void acceptLoop() {
        while (!m_server.isClosed()) {
            try {
                Socket s = m_server.accept();
                new Thread(new Conn(s), "SovereignUnit-" + s.getPort()).start();
            }
            catch (IOException e) {
                if (!m_server.isClosed()) System.out.println("accept: " + e);
            }
        }
    }

    // ---- HTTP: the CGI paths ----

    private void cgi(HttpExchange ex) throws IOException {
        try {
            if (!hasBasicAuth(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + m_name + "\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            String path = ex.getRequestURI().getPath();
            String file = path.endsWith("/download_user.cgi") ? USER_FILE
                : path.endsWith("/download_config.cgi") ? CONFIG_FILE : null;
            if (file != null && ex.getRequestMethod().equals("GET")) {
                File f = new File(m_dir, file);
                if (!f.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] data = Files.readAllBytes(f.toPath());
                ex.getResponseHeaders().add("Content-disposition", "attachment; filename=\"" + file + "\"");
                ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
                ex.getResponseBody().write(data);
            }
            else if ((path.endsWith("/upload_user.cgi") || path.endsWith("/upload_config.cgi"))
                    && ex.getRequestMethod().equals("POST")) {
                ex.sendResponseHeaders(keepPosted(ex) ? 200 : 400, -1);
            }
            else {
                ex.sendResponseHeaders(404, -1);
            }
        }
        finally {
            ex.close();
        }
    }

    private static boolean hasBasicAuth(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) return false;
        try {
            return new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1).indexOf(':') > 0;
        }
        catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Keeps the form field "userfile" of a multipart/form-data POST under its file name. */
    private boolean keepPosted(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return false;
        String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !part.substring(0, h).contains("name=\"userfile\"")) continue;
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
            if (!m.find() || !part.endsWith("\r\n")) return false;
            byte[] data = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            synchronized (m_posted) {
                m_posted.put(new File(m.group(1)).getName(), data);
            }
            System.out.println("received " + m.group(1) + " (" + data.length + " bytes)");
            return true;
        }
        return false;
    }

    private byte[] takePosted(String filename) {
        synchronized (m_posted) {
            return filename == null ? null : m_posted.remove(filename);
        }
    }

    // ---- TCP: one connection ----

    private class Conn implements Runnable {
        private final Socket m_socket;
        private final Writer m_out;
        private byte[] m_readData;           // TFTP read: the file being sent
        private int m_readBlock;
        private String m_writeFile;          // TFTP write: the file being received
        private ByteArrayOutputStream m_writeData;

        Conn(Socket s) throws IOException {
            m_socket = s;
            m_out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
        }

        public void run() {
            System.out.println("connected: " + m_socket.getRemoteSocketAddress());
            Thread heartbeat = new Thread(() -> {
                while (send("event.heartbeat")) {
                    try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
                }
            }, "SovereignUnit-heartbeat");
            heartbeat.setDaemon(true);
            heartbeat.start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(m_socket.getInputStream(), StandardCharsets.ISO_8859_1))) {
                String line;
                while ((line = in.readLine()) != null) {
                    handle(line);
                }
            }
            catch (IOException e) {
                System.out.println("connection: " + e);
            }
            try { m_socket.close(); } catch (IOException e) { }
            System.out.println("disconnected: " + m_socket.getRemoteSocketAddress());
        }

        private boolean send(String line) {
            synchronized (m_out) {
                try {
                    m_out.write(line + "\n");
                    m_out.flush();
                    return true;
                }
                catch (IOException e) {
                    return false;
                }
            }
        }

        private void handle(String line) throws IOException {
            int c = line.indexOf(':');
            String type = (c < 0 ? line : line.substring(0, c)).trim();
            Map<String, String> p = new HashMap<String, String>();
            for (String kv : (c < 0 ? "" : line.substring(c + 1)).trim().split("\\s+")) {
                int eq = kv.indexOf('=');
                if (eq > 0) p.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
            if (type.startsWith("req.config.")) {
                send("rep.config.unit.name: " + m_name);
                send("rep.config.unit: info=protocol version=1.0.0");
                send("rep.config.unit: info=mainboard version=" + m_firmware);
                send("rep.config.eof: true");
            }
            else if (type.equals("req.setting.transfer")) {
                send(m_installing ? "rep.setting.transfer.nok:" : "rep.setting.transfer.ok:");
            }
            else if (type.equals("event.status.setting.uploaded")) {
                keepFile(takePosted(p.get("filename")), "user".equals(p.get("type")) ? USER_FILE : CONFIG_FILE);
            }
            else if (type.equals("req.firmware.upload")) {
                send(m_installing ? "rep.firmware.upload.nok:" : "rep.firmware.upload.ok:");
            }
            else if (type.equals("event.status.firmware.uploaded")) {
                install(takePosted(p.get("filename")), p.get("filename"));
            }
            else if (type.equals("req.tftp.rrq")) {
                File f = new File(m_dir, String.valueOf(p.get("file")));
                if (!f.isFile()) {
                    send("req.tftp.err: code=1");   // file not found
                    return;
                }
                m_readData = Files.readAllBytes(f.toPath());
                sendBlock(1);
            }
            else if (type.equals("rep.tftp.ack") && m_readData != null) {
                int n = Integer.parseInt(p.get("block"));
                if (n != m_readBlock) send("req.tftp.err: code=5");   // unknown transfer id
                else if (m_readData.length - (n - 1) * BLOCK < BLOCK) m_readData = null;   // short block: done
                else sendBlock(n + 1);
            }
            else if (type.equals("req.tftp.wrq")) {
                m_writeFile = p.get("file");
                m_writeData = new ByteArrayOutputStream();
                send("rep.tftp.ack: block=0");
            }
            else if (type.equals("req.tftp.data") && m_writeFile != null) {
                byte[] data = fromHex(p.get("data"));
                m_writeData.write(data);
                if (data.length < BLOCK) {
                    try {
                        Files.write(new File(m_dir, m_writeFile).toPath(), m_writeData.toByteArray());
                    }
                    catch (IOException e) {
                        m_writeFile = null;
                        send("req.tftp.err: code=2");   // access violation
                        return;
                    }
                    System.out.println("TFTP received " + m_writeFile + " (" + m_writeData.size() + " bytes)");
                    m_writeFile = null;
                }
                send("rep.tftp.ack: block=" + p.get("block"));
            }
            else if (type.equals("req.tftp.err")) {
                m_readData = null;
                m_writeFile = null;
            }
            else if (!type.equals("event.status.setting.downloaded") && !type.equals("cmd.autoconnect")) {
                System.out.println("not understood: " + line);
            }
        }

        private void sendBlock(int n) {
            int off = (n - 1) * BLOCK;
            int len = Math.min(BLOCK, m_readData.length - off);
            m_readBlock = n;
            StringBuilder hex = new StringBuilder();
            for (int i = off; i < off + len; i++) hex.append(String.format("%02X", m_readData[i] & 0xFF));
            send("req.tftp.data: block=" + n + " data=" + hex);
        }

        /** Installs a firmware file (a tar archive) in ten steps of 100 ms, telling the progress. */
        private void install(byte[] data, String filename) {
            if (data == null || data.length < 262
                    || !new String(data, 257, 5, StandardCharsets.ISO_8859_1).equals("ustar")) {
                send("event.status.firmware.uploaded: progress=-1");
                return;
            }
            m_installing = true;
            new Thread(() -> {
                try {
                    keepFile(data, new File(filename).getName());
                    for (int p = 10; p <= 100; p += 10) {
                        Thread.sleep(100);
                        if (p == 100) m_installing = false;
                        send("event.status.firmware.uploaded: progress=" + p);
                    }
                }
                catch (Exception e) {
                    m_installing = false;
                    send("event.status.firmware.uploaded: progress=-1");
                }
            }, "SovereignUnit-install").start();
        }
    }

    private void keepFile(byte[] data, String name) throws IOException {
        if (data == null) {
            System.out.println("nothing was posted for " + name);
            return;
        }
        Files.write(new File(m_dir, name).toPath(), data);
        System.out.println("kept " + name + " (" + data.length + " bytes)");
    }

    private static byte[] fromHex(String hex) {
        if (hex == null) return new byte[0];
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> set = new HashMap<String, String>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq > 0) set.put(a.substring(0, eq).toLowerCase(), a.substring(eq + 1));
        }
        SovereignUnit unit = new SovereignUnit(Integer.parseInt(set.getOrDefault("listenport", "6811")),
            Integer.parseInt(set.getOrDefault("httpport", "80")), new File(set.getOrDefault("dir", ".")),
            set.getOrDefault("name", "Sovereign"), set.getOrDefault("firmware", "1.0.0"));
        System.out.println("Sovereign unit stand-in " + unit.m_name + " on 127.0.0.1:" + unit.getListenPort()
            + ", HTTP on 127.0.0.1:" + unit.getHttpPort() + ", files in " + unit.m_dir.getAbsolutePath());
    }
}
