package fenririo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitSettings;
import garrerex.FirmwareUpdateListener;
import garrerex.GARREREX;
import garrerex.exceptions.GARREREXException;
import garrerex.exceptions.WrongSettingFormatException;
import sovereignunit.SovereignUnit;

/** Settings transfer and firmware upload of fenririo.Sovereign against the stand-in unit. */
@Timeout(60)
class SovereignTransferTest {

    @TempDir
    static File dir;
    static File unitDir;
    static SovereignUnit standIn;
    static DentalUnit unit;
    static final BlockingQueue<DentalUnitEvent.Types> events = new LinkedBlockingQueue<>();

    @BeforeAll
    static void connect() throws Exception {
        unitDir = new File(dir, "unit");
        unitDir.mkdir();
        Files.write(new File(unitDir, "users.tar").toPath(), "users v1".getBytes());
        Files.write(new File(unitDir, "unitconf.tar").toPath(), "config v1".getBytes());
        standIn = new SovereignUnit(0, 0, unitDir, "Bench", "2.1.0");
        System.setProperty("garrerex.sovereign.httpport", "" + standIn.getHttpPort());
        unit = GARREREX.createDentalUnit(GARREREX.getConnection(3, "127.0.0.1", standIn.getListenPort()));
        unit.addEventListener(e -> events.add(e.getType()));
    }

    @AfterAll
    static void close() throws Exception {
        unit.closeConnection();
        standIn.close();
    }

    static void awaitEvent(DentalUnitEvent.Types type) throws InterruptedException {
        DentalUnitEvent.Types t;
        do {
            t = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(t, "no " + type);
        } while (t != type);
    }

    /** Records the listener's calls; done when a call is no longer busy. */
    static class Progress implements FirmwareUpdateListener {
        final List<String> calls = new CopyOnWriteArrayList<>();
        final BlockingQueue<Boolean> end = new LinkedBlockingQueue<>();
        int at;

        public boolean updateProgressed(int at, int max, String message, boolean busy, boolean ok) {
            this.at = at;
            calls.add(at + " " + message);
            if (!busy) end.add(ok);
            return true;
        }

        public int getProgressValue() {
            return at;
        }

        boolean result() throws InterruptedException {
            Boolean ok = end.poll(10, TimeUnit.SECONDS);
            assertNotNull(ok, "upload did not end: " + calls);
            return ok;
        }
    }

    static File firmware(String name, boolean tar) throws Exception {
        byte[] data = new byte[2048];
        if (tar) System.arraycopy("ustar\u000000".getBytes(), 0, data, 257, 8);
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    void getsSettingsAndSendsChangedOnesBack() throws Exception {
        DentalUnitSettings user = unit.getUserSettings();
        DentalUnitSettings config = unit.getConfigurationSettings();
        assertEquals("users.tar", new String(user.getSettings()));
        assertArrayEquals("users v1".getBytes(), user.getSettingsFile());
        assertArrayEquals("config v1".getBytes(), config.getSettingsFile());
        assertEquals("2.1.0", user.getFirmwareVersion());

        user.setSettingsFile("users v2".getBytes());
        unit.setUserSettings(user);
        awaitEvent(DentalUnitEvent.Types.SETTINGS_TRANSFER_SUCCESS);
        config.setSettingsFile("config v2".getBytes());
        unit.setConfigurationSettings(config);
        awaitEvent(DentalUnitEvent.Types.SETTINGS_TRANSFER_SUCCESS);
        assertArrayEquals("users v2".getBytes(), unit.getUserSettings().getSettingsFile());
        assertArrayEquals("config v2".getBytes(), unit.getConfigurationSettings().getSettingsFile());
    }

    @Test
    void refusesSettingsOfAnotherUnitTypeAndSettingsWithoutFile() throws Exception {
        assertThrows(WrongSettingFormatException.class,
                () -> unit.setUserSettings(GARREREX.createUserSettings(new byte[190], 1, "1.0", null)));
        assertThrows(WrongSettingFormatException.class,
                () -> unit.setConfigurationSettings(GARREREX.createConfigurationSettings(new byte[76], 1, "1.0", null)));
        events.clear();
        assertThrows(GARREREXException.class,
                () -> unit.setUserSettings(GARREREX.createUserSettings("users.tar".getBytes(), 3, "2.1.0", null)));
        awaitEvent(DentalUnitEvent.Types.SETTINGS_TRANSFER_FAILED);
    }

    @Test
    void uploadsFirmwareAndFollowsTheInstall() throws Exception {
        File fw = firmware("fw-2.2.0.tar", true);
        Progress p = new Progress();
        unit.updateUnitFirmware(fw, p);
        assertTrue(p.result(), p.calls.toString());
        assertEquals(List.of("0 Starting firmware file upload", "0 Firmware file upload in progress",
                "0 Firmware file uploaded", "10 Installing firmware", "20 Installing firmware", "30 Installing firmware",
                "40 Installing firmware", "50 Installing firmware", "60 Installing firmware", "70 Installing firmware",
                "80 Installing firmware", "90 Installing firmware", "100 Firmware installed"), p.calls);
        assertArrayEquals(Files.readAllBytes(fw.toPath()), Files.readAllBytes(new File(unitDir, fw.getName()).toPath()));
    }

    @Test
    void busyUnitAnswersNokAndBadFirmwareFails() throws Exception {
        Progress install = new Progress();
        unit.updateUnitFirmware(firmware("fw-a.tar", true), install);
        while (!install.calls.contains("10 Installing firmware")) Thread.sleep(10);
        // installing: the unit answers nok to settings and to another upload
        assertNull(unit.getUserSettings());
        DentalUnitSettings user = GARREREX.createUserSettings("users.tar".getBytes(), 3, "2.1.0", "x".getBytes());
        assertThrows(GARREREXException.class, () -> unit.setUserSettings(user));
        Progress second = new Progress();
        unit.updateUnitFirmware(firmware("fw-b.tar", true), second);
        assertFalse(second.result());
        assertTrue(second.calls.contains("0 Upload failed"), second.calls.toString());
        while (unit.getUserSettings() == null) Thread.sleep(100);

        Progress bad = new Progress();
        unit.updateUnitFirmware(firmware("fw-bad.tar", false), bad);
        assertFalse(bad.result());
        assertEquals("0 Firmware install failed", bad.calls.get(bad.calls.size() - 1));
    }
}
