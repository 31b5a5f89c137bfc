package obmenix;

import static fenvemex.StandIn.await;
import static garrerex.DentalUnitEvent.Types.CONNECTION_ESTABLISHED;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fenvemex.DentalUnitProxyImpl;
import fenvemex.StandIn;
import garrerex.DentalUnit;
import garrerex.FirmwareUpdateListener;
import garrerex.GARREREX;

class CompactFirmwareUpdateTest
{
	@TempDir
	static File dir;
	static File mot, cp2, miu, txt;
	/**
	 * Proxies are added from the test thread and killed in stop(), so the list must survive across
	 * both.
	 */
	final List<DentalUnitProxyImpl> proxies = new CopyOnWriteArrayList<>();

	@AfterEach
	void stop()
	{
		proxies.forEach(DentalUnitProxyImpl::killProxy);
	}

	/** A main board image of two S2 records of 16 bytes, at 0 and at 0x5FFF0, each holding the name. */
	static String image(String name)
	{
		// Each record is S2, a byte count, a 3-byte address, 16 data bytes and a checksum, ending
		// in CRLF.
		StringBuilder r = new StringBuilder();
		for (int a : new int[] { 0, 0x5FFF0 }) {
			// The sum starts at the count byte 0x14 = 20 (3 address + 16 data + 1 checksum bytes)
			// plus the three address bytes; for 0x5FFF0 these are 0x05, 0xFF and 0xF0.
			int sum = 20 + (a >> 16) + (a >> 8 & 0xFF) + (a & 0xFF);
			// The count is written as hex 14 and the address as six hex digits, for example
			// S2145FFF0 ends up as the start of the second record.
			r.append(String.format("S214%06X", a));
			// The name is left-justified and space-padded to exactly 16 characters, so every
			// record holds 16 data bytes whatever the name's length.
			for (byte b : String.format("%-16s", name).getBytes()) {
				r.append(String.format("%02X", b));
				sum += b;
			}
			// The checksum is the ones' complement of the low byte of the sum: a low byte of 0x3A
			// gives 0xFF - 0x3A = 0xC5.
			r.append(String.format("%02X\r\n", 0xFF - (sum & 0xFF)));
		}
		return r.toString();
	}

	@BeforeAll
	static void files() throws Exception
	{
		// The plain image, later flashed directly to a unit without CP2.
		mot = Files.writeString(new File(dir, "CompactUnit.mot").toPath(), image("MAIN 2.01")).toFile();
		// CP2 package: a 64-byte header whose 12th and 13th strings give the main board part's hex
		// offset and length, the CP2's own software up to 164, then the main board part
		String main = image("MAIN 2.02 CP2");
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		// The octal \100 is 64, the header size; 0xA4 is 164, where the padding loop below stops,
		// so the main board part starts right at that offset; the length is written in decimal.
		p.write(("CP2\1\100\0\0\0\0" + "x\0".repeat(11) + "0xA4\0" + main.length() + "\0").getBytes());
		// The header is under 64 bytes here (39 for the 92-character image), so zeros fill to 64
		// and each later position's low byte fills on to 164.
		while (p.size() < 164)
			p.write(p.size() < 64 ? 0 : p.size());
		p.write(main.getBytes());
		cp2 = Files.write(new File(dir, "CompactCP2.pkg").toPath(), p.toByteArray()).toFile();
		// The ini package is 70000 bytes that start with a NUL-ended NAME:miu string and are zero
		// after it.
		byte[] pkg = new byte[70000];
		System.arraycopy("NAME:miu\0".getBytes(), 0, pkg, 0, 9);
		miu = Files.write(new File(dir, "CompactFL4.ini").toPath(), pkg).toFile();
		// The text starts with S1 like an S-record, yet the unit must refuse it.
		txt = Files.writeString(new File(dir, "notes.txt").toPath(), "S1 no firmware").toFile();
	}

	DentalUnit connect(StandIn unit, DentalUnitProxyImpl p) throws Exception
	{
		// The proxy is registered before connecting so stop() kills it even when the connection
		// times out.
		proxies.add(p);
		DentalUnit u = GARREREX.createDentalUnit(GARREREX.getConnection("127.0.0.1", p.getPort()));
		List<Object> seen = new CopyOnWriteArrayList<>();
		// The listener records only event types; the wait below allows 30000 ms for
		// CONNECTION_ESTABLISHED.
		u.addEventListener(e -> seen.add(e.getType()));
		assertTrue(await(() -> seen.contains(CONNECTION_ESTABLISHED), 30000));
		return u;
	}

	/** Updates the unit from the file; returns the phases the listener saw, the last one "ok" or "failed". */
	static List<String> update(DentalUnit u, File f) throws Exception
	{
		List<String> phases = new CopyOnWriteArrayList<>();
		AtomicInteger ends = new AtomicInteger();
		u.updateUnitFirmware(f, new FirmwareUpdateListener() {
			public boolean updateProgressed(int at, int max, String message, boolean busy, boolean ok)
			{
				// Busy reports carry their message as the phase, and the final report is mapped to
				// ok or failed.
				String phase = busy ? message : ok ? "ok" : "failed";
				// Each phase is recorded once, and nothing is recorded after an end state, so the
				// last entry is always ok or failed.
				if (!phases.contains(phase) && !phases.contains("ok") && !phases.contains("failed"))
					phases.add(phase);
				// Every non-busy report is counted, including any that arrive after the first one.
				if (!busy)
					ends.incrementAndGet();
				return true;
			}

			public int getProgressValue()
			{
				return 0;
			}
		});
		// The update may take up to 600000 ms, ten minutes.
		assertTrue(await(() -> phases.contains("ok") || phases.contains("failed"), 600000));
		Thread.sleep(1500); // the updater leaves terminal mode
		// Because ends counts each non-busy report, the sleep gives a late second end report time
		// to arrive and fail this check.
		assertEquals(1, ends.get(), "the end is reported once");
		return phases;
	}

	static void assertFlashed(StandIn unit, String name)
	{
		// Both record addresses of the image must hold the name, and the byte after the first
		// record must read 0xFF, which is -1 as a Java byte.
		byte[] flash = unit.getFlash();
		assertEquals(name, new String(flash, 0, 16).trim());
		assertEquals(name, new String(flash, 0x5FFF0, 16).trim());
		assertEquals(-1, flash[16]); // erased
	}

	@Test
	void unitWithoutCp2TakesFlashImageAndPackage() throws Exception
	{
		try (StandIn unit = new StandIn(1)) {
			DentalUnit u = connect(unit, StandIn.proxy(new File(dir, "plain"), unit.port()));
			// The results come in the order mot, cp2, miu, txt and a file that does not exist; a
			// unit without CP2 accepts all three firmware kinds.
			assertEquals(List.of(true, true, true, false, false),
				List.of(u.isFirmwareCompatible(mot), u.isFirmwareCompatible(cp2), u.isFirmwareCompatible(miu),
					u.isFirmwareCompatible(txt), u.isFirmwareCompatible(new File(dir, "missing.mot"))));
			List<String> phases = update(u, mot);
			assertTrue(phases.containsAll(List.of("Entering terminal mode", "Programming FLASH...", "ok")), phases.toString());
			assertFlashed(unit, "MAIN 2.01");
			// The ini package must reach the unit byte for byte, unchanged.
			assertTrue(update(u, miu).contains("ok"));
			assertArrayEquals(Files.readAllBytes(miu.toPath()), unit.getUpdatePackage());
		}
	}

	@Test
	void unitWithCp2TakesCp2Package() throws Exception
	{
		try (StandIn unit = new StandIn(2)) {
			// Under this configuration the unit refuses the plain image and takes only the CP2
			// package.
			unit.configure(true, true, -1);
			DentalUnit u = connect(unit, StandIn.proxy(new File(dir, "cp2"), unit.port()));
			assertFalse(u.isFirmwareCompatible(mot));
			assertTrue(u.isFirmwareCompatible(cp2));
			List<String> phases = update(u, cp2);
			assertTrue(phases.containsAll(List.of("Entering terminal mode", "GUI update finished.", "ok")), phases.toString());
			// The whole package reaches the CP2, and the main board part inside it ends up in
			// flash.
			assertArrayEquals(Files.readAllBytes(cp2.toPath()), unit.getCp2Package());
			assertFlashed(unit, "MAIN 2.02 CP2");
		}
	}

	@Test
	void fileNotCompatibleIsRefused() throws Exception
	{
		try (StandIn unit = new StandIn(1)) {
			DentalUnit u = connect(unit, StandIn.proxy(new File(dir, "refused"), unit.port()));
			// The refusal is thrown from the call itself, before the null listener is ever used.
			assertThrows(IOException.class, () -> u.updateUnitFirmware(txt, null));
		}
	}

	@Test
	void flashImageWithACutRecordIsRefused() throws Exception
	{
		// The first record is 44 characters plus CRLF, so cutting at 60 keeps it whole and leaves
		// 14 characters of the second record, which the added CRLF ends.
		File cut = Files.writeString(new File(dir, "cut.mot").toPath(), image("MAIN 2.03").substring(0, 60) + "\r\n").toFile();
		try (StandIn unit = new StandIn(1)) {
			DentalUnit u = connect(unit, StandIn.proxy(new File(dir, "cut"), unit.port()));
			// The file passes the compatibility check; only the update's own reading refuses it.
			assertTrue(u.isFirmwareCompatible(cut));
			assertThrows(IOException.class, () -> u.updateUnitFirmware(cut, null));
		}
	}

	@Test
	void unitThatStopsAnsweringEndsTheUpdateNotOk() throws Exception
	{
		try (StandIn unit = new StandIn(1)) {
			// With this configuration the unit stops answering partway through, so the update must
			// end with failed right after flashing starts.
			unit.configure(true, false, 10);
			DentalUnit u = connect(unit, StandIn.proxy(new File(dir, "stops"), unit.port()));
			List<String> phases = update(u, mot);
			assertEquals(List.of("Programming FLASH...", "failed"), phases.subList(phases.size() - 2, phases.size()));
		}
	}

	@Test
	void updateFirmwareCommandUpdatesTheUnitOnLocalhost() throws Exception
	{
		// The default port is probed first, and the test is skipped rather than failed if another
		// process holds it.
		try (ServerSocket s = new ServerSocket(GARREREX.DEFAULT_IP_PORT)) {
		}
		catch (IOException e) {
			assumeTrue(false, "the command's port 6811 is taken");
		}
		StandIn unit = new StandIn(1);
		// The proxy listens on the default port without connecting out, so the command below has
		// to reach it there.
		DentalUnitProxyImpl p = new DentalUnitProxyImpl(new String[] { "-noautoconnect" },
			StandIn.config(new File(dir, "cmd"), GARREREX.DEFAULT_IP_PORT, StandIn.freePort(), unit.port(), null, 0));
		try {
			// The command line path sends the ini package through the proxy; the await allows
			// 60000 ms for it to reach the unit.
			GARREREX.main(new String[] { "-updatefirmware", miu.getPath() });
			assertTrue(await(() -> unit.getUpdatePackage() != null, 60000));
			assertArrayEquals(Files.readAllBytes(miu.toPath()), unit.getUpdatePackage());
		}
		finally {
			p.killProxy();
			unit.close();
		}
	}
}
