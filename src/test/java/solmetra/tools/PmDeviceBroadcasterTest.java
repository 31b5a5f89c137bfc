package solmetra.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import pmdevice.PmDeviceStandIn;

class PmDeviceBroadcasterTest
{
    static class Finder extends PmDeviceBroadcaster
    {
        final List<String> found = new ArrayList<String>();
        boolean timedOut;

        Finder(int port) { m_port = port; m_timeout = 500; }
        /**
         * Only the first packet.getLength() bytes of the buffer hold this reply.
         */
        protected void deviceFound(DatagramPacket packet, byte[] received) { found.add(new String(received, 0, packet.getLength())); }
        /**
         * Any exception reported by the broadcaster fails the test.
         */
        protected void handleException(Exception ex) { fail(ex); }
        protected void timeoutElapsed() { timedOut = true; }
    }

    @Test
    void findsTwoStandInDevicesAndNoneOnceTheyAreGone() throws Exception
    {
        PmDeviceStandIn devices = new PmDeviceStandIn(0, 2);
        // The daemon flag keeps serve from holding the JVM open after the test.
        Thread t = new Thread(() -> { try { devices.serve(); } catch (Exception e) { } });
        t.setDaemon(true);
        t.start();
        int port = devices.getPort();
        Finder finder = new Finder(port);
        finder.broadcast();
        // Replies may arrive in any order, so they are sorted before comparing.
        Collections.sort(finder.found);
        assertEquals(List.of("pmdevice PM-1 SN1000", "pmdevice PM-2 SN1001"), finder.found);
        assertTrue(finder.timedOut);

        devices.close();
        Finder none = new Finder(port);
        none.broadcast();
        assertTrue(none.found.isEmpty() && none.timedOut);
    }
}
