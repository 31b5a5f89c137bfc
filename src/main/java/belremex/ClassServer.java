/*
 * Runs a small TCP server that accepts connections on one port without end and hands each accepted
 * socket to its own thread running ClassServerConnection. A port already in use ends the server
 * with a warning.
 */
package belremex;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ClassServer
{
   private static final Logger logger = Logger.getLogger( ClassServer.class );
   
   // Optional first argument is the port to listen to
   public static void main(String[] args)
   {
      PropertyConfigurator.configure("log4j.properties");

      int port = 8081;

      // A non-numeric first argument throws NumberFormatException, which neither catch clause
      // below handles.
      if( args.length > 0 )
         port = Integer.parseInt(args[0]);
      
      try{
         logger.info("Example Dental Tiny Class Server 0.0.0.1.b");
         logger.info("Listening to port: "+port);
         
         ServerSocket ss = new ServerSocket(port);
         while(true){
            (new Thread(new ClassServerConnection(ss.accept()),"GARREREXClassServer")).start();
         }
      }catch(BindException be){
         logger.warn("Class Server Already Running?");
         logger.debug(be.toString(), be);
      }catch (IOException e){
         logger.debug(e.toString(), e);
      }
   }
}
