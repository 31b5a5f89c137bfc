package garrerex;

import java.io.Serializable;

/**
 * A debug message that the unit sent: its type, subtype and data bytes.
 */
public class UnitDebugMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int m_MsgType;
	private final int m_MsgSubType;
	private final byte[] m_Data;

	public UnitDebugMessage(int msgType, int msgSubType, byte[] data)
	{
		m_MsgType = msgType;
		m_MsgSubType = msgSubType;
		m_Data = data;
	}
}
