/*
 * Couples a 3D view with its attribute list, which starts empty until a setter replaces it. The
 * view type is read and written straight through the wrapped view, so a null view makes both
 * accessors throw NullPointerException.
 */
package sellemex.types;

import java.util.LinkedList;

import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

/**
 * A 3D view with its attributes.
 */
public class CView3d {
	private View3d m_View3d;
	private LinkedList<ViewAttrib> m_ViewAttributes = new LinkedList<ViewAttrib>();

	public CView3d(View3d view) {
		m_View3d = view;
	}

	public View3d getView3d() {
		return m_View3d;
	}

	public int getViewType() {
		return m_View3d.getViewType();
	}

	public void setViewType(int viewType) {
		m_View3d.setViewType(viewType);
	}

	public LinkedList<ViewAttrib> getViewAttributes() {
		return m_ViewAttributes;
	}

	public void setViewAttributes(LinkedList<ViewAttrib> attribs) {
		m_ViewAttributes = attribs;
	}
}
