/*
 * Person record whose id, first name, last name and external id are set once in the constructor
 * and only read afterwards, since there are no setters. It is Serializable, so it can travel
 * inside a CPatient.
 */
package solmetra.typesg;

import java.io.Serializable;

/**
 * A person: id, first and last name and external id.
 */
public class Person implements Serializable {
	private int m_PersonID;
	private String m_FirstName;
	private String m_LastName;
	private String m_ExternalID;

	public Person(int personID, String firstName, String lastName, String externalID) {
		m_PersonID = personID;
		m_FirstName = firstName;
		m_LastName = lastName;
		m_ExternalID = externalID;
	}

	public int getPersonID() {
		return m_PersonID;
	}

	public String getFirstName() {
		return m_FirstName;
	}

	public String getLastName() {
		return m_LastName;
	}

	public String getExternalID() {
		return m_ExternalID;
	}
}
