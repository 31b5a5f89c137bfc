/*
 * Tests DentalUnitProxyImpl, which stands between GARREREX clients and StandIn, a simulated
 * Compact unit on loopback that notes the key and lock bytes it receives. Each test builds a proxy
 * from a config file written into a temporary folder and uses it through clients or the proxy's
 * own methods. Each test kills the proxy in a finally block, so it does not outlive the test.
 * Local subclasses of StandIn override nextMessage to corrupt, delay or replace the unit's
 * replies.
 */
package fenvemex;

import static fenvemex.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent.Types;
import garrerex.GARREREX;

class ProxyTest
{
	/**
	 * This is an instance field, so each test method gets its own folder.
	 */
	@TempDir
	File dir;

	static DentalUnit client(DentalUnitProxyImpl p) throws Exception
	{
		// The client connects to the port the proxy listens on, as written in its config.
		return GARREREX.createDentalUnit(GARREREX.getConnection("127.0.0.1", p.getPort()));
	}

	@Test
	void keyPressedThroughTheProxyShowsOnTheUnit() throws Exception
	{
		try (StandIn unit = new StandIn(1)) {
			DentalUnitProxyImpl p = StandIn.proxy(dir, unit.port());
			try {
				DentalUnit a = client(p);
				assertTrue(a.pressKey(42, 100));
				// await polls every 50 ms; the key has to reach the unit, and the unit's display,
				// read through the client, must show "  42".
				assertTrue(await(() -> unit.key == 42 && new String(a.getDisplayData()).equals("  42"), 5000));
				a.releaseKey();
				assertTrue(await(() -> unit.key == 0, 3000));
			}
			finally {
				p.killProxy();
			}
		}
	}

	@Test
	void aKeyHeldByOneClientIsNotTakenOrReleasedByAnother() throws Exception
	{
		try (StandIn unit = new StandIn(1)) {
			DentalUnitProxyImpl p = StandIn.proxy(dir, unit.port());
			try {
				DentalUnit a = client(p), b = client(p);
				assertTrue(a.pressKey(42, 100));
				// While a holds the key, b's press returns false and b's release does not reach
				// the unit; the sleep gives such a release time to arrive before the key is
				// checked.
				assertFalse(b.pressKey(7, 100));
				b.releaseKey();
				Thread.sleep(500);
				assertEquals(42, unit.key);
				a.closeConnection(); // closing releases the key it holds
				assertTrue(await(() -> unit.key == 0, 3000));
				assertTrue(b.pressKey(7, 100));
				assertTrue(await(() -> unit.key == 7, 3000));
			}
			finally {
				p.killProxy();
			}
		}
	}

	@Test
	void lockAndReleaseReachTheUnitAndTheDefaultLockStateIsKept() throws Exception
	{
		try (StandIn unit = new StandIn(2)) {
			DentalUnitProxyImpl p = StandIn.proxy(dir, unit.port());
			try {
				DentalUnit a = client(p);
				// The lock byte is 0 before locking, 0xFF after lockUnit, and 0 again after
				// release.
				assertTrue(await(() -> unit.lock == 0, 3000));
				a.lockUnit();
				assertTrue(await(() -> unit.lock == 0xFF, 3000));
				a.releaseUnitLock();
				assertTrue(await(() -> unit.lock == 0, 3000));
				// LOCK_ALL is kept as default lock state 1; setting 5 leaves the state unchanged.
				a.setDefaultLockState(DentalUnit.LOCK_ALL);
				assertEquals(1, p.getDefaultLockState());
				p.setDefaultLockState(5); // neither lock nor release: ignored
				assertEquals(1, p.getDefaultLockState());
			}
			finally {
				p.killProxy();
			}
		}
	}

	@Test
	void recordedTrafficIsPlayedBackWithNoUnitRunning() throws Exception
	{
		String rec = new File(dir, "unit.rec").getPath();
		int port;
		try (StandIn unit = new StandIn(1)) {
			port = unit.port();
			DentalUnitProxyImpl p = StandIn.proxy(dir, port, "-record", rec);
			assertTrue(await(() -> new File(rec).length() > 8000, 8000));
			p.killProxy();
		}
		File play = new File(dir, "play");
		play.mkdir();
		// Second phase: a new folder and the same unit port, with no unit listening, so the events
		// the client gets come from the playback.
		DentalUnitProxyImpl p = StandIn.proxy(play, port, "-playback", rec);
		try {
			Set<Types> seen = ConcurrentHashMap.newKeySet();
			DentalUnit a = client(p);
			a.addEventListener(e -> seen.add(e.getType()));
			assertTrue(await(() -> seen.containsAll(Set.of(Types.CONNECTION_ESTABLISHED, Types.CHAIR_SEAT_HEIGHT)), 8000));
			assertEquals("Unit" + port, a.getUnitName());
		}
		finally {
			p.killProxy();
		}
	}

	@Test
	void unitMessagesWithAWrongChecksumAreRefused() throws Exception
	{
		// While bad is set, the lowest bit of byte 5 of each reply is flipped; the proxy must then
		// report that the unit is not connected, and connect within eight seconds once replies are
		// correct again.
		class Corrupt extends StandIn
		{
			volatile boolean bad = true;

			Corrupt() throws java.io.IOException
			{
				super(1);
			}

			@Override
			protected byte[] nextMessage()
			{
				byte[] m = super.nextMessage();
				m[5] ^= bad ? 1 : 0;
				return m;
			}
		}
		try (Corrupt unit = new Corrupt()) {
			DentalUnitProxyImpl p = StandIn.proxy(dir, unit.port());
			try {
				// A lock byte of 0 shows the proxy's messages still reach the unit even though its
				// replies are refused.
				assertTrue(await(() -> unit.lock == 0, 3000)); // the unit is answering
				Thread.sleep(1500);
				assertFalse(p.isUnitConnected());
				unit.bad = false;
				assertTrue(await(() -> { try { return p.isUnitConnected(); } catch (Exception e) { return false; } }, 8000));
			}
			finally {
				p.killProxy();
			}
		}
	}

	@Test
	void onlyClientsFromTheAcceptListGetAConnection() throws Exception
	{
		try (StandIn unit = new StandIn(1)) {
			for (String host : new String[] { "192.0.2.1", "localhost" }) {
				File d = new File(dir, host), f = StandIn.config(d, StandIn.freePort(), StandIn.freePort(), unit.port(), null, 0);
				Files.writeString(f.toPath(), Files.readString(f.toPath()).replace("<listen-to",
					"<accept-connection-from ip-address=\"" + host + "\"/><listen-to"));
				DentalUnitProxyImpl p = new DentalUnitProxyImpl(new String[] { "-noautoconnect" }, f);
				try {
					if (host.equals("localhost"))
						assertEquals("Unit" + unit.port(), GARREREX.createDentalUnit(GARREREX.getConnection(1, "127.0.0.1", p.getPort())).getUnitName());
					else
						assertThrows(RemoteException.class, () -> GARREREX.getConnection(1, "127.0.0.1", p.getPort()));
				}
				finally {
					p.killProxy();
				}
			}
		}
	}

	@Test
	void anAdapterAddressWithoutAPortIsTakenWithTheDefaultPort() throws Exception
	{
		// The port string is empty; the test passes if talkToUnit and close throw nothing.
		CompactUnitEtherComm comm = new CompactUnitEtherComm(new DentalUnitProxyImpl());
		comm.talkToUnit("127.0.0.1", "", "");
		comm.close();
	}

	@Test
	void terminalModeBegunDuringASlowCycleGetsTheUnitToItself() throws Exception
	{
		class Slow extends StandIn
		{
			volatile boolean slow;
			final CountDownLatch late = new CountDownLatch(1);

			Slow() throws java.io.IOException
			{
				super(1);
			}

			@Override
			protected byte[] nextMessage()
			{
				// The latch is counted down before the sleep, so terminal mode starts while the
				// proxy is still waiting for this late reply.
				if (slow) { // this cycle's answer comes 3 s late
					slow = false;
					late.countDown();
					try {
						Thread.sleep(3000);
					}
					catch (InterruptedException e) {
					}
				}
				return super.nextMessage();
			}
		}
		try (Slow unit = new Slow()) {
			DentalUnitProxyImpl p = StandIn.proxy(dir, unit.port());
			try {
				assertTrue(await(() -> unit.lock == 0, 3000));
				unit.slow = true;
				assertTrue(unit.late.await(3, TimeUnit.SECONDS));
				p.initTerminalMode();
				byte[] reset = { (byte) 0xa7, 'R', 'E', 'S', 'E', 'T', 'A', 'U', 0 };
				// The nine bytes sent come back as they are, and the next call, with nothing to
				// send, returns the unit's "BOOT\r\n" line.
				assertArrayEquals(reset, p.talkToTerminal(reset, false, 9, 0));
				assertEquals("BOOT\r\n", new String(p.talkToTerminal(null, false, 0, '\n')));
			}
			finally {
				p.killProxy();
			}
		}
	}

	@Test
	void anAutoConnectionClosesItsSocketOnceItHasSentItsLine() throws Exception
	{
		try (StandIn unit = new StandIn(1); ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The test's ServerSocket plays the server the proxy auto-connects to.
			String[] args = { "adapter-ip=127.0.0.1", "adapter-port=" + unit.port(), "proxy-listen-port=" + StandIn.freePort(),
				"server-ip=127.0.0.1", "server-port=" + server.getLocalPort(), "unitname=Auto" };
			LocalDentalUnitProxyImpl p = new LocalDentalUnitProxyImpl(args);
			p.connect(args);
			server.setSoTimeout(10000);
			try (Socket s = server.accept()) {
				// The read timeout turns a hang into an exception, so reading -1 after the first
				// line proves the proxy closed the socket.
				s.setSoTimeout(3000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				assertTrue(in.readLine().startsWith("conn.establish: source=dentalunitproxy"));
				assertEquals(-1, in.read());
			}
			finally {
				p.close();
			}
		}
	}

	@Test
	void aRecordingProxyKeepsRunningWhenTheAdapterStopsSending() throws Exception
	{
		String rec = new File(dir, "unit.rec").getPath();
		try (ServerSocket adapter = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// This adapter accepts one connection, ends its own output stream, and drains whatever
			// the proxy sends; as a daemon thread it cannot keep the JVM running.
			Thread t = new Thread(() -> {
				try (Socket s = adapter.accept()) {
					s.shutdownOutput(); // the adapter's end of the stream: reads give -1
					s.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
				}
				catch (java.io.IOException e) {
				}
			});
			t.setDaemon(true);
			t.start();
			DentalUnitProxyImpl p = StandIn.proxy(dir, adapter.getLocalPort(), "-record", rec);
			try {
				// each read that gets nothing is recorded as one zero byte
				assertTrue(await(() -> new File(rec).length() >= 3, 8000));
			}
			finally {
				p.killProxy();
			}
		}
	}

	@Test
	void aReplyHeaderOfThirtyTwoFramesIsReadAndTheProxyGoesOn() throws Exception
	{
		class Noisy extends StandIn
		{
			volatile boolean noise = true;

			Noisy() throws java.io.IOException
			{
				super(1);
			}

			@Override
			protected byte[] nextMessage()
			{
				// The 224 bytes are 32 frames of 7 zero bytes each. The proxy must still connect
				// afterwards, and noise being false shows the replacement reply was sent.
				byte[] m = super.nextMessage();
				if (noise) { // line noise: header 0xDF, 32 frames of zeros
					noise = false;
					return new byte[32 * 7];
				}
				return m;
			}
		}
		try (Noisy unit = new Noisy()) {
			DentalUnitProxyImpl p = StandIn.proxy(dir, unit.port());
			try {
				assertTrue(await(() -> { try { return p.isUnitConnected(); } catch (Exception e) { return false; } }, 8000));
				assertFalse(unit.noise);
			}
			finally {
				p.killProxy();
			}
		}
	}
}
