/*
 * Serves one fixed jar file over a minimal HTTP/1.0 exchange. run reads only the request line,
 * tryPushFile answers a matching GET with the file bytes, and the socket is closed in every case.
 * File contents are kept in two static tables shared by all connection threads, keyed by file name
 * and checked against the file's last-modified time before reuse.
 */
package belremex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class ClassServerConnection implements Runnable
{
   private static final Logger logger = Logger.getLogger( ClassServerConnection.class );
   private final boolean CACHE_ENABLED = true;
   private static Hashtable<String,byte[]>  m_CachedBytes = new Hashtable<String,byte[]>();
   private static Hashtable<String,Long> m_CachedDate = new Hashtable<String,Long>();
   Socket m_Socket;
   
   public ClassServerConnection(Socket socket)
   {
      m_Socket = socket;
   }
   
   // Sends the file if the request asks for it, reloading the cache when the file has changed
   private void tryPushFile(String request, String fileName, OutputStream out) throws IOException
   {
      // Matches by prefix, so any request line starting with "GET /" plus the name is served; any
      // other request gets no bytes at all before the stream is closed.
      if( request.startsWith("GET /"+fileName) ){
         long t0 = System.nanoTime();
         logger.info("Lookup    '"+fileName+"'");
         long date = (new File(fileName)).lastModified();
         byte[] data = m_CachedBytes.get(fileName);
         // Reloads when nothing is cached or the stored time differs from lastModified; for a
         // missing file lastModified gives 0 and the open below throws FileNotFoundException.
         if( data==null || !Long.valueOf(date).equals(m_CachedDate.get(fileName)) ){
            logger.info("Cache     '"+fileName+"' "+(data==null?"empty":"outdated")); 
            data = new byte[0];
            FileInputStream src = new FileInputStream("."+File.separator+fileName);
            byte[] buffer = new byte[1024*128];
            int n;
            while( (n=src.read(buffer)) != -1 ){

               logger.info("Loading   '"+fileName+"' "+n+" bytes ");
               // Grows the array by exactly n bytes per read, copying the old contents; when each
               // read fills the buffer, a 300 KB file yields arrays of 128, 256 and 300 KB.
               byte[] grown = new byte[data.length+n];
               System.arraycopy(data,0,grown,0,data.length);
               System.arraycopy(buffer,0,grown,data.length,n);
               data = grown;
            }
            src.close();
            if( CACHE_ENABLED ){
               m_CachedBytes.put(fileName, data);
               m_CachedDate.put(fileName, date);
            }
         }
         logger.info("Serving   '"+fileName+"' "+data.length+" bytes");
         out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/java-archive\r\nContent-Length: "+data.length+"\r\n\r\n").getBytes());
         out.write(data, 0, data.length);
         long t1 = System.nanoTime();
         // Integer microseconds divided by 1000.0 give milliseconds with up to three decimals,
         // e.g. 2,345,678 ns becomes 2345 µs and then "2.345".
         String ms = (((double)((t1-t0)/1000L))/1000.0)+"";
         logger.info("Done      '"+fileName+"' time "+ms+" ms");
      }
   }
   
   public void run()
   {
      try{
         BufferedReader in = new BufferedReader(new InputStreamReader(m_Socket.getInputStream()));
         OutputStream out = m_Socket.getOutputStream();

         String request = in.readLine(); // blocks until the request line is received
         logger.info("Request   '"+request+"'");
         if( request != null ){
            tryPushFile(request, "GARREREX_classes.jar", out);
         }
         out.close();
      }catch(IOException e){logger.debug(e.toString(), e);}
      finally{
         try{m_Socket.close();}catch(IOException e){logger.debug(e.toString(), e);}
      }
   }
}
