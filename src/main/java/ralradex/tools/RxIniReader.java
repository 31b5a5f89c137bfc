/*
 * Loads an INI-style text file into memory, lets callers read and change values by section and
 * key, and writes the result back out. The constructor puts key=value lines that come before the
 * first section header into m_Props, and the rest into one table per section in m_Sections.
 * getParameter and setParameter work on those tables, and printToStream renders them for printIni
 * and both saveIni forms. Comments, blank lines and the original order are not kept, so saving
 * rewrites the file in the printer's order.
 */
package ralradex.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxIniReader {
	private String m_FileName;
	/**
	 * Maps each section name to its key/value table. A section with no key=value lines is never
	 * stored, and a repeated header replaces the earlier table of that name.
	 */
	private Hashtable<String,Hashtable<String,String>> m_Sections = new Hashtable<String,Hashtable<String,String>>();
	private Hashtable<String,String> m_Props = new Hashtable<String,String>();
	private Matcher match;
	private Pattern sectionPat;

	/**
	 * Matches a line that starts with '[' and has a ']' later on; find does not require the ']' to
	 * end the line.
	 */
	public static final String SECTION = "^\\[.+\\]";
		
	/**RxIniReader
	 * Constructor. Initiate  properties from the fileName
	 * */
	public RxIniReader(String fileName) throws Throwable {
		m_FileName = fileName;
		File file = new File(fileName);
	    
	    // A missing or unreadable file throws a bare Exception before any parsing.
	    if (!file.exists() || !file.canRead()) {
	    	System.err.println("Romexis IniReader: Can't read "+file);
	    	throw (new Exception());
	    }

	    String line;
	    String section;
		FileReader fr;
		
		// Any exception while reading is swallowed, keeping whatever was parsed before it.
		try {
			sectionPat = Pattern.compile(SECTION);
			fr = new FileReader(file);
			
			BufferedReader in = new BufferedReader (fr);
			section = "";
			boolean bSection = false;
			Hashtable<String,String> params = new Hashtable<String,String>();
			
			while ((line = in.readLine()) != null) {
				// Trimming first means comment markers and '[' are recognised even after leading
				// spaces.
				line = line.trim();
				
				match = sectionPat.matcher(line);
				
				if (match.find()) {
					bSection=true;
					
					// Stores the finished section only when it has entries, so empty sections
					// disappear.
					if (params!= null && params.size() > 0 && m_Sections != null) 
						m_Sections.put(section,params);
					
					// The greedy .+ stops at the last ']' on the line, so "[db] x" gives section
					// "db" and "[a]b]" gives "a]b".
					section = line.substring(match.start()+1, match.end()-1);
					params = new Hashtable<String,String>();
				}
				// A line needs '=' after its first character and must not begin with ';', '#', a
				// single quote or "//". It is split at the first '=', so "a = b=c" gives key "a"
				// and value "b=c". A header such as "[k=v]" also passes this test and is stored as
				// key "[k" in its own new section.
				if (line.indexOf('=')>0 && line.indexOf(';')!=0 && line.indexOf('#')!=0 && line.indexOf('\'')!=0 && line.indexOf("//")!=0) {
						String paramName = line.substring(0, line.indexOf('='));
						String paramValue = line.substring(line.indexOf('=') + 1,line.length());
						paramName = paramName.trim();
					    paramValue = paramValue.trim();
						
					    if (bSection) {
					    	params.put(paramName,paramValue);
					    } else
					    	m_Props.put(paramName,paramValue);
				}
			}
			// The last section is stored only here, after the loop ends.
			if(bSection && params.size()>0) m_Sections.put(section, params);
			fr.close();
		} catch (Exception ex) {
		}
	}
    
    /**printToStream
     * Convenience function: Print properties to PrintStream
     * */
    public void printToStream(PrintStream out) {
		Enumeration eSections = m_Sections.keys();
		String key;
		String paramValue;
		
		// Top-level keys are printed first and sorted, followed by a blank line only if there are
		// any.
		TreeSet props = new TreeSet();
		props.addAll(m_Props.keySet());
		Iterator iterator = props.iterator();
		while(iterator.hasNext()) {
			key = (String)iterator.next();
			paramValue= m_Props.get(key);
			out.println(key + " = " + paramValue);
		}
		if(m_Props.size()>0) out.println();
		
		// Sections come out in Hashtable enumeration order, which is unsorted, while the keys
		// inside each section are sorted.
		while (eSections.hasMoreElements()) {
			key = (String)eSections.nextElement();
			out.println ("["+key+"]");
			
			Hashtable<String,String> params = m_Sections.get(key);
			TreeSet sortedParams = new TreeSet();
			sortedParams.addAll(params.keySet());
			Iterator e  = sortedParams.iterator();
			while (e.hasNext()) {
				key = (String)e.next();
				paramValue = params.get (key);
				out.println(key + " = " + paramValue);
			}
			out.println();
		}
	}
    
    /**printIni
     * Convenience function: show properties as dump to the System.output-stream
     * */
    public void printIni() {
    	printToStream(System.out);
    }
    
    /**saveIni
     * Convenience function: writes properties to the file defined by the given filename
     * */
    public void saveIni(String fileName) {
    	try {
    		File out = new File(fileName);
    		// Overwrites the target file; any failure to open or write it is silently ignored.
    		FileOutputStream fos = new FileOutputStream(out);
    		PrintStream ps = new PrintStream(fos, true);
    		printToStream(ps);
    		fos.close();
    	} catch (Exception ex) {

    	}
    }

    /**saveIni
     * Convenience function: writes properties back to file loaded with constructor.
     * */
    public void saveIni() {
    	saveIni(m_FileName);
    }
    
    /**
     * A null section targets the top-level keys, and an unknown section is created holding just
     * this entry. Hashtable rejects a null parameter or value with NullPointerException.
     */
    public void setParameter(String section, String parameter, String value) {
    	if (section == null) {
    		m_Props.remove(parameter);
    		m_Props.put(parameter, value);
    	} else if (m_Sections.get(section)!=null) {
    		Hashtable<String,String> params = m_Sections.get(section);
    		params.remove(parameter);
    		params.put(parameter,value);
    	} else {
    		Hashtable<String,String> param = new Hashtable<String,String>();
    		param.put(parameter, value);
    		m_Sections.put(section,param);
    	}
    }
    
    /**
     * Returns defaultValue when the section or key is absent. Hashtable cannot store null values,
     * so a key that is present never yields null.
     */
    public String getParameter(String section, String parameter,String defaultValue) {
    	if (section == null) {
    		if (m_Props.get(parameter) != null) 
    			return m_Props.get(parameter);
    	} else if (m_Sections.get(section)!=null) {
    		Hashtable<String,String> params = m_Sections.get(section);
    		if(params.get(parameter) != null) 
    			return params.get(parameter);
    	}
    	return defaultValue;
    }
}
