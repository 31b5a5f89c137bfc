package fenvemex;

import static fenvemex.StandIn.await;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent.Types;
import garrerex.GARREREX;

class ProxyTest
{
	@TempDir
	File dir;

	static DentalUnit client(DentalUnitProxyImpl p) throws Exception
	{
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
				assertTrue(await(() -> unit.lock == 0, 3000));
				a.lockUnit();
				assertTrue(await(() -> unit.lock == 0xFF, 3000));
				a.releaseUnitLock();
				assertTrue(await(() -> unit.lock == 0, 3000));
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
}
