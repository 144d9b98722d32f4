/*
 * Fetches session context settings from the server for a given key and extra arguments. The
 * arguments are serialized into one JSON string by a Gson instance that keeps nulls, and sent
 * together with the key as two strings. The single string reply is parsed into a
 * SessionContextHolder; when access is granted its SessionContext is stored, otherwise an
 * AccessDeniedException carries the holder's denial reason. getSessionContext therefore returns
 * null until a granted response has been processed.
 */
package unnamed;

import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.model.SessionContextHolder;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests the session context settings
 */
public class SessionContextRequest extends ServiceRequest {

	private Logger logger = LoggerFactory.getLogger(SessionContextRequest.class);
	
    public SessionContextRequest(String id, byte[] key, String sessionContextKey,
            Object... args) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {

        super(id, key);

        this.sessionContextKey = sessionContextKey;
        // The varargs array is stored by reference and serialized only when getArguments runs, so
        // changes made to it before then are what gets sent.
        this.args = args;
    }

    private Object[] args;
    private String sessionContextKey;
    // Set in onRequest()
    private SessionContext sessionContext;

    /**
     * serializeNulls keeps null-valued object fields in the JSON instead of omitting them; the
     * same instance also parses the reply.
     */
    private Gson serializer = new GsonBuilder().serializeNulls().create();

    @Override
    protected String getMethodName() {

        return "getSessionContextSettings";
    }

    @Override
    protected Object[] getArguments() {

        // JSON of the argument array first, then the context key, matching the two String types
        // declared below.
        return new Object[] { serializer.toJson(args), sessionContextKey };
    }

    @Override
    protected Type[] getArgumentTypes() {

        return new Class[] { String.class, String.class };
    }

    @Override
    protected Type[] getReturnTypes() {

        return new Class[] { String.class };
    }

    /**
     * Read and evaluate results.
     * @param results Server return values
     * @throws AccessDeniedException Access has not been granted
     */
    @Override
    protected void onRequest(Object[] results) throws SessionException,
            AuthenticationException, ServerException, AccountLockedException,
            AccessDeniedException {

        String jsonSessionContextHolder = (String) results[0];

        SessionContextHolder sessionContextHolder = serializer.fromJson(jsonSessionContextHolder,
                SessionContextHolder.class);
        // If the reply string is null, Gson returns null and this check throws a
        // NullPointerException instead of an access-denied error.
        if (sessionContextHolder.isAccessGranted()) {

            sessionContext = sessionContextHolder.getSessionContext();
        } else {

            throw new AccessDeniedException("Access denied.",
                    sessionContextHolder.getAccessDeniedReason());
        }
    }

    /**
     * Get session context
     * @return the session context
     */
    public SessionContext getSessionContext() {

        return sessionContext;
    }

}
