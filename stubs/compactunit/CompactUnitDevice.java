/* Stand-in for the Compact dental unit (a device): its side of the unit message protocol of
 * fenvemex/UnitComm and CompactUnitComm, as obmenix/PlanmecaCompactUnit decodes it. Each message
 * the PC sends is echoed and answered with one unit message; the answers cycle through the indexed
 * sets 0 to 3 and are computed from what the PC sent (key code, lock byte) and from the unit's own
 * slowly changing state (chair, operating light, instruments, help and error codes). The transport
 * (TCP port or serial device) is in CompactUnitStandIn. */
package compactunit;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompactUnitDevice
{
	/** Length of every unit message: 23 frames of 7 bytes, holding bytes 0 to 159 that are decoded. */
	static final int MSG_LENGTH = 23 * 7;

	private final int m_UnitType;
	private final int m_KeypadByte;
	private final int m_ServiceMode;
	private final int[] m_Firmware;

	/** Instrument codes at positions 1 to 4 of the instrument console. */
	private final int[] m_InstrumentCodes = { 1, 6, 15, 10 };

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

	/** The PC's message: key code at 6, key down time at 7, lock byte at 8. */
	protected void receive(byte[] pc)
	{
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
		int code = active != 0 ? m_InstrumentCodes[active - 1] : 0;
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
			m[159] = 2; // bootloader major version
		}
		else if (m_IndexedSet == 2) {
			m[76] = (byte) m_SubIndex;
			m_SubIndex = (m_SubIndex + 1) % 3;
			m[119] = (byte) (m_UnitType == 2 ? 2 : 0);
			m[129] = (byte) (active != 0 ? 0x10 : 0); // suction with an instrument
			m[130] = (byte) m_Firmware[0];
			m[131] = (byte) m_Firmware[1];
			m[132] = (byte) m_Firmware[2];
			putWord(m, 133, m_Firmware[3]);
			m[135] = (byte) m_Firmware[4];
			putWord(m, 137, m_ServiceMode);
			for (int p = 0; p < 4; p++) {
				m[140 + (3 - p) * 2] = (byte) m_InstrumentCodes[p];
				m[141 + (3 - p) * 2] = (byte) p; // history slot of the instrument
			}
		}
		else if (m_IndexedSet == 3) {
			m[73] = (byte) code;
			m[74] = (byte) active;
			for (int h = 0; h < 4; h++) {
				int b = 75 + h * 10;
				m[b] = (byte) m_InstrumentCodes[h];
				m[b + 1] = (byte) h;
				m[b + 2] = 30; // water
				m[b + 3] = 40; // air
				m[b + 8] = 20;
				m[b + 9] = 0x01; // spray on
			}
		}
		m_IndexedSet = (m_IndexedSet + 1) % 4;

		m[5] = (byte) (0xFF - sum(m, MSG_LENGTH));
		return m;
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
