/*
 * Asks the server to enroll a device, sending its name and operating system through the request
 * machinery of ServiceRequest. The subclass supplies the remote method name, the two argument
 * values with their matching declared types, and one Boolean expected back. onRequest turns a
 * false answer into an AccessDeniedException with the untrusted-device reason, so a normal return
 * means the server accepted the enrollment.
 */
package unnamed;

import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.model.OperatingSystem;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/**
 * Triggers device enrollment in server
 */
public class DeviceEnrollmentRequest extends ServiceRequest {

    public DeviceEnrollmentRequest(String id, byte[] key, String deviceName,
            OperatingSystem operatingSystem) throws IOException,
            InvalidKeyException, InvalidAlgorithmParameterException {

        // The parent constructor may throw the declared IO or key exceptions, in which case the
        // fields are never set.
        super(id, key);
        
        this.deviceName = deviceName;
        this.operatingSystem = operatingSystem;
    }

    @Override
    protected String getMethodName() {

        return "deviceEnrollment";
    }

    @Override
    protected Object[] getArguments() {

        // Order must match getArgumentTypes: device name first, then operating system.
        return new Object[] { deviceName, operatingSystem };
    }

    @Override
    protected Type[] getArgumentTypes() {

        return new Class<?>[] { String.class, OperatingSystem.class };
    }

    @Override
    protected Type[] getReturnTypes() {

        return new Class<?>[] { Boolean.class };
    }

    /**
     * Read and evaluate results
     * @param results Server return values
     * @throws AccessDeniedException Server returned status "false"
     */
    @Override
    protected void onRequest(Object[] results) throws AccessDeniedException,
            SessionException, AuthenticationException, ServerException,
            AccountLockedException {

        // Unboxing the first result; a null from the server raises a NullPointerException here
        // instead of an access-denied error.
        boolean success = (Boolean) results[0];
        if (!success) {

            throw new AccessDeniedException(
                    "Device enrollment failed, server returned \"false\"",
                    AccessDeniedReason.UNTRUSTED_DEVICE);
        }
    }
    
    private String deviceName;
    private OperatingSystem operatingSystem;
}
