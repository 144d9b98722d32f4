/*
 * Opens the connection for each remote call by handing the invoked method's name to the given
 * SenseConnectionFactory, with both superclass flags set to false.
 */
package ch.soltelin.sense.common.transport.remoting;

import ch.soltelin.sense.sdk.SenseConnection;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.io.IOException;
import java.lang.reflect.Method;

import unnamed.ServiceInvocationHandler;

/**
 * ServiceInvocationHandler that uses method names as the identifying key to open a SenseConnection.
 */
@Deprecated
public class MethodNameSenseConnectionTransportInvocationHandler extends ServiceInvocationHandler {

    private SenseConnectionFactory factory;

    public MethodNameSenseConnectionTransportInvocationHandler(SenseConnectionFactory factory) {
        super(false, false);
        this.factory = factory;
    }

    @Override
    protected SenseConnection openConnection(Method method) throws IOException {
        // Only the name is passed, so overloaded methods get the same connection key.
        return factory.openConnection(method.getName());
    }
}
