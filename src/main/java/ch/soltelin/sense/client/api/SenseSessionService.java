package ch.soltelin.sense.client.api;

import ch.soltelin.sense.client.exception.PasswordNotChangedException;
import ch.soltelin.sense.client.exception.UserAlreadyEnrolledException;
import ch.soltelin.sense.client.exception.UserDisenrolledException;
import ch.soltelin.sense.common.model.DeviceInformation;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.io.IOException;
import java.util.Collection;

public interface SenseSessionService {

  /**
   * Initiates a user session.
   * 
   * @param username
   *          name of user
   * @param password
   *          user password
   * @param devices
   *          set of devices on which the user performs login (optional, may be
   *          null)
   * @return session object if successful for further communication with server
   * @throws AuthenticationException
   *           if user authentication failed
   * @throws IOException
   *           if the server URL is invalid or the communication with the server
   *           failed
   */
  public SenseSession openSession(String username, char[] password, Collection<DeviceInformation> devices)
      throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException,
      AccessDeniedException;

  /**
   * Terminates a user session. After being closed, the session must not be used
   * any further.
   * 
   * @param session
   *          SENSE session to end
   */
  public void closeSession(SenseSession session);

  /**
   * Enrolls the user.
   * 
   * @param username
   *          name of user
   * @param enterprisePassword
   *          the enterprise password, required for all access
   * @param offlinePassword
   *          the offline password, to be used for offline access (optional)
   * @param devices
   *          set of devices on which the user performs login (optional, may be
   *          null)
   * @return session object if successful for further communication with server
   * @throws AuthenticationException
   *           if user authentication failed
   * @throws IOException
   *           if the server URL is invalid or the communication with the server
   *           failed
   */
  public SenseSession enrollUser(String username, char[] enterprisePassword, char[] offlinePassword, Collection<DeviceInformation> devices)
      throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException,
      AccessDeniedException, UserAlreadyEnrolledException;

  /**
   * Changes the enterprise password of a user. The new password is set at the
   * server and propagated to all remote authenticators up to the target
   * enterprise authenticator. If the new password is not accepted by the target
   * authenticator, the password at the respective authenticator is not changed.
   * Passwords at all other authenticators are set to the given value and are
   * not verified.
   * 
   * @param username
   *          name of user to modify
   * @param oldEnterprisePassword
   *          user's old enterprise password
   * @param newEnterprisePassword
   *          user's new enterprise password
   * @param devices
   *          set of devices on which the user performs login (optional, may be
   *          null)
   * @return session object if successful for further communication with server
   * @throws AuthenticationException
   *           if the old password was wrong
   * @throws IOException
   *           if the server URL is invalid or the communication with the server
   *           failed
   * @throws PasswordNotChangedException
   *           if the password could not be changed
   */
  public SenseSession changeEnterprisePassword(String username, char[] oldEnterprisePassword, char[] newEnterprisePassword,
      Collection<DeviceInformation> devices) throws AuthenticationException, IOException, ServerException, AccountLockedException,
      UserDisenrolledException, PasswordNotChangedException, AccessDeniedException;

  /**
   * Creates or updates a solution from the specified solution archive.
   * 
   * @param solutionArchive
   *          solution archive to deploy
   * @param session
   *          Sense session under which to perform the operation
   * @return identifier of created or updated solution
   */
   public String updateSolution(String solutionArchive, SenseSession session);

  /**
   * Returns a factory instance which is used to create connection objects to
   * remote solution servers. The connections are opened lazily when the
   * connection instances are explicitly opened. Connection objects can be
   * closed and re-opened several times during a session. Communication with
   * enrollment authenticators, such as mobile authenticator server, do not go
   * through the connections.
   * 
   * @param solutionId
   *          name of solution for which to create connection objects
   * @param senseSession
   *          session under which the current activity is performed
   * @return factory object capable of creating appropriate connection objects
   * @see SenseConnectionFactory
   */
  public SenseConnectionFactory getSenseConnectionFactory(String solutionId, SenseSession senseSession);

  /** Tests whether the server is available. */
  public void testServerReachability() throws IOException;
  
  /**
   * Initiates a user session in offline mode.
   * 
   * @param username
   *          name of user
   * @param password
   *          user password
   * @return session object if successful for further communication with server
   * @throws AuthenticationException
   *           if user authentication failed
   */
  public SenseSession openOfflineSession(String username, char[] password)
      throws AuthenticationException, AccountLockedException, AccessDeniedException;
}
