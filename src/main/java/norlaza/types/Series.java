/*
 * Serializable record of one series row. It holds twelve stored columns plus a modality that is
 * not part of the schema, and a dirty flag that every setter raises and only setClean lowers. The
 * IDX_ constants number the twelve columns 0 to 11 in declaration order, and NUM_FIELDS counts
 * them. The copy constructor and isEqual cover exactly those twelve columns, leaving out modality
 * and the flag, so a copy starts clean with a null modality.
 */
package norlaza.types;

import java.io.Serializable;

public class Series implements Serializable
{
    /**
     * Fixed so that serialized instances stay readable after the class changes. Changing it makes
     * existing serialized forms fail to deserialize.
     */
    static final long serialVersionUID = 1234881538046l;

    // This private boolean is NOT stored in the database
    private boolean m_bIsDirty = false;

    // Private data members
    protected int    m_nSeriesID         ; // Integer          not null
    protected int    m_nHistoryID        ; // Integer          not null
    protected int    m_nStudyID          ; // Integer          not null
    /**
     * Status starts at 1, while the other int columns start at 0.
     */
    protected int    m_nStatus           = 1                                ; // Integer          not null
    protected int    m_nUpdatedBy        ; // Integer          not null
    protected int    m_nUpdatedDate      ; // Integer          not null
    protected int    m_nUpdatedTime      ; // Integer          not null
    /**
     * Columns marked nullable in the schema are still primitive ints here, so they can never hold
     * null and start at 0.
     */
    protected int    m_nSeriesDate       ; // Integer              null
    protected int    m_nSeriesTime       ; // Integer              null
    /**
     * The two string columns may be null. The copy constructor and isEqual test for null before
     * using them.
     */
    protected String m_strSeriesInstanceUID; // Varchar(64)          null
    protected int    m_nSeriesNumber     ; // Integer              null
    protected String m_strSeriesDescription; // Varchar(64)          null

    // Data members not explicit in mysql database schema
    protected String m_strModality  = null;

    /**
     * Setters accept strings of any length, so these widths are not enforced in this class.
     */
    static public final short LEN_SeriesInstanceUID  = 64;
    static public final short LEN_SeriesDescription  = 64;

    /**
     * Indexes follow the field declaration order above, and each equals its column's position
     * among the NUM_FIELDS columns.
     */
    public static final short IDX_SeriesID               =  0;
    public static final short IDX_HistoryID              =  1;
    public static final short IDX_StudyID                =  2;
    public static final short IDX_Status                 =  3;
    public static final short IDX_UpdatedBy              =  4;
    public static final short IDX_UpdatedDate            =  5;
    public static final short IDX_UpdatedTime            =  6;
    public static final short IDX_SeriesDate             =  7;
    public static final short IDX_SeriesTime             =  8;
    public static final short IDX_SeriesInstanceUID      =  9;
    public static final short IDX_SeriesNumber           = 10;
    public static final short IDX_SeriesDescription      = 11;
    public static final short NUM_FIELDS                 = 12;

    public Series()
    {
    }

    /**
     * Copies the twelve columns field by field, and a null argument throws NullPointerException.
     * Modality is not copied, and the dirty flag stays false.
     */
    public Series(Series series)
    {
        m_nSeriesID          = series.m_nSeriesID         ;
        m_nHistoryID         = series.m_nHistoryID        ;
        m_nStudyID           = series.m_nStudyID          ;
        m_nStatus            = series.m_nStatus           ;
        m_nUpdatedBy         = series.m_nUpdatedBy        ;
        m_nUpdatedDate       = series.m_nUpdatedDate      ;
        m_nUpdatedTime       = series.m_nUpdatedTime      ;
        m_nSeriesDate        = series.m_nSeriesDate       ;
        m_nSeriesTime        = series.m_nSeriesTime       ;
        // Skipped for null because new String(null) would throw. The field then stays null.
        if (series.m_strSeriesInstanceUID != null)
            m_strSeriesInstanceUID   = new String(series.m_strSeriesInstanceUID);
        m_nSeriesNumber      = series.m_nSeriesNumber     ;
        if (series.m_strSeriesDescription != null)
            m_strSeriesDescription   = new String(series.m_strSeriesDescription);
    }

    /**
     * Compares the twelve columns, stopping at the first difference. Strings compare null-safely:
     * two nulls match, one null fails, otherwise equals decides. For example, a description of A
     * against null returns false. Modality and the dirty flag are ignored, and a null argument
     * throws NullPointerException.
     */
    public boolean isEqual(Series series)
    {
        if (series.m_nSeriesID             != m_nSeriesID            ) return(false);
        if (series.m_nHistoryID            != m_nHistoryID           ) return(false);
        if (series.m_nStudyID              != m_nStudyID             ) return(false);
        if (series.m_nStatus               != m_nStatus              ) return(false);
        if (series.m_nUpdatedBy            != m_nUpdatedBy           ) return(false);
        if (series.m_nUpdatedDate          != m_nUpdatedDate         ) return(false);
        if (series.m_nUpdatedTime          != m_nUpdatedTime         ) return(false);
        if (series.m_nSeriesDate           != m_nSeriesDate          ) return(false);
        if (series.m_nSeriesTime           != m_nSeriesTime          ) return(false);
        if ((
             series.m_strSeriesInstanceUID != null
            ) && (
             m_strSeriesInstanceUID == null
            )) return(false);
        if ((
             series.m_strSeriesInstanceUID == null
            ) && (
             m_strSeriesInstanceUID != null
            )) return(false);
        // Once the two checks above pass, both values are null or both are non-null, so equals is
        // only called on a non-null receiver.
        if (series.m_strSeriesInstanceUID != null &&
            !series.m_strSeriesInstanceUID.equals(m_strSeriesInstanceUID)) return(false);
        if (series.m_nSeriesNumber         != m_nSeriesNumber        ) return(false);
        if ((
             series.m_strSeriesDescription != null
            ) && (
             m_strSeriesDescription == null
            )) return(false);
        if ((
             series.m_strSeriesDescription == null
            ) && (
             m_strSeriesDescription != null
            )) return(false);
        if (series.m_strSeriesDescription != null &&
            !series.m_strSeriesDescription.equals(m_strSeriesDescription)) return(false);

        return(true);
    }

    public boolean isDirty()
    {
        return(m_bIsDirty);
    }

    /**
     * Call after the row is saved. It does not check whether any value actually changed.
     */
    public void setClean()
    {
        m_bIsDirty = false;
    }

    public int getSeriesID()
    {
        return(m_nSeriesID);
    }

    /**
     * Marks the row dirty even when the value is unchanged. setStatus(1) on a new Series makes
     * isDirty true while isEqual with another new Series stays true.
     */
    public void setSeriesID(int nSeriesID)
    {
        m_nSeriesID = nSeriesID;
        m_bIsDirty = true;
    }

    /**
     * The Integer overloads unbox before assigning. A null argument throws NullPointerException
     * before the field or the dirty flag changes.
     */
    public void setSeriesID(Integer nSeriesID)
    {
        m_nSeriesID = nSeriesID;
        m_bIsDirty = true;
    }

    public int getHistoryID()
    {
        return(m_nHistoryID);
    }

    public void setHistoryID(int nHistoryID)
    {
        m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
    }

    public void setHistoryID(Integer nHistoryID)
    {
        m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
    }

    public int getStudyID()
    {
        return(m_nStudyID);
    }

    public void setStudyID(int nStudyID)
    {
        m_nStudyID = nStudyID;
        m_bIsDirty = true;
    }

    public void setStudyID(Integer nStudyID)
    {
        m_nStudyID = nStudyID;
        m_bIsDirty = true;
    }

    public int getStatus()
    {
        return(m_nStatus);
    }

    public void setStatus(int nStatus)
    {
        m_nStatus = nStatus;
        m_bIsDirty = true;
    }

    public void setStatus(Integer nStatus)
    {
        m_nStatus = nStatus;
        m_bIsDirty = true;
    }

    public int getUpdatedBy()
    {
        return(m_nUpdatedBy);
    }

    public void setUpdatedBy(int nUpdatedBy)
    {
        m_nUpdatedBy = nUpdatedBy;
        m_bIsDirty = true;
    }

    public void setUpdatedBy(Integer nUpdatedBy)
    {
        m_nUpdatedBy = nUpdatedBy;
        m_bIsDirty = true;
    }

    public int getUpdatedDate()
    {
        return(m_nUpdatedDate);
    }

    public void setUpdatedDate(int nUpdatedDate)
    {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
    }

    public void setUpdatedDate(Integer nUpdatedDate)
    {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
    }

    public int getUpdatedTime()
    {
        return(m_nUpdatedTime);
    }

    public void setUpdatedTime(int nUpdatedTime)
    {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
    }

    public void setUpdatedTime(Integer nUpdatedTime)
    {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
    }

    public int getSeriesDate()
    {
        return(m_nSeriesDate);
    }

    public void setSeriesDate(int nSeriesDate)
    {
        m_nSeriesDate = nSeriesDate;
        m_bIsDirty = true;
    }

    public void setSeriesDate(Integer nSeriesDate)
    {
        m_nSeriesDate = nSeriesDate;
        m_bIsDirty = true;
    }

    public int getSeriesTime()
    {
        return(m_nSeriesTime);
    }

    public void setSeriesTime(int nSeriesTime)
    {
        m_nSeriesTime = nSeriesTime;
        m_bIsDirty = true;
    }

    public void setSeriesTime(Integer nSeriesTime)
    {
        m_nSeriesTime = nSeriesTime;
        m_bIsDirty = true;
    }

    public String getSeriesInstanceUID()
    {
        return(m_strSeriesInstanceUID);
    }

    /**
     * Accepts null, which matches the nullable column. isEqual treats two nulls as equal.
     */
    public void setSeriesInstanceUID(String strSeriesInstanceUID)
    {
        m_strSeriesInstanceUID = strSeriesInstanceUID;
        m_bIsDirty = true;
    }

    public int getSeriesNumber()
    {
        return(m_nSeriesNumber);
    }

    public void setSeriesNumber(int nSeriesNumber)
    {
        m_nSeriesNumber = nSeriesNumber;
        m_bIsDirty = true;
    }

    public void setSeriesNumber(Integer nSeriesNumber)
    {
        m_nSeriesNumber = nSeriesNumber;
        m_bIsDirty = true;
    }

    public String getSeriesDescription()
    {
        return(m_strSeriesDescription);
    }

    public void setSeriesDescription(String strSeriesDescription)
    {
        m_strSeriesDescription = strSeriesDescription;
        m_bIsDirty = true;
    }

    public String getModality()
    {
        return(m_strModality);
    }

    /**
     * Marks the row dirty even though modality is not among the twelve columns and isEqual does
     * not compare it.
     */
    public void setModality(String strModality)
    {
        m_strModality = strModality;
        m_bIsDirty = true;
    }
}
