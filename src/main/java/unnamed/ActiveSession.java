/*
 * Holds one session's key material and id and enforces its timeouts with a two-thread scheduled
 * executor. The session inactivity and offline timers run an expiry task that marks the session
 * invalid and calls close. The user inactivity timer runs a lock task that sets locked and sends
 * hasLocked to each listener. close cancels the timers, stops the executor, zeroes the keys and
 * sends hasExpired to the listeners registered at that moment. applySessionContext must run before
 * the inactivity timers are updated, because both timers read their timeouts from the stored
 * SessionContext.
 */
package unnamed;

import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.client.api.SessionStatusListener;
import ch.soltelin.sense.client.keychain.SenseKeychain;
import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveSession implements SenseSession {

    private Logger logger = LoggerFactory.getLogger(ActiveSession.class);

    private SenseKeychain keychain;
    private byte[] secretKey = null;
    private byte[] storageKey = null;
    private byte[] newStorageKey = null;
    private byte[] tempStorageKey = null;
    private String sessionId = null;
    private SessionContext sessionContext = null;

    /**
     * Runs the expiry and lock tasks on two threads. close stops it with shutdownNow, which also
     * keeps a pending offline timer from firing even though that future is not cancelled on its
     * own.
     */
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> inactivityFuture;
    private ScheduledFuture<?> userInactivityFuture;
    private ScheduledFuture<?> offlineFuture;

    private Set<SessionStatusListener> listeners;

    /**
     * Volatile because timer threads write these flags while other threads read them through
     * isValid, isLocked and isOffline.
     */
    private volatile boolean valid;
    private volatile boolean locked;
    private volatile boolean offline;
    private LocalProxyServer proxyHandler;


    /**
     * Only this constructor creates the executor and the listener set, so timers, listeners and
     * close need a session built through it. The secret key is copied, so later changes to the
     * caller's array do not reach the session.
     */
    public ActiveSession(byte[] secretKey, String sessionId, SenseKeychain keychain) {
        this(keychain);
        this.secretKey = ArrayUtils.clone(secretKey);
        this.sessionId = sessionId;
        this.executor = Executors.newScheduledThreadPool(2);
        this.listeners = new CopyOnWriteArraySet<SessionStatusListener>();
        // A fresh 32-byte temporary storage key per session from SecureRandom.
        this.tempStorageKey = generateRandomBytes();
    }

    public ActiveSession(SenseKeychain keychain) {
        this.keychain = keychain;
    }

    /**
     * Each call creates its own SecureRandom and returns a new array.
     */
    public byte[] generateRandomBytes() {
        byte[] randomBytes = new byte[32];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(randomBytes);
        return randomBytes;
    }

    /**
     * Shared by the session inactivity and offline timers. Whichever fires first ends the session
     * through close, which also stops the executor, so the other timer no longer runs.
     */
    class SessionExpiryTask implements Runnable {

        private WeakReference<ActiveSession> sessionRef;

        public SessionExpiryTask(ActiveSession session) {
            this.sessionRef = new WeakReference<ActiveSession>(session);
        }

        @Override
        public void run() {
            ActiveSession.this.valid = false;
            ActiveSession.this.offline = false;

            ActiveSession activeSession = sessionRef.get();
            activeSession.logger.info("Session {} expired", activeSession.sessionId);
            activeSession.close();
        }
    }

    /**
     * Locks without ending the session: valid and the keys stay as they are, and only
     * setLocked(false) clears the flag again.
     */
    class SessionLockTask implements Runnable {

        private WeakReference<ActiveSession> sessionRef;

        public SessionLockTask(ActiveSession session) {
            sessionRef = new WeakReference<ActiveSession>(session);
        }

        @Override
        public void run() {
            ActiveSession.this.locked = true;

            ActiveSession activeSession = sessionRef.get();
            activeSession.logger.info("Session {} locked", activeSession.sessionId);
            for (SessionStatusListener sessionListener : activeSession.listeners) {
                sessionListener.hasLocked();
            }
        }
    }

    /**
     * Each call cancels the pending expiry and schedules a new one, so the timeout counts from the
     * latest call. With a 300-second timeout, calls at 0 s and 200 s move expiry to 500 s.
     */
    @Override
    public void updateSessionInactivityTimer() {
        if (inactivityFuture != null) inactivityFuture.cancel(true);
        inactivityFuture = executor.schedule(new SessionExpiryTask(this), sessionContext.getSessionInactivityTimeout(), TimeUnit.SECONDS);
    }

    @Override
    public void updateUserInactivityTimer() {
        if (userInactivityFuture != null) userInactivityFuture.cancel(true);
        userInactivityFuture = executor.schedule(new SessionLockTask(this), sessionContext.getUserInactivityTimeout(), TimeUnit.SECONDS);
    }

    /**
     * Uses the timeout passed in, in seconds, rather than one from the SessionContext, and ends
     * the session through the same expiry task.
     */
    @Override
    public void updateOfflineActivityTimer(long offlineTimeout) {
        if (offlineFuture != null) offlineFuture.cancel(true);
        offlineFuture = executor.schedule(new SessionExpiryTask(this), offlineTimeout, TimeUnit.SECONDS);
    }

    /**
     * Starts a LocalProxyServer bound to this session and registers a listener that stops it on
     * expiry. Locking leaves the proxy running, since hasLocked does nothing.
     */
    public void initProxyHandler(SenseConnectionFactory connectionFactory) {
        this.proxyHandler = new LocalProxyServer(connectionFactory, this);
        this.proxyHandler.start();
        addListener(new SessionStatusListener() {
            @Override
            public void hasLocked() {

            }

            @Override
            public void hasExpired() {
                ActiveSession.this.proxyHandler.stop();
            }
        });
    }

    @Override
    public void close() {
        if (inactivityFuture != null) inactivityFuture.cancel(true);
        if (userInactivityFuture != null) userInactivityFuture.cancel(true);
        executor.shutdownNow();

        locked = false;
        valid = false;
        offline = false;

        // Arrays are zeroed before being dropped so key bytes do not stay in memory until
        // collection; newStorageKey is neither zeroed nor cleared.
        wipe(secretKey);
        secretKey = null;
        sessionId = null;
        sessionContext = null;
        wipe(storageKey);
        storageKey = null;
        wipe(tempStorageKey);
        tempStorageKey = null;

        //notify potential listeners about expiration
        SessionStatusListener[] listeners = new SessionStatusListener[this.listeners.size()];
        // The listeners are copied and the set is cleared before any hasExpired call. So each
        // listener is told once, a second close notifies no one, and a listener added during
        // notification is not told.
        this.listeners.toArray(listeners);
        this.listeners.clear();
        for (SessionStatusListener statusListener : listeners) {
            statusListener.hasExpired();
        }
    }

    private void wipe(byte[] toWipe) {
        if (toWipe != null) {
            Arrays.fill(toWipe, (byte) 0);
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored key. After close the field is null, and
     * the copy is null too.
     */
    public byte[] getSecretKey() {
        return ArrayUtils.clone(secretKey);
    }

    public String getSessionId() {
        return sessionId;
    }

    public byte[] getStorageKey() {
        return ArrayUtils.clone(storageKey);
    }

    public byte[] getTempStorageKey() {
        return ArrayUtils.clone(tempStorageKey);
    }

    public void setStorageKey(byte[] storageKey) {
        this.storageKey = ArrayUtils.clone(storageKey);
    }

    public byte[] getNewStorageKey() {
        return newStorageKey;
    }

    public void setNewStorageKey(byte[] newStorageKey) {
        this.newStorageKey = newStorageKey;
    }

    @Override
    public SessionContext getContext() {
        return sessionContext;
    }

    /**
     * Stores the context that the timers read. It then restarts the session inactivity timer only
     * when the session is not offline, and restarts the user inactivity timer in every case.
     */
    public void applySessionContext(SessionContext sessionContext) {
        this.sessionContext = sessionContext;
        if (!isOffline()) {
            updateSessionInactivityTimer();
        }
        updateUserInactivityTimer();
    }

    public SenseKeychain getKeychain() {
        return keychain;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public Set<SessionStatusListener> getListeners() {
        return listeners;
    }

    public void addListener(SessionStatusListener statusListener) {
        this.listeners.add(statusListener);
    }

    /**
     * Returns null until initProxyHandler has run.
     */
    @Override
    public ProxyConfig getProxyConfig() {
        if (proxyHandler != null) {
            return proxyHandler.getProxyConfig();
        }
        return null;
    }
}
