/*
 * An HTTP connection set up from the session that the core service holds. Its streams are wrapped
 * in CoreExceptionInputStream and ExceptionReportingOutputStream, each given the core service.
 */
package unnamed;

import android.os.RemoteException;

import ch.soltelin.sense.android.core.service.remote.AndroidParcelableSession;
import ch.soltelin.sense.android.core.service.remote.SenseCoreService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class SenseHttpConnection extends HttpSenseConnection {

    private SenseCoreService coreService;

    public SenseHttpConnection(String application, String service, SenseCoreService coreService) throws RemoteException, MalformedURLException, IOException {
        // Fetches the session once through the remote core service and passes its id, key, server
        // URL, headers and SSL setting to the parent. A RemoteException from the fetch goes to the
        // caller.
        this(application, service, coreService.getSession());
        // Set only after the parent constructor has run, so coreService is still null while that
        // constructor runs.
        this.coreService = coreService;
    }

    private SenseHttpConnection(String application, String service, AndroidParcelableSession session) throws MalformedURLException, IOException {
        super(application, service, session.getSessionId(), session.getSessionKey(), new URL(session.getServerUrl()), session.getAdditionalHttpHeaders(), session.isBypassSslVerification());
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new CoreExceptionInputStream(super.getInputStream(), coreService);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return new ExceptionReportingOutputStream(super.getOutputStream(), coreService);
    }

}
