/*
 * Checks the text and code lookups and the settings holders of the two Compact unit types,
 * numbered 1 and 2. Unknown codes are expected to come back as fallback "Missing …" texts. Each
 * settings holder accepts only the byte length of its type's layout and throws ParameterException
 * for any other length or for null.
 */
package garrerex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

import garrerex.exceptions.ParameterException;

class CompactTextsAndSettingsTest
{
	@Test
	void textsOfBothCompactUnitTypesPlainAndHtml()
	{
		// Both unit types must give identical fallback texts and the same "21.5" for code 215.
		for (int type = 1; type <= 2; type++) {
			assertEquals("Instrument flushing started", GARREREX.getFlushStatusText(type, 13));
			assertEquals("Missing diagnostic text for code 215", GARREREX.getDiagnosticText(type, 215));
			assertEquals("Missing diagnostic text for code 215", GARREREX.getDiagnosticText(type, 215, true));
			assertEquals("Missing help text for code 42", GARREREX.getHelpText(type, 42, true));
			// The expected text keeps the two spaces before the mode number exactly as the library
			// formats it.
			assertEquals("Missing description for service mode  3", GARREREX.getServiceModeText(type, 3, false));
			assertEquals("21.5", GARREREX.getDiagnosticCode(type, 215));
		}
	}

	@Test
	void diagnosticCodesAboveTheBaseAreShownInHundredths()
	{
		// Type 1 shows a code in tenths with no base, so 4096 gives 409.6; type 2 subtracts 4096
		// first and shows hundredths, so 4097 gives 0.01 and 4096 + 1234 gives 12.34.
		assertEquals("409.6", GARREREX.getDiagnosticCode(1, 4096));
		assertEquals("0.01", GARREREX.getDiagnosticCode(2, 4097));
		assertEquals("12.34", GARREREX.getDiagnosticCode(2, 4096 + 1234));
		// An unknown flush status falls back to the diagnostic-text wording rather than a
		// flush-specific one.
		assertEquals("Missing diagnostic text for code 99", GARREREX.getFlushStatusText(1, 99));
	}

	@Test
	void settingsHoldersParseTheStoredBytesOfEachLayout() throws Exception
	{
		// User settings lengths by type, indexed type - 1: 190 bytes for type 1, 202 for type 2;
		// configuration settings are 76 bytes for both.
		int[] sizes = { 190, 202 };
		for (int type = 1; type <= 2; type++) {
			byte[] b = new byte[sizes[type - 1]];
			// Seeding with the type makes the random bytes the same on every run.
			new Random(type).nextBytes(b);
			DentalUnitSettings user = GARREREX.createUserSettings(b, type, "1.02.3.045.R", null);
			// User settings only need equal contents, while the configuration holder must hand
			// back the very array it was given.
			assertArrayEquals(b, user.getSettings());
			byte[] conf = new byte[76];
			assertSame(conf, GARREREX.createConfigurationSettings(conf, type, "1.02.3.045.R", null).getSettings());
		}
	}

	@Test
	void settingsHoldersRefuseBytesOfAWrongLength()
	{
		assertThrows(ParameterException.class, () -> GARREREX.createUserSettings(new byte[189], 1, "", null));
		// 190 bytes is right for type 1 but not type 2, so the length is checked against the
		// type's own layout.
		assertThrows(ParameterException.class, () -> GARREREX.createUserSettings(new byte[190], 2, "", null));
		assertThrows(ParameterException.class, () -> GARREREX.createConfigurationSettings(new byte[75], 1, "", null));
		assertThrows(ParameterException.class, () -> GARREREX.createConfigurationSettings(new byte[77], 2, "", null));
		assertThrows(ParameterException.class, () -> GARREREX.createConfigurationSettings(null, 2, "", null));
	}
}
