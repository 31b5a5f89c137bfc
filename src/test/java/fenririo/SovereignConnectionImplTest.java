/*
 * Runs SovereignConnectionImpl against a loopback ServerSocket that plays the unit: the test reads
 * the lines the connection sends and writes the replies itself. It covers the opening requests,
 * how incoming lines are queued, and what happens when either side closes.
 */
package fenririo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

/** The connection against a peer that the test plays line by line. */
class SovereignConnectionImplTest {

    @Test
    void asksForTheConfigurationQueuesLinesWithoutHeartbeatsAndEndsWithClosed() throws Exception {
        // Port 0 picks a free port, and the server listens only on the loopback address.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SovereignConnectionImpl conn = new SovereignConnectionImpl(
                    new Socket("127.0.0.1", server.getLocalPort()), true);
            Socket peer = server.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), "ISO-8859-1"));
            // With true, the connection sends cmd.autoconnect before the configuration request;
            // with false, only the request is sent, as the second test shows.
            assertEquals("cmd.autoconnect", in.readLine());
            assertEquals("req.config.unit: info=*", in.readLine());

            // With nothing received yet, getMessages returns an empty collection and comes back
            // within three seconds.
            long start = System.currentTimeMillis();
            assertTrue(conn.getMessages().isEmpty());
            assertTrue(System.currentTimeMillis() - start < 3000);

            PrintWriter out = new PrintWriter(peer.getOutputStream(), true);
            out.println("rep.config.unit.name: Suvi");
            out.println("event.heartbeat");
            out.println("rep.config.eof: true");
            LinkedList<Msg> msgs = new LinkedList<Msg>();
            // The loop stops at two messages because the heartbeat line is never queued.
            while (msgs.size() < 2) {
                msgs.addAll(conn.getMessages());
            }
            assertEquals("[rep.config.unit.name: Suvi, rep.config.eof: true]", msgs.toString());
            assertTrue(conn.isConnected() && conn.isAlive());
            // getUnitAddress(true) gives the peer as ip:port.
            assertEquals("127.0.0.1:" + server.getLocalPort(), conn.getUnitAddress(true));

            // Closing the peer's side makes the connection queue MSG_CONNECTION_CLOSED as its last
            // message and report that it is neither connected nor alive.
            peer.close();
            msgs.clear();
            while (msgs.isEmpty()) {
                msgs.addAll(conn.getMessages());
            }
            assertEquals(SovereignMsg.MSG_CONNECTION_CLOSED, msgs.getLast().getStringData());
            assertFalse(conn.isConnected() || conn.isAlive());
            assertTrue(conn.getDentalUnit() instanceof Sovereign);
        }
    }

    @Test
    void aConnectionMadeByTheLibraryOnlyAsksForTheConfiguration() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SovereignConnectionImpl conn = new SovereignConnectionImpl(
                    new Socket("127.0.0.1", server.getLocalPort()), false);
            Socket peer = server.accept();
            assertEquals("req.config.unit: info=*",
                    new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
            conn.closeConnection();
            // closeConnection closes the socket, so the peer's next read reaches end of stream.
            assertEquals(-1, peer.getInputStream().read());
            peer.close();
        }
    }
}
