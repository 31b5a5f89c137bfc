/*
 * Checks what GARREREX gives for unit type 3: diagnostic texts and codes, and the settings holders
 * built from a path, a firmware version and a file.
 */
package fenririo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import garrerex.DentalUnitSettings;
import garrerex.GARREREX;

class SovereignTextsAndSettingsTest {

    @Test
    void diagnosticTextsAndCodes() {
        assertEquals("Debug unit test fault", GARREREX.getDiagnosticText(3, 6007));
        // A code with no text gets a fallback message that names the code.
        assertEquals("Missing diagnostic text for code 6008", GARREREX.getDiagnosticText(3, 6008));
        // The last three digits are set off with a hyphen: 6007 gives "6-007" and 12345 gives
        // "12-345".
        assertEquals("6-007", GARREREX.getDiagnosticCode(3, 6007));
        assertEquals("12-345", GARREREX.getDiagnosticCode(3, 12345));
    }

    @Test
    void settingsHoldersKeepTheirFile() throws Exception {
        byte[] path = "/tmp/unitconf.tar".getBytes(), file = { 1, 2, 3 };
        DentalUnitSettings config = GARREREX.createConfigurationSettings(path, 3, "1.2.0", file);
        // assertSame shows that the holder returns the very arrays it was given.
        assertSame(file, config.getSettingsFile());
        assertSame(path, config.getSettings());
        assertEquals(DentalUnitSettings.TYPE_CONFIGURATION_SETTINGS, config.getSettingsType());
        assertEquals(3, config.getUnitType());
        assertEquals("1.2.0", config.getFirmwareVersion());
        DentalUnitSettings user = GARREREX.createUserSettings(path, 3, "1.2.0", file);
        assertSame(file, user.getSettingsFile());
        assertEquals(DentalUnitSettings.TYPE_USER_SETTINGS, user.getSettingsType());
    }
}
