package norlaza.types;

import java.io.Serializable;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * One worklist entry: scheduled step, requested procedure, study, physicians, provider, scanner
 * and clinic IDs, and the patient. Start date and time default to 0, and the strings default to
 * null.
 */
public class CWorklistEntry implements Serializable{
	
	private int m_StartDate, m_StartTime;
	private String m_Modality, m_ScheduledStationAeTitle, m_StepID, m_StepDesc;
	private String m_ProcedureID, m_ProcedureDesc, m_StudyInstanceUID;
	private String m_StudyDescription, m_AccessionNumber;
	private String m_PerformingPhysiciansName, m_ReferringPhysiciansName;
	private String m_ProviderID, m_ScannerID, m_ClinicID;
	private CPatient m_CPatient;
	
	/**
	 * Stored as given. No check or trimming is done on any setter here.
	 */
	public void setProviderID(String assignedProviderID)
	{
		m_ProviderID = assignedProviderID;
	}
	
	public void setScannerID(String assignedScannerID)
	{
		m_ScannerID = assignedScannerID;
	}
	
	public void setClinicID(String assignedClinicID)
	{
		m_ClinicID = assignedClinicID;
	}
	
	public String getProviderID()
	{
		return m_ProviderID;
	}
	
	public String getScannerID()
	{
		return m_ScannerID;
	}
	
	public String getClinicID()
	{
		return m_ClinicID;
	}
	
	public void setStartDate(int scheduledDate)
	{
		m_StartDate = scheduledDate;
	}

	public int getStartDate()
	{
		return m_StartDate;
	}
	
	public void setStartTime(int scheduledTime)
	{
		m_StartTime = scheduledTime;
	}

	public int getStartTime()
	{
		return m_StartTime;
	}
	
	public void setModality(String modality)
	{
		m_Modality = modality;
	}
	
	public String getModality()
	{
		return m_Modality;
	}
	
	public void setScheduledStationAeTitle(String aeTitle)
	{
		m_ScheduledStationAeTitle = aeTitle;
	}

	public String getScheduledStationAeTitle()
	{
		return m_ScheduledStationAeTitle;
	}		
	
	/**
	 * Scheduled Procedure Step ID
	 * This is different from Requested procedure ID in Dicom 3
	 * @param scheduledProcedureStepID - scheduled procedure step id
	 */
	public void setScheduledProcedureStepID(String scheduledProcedureStepID) 
	{
		m_StepID = scheduledProcedureStepID;
	}
	
	public String getScheduledProcedureStepID()
	{
		return m_StepID;
	}
	
	/**
	 * Scheduled procedure step description
	 * @param procDescription procedure step description
	 */
	public void setScheduledProcedureStepDescription(String procDescription)
	{
		m_StepDesc = procDescription;
	}
	
	public String getScheduledProcedureStepDescription()
	{
		return m_StepDesc;
	}
	
	/**
	 * Requested procedure ID (0040,1001)
	 * @param procedureId - procedure id
	 */
	public void setRequestedProcedureID(String procedureId)
	{
		m_ProcedureID = procedureId;		
	}
	
	public String getRequestedProcedureID()
	{
		return m_ProcedureID;
	}
	
	/**
	 * requested procedure description (0032,1060)
	 */
	public void setRequestedProcedureDescription(String requestedProcedureDesc)
	{
		m_ProcedureDesc = requestedProcedureDesc;
	}
	
	public String getRequestedProcedureDescription()
	{
		return m_ProcedureDesc;
	}
	
	/**
	 * Procedure description
	 * - return requested procedure description if is not null,
	 *   otherwise the scheduled procedure step description
	 * @return procedure description
	 */
	public String getDescription()
	{
		String description = m_ProcedureDesc;
		if (description == null)
		{
			description = m_StepDesc;		
		}		
		return description;
	}
	
	/**
	 * Study instance UID (0020,000D)
	 * @param studyUID - study instance uid
	 */
	public void setStudyInstanceUID(String studyUID)
	{
		m_StudyInstanceUID = studyUID;
	}
	
	public String getStudyInstanceUID()
	{
		return m_StudyInstanceUID;
	}
	
	/**
	 * Study description
	 * @param studyDesc  study description
	 */
	public void setStudyDescription(String studyDesc) 
	{
		m_StudyDescription = studyDesc;		
	}
	
	public String getStudyDescription()
	{
		return m_StudyDescription;
	}
	
	/**
	 * Accession Number (0008,0050)
	 * @param accessionNumber - accession number
	 */
	public void setAccessionNumber(String accessionNumber)
	{
		m_AccessionNumber = accessionNumber;
	}
	
	public String getAccessionNumber()
	{
		return m_AccessionNumber;
	}
	
	/**
	 * Performing physicians name (0008,1050)
	 */
	public void setPerformingPhysiciansName(String physicianName)
	{
		m_PerformingPhysiciansName = physicianName;
	}
	
	public String getPerformingPhysiciansName()
	{
		return m_PerformingPhysiciansName;
	}
	
	/**
	 * Referring Physicians name (0008,0090)
	 */
	public void setReferringPhysiciansName(String physicianName) 
	{
		m_ReferringPhysiciansName = physicianName;
	}

	public String getReferringPhysiciansName()
	{
		return m_ReferringPhysiciansName;
	}
	
	/**
	 * Patient associated with this worklist entry
	 */
	public void setCPatient(CPatient cpatient)
	{
		m_CPatient = cpatient;
	}
	
	public CPatient getCPatient()
	{
		return m_CPatient;
	}

	/**
	 * Returns the patient's person, or null if no patient is set
	 */
	public Person getPerson()
	{
		if (m_CPatient != null)
			return m_CPatient.getPerson();		
		
		return null;
	}
}
