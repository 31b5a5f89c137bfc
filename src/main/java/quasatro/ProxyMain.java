/*
 * Starts a proxy process: main configures log4j from command-line flags and then, on a new thread,
 * handles -help and -version or calls instantiateAndStartProxy. That method locates and parses an
 * XML config file into static fields, installs a security manager, checks the serial-port library
 * unless an Ethernet adapter is configured, and waits with growing delays until the class server
 * accepts a TCP connection. It then builds DentalUnitProxyImpl either from the local class path or
 * through RMIClassLoader from the configured code base. The static fields filled by
 * readConfiguration are read by each later step, including the security policy.
 */
package quasatro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.server.RMIClassLoader;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.comm.CommDriver;
import javax.comm.CommPortIdentifier;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import fenvemex.DentalUnitProxyImpl;

// A Java Application "bootloader" which loads the proxy classes from the CodeBase
// CodeBase URL is read from config file


public class ProxyMain
{
   private static final Logger logger = Logger.getLogger(ProxyMain.class);
   
   /**
    * Set only from the url attribute of a code-base element; when it stays null the proxy is built
    * from local classes.
    */
   private static String m_CodeBase;
   /**
    * Defaults used when the config has no class-server element; such an element lacking an
    * attribute sets the field to null.
    */
   private static String m_ClassServerIP = "localhost";
   private static String m_ClassServerPort = "8081";
   /**
    * True only for use-local-classes="true" in any letter case; then the class server check is
    * skipped and classes come from the class path.
    */
   private static boolean m_useLocalClasses = false;
   /**
    * Becomes true when an ethernet-adapter element has a non-empty ip attribute, which skips the
    * serial driver checks.
    */
   private static boolean m_useEthernet =    false;
   
   static public String getCodeBase()
   {
      return m_CodeBase;
   }

   /**
    * Returns the first match (or the value after it) and blanks the consumed entries in place, so
    * asking again for the same flag returns null. Example: {"-x","5"} with hasValue gives "5" and
    * leaves {"",""}. Flags consumed this way reach DentalUnitProxyImpl as empty strings.
    */
   static private String getArg(String args[], String arg, boolean hasValue)
   {
      for(int i = 0; i < args.length; i++){
         if(args[i].equals(arg)){
            args[i] = "";
            if (hasValue){
               i++;
               if(i >= args.length){
                  logger.info("arg '"+arg+"' is missing a value");
                  return null;
               }
               String val = args[i];
               args[i] = "";
               return val;
            }else{
               return arg;
            }
         }
      }
      return null;
   }

   static private void printHelp()
   {
      System.out.println("PlanLink command line options are:");
      System.out.println("-nolog              disables logging to the log file planlink.log");
      System.out.println("-appendlog          causes log file to opened in append mode");
      System.out.println("-silent             disables logging to standard console");
      System.out.println("-version            displays version number");
      System.out.println("-nologdate          do not log date and time");
      System.out.println("-noautoconnect      do not autoconnect");
      System.out.println("-record"+"\t\t\t\t"+"record dental unit operation into a file");
      System.out.println("-playback"+"\t\t\t"+"playback dental unit operation from a file");
      System.out.println("-help"+"\t          "+"\t"+"print this help text");
   }

   // Get the current version String
   static public String getVersion()
   {
      return "4.3.1.0.R";
   }

   // Check that the config file exists, warn if it does not
   static private boolean configFileExists(File file)
   {
      if(!file.exists()){
         logger.warn("Could not find config file at:\n '"+file.getAbsolutePath()+"'");
         return false;
      }
      return true;
   }

   /**
    * Tries user.dir first, then each class path entry ending in jarModule, ignoring case, with the
    * jar name replaced by relativePath; each missed candidate logs a warning and null means none
    * exists. The class path is split on ";" only, so "C:\app\PlanLink.jar" becomes
    * "C:\app\/planlink-config.xml".
    */
   static private File locateFile(String relativePath, String jarModule)
   {
      File file = null;

      String classpath = System.getProperty("java.class.path");
      logger.debug("classpath: " + classpath);

      // Try looking in the working directory
      String userDir = System.getProperty("user.dir");
      String path = userDir + "/" + relativePath;
      file = new File(path);
      if(configFileExists(file))
         return file;

      // Try looking from where the jarModule is
      StringTokenizer tokenizer = new StringTokenizer(classpath, ";");
      while(tokenizer.hasMoreTokens()){
         path = tokenizer.nextToken();
         if(path.toLowerCase().endsWith(jarModule.toLowerCase())){
            // A bare jar name has no directory part, so the file is looked up relative to the
            // working directory.
            if(path.equals(jarModule))
               path = "./" + relativePath;
            else{
               path = path.substring(0, path.length()-jarModule.length());
               path += "/" + relativePath;
            }
            file = new File(path);
            if(configFileExists(file))
               return file;
         }
      }
      return null;
   }

   /**
    * Search order: planlink-config.xml via PlanLink.jar, then via FenveMex.jar (both also try
    * user.dir), then two fixed absolute paths, then the older name garrerex-config.xml beside
    * FenveMex.jar; null when all fail.
    */
   static private File locateConfigFile()
   {
      String configFile = "planlink-config.xml";
      File file = locateFile(configFile, "PlanLink.jar");
      if(file == null)
         file = locateFile(configFile, "FenveMex.jar");

      if(file == null){
         file = new File("/projects/romexis/planlink/planlink-config.xml");
         if(!configFileExists(file))
            file = null;
      }

      if(file == null){
         file = new File("/projects/romexis/client_garrerex/planlink-config.xml");
         if(!configFileExists(file))
            file = null;
      }
      
      if(file == null){
         String oldConfigFile = "garrerex-config.xml";
         file = locateFile(oldConfigFile, "FenveMex.jar");
      }

      return file;
   }

   /**
    * Any exception, including the NullPointerException from a null file, returns false and stops
    * startup. Elements repeated in the file overwrite earlier values, so the last one wins.
    */
   static private boolean readConfiguration(File file)
   {
      try{
         logger.info("Reading configuration from file "+file.getAbsolutePath()+"'");
         FileInputStream ins = new FileInputStream(file);

         SAXParserFactory f = SAXParserFactory.newInstance();
         // Turns off resolution of external general and parameter entities, so the parser fetches
         // no referenced files or URLs.
         f.setFeature("http://xml.org/sax/features/external-general-entities", false);
         f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         SAXParser p = f.newSAXParser();
         XMLReader r = p.getXMLReader();

         r.setContentHandler(new DefaultHandler() {
            @Override
            public void startElement (String ns, String ln, String qn, Attributes atts)
            {
               if(qn.equals("code-base")){
                  m_CodeBase = atts.getValue("url");
                  String localAttr = atts.getValue("use-local-classes");
                  // A missing attribute keeps the previous value, false by default.
                  if( localAttr != null )
                     m_useLocalClasses = localAttr.toLowerCase().equals("true");
               }else if(qn.equals("class-server")){
                  m_ClassServerIP = atts.getValue("ip-address");
                  m_ClassServerPort = atts.getValue("port");
               }
               else if(qn.equals("ethernet-adapter")){
                  String ip = atts.getValue("ip");
                  if( ip != null && ip.length() > 0 ){
                     m_useEthernet=true;
                  }
               }
            }
         });
         InputSource in = new InputSource(new BufferedReader(new InputStreamReader(ins)));
         try{
            r.parse(in);
         }finally{
            ins.close();
         }
         return true;
      }catch(Exception e){
         logger.warn("Reading configuration failed.");
         logger.debug(e.toString(),e);
         return false;
      }
   }

   static public void installSecurityManager()
   {
      // An already installed manager is kept, and then the global Policy is not replaced.
      if(System.getSecurityManager() == null)
         System.setSecurityManager(createSecurityManager());
   }

   // The standard security manager: code of the class path and of the configured code base has
   // every permission, any other code only what the default policy grants
   static public SecurityManager createSecurityManager()
   {
      // The policy in effect before replacement; the new policy falls back to it for all other
      // code.
      final Policy standard = Policy.getPolicy();
      final ClassLoader local = ClassLoader.getSystemClassLoader();
      Policy.setPolicy(new Policy() {
         public boolean implies(ProtectionDomain domain, Permission perm){
            CodeSource cs = domain.getCodeSource();
            // Compares the code source location as a string with m_CodeBase, read at check time,
            // so only an exact match of the configured url gets every permission.
            if( domain.getClassLoader() == local
                || (cs != null && cs.getLocation() != null && cs.getLocation().toString().equals(m_CodeBase)) )
               return true;
            return standard.implies(domain, perm);
         }
         // Only delegates, so the broad grants made in implies do not appear in the returned
         // collection.
         public PermissionCollection getPermissions(CodeSource cs){
            return standard.getPermissions(cs);
         }
      });
      return new SecurityManager();
   }
   
   // maxTime=15min
   private static int calcTryTime(int tryCnt)
   {
      // Doubles from 1 s: tries 0, 1 and 2 give 1000, 2000 and 4000 ms. From try 10 (1,024,000 ms)
      // the 900,000 ms cap applies, and at higher counts the int arithmetic wraps to negative,
      // zero or large values that the check below also maps to the cap.
      int time = (int) Math.pow( 2, tryCnt )*1000;
      int maxTime = 1000*60*15;
      if( time>maxTime || time<=0 )
         time = maxTime;
      return time;
   }


   static public void instantiateAndStartProxy(String args[])
   {
      
      logger.info("PlanLink Proxy Bootloader - version "+getVersion());
      logger.info("Copyright (c) 2005-2008 Example Dental Ltd");

      File configFile = locateConfigFile();
      // A null configFile from locateConfigFile also ends here, since readConfiguration then
      // returns false.
      if(!readConfiguration(configFile))
         return;

      // Installed before any code-base class is loaded, so the replaced policy covers those
      // classes.
      installSecurityManager();
      
      logger.info("library path: "+System.getProperty("java.library.path"));
      logger.info("current dir: "+ new File("").getAbsolutePath());      

      // *** Check Java Comm (com.sun.comm.Win32Driver) unless the Ethernet adapter is used
      if(m_useEthernet){
         logger.info("Using Ethernet Adapter instead of comm-port");
      }
      else{
         try{
            CommPortIdentifier.getPortIdentifiers();
            logger.info("JavaComm found");
         }catch(UnsatisfiedLinkError e){
            logger.warn("JavaComm native library (rxtxSerial.dll) not found(?)", e);
            return;
         }catch(NoClassDefFoundError e){
            logger.warn("JavaComm not installed(?)", e);
            return;
         }
   
         try{
            Class<?> driverClass = Class.forName("com.sun.comm.Win32Driver");
            CommDriver driver = (CommDriver)driverClass.newInstance();
            driver.initialize();
         }catch(Throwable e){ // "Throwable" to catch static init exceptions
            logger.warn("Failed to initialize serial port driver. Check that COM-port driver exists (f.ex. rxtxSerial.dll)");
            logger.warn("Check also that COM-port is correctly configured in Windows System settings and that it matches the one specified in planlink-config.xml.",e);
            return;
         }
      }
      // *** Check Class Server, needed only when classes are loaded from the server
      if(!m_useLocalClasses){
         boolean serverConnOK = false;
         int tryCount = 0;
         Socket socket = null;
         // Retries with no limit until a plain TCP connect succeeds; the socket only probes
         // reachability and is closed at once. Waits 1 s, 2 s, 4 s and so on, up to 15 min,
         // between attempts.
         while( !serverConnOK){
            try{
               int port;
               try{
                  port = Integer.parseInt(m_ClassServerPort);
               }catch(NumberFormatException e){
                  port = 8081; // missing or invalid port in config
               }
               InetAddress addr = InetAddress.getByName(m_ClassServerIP);
               socket = new Socket(addr, port);
               serverConnOK = true;// OK
            }catch(IOException e){
               logger.warn("Connection to ClassServer failed.");
               logger.warn("Make sure Romexis Server is running and ClassServer is enabled in Romexis Configuration Application.");
            }finally{
               try{
                  if(socket != null) socket.close();
               }catch(IOException e1){ logger.debug(e1.toString(),e1); }
            }
   
            try{
               if( !serverConnOK ){
                  int sleepTime = calcTryTime(tryCount++);
                  logger.info("Trying re-connect to ClassServer "+m_ClassServerIP+" in "+sleepTime+" ms");
                  Thread.sleep(sleepTime);
               }
            }catch(InterruptedException e){}
         }
         // Logs the configured port text, not the 8081 fallback used when that text does not
         // parse.
         logger.info("Connection to ClassServer: "+m_ClassServerIP+" : "+m_ClassServerPort);
      }

      
      try{
         Object proxyImpl;
         // With no code base configured the compiled-in class is used even when use-local-classes
         // is false.
         if(m_useLocalClasses || m_CodeBase==null){
            proxyImpl = new DentalUnitProxyImpl(args, configFile); // local classes
         }else{
            logger.info("CodeBase: "+m_CodeBase);
            // Sets the codebase system property to the configured URL before the class is loaded
            // from it.
            System.setProperty("java.rmi.server.codebase", m_CodeBase);
            ClassLoader loader = RMIClassLoader.getClassLoader(m_CodeBase);
            final String clsName = "fenvemex.DentalUnitProxyImpl";
            Class<?> proxyClass = loader.loadClass(clsName);
    
            // Finds the public (String[], File) constructor, the same signature as the local call
            // above.
            Constructor<?> proxyConstructor = proxyClass.getConstructor(args.getClass(), configFile.getClass());
            proxyImpl = proxyConstructor.newInstance(args, configFile);
         }
         
         if(proxyImpl != null)
            logger.info("Classes loaded, PlanLink proxy started.");          
      }catch(ClassNotFoundException cnf){
         if(m_CodeBase!=null && !m_useLocalClasses){
            logger.warn("Could not load classes (from server)");
            logger.warn("Make sure Romexis Server is running and ClassServer is enabled in Romexis Configuration Application. ");
            logger.debug(cnf.toString(),cnf);
         }else
            logger.warn("CodeBase is undefined, check  planlink-config.xml configuration file\n"+cnf);
      }
      catch(Exception e){
         // Other failures end here, including exceptions thrown by the constructor, which
         // newInstance wraps in InvocationTargetException.
         logger.warn("PlanLink proxy failed to start.", e);
      }
  }
   
   // log4j.properties with -nolog, -silent, -appendlog and -nologdate applied to its "logfile" and "console" appenders
   static private Properties logProperties(String args[])
   {
      // A missing or unreadable file leaves the properties empty, so the root logger setting
      // becomes the empty string.
      Properties props = new Properties();
      try( FileInputStream in = new FileInputStream("log4j.properties") ){
         props.load(in);
      }catch(IOException e){
         System.err.println("log4j.properties: "+e);
      }
      String root = props.getProperty("log4j.rootLogger", "");
      if(getArg(args, "-nolog", false)!=null)
         root = root.replaceAll(",\\s*logfile\\b", "");
      if(getArg(args, "-silent", false)!=null)
         root = root.replaceAll(",\\s*console\\b", "");
      props.setProperty("log4j.rootLogger", root);
      if(getArg(args, "-appendlog", false)!=null)
         props.setProperty("log4j.appender.logfile.Append", "true");
      if(getArg(args, "-nologdate", false)!=null){
         for(String key : props.stringPropertyNames()){
            if(key.endsWith(".layout.ConversionPattern"))
               props.setProperty(key, props.getProperty(key).replaceAll("%d(\\{[^}]*\\})?\\s*", ""));
         }
      }
      return props;
   }

   public static void main(final String args[]) {
       // Initialize log4j from configuration file, as the logging options change it
       PropertyConfigurator.configure(logProperties(args));
       Runnable pmuThread = new Runnable(){
           public void run(){
                 if(getArg(args, "-help", false)!=null){
                    printHelp();
                    return;
                 }
                 if(getArg(args, "-version", false)!=null){
                    logger.info("PlanLink-proxy version "+getVersion());
                    return;
                 }
                 instantiateAndStartProxy(args);
                 
           }
       };
       Thread thread = new Thread(pmuThread);
       // main returns right after start; the non-daemon thread keeps the JVM running while it
       // works.
       thread.start();
   }

}
