package lanvalin;

import org.apache.log4j.Logger;

/**
 * Debug switches read once from system properties when the class loads; setting a property later
 * has no effect.
 */
public class DebugFlags
{
    private static final Logger logger = Logger.getLogger(DebugFlags.class);
    
    private static final int MAX_DEBUG_FLAGS = 4;
 
    //The different enums we have
    private static final int TRACE_ALL          =0;//trace all debugs
    private static final int SHOW_EXCEPTIONS    =1;//show exceptions
    private static final int DEBUG_INTRACAM     =2;//intracam debugs
    private static final int DEBUG_CONTROL_PANEL=3;//control panel debugs
    
    //The flags, false = no debug, true = debug.
    private static boolean[] m_DebugFlags = new boolean[MAX_DEBUG_FLAGS];

    private static int[] m_DebugBytes = null;
    private static final String m_GarrerexLogFile;

    static
    {
        //fill main debug flags
        m_DebugFlags[TRACE_ALL]          ="true".equals(System.getProperty("garrerex.traceall"));
        m_DebugFlags[SHOW_EXCEPTIONS]    ="true".equals(System.getProperty("garrerex.showexceptions"));
        m_DebugFlags[DEBUG_INTRACAM]     ="true".equals(System.getProperty("garrerex.intracam"));
        m_DebugFlags[DEBUG_CONTROL_PANEL]="true".equals(System.getProperty("garrerex.controlpanel"));
        
        //Write log to file flag
        m_GarrerexLogFile =System.getProperty("garrerex.log");
        
        //Bytes to trace/debug
        String bytes = System.getProperty("garrerex.bytes");
        // An unset or empty garrerex.bytes leaves the list null, so callers of getDebugBytes must
        // handle null.
        if(bytes!=null && bytes.length()>0)
        {
            try 
            {
                // split drops a trailing ';', but an empty middle entry as in "1;;2" fails to
                // parse.
                String[]splitted = bytes.split(";");
                m_DebugBytes = new int[splitted.length];
                for(int i=0;i<splitted.length;++i)
                {
                    m_DebugBytes[i]=Integer.parseInt(splitted[i]);
                }
            } catch (NumberFormatException e) 
            {
                logger.warn("failed to parse debug bytes, use ';' to separate byte indexes, f.ex -Dpmuapi.bytes=1;23;123");
                // One bad entry discards the whole list, not just that entry.
                m_DebugBytes=null;
            }
        }
    }
    
       
   
    /** Show all debugging, sometimes it is too much info.
      *@return true if in Debug mode. */
    public static boolean traceAll()
    {
        return m_DebugFlags[TRACE_ALL];
    }
 
    /** Show exception error printout.
          * @return true if show exceptions. */
    public static boolean showException()
    {
        return m_DebugFlags[SHOW_EXCEPTIONS];
    }
 
    /** Print debug info of intra-oral camera stuff
      * @return true if debug intra-oral camera. */
    public static boolean debugIntracam()
    {
        return m_DebugFlags[DEBUG_INTRACAM];
    }
 
    /** Print debug info of control panel
      * @return true if debug control panel. */
    public static boolean debugControlPanel()
    {
        return m_DebugFlags[DEBUG_CONTROL_PANEL];
    }

    
    /** get logfile name
     * @return string with filename or null if not set */
    public static String getLogFileName()
    {
        return m_GarrerexLogFile;
    }
    
    /** get the array with bytes we'd like to debug */
    public static int[] getDebugBytes()
    {
        return m_DebugBytes;
    }    
    /** Member variable used by the DebugTimer */
    private static long m_startTime;
    
    /** Start a timer. This reads the system time. */
    public static void timerStart()
    {
        // The start time is only recorded while traceAll is on, and one static value is shared by
        // all callers.
        if(!traceAll()) return;
        
        m_startTime = System.nanoTime(); // Get the start time
    }
 
    public static void timerPrint(String msg)
    {
        //show only delta time, where this time is from start or from the last "timerRestart"
        if(!traceAll()) return;
         
        long elapsed = System.nanoTime() - m_startTime; // Get the elapsed time
        // Integer division truncates, e.g. 2,999,999 ns gives 2 ms.
        long ms = elapsed / 1000000L;
        
        logger.info(msg+": elapsed "+ms+" ms");
    }
 
    public static void timerPrint()
    {
        timerPrint("DebugTimer");
    }
 
    public static void timerRestart()
    {
        timerRestart("DebugTimer");
    }
   
    public static void timerRestart(String msg)
    {
        //show statistic from start time and starts measurement from current time
        if (!traceAll()) return;
        // Reports the time since the previous start before resetting it, so each restart reports
        // one interval.
        timerPrint(msg);
        m_startTime = System.nanoTime(); // Get the start time
    }
    
}
