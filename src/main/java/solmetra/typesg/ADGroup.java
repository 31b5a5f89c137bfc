package solmetra.typesg;

import java.io.Serializable;

/**
 * A directory (AD) group.
 */
public class ADGroup implements Serializable {
}
