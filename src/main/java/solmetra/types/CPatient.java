/*
 * Exposes a patient through the person it wraps. Each id and name getter reads straight from that
 * person, so a null person makes them throw NullPointerException.
 */
package solmetra.types;

import java.io.Serializable;

import solmetra.typesg.Person;

/**
 * A patient: the person behind it.
 */
public class CPatient implements Serializable {
	private Person m_Person;

	public CPatient(Person person) {
		m_Person = person;
	}

	public Person getPerson() {
		return m_Person;
	}

	public int getPersonID() {
		return m_Person.getPersonID();
	}

	public String getFirstName() {
		return m_Person.getFirstName();
	}

	public String getLastName() {
		return m_Person.getLastName();
	}

	public String getExternalID() {
		return m_Person.getExternalID();
	}
}
