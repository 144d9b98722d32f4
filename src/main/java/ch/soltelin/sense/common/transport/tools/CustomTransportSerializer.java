/*
 * Converts values of type T to and from a TransportModule, one object per call each way.
 */
package ch.soltelin.sense.common.transport.tools;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;

public interface CustomTransportSerializer<T> {

    public void writeObject(T arg, TransportModule module);

    public T readObject(TransportModule module);
}
