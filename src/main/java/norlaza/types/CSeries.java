/*
 * Wraps a Series record and keeps an ordered in-memory list of its decoded images. The first
 * constructor builds a new Series with the given number and study ID and a UID generated from the
 * patient ID. The second adopts an existing Series. getImageList returns the live list, so changes
 * made by callers show here.
 */
package norlaza.types;

import java.util.Iterator;
import java.util.LinkedList;

import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;

public class CSeries 
{
  static final long serialVersionUID = 200810094L;
  
	public static final int SERIES_NUM_ORIG = 10;
	public static final int SERIES_NUM_PROCESSED = 11;
	public static final int SERIES_NUM_IMPORTED = 19;

	private final LinkedList<CDecodedImage> m_CDImageList = new LinkedList<CDecodedImage>();
  private Series m_Series;
  
  public CSeries(int seriesNumber, int studyID, int patientID)
  {
  	m_Series = new Series();
  	m_Series.setSeriesNumber(seriesNumber);
  	m_Series.setStudyID(studyID);
  	m_Series.setSeriesInstanceUID(DicomTools.generateUID(patientID));
  }

  public CSeries(Series series)
  {
  	m_Series = series;
  }
  
  public Series getSeries()
  {
  	return m_Series;
  }
  
  public int getSeriesNumber()
  {
  	return m_Series.getSeriesNumber();
  }
  public int getSeriesID()
  {
  	return m_Series.getSeriesID();
  }

  public LinkedList<CDecodedImage> getImageList()
  {
  	return m_CDImageList;
  }

  /**
   * Return the decoded image according to the aImageID. If none of image match
   * the aImageID will return null.
   * @param aImageID image ID
   * @return decoded image
   */
  public CDecodedImage getCDImage(int aImageID)
  {	  
    // A linear scan returns the first image with a matching ID, so a later image sharing that ID
    // is never returned.
    Iterator<CDecodedImage> iterator = m_CDImageList.iterator();
    while (iterator.hasNext())
    {
      CDecodedImage img = iterator.next();
			if (img.getImageID() == aImageID)
      {
				return img;
      }
    }
    
    return null;
  }
  
	public void addImage(CDecodedImage aImage)
	{
		m_CDImageList.add(aImage);
	}
  
	public void removeImage(CDecodedImage aImage)
	{
		m_CDImageList.remove(aImage);
	}
}
