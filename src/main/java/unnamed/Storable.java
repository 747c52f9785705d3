/*
 * Contract for objects that write themselves to a data stream and read themselves back in the same
 * field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Storable {
    void write(DataOutputStream dos) throws IOException;

    void read(DataInputStream dis) throws IOException;
}
