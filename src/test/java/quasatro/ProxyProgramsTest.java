/*
 * Runs the proxy programs as separate JVMs from the run folder beside the project and checks them
 * against StandIn units and library clients. Each program runs in its own temp subfolder with a
 * copied log4j.properties, and its combined output goes to out.txt. start() records every process
 * so stop() can end them, forcibly if one has not exited after 5 seconds. The tests cover help and
 * version output, autoconnect and shutdown locking, loading classes from a class server,
 * MultiProxy with agents for each unit, answering invitations, and the local proxy's adapter
 * arguments.
 */
package quasatro;

import static fenvemex.StandIn.freePort;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fenvemex.StandIn;
import garrerex.DentalUnit;
import garrerex.GARREREX;

/** The proxy programs as a user runs them: java processes from the build's run folder. */
class ProxyProgramsTest
{
	/**
	 * The same JVM that runs the tests is used to start every program.
	 */
	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	static final File RUN = new File("../run").getAbsoluteFile();
	static final String CP = RUN + "/GARREREX_classes.jar:" + RUN + "/lib/*";

	@TempDir
	File dir;
	private final List<Process> procs = new ArrayList<>();

	@AfterEach
	void stop() throws InterruptedException
	{
		for (Process p : procs) {
			p.destroy();
			if (!p.waitFor(5, TimeUnit.SECONDS))
				p.destroyForcibly();
		}
	}

	/** Starts cmd in a new folder holding log4j.properties; its output goes to out.txt there. */
	Process start(String name, String... cmd) throws IOException
	{
		File d = new File(dir, name);
		d.mkdirs();
		// Files.copy throws if the target already exists, so each name can be started only once
		// per test.
		Files.copy(new File(RUN, "log4j.properties").toPath(), new File(d, "log4j.properties").toPath());
		// Standard error is merged into standard output, and both go to out.txt in the program's
		// folder.
		Process p = new ProcessBuilder(cmd).directory(d).redirectErrorStream(true).redirectOutput(new File(d, "out.txt")).start();
		procs.add(p);
		return p;
	}

	String read(String name, String file) throws IOException
	{
		return Files.readString(new File(dir, name + "/" + file).toPath());
	}

	static DentalUnit accept(int port) throws Exception
	{
		// Waits on port for a unit connection, with a 20000 timeout, and wraps it as a DentalUnit.
		return GARREREX.createDentalUnit(GARREREX.acceptConnection(port, 20000));
	}

	@Test
	void proxyPrintsHelpAndVersionConnectsToTheUnitAndAutoConnectsToTheClient() throws Exception
	{
		// Each run is given up to 10 seconds to finish before its out.txt is read.
		start("help", JAVA, "-jar", RUN + "/PlanLink.jar", "-help").waitFor(10, TimeUnit.SECONDS);
		assertTrue(read("help", "out.txt").contains("-nologdate          do not log date and time"));
		start("version", JAVA, "-jar", RUN + "/PlanLink.jar", "-version").waitFor(10, TimeUnit.SECONDS);
		assertTrue(read("version", "out.txt").contains("PlanLink-proxy version 4.3.1.0.R"));

		try (StandIn unit = new StandIn(1)) {
			// auto is the port the proxy connects out to, and the test accepts its connection
			// there.
			int auto = freePort();
			StandIn.config(new File(dir, "proxy"), freePort(), auto, unit.port(), null, 0);
			Process p = start("proxy", JAVA, "-cp", RUN + "/PlanLink.jar:" + CP, "quasatro.ProxyMain", "-silent", "-nologdate");
			DentalUnit u = accept(auto);
			assertEquals("Unit" + unit.port(), u.getUnitName());
			// With -silent the log goes to planlink.log and not to the console, and -nologdate
			// makes each line begin with its level.
			assertTrue(read("proxy", "planlink.log").startsWith("INFO  ProxyMain - PlanLink Proxy Bootloader"));
			assertFalse(read("proxy", "out.txt").contains("INFO"));

			// the proxy locks the unit to the default lock state when it shuts down
			assertEquals(0, unit.lock);
			// After LOCK_ALL is set as the default, destroying the process must leave the unit at
			// 0xFF.
			u.setDefaultLockState(DentalUnit.LOCK_ALL);
			p.destroy();
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0xFF, unit.lock);
		}
	}

	@Test
	void proxyLoadsItsClassesFromTheClassServer() throws Exception
	{
		int cs = freePort(), listen = freePort();
		File served = new File(dir, "cs");
		served.mkdirs();
		Files.copy(new File(RUN, "GARREREX_classes.jar").toPath(), new File(served, "GARREREX_classes.jar").toPath());
		// The class server serves files from its own folder, which holds only the copied classes
		// jar.
		start("cs", JAVA, "-cp", CP, "belremex.ClassServer", "" + cs);
		try (StandIn unit = new StandIn(2)) {
			StandIn.config(new File(dir, "proxy"), listen, 0, unit.port(), "http://127.0.0.1:" + cs + "/GARREREX_classes.jar", cs);
			start("proxy", JAVA, "-jar", RUN + "/PlanLink.jar", "-noautoconnect");
			DentalUnit u = null;
			// The proxy needs time to fetch its classes, so connecting is retried up to 40 times,
			// 500 ms apart, about 20 seconds; if none succeeds, u stays null and the test fails
			// below.
			for (int i = 0; u == null && i < 40; i++) {
				try {
					u = GARREREX.createDentalUnit(GARREREX.getConnection(2, "127.0.0.1", listen));
				}
				catch (Exception e) {
					Thread.sleep(500);
				}
			}
			assertEquals("Unit" + unit.port(), u.getUnitName());
			// The class server's log shows that the proxy fetched its jar over HTTP.
			assertTrue(read("cs", "out.txt").contains("GET /GARREREX_classes.jar"));
		}
	}

	@Test
	void multiProxyRunsAProxyForEachUnitUntilExit() throws Exception
	{
		for (int port : new int[] { 8081, 6813, 6814 }) // fixed by MultiProxy: class server and first proxy ports
			try (ServerSocket s = new ServerSocket(port)) {
			}
			catch (IOException e) {
				// Skips the test rather than failing it when a fixed port is taken.
				assumeTrue(false, "port " + port + " in use");
			}
		File src = new File(dir, "src");
		// A copy of the run folder is switched to fetch classes remotely, from a class server
		// started in that copy.
		MultiProxy.copyDirectory(RUN, src);
		File cfg = new File(src, "planlink-config.xml");
		Files.writeString(cfg.toPath(), Files.readString(cfg.toPath()).replace("use-local-classes=\"true\"", "use-local-classes=\"false\""));
		Process cs = new ProcessBuilder(JAVA, "-cp", CP, "belremex.ClassServer").directory(src)
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		procs.add(cs);
		int auto = freePort();
		try (StandIn a = new StandIn(1); StandIn b = new StandIn(2)) {
			File run = new File(dir, "mp");
			run.mkdirs();
			Files.writeString(new File(run, "MultiProxy.ini").toPath(), "SRC_PATH=" + src + "\nSERVER_IP=127.0.0.1\nSERVER_PORT=" + auto + "\n");
			Files.writeString(new File(run, "MultiProxyUnits.ini").toPath(), "[UNIT]\nNAME=Chair1\nBOX_IP=127.0.0.1\nBOX_PORT=" + a.port()
				+ "\n[UNIT]\nNAME=Chair2\nBOX_IP=127.0.0.1\nBOX_PORT=" + b.port() + "\n");
			Process mp = start("mp", JAVA, "-cp", CP, "quasatro.MultiProxy");
			Set<String> names = new HashSet<>();
			// Both agents connect to the same port in either order, hence the set of names.
			DentalUnit u1 = accept(auto), u2 = accept(auto);
			names.add(u1.getUnitName());
			names.add(u2.getUnitName());
			assertEquals(Set.of("Chair1", "Chair2"), names);
			// Each unit gets an agents folder whose config points at that unit's port.
			assertTrue(read("mp", "agents/Chair2/planlink-config.xml").contains("<ethernet-adapter ip=\"127.0.0.1\" port=\"" + b.port()));
			// MultiProxy reads commands from standard input, and exit ends it with its proxies.
			mp.getOutputStream().write("exit\n".getBytes());
			mp.getOutputStream().flush();
			assertTrue(mp.waitFor(15, TimeUnit.SECONDS));
			assertTrue(read("mp", "out.txt").contains("killing all running processes (count = 2)"));
		}
	}

	@Test
	void anInvitationIsAnsweredAtTheAddressItCameFrom() throws Exception
	{
		int auto = freePort();
		// With a timeout of 1 no client comes, so null is returned, but the port stays open for
		// the socket below.
		assertNull(GARREREX.acceptConnection(auto, 1)); // listening from now on
		try (ServerSocket unit = new ServerSocket(0); Socket s = new Socket("127.0.0.1", auto)) {
			// The invitation line gives only a source and a port.
			s.getOutputStream().write(("conn.establish: source=sovereign port=" + unit.getLocalPort() + "\n").getBytes());
			// With no host named, the connection goes back to the address the invitation came
			// from.
			assertNotNull(GARREREX.acceptConnection(auto, 5000)); // the invitation names no host
			// The unit's side is accepted and closed so the library's connection attempt
			// completes.
			unit.accept().close();
		}
	}

	@Test
	void localProxyTakesTheAdapterAddressFromItsCommandLine() throws Exception
	{
		try (StandIn unit = new StandIn(1)) {
			int auto = freePort();
			// The adapter and server addresses are given as key=value arguments.
			start("local", JAVA, "-cp", CP, "fenvemex.LocalDentalUnitProxyImpl", "adapter-ip=127.0.0.1",
				"adapter-port=" + unit.port(), "proxy-listen-port=" + freePort(), "server-ip=127.0.0.1", "server-port=" + auto);
			assertEquals("LocalDentalUnitProxy!", accept(auto).getUnitName());
		}
	}

	/** Starts MultiProxy in folder mp with the given MultiProxy.ini and, if not null, MultiProxyUnits.ini; ends it with "exit". */
	String multiProxy(String ini, String units) throws Exception
	{
		File run = new File(dir, "mp");
		run.mkdirs();
		Files.writeString(new File(run, "MultiProxy.ini").toPath(), ini);
		if (units != null)
			Files.writeString(new File(run, "MultiProxyUnits.ini").toPath(), units);
		Process mp = start("mp", JAVA, "-cp", CP, "quasatro.MultiProxy");
		// MultiProxy gets 3 seconds to start before exit is written.
		Thread.sleep(3000);
		mp.getOutputStream().write("exit\n".getBytes());
		mp.getOutputStream().flush();
		assertTrue(mp.waitFor(15, TimeUnit.SECONDS));
		return read("mp", "out.txt");
	}

	@Test
	void multiProxyWithoutAUnitFileLaunchesNothingAndWaitsForExit() throws Exception
	{
		String out = multiProxy("SRC_PATH=" + RUN + "\nSERVER_IP=127.0.0.1\nSERVER_PORT=" + freePort() + "\n", null);
		// Without a unit file it logs the failure and still waits for exit.
		assertTrue(out.contains("Failed to read unit config file"));
		assertTrue(out.contains("write 'exit' to kill all processes and exit app>"));
	}

	@Test
	void multiProxyStartsItsProxiesWithTheConfiguredJre() throws Exception
	{
		File src = new File(dir, "src");
		src.mkdirs();
		Files.copy(new File(RUN, "planlink-config.xml").toPath(), new File(src, "planlink-config.xml").toPath());
		String out = multiProxy("JRE_PATH=" + JAVA + "\nSRC_PATH=" + src + "\nSERVER_IP=127.0.0.1\nSERVER_PORT=" + freePort() + "\n",
			"[UNIT]\nNAME=Chair1\nBOX_IP=127.0.0.1\nBOX_PORT=" + freePort() + "\n");
		// The configured JRE starts each proxy with a 32 MB heap.
		assertTrue(out.contains("Launching process, cmd: " + JAVA + " -Xmx32m -jar PlanLink.jar -nolog"));
		assertTrue(out.contains("Read thread finished for process : Chair1")); // the JRE ran: this folder has no PlanLink.jar
	}
}
