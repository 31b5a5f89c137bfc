package obmenix;

import static fenvemex.StandIn.await;
import static garrerex.DentalUnitEvent.Types.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fenvemex.DentalUnitProxyImpl;
import fenvemex.StandIn;
import garrerex.DentalUnit;
import garrerex.DentalUnitEvent.Types;
import garrerex.DentalUnitSettings;
import garrerex.GARREREX;
import garrerex.exceptions.WrongSettingFormatException;
import garrerex.exceptions.WrongUnitTypeException;

class CompactSettingsTransferTest
{
	/**
	 * A concurrent set, because the listener adds from the library's thread while the test reads
	 * and clears it.
	 */
	private final Set<Types> seen = ConcurrentHashMap.newKeySet();
	private final List<DentalUnitProxyImpl> proxies = new ArrayList<>();

	@AfterEach
	void stop()
	{
		proxies.forEach(DentalUnitProxyImpl::killProxy);
	}

	/** A library unit, connected through a proxy in this process to the stand-in unit. */
	private DentalUnit connect(StandIn unit, File dir) throws Exception
	{
		DentalUnitProxyImpl p = StandIn.proxy(dir, unit.port());
		proxies.add(p);
		DentalUnit u = GARREREX.createDentalUnit(GARREREX.getConnection("127.0.0.1", p.getPort()));
		u.addEventListener(e -> seen.add(e.getType()));
		assertTrue(await(() -> seen.contains(CONNECTION_ESTABLISHED), 30000));
		return u;
	}

	private static byte[] changed(DentalUnitSettings s)
	{
		// The clone keeps the unit's own settings array untouched; bytes wrap on overflow, so 126
		// becomes -127.
		byte[] b = s.getSettings().clone();
		for (int i = 0; i < b.length; i++)
			b[i] += 3;
		return b;
	}

	private boolean transfer(boolean ok) throws InterruptedException
	{
		boolean done = await(() -> seen.contains(ok ? SETTINGS_TRANSFER_SUCCESS : SETTINGS_TRANSFER_FAILED), 20000);
		// The set is cleared even on timeout, so a late event cannot satisfy the next wait.
		seen.clear();
		return done;
	}

	@Test
	void settingsAsReportedRoundTripAndChangedSettingsAreTakenForBothUnitTypes(@TempDir File dir) throws Exception
	{
		for (int type = 1; type <= 2; type++) {
			try (StandIn unit = new StandIn(type)) {
				DentalUnit u = connect(unit, new File(dir, "u" + type));
				byte[] us = u.getUserSettings().getSettings(), cs = u.getConfigurationSettings().getSettings();
				// User settings are 190 bytes for type 1 and 202 for type 2, while configuration
				// settings are 76 bytes for both.
				assertEquals(type == 1 ? 190 : 202, us.length);
				assertArrayEquals(new byte[] { 10, 20, 30, 40, 50, 60 }, Arrays.copyOfRange(us, 88, 94)); // its op light
				assertEquals(76, cs.length);
				// Settings built from the reported bytes must keep them exactly.
				assertArrayEquals(us, GARREREX.createUserSettings(us, type, "", null).getSettings());
				assertArrayEquals(cs, GARREREX.createConfigurationSettings(cs, type, "", null).getSettings());

				byte[] u2 = changed(u.getUserSettings()), c2 = changed(u.getConfigurationSettings());
				DentalUnitSettings user = GARREREX.createUserSettings(u2, type, "", null);
				DentalUnitSettings conf = GARREREX.createConfigurationSettings(c2, type, "", null);
				if (type == 1) {
					// A type 1 unit rejects each kind passed as the other, and rejects type 2
					// settings by unit type.
					assertThrows(WrongSettingFormatException.class, () -> u.setUserSettings(conf));
					assertThrows(WrongSettingFormatException.class, () -> u.setConfigurationSettings(user));
					assertThrows(WrongUnitTypeException.class,
						() -> u.setUserSettings(GARREREX.createUserSettings(new byte[202], 2, "", null)));
					// Type 1 sends the two kinds one at a time, waiting for a success after each.
					u.setUserSettings(user);
					assertTrue(transfer(true));
					u.setConfigurationSettings(conf);
				}
				else {
					// Type 2 sends both kinds in one call, so a single success is awaited below.
					u.setSettings(user, conf);
				}
				assertTrue(transfer(true));
				// Reading back shows the unit now holds the changed bytes.
				assertArrayEquals(u2, u.getUserSettings().getSettings());
				assertArrayEquals(c2, u.getConfigurationSettings().getSettings());
			}
		}
	}

	@Test
	void userSettingsAloneAreTakenByATypeTwoUnit(@TempDir File dir) throws Exception
	{
		try (StandIn unit = new StandIn(2)) {
			DentalUnit u = connect(unit, dir);
			u.setUserSettings(GARREREX.createUserSettings(changed(u.getUserSettings()), 2, "", null));
			assertTrue(transfer(true));
		}
	}

	@Test
	void aUnitThatDoesNotTakeSettingsFailsTheTransfer(@TempDir File dir) throws Exception
	{
		try (StandIn unit = new StandIn(1)) {
			// This unit does not take settings, so every transfer must end in failure.
			unit.configure(false, false, -1);
			DentalUnit u = connect(unit, dir);
			u.setUserSettings(GARREREX.createUserSettings(changed(u.getUserSettings()), 1, "", null));
			assertTrue(transfer(false));
			// configuration settings alone: the proxy sends nothing without user settings
			u.setSettings(null, GARREREX.createConfigurationSettings(changed(u.getConfigurationSettings()), 1, "", null));
			assertTrue(transfer(false));
		}
	}
}
