/*
 * Holds a four-part version number and a status character as constants in an interface.
 */
package lanvalin;

public interface Version {

    /**
     * These compile-time constants get inlined into classes that read them, so those classes need
     * recompiling after a change.
     */
    public static final int   m_Version_Major  = 4;
    public static final int   m_Version_Minor  = 3;
    public static final int   m_Version_Bugfix = 1;
    public static final int   m_Version_Develop= 0;

    public static final char  m_Version_Status = 'R'; // version status
    
}
