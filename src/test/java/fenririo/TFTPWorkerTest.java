/*
 * Tests TFTPWorker transfers through a SovereignConnectionImpl to a SovereignUnit that serves
 * files from a temporary folder. The connection and the unit are opened once for all tests and
 * closed after the last one. run drives a worker by handing it each queued message until it
 * reports that it is finished. The last test swaps in a connection that does nothing, so its
 * messages are fed in by hand and nothing is ever answered.
 */
package fenririo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import sovereignunit.SovereignUnit;

/** TFTP transfers of fenririo.TFTPWorker over a SovereignConnection to the stand-in unit. */
@Timeout(60)
class TFTPWorkerTest {

    @TempDir
    static File dir;
    static File unitDir;
    static SovereignUnit standIn;
    static SovereignConnectionImpl conn;

    @BeforeAll
    static void connect() throws Exception {
        unitDir = new File(dir, "unit");
        unitDir.mkdir();
        standIn = new SovereignUnit(0, 0, unitDir, "Bench", "1.0.0");
        // false makes the connection send only the configuration request, without cmd.autoconnect.
        conn = new SovereignConnectionImpl(new Socket("127.0.0.1", standIn.getListenPort()), false);
    }

    @AfterAll
    static void close() throws Exception {
        conn.closeConnection();
        standIn.close();
    }

    /** What a caller does: hands each message to handleMsg until the transfer is finished. */
    static void run(TFTPWorker w) throws Exception {
        // This loop polls the connection; the class timeout of 60 seconds stops it if a transfer
        // never finishes.
        while (!w.isFinished()) {
            for (Msg m : conn.getMessages()) w.handleMsg(m);
        }
    }

    @Test
    void fetchesAndSendsFilesBelowAtAndAboveMultiplesOf512() throws Exception {
        TFTPWorker w = new TFTPWorker(conn);
        // A block shorter than 512 bytes ends a transfer, so these sizes cover an empty file, one
        // short block, and files whose length is an exact multiple of 512, where the final block
        // carries no data.
        for (int n : new int[] { 0, 300, 512, 1024, 1300 }) {
            byte[] data = new byte[n];
            // Seeding with n makes each file's content the same on every run.
            new Random(n).nextBytes(data);
            Files.write(new File(unitDir, "in" + n).toPath(), data);
            File local = new File(dir, "got" + n);
            // One worker is used for every transfer, so a finished worker has to accept a new
            // request.
            w.requestFile("in" + n, local.getPath());
            run(w);
            assertArrayEquals(data, Files.readAllBytes(local.toPath()), "fetched " + n);

            w.sendData(data, "out" + n);
            run(w);
            assertEquals(TFTPWorker.TFTP_NO_ERR, w.getLastErrorCode());
            assertArrayEquals(data, Files.readAllBytes(new File(unitDir, "out" + n).toPath()), "sent " + n);
        }
    }

    @Test
    void errorReplyEndsTheTransferWithItsCode() throws Exception {
        TFTPWorker w = new TFTPWorker(conn);
        w.requestFile("missing", new File(dir, "missing").getPath());
        // An error reply comes out of handleMsg as a TFTPException thrown through run; the worker
        // keeps the code as its last error and counts as finished.
        TFTPWorker.TFTPException e = assertThrows(TFTPWorker.TFTPException.class, () -> run(w));
        assertEquals(TFTPWorker.TFTP_UERR_FILE_NOT_FOUND, e.getErrorCode());
        assertEquals(TFTPWorker.TFTP_UERR_FILE_NOT_FOUND, w.getLastErrorCode());
        assertTrue(w.isFinished());

        // the unit cannot write into a folder it does not have
        w.sendData(new byte[600], "no/such/file");
        e = assertThrows(TFTPWorker.TFTPException.class, () -> run(w));
        assertEquals(TFTPWorker.TFTP_UERR_ACCESS_VIOLATION, e.getErrorCode());

        // A second request while a send is running is refused with TRANSFER_ALREADY_ACTIVE, and
        // the running send still finishes without error.
        w.sendData(new byte[10], "busy");
        e = assertThrows(TFTPWorker.TFTPException.class, () -> w.requestFile("in0", new File(dir, "x").getPath()));
        assertEquals(TFTPWorker.TFTP_ERR_TRANSFER_ALREADY_ACTIVE, e.getErrorCode());
        run(w);
        assertEquals(TFTPWorker.TFTP_NO_ERR, w.getLastErrorCode());
    }

    @Test
    void aBlockSentAgainAfterALostAckIsWrittenOnce() throws Exception {
        // Every method of this proxy returns null, so the worker's acknowledgements go nowhere, as
        // if they were lost.
        SovereignConnection quiet = (SovereignConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SovereignConnection.class }, (p, m, a) -> null);
        TFTPWorker w = new TFTPWorker(quiet);
        File local = new File(dir, "again");
        w.requestFile("again", local.getPath());
        String block = "req.tftp.data: block=1 data=" + "AB".repeat(512);
        // Block 1 has 512 bytes and arrives twice, and block 2 has 1 byte; a length of 513 shows
        // the repeated block was written only once.
        for (String m : new String[] { block, block, "req.tftp.data: block=2 data=CD" }) w.handleMsg(new Msg(m));
        assertTrue(w.isFinished());
        assertEquals(513, local.length());
    }
}
