// Part of the stand-in for the commercial Chilkat library (com.chilkatsoft), which cannot be had:
// a component that no unlock code opens. UnlockComponent is the licence check: it always refuses,
// and every call of the component then answers as a locked component does (false, null or -1),
// with the reason in the error text.
package com.chilkatsoft;

class CkLocked {
	protected String m_LastErrorText = "";

	public boolean UnlockComponent(String unlockCode) {
		m_LastErrorText = getClass().getSimpleName() + ".UnlockComponent: the unlock code is refused; the component stays locked.";
		return false;
	}

	/** Records why a call did nothing. */
	protected void locked(String method) {
		m_LastErrorText = getClass().getSimpleName() + "." + method + ": the component is locked.";
	}
}
