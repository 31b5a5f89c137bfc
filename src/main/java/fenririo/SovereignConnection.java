package fenririo;

import java.io.IOException;
import java.util.LinkedList;

import garrerex.UnitConnection;

/**
 * A direct TCP connection to a Sovereign unit, carrying its line messages.
 */
public interface SovereignConnection extends UnitConnection {

    public void sendMessage(Msg msg);

    /** Takes the messages received so far; waits briefly when there are none. */
    public LinkedList<Msg> getMessages();

    public boolean isConnected();

    /** True while the unit's heartbeats keep coming. */
    public boolean isAlive();

    public void closeConnection() throws IOException;

    public String getUnitAddress(boolean includePort);
}
