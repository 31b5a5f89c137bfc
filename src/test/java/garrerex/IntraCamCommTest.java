package garrerex;

import static garrerex.DentalUnitEvent.Types.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gnu.io.NoSuchPortException;
import intracam.IntraCamStandIn;

class IntraCamCommTest
{
	@TempDir
	File dir;
	/**
	 * Set by camera(); null in a test that never opens a port.
	 */
	private Process socat;
	private IntraCamComm cam;
	/**
	 * Events are added on the comm's reading thread while the test thread polls the list, hence a
	 * thread-safe list.
	 */
	private final List<DentalUnitEvent.Types> events = new CopyOnWriteArrayList<>();

	@AfterEach
	void stop() throws InterruptedException
	{
		// The comm is closed before socat, so that it releases the pty while that still exists.
		if (cam != null)
			cam.close();
		if (socat != null) {
			socat.destroy();
			socat.waitFor();
		}
	}

	/** A pseudo-terminal pair made by socat, with links a and b; the test is skipped without socat. */
	static Process ptyPair(File a, File b) throws Exception
	{
		Process p = null;
		try {
			p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		}
		catch (IOException e) {
			// A false assumption aborts the test as skipped rather than failed, so the null
			// process is never returned.
			assumeTrue(false, "socat is not installed");
		}
		// socat creates the links only after it has started, so their existence is awaited, for at
		// most 5 s.
		assertTrue(await(() -> a.exists() && b.exists(), 5000));
		return p;
	}

	static boolean await(BooleanSupplier cond, long ms) throws InterruptedException
	{
		// Polls every 50 ms; gives false once the deadline passes with the condition still unmet,
		// and true as soon as it holds.
		for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				return false;
		return true;
	}

	static int freePort() throws IOException
	{
		// Binding port 0 lets the system pick a free port; the socket is closed so that the caller
		// can bind the number itself.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** IntraCamComm on one end of a pty pair (listed for gnu.io, its name short and unique for gnu.io's lock file); returns the camera's end. */
	private File camera() throws Exception
	{
		// The process id keeps the comm's link name different between concurrent test JVMs.
		File pc = new File(dir, "cam" + ProcessHandle.current().pid()), camera = new File(dir, "camera");
		socat = ptyPair(pc, camera);
		System.setProperty("gnu.io.rxtx.SerialPorts", pc.getPath());
		cam = IntraCamComm.getInstance(pc.getPath());
		cam.addListener(e -> events.add(e.getType()));
		return camera;
	}

	@Test
	void eachCameraButtonReachesTheListenersAndClosingEndsTheConnection() throws Exception
	{
		File camera = camera();
		IntraCamStandIn.main(new String[] { camera.getPath(), "on", "save", "freeze", "off" });
		assertTrue(await(() -> events.size() == 4, 5000));
		cam.close();
		// Cleared so that stop() does not close the comm a second time.
		cam = null;
		// Closing appends CONNECTION_LOST after the four button events.
		assertEquals(List.of(CAMERA_ACTIVATED, IMAGE_SAVE_REQUEST, IMAGE_FREEZE_TOGGLE_REQUEST, CAMERA_DEACTIVATED, CONNECTION_LOST), events);
	}

	@Test
	void framesStartAtEachStarAndOnlyWholeKnownFramesCount() throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(camera())) {
			// noise, a restarted frame, a wrong check byte, bytes past a frame, a frame in two reads
			out.write("x*AFq*A*AS~*ASq*AR}}}*A".getBytes("ISO-8859-1"));
			out.flush();
			// The pause lets the comm read the first chunk on its own, so the last frame, begun at
			// the final star, arrives in two reads.
			Thread.sleep(300);
			out.write(new byte[] { 'T', 127 });
		}
		assertTrue(await(() -> events.size() == 4, 5000));
		// An extra wait after the four events shows that no fifth event follows from the noise or
		// the broken frames.
		Thread.sleep(300);
		assertEquals(List.of(IMAGE_FREEZE_TOGGLE_REQUEST, IMAGE_SAVE_REQUEST, CAMERA_DEACTIVATED, CAMERA_ACTIVATED), events);
	}

	@Test
	void aPortThatDoesNotExistIsNotFound()
	{
		// A path with no device behind it is rejected by gnu.io at lookup.
		assertThrows(NoSuchPortException.class, () -> IntraCamComm.getInstance(new File(dir, "none").getPath()));
	}
}
