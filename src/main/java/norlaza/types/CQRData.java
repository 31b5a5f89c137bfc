/*
 * Holds query/retrieve results as a list of patient entries plus a map from string keys to study
 * entry lists. The constructor stores the given list and map, and the getters return those same
 * objects.
 */
package norlaza.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * <b>QR</b> = Query/Retrieve
 */
public class CQRData implements Serializable 
{     
  private ArrayList<CQREntry> m_QREntryList;
  private HashMap<String, ArrayList<CQRStudyEntry>> m_QRStudyEntryMap;

  public CQRData(ArrayList<CQREntry> aQREntryList, HashMap<String, ArrayList<CQRStudyEntry>> aQRStudyEntryMap)
  {
  	m_QREntryList = aQREntryList;
  	m_QRStudyEntryMap = aQRStudyEntryMap;
  }
  
  public ArrayList<CQREntry> getQREntryList()
  {
  	return m_QREntryList;
  }
  public HashMap<String, ArrayList<CQRStudyEntry>> getQRStudyEntryMap()
  {
  	return m_QRStudyEntryMap;
  }
}
