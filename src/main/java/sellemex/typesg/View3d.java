package sellemex.typesg;

/**
 * A 3D view of an image.
 */
public class View3d {
	private int m_viewID;
	private int m_viewType;

	public View3d() {
	}

	/** A copy of the given view. */
	public View3d(View3d view) {
		m_viewID = view.m_viewID;
		m_viewType = view.m_viewType;
	}

	public int getViewID() {
		return m_viewID;
	}

	public void setViewID(int viewID) {
		m_viewID = viewID;
	}

	public int getViewType() {
		return m_viewType;
	}

	public void setViewType(int viewType) {
		m_viewType = viewType;
	}
}
