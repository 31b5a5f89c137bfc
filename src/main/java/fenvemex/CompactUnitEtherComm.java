/*
 * Carries the compact unit's message traffic over a TCP socket, or replays it from a playback file
 * when one is open. initComm reads the address, opens the socket, and readComm and writeComm then
 * use the inherited input and output streams, optionally copying every read into the record file.
 * Socket failures in reading or writing call resetSocket, which closes and reopens the connection.
 * closeSocket clears both streams, so reads and writes do nothing until openSocket sets them
 * again.
 */
package fenvemex;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class CompactUnitEtherComm extends CompactUnitComm
{
	private static final Logger logger = Logger.getLogger(CompactUnitEtherComm.class);
	
	Socket m_socket = null;
	private String m_ip = null;
	private int m_port = 10001;
	private int m_tryCounter = 0;
	/**
	 * Together with m_tryCounter, this spaces reconnect attempts in commErrorOccured so they run
	 * once every 21 errors.
	 */
	private int TRY_INTERVAL = 20;

	public CompactUnitEtherComm(DentalUnitProxyImpl proxy) {
		super(proxy);
	}

	@Override
	public void close() {
		super.close();
	}

	@Override
	protected int readComm(byte[] bytes, int offset, int length) {
		int lenread = 0;
		
		// In playback, reaching end of file reopens the file and reads from its start, so the
		// recording loops forever.
		if (playin != null) {
			try {
				lenread = playin.read(bytes, offset, length);
				if (lenread == -1) {
					playin.close();
					playin = new FileInputStream(playbackFile);
					lenread = playin.read(bytes, offset, length);
				}
			}
			catch (IOException ioe) {
				logger.debug(ioe.toString(), ioe);
			}
		}
		else {
			try {
				// The 1 s read timeout is reapplied before each read, which bounds the blocking
				// read below; if setting it fails, the socket is rebuilt.
				if(m_socket != null)
					m_socket.setSoTimeout(1000);
			} catch (SocketException e1) {
				logger.debug(e1.toString());
				resetSocket();
			}
			
			try {
				if (inputStream != null) {
					boolean read = false;
					long TIMEOUT_NS = 1000000000L; // 1 sec
					long start = System.nanoTime();
					
					long now = start;
					try {
						// Polls every 30 ms for up to one second until a full frame of length
						// bytes is buffered, so one read usually returns the whole frame.
						while (now - start < TIMEOUT_NS) {
							// read only once enough data is available
							if (inputStream.available() >= length) {
								lenread = inputStream.read(bytes, offset, length);
								read = true;
								break;
							}
							Thread.sleep(30);
							now = System.nanoTime();
						}
					} catch (InterruptedException e) {
						logger.debug(e);
					}
							
					// now blocking... no data at the moment
					if(!read)
						lenread = inputStream.read(bytes, offset, length);
				}
				if (recout != null) {
					// A read of nothing (zero, or -1 at the end of the stream) still records one zero
					// byte so the recording keeps a mark for every read.
					if (lenread <= 0) {
						recout.write(new byte[1], 0, 1);
					}
					else {
						recout.write(bytes, offset, lenread);
					}
				}
			}
			catch (SocketException se) {
				logger.debug(se.toString());
				resetSocket();
			}	
			catch (IOException e) {
				logger.debug(e.toString());
				// A timed-out read lands here and records only the lenread bytes read so far.
				try {
					if (recout != null) {
						recout.write(bytes, offset, lenread);
					}
				}
				catch (IOException ee) {
					logger.debug(ee.toString(), ee);
				}
			}
		}
		return lenread;
	}

	@Override
	protected int writeComm(byte[] bytes, int offset, int length) {
		try {
			if (outputStream != null) {
				outputStream.write(bytes, offset, length);
			}
		}
		catch (SocketException se) {
			logger.debug(se.toString(), se);
			resetSocket();
		}
		catch (IOException e) {
			logger.debug(e.toString(), e);
		}
		return length;
	}

	@Override
	protected void closeComm() {
		closeSocket();

		if (recordFile != null) {
			try {
				recout.close();
			}
			catch (IOException e) {
				logger.debug(e.toString(), e);
			}
		}
	}

	@Override
	protected void commErrorOccured(int errCode, String msg) {
		super.commErrorOccured(errCode, msg);
		if (m_socket == null || !m_socket.isConnected() || m_socket.isClosed()) {
			// Counter trace while disconnected: error 1 sees 0 and reconnects, errors 2 to 21
			// raise it to 21, which wraps to 0, so error 22 reconnects again. While the socket
			// stays connected, the counter is left unchanged.
			if (m_tryCounter == 0 && m_ip != null) {
				try {
					openSocket(m_ip, m_port);
				} catch (IOException e) {
					logger.debug(e.toString());
				}
			}
			m_tryCounter++;
			if (m_tryCounter > TRY_INTERVAL) {
				m_tryCounter = 0;
			}
		}
	}
	
	private void resetSocket() {
		closeSocket();
		logger.info("Reset socket connection to " + m_ip + ":" + m_port);
		try {
			openSocket(m_ip, m_port);
		} catch (IOException e) {
			logger.debug(e.toString());
		}
	}
	
	private void closeSocket() {
		logger.info("Close socket connection to " + m_ip + ":" + m_port);
		try {
			if (m_socket != null) {
				m_socket.close();
				m_socket = null;
				inputStream = null;
				outputStream = null;
			}
		}
		catch (IOException e) {
			logger.debug(e.toString(), e);
		}
	}
	
	private void openSocket(String ip, int port) throws IOException {
		try {
			logger.info("Connecting to Ethernet Adapter at " + ip + ":" + port);
			m_socket = new Socket();
			m_socket.connect(new InetSocketAddress(ip, port), 5000);
			inputStream = m_socket.getInputStream();
			outputStream = m_socket.getOutputStream();		
			// The 1 s timeout makes the drain loop below end once the adapter stops sending, which
			// discards stale bytes buffered before this connection.
			m_socket.setSoTimeout(1000);
			try {
				while (inputStream.read() != -1) {
				}
			} catch (SocketTimeoutException se) {
				// no more data: stop reading and proceed
				logger.debug(se.toString());
			}
			logger.info("Connected successfully to Ethernet Adapter at " + ip + ":" + port);
		}
		catch (IOException e) {
			throwError("Dental Unit Ethernet Connection Problem: Failed to connect to " + ip + " " +
					e.getMessage());
		}
	}
	
	@Override
	protected void initComm(String address) {
		openPlayAndRecFiles();
		if (address != null) {
			String[] arr = address.split(":");
			m_ip = arr[0];
			if (arr.length >= 2) {
				m_port = Integer.parseInt(arr[1]);
			}
		}
		try {
			openSocket(m_ip, m_port);
		}
		catch (IOException e) {
			logger.debug(e.toString(), e);
		}
	}

}
