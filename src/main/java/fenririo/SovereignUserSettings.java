/*
 * Holds user settings as two byte arrays: the path bytes fixed at construction and file contents
 * that can be replaced later.
 */
package fenririo;

import garrerex.AbstractUserSettings;

public class SovereignUserSettings extends AbstractUserSettings {

    private byte[] absolutePathToSettingsFile;

    private byte[] settingsFile;

    protected SovereignUserSettings(byte[] absolutePathToSettingsFile, String firmwareVer, byte[] settingsFile) {
        // The superclass receives the fixed value 3 together with the firmware version.
        super(3, firmwareVer);
        this.absolutePathToSettingsFile = absolutePathToSettingsFile;
        this.setSettingsFile(settingsFile);
    }

    /**
     * Returns the stored path array itself, not the file contents.
     */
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
