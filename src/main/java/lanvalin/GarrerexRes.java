package lanvalin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 *
 * GARREREX Resource handling class.
 */
public class GarrerexRes {

	private static final Logger logger = Logger.getLogger(GarrerexRes.class);
	
	protected GarrerexRes() {
	}
	
	/** the default ones */
	public static final String DEFAULT_LANGUAGE = "en";
	public static final String DEFAULT_COUNTRY = "US";


	/** Current language. */
	private static String m_strLanguage = DEFAULT_LANGUAGE;
	/** Current country. */
	private static String m_strCountry = DEFAULT_COUNTRY;
        /** Optional alternate resource path */
	private static String m_AltPath = null;
	
        //save the last bundle used
        static String m_LastBundle = null;
	
	/**
	 * Builds a new Locale on each call from the current language and country.
	 */
	public static Locale getLocale() {
		return new Locale(m_strLanguage, m_strCountry);
	}
	
	public static String getLanguage() {
		return m_strLanguage;
	}

	public static boolean canUseBasicFont() {
		return false;
	}
	
	/** Set optional alternate path directory for resource file
	   override
	   */
	public static void setAltPath(String path) {
		// Strips one leading and one trailing double quote, then appends the separator, e.g. a
		// quoted C:\res becomes C:\res\ on Windows.
		if (path.startsWith("\"")) {
			path = path.substring(1, path.length());
		}
		if (path.endsWith("\"")) {
			path = path.substring(0, path.length() - 1);
		}

		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}

		m_AltPath = path;
		logger.info("RxRes:setAltPath:" + path + ":" + File.separator);
	}
	
	public static void setLocale(String strLanguage, String strCountry) {
		m_strLanguage = strLanguage;
		// for English an empty country keeps the current one
		if (strCountry != null && strCountry.trim().length() >= 1 || !m_strLanguage.equals(DEFAULT_LANGUAGE)) {
			m_strCountry = strCountry;
		}
	}

	/**
         * @param strFileName Name of the resource file
         * @return the resource bundle corresponding to the given locale
        */
	protected static ResourceBundle getResBundle(String strFileName) {
		// Remembered so getResString can reload the same bundle in en_US when a value is blank.
		m_LastBundle = strFileName;
		Locale currentLocale;
		if (m_strLanguage.equals(DEFAULT_LANGUAGE) && m_strCountry.equals(DEFAULT_COUNTRY)) {
			currentLocale = Locale.US;
		} else {
			currentLocale = new Locale(m_strLanguage, m_strCountry);
		}
		if (m_AltPath != null) {
			// The alternate file name carries only the language, e.g. "msgs_de.properties", never
			// the country.
			String filename = m_AltPath + strFileName + "_" + m_strLanguage + ".properties";
			File file = new File(filename);
			if (file.exists()) {
				logger.info("RxRes:getResBundle:loading resource from file:" + filename);
				try (FileInputStream in = new FileInputStream(file)) {
					return new PropertyResourceBundle(in);
				} catch (IOException ex) {
					logger.info(ex.toString(), ex);
					// A file that exists but cannot be read falls back to the class-path bundle.
					return ResourceBundle.getBundle(strFileName, currentLocale);
				}
			} else {
				// if we didn't find the resource file, we use the default one.
				logger.info("RxRes:getResBundle:resource file:" + filename + " does not exist");
				return ResourceBundle.getBundle(strFileName, currentLocale);
			}
		}
		// getBundle tries the JVM default locale before the base bundle. A control with no fallback
		// keeps the machine's locale out of the lookup without changing the JVM default.
		return ResourceBundle.getBundle(strFileName, currentLocale,
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
	}




	/** Logs and falls back to en_US if the resource key returns an empty string. */
	protected static String getResString(ResourceBundle bundle, String strKey) {
		String str = bundle.getString(strKey);

		// A blank value is replaced by the en_US value for the same key from the last loaded
		// bundle.
		if( str.trim().length() < 1 ) {
            Exception ex = new Exception("Empty String for:" + strKey + ":in:" + m_LastBundle + "_" + bundle.getLocale());
			logger.info("RxRes:getResString:" + ex.getLocalizedMessage());
			ResourceBundle rb = ResourceBundle.getBundle(m_LastBundle, Locale.US);
			if( rb != null ) {
				str = rb.getString(strKey);
				return str.trim();
			} else {
				str = ex.getMessage();
			}
		}

		if (str != null) {
			return str.trim();
		}
		return str;
	}


	/** Returns the default value if there is no bundle. */
	protected static String getResString(ResourceBundle bundle, String strKey, String defaultValue) {
		// A null bundle returns the default value untrimmed.
		if( bundle == null ) return defaultValue;
		String str = bundle.getString(strKey);
		if( str == null ) {
			str = defaultValue;
		}
		if (str != null) {
			return str.trim();
		}
		return str;
	}
	
	
}
