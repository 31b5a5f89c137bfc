package obmenix;

import static fenvemex.StandIn.await;
import static garrerex.DentalUnitEvent.Types.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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
			assertTrue(u.pressKey(42, 100)); // the unit shows the key as display data, indicator and help code
			assertTrue(await(() -> seen.containsAll(Set.of(CONNECTION_ESTABLISHED, DISPLAY_DATA_CHANGED, INDICATORS_CHANGED,
				HELP_CODE_CHANGED, CHAIR_SEAT_HEIGHT, OPLIGHT_LEVEL_CHANGED, INSTRUMENT_POWER_LEVEL,
				DIAGNOSTIC_CONDITION_ASSERTED, DIAGNOSTIC_CONDITION_NEGATED)), 20000), seen.toString());
			assertEquals("Unit" + unit.port(), u.getUnitName());
			assertEquals("1.02.3.045.R", u.getFirmwareVersion());
			assertEquals(2, u.getConfiguration().get(1));
			assertEquals(100, u.getParameterList().get(19).getMax());
			assertSame(u.getParameterList().get(19), u.getParameterInfo(19));
			assertTrue(Set.of(0, 100).contains(u.getParameter(19)));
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
}
