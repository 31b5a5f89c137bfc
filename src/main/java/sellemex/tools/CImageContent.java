/*
 * Works as a bean of five collections that start empty: the implicit no-argument constructor and
 * the matching get/set pairs are what XMLEncoder needs to write it and XMLDecoder to rebuild it.
 * Getters hand out the live collections and setters store the given ones as they are, so a
 * caller's changes alter this content directly.
 */
package sellemex.tools;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.typesg.Abutment;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * What the XML file beside an image holds (written with XMLEncoder): 3D views, annotations, image
 * attributes and implants. Each starts empty.
 */
public class CImageContent {
	/**
	 * Hashtable refuses null keys and values; lookups rest on the equals and hashCode of View3d.
	 */
	private Hashtable<View3d, LinkedList<ViewAttrib>> m_CViews = new Hashtable<View3d, LinkedList<ViewAttrib>>();
	private Hashtable<Annotation, LinkedList<AnnotationVertex>> m_CAnnotations = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();
	private LinkedList<ImageAttrib> m_ImageAttribs = new LinkedList<ImageAttrib>();
	/**
	 * One abutment per implant; a second put for the same implant replaces the first.
	 */
	private HashMap<Implant, Abutment> m_Implants = new HashMap<Implant, Abutment>();
	/**
	 * Keyed by implant apart from m_Implants; nothing here keeps the two maps' key sets in step.
	 */
	private HashMap<Implant, LinkedList<ImplantAttrib>> m_ImplantAttribs = new HashMap<Implant, LinkedList<ImplantAttrib>>();

	public Hashtable<View3d, LinkedList<ViewAttrib>> getCViews() {
		return m_CViews;
	}

	public void setCViews(Hashtable<View3d, LinkedList<ViewAttrib>> views) {
		m_CViews = views;
	}

	public Hashtable<Annotation, LinkedList<AnnotationVertex>> getCAnnotations() {
		return m_CAnnotations;
	}

	public void setCAnnotations(Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations) {
		m_CAnnotations = annotations;
	}

	public LinkedList<ImageAttrib> getImageAttribs() {
		return m_ImageAttribs;
	}

	public void setImageAttribs(LinkedList<ImageAttrib> attribs) {
		m_ImageAttribs = attribs;
	}

	public HashMap<Implant, Abutment> getImplants() {
		return m_Implants;
	}

	public void setImplants(HashMap<Implant, Abutment> implants) {
		m_Implants = implants;
	}

	public HashMap<Implant, LinkedList<ImplantAttrib>> getImplantAttribs() {
		return m_ImplantAttribs;
	}

	public void setImplantAttribs(HashMap<Implant, LinkedList<ImplantAttrib>> implantAttribs) {
		m_ImplantAttribs = implantAttribs;
	}
}
