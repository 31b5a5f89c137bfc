package sellemex.types;

import java.util.LinkedList;

import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;

/**
 * An implant, its abutment if any, and its surface data; an implant with surface data is a
 * surface scan.
 */
public class CImplant {
	private Implant m_Implant;
	private Abutment m_Abutment;
	private LinkedList<ImplantAttrib> m_ImplantAttribs;

	public CImplant(Implant implant) {
		m_Implant = implant;
	}

	public Implant getImplant() {
		return m_Implant;
	}

	public boolean hasAbutment() {
		return m_Abutment != null;
	}

	public Abutment getAbutment() {
		return m_Abutment;
	}

	public void setAbutment(Abutment abutment) {
		m_Abutment = abutment;
	}

	public boolean isSurfaceScan() {
		return m_ImplantAttribs != null && !m_ImplantAttribs.isEmpty();
	}

	public LinkedList<ImplantAttrib> getImplantAttribs() {
		return m_ImplantAttribs;
	}

	public void setImplantAttribs(LinkedList<ImplantAttrib> attribs) {
		m_ImplantAttribs = attribs;
	}
}
