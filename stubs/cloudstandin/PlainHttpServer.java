/* Part of the cloud stand-ins (StorageStandIn, CaseServiceStandIn): a plain HTTP/1.1 server on a
 * loopback port, read from and written to the socket itself, so header names pass exactly as
 * written; one thread a connection, connections kept open, absolute request URIs (as sent to a
 * proxy) served as their path. */
package cloudstandin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Each request is parsed into an Exchange: a subclass's handle reads its headers and its
 * Content-Length body, and fills in the status, reply headers and replyBody. A request without
 * Content-Length has an empty body. If handle throws, the reply becomes a 500 carrying the
 * exception text. Content-Length is added unless handle set it under that exact case, and a HEAD
 * reply gets no body.
 */
abstract class PlainHttpServer {

	static class Exchange {
		String method, path, query;
		final List<String[]> headers = new ArrayList<String[]>();
		byte[] body;
		int status = 200;
		final List<String[]> reply = new ArrayList<String[]>();
		byte[] replyBody = new byte[0];

		/** The request header, any case of its name, or null. */
		String header(String name) {
			for (String[] h : headers)
				if (h[0].equalsIgnoreCase(name))
					return h[1];
			return null;
		}

		void reply(String name, Object value) {
			reply.add(new String[] { name, String.valueOf(value) });
		}
	}

	private final ServerSocket m_Server;

	PlainHttpServer(int port) throws IOException {
		m_Server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return m_Server.getLocalPort();
	}

	abstract void handle(Exchange ex) throws Exception;

	/** Serves on daemon threads until the process ends. */
	public void start() {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = m_Server.accept();
					Thread c = new Thread(() -> serve(s));
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		try (Socket sock = s) {
			InputStream in = new BufferedInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			String line;
			while ((line = readLine(in)) != null) {
				if (line.isEmpty())
					continue;
				String[] request = line.split(" ");
				Exchange ex = new Exchange();
				ex.method = request[0];
				URI uri = new URI(request[1]);
				ex.path = uri.getPath();
				ex.query = uri.getQuery();
				while (!(line = readLine(in)).isEmpty()) {
					int colon = line.indexOf(':');
					ex.headers.add(new String[] { line.substring(0, colon), line.substring(colon + 1).trim() });
				}
				if ("100-continue".equalsIgnoreCase(ex.header("Expect")))
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				String length = ex.header("Content-Length");
				ex.body = length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
				try {
					handle(ex);
				} catch (Exception e) {
					e.printStackTrace(System.out);
					ex.status = 500;
					ex.reply.clear();
					ex.replyBody = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
				}
				StringBuilder head = new StringBuilder("HTTP/1.1 " + ex.status + " " + (ex.status < 300 ? "OK" : "Error") + "\r\n");
				for (String[] h : ex.reply)
					head.append(h[0]).append(": ").append(h[1]).append("\r\n");
				if (ex.reply.stream().noneMatch(h -> h[0].equals("Content-Length")))
					head.append("Content-Length: ").append(ex.replyBody.length).append("\r\n");
				head.append("\r\n");
				System.out.println(ex.method + " " + request[1] + " -> " + ex.status);
				out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
				if (!ex.method.equals("HEAD"))
					out.write(ex.replyBody);
				out.flush();
			}
		} catch (Exception e) {
			System.out.println("Connection: " + e);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0)
				return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			if (b != '\r')
				line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}
}
