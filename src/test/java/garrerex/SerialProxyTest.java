package garrerex;

import static garrerex.IntraCamCommTest.await;
import static garrerex.IntraCamCommTest.freePort;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Proxy;
import java.rmi.NotBoundException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import compactunit.CompactUnitDevice;
import garrerex.DentalUnitEvent.Types;
import lanvalin.DentalUnitProxy;

/** The proxy on a serial line (a socat pty pair), run from the build's run folder as a user runs it. */
class SerialProxyTest
{
	/**
	 * Resolved against the working directory, so the tests expect to run one level below the run
	 * folder.
	 */
	static final File RUN = new File("../run").getAbsoluteFile();

	@TempDir
	File dir;
	private final List<Process> procs = new ArrayList<>();
	/**
	 * Written by the unit's serving thread and read by the polling test thread, hence volatile; -1
	 * until a message arrives.
	 */
	private volatile int key = -1, lock = -1;

	@AfterEach
	void stop() throws InterruptedException
	{
		// Processes are destroyed newest first, so the proxy stops before the socat pair it uses;
		// each wait is bounded to 10 s.
		for (int i = procs.size() - 1; i >= 0; i--) {
			procs.get(i).destroy();
			procs.get(i).waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** Starts the proxy in dir with comm-port port (listed for gnu.io) and no Ethernet adapter; its output goes to out.txt. */
	private void proxy(File port, int listen) throws IOException
	{
		// Minimal proxy configuration: a unit named Serial, the comm port, the RMI listen port,
		// and classes loaded locally.
		Files.writeString(new File(dir, "planlink-config.xml").toPath(), "<proxy-config><dental-unit name=\"Serial\"/><comm-port name=\""
			+ port + "\"/><listen-to port=\"" + listen + "\"/><code-base url=\"\" use-local-classes=\"true\"/></proxy-config>");
		Files.copy(new File(RUN, "log4j.properties").toPath(), new File(dir, "log4j.properties").toPath());
		// The classpath uses ':' as its separator, and the port is also passed as the gnu.io
		// property so that the pty is listed as a serial port.
		procs.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dgnu.io.rxtx.SerialPorts=" + port, "-cp",
			RUN + "/PlanLink.jar:" + RUN + "/GARREREX_classes.jar", "quasatro.ProxyMain", "-noautoconnect")
			.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start());
	}

	private String out()
	{
		try {
			// Gives an empty string while the proxy has not yet created its output file.
			return Files.readString(new File(dir, "out.txt").toPath());
		}
		catch (IOException e) {
			return "";
		}
	}

	@Test
	void theUnitOnASerialLineReachesTheLibraryThroughTheProxy() throws Exception
	{
		File pc = new File(dir, "pc" + ProcessHandle.current().pid()), unitEnd = new File(dir, "unit");
		procs.add(IntraCamCommTest.ptyPair(pc, unitEnd));
		CompactUnitDevice unit = new CompactUnitDevice(1, 3, -1, new int[] { 1, 2, 3, 45, 0 }) {
			@Override
			protected void receive(byte[] m)
			{
				super.receive(m);
				// Bytes 6 and 8 of each received message are kept unsigned, so a byte of 0xFF
				// compares as 255.
				key = m[6] & 0xFF;
				lock = m[8] & 0xFF;
			}
		};
		Thread t = new Thread(() -> {
			try (FileInputStream in = new FileInputStream(unitEnd); FileOutputStream o = new FileOutputStream(unitEnd)) {
				unit.serve(in, o);
			}
			catch (IOException e) {
			}
		});
		// Daemon, so the serving thread cannot keep the JVM alive; an IOException simply ends it.
		t.setDaemon(true);
		t.start();
		int listen = freePort();
		proxy(pc, listen);
		DentalUnit u = null;
		// Retries up to 60 times, 250 ms apart (about 15 s), while the proxy starts and registers
		// the unit.
		for (int i = 0; u == null && i < 60; i++) {
			try {
				u = GARREREX.createDentalUnit(GARREREX.getConnection(1, "127.0.0.1", listen));
			}
			catch (Exception e) {
				Thread.sleep(250);
			}
		}
		Set<Types> seen = ConcurrentHashMap.newKeySet();
		u.addEventListener(e -> seen.add(e.getType()));
		// Both the connection and a seat height event must arrive within 8 s, showing that unit
		// data flows through the proxy.
		assertTrue(await(() -> seen.containsAll(Set.of(Types.CONNECTION_ESTABLISHED, Types.CHAIR_SEAT_HEIGHT)), 8000));
		assertTrue(u.pressKey(42, 100));
		// Copied into a local that is never reassigned so that the lambda may capture it.
		DentalUnit a = u;
		assertTrue(await(() -> key == 42 && new String(a.getDisplayData()).equals("  42"), 5000));
		u.lockUnit();
		assertTrue(await(() -> lock == 0xFF, 3000));
		u.closeConnection();
		// The proxy's log line is matched exactly as the proxy writes it.
		assertTrue(out().contains("COM-port " + pc + " succesfully opened"));
	}

	@Test
	void aProxyAutoConnectingAfterTheWaitEndedIsRefused() throws Exception
	{
		AutoConnectorImpl connector = new AutoConnectorImpl();
		// With no proxy connecting, the call returns null once its 50 ms wait ends.
		assertNull(connector.getConnection(50));
		// A dynamic proxy whose every method returns null is enough to offer as a connecting
		// proxy.
		DentalUnitProxy proxy = (DentalUnitProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DentalUnitProxy.class }, (p, m, a) -> null);
		assertFalse(connector.autoConnect(proxy, 0));
		// Forced unexport removes the connector from the RMI runtime so that it does not outlive
		// the test.
		UnicastRemoteObject.unexportObject(connector, true);
	}

	@Test
	void aSerialPortThatDoesNotExistIsLoggedAndTheLibraryGetsNoUnit() throws Exception
	{
		File none = new File(dir, "none");
		int listen = freePort();
		proxy(none, listen);
		assertTrue(await(() -> out().contains("Port " + none + " not found."), 10000));
		// The proxy binds no unit when its port is missing, so the registry lookup fails.
		assertThrows(NotBoundException.class, () -> GARREREX.getConnection(1, "127.0.0.1", listen));
	}
}
