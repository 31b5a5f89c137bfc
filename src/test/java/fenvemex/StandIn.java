package fenvemex;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import compactunit.CompactUnitDevice;

/** Test helper: the stand-in Compact unit on a free loopback port, noting the key and lock bytes it receives. */
public class StandIn extends CompactUnitDevice implements AutoCloseable
{
	public volatile int key = -1, lock = -1;
	private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	private volatile Socket socket;

	public StandIn(int unitType) throws IOException
	{
		super(unitType, 3, -1, new int[] { 1, 2, 3, 45, 0 });
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					socket = s;
					serve(s.getInputStream(), s.getOutputStream());
				}
				catch (IOException e) {
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Override
	protected void receive(byte[] pc)
	{
		super.receive(pc);
		key = pc[6] & 0xFF;
		lock = pc[8] & 0xFF;
	}

	public int port()
	{
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException
	{
		server.close();
		if (socket != null)
			socket.close();
	}

	public static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Writes planlink-config.xml into dir: the proxy listens on listen, auto-connects to auto, talks to the unit on unit. */
	public static File config(File dir, int listen, int auto, int unit, String codeBase, int classServer) throws IOException
	{
		dir.mkdirs();
		File f = new File(dir, "planlink-config.xml");
		Files.writeString(f.toPath(), "<proxy-config><dental-unit name=\"Unit" + unit + "\"/><listen-to port=\"" + listen
			+ "\"/><auto-connect-to ip-address=\"127.0.0.1\" port=\"" + auto + "\"/><ethernet-adapter ip=\"127.0.0.1\" port=\""
			+ unit + "\"/><code-base url=\"" + codeBase + "\" use-local-classes=\"" + (codeBase == null) + "\"/><class-server"
			+ " ip-address=\"127.0.0.1\" port=\"" + classServer + "\"/></proxy-config>");
		return f;
	}

	/** A proxy in this process, without auto-connect, for the unit on the given port. */
	public static DentalUnitProxyImpl proxy(File dir, int unit, String... args) throws IOException
	{
		String[] a = java.util.Arrays.copyOf(args, args.length + 1);
		a[args.length] = "-noautoconnect";
		return new DentalUnitProxyImpl(a, config(dir, freePort(), freePort(), unit, null, 0));
	}

	public static boolean await(BooleanSupplier cond, long ms) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				return false;
		return true;
	}
}
