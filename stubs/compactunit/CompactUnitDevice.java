/* Stand-in for the Compact dental unit (a device): its side of the unit message protocol of
 * fenvemex/UnitComm and CompactUnitComm, as obmenix/PlanmecaCompactUnit decodes it. Each message
 * the PC sends is echoed and answered with one unit message; the answers cycle through the indexed
 * sets 0 to 3 and are computed from what the PC sent (key code, lock byte) and from the unit's own
 * slowly changing state (chair, operating light, instruments, help and error codes). It keeps the
 * settings datasets it is sent (CompactUnitComm's dataset sequence) and reports them back in the
 * indexed sets, and in terminal mode it answers the bootloader dialogue of
 * obmenix/PlanmecaCompactUnitFirmwareUpdater (reset, boot, erase, program blocks, checks, continue;
 * through its CP2 control panel; or a whole update package), keeping what it was flashed. The
 * transport (TCP port or serial device) is in CompactUnitStandIn. */
package compactunit;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class CompactUnitDevice
{
	/** Length of every unit message: 23 frames of 7 bytes, holding bytes 0 to 159 that are decoded. */
	static final int MSG_LENGTH = 23 * 7;

	private final int m_UnitType;
	private final int m_KeypadByte;
	private final int m_ServiceMode;
	private final int[] m_Firmware;

	/** Size of the main program flash. */
	static final int FLASH_SIZE = 384 * 1024;

	/** Instrument codes at positions 1 to 4 of the instrument console. */
	private final int[] m_InstrumentCodes = { 1, 6, 15, 10 };

	// the settings datasets, as the unit reports them
	private final byte[] m_OpLight = { 10, 20, 30, 40, 50, 60 };
	private final byte[] m_Chair = new byte[36];
	private final byte[] m_ChairUBC = new byte[108];
	private final byte[] m_BAMX = new byte[60];
	private final byte[] m_InstrPositions = new byte[8];
	private final byte[] m_InstrParams = new byte[80];

	private boolean m_TakesSettings = true;
	private boolean m_Cp2 = false;
	private int m_StopAfter = -1;

	// the bootloader's and the CP2's state
	private final byte[] m_Flash = new byte[FLASH_SIZE];
	private boolean m_FlashOk = false;
	private int m_Blocks = 0;
	private ByteArrayOutputStream m_Cp2Data = new ByteArrayOutputStream();
	private byte[] m_Cp2Package;
	private byte[] m_UpdatePackage;

	private int m_Cycle = 0;
	private int m_IndexedSet = 0;
	private int m_SubIndex = 0;
	private int m_KeyCode = 0;
	private int m_LastKeyCode = 0;
	private int m_LockState = 0;
	private final byte[] m_CupMiscParams = new byte[76];

	/**
	 * @param unitType 1 or 2, reported in byte 3
	 * @param keypadByte the keypad byte (51) of the unit's configuration
	 * @param serviceMode the service mode reported, -1 for none
	 * @param firmware major, minor, fix, build and type (0 = R) of the firmware version
	 */
	public CompactUnitDevice(int unitType, int keypadByte, int serviceMode, int[] firmware)
	{
		m_UnitType = unitType;
		m_KeypadByte = keypadByte;
		m_ServiceMode = serviceMode;
		m_Firmware = firmware;
		for (int i = 0; i < 76; i++) {
			m_CupMiscParams[i] = (byte) (i % 7 + 1);
		}
		for (int i = 0; i < 108; i++) {
			m_ChairUBC[i] = (byte) (i / 2);
		}
		for (int i = 0; i < 60; i++) {
			m_BAMX[i] = (byte) (100 + i);
		}
		System.arraycopy(m_ChairUBC, 0, m_Chair, 0, 36);
		for (int p = 0; p < 4; p++) {
			m_InstrPositions[(3 - p) * 2] = (byte) m_InstrumentCodes[p];
			m_InstrPositions[(3 - p) * 2 + 1] = (byte) p; // history slot of the instrument
			int b = p * 10;
			m_InstrParams[b] = (byte) m_InstrumentCodes[p];
			m_InstrParams[b + 1] = (byte) p;
			m_InstrParams[b + 2] = 30; // water
			m_InstrParams[b + 3] = 40; // air
			m_InstrParams[b + 8] = 20;
			m_InstrParams[b + 9] = 0x01; // spray on
		}
		Arrays.fill(m_Flash, (byte) 0xFF);
	}

	/**
	 * @param takesSettings false for a unit that ignores the settings datasets it is sent
	 * @param cp2 true for a unit with a CP2 control panel (and a bootloader that updates it)
	 * @param stopAfter the unit stops answering (drops its line) on this flash block, -1 never
	 */
	public void configure(boolean takesSettings, boolean cp2, int stopAfter)
	{
		m_TakesSettings = takesSettings;
		m_Cp2 = cp2;
		m_StopAfter = stopAfter;
	}

	/** The main program flash, as flashed. */
	public synchronized byte[] getFlash()
	{
		return m_Flash.clone();
	}

	/** The CP2 package taken by the CP2 control panel, null if none. */
	public synchronized byte[] getCp2Package()
	{
		return m_Cp2Package;
	}

	/** The last whole update package received, null if none. */
	public synchronized byte[] getUpdatePackage()
	{
		return m_UpdatePackage;
	}

	/**
	 * Serves one PC on the given streams until they end: reads each 7-bit message, echoes it and
	 * answers it.
	 */
	public void serve(InputStream in, OutputStream out) throws IOException
	{
		while (true) {
			int header = in.read();
			if (header < 0) {
				return;
			}
			if (header == 0xA7) { // terminal mode: 0xA7 RESETAU or RESETBU, then a zero byte
				byte[] reset = new byte[9];
				reset[0] = (byte) header;
				readFully(in, reset, 1, 8);
				out.write(reset);
				if (!bootloader(new String(reset, 1, 7), in, out)) {
					return; // stopped answering
				}
				continue;
			}
			if (header == 'U') { // terminal mode: UPDATE:START and a whole update package
				updatePackage(in, out);
				continue;
			}
			if ((header & 0x80) == 0) {
				continue; // not the start of a message
			}
			int frames = (header & 0x7F) + 1;
			byte[] msg = new byte[1 + frames * 8];
			msg[0] = (byte) header;
			readFully(in, msg, 1, frames * 8);
			out.write(msg);
			byte[] pc = from7Bit(msg, 1, frames);
			int len = pc[0] & 0xFF;
			if (len < 9 || len > pc.length || sum(pc, len) != 0xFF) {
				out.flush();
				continue; // a broken message gets no answer
			}
			out.write(to7Bit(answer(pc), 0xC0));
			out.flush();
		}
	}

	/** Takes in what the PC sent and computes the unit's next message. */
	synchronized byte[] answer(byte[] pc)
	{
		receive(pc);
		return nextMessage();
	}

	/**
	 * The PC's message: version (dataset number, + 0x20 for unit type 2) at 4, key code at 6, key
	 * down time at 7, lock byte at 8, the dataset from 13: 1 = cup/misc parameters and op light,
	 * 2 = chair positions, 3 = instrument positions and parameters, 5 = BAMX presets.
	 */
	protected void receive(byte[] pc)
	{
		int len = pc[0] & 0xFF;
		int dataset = pc[4] & 0x1F;
		if (m_TakesSettings && dataset != 0) {
			System.out.println("dataset " + dataset + ", " + (len - 13) + " bytes");
		}
		if (m_TakesSettings && dataset == 1 && len >= 95) {
			System.arraycopy(pc, 13, m_CupMiscParams, 0, 76);
			System.arraycopy(pc, 89, m_OpLight, 0, 6);
		}
		else if (m_TakesSettings && dataset == 2 && len >= 13 + (m_UnitType == 2 ? 108 : 36)) {
			System.arraycopy(pc, 13, m_UnitType == 2 ? m_ChairUBC : m_Chair, 0, m_UnitType == 2 ? 108 : 36);
		}
		else if (m_TakesSettings && dataset == 3 && len >= 101) {
			System.arraycopy(pc, 13, m_InstrPositions, 0, 8);
			System.arraycopy(pc, 21, m_InstrParams, 0, 80);
		}
		else if (m_TakesSettings && dataset == 5 && len >= 73) {
			System.arraycopy(pc, 13, m_BAMX, 0, 60);
		}
		if ((pc[6] & 0xFF) != m_KeyCode || (pc[8] & 0xFF) != m_LockState) {
			System.out.println("key code " + (pc[6] & 0xFF) + ", lock byte 0x" + Integer.toHexString(pc[8] & 0xFF));
		}
		m_KeyCode = pc[6] & 0xFF;
		if (m_KeyCode != 0) {
			m_LastKeyCode = m_KeyCode;
		}
		m_LockState = pc[8] & 0xFF;
	}

	protected byte[] nextMessage()
	{
		byte[] m = new byte[MSG_LENGTH];
		int t = m_Cycle++;

		m[0] = (byte) MSG_LENGTH;
		m[3] = (byte) (m_UnitType == 2 ? 0x04 : 0x02);
		m[4] = (byte) (m_IndexedSet + (m_UnitType == 2 ? 32 : 0));

		// display: the last key code pressed, as four characters
		byte[] display = String.format("%4d", m_LastKeyCode % 10000).getBytes();
		System.arraycopy(display, 0, m, 8, 4);
		// indicators: a key held, the unit locked
		m[18] = (byte) ((m_KeyCode != 0 ? 0x01 : 0) | (m_LockState != 0 ? 0x02 : 0));

		// a working cycle of 60 messages (some seconds): the chair moves during the first 20, an
		// instrument (each position in turn) is in use during the next 20, the operating light is
		// on during the first 30, and an error code is asserted during the last 15
		int phase = t % 60;
		boolean moving = phase < 20;
		int seat = 400 + (moving ? phase * 10 : 200); // mm
		int backrest = (moving ? phase * 2 : 40); // degrees
		putWord(m, 23, seat * 10);
		putWord(m, 25, backrest);
		putWord(m, 27, backrest / 2);
		m[22] = (byte) (moving ? 0x0F : 0);
		m[21] = (byte) (phase < 30 ? 100 : 0);

		// help code: the key held asks for its help
		m[37] = (byte) m_KeyCode;
		putWord(m, 38, phase >= 45 ? 215 : 0);

		int active = (phase >= 20 && phase < 40) ? ((t / 60) % 4) + 1 : 0;
		int code = active != 0 ? m_InstrPositions[(4 - active) * 2] & 0xFF : 0;
		m[40] = (byte) (code == 15 ? 5 : code != 0 ? 50 : 0); // a scaler's power is counted in tens
		m[51] = (byte) m_KeypadByte;

		if (m_UnitType == 2) {
			putWord(m, 61, 100);
			putWord(m, 63, 45);
			putWord(m, 65, 200);
		}

		if (m_IndexedSet == 1) {
			System.arraycopy(m_CupMiscParams, 0, m, 73, m_CupMiscParams.length);
			m[150] = (byte) m_LockState;
			m[159] = (byte) (m_Cp2 ? 4 : 2); // bootloader major version
		}
		else if (m_IndexedSet == 2) {
			m[76] = (byte) m_SubIndex;
			if (m_UnitType == 2) {
				System.arraycopy(m_ChairUBC, m_SubIndex * 36, m, 77, 36);
			}
			else if (m_SubIndex == 0) {
				System.arraycopy(m_Chair, 0, m, 77, 36);
			}
			else {
				System.arraycopy(m_BAMX, (m_SubIndex - 1) * 30, m, 77, 30);
			}
			m_SubIndex = (m_SubIndex + 1) % 3;
			System.arraycopy(m_OpLight, 0, m, 113, 6);
			m[119] = (byte) (m_UnitType == 2 ? 2 : 0);
			m[123] = (byte) (m_Cp2 ? 0x10 : 0); // CP2 installed and ready
			m[129] = (byte) (active != 0 ? 0x10 : 0); // suction with an instrument
			m[130] = (byte) m_Firmware[0];
			m[131] = (byte) m_Firmware[1];
			m[132] = (byte) m_Firmware[2];
			putWord(m, 133, m_Firmware[3]);
			m[135] = (byte) m_Firmware[4];
			putWord(m, 137, m_ServiceMode);
			System.arraycopy(m_InstrPositions, 0, m, 140, 8);
		}
		else if (m_IndexedSet == 3) {
			m[73] = (byte) code;
			m[74] = (byte) active;
			System.arraycopy(m_InstrParams, 0, m, 75, 80);
		}
		m_IndexedSet = (m_IndexedSet + 1) % 4;

		m[5] = (byte) (0xFF - sum(m, MSG_LENGTH));
		return m;
	}

	/**
	 * The bootloader after a reset (RESETAU: the main board; RESETBU: through the CP2 control
	 * panel). Echoes every byte it reads and answers each command with a line ending in CR LF.
	 * Returns true once the main program runs again, false if the unit stopped answering.
	 */
	private boolean bootloader(String reset, InputStream in, OutputStream out) throws IOException
	{
		if (reset.equals("RESETBU") && !m_Cp2) {
			return reply(out, "ERR21.0");
		}
		reply(out, "BOOT");
		while (true) {
			int c = in.read();
			if (c < 0) {
				return false;
			}
			out.write(c);
			int c2 = (c == 'B' || c == 'D') ? in.read() : -1;
			if (c2 >= 0) {
				out.write(c2);
			}
			if (c == 'B' && c2 == 'T') {
				byte[] cs = new byte[2];
				readFully(in, cs, 0, 2);
				out.write(cs);
				reply(out, "BCOK");
				continue;
			}
			if (c2 >= 0) { // a frame: address (3), length, data, checksum, CR
				byte[] f = new byte[4];
				f[0] = (byte) c2;
				readFully(in, f, 1, 3);
				byte[] d = new byte[(f[3] & 0xFF) + 2];
				readFully(in, d, 0, d.length);
				out.write(f, 1, 3);
				out.write(d);
				int addr = ((f[0] & 0xFF) << 16) | ((f[1] & 0xFF) << 8) | (f[2] & 0xFF);
				int len = f[3] & 0xFF;
				if (++m_Blocks == m_StopAfter) {
					System.out.println("unit stops answering at block " + m_Blocks);
					return false;
				}
				if ((sum(f, 4) + sum(d, len + 1)) % 256 != 0xFF) {
					m_FlashOk = false;
					reply(out, "E");
				}
				else if (c == 'B' && m_FlashOk && addr + len <= FLASH_SIZE) {
					synchronized (this) {
						System.arraycopy(d, 0, m_Flash, addr, len);
					}
					reply(out, "O");
				}
				else if (c == 'D') {
					if (addr == m_Cp2Data.size()) {
						m_Cp2Data.write(d, 0, len);
					}
					reply(out, "O");
				}
				else {
					reply(out, "E");
				}
				continue;
			}
			StringBuilder cmd = new StringBuilder().append((char) c);
			while ((c = in.read()) != '\r') {
				if (c < 0) {
					return false;
				}
				out.write(c);
				cmd.append((char) c);
			}
			out.write(c);
			String command = cmd.toString();
			System.out.println("bootloader: " + command);
			if (command.equals("CHKB")) {
				reply(out, "BCOK");
			}
			else if (command.equals("ERAS")) {
				erase(out, 6);
			}
			else if (command.equals("CHKM")) {
				reply(out, m_FlashOk ? "MCOK" : "MCER");
			}
			else if (command.equals("CONT") || command.equals("RESE")) {
				System.out.println("main program runs, its flash begins " + new String(m_Flash, 0, 16, "ISO-8859-1"));
				return reply(out, command.equals("CONT") ? "COOK" : "REOK");
			}
			else if (command.equals("UCP2B1")) {
				m_Cp2Data = new ByteArrayOutputStream();
				reply(out, m_Cp2 ? "CP2U" : "CP2N");
			}
			else if (command.equals("Q")) {
				reply(out, "O");
			}
			else if (command.equals("CHKCP2")) {
				byte[] p = m_Cp2Data.toByteArray();
				reply(out, p.length > 3 && new String(p, 0, 3).equals("CP2") ? "O" : "E");
			}
			else if (command.equals("TCP2B1")) {
				synchronized (this) {
					m_Cp2Package = m_Cp2Data.toByteArray();
				}
				reply(out, "CP2BUSY");
				reply(out, "CP2BUSY");
				reply(out, "CP2READY");
			}
			else if (command.equals("UCP2COMP")) {
				// the CP2 erases the main board's flash and programs it with the S2 records of the
				// main board part of its package (the header's 12th string: hex offset, 13th:
				// length), reporting each 64 kB
				erase(out, 2);
				byte[] p = m_Cp2Data.toByteArray();
				String[] h = new String(p, 9, ((p[5] & 0xFF) << 8) + (p[4] & 0xFF) - 9, "ISO-8859-1").split("\0");
				int offset = Integer.parseInt(h[11].replaceFirst("^0[xX]", ""), 16);
				String[] lines = new String(p, offset, Integer.parseInt(h[12]), "ISO-8859-1").split("\n");
				int next = 0;
				for (String l : lines) {
					int addr = l.startsWith("S2") ? Integer.parseInt(l.substring(4, 10), 16) : -1;
					for (int i = 0; addr >= 0 && i < Integer.parseInt(l.substring(2, 4), 16) - 4; i++) {
						if (addr + i < FLASH_SIZE) {
							m_Flash[addr + i] = (byte) Integer.parseInt(l.substring(10 + i * 2, 12 + i * 2), 16);
						}
					}
					if (addr >= next) {
						reply(out, "D" + Integer.toHexString(addr));
						next = addr + 0x10000;
					}
				}
				reply(out, "O");
			}
			else {
				reply(out, "ERR");
			}
		}
	}

	/** Erases the flash, answering BUSY the given number of times and then EROK. */
	private void erase(OutputStream out, int busy) throws IOException
	{
		synchronized (this) {
			Arrays.fill(m_Flash, (byte) 0xFF);
		}
		m_FlashOk = true;
		for (int i = 0; i < busy; i++) {
			reply(out, "BUSY");
		}
		reply(out, "EROK");
	}

	private static boolean reply(OutputStream out, String line) throws IOException
	{
		out.write((line + "\r\n").getBytes("ISO-8859-1"));
		out.flush();
		return true;
	}

	/**
	 * A whole update package, without echo: UPDATE:START and a zero byte, answered the same; the
	 * package size in decimal digits, answered OK; the package in chunks of up to 64 kB, each
	 * answered OK and a zero byte, the last also with OK; UPDATE:END and a zero byte, answered
	 * the same.
	 */
	private void updatePackage(InputStream in, OutputStream out) throws IOException
	{
		byte[] start = new byte[13];
		start[0] = 'U';
		readFully(in, start, 1, 12);
		if (!new String(start, 0, 12).equals("UPDATE:START") || start[12] != 0) {
			return;
		}
		out.write(start);
		out.flush();
		StringBuilder size = new StringBuilder().append((char) in.read());
		try {
			Thread.sleep(50); // the digits come in one piece
		}
		catch (InterruptedException e) {
			return;
		}
		while (in.available() > 0) {
			size.append((char) in.read());
		}
		byte[] data = new byte[Integer.parseInt(size.toString())];
		System.out.println("update package of " + data.length + " bytes");
		reply(out, "OK");
		for (int at = 0; at < data.length; at += 64 * 1024) {
			readFully(in, data, at, Math.min(64 * 1024, data.length - at));
			out.write("OK\0".getBytes());
			out.flush();
		}
		out.write("OK".getBytes());
		out.flush();
		byte[] end = new byte[11];
		readFully(in, end, 0, 11);
		out.write(end);
		out.flush();
		synchronized (this) {
			m_UpdatePackage = data;
		}
	}

	private static void putWord(byte[] m, int at, int value)
	{
		m[at] = (byte) (value >> 8);
		m[at + 1] = (byte) value;
	}

	static int sum(byte[] b, int n)
	{
		int s = 0;
		for (int i = 0; i < n; i++) {
			s = (s + b[i]) & 0xFF;
		}
		return s;
	}

	/** Decodes frames of 8 bytes (seven upper-seven-bit bytes, then their low bits) to 7 bytes each. */
	static byte[] from7Bit(byte[] b, int off, int frames)
	{
		byte[] r = new byte[frames * 7];
		for (int f = 0; f < frames; f++) {
			int low = b[off + f * 8 + 7];
			for (int i = 0; i < 7; i++) {
				r[f * 7 + i] = (byte) ((b[off + f * 8 + i] << 1) | ((low >> (6 - i)) & 1));
			}
		}
		return r;
	}

	/** Encodes bytes (a whole number of frames of 7) after a header byte of base | (frames - 1). */
	static byte[] to7Bit(byte[] b, int base)
	{
		int frames = b.length / 7;
		byte[] r = new byte[1 + frames * 8];
		r[0] = (byte) (base | (frames - 1));
		for (int f = 0; f < frames; f++) {
			int low = 0;
			for (int i = 0; i < 7; i++) {
				r[1 + f * 8 + i] = (byte) ((b[f * 7 + i] >> 1) & 0x7F);
				low = (low << 1) | (b[f * 7 + i] & 1);
			}
			r[1 + f * 8 + 7] = (byte) low;
		}
		return r;
	}

	static void readFully(InputStream in, byte[] b, int off, int len) throws IOException
	{
		while (len > 0) {
			int n = in.read(b, off, len);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
			len -= n;
		}
	}
}
