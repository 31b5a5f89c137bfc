package ralradex.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.jclouds.blobstore.BlobStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.simpleframework.xml.core.Persister;

import cloudstandin.CaseServiceStandIn;
import cloudstandin.StorageStandIn;

class CloudToolsTest
{
    @TempDir
    File dir;

    @Test
    void caseServiceCommandsResumedUploadAndDownload() throws Exception
    {
        // Port 0 lets the service take any free port, and u and p are the credentials it accepts.
        CaseServiceStandIn service = new CaseServiceStandIn(0, new File(dir, "service"), "u", "p");
        service.start();
        HttpClientTools client = new HttpClientTools("http://", "127.0.0.1", service.getPort(), null, 0, "u", "p");
        // /test answers with a header whose value is the connection test result.
        assertTrue(client.getBooleanHeader(client.executeGetString("/test"), HttpClientTools.HEADER_CONN_TEST_RESULT));

        byte[] data = new byte[700000];
        // Seed 1 makes the 700000 bytes the same on every run.
        new Random(1).nextBytes(data);
        File whole = new File(dir, "case.zip"), part = new File(dir, "part.zip"), back = new File(dir, "back.zip");
        Files.write(whole.toPath(), data);
        Files.write(part.toPath(), Arrays.copyOf(data, 350000)); // what an broken-off upload left
        // progress[0] keeps the last downloaded count reported and progress[1] the last
        // transferred count.
        int[] progress = new int[2];
        ICloudProgressCounter counter = new ICloudProgressCounter() {
            public void downloaded(int bytes) { progress[0] = bytes; }
            public void transferred(int bytes) { progress[1] = bytes; }
        };
        Header container = new BasicHeader(HttpClientTools.HEADER_CONTAINER, "6");
        Header name = new BasicHeader(HttpClientTools.HEADER_FILENAME, "case.zip");
        // The first 350000 bytes are uploaded from offset 0 under container 6 and the name
        // case.zip.
        assertEquals(200, client.executePostFileStream("/upload", part.getPath(), 0, counter, container, name).getStatusLine().getStatusCode());
        // fileInfo reports how many bytes the service already holds, here the 350000 just sent.
        long kept = client.getLongHeader(client.executePostCommand("/fileInfo", container, name), HttpClientTools.HEADER_FILE_LENGTH);
        assertEquals(350000, kept);
        // The whole file is sent again from the kept offset, with the starting byte also given in
        // a header.
        HttpResponse r = client.executePostFileStream("/upload", whole.getPath(), kept, counter, container, name,
            new BasicHeader(HttpClientTools.HEADER_STARTING_BYTE, "" + kept));
        assertEquals(200, r.getStatusLine().getStatusCode()); // the service found the whole file's checksum
        // 327680 is 5 times 65536, the last count reported while the remaining 350000 bytes were
        // sent.
        assertEquals(327680, progress[1]);

        r = client.executeResumableGetFile("/download", back.getPath(), counter, container, name);
        // The checksum header of the download must equal the MD5 of the original file.
        assertEquals(FileTools.getMD5Checksum(whole), HttpClientTools.getHeader(r, HttpClientTools.HEADER_CHECKSUM));
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        assertTrue(progress[0] > 0);
        // The account holds 700000 bytes after the resumed upload, not 1050000.
        assertEquals(700000, client.getLongHeader(client.executePostCommand("/accountInfo", container), HttpClientTools.HEADER_ACCOUNT_SIZE_USED));
        client.closeConnection();

        HttpClientTools stranger = new HttpClientTools("http://", "127.0.0.1", service.getPort(), null, 0, "u", "wrong");
        // A wrong password is answered with 401.
        assertEquals(401, stranger.executeGetString("/test").getStatusLine().getStatusCode());
    }

    @Test
    void aDownloadThatCannotBeWrittenIsNoSuccess() throws Exception
    {
        CaseServiceStandIn service = new CaseServiceStandIn(0, new File(dir, "service"), "u", "p");
        service.start();
        HttpClientTools client = new HttpClientTools("http://", "127.0.0.1", service.getPort(), null, 0, "u", "p");
        File f = new File(dir, "case.zip");
        Files.write(f.toPath(), new byte[1000]);
        Header container = new BasicHeader(HttpClientTools.HEADER_CONTAINER, "6");
        Header name = new BasicHeader(HttpClientTools.HEADER_FILENAME, "case.zip");
        client.executePostFileStream("/upload", f.getPath(), 0, null, container, name);
        // The target folder does not exist, so the file cannot be written.
        String unwritable = new File(dir, "missing/copy.zip").getPath();
        // Both download methods report 503 when the file cannot be written.
        assertEquals(503, client.executeResumableGetFile("/download", unwritable, null, container, name).getStatusLine().getStatusCode());
        assertEquals(503, client.executeGetXMLFile("/download", unwritable, container, name).getStatusLine().getStatusCode());
    }

    @Test
    void retriesOfABusyServerReuseTheConnection() throws Exception
    {
        // A raw server on the loopback address with a backlog of 50 that counts the connections it
        // accepts.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        AtomicInteger connections = new AtomicInteger();
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    connections.incrementAndGet();
                    new Thread(() -> {
                        try (s) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                            // A blank line ends each request's headers, and every request gets a
                            // 503 with a 4-byte body on the same connection.
                            for (String line; (line = in.readLine()) != null; )
                                if (line.isEmpty())
                                    s.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 4\r\n\r\nbusy".getBytes());
                        } catch (IOException e) { }
                    }).start();
                }
            } catch (IOException e) { }
        });
        t.setDaemon(true);
        t.start();
        HttpClientTools client = new HttpClientTools("http://", "127.0.0.1", server.getLocalPort(), null, 0, "u", "p");
        assertEquals(503, client.executeGetString("/test").getStatusLine().getStatusCode()); // after 5 attempts
        // All attempts went over one connection.
        assertEquals(1, connections.get());
        server.close();
    }

    /** A JCloudService pointed at a storage stand-in of its own. */
    JCloudService cloudOnStorageStandIn() throws Exception
    {
        StorageStandIn storage = new StorageStandIn(0, dir);
        storage.start();
        System.setProperty("rx.cloudEndpoint", "http://127.0.0.1:" + storage.getPort());
        return new JCloudService(null, 0);
    }

    @Test
    void theAesLevelIsKept()
    {
        assertEquals(CloudCaseParams.ENC_LEVEL_AES, new CloudCaseParams(CloudCaseParams.ENC_LEVEL_AES).getEncryptionMethod());
    }

    @Test
    void aFailedUploadLeavesTheServiceUsable() throws Exception
    {
        JCloudService cloud = cloudOnStorageStandIn();
        assertEquals(200, cloud.createContainer(6));
        // Putting into a container that does not exist returns null.
        assertNull(cloud.putCloudFile("case".getBytes(), "9", "a.zip")); // no container 9
        // The service still answers normally after the failed put.
        assertEquals(200, cloud.checkCloudContainer("6"));
    }

    @Test
    void infoAndMetadataAfterAnotherCall() throws Exception
    {
        JCloudService cloud = cloudOnStorageStandIn();
        assertEquals(200, cloud.createContainer(6));
        assertTrue(cloud.getCfInfo().contains("name=6"));
        // Reading metadata after getCfInfo must complete without throwing.
        cloud.getCloudFileMetadata("a.zip", "6");
    }

    @Test
    void storageCallsThroughJclouds() throws Exception
    {
        JCloudService cloud = cloudOnStorageStandIn();
        assertEquals(200, cloud.createContainer(6));
        assertEquals(200, cloud.checkCloudContainer("6"));
        // A container that does not exist is answered with 400.
        assertEquals(400, cloud.checkCloudContainer("7"));
        assertEquals("127.0.0.1", cloud.putCloudFile("case".getBytes(), "6", "a.zip")); // the CDN host
        assertArrayEquals("case".getBytes(), cloud.getCloudFile("6", "a.zip"));
        // Delete takes the name and the extension as separate arguments.
        assertEquals(200, cloud.deleteCloudFile("6", "a", ".zip"));
        assertNull(cloud.getCloudFile("6", "a.zip"));
        assertEquals(400, cloud.deleteCloudFile("7", "a", ".zip"));

        BlobStore store = cloud.getCloudFileContext().getBlobStore();
        // A blob with user metadata is put straight through jclouds to test metadata reading.
        store.putBlob("6", store.blobBuilder("m.zip").payload("x".getBytes()).userMetadata(Map.of("caseId", "17")).build());
        assertTrue(new JCloudService(null, 0).getCfInfo().contains("name=6"));
        JCloudService meta = new JCloudService(null, 0);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured, because the metadata is printed rather than returned, and it is
        // restored in the finally block.
        System.setOut(new PrintStream(printed));
        try {
            meta.getCloudFileMetadata("m.zip", "6");
        } finally {
            System.setOut(out);
        }
        // The printed metadata key appears in lower case.
        assertTrue(printed.toString().contains("{caseid=17}"), printed.toString());
    }

    @Test
    void encryptionAndZipEndAtTheRefusedUnlock()
    {
        CloudEncryptAndZip zip = new CloudEncryptAndZip();
        String file = new File(dir, "case.zip").getPath();
        // Each call returns false, and no zip file is left behind.
        assertFalse(zip.initZipPacket(file, "pw"));
        assertFalse(zip.zipFolderAtOnce(dir.getPath(), file, "pw"));
        assertFalse(zip.extractZip(file, dir.getPath(), "pw"));
        assertFalse(new File(file).exists());
        // initCrypt answers the refused unlock with null, which its callers use unchecked
        assertThrows(NullPointerException.class, () -> zip.encryptString("case", "pw"));
    }

    @Test
    void fileDescriptionXmlRoundTrip() throws Exception
    {
        CloudFileXML desc = new CloudFileXML();
        desc.setUserId(6);
        desc.setPatientName("Anna");
        desc.setCreateDate(20261217);
        desc.setFileSize(700000);
        desc.setFileName("case.zip");
        desc.setReceiverEmail("lab@example.org");
        File xml = new File(dir, "case.xml");
        new Persister().write(desc, xml);
        CloudFileXML back = new Persister().read(CloudFileXML.class, xml);
        // The sender email was never set, so it reads back as null.
        assertEquals(Arrays.asList(6, "Anna", 20261217, 700000, "case.zip", "lab@example.org", null),
            Arrays.asList(back.getUserId(), back.getPatientName(), back.getCreateDate(), back.getFileSize(),
                back.getFileName(), back.getReceiverEmail(), back.getSenderEmail()));
    }
}
