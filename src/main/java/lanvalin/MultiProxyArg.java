package lanvalin;

/**
 * This Class contains key and value of an argument that is given to the Garrerex-Multiproxy
 * The following Arguments are known:
 *          server-ip
 *          server-port
 *          proxy-listen-port
 *          adapter-ip
 *          adapter-port
 *          unitname
 * 
 */
public class MultiProxyArg 
{
    public static final String KEY_SERVER_IP = "server-ip";
    public static final String KEY_SERVER_PORT = "server-port";
    public static final String KEY_PROXY_PORT = "proxy-listen-port";
    public static final String KEY_ETH_ADAPTER_IP = "adapter-ip";
    public static final String KEY_ETH_ADAPTER_PORT = "adapter-port";
    public static final String KEY_UNIT_NAME = "unitname";
    
    /**
     * Joins key and value in toString and splits them again in parseValue, so a key must not
     * contain it.
     */
    public static final String SEPARATOR = "=";
    
    private String m_key;
    private String m_val;
    
    /**
     * Stores the number as decimal text, e.g. (KEY_SERVER_PORT, 8080) prints as
     * "server-port=8080".
     */
    public MultiProxyArg(String key, int value)
    {
        this(key, Integer.toString(value));
    }
    
    /**
     * Creates a new object of this type with the given parameters
     * @param key the argument key
     * @param value the argument value
     */
    public MultiProxyArg(String key, String value)
    {
        m_key = key;
        m_val = value;
    }
    
    @Override
    public String toString()
    {
        return m_key+SEPARATOR+m_val;
    }
    
    /**
     * parse a passed argument for an integer
     * @param arg the argument, f.ex. "name=str"
     * @return the integer or null if missing or not a number
     */
    public static Integer parseIntValue(String arg)
    {
        Integer n = null;
        String str = parseValue(arg);
        
        if(str!=null)
        {
            try 
            {
                // Leading or trailing spaces make parseInt fail, which gives null.
                n = Integer.parseInt(str);
            } catch (NumberFormatException e) 
            {
                n = null;
            }
        }
        
        return n;
    }
    
    /**
     * parse a given argument for a string or null
     * @param arg the argument, f.ex. "name=str"
     * @return string or null
     */
    public static String parseValue(String arg)
    {
        if (arg==null) return null;
        // A value that contains '=' is cut there, so "a=b=c" yields "b". Both "key=" and "key"
        // yield null, since split drops trailing empty strings.
        String[] keyValue = arg.split(SEPARATOR);
        String value = null;
        if(keyValue.length>1)
        {
            value=keyValue[1];
        }
        return value;
    }
 }
