package fenririo;

import java.util.MissingResourceException;

import lanvalin.GarrerexRes;

/**
 * Diagnostic texts of the Sovereign unit, from the bundle fenririo/SovereignDiagnosticTexts, keyed
 * by the code as GARREREX passes it (group * 1000 + number, so "6-7" is 6007).
 */
public class SovereignDiagnosticCodes extends GarrerexRes {

    private static final String BUNDLE = "fenririo.SovereignDiagnosticTexts";

    private SovereignDiagnosticCodes() {
    }

    /** @return the text, or null if the code has none */
    public static String getDiagnosticText(int code) {
        try {
            return getResString(getResBundle(BUNDLE), Integer.toString(code));
        }
        catch (MissingResourceException ex) {
            return null;
        }
    }
}
