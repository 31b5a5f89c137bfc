/*
 * Serializable pairing of a patient with one boolean image status flag, which stays false until
 * setImageStatus is called.
 */
package norlaza.types;

import java.io.Serializable;

import solmetra.types.CPatient;

public class CQREntry implements Serializable
{
	private CPatient m_CPatient;
	private boolean m_ImageStatus;
	
	public void setCPatient(CPatient cpatient)
	{
		m_CPatient = cpatient;
	}
	public CPatient getCPatient()
	{
		return m_CPatient;
	}

	public boolean getImageStatus()
	{
		return m_ImageStatus;
	}
	public void setImageStatus(boolean bValue)
	{
		m_ImageStatus = bValue;
	}

}
