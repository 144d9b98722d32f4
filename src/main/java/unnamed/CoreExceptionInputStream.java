/*
 * Wraps an input stream so that any IOException from the wrapped stream is first reported to the
 * remote core service before it leaves this class. Each overridden stream method delegates to the
 * inner stream and sends a failure through handleIoException, which calls the static
 * reportIoException that other callers share. A report ends either in process exit, when the
 * exception's cause is a SessionException, or in rethrowing the original exception, so callers see
 * the same IOException the unwrapped stream would have raised.
 */
package unnamed;

import android.os.RemoteException;

import ch.soltelin.sense.android.core.service.remote.AndroidParcelableException;
import ch.soltelin.sense.android.core.service.remote.SenseCoreService;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreExceptionInputStream extends FilterInputStream {

    /**
     * Passed into reportIoException so that failures to reach the core service are logged under
     * this class.
     */
    private Logger logger = LoggerFactory.getLogger(CoreExceptionInputStream.class);

    /**
     * Receives every reported stream failure; it is not null-checked, so a null service only fails
     * when an exception is being reported.
     */
    private SenseCoreService coreService;

    /**
     * Constructor.
     * 
     * @param input the underlying input stream
     * @param coreService the remote core service interface.
     */
    protected CoreExceptionInputStream(InputStream input, SenseCoreService coreService) {

        super(input);

        this.coreService = coreService;
    }

    @Override
    public int available() throws IOException {

        try {
            return in.available();
        } catch (IOException e) {

            handleIoException(e);

            // Never reached
            throw new IllegalStateException();
        }
    }

    @Override
    public void close() throws IOException {

        try {
            in.close();
        } catch (IOException e) {

            handleIoException(e);

            // Never reached
            throw new IllegalStateException();
        }
    }

    @Override
    public int read() throws IOException {

        try {
            return in.read();
        } catch (IOException e) {

            handleIoException(e);

            // Never reached
            throw new IllegalStateException();
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {

        try {
            return in.read(buffer, byteOffset, byteCount);
        } catch (IOException e) {

            handleIoException(e);

            // Never reached
            throw new IllegalStateException();
        }
    }

    @Override
    public synchronized void reset() throws IOException {

        try {
            in.reset();
        } catch (IOException e) {

            handleIoException(e);

            // Never reached
            throw new IllegalStateException();
        }
    }

    @Override
    public long skip(long byteCount) throws IOException {

        try {
            return in.skip(byteCount);
        } catch (IOException e) {

            handleIoException(e);

            // Never reached
            throw new IllegalStateException();
        }
    }

    /**
     * Hands this stream's service and logger to the shared reporting routine.
     */
    private void handleIoException(IOException e) throws IOException {

        reportIoException(e, coreService, logger);
    }

    /**
     * Reports the exception to the core service, exits on session exceptions and rethrows otherwise.
     * ExceptionReportingOutputStream reports its errors the same way.
     */
    static void reportIoException(IOException e, SenseCoreService coreService, Logger logger) throws IOException {

        try {
            // Wraps the IOException in a parcelable form so it can cross the Android remote
            // interface.
            coreService.handleException(new AndroidParcelableException(e));

            // The session check runs only after a successful report; if reporting throws
            // RemoteException, that is logged and the exception is rethrown even when its cause is
            // a session failure.
            if (e.getCause() instanceof SessionException) {

                System.exit(0);
                return;
            }

        } catch (RemoteException e1) {

            logger.error("Error contacting core module", e1);
        }

        // Reached after a failed report or after reporting a non-session failure, handing the
        // original exception back to the stream caller.
        throw e;
    }
}
