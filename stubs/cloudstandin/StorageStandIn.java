/* Stand-in for the Rackspace Cloud Files storage service (UK), which cannot be had here: what
 * jclouds 1.5.10 (provider cloudfiles-uk) sends for ralradex.tools.JCloudService, on a loopback
 * port. POST /v1.1/auth takes any JSON credentials and answers a token with the storage URL
 * /v1/<account> and the CDN URL /v1-cdn/<account>; with the token, PUT, HEAD, GET and DELETE of
 * containers and objects (kept as directories and files under dir, X-Object-Meta- headers with
 * their exact case), GET of the account for the container list, and PUT of a CDN container
 * answered with X-CDN-URI, under which /cdn/<account>/<container>/<object> is readable without a
 * token.
 *
 * java cloudstandin.StorageStandIn [port=24100] [dir=cloud-storage]
 * JCloudService then takes -Drx.cloudEndpoint=http://127.0.0.1:24100 */
package cloudstandin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageStandIn extends PlainHttpServer {

	private final File m_Dir;
	private final Map<String, String> m_Tokens = new HashMap<String, String>(); // token -> account
	private final Set<String> m_Cdn = new HashSet<String>(); // CDN URIs of the CDN-enabled containers
	private final Map<String, List<String[]>> m_Meta = new HashMap<String, List<String[]>>(); // object file -> headers

	public StorageStandIn(int port, File dir) throws Exception {
		super(port);
		m_Dir = dir;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> set = new HashMap<String, String>();
		for (String a : args)
			set.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		StorageStandIn s = new StorageStandIn(Integer.parseInt(set.getOrDefault("port", "24100")),
			new File(set.getOrDefault("dir", "cloud-storage")));
		s.start();
		System.out.println("Cloud storage stand-in on http://127.0.0.1:" + s.getPort() + ", files in " + s.m_Dir.getAbsolutePath());
		Thread.currentThread().join();
	}

	synchronized void handle(Exchange ex) throws Exception {
		String base = "http://127.0.0.1:" + getPort();
		String[] p = ex.path.replaceAll("/+$", "").split("/", 5); // "", v1, account, container, object
		if (ex.method.equals("POST") && ex.path.equals("/v1.1/auth")) {
			Matcher m = Pattern.compile("\"username\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(ex.body, StandardCharsets.UTF_8));
			if (!m.find()) {
				ex.status = 400;
				return;
			}
			String account = "MossoCloudFS_" + m.group(1).replaceAll("\\W", "_");
			String token = UUID.randomUUID().toString();
			m_Tokens.put(token, account);
			String expires = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.now().plusSeconds(86400).atOffset(ZoneOffset.UTC));
			ex.reply("Content-Type", "application/json");
			ex.replyBody = ("{\"auth\":{\"token\":{\"id\":\"" + token + "\",\"expires\":\"" + expires + "\"},\"serviceCatalog\":{"
				+ "\"cloudFiles\":[{\"region\":\"LON\",\"v1Default\":true,\"publicURL\":\"" + base + "/v1/" + account + "\"}],"
				+ "\"cloudFilesCDN\":[{\"region\":\"LON\",\"v1Default\":true,\"publicURL\":\"" + base + "/v1-cdn/" + account + "\"}]}}}")
				.getBytes(StandardCharsets.UTF_8);
			return;
		}
		if (p.length == 5 && p[1].equals("cdn") && ex.method.equals("GET")) { // public CDN read
			object(ex, new File(m_Dir, p[2] + "/" + p[3] + "/" + p[4]));
			return;
		}
		if (p.length < 3 || !(p[1].equals("v1") || p[1].equals("v1-cdn")) || !p[2].equals(m_Tokens.get(ex.header("X-Auth-Token")))) {
			ex.status = 401;
			return;
		}
		File account = new File(m_Dir, p[2]);
		File container = p.length > 3 ? new File(account, p[3]) : null;
		if (p[1].equals("v1-cdn")) { // PUT enables or disables CDN on a container, HEAD tells it
			String cdn = base + "/cdn/" + p[2] + "/" + p[3];
			if (ex.method.equals("PUT") && container != null && container.isDirectory()) {
				ex.status = 201;
				if (!"True".equalsIgnoreCase(ex.header("X-CDN-Enabled")))
					m_Cdn.remove(cdn);
				else {
					m_Cdn.add(cdn);
					ex.reply("X-CDN-URI", cdn);
				}
			} else if (ex.method.equals("HEAD") && m_Cdn.contains(cdn)) {
				ex.status = 204;
				String[] h = { "X-CDN-Enabled", "True", "X-Log-Retention", "False", "X-TTL", "259200",
					"X-CDN-URI", cdn, "X-Cdn-Ssl-Uri", cdn, "X-Cdn-Streaming-Uri", cdn };
				for (int i = 0; i < h.length; i += 2)
					ex.reply(h[i], h[i + 1]);
			} else
				ex.status = 404;
			return;
		}
		if (container == null) { // the account: its container list
			File[] dirs = account.listFiles(File::isDirectory);
			StringBuilder json = new StringBuilder("[");
			for (int i = 0; dirs != null && i < dirs.length; i++) {
				File[] files = dirs[i].listFiles(File::isFile);
				long bytes = 0;
				for (File f : files)
					bytes += f.length();
				json.append(i > 0 ? "," : "").append("{\"name\":\"").append(dirs[i].getName()).append("\",\"count\":")
					.append(files.length).append(",\"bytes\":").append(bytes).append("}");
			}
			ex.reply("Content-Type", "application/json; charset=utf-8");
			ex.replyBody = json.append("]").toString().getBytes(StandardCharsets.UTF_8);
			ex.status = dirs == null || dirs.length == 0 ? 204 : 200;
			return;
		}
		if (p.length == 4) { // a container
			boolean exists = container.isDirectory();
			switch (ex.method) {
			case "PUT":
				ex.status = container.mkdirs() ? 201 : 202;
				return;
			case "HEAD":
				ex.status = exists ? 204 : 404;
				if (exists)
					ex.reply("X-Container-Object-Count", container.list().length);
				return;
			case "DELETE":
				ex.status = !exists ? 404 : container.delete() ? 204 : 409;
				return;
			default:
				ex.status = 405;
				return;
			}
		}
		File object = new File(container, p[4]);
		switch (ex.method) {
		case "PUT":
			if (!container.isDirectory()) {
				ex.status = 404;
				return;
			}
			object.getParentFile().mkdirs();
			Files.write(object.toPath(), ex.body);
			List<String[]> meta = new ArrayList<String[]>();
			for (String[] h : ex.headers)
				if (h[0].regionMatches(true, 0, "X-Object-Meta-", 0, 14) || h[0].equalsIgnoreCase("Content-Type"))
					meta.add(h);
			m_Meta.put(object.getPath(), meta);
			ex.status = 201;
			ex.reply("ETag", md5(ex.body));
			return;
		case "DELETE":
			ex.status = object.isFile() && object.delete() ? 204 : 404;
			m_Meta.remove(object.getPath());
			return;
		default: // GET, HEAD
			object(ex, object);
		}
	}

	private void object(Exchange ex, File object) throws Exception {
		if (!object.isFile()) {
			ex.status = 404;
			return;
		}
		byte[] data = Files.readAllBytes(object.toPath());
		for (String[] h : m_Meta.getOrDefault(object.getPath(), new ArrayList<String[]>()))
			ex.reply(h[0], h[1]);
		ex.reply("ETag", md5(data));
		ex.reply("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(object.lastModified()).atOffset(ZoneOffset.UTC)));
		if (ex.method.equals("HEAD"))
			ex.reply("Content-Length", data.length);
		else
			ex.replyBody = data;
	}

	static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data))
			hex.append(String.format("%02x", b & 0xFF));
		return hex.toString();
	}
}
