/*
 * Holds a Sovereign unit's configuration for the shared settings base class, passing 3 and the
 * firmware version up to it; both byte arrays are kept as given, not copied.
 */
package fenririo;

import garrerex.AbstractConfigurationSettings;

public class SovereignConfigurationSettings extends AbstractConfigurationSettings {

    private byte[] absolutePathToSettingsFile;

    private byte[] settingsFile;

    protected SovereignConfigurationSettings(byte[] absolutePathToSettingsFile, String firmwareVer, byte[] settingsFile) {
        super(3, firmwareVer);
        this.absolutePathToSettingsFile = absolutePathToSettingsFile;
        // Goes through the overridable setter, so a subclass's override also runs during
        // construction.
        this.setSettingsFile(settingsFile);
    }

    @Override
    public byte[] getSettings() {
        return absolutePathToSettingsFile;
    }

    @Override
    public byte[] getSettingsFile() {
        return settingsFile;
    }

    @Override
    public void setSettingsFile(byte[] settingsFile) {
        this.settingsFile = settingsFile;
    }
}
