package solmetra.tools;

import java.util.Comparator;

import solmetra.typesg.DiagnosticEvent;

/**
 * Orders events ascending by device ID, then diagnostic code, then event date, then event time;
 * each later key only decides ties in all earlier ones.
 */
public class DiagnosticEventComparator implements Comparator<DiagnosticEvent>
{
		/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(DiagnosticEvent de1, DiagnosticEvent de2) 
	{
		int retVal = 0;
		
		// order by device
		retVal = de1.getDeviceID() - de2.getDeviceID();
		
		// then by diagnostic code
		if(retVal == 0)
		{
			retVal = de1.getDiagnosticCode() - de2.getDiagnosticCode();
			// then by event date
			if(retVal == 0)
			{
				retVal = de1.getEventDate() - de2.getEventDate();
				
				// then by event time
				if(retVal == 0)
				{
					retVal = de1.getEventTime() - de2.getEventTime();
				}
			}
		}

		return retVal;
	}
}
