/*
 * Listener interface for dental unit events, each delivered through eventReceived.
 */
package garrerex;

import java.util.EventListener;

public interface DentalUnitEventListener extends EventListener
{
	public void eventReceived(DentalUnitEvent event);
}
