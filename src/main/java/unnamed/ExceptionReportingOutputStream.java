package unnamed;

import ch.soltelin.sense.android.core.service.remote.SenseCoreService;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The output counterpart of CoreExceptionInputStream: I/O errors are reported to the core service.
 */
public class ExceptionReportingOutputStream extends FilterOutputStream {

    private Logger logger = LoggerFactory.getLogger(ExceptionReportingOutputStream.class);

    private SenseCoreService coreService;

    /**
     * Constructor.
     * 
     * @param output the underlying output stream
     * @param coreService the remote core service interface.
     */
    protected ExceptionReportingOutputStream(OutputStream output, SenseCoreService coreService) {

        super(output);

        this.coreService = coreService;
    }

    @Override
    public void write(int oneByte) throws IOException {

        try {
            out.write(oneByte);
        } catch (IOException e) {

            handleIoException(e);
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {

        try {
            out.write(buffer, offset, count);
        } catch (IOException e) {

            handleIoException(e);
        }
    }

    @Override
    public void flush() throws IOException {

        try {
            out.flush();
        } catch (IOException e) {

            handleIoException(e);
        }
    }

    @Override
    public void close() throws IOException {

        try {
            out.close();
        } catch (IOException e) {

            handleIoException(e);
        }
    }

    /**
     * Reports the exception to the core service as CoreExceptionInputStream does.
     */
    private void handleIoException(IOException e) throws IOException {

        CoreExceptionInputStream.reportIoException(e, coreService, logger);
    }
}
