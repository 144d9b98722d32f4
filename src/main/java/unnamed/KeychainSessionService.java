/*
 * Keeps user key material in a keychain and talks to a security server, opening a fresh POST
 * connection for each request. openSession and changeEnterprisePassword call authenticate to
 * derive a session from the user's stored shared key. They then call runHandshake to check a
 * password under that session, optionally send a SharedKeyRequest to replace the stored key, and
 * call finalizeSession to load the session context, storage keys and offline data and to attach a
 * proxy connection factory. enrollUser builds its session from newPassword instead, and offline
 * logins are checked against the keychain alone. Every login method overwrites the caller's
 * password arrays before it returns or throws.
 */
package unnamed;

import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.client.api.SenseSessionService;
import ch.soltelin.sense.client.exception.PasswordNotChangedException;
import ch.soltelin.sense.client.exception.UserAlreadyEnrolledException;
import ch.soltelin.sense.client.exception.UserDisenrolledException;
import ch.soltelin.sense.client.keychain.SenseKeychain;
import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.model.DeviceInformation;
import ch.soltelin.sense.common.model.OperatingSystem;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;
import ch.soltelin.sense.common.services.ClientUpdateService;
import ch.soltelin.sense.common.transport.connection.SslConnectionUtils;
import ch.soltelin.sense.common.transport.remoting.MethodNameSenseConnectionTransportInvocationHandler;
import ch.soltelin.sense.common.transport.tools.StreamUtils;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeychainSessionService implements SenseSessionService {

	private Logger logger = LoggerFactory.getLogger(KeychainSessionService.class);
	/**
	 * Shared by every method; openSession replaces it with the keychain of the authenticated
	 * session, and later calls use that replacement.
	 */
	private SenseKeychain keychain;

	private String clientId;
	private URL secServerUrl;
	private URL appServerUrl;
	/**
	 * Consulted only for https URLs in openPostConnection, and passed on to every
	 * HttpSenseConnectionFactory built here.
	 */
	private boolean useDummyVerifier;
	/**
	 * Applied to every POST connection and handed to the factories; openPostConnection iterates
	 * it, so it must not be null.
	 */
	private Map<String, String> headers;



	
	/**
	 * 
	 * @param clientId is the id with which the client-application identifies itself on the server.
	 * @param secServerUrl is the url via which you reach the security server
	 * @param appServerUrl is the url of the application server, used for the service connections
	 * @param keychain is the persistence service that stores the encrypted keychain.
	 * @param useDummyVerifier tells the service whether https connections should be set up with the
	 * socket factory of SslConnectionUtils and a dummy hostname verifier.
	 * @param headers are set as request properties on every connection
	 */
	public KeychainSessionService(
			String clientId, 
			URL secServerUrl,
			URL appServerUrl, 
			SenseKeychain keychain, 
			boolean useDummyVerifier, 
			Map<String, String> headers) {
		this.clientId = clientId;
		this.secServerUrl = secServerUrl;
		this.appServerUrl = appServerUrl;
		this.keychain = keychain;
		this.useDummyVerifier = useDummyVerifier;
		this.headers = headers;
	}

	/**
	 * Authenticates, runs the password handshake, optionally refreshes the shared key, then
	 * finalizes. Crypto and session failures surface as IllegalStateException, and the password is
	 * zeroed whether the call succeeds or fails.
	 */
	@Override
	public SenseSession openSession(String username, char[] password, Collection<DeviceInformation> deviceInfos) 
			throws AuthenticationException, IOException, ServerException, AccountLockedException, UserDisenrolledException, AccessDeniedException  {
		try {
			// check the device id of the keychain
			keychain.checkDeviceId();
			
			ActiveSession session = authenticate(username, password);
			
			// take over the keychain of the session
			this.keychain = session.getKeychain();
			
			// The handshake status is the only input to the refresh branch below; any value other
			// than 14 skips it.
			int status = runHandshake(session.getSessionId(), session.getSecretKey(), password);
			
			// status 14: a new shared key has to be fetched
			if ( status == 14 )  {
				SharedKeyRequest sharedKeyRequest = new SharedKeyRequest(session.getSessionId(), session.getSecretKey(), username, keychain.getUuid().toString());
				sharedKeyRequest.invoke(openPostConnection(secServerUrl));
				// With rotation the new key is stored through the variant that also takes the
				// password; otherwise only the username is passed.
				if ( sharedKeyRequest.isRotationRequired() ) {
					keychain.updateEncryptedSharedkey(username, password, sharedKeyRequest.getSharedKey());
				}
				else {
					keychain.updateSharedkey(username, sharedKeyRequest.getSharedKey());
				}
				logger.debug("User kicked");
			}
			// Runs before the timestamp update, so a failed finalization leaves the last-login
			// time unchanged.
			finalizeSession(session, deviceInfos, username, password);
			keychain.updateLastLoginTimestamp(username);
			Arrays.fill(password, '\0');
			return session;
		}
		catch (InvalidKeyException ex) {
			throw new IllegalStateException(ex);
		}
		catch (InvalidAlgorithmParameterException ex) {
			throw new IllegalStateException(ex);
		}
		catch (IllegalBlockSizeException ex) {
			throw new IllegalStateException(ex);
		}
		catch (BadPaddingException ex) {
			throw new IllegalStateException(ex);
		}
		catch (SessionException ex) {
			throw new IllegalStateException(ex);
		}
		finally {
			Arrays.fill(password, '\0');
		}
	}

	/**
	 * Checks run in a fixed order: offline enablement, then the try limit, then the password. Once
	 * the limit is reached the offline hash and keystore are deleted and the password is never
	 * checked.
	 */
	@Override
	public SenseSession openOfflineSession(String username, char[] password) throws AuthenticationException, AccountLockedException, AccessDeniedException {
		try {
			if (! keychain.isOfflineEnabled(username)) {
				throw new AccessDeniedException("offline mode not enabled", null);
			}
			if (keychain.isMaxNumberOfAuthenticationTriesReached(username)) {
				removeOfflineData(username);
				throw new AccountLockedException(null);
			}
			if (! keychain.isPasswordValid(username, password)) {
				throw new AuthenticationException("authentication failed");
			}
			// The session has neither key nor id, which also makes closeSession skip the logout
			// request for it.
			ActiveSession session = createSession(null, null, keychain);
			session.setValid(true);
			session.setOffline(true);
			// The verified password goes to the keychain once more to configure the session,
			// before the finally block overwrites it.
			keychain.configureOfflineSession(username, password, session);
			return session;
		} catch (IOException e) {
			// Keychain read failures become unchecked and carry only the text of the original
			// exception.
			throw new RuntimeException("error reading keychain: "+e.toString());
		} finally {
			Arrays.fill(password, ' ');
		}
	}

	/**
	 * Called when an account is locked, online or offline, and when the server context disables
	 * offline access.
	 */
	private void removeOfflineData(String username) throws IOException {
		keychain.removeOfflineAuthenticationHash(username);
		keychain.removeKeystore(username);
	}

	/**
	 * The user has no keychain entry yet, so the session comes from a key establishment keyed by
	 * newPassword, while the handshake uses the old password. The device and its operating system
	 * are then registered, and the fetched shared key creates the entry. A SessionException here
	 * becomes AuthenticationException rather than IllegalStateException.
	 */
	@Override
	public SenseSession enrollUser(String username, char[] password, char[] newPassword, Collection<DeviceInformation> deviceInfos) 
			throws AuthenticationException, IOException, ServerException, AccountLockedException, 
				UserDisenrolledException, AccessDeniedException, UserAlreadyEnrolledException {
		try {
			// check the device id of the keychain
			keychain.checkDeviceId();
			
			ensureNotEnrolled (username);
			
			EnrollmentKeyEstablishment keyEstablishment = new EnrollmentKeyEstablishment(username, newPassword);
			keyEstablishment.invoke(openPostConnection(secServerUrl));
			
			// The secret from key establishment becomes the session key, and the remote id becomes
			// the session id.
			ActiveSession session = createSession(keyEstablishment.getSharedSecret(), keyEstablishment.getRemoteId(), keychain);
			
			String uuid = keychain.getUuid().toString();
			
			runHandshake(session.getSessionId(), session.getSecretKey(), password);
			DeviceEnrollmentRequest deviceEnrollment = new DeviceEnrollmentRequest(
					session.getSessionId(), session.getSecretKey(), uuid, parseOperatingSystem(deviceInfos)
			);
			deviceEnrollment.invoke(openPostConnection(secServerUrl)); // transmit device enrollment
			

			SharedKeyRequest sharedKeyRequest = new SharedKeyRequest(
					session.getSessionId(), session.getSecretKey(), 
					username, uuid
			);
			sharedKeyRequest.invoke(openPostConnection(secServerUrl));
			
			if ( sharedKeyRequest.isRotationRequired() ) {
				keychain.addUserWithEncryptedSharedKey(username, password, sharedKeyRequest.getSharedKey());
			}
			else {
				keychain.addUserWithSharedKey(username, sharedKeyRequest.getSharedKey());
			}

			// Finalized with the old password, the same one the keychain entry was created with in
			// the rotation branch.
			finalizeSession(session, deviceInfos, username, password);
			
			return session;
		}
		catch (InvalidKeyException ex) {
			throw new IllegalStateException(ex);
		}
		catch (InvalidAlgorithmParameterException ex) {
			throw new IllegalStateException(ex);
		}
		catch (IllegalBlockSizeException ex) {
			throw new IllegalStateException(ex);
		}
		catch (BadPaddingException ex) {
			throw new IllegalStateException(ex);
		}
		catch (SessionException ex) {
			throw new AuthenticationException();
		}
		finally {
			Arrays.fill(password, '\0');
			Arrays.fill(newPassword, '\0');
		}
	}

	private void ensureNotEnrolled(String username) throws UserAlreadyEnrolledException, IOException {
		Collection<String> allUsers = keychain.getAllUsers();
		if(allUsers.contains(username)) {
			throw new UserAlreadyEnrolledException();
		}
	}

	/**
	 * Only the first SystemName entry counts, and its value must equal an OperatingSystem constant
	 * name exactly, case included. A null value, an unknown name or a missing entry (an empty
	 * collection included) each throw AccessDeniedException with reason UNTRUSTED_DEVICE.
	 */
	private OperatingSystem parseOperatingSystem(Collection<DeviceInformation> deviceInfos) throws AccessDeniedException {
		for (DeviceInformation deviceInfo: deviceInfos) {
			DeviceInformation.Name name = deviceInfo.getName();
			if (DeviceInformation.Name.SystemName.equals(name)) {
				String value = deviceInfo.getValue();
					if (value != null) {
						try {
							return OperatingSystem.valueOf(value);
						} catch (IllegalArgumentException ex) {
							throw new AccessDeniedException("Unsupported operating system: \"" + value + "\"", AccessDeniedReason.UNTRUSTED_DEVICE, ex);
						}
					} else {
						throw new AccessDeniedException("Device info value for \"" + DeviceInformation.Name.SystemName.name() + "\" cannot be null", AccessDeniedReason.UNTRUSTED_DEVICE);
					}
			}
		}
		throw new AccessDeniedException("Missing device info \"" + DeviceInformation.Name.SystemName.name() + "\"", AccessDeniedReason.UNTRUSTED_DEVICE);
	}

	/**
	 * The old password is tried first, and a status of 0 ends the call with
	 * PasswordNotChangedException. Otherwise, after an AuthenticationException or any other
	 * status, a fresh session tries the new password. Status 0 then moves the keychain to the new
	 * password and keeps the shared key, status 14 fetches a new shared key, and any other status
	 * finalizes without touching the keychain.
	 */
	@Override
	public SenseSession changeEnterprisePassword(String username, char[] password, char[] newPassword,
			Collection<DeviceInformation> deviceInfos) throws IOException, ServerException,
			PasswordNotChangedException, AuthenticationException, AccountLockedException, UserDisenrolledException, AccessDeniedException {
		try {
			ActiveSession session = authenticate(username, password);
			boolean passwordAssumedToBeChanged = true;
			try {
				// try the old password
				int status = runHandshake(session.getSessionId(), session.getSecretKey(), password);
				if (status == 0) {
					// password not changed yet
					passwordAssumedToBeChanged = false;
					
					session.close();
				}
			} catch (AuthenticationException e) {
				// ignore, password assumed to be changed
			}
			if (passwordAssumedToBeChanged) {
				// The first session is discarded; authenticate still unlocks the stored shared key
				// with the old password.
				session.close();
				session = authenticate(username, password);
				
				int status = runHandshake(session.getSessionId(), session.getSecretKey(), newPassword);
				if (status == 0) {
					// new password accepted, keep the current shared key
					byte[] sharedKey = keychain.getSharedKey(username, password);
					keychain.updateMasterKeyAndSharedKey(username, password, newPassword, sharedKey);
				}
				else if (status == 14) {
					try {
						SharedKeyRequest sharedKeyRequest = new SharedKeyRequest(session.getSessionId(), session.getSecretKey(), username, keychain.getUuid().toString());
						sharedKeyRequest.invoke(openPostConnection(secServerUrl));
						
						if(sharedKeyRequest.isRotationRequired()) {
							keychain.updateMasterKeyAndSharedKey(username, password, newPassword, sharedKeyRequest.getSharedKey());
						}
						else {
							// newPassword is not passed to the keychain in this branch; only the
							// shared key is replaced.
							keychain.updateSharedkey(username, sharedKeyRequest.getSharedKey());
						}
					} catch (InvalidKeyException e) {
						throw new IllegalStateException(e);
					} catch (InvalidAlgorithmParameterException e) {
						throw new IllegalStateException(e);
					} catch (AccessDeniedException e) {
						throw new IllegalStateException(e);
					} catch (SessionException e) {
						throw new IllegalStateException(e);
					}
				}
				
				// Uses the new password, so updateOfflineParameters in finalizeSession receives
				// it.
				finalizeSession(session, deviceInfos, username, newPassword);
				
				return session;
			}
			else {
				// old password still accepted
				throw new PasswordNotChangedException();
			}
		}
		finally {
			Arrays.fill(password, '\0');
			Arrays.fill(newPassword, '\0');
		}
	}
	
	/**
	 * Reads the shared key, through the password when the keychain marks it encrypted, and a null
	 * or empty key means the user is not enrolled. A server-side lock deletes offline data before
	 * the exception is rethrown. A SessionException removes the user and is reported as
	 * UserDisenrolledException.
	 */
	private ActiveSession authenticate(String username, char[] password) throws AuthenticationException, AccountLockedException, UserDisenrolledException, IOException, ServerException, AccessDeniedException {
		try {
			byte[] sharedKey;
			if (keychain.hasEncryptedSharedKey(username)) {
				sharedKey = keychain.getSharedKey(username, password);
			} else {
				sharedKey = keychain.getSharedKey(username);
			}
			
			if (sharedKey == null || sharedKey.length == 0) {
				throw new AuthenticationException("No preshared key for user has been found, user is not enrolled");
			}
			
			String uuid = keychain.getUuid().toString();
			KeyEstablishmentRequest request;
			try {
				request = new KeyEstablishmentRequest(username, uuid, sharedKey);
			} catch (InvalidKeyException e) {
				// A key rejected by the request is raised unchecked as IllegalArgumentException.
				throw new IllegalArgumentException("Invalid shared key in keychain", e);
			}
			request.invoke(openPostConnection(secServerUrl));
			return createSession(request.getSharedSecret(), request.getRemoteId(),keychain);
		} catch (AccountLockedException e) {
			removeOfflineData(username);
			throw e;
		} catch (SessionException e) {
			keychain.removeUser(username);
			throw new UserDisenrolledException();
		}
	}

	/**
	 * Use additional protected method to allow extended class to add functionality when session is created
	 */
	protected ActiveSession createSession(byte[] sessionKey, String sessionId,SenseKeychain keychain) {
		return new ActiveSession(sessionKey,sessionId,keychain);
	}
		

	/**
	 * Returns the server's handshake status, which callers compare with 0 and 14. Crypto setup
	 * failures become IllegalArgumentException and a SessionException becomes
	 * IllegalStateException, while AuthenticationException passes through;
	 * changeEnterprisePassword relies on that.
	 */
	private int runHandshake(String sessionId, byte[] secretKey, char[] password) throws IOException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
		try {
			FormalKeyVerification handshake = new FormalKeyVerification(sessionId, secretKey, password);
			handshake.invoke(openPostConnection(secServerUrl));
			return handshake.getStatus();
		} catch (InvalidKeyException ex) {
			throw new IllegalArgumentException(ex);
		} catch (InvalidAlgorithmParameterException ex) {
			throw new IllegalArgumentException(ex);
		} catch (SessionException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Marks the session valid and online once the context is applied. When local storage is
	 * enabled it then loads storage keys and writes or clears offline data, and it attaches the
	 * proxy factory last. Request exceptions other than IOException, ServerException and
	 * AccessDeniedException become IllegalStateException.
	 */
	private void finalizeSession(ActiveSession session, Collection<DeviceInformation> deviceInfos, String username, char[] password) throws IOException, ServerException, AccessDeniedException {
		try {
			SessionContextRequest sessionContextRequest = new SessionContextRequest(session.getSessionId(), session.getSecretKey(), clientId, deviceInfos);
			sessionContextRequest.invoke(openPostConnection(secServerUrl));
			SessionContext context = sessionContextRequest.getSessionContext();
			session.applySessionContext(context);
			session.setValid(true);
			session.setOffline(false);

			if (context.isLocalStorageEnabled()) {
				RetrieveKeyRequest retrieveKeyRequest = new RetrieveKeyRequest(session.getSessionId(), session.getSecretKey());
				retrieveKeyRequest.invoke(openPostConnection(secServerUrl));
				
				// When the server reports the key as invalid, both the current and the new storage
				// key are set; otherwise only the current one.
				if (retrieveKeyRequest.isInvalid()) {
					logger.debug("Closing key request session and retrieving keys");
					session.setStorageKey(retrieveKeyRequest.getKey());
					session.setNewStorageKey(retrieveKeyRequest.getNewKey());
				} else {
					logger.debug("Key Request is still valid");
					session.setStorageKey(retrieveKeyRequest.getKey());
				}
				if (context.isOfflineAccessEnabled()) {
					logger.debug("Local storage and offline access are enabled");
					long startTime = System.currentTimeMillis();
					// Needs the plain password, so callers must run finalizeSession before their
					// finally blocks zero the array.
					keychain.updateOfflineParameters(username, password, context, session.getStorageKey());
					long endTime = System.currentTimeMillis();
					// Integer division truncates to whole seconds, so 1500 ms logs 1 and 900 ms
					// logs 0.
					logger.debug("Offline parameters updated in " + (endTime - startTime)/1000 + " seconds");
				} else {
					logger.debug("Offline access is not set, cleaning any existing offline data");
					removeOfflineData(username);
				}
				
			}
			session.initProxyHandler(getSenseConnectionFactory("ch.soltelin.sense.services.proxy", session));
		} catch (SessionException e) {
			throw new IllegalStateException(e);
		} catch (AuthenticationException e) {
			throw new IllegalStateException(e);
		} catch (AccountLockedException e) {
			throw new IllegalStateException(e);
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A false acknowledgement becomes ServerException, and other checked failures except
	 * IOException become IllegalStateException.
	 */
	public void renewKey(ActiveSession session) throws ServerException, IOException {
		logger.debug("Renewing retrieved key");

		RetrieveKeyAckRequest retrieveKeyAckRequest;
		try {
			retrieveKeyAckRequest = new RetrieveKeyAckRequest(session.getSessionId(), session.getSecretKey());
			retrieveKeyAckRequest.invoke(openPostConnection(secServerUrl));
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		} catch (SessionException e) {
			throw new IllegalStateException(e);
		} catch (AuthenticationException e) {
			throw new IllegalStateException(e);
		} catch (AccountLockedException e) {
			throw new IllegalStateException(e);
		} catch (AccessDeniedException e) {
			throw new IllegalStateException(e);
		}
		
		if (!retrieveKeyAckRequest.getAckResult()) {
			String message = "server error during key renewal";
			logger.debug(message);
			throw new ServerException(message);
		}else {
			logger.debug("Key renewal acknowledged");
		}
	}
	

	/**
	 * The cast requires a URL whose connection is an HttpURLConnection; any other kind throws
	 * ClassCastException.
	 */
	protected URLConnection openPostConnection(URL url) throws IOException {		
		URLConnection conn = url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		((HttpURLConnection)conn).setRequestMethod("POST");
		
		// set headers
		for(Map.Entry<String, String> header: headers.entrySet()) {
			// setRequestProperty replaces any earlier value for the same key.
			conn.setRequestProperty(header.getKey(), header.getValue());
		}

		// For https with useDummyVerifier set, plug the socket factory of SslConnectionUtils and the dummy verifier
		if("https".equals(url.getProtocol()) && useDummyVerifier){
	        // setup socket factory
	        ((HttpsURLConnection)conn).setSSLSocketFactory(SslConnectionUtils.createSSLSocketFactory());
	        // enable dummy verifier
	        ((HttpsURLConnection)conn).setHostnameVerifier(new SslConnectionUtils.DummyHostnameVerifier());
		}
		
		return conn;
	}
	
	@Override
	public void testServerReachability() throws IOException {
		checkReachability(appServerUrl);
		checkReachability(secServerUrl);
	}

	/**
	 * Reuses the POST setup, then switches to a GET without a body. The check passes only on
	 * status 200 with a body of exactly one zero byte, so a 200 with body 0x01 fails.
	 */
	private void checkReachability(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) openPostConnection(url);
		conn.setDoOutput(false);
		conn.setRequestMethod("GET");

		int responseCode = conn.getResponseCode();
		InputStream is = conn.getInputStream();
		byte[] responseData = StreamUtils.readFully(is);
		
		if (responseCode != HttpURLConnection.HTTP_OK || responseData == null || responseData.length != 1 || responseData[0] != 0x00) {
			String errorMessage = "Server is reachable, but did not answer correctly - status code: " + responseCode;
			if (responseData != null && responseData.length >= 1) {
				// Integer.toHexString sign-extends the byte, so 0xFF prints as ffffffff.
				errorMessage += ", response data length: " + responseData.length + ", response data first byte: " + Integer.toHexString(responseData[0]);
			}
			throw new IOException(errorMessage);
		}
	}

	/**
	 * Sends a logout only when the session has both an id and a key, so offline sessions skip it.
	 * Network and server failures are only logged, and a non-null session is closed in the finally
	 * block.
	 */
	@Override
	public void closeSession(SenseSession senseSession) {
		String errorMessage = "Could not send the logout request";
		try {
			ActiveSession session = (ActiveSession)senseSession;
			if(session.getSessionId() != null && session.getSecretKey() != null) {
				LogoutRequest request = new LogoutRequest(session.getSessionId(), session.getSecretKey());
				request.invoke(openPostConnection(secServerUrl));
			}
		} catch (IOException e) {
			logger.warn(errorMessage, e);
		} catch (AccessDeniedException e) {
			logger.warn(errorMessage, e);
		} catch (SessionException e) {
			logger.warn(errorMessage, e);
		} catch (AuthenticationException e) {
			logger.warn(errorMessage, e);
		} catch (ServerException e) {
			logger.warn(errorMessage, e);
		} catch (AccountLockedException e) {
			logger.warn(errorMessage, e);
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		} finally {
			if (senseSession != null) {
				senseSession.close();
			}
		}
	}

	@Override
	public SenseConnectionFactory getSenseConnectionFactory(String serviceName, SenseSession senseSession) {
		ActiveSession session = (ActiveSession) senseSession;
		return new HttpSenseConnectionFactory(
				serviceName, 
				session.getSessionId(), 
				session.getSecretKey(), 
				appServerUrl, 
				headers, 
				useDummyVerifier);
	}

	/**
	 * Unlike getSenseConnectionFactory, this factory targets the security server; a dynamic proxy
	 * turns the ClientUpdateService call into a request and returns its result.
	 */
	@Override
	public String updateSolution(String updateSolution, SenseSession session) {
		ActiveSession s = (ActiveSession) session;
		HttpSenseConnectionFactory senseConnectionFactory = new HttpSenseConnectionFactory(
				"ClientUpdateService",
				s.getSessionId(), 
				s.getSecretKey(), 
				secServerUrl, 
				headers, 
				useDummyVerifier );
		
		ClientUpdateService clientUpdateService = (ClientUpdateService) Proxy.newProxyInstance(
				ClientUpdateService.class.getClassLoader(),
				new Class[] { ClientUpdateService.class },
				new MethodNameSenseConnectionTransportInvocationHandler(senseConnectionFactory)
				);
		return clientUpdateService.updateSolution(updateSolution);
	}
	

}
