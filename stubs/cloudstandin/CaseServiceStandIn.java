/* Stand-in for the cloud case service that ralradex.tools.HttpClientTools talks to (a server that
 * cannot be had), on a loopback port, under /rmxcloud/app, with Basic authentication of one user.
 * Commands and their answers go in the headers HttpClientTools names (HEADER_*):
 *   GET  /test                               -> Conn_Test_Result: true
 *   POST /upload  Container, File_Name, [Starting_Byte], [Checksum]; body: the file from
 *        Starting_Byte on, written after the first Starting_Byte bytes already kept
 *        -> File_Length and Checksum (MD5) of the file kept; 409 if that differs from Checksum
 *   POST /fileInfo  Container, File_Name     -> File_Length, Checksum of the file kept (where to resume)
 *   GET  /download  Container, File_Name, [Starting_Byte] -> the file from Starting_Byte on (206),
 *        with File_Length and Checksum of the whole file
 *   POST /accountInfo  Container             -> Account_Size_Used, File_Number
 *   POST /delete  Container, File_Name
 * Files are kept under dir/<container>/. As a plain server it also takes requests meant for a
 * proxy, so it can stand in for the HTTP proxy too (proxy 127.0.0.1 and its own port).
 *
 * java cloudstandin.CaseServiceStandIn [port=24200] [dir=case-service] [user=cloud] [password=cloud] */
package cloudstandin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class CaseServiceStandIn extends PlainHttpServer {

	private final File m_Dir;
	private final String m_Authorization;

	public CaseServiceStandIn(int port, File dir, String user, String password) throws Exception {
		super(port);
		m_Dir = dir;
		m_Authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> set = new HashMap<String, String>();
		for (String a : args)
			set.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		CaseServiceStandIn s = new CaseServiceStandIn(Integer.parseInt(set.getOrDefault("port", "24200")),
			new File(set.getOrDefault("dir", "case-service")), set.getOrDefault("user", "cloud"), set.getOrDefault("password", "cloud"));
		s.start();
		System.out.println("Case service stand-in on http://127.0.0.1:" + s.getPort() + "/rmxcloud/app, files in " + s.m_Dir.getAbsolutePath());
		Thread.currentThread().join();
	}

	synchronized void handle(Exchange ex) throws Exception {
		if (!m_Authorization.equals(ex.header("Authorization"))) {
			ex.status = 401;
			ex.reply("WWW-Authenticate", "Basic realm=\"rmxcloud\"");
			return;
		}
		String command = ex.path.startsWith("/rmxcloud/app/") ? ex.path.substring(14) : "";
		File container = new File(m_Dir, String.valueOf(ex.header("Container")));
		File file = new File(container, String.valueOf(ex.header("File_Name")));
		String start = ex.header("Starting_Byte");
		int offset = start == null ? 0 : Integer.parseInt(start);
		byte[] kept = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		switch (command) {
		case "test":
			ex.reply("Conn_Test_Result", true);
			return;
		case "upload":
			if (offset > (kept == null ? 0 : kept.length)) {
				ex.status = 409;
				ex.reply("Response_String", "Starting_Byte " + offset + " is past the " + (kept == null ? 0 : kept.length) + " bytes kept");
				return;
			}
			container.mkdirs();
			byte[] data = Arrays.copyOf(kept == null ? new byte[0] : kept, offset + ex.body.length);
			System.arraycopy(ex.body, 0, data, offset, ex.body.length);
			Files.write(file.toPath(), data);
			String md5 = StorageStandIn.md5(data);
			ex.reply("File_Length", data.length);
			ex.reply("Checksum", md5);
			if (ex.header("Checksum") != null && !ex.header("Checksum").equalsIgnoreCase(md5)) {
				ex.status = 409;
				ex.reply("Response_String", "Checksum differs: the file kept is not the file sent");
			}
			return;
		case "fileInfo":
		case "download":
			if (kept == null || offset > kept.length) {
				ex.status = 404;
				return;
			}
			ex.reply("File_Length", kept.length);
			ex.reply("Checksum", StorageStandIn.md5(kept));
			if (command.equals("download")) {
				ex.status = offset > 0 ? 206 : 200;
				ex.reply("Content-Type", "application/octet-stream");
				ex.replyBody = Arrays.copyOfRange(kept, offset, kept.length);
			}
			return;
		case "accountInfo":
			File[] files = container.listFiles(File::isFile);
			long used = 0;
			for (int i = 0; files != null && i < files.length; i++)
				used += files[i].length();
			ex.reply("Account_Size_Used", used);
			ex.reply("File_Number", files == null ? 0 : files.length);
			return;
		case "delete":
			ex.status = file.delete() ? 200 : 404;
			return;
		default:
			ex.status = 404;
			ex.reply("Response_String", "No command " + ex.path);
		}
	}
}
