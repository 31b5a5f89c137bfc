/*
 * Runs the class server on a free port in a daemon thread and checks that a URL class loader can
 * load a compiled project class from a jar the server hands out from the working directory. The
 * jar is built from the test class path first and deleted at the end.
 */
package belremex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;

class ClassServerTest
{
   @Test
   void servesTheCodeBaseJarToAUrlClassLoader() throws Exception
   {
      // a jar holding one class of the project, served from the working directory
      String entry = "lanvalin/MultiProxyArg.class";
      try (JarOutputStream jar = new JarOutputStream(new FileOutputStream("GARREREX_classes.jar"));
           java.io.InputStream in = ClassServerTest.class.getClassLoader().getResourceAsStream(entry)) {
         jar.putNextEntry(new ZipEntry(entry));
         in.transferTo(jar);
      }
      int port;
      try (ServerSocket probe = new ServerSocket(0)) { port = probe.getLocalPort(); }
      Thread server = new Thread(() -> ClassServer.main(new String[]{ Integer.toString(port) }));
      server.setDaemon(true);
      server.start();
      // Tries up to 100 times, 100 ms apart, until the server accepts a connection.
      for (int i = 0; i < 100; i++) {
         try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) { break; }
         catch (java.io.IOException notYet) { Thread.sleep(100); }
      }

      URL url = new URL("http://127.0.0.1:" + port + "/GARREREX_classes.jar");
      // The null parent leaves the application class path out, so the loader can get the class
      // only from the served jar, as the assertion on its loader checks.
      try (URLClassLoader loader = new URLClassLoader(new URL[]{ url }, null)) {
         Class<?> c = loader.loadClass("lanvalin.MultiProxyArg");
         assertEquals(loader, c.getClassLoader());
      }
      new File("GARREREX_classes.jar").delete();
   }
}
