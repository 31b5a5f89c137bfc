/*
 * Starts a debug unit in a separate JVM that plays back a script of configuration and events. The
 * test connects to it on a free port and checks that the chair, the instrument console and the
 * instrument panels show what the script reports. The helpers come from CompactUITest.
 */
package beltalio;

import static beltalio.CompactUITest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import garrerex.DentalUnit;
import garrerex.GARREREX;

import beltalio.chair.ChairText;
import beltalio.instruments.Instrument;

class SovereignUITest
{
	@Test
	void chairConsoleAndInstrumentPanelsFollowThePlayedBackDebugUnit(@TempDir File dir) throws Exception
	{
		// Each script line holds a number before ">", then a message and its values. Values in
		// tenths are shown divided by ten, so backrestangle 250 becomes 25.0° and baseswivel -450
		// becomes -45.0°.
		Files.write(new File(dir, "play.txt").toPath(), List.of("1000>rep.config.unit.name: Played",
			"1000>rep.config.unit: info=protocol version=1.0.0", "1000>rep.config.unit: info=console type=dentist slots=3 min=1 max=3",
			"1000>rep.config.unit: info=console id=23 slot=2", "1000>rep.config.eof: true",
			"1500>event.status.chair: source=chairlift val=310", "1500>event.status.chair: source=backrestangle val=250",
			"1500>event.status.chair: source=baseswivel val=-450", "1500>event.status.chair: source=chairswivel val=300",
			"1500>event.status.chair: source=bowlangle val=90", "1500>event.status.chair: source=backrestlength val=120",
			"1500>event.status.instr: info=open id=23 slot=2", "1500>event.status.instr: info=start slot=2",
			"2500>event.heartbeat"));
		// The unit runs in dir, so it needs its own copy of log4j.properties from the working
		// directory.
		Files.copy(new File("log4j.properties").toPath(), new File(dir, "log4j.properties").toPath());
		int port = freePort();
		Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
			"mivolin.DebugSovereign", "listenport=" + port, "playback=play.txt").directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir, "unit.out")).start();
		try {
			DentalUnit unit = null;
			// Retries while the connection is refused, up to 100 times 100 ms apart, because the
			// unit process needs time before it listens.
			for (int i = 0; unit == null; i++) {
				try {
					unit = GARREREX.createDentalUnit(GARREREX.getConnection(3, "127.0.0.1", port));
				}
				catch (java.net.ConnectException e) {
					assertTrue(i < 100);
					Thread.sleep(100);
				}
			}
			UIFactory ui = unit.getUIFactory();
			ui.createUI(null, null);
			assertTrue(await(() -> List.of("Seat 310,", "Backrest 25.0°", "Swivels base -45.0° chair 30.0°", "Bowl 90  Backrest length 12")
				.stream().allMatch(ChairText.of(ui.getChairUI()).toString()::contains), 15000), ChairText.of(ui.getChairUI()).toString());
			// The script opened instrument id 23 in slot 2. The code the console gives for that
			// slot is the one the console must draw and the active instrument must carry.
			int code = unit.getMainInstrConsole().getInstrCodeForSlot(2); // of the instrument id 23
			assertTrue(await(() -> drawn(ui.getInstrConsoleUI()).contains("Drawing string: \"" + code + "\""), 5000));
			List<Instrument> instrs = find(ui.getInstrParamsUI(), Instrument.class, new ArrayList<>());
			// Three instruments are expected, matching the console's three slots in the script.
			assertEquals(3, instrs.size());
			assertTrue(await(() -> instrs.stream().allMatch(i -> i.isActive() == (i.getCode() == code)), 5000));
			Instrument active = instrs.stream().filter(Instrument::isActive).findFirst().get();
			assertEquals("2: " + unit.getInstrumentName(code), ((TitledBorder) active.getBorder()).getTitle());
			assertTrue(active.getComponentCount() > 0); // its settings
			unit.closeConnection();
		}
		finally {
			// Kills the unit process and waits for it to end, whether or not the checks passed.
			p.destroyForcibly().waitFor();
		}
	}
}
