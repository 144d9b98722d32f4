/*
 * Serves requests on a loopback HTTP server, one at a time because handle is synchronized over the
 * shared users, sessions and applications maps. A GET gets the single byte 0. Other bodies are
 * read as an envelope: an id starting with "enrol" or "start" leads to a Diffie-Hellman exchange
 * keyed from the enrolment password or a device's shared key, which stores the new secret under a
 * random session id. Any other id must name such a session. Its traffic is verified and decrypted,
 * limited to formal key verification until that succeeds, then sent to the security switch or a
 * hosted application. Failures answer one error byte: 1 server, 2 session, 3 authentication.
 */
package unnamed;

import ch.soltelin.sense.common.distribution.applicationsInterface.ApplicationMobile;
import ch.soltelin.sense.common.distribution.applicationsInterface.ServicesModule;
import ch.soltelin.sense.common.distribution.applicationsInterface.SessionModule;
import ch.soltelin.sense.common.model.OperatingSystem;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.model.SessionContextHolder;
import ch.soltelin.sense.common.transport.tools.TransportUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Type;
import java.net.URL;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the Sense security server and application server, which cannot be had here.
 *
 * <p>A small HTTP server on loopback that speaks the protocol of the SDK's own request classes by
 * reusing their envelope, HMAC, encryption and transport streams: key establishment ("start" and
 * "enrol" ids), formal key verification, device enrollment, shared key, session context, retrieve
 * key and its ack, logout, the reachability answer (one byte 0x00 on GET), and business services
 * hosted as {@link ApplicationMobile}s. Users, their passwords, lock state and the session context
 * are set by whoever starts it; keys and session ids are made at run time and kept in memory.
 */
public class SenseServerStandIn implements HttpHandler {

	/** Application name of the security requests, see SecureServiceConnection */
	private static final String SECURITY_SERVICE = "SecurityService";

	private static final byte SERVER_ERROR = 1, SESSION_ERROR = 2, AUTHENTICATION_ERROR = 3;

	/** A user as the administrator set it up */
	public static class User {
		final String name;
		char[] enterprisePassword;
		final char[] enrolmentPassword;
		boolean locked;
		boolean devicesRevoked;
		boolean rotateSharedKey;
		int failedAttempts;
		final Map<String, byte[]> sharedKeys = new HashMap<>();
		byte[] storageKey;
		byte[] pendingStorageKey;
		int storageKeyAcks;
		String pushRegistration;

		User(String name, char[] enterprisePassword, char[] enrolmentPassword) {
			this.name = name;
			this.enterprisePassword = enterprisePassword;
			this.enrolmentPassword = enrolmentPassword;
		}
	}

	/** A session of the key establishment */
	private static class Session {
		final User user;
		final byte[] secret;
		String device;
		boolean authenticated;

		Session(User user, byte[] secret, String device) {
			this.user = user;
			this.secret = secret;
			this.device = device;
		}
	}

	private final HttpServer server;
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, ApplicationMobile> applications = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final Gson serializer = new GsonBuilder().serializeNulls().create();
	private SessionContext sessionContext;
	private int maximumAuthenticationAttempts = 3;
	private final Logger logger = LoggerFactory.getLogger(SenseServerStandIn.class);

	/**
	 * Starts the server on a free loopback port
	 * @param sessionContext the context every granted session gets
	 */
	public SenseServerStandIn(SessionContext sessionContext) throws IOException {
		this.sessionContext = sessionContext;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		host(new ClientUpdateApplication(this));
		host(new ProxyApplication());
		host(new PushApplication(this));
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public URL getSecurityServerUrl() throws IOException {
		return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), server.getAddress().getPort(), "/security");
	}

	public URL getApplicationServerUrl() throws IOException {
		return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), server.getAddress().getPort(), "/application");
	}

	public synchronized User addUser(String name, String enterprisePassword, String enrolmentPassword) {
		User user = new User(name, enterprisePassword.toCharArray(), enrolmentPassword.toCharArray());
		users.put(name, user);
		return user;
	}

	public synchronized User getUser(String name) {
		return users.get(name);
	}

	/** The administrator sets a new enterprise password */
	public synchronized void setEnterprisePassword(String name, String password) {
		users.get(name).enterprisePassword = password.toCharArray();
	}

	public synchronized void setLocked(String name, boolean locked) {
		users.get(name).locked = locked;
	}

	/** The user's devices are unlinked: they still establish keys but are refused as unknown */
	public synchronized void revokeDevices(String name) {
		users.get(name).devicesRevoked = true;
	}

	/** The next handshake of the user asks for a new shared key (status 14) */
	public synchronized void rotateSharedKey(String name) {
		users.get(name).rotateSharedKey = true;
	}

	/** The next key retrieval hands out a second storage key, taken over once acknowledged */
	public synchronized void renewStorageKey(String name) {
		User user = users.get(name);
		user.pendingStorageKey = randomBytes(32);
	}

	public synchronized void setSessionContext(SessionContext sessionContext) {
		this.sessionContext = sessionContext;
	}

	public synchronized void setMaximumAuthenticationAttempts(int attempts) {
		this.maximumAuthenticationAttempts = attempts;
	}

	/** Hosts a business service under its name */
	public synchronized void host(ApplicationMobile application) {
		applications.put(application.getName(), application);
	}

	/** The context granted to sessions, whose solution id is the newest solution */
	public synchronized SessionContext getSessionContext() {
		return sessionContext;
	}

	/** Forgets every session, as a server restart does */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			if ("GET".equals(exchange.getRequestMethod())) {
				answer(exchange, (byte) 0);
				return;
			}
			XmlEnvelopeInputStream envelope = new XmlEnvelopeInputStream(new ByteArrayInputStream(body), "SenseRequest");
			String id = envelope.getAttribute("id");
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte error = id.startsWith("enrol") || id.startsWith("start")
					? establishKey(response, envelope, id) : serve(response, envelope, id);
			if (error != 0) {
				answer(exchange, error);
			} else {
				exchange.sendResponseHeaders(200, response.size());
				response.writeTo(exchange.getResponseBody());
			}
		} catch (Exception e) {
			logger.warn("Request refused", e);
			answer(exchange, e instanceof IOException ? AUTHENTICATION_ERROR : SERVER_ERROR);
		} finally {
			exchange.close();
		}
	}

	private void answer(HttpExchange exchange, byte code) throws IOException {
		exchange.sendResponseHeaders(200, 1);
		exchange.getResponseBody().write(code);
	}

	/** Finds the user and device the id names, or null */
	private Session findKeyOwner(String id) {
		for (User user : users.values()) {
			if (id.equals("enrol" + Sha256Hash.sha256Hex(user.name))) {
				return new Session(user, Pbkdf2KeyDerivation.deriveKey(user.enrolmentPassword, new byte[] { 0 }, 20000), null);
			}
			for (Map.Entry<String, byte[]> device : user.sharedKeys.entrySet()) {
				if (id.equals("start" + Sha256Hash.sha256Hex(user.name + device.getKey()))) {
					return new Session(user, HkdfKeyDerivation.deriveKey(device.getValue(), new byte[] { 0 }), device.getKey());
				}
			}
		}
		return null;
	}

	/** Answers the key establishment into the response, or returns the error code to send */
	private byte establishKey(OutputStream response, XmlEnvelopeInputStream envelope, String id) throws Exception {
		Session owner = findKeyOwner(id);
		if (owner == null) {
			return id.startsWith("start") ? SESSION_ERROR : AUTHENTICATION_ERROR;
		}
		byte[] key = owner.secret;
		TransportInputStream in = new TransportInputStream(new HmacVerifyingInputStream(envelope, key));
		DelegatingTransport request = new DelegatingTransport();
		request.setStreams(in, null);
		byte[] clientPublicKey = Base64Codec.decode(TransportUtils.read(request, String.class));
		KeyPair keyPair = DiffieHellmanHelper.generateKeyPair();
		byte[] secret = DiffieHellmanHelper.computeSharedSecret(clientPublicKey, DiffieHellmanHelper.getPrivateKeyBytes(keyPair));
		String sessionId = UUID.randomUUID().toString();
		sessions.put(sessionId, new Session(owner.user, secret, owner.device));

		OutputStream out = new TransportOutputStream(new HmacSigningOutputStream(
				new SenseRequestOutputStream(response, id, false), key), in.getApplication(), in.getService());
		DelegatingTransport answer = new DelegatingTransport();
		answer.setStreams(null, out);
		TransportUtils.write(answer, Base64Codec.encode(DiffieHellmanHelper.getPublicKeyBytes(keyPair)), String.class);
		TransportUtils.write(answer, sessionId, String.class);
		answer.finish();
		out.close();
		return 0;
	}

	/** Answers a request of the session into the response, or returns the error code to send */
	private byte serve(OutputStream response, XmlEnvelopeInputStream envelope, String id) throws Exception {
		Session session = sessions.get(id);
		if (session == null) {
			return SESSION_ERROR;
		}
		byte[] key = ServiceRequest.deriveKey(session.secret);
		TransportInputStream in = new TransportInputStream(
				new DecryptingInputStream(new HmacVerifyingInputStream(envelope, key), key));
		String application = in.getApplication();
		String service = in.getService();
		if (!session.authenticated && !(SECURITY_SERVICE.equals(application) && "verifyAuthenticationFormalKey".equals(service))) {
			return AUTHENTICATION_ERROR;
		}
		OutputStream out = new TransportOutputStream(new EncryptingOutputStream(new HmacSigningOutputStream(
				new SenseRequestOutputStream(response, id, false), key), key), application, service);
		DelegatingTransport transport = new DelegatingTransport();
		transport.setStreams(in, out);
		if (SECURITY_SERVICE.equals(application)) {
			security(session, id, service, transport);
		} else {
			ApplicationMobile hosted = applications.get(application);
			if (hosted == null) {
				transport.sendException(IllegalArgumentException.class.getName(), "No application " + application);
			} else {
				hosted.init(servicesModule, transport, sessionModule(session.user));
				hosted.selectService(service);
			}
		}
		transport.finish();
		out.close();
		return 0;
	}

	private void security(Session session, String id, String service, DelegatingTransport transport) throws IOException {
		User user = session.user;
		switch (service) {
		case "verifyAuthenticationFormalKey":
			char[] password = TransportUtils.read(transport, char[].class);
			int status;
			if (user.locked) {
				status = 2;
			} else if (user.failedAttempts >= maximumAuthenticationAttempts) {
				status = 13;
			} else if (session.device != null && user.devicesRevoked) {
				status = 15;
			} else if (!String.valueOf(password).equals(String.valueOf(user.enterprisePassword))) {
				user.failedAttempts++;
				status = 1;
			} else {
				user.failedAttempts = 0;
				session.authenticated = true;
				status = user.rotateSharedKey ? 14 : 0;
			}
			TransportUtils.write(transport, status, Integer.class);
			break;
		case "deviceEnrollment":
			session.device = TransportUtils.read(transport, String.class);
			TransportUtils.read(transport, (Type) OperatingSystem.class);
			TransportUtils.write(transport, true, Boolean.class);
			break;
		case "sharedKeyEstablishment":
			user.sharedKeys.put(session.device,
					HkdfKeyDerivation.deriveKey(session.secret, Sha256Hash.sha256Bytes(user.name + session.device)));
			user.rotateSharedKey = false;
			TransportUtils.write(transport, true, Boolean.class);
			TransportUtils.write(transport, false, Boolean.class);
			break;
		case "getSessionContextSettings":
			TransportUtils.read(transport, String.class);
			TransportUtils.read(transport, String.class);
			SessionContextHolder holder = new SessionContextHolder();
			holder.setAccessGranted(true);
			holder.setSessionContext(sessionContext);
			TransportUtils.write(transport, serializer.toJson(holder), String.class);
			break;
		case "retrieveKey":
			if (user.storageKey == null) {
				user.storageKey = randomBytes(32);
			}
			boolean renewal = user.pendingStorageKey != null;
			TransportUtils.write(transport, renewal ? "invalid" : "valid", String.class);
			TransportUtils.write(transport, Base64Codec.encode(user.storageKey), String.class);
			if (renewal) {
				TransportUtils.write(transport, Base64Codec.encode(user.pendingStorageKey), String.class);
			}
			break;
		case "retrieveKeyAck":
			if (user.pendingStorageKey != null) {
				user.storageKey = user.pendingStorageKey;
				user.pendingStorageKey = null;
			}
			user.storageKeyAcks++;
			TransportUtils.write(transport, "valid", String.class);
			break;
		case "logout":
			sessions.remove(id);
			TransportUtils.write(transport, null, Void.class);
			break;
		default:
			transport.sendException(UnsupportedOperationException.class.getName(), service);
		}
	}

	private byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}

	/** The server facilities handed to hosted applications */
	private final ServicesModule servicesModule = new ServicesModule() {

		@Override
		public void sendPushEvent(String login, String userDomainId, String title, String payload) {
			throw new UnsupportedOperationException("push");
		}

		@Override
		public void addStoreFile(String storeType, String storeName, String description, boolean encrypted, boolean flag,
				byte[] bytes) {
			throw new UnsupportedOperationException("store files");
		}

		@Override
		public String[] getConnectedUserList() {
			List<String> logins = new ArrayList<>();
			for (Session session : sessions.values()) {
				if (session.authenticated && !logins.contains(session.user.name)) {
					logins.add(session.user.name);
				}
			}
			return logins.toArray(new String[0]);
		}
	};

	private SessionModule sessionModule(final User user) {
		return new SessionModule() {

			@Override
			public String getUserLogin() {
				return user.name;
			}

			@Override
			public String getUserDomain() {
				return "";
			}

			@Override
			public String getMobileUserLogin() {
				return user.name;
			}

			@Override
			public String getUserPassword() {
				return String.valueOf(user.enterprisePassword);
			}

			@Override
			public Subject getSubject() {
				return new Subject();
			}

			@Override
			public boolean isStealthSession() {
				return false;
			}
		};
	}
}
