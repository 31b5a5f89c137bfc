package obmenix;

import static fenvemex.StandIn.await;
import static garrerex.DentalUnitEvent.Types.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fenvemex.DentalUnitProxyImpl;
import fenvemex.StandIn;
import garrerex.DentalUnit;
import garrerex.DentalUnitEvent.Types;
import garrerex.GARREREX;

class CompactUnitTest
{
	@Test
	void libraryGetsTheUnitsEventsAndDataAndLosesTheUnitWhenItStops(@TempDir File dir) throws Exception
	{
		StandIn unit = new StandIn(2);
		DentalUnitProxyImpl p = StandIn.proxy(dir, unit.port());
		try {
			DentalUnit u = GARREREX.createDentalUnit(GARREREX.getConnection("127.0.0.1", p.getPort()));
			Set<Types> seen = ConcurrentHashMap.newKeySet();
			u.addEventListener(e -> seen.add(e.getType()));
			// The key is pressed before the wait; the event set below must be complete within
			// 20000 ms.
			assertTrue(u.pressKey(42, 100)); // the unit shows the key as display data, indicator and help code
			assertTrue(await(() -> seen.containsAll(Set.of(CONNECTION_ESTABLISHED, DISPLAY_DATA_CHANGED, INDICATORS_CHANGED,
				HELP_CODE_CHANGED, CHAIR_SEAT_HEIGHT, OPLIGHT_LEVEL_CHANGED, INSTRUMENT_POWER_LEVEL,
				DIAGNOSTIC_CONDITION_ASSERTED, DIAGNOSTIC_CONDITION_NEGATED)), 20000), seen.toString());
			assertEquals("Unit" + unit.port(), u.getUnitName());
			assertEquals("1.02.3.045.R", u.getFirmwareVersion());
			assertEquals(2, u.getConfiguration().get(1));
			assertArrayEquals(new int[] { 100, 200, 45 }, u.getMotorLightPosition()); // length, height, angle
			// Parameter 19 has maximum 100, getParameterInfo returns the same object as the list
			// entry, and its value is one of its two ends.
			assertEquals(100, u.getParameterList().get(19).getMax());
			assertSame(u.getParameterList().get(19), u.getParameterInfo(19));
			assertTrue(Set.of(0, 100).contains(u.getParameter(19)));
			// Closing from the client side must report the loss within 3000 ms.
			u.closeConnection();
			assertTrue(await(() -> seen.contains(CONNECTION_LOST), 3000));

			DentalUnit v = GARREREX.createDentalUnit(GARREREX.getConnection("127.0.0.1", p.getPort()));
			Set<Types> lost = ConcurrentHashMap.newKeySet();
			v.addEventListener(e -> lost.add(e.getType()));
			unit.close();
			assertTrue(await(() -> lost.contains(CONNECTION_LOST), 20000));
		}
		finally {
			p.killProxy();
			unit.close();
		}
	}

	@Test
	void aSecondLossAfterTheDataResumesIsReported() throws Exception
	{
		// a connection handing over the messages queued here, an empty one as the null of a lost connection
		BlockingQueue<byte[]> q = new LinkedBlockingQueue<>();
		ProxyConnection c = (ProxyConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { ProxyConnection.class }, (o, m, a) -> {
				// getUnitMessage blocks on the queue until a message is added, and every other
				// method answers null.
				byte[] b = m.getName().equals("getUnitMessage") ? q.take() : null;
				// A zero-length array is turned into null, the way a lost connection answers.
				return b == null || b.length == 0 ? null : b;
			});
		// Twenty-five 161-byte messages are queued before initialize, so data is flowing when the
		// first loss arrives.
		for (int i = 0; i < 25; i++)
			q.add(new byte[161]);
		PlanmecaCompactUnit u = new PlanmecaCompactUnit();
		u.initialize(c);
		List<Types> seen = new CopyOnWriteArrayList<>();
		for (int lost = 1; lost <= 2; lost++) {
			u.addEventListener(e -> seen.add(e.getType())); // a loss removes the listeners
			// One empty message makes a loss, and the 25 messages after it let data resume for the
			// next round.
			q.add(new byte[0]);
			for (int i = 0; i < 25; i++)
				q.add(new byte[161]);
			// The copy is needed because the lambda can capture only an effectively final value.
			int n = lost;
			// Losses are counted across rounds, so after round two exactly 2 must have been seen.
			assertTrue(await(() -> Collections.frequency(seen, CONNECTION_LOST) == n, 5000), seen.toString());
		}
	}
}
