/*
 * Static debug helpers that print time-stamped messages, point lists and stack traces to standard
 * output, and measure elapsed time against one shared start mark. They also write numeric arrays
 * to text files. The static m_enabled flag gates printing and timing; the point-list printer and
 * the array dumps ignore it.
 */
package ralradex.tools;

import java.awt.Point;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;

public class RxDebug {
	private RxDebug()
	{
	}

	private static Boolean m_enabled = true;
	/**
	 * A single shared start mark, so a timerStart from anywhere resets the reading for every
	 * caller.
	 */
	private static long m_startTime;

	public static void enableDebug() {
		m_enabled = true;
	}

	public static void print( String print) {
		if ( m_enabled == false)
			return;

		String DATE_FORMAT_NOW = "HH:mm:ss:SSS";
		Calendar cal = Calendar.getInstance();
		// A new formatter is built on each call. The pattern gives hours, minutes, seconds and
		// milliseconds, for example 14:05:09:042.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		System.out.println("Debug " +sdf.format(cal.getTime())+" :  "+print);
	}

	public static void print( LinkedList<Point> points) {
		for (Point p : points) {
			System.out.printf(" (%d, %d)", p.x, p.y);
		}
		System.out.printf("\n");
	}
	
	public static void printTrace() {
		if ( m_enabled == false)
			return;

		try {
	    	// Throwing and catching a marker exception captures the current call stack, which is
	    	// then printed to standard output rather than standard error.
	    	throw new Exception("DEBUG");
		} catch (Exception e) {
	    	e.printStackTrace(System.out);
		}
	}
	
	public static void timerStart() {
		if ( m_enabled == false)
			return;

		m_startTime = System.nanoTime();

	}

	public static void timerPrint(String msg) {
		if ( m_enabled == false)
			return;

		long elapsed = System.nanoTime() - m_startTime;
		// Integer division truncates to whole milliseconds, so 2,999,999 ns gives 2 ms.
		long ms = elapsed / 1000000;

		System.out.println( msg + ": elapsed " + ms + " ms");
	}

	public static void timerPrint() {
		timerPrint("DebugTimer");
	}

	public static void timerRestart() {
		timerRestart("DebugTimer");
	}

	public static void timerRestart(String msg) {
		if ( m_enabled == false)
			return;

		// Prints the lap first, then resets the mark, so each restart reports the time since the
		// previous start or restart.
		timerPrint(msg);
		m_startTime = System.nanoTime();
	}

	/**
	 * Writes the values comma-terminated on one line with no newline before the end marker. For
	 * example, data {1, 2} with desc "x" gives "-BEGIN- x" and then "1,2,-END- x". An empty desc
	 * omits both markers, and a file that cannot be opened is silently skipped.
	 */
	public static void dumpArray(final int[] data, final String file, final String desc) {
		PrintWriter out = null;
	    try {
	    	out = new java.io.PrintWriter(file);
	    	if(!desc.isEmpty())
	    		out.println("-BEGIN- " + desc);
	    	for (int i = 0; i < data.length; i++) {
	    		out.print(data[i] + ",");
			}
	    	if(!desc.isEmpty())
	    		out.println("-END- " + desc);
		} 
	    catch (IOException ex) {
			
		} finally {
			if (out != null)
				out.close();
		}					
	}
	
	public static void dumpArray(final short[] data, final String file, final String desc) {
		PrintWriter out = null;
	    try {
	    	out = new java.io.PrintWriter(file);
	    	if(!desc.isEmpty())
	    		out.println("-BEGIN- " + desc);
	    	for (int i = 0; i < data.length; i++) {
	    		out.print(data[i] + ",");
			}
	    	if(!desc.isEmpty())
	    		out.println("-END- " + desc);
		} 
	    catch (IOException ex) {
		} finally {
			if (out != null)
				out.close();
		}					
	}

	/**
	 * Writes one row per line, with each value followed by a comma.
	 */
	public static void dumpArray(final short[][] data, final String file) {
		PrintWriter out = null;
	    try {
	    	out = new java.io.PrintWriter(file);
	    	for (int i = 0; i < data.length; i++) {
	    		short[] d = data[i];
	    		for (int j = 0; j < d.length; j++) {
	    			out.print(d[j] + ",");
				}
	    		out.println();
			}
		} 
	    catch (IOException ex) {
		} finally {
			if (out != null)
				out.close();
		}					
	}

}
