/*
 * Turns calls on a dynamic proxy into remote calls over a connection that a subclass supplies. For
 * each call it writes the arguments through a transport module, optionally preceded by the method
 * name, and closes the request. It then reads a status string and a return value typed by the
 * method's generic return type. A Throwable result, or a returned byte array that deserializes to
 * one, is thrown to the caller. Calls whose names match Object's methods are answered locally.
 */
package unnamed;

import ch.soltelin.sense.common.distribution.serverException.ServiceException;
import ch.soltelin.sense.common.transport.tools.TransportUtils;
import ch.soltelin.sense.sdk.SenseConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public abstract class ServiceInvocationHandler implements InvocationHandler {

    /**
     * Filled once from Object's public methods in the static block. Matching is by name only,
     * whatever the parameter types.
     */
    private static final Set<String> objectMethodNames = new HashSet<>();
    private Logger log = LoggerFactory.getLogger(ServiceInvocationHandler.class);
    /**
     * When set, the method name travels as an extra leading String argument.
     */
    private boolean includeMethodName;
    /**
     * When set, the response carries no status string and the return value is read directly.
     */
    private boolean unchecked;
    
    static {
        for (Method method : Object.class.getMethods()) {
            objectMethodNames.add(method.getName());
        }
    }

    public ServiceInvocationHandler(boolean includeMethodName, boolean unchecked) {
        this.includeMethodName = includeMethodName;
        this.unchecked = unchecked;
    }
    
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (objectMethodNames.contains(method.getName())) {
            // For equals, hashCode and toString the proxy passes Object's own Method, so invoking
            // it on the handler answers these calls without opening a connection.
            return method.invoke(this, args);
        }
        
        SenseConnection connection = openConnection(method);
        Object result;
        OutputStream outputStream = connection.getOutputStream(); 
        writeArguments(method, args, outputStream);
        // Closing the output ends the request before the response stream is requested.
        outputStream.close();
        
        InputStream inputStream = connection.getInputStream();
        result = readResult(method, inputStream);
        inputStream.close();
        
        // A byte[] result that deserializes to a Throwable is replaced by it and thrown below.
        // Bytes that fail to deserialize, or that hold some other kind of object, are returned as
        // they are.
        if (result instanceof byte[]) {
            try {
                result = (Throwable) SerializationUtils.deserialize((byte[]) result);
            } catch (SerializationException e) {
                // not a serialized exception, the raw bytes stay the result
            } catch (ClassCastException e) {
                // not an exception, the raw bytes stay the result
            }
        }
        if (result instanceof Throwable) {
            throw (Throwable) result;
        } else {
        	return result;
        }
    }

    protected abstract SenseConnection openConnection(Method method) throws IOException;
    
    
    private void writeArguments(Method method, Object[] args, OutputStream outputStream) throws Throwable {
        Object[] arguments = prepareArguments(method, args);
        Type[] types = genericParameterTypes(method);
        @SuppressWarnings("deprecation")
		StreamTransportModule transport = new DelegatingTransport();
        
        // No input stream is set, so this transport only writes.
        transport.setStreams(null, outputStream);
        try {
            // The loop runs over types, not args. With includeMethodName both arrays gain the name
            // at index 0, and for a method with no parameters args can be null while types is
            // empty.
            for (int i = 0; i < types.length; i++) {
                TransportUtils.write(transport, arguments[i], types[i]);
            }
        } catch (RuntimeException e) {
            rethrowCause(e);
        } finally {
            transport.finish();
        }
    }

    private Object readResult(Method method, InputStream inputStream) throws Throwable {
        @SuppressWarnings("deprecation")
		StreamTransportModule transport = new DelegatingTransport();
        
        transport.setStreams(inputStream, null);
        try {
            // Unless unchecked is set, the first value is a status string. "valid" is followed by
            // the return value; anything else is followed by an error message that becomes a
            // ServiceException.
            if (unchecked || StringUtils.areEqual("valid", TransportUtils.read(transport, String.class))) {
                return TransportUtils.read(transport, method.getGenericReturnType());
            } else {
            	throw new ServiceException(TransportUtils.read(transport, String.class));
            }
        } catch (RuntimeException e) {
            rethrowCause(e);
            // rethrowCause always throws; this line only gives the compiler a return or throw on
            // this path.
            throw new IllegalStateException();
        } finally {
            transport.finish();
        }
    }
    
    private void rethrowCause(RuntimeException e) throws Throwable {
        // Only checked causes are unwrapped. For example, an IOException inside a RuntimeException
        // is thrown as the IOException, while a runtime cause or no cause means e itself is
        // thrown.
        Throwable cause = e.getCause();
        if (cause != null && !(cause instanceof RuntimeException)) {
            throw cause;
        } else {
            throw e;
        }
    }
    
    private Object[] prepareArguments(Method method, Object[] args) {
        if (includeMethodName) {
            return ArrayUtils.addAll(new Object[] { method.getName() }, args);
        } else {
            return args;
        }
    }
    
    private Type[] genericParameterTypes(Method method) {
        Type[] types = method.getGenericParameterTypes();
        if (includeMethodName) {
            // String.class matches the method name that prepareArguments places at index 0.
            return ArrayUtils.insert(0, types, String.class);
        } else {
            return types;
        }
    }
}
