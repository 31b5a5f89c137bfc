/*
 * Wraps an ADGroup together with an LDAP name and OU name, which are set separately through
 * AddLDAPnames, so the group and the names change independently and either may be null.
 */
package solmetra.types;

import java.io.Serializable;

import solmetra.typesg.ADGroup;

public class CADGroup  implements Serializable
{
	public static final int	AT_GROUP_KEY_FIRST = 1;
	public static final int AT_GROUP_KEY_LAST = 5;
		
	private ADGroup m_ADGroup;
	String m_strADName;
	String m_strOUName;
	
	public CADGroup(ADGroup group)
	{
		m_ADGroup = group;
	}
	
	
	public CADGroup()
	{
		m_strADName = null;
		m_strOUName = null;
		m_ADGroup = null;
	}
	
	
	public ADGroup getGroup()
	{
		return m_ADGroup;
	}
	
	
	public void AddLDAPnames(String strLDAPName, String strOUName)
	{
		m_strADName = strLDAPName;
		m_strOUName = strOUName;
	}
	
	public String GetLDAPADName()
	{
		return m_strADName;
	}
	
	
	public String GetLDAPOUName()
	{
		return m_strOUName;
	}
	
	/**
	 * Replaces only the wrapped group reference; the LDAP names set earlier on this object are
	 * kept.
	 */
	public void updateContents(CADGroup newGroup)
	{
		m_ADGroup = newGroup.m_ADGroup;
	}

}
