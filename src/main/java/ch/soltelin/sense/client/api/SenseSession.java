package ch.soltelin.sense.client.api;

import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.server.exception.SessionException;

/**
 * Represents a Sense client session. SENSE sessions maintain the identity of an
 * authenticated user and associated context data. Sessions must be closed after
 * use to clear their user context.
 */
public interface SenseSession {

  /**
   * Returns the current session context.
   * 
   * @return session context
   */
  public SessionContext getContext();

  /**
   * Triggers the session inactivity timer of this SENSE session when a
   * session-related service is called to reset the session expiration timer. If
   * the session has timed out in the meantime, the session is invalidated, and
   * the method throws a {@link SessionException}.
   * 
   * @throws SessionException if the session has timed out
   */
  public void updateSessionInactivityTimer() throws SessionException;

  /**
   * Triggers the session inactivity timer of this SENSE session when a
   * user-related service is called to reset the session expiration timer. If
   * the session has timed out in the meantime, the session is invalidated, and
   * the method throws a {@link SessionException}.
   * 
   * @throws SessionException if the session has timed out
   */
  public void updateUserInactivityTimer() throws SessionException;
  
  /**
   * Triggers the session inactivity timer of this SENSE session when an
   * offline client service is called to reset the session expiration timer. 
   * There are no checks about the validity of the session and the expiration.
   */
  public void updateOfflineActivityTimer(long timeout);

  /** Logs the user off and closes the session. */
  public void close();

  /**
   * @return indicates if session is not closed, has valid status and timeouts
   */
  public boolean isValid();

  /**
   * @return indicates if the user of the session is locked at the server
   */
  public boolean isLocked();

  /**
   * @return {@code true} if the session was performed in offline mode, otherwise false
   */
  public boolean isOffline();

  /**
   * @return the current proxy configuration (may be {@code null})
   */
  public ProxyConfig getProxyConfig();
}
