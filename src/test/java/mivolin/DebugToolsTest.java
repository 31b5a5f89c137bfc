/*
 * Starts DebugSovereign and DebugServer as child JVMs on free loopback ports and talks to them
 * through the GARREREX library. java() launches each process in the temp folder, writing its
 * output to a file, and stop() kills every launched process after the test. connect, await and
 * awaitLog poll for a listening unit, for expected event strings of the form "TYPE value", and for
 * lines in a process's log file. The tests cover a generated unit, a busy unit, a played-back
 * recording, and auto-connection to a server that is restarted.
 */
package mivolin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fenririo.SovereignConnection;
import garrerex.DentalUnit;
import garrerex.DentalUnitEvent.CleaningEventTypes;
import garrerex.GARREREX;
import garrerex.InstrumentConsole;
import garrerex.UnitConnection;

/** The debug unit and the debug server, each run as its own process on free loopback ports. */
class DebugToolsTest {

    @TempDir
    File dir;
    /**
     * Every process started by java(), so that stop() can kill them all.
     */
    private final List<Process> processes = new ArrayList<Process>();

    @AfterEach
    void stop() throws Exception {
        for (Process p : processes) {
            p.destroyForcibly().waitFor();
        }
    }

    private Process java(String main, String... args) throws Exception {
        // log4j.properties is copied once from the working directory so that each child logs into
        // the temp folder.
        if (!new File(dir, "log4j.properties").exists()) {
            Files.copy(new File("log4j.properties").toPath(), new File(dir, "log4j.properties").toPath());
        }
        // The child runs with this JVM's own executable and classpath, so it loads the same
        // classes as the test.
        List<String> cmd = new ArrayList<String>(Arrays.asList(ProcessHandle.current().info().command().get(),
                "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, main + ".out")).start();
        processes.add(p);
        return p;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Retries until the freshly started unit listens. */
    private static DentalUnit connect(Callable<UnitConnection> c, List<String> events) throws Exception {
        // Retries only on ConnectException, every 100 ms; the 102nd failure (i = 101) is rethrown,
        // giving about 10 s. The listener is added as soon as the unit exists.
        for (int i = 0;; i++) {
            try {
                DentalUnit unit = GARREREX.createDentalUnit(c.call());
                unit.addEventListener(e -> events.add(e.getType() + " " + e.getValue()));
                return unit;
            }
            catch (java.net.ConnectException ex) {
                if (i > 100) throw ex;
                Thread.sleep(100);
            }
        }
    }

    private static void await(List<String> events, String... expected) throws InterruptedException {
        // Polls up to 150 times at 100 ms (about 15 s); on failure the message shows every event
        // received.
        for (int i = 0; i < 150 && !events.containsAll(Arrays.asList(expected)); i++) {
            Thread.sleep(100);
        }
        assertTrue(events.containsAll(Arrays.asList(expected)), events.toString());
    }

    private void awaitLog(String file, String... lines) throws Exception {
        File f = new File(dir, file);
        String text = "";
        // The log is reread on each try because the child keeps appending to it; the sleep runs
        // only after a failed check.
        for (int i = 0; i < 150; i++, Thread.sleep(100)) {
            text = f.exists() ? Files.readString(f.toPath()) : "";
            if (Arrays.stream(lines).allMatch(text::contains)) return;
        }
        fail(file + " lacks " + Arrays.toString(lines) + ":\n" + text);
    }

    @Test
    void generatedUnitServesTheLibraryUntilItStops() throws Exception {
        int port = freePort();
        // "-portname" makes the unit's name Chairside_<port>, and that name also prefixes its log
        // file.
        Process unit = java("mivolin.DebugSovereign", "name=Chairside", "-portname", "listenport=" + port,
                "errlevel=3", "msglevel=2");
        List<String> events = new CopyOnWriteArrayList<String>();
        DentalUnit u = connect(() -> GARREREX.getConnection(3, "127.0.0.1", port), events);
        assertEquals("Chairside_" + port, u.getUnitName());
        await(events, "CONNECTION_ESTABLISHED 0", "OPLIGHT_LEVEL_CHANGED 5", "CHAIR_SEAT_HEIGHT 220");
        // The parameter values must match the unit's state already announced by events, such as
        // the light level 5.
        assertEquals(5, u.getParameter(19));
        assertEquals(-1200, u.getParameter(52));
        // The negated diagnostic comes some time after the connection, so it is awaited
        // separately.
        await(events, "DIAGNOSTIC_CONDITION_NEGATED 6007");
        InstrumentConsole[] consoles = u.getInstrConsoles();
        assertEquals(1, consoles.length);
        // The generated unit has one console with slots 1 to 6.
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6 }, consoles[0].getSlotIds());
        assertTrue(u.getParameterList().containsKey(19) && u.getInstrumentParameterList(100).containsKey(8));
        // The unit's log records the lines it read and sent, including the configuration request
        // and heartbeats.
        awaitLog("Chairside_" + port + "_DebugSovereign.log", "READ LINE: req.config.unit", "SEND LINE: event.heartbeat");

        unit.destroy();
        // Killing the unit process must reach the library as CONNECTION_LOST with value 0.
        await(events, "CONNECTION_LOST 0");
        assertFalse(u.isConnected());
    }

    @Test
    void aBusyUnitsListenerGetsTheConnectionEvent() throws Exception {
        int port = freePort();
        java("mivolin.DebugSovereign", "name=Busy", "listenport=" + port, "msglevel=3");
        // A first connection is opened and closed so that the unit has already served a client
        // before the one under test.
        connect(() -> GARREREX.getConnection(3, "127.0.0.1", port), new ArrayList<String>()).closeConnection();
        DentalUnit u = GARREREX.createDentalUnit(GARREREX.getConnection(3, "127.0.0.1", port));
        // The connection event must still reach a listener that is added after the connection is
        // made.
        Thread.sleep(300); // a caller that takes a moment to add its listener, as a freshly started program does
        List<String> events = new CopyOnWriteArrayList<String>();
        u.addEventListener(e -> events.add(e.getType() + " " + e.getValue()));
        await(events, "CONNECTION_ESTABLISHED 0");
    }

    @Test
    void playedBackUnitIsReachedThroughTheFallback() throws Exception {
        // Each recorded line is a millisecond mark, '>' and the protocol line; the plain text line
        // tests that playback copes with an unrecorded line.
        Files.write(new File(dir, "play.txt").toPath(), Arrays.asList(
                "1000>rep.config.unit.name: Recorded",
                "1000>rep.config.unit: info=protocol version=1.0.0",
                "1000>rep.config.unit: info=language language=Finnish",
                "1000>rep.config.unit: info=console type=dentist slots=3 min=1 max=3",
                "1000>rep.config.unit: info=console type=assistant slots=2 min=4 max=5",
                "1000>rep.config.unit: info=console id=23 slot=2",
                "1000>rep.config.eof: true",
                "not a recorded line",
                "2000>event.fault.TARGET.on:code=6-7",
                "2000>event.status.instr: info=open id=23 slot=2",
                "2000>event.status.instr: info=start slot=2",
                "2000>event.status.instr: info=run slot=2 power=40",
                "2000>event.status.instr: info=setting id=23 slot=2 sid=56 sval=enabled",
                "2000>event.status.maint: maintenanceTaskType=shortFlush maintenanceTaskStatus=started",
                "2300>event.fault.TARGET.off:code=6-7",
                "2300>event.heartbeat"));
        int port = freePort();
        java("mivolin.DebugSovereign", "listenport=" + port, "playback=play.txt");
        List<String> events = new CopyOnWriteArrayList<String>();
        UnitConnection[] conn = new UnitConnection[1];
        // No unit type is given, and the holder array captures which connection the library chose.
        DentalUnit u = connect(() -> conn[0] = GARREREX.getConnection("127.0.0.1", port), events);
        // The untyped lookup must land on a SovereignConnection.
        assertTrue(conn[0] instanceof SovereignConnection);
        assertEquals("Recorded", u.getUnitName());
        assertEquals(1, u.getParameter(57));
        // Each played event must map to its library event: the fault code 6-7 as diagnostic 6007
        // going on and then off, the instrument lines as position, parameter, power and syringe
        // changes, and the flush line as the short-flush start code.
        await(events, "DIAGNOSTIC_CONDITION_ASSERTED 6007", "ACTIVE_INSTR_POS_CHANGED 2",
                "INST_PARAM_CHANGED_FOR_POSITION 2", "INSTRUMENT_POWER_LEVEL 40", "SYRINGE_ACTIVE_CHANGED 1",
                "WC_OPERATION_STATUS_CHANGED " + CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_STARTED.getCode(),
                "DIAGNOSTIC_CONDITION_NEGATED 6007");
        InstrumentConsole[] consoles = u.getInstrConsoles();
        // Console slot ranges come from the recorded min and max of each console, 1 to 3 and 4 to
        // 5.
        assertArrayEquals(new int[] { 1, 2, 3 }, consoles[0].getSlotIds());
        assertArrayEquals(new int[] { 4, 5 }, consoles[1].getSlotIds());
        // The instrument id 23 announced for slot 2 is reported as code 116.
        assertEquals(116, consoles[0].getInstrCodeForSlot(2));
        u.closeConnection();
    }

    @Test
    void debugServerLogsTheEventsOfAnAutoConnectingUnit() throws Exception {
        int serverPort = freePort();
        java("mivolin.DebugServer", "listenport=" + serverPort);
        // Without -portname the name stays Auto, and the log file is named after it.
        Process unit = java("mivolin.DebugSovereign", "name=Auto", "listenport=" + freePort(),
                "autoconnhost=127.0.0.1", "autoconnport=" + serverPort);
        awaitLog("DebugServer.log", "CONNECTION_ESTABLISHED: Auto. unit type = 3", "OPLIGHT_LEVEL_CHANGED: Auto 0");
        // The unit's log shows that it received the server's autoconnect command.
        awaitLog("Auto_DebugSovereign.log", "READ LINE: cmd.autoconnect");
        unit.destroy();
        awaitLog("DebugServer.log", "CONNECTION_LOST: Auto");
    }

    @Test
    void anAutoConnectingUnitComesBackToARestartedServer() throws Exception {
        int serverPort = freePort();
        Process server = java("mivolin.DebugServer", "listenport=" + serverPort);
        java("mivolin.DebugSovereign", "name=Again", "listenport=" + freePort(), "autoconnhost=127.0.0.1",
                "autoconnport=" + serverPort);
        awaitLog("DebugServer.log", "CONNECTION_ESTABLISHED: Again");
        server.destroyForcibly().waitFor();
        // The old log is removed so that the next check can match only lines written by the new
        // server.
        Files.delete(new File(dir, "DebugServer.log").toPath());
        java("mivolin.DebugServer", "listenport=" + serverPort);
        // The unit must connect again, on its own, to a new server on the same port.
        awaitLog("DebugServer.log", "CONNECTION_ESTABLISHED: Again", "OPLIGHT_LEVEL_CHANGED: Again 0");
    }
}
