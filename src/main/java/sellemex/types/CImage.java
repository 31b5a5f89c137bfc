package sellemex.types;

import java.util.LinkedList;

import sellemex.typesg.ImageAttrib;

/**
 * An image with its attributes, 3D views, annotations and implants. An image holds at most one
 * attribute of each type.
 */
public class CImage {
	/** Attribute types from 600 to 699 come from surface (STL) imports. */
	private static final int STL_IMPORT_ATTRIB_FIRST = 600;
	private static final int STL_IMPORT_ATTRIB_LAST = 699;

	private int m_ImageID;
	private LinkedList<ImageAttrib> m_Attributes = new LinkedList<ImageAttrib>();
	private LinkedList<CView3d> m_3DViews = new LinkedList<CView3d>();
	private LinkedList<CAnnotation> m_CAnnotations = new LinkedList<CAnnotation>();
	private LinkedList<CImplant> m_Implants = new LinkedList<CImplant>();

	public CImage(int imageID) {
		m_ImageID = imageID;
	}

	public int getImageID() {
		return m_ImageID;
	}

	public static boolean isSTLImportAttrib(int attribType) {
		return attribType >= STL_IMPORT_ATTRIB_FIRST && attribType <= STL_IMPORT_ATTRIB_LAST;
	}

	/** The value of the attribute of the given type, or null if the image has none. */
	public String getStringParam(int attribType) {
		for (ImageAttrib attrib : m_Attributes)
			if (attrib.getAttribType() == attribType)
				return attrib.getAttribValue();
		return null;
	}

	/** Sets the value of the attribute of the given type, adding the attribute if needed. */
	public void replaceAttribute(int attribType, String value) {
		ImageAttrib attrib = new ImageAttrib();
		attrib.setAttribType(attribType);
		attrib.setAttribValue(value);
		replaceAttribute(attrib);
	}

	/** Puts the attribute in place of the one of the same type. */
	public void replaceAttribute(ImageAttrib attrib) {
		m_Attributes.removeIf(a -> a.getAttribType() == attrib.getAttribType());
		m_Attributes.add(attrib);
	}

	public LinkedList<ImageAttrib> getAttributes() {
		return m_Attributes;
	}

	public LinkedList<CView3d> get3DViews() {
		return m_3DViews;
	}

	public void set3DViews(LinkedList<CView3d> views) {
		m_3DViews = views;
	}

	public LinkedList<CAnnotation> getCAnnotations() {
		return m_CAnnotations;
	}

	public void setCAnnotations(LinkedList<CAnnotation> annotations) {
		m_CAnnotations = annotations;
	}

	public LinkedList<CImplant> getImplants() {
		return m_Implants;
	}

	public void setImplants(LinkedList<CImplant> implants) {
		m_Implants = implants;
	}
}
