/*
 * Serializable record of one study's date, time, accession number and study UID. Either fill it
 * through the four-argument constructor, or use the empty one and the setters. Fields never set
 * stay 0 for the ints and null for the strings.
 */
package norlaza.types;

import java.io.Serializable;

public class CQRStudyEntry implements Serializable 
{     
  private int m_Date;
  private int m_Time;
  private String m_AccessionNumber;
	private String m_StudyUID;

  public CQRStudyEntry()
	{
  }
  

  public CQRStudyEntry(
  		int date, int time, 
  		String accessionNumber, String studyUID)
	{
  	m_Date = date;
  	m_Time = time;
  	m_AccessionNumber = accessionNumber;
  	m_StudyUID = studyUID;
  }
  
  public int getDate()
  {
  	return m_Date;
  }
  public void setDate(int date)
  {
  	m_Date = date;
  }
  

  public int getTime()
  {
  	return m_Time;
  }
  public void setTime(int time)
  {
  	m_Time = time;
  }
  

  public String getAccessionNumber()
  {
  	return m_AccessionNumber;
  }
  public void setAccessionNumber(String accessionNumber)
  {
  	m_AccessionNumber = accessionNumber;
  }

  public String getStudyUID()
  {
  	return m_StudyUID;
  }
  public void setStudyUID(String studyUID)
  {
  	m_StudyUID = studyUID;
  }
}
