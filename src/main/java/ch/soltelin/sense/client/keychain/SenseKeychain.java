/*
 * Keeps a per-device store of users and settings as one map of maps, which subclasses persist as
 * bytes through load, store and exists. Each operation reloads the whole map with loadStore.
 * Operations that change it edit it in memory and write it all back through saveUser or
 * writeStore, so a change lasts only once that write runs. A password is stretched with PBKDF2
 * into a master key, and HKDF turns that into an offline verifier and an offline session key. The
 * session key encrypts a keystore map that holds random AES keys for the session context and the
 * storage key, and one static read/write lock guards every step.
 */
package ch.soltelin.sense.client.keychain;

import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.ActiveSession;
import unnamed.AesCrypto;
import unnamed.HkdfKeyDerivation;
import unnamed.Pbkdf2KeyDerivation;
import unnamed.Sha256Hash;
import unnamed.ByteCaptureStream;
import unnamed.StringUtils;

/**
 * Subclasses decide where the serialized store lives; store must keep exactly the bytes a later
 * load returns, because readStore deserializes them directly.
 */
public abstract class SenseKeychain {

    /**
     * Static, so one lock guards the store across every instance; being reentrant, it lets a
     * thread holding the write lock take the read or write lock again in nested helpers.
     */
    private static final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private static final Lock readLock = rwLock.readLock();
    private static final Lock writeLock = rwLock.writeLock();

    /**
     * Must return the bytes last passed to store, which readStore feeds to an ObjectInputStream.
     */
    protected abstract byte[] load() throws IOException;
    protected abstract void store(byte[] keychain) throws IOException;

    /**
     * loadStore calls this first and creates and writes a new store when it returns false.
     */
    protected abstract boolean exists() throws IOException;
    protected abstract boolean delete() throws IOException;

    private Logger logger = LoggerFactory.getLogger(SenseKeychain.class);

    /**
     * Keeps the key in clear and sets the encryption flag to false, so getSharedKey(username,
     * password) returns it unchanged; saveUser also stamps lastLogin and persists a new user
     * entry.
     */
    public void addUserWithSharedKey(String username, byte[] sharedKey) throws IOException {
        writeLock.lock();
        try {
            Map<String, Map<String, Object>> configMap = loadStore();
            Map<String, Object> authenticationMap = getOrCreateUser(username, configMap);
            authenticationMap.put("sharedKey", sharedKey);
            authenticationMap.put("sharedKeyEncrypted", false);
            saveUser(configMap, username);
        } finally { writeLock.unlock(); }
    }

    /**
     * storeEncryptedSharedKey changes the map only in memory; the saveUser call persists the
     * ciphertext, its IV and any salt generated on the way.
     */
    public void addUserWithEncryptedSharedKey(String username, char[] password, byte[] sharedKey) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {
        writeLock.lock();
        try {
            Map<String, Map<String, Object>> configMap = loadStore();
            storeEncryptedSharedKey(username, password, sharedKey, configMap);
            saveUser(configMap, username);
        } finally { writeLock.unlock(); }
    }

    /**
     * Same steps as addUserWithEncryptedSharedKey: encrypt under the password-derived master key
     * with a fresh IV, then persist.
     */
    public void updateEncryptedSharedkey(String username, char[] password, byte[] sharedKey) throws InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, IOException {
        writeLock.lock();
        try {
            Map<String, Map<String, Object>> configMap = loadStore();
            storeEncryptedSharedKey(username, password, sharedKey, configMap);
            saveUser(configMap, username);
        } finally { writeLock.unlock(); }
    }

    /**
     * Unlike addUserWithSharedKey this leaves sharedKeyEncrypted as it is, and
     * getSharedKey(username, password) uses that flag to decide whether these bytes get decrypted.
     */
    public void updateSharedkey(String username, byte[] sharedKey) throws IOException {
        writeLock.lock();
        try {
            Map<String, Map<String, Object>> configMap = loadStore();
            Map<String, Object> authenticationMap = getOrCreateUser(username, configMap);
            authenticationMap.put("sharedKey", sharedKey);
            saveUser(configMap, username);
        } finally { writeLock.unlock(); }
    }

    /**
     * Offline mode counts as enabled exactly when an offlineKey verifier is stored; a user entry
     * that getOrCreateUser adds here is not written back.
     */
    public boolean isOfflineEnabled(String username) {
        readLock.lock();
        try {
            Map<String, Map<String, Object>> configMap = loadStore();
            return getOrCreateUser(username, configMap).get("offlineKey") != null;
        } finally { readLock.unlock(); }
    }

    /**
     * HKDF context byte for the offline verifier; SESSION_PATTERN selects a different subkey, so
     * the verifier kept on disk is not the key that encrypts the keystore.
     */
    private static final byte OFFLINE_PATTERN = 2;
    /**
     * Expands the master key with HKDF using the single marker byte as context, so each marker
     * yields a separate subkey from one password.
     */
    private byte[] deriveSubKey(byte[] masterKey, byte marker) {
        return HkdfKeyDerivation.deriveKey(masterKey, new byte[]{marker});
    }

    /**
     * Recomputes the verifier from the password and the stored salt and compares it with
     * offlineKey; with no stored verifier Arrays.equals sees null against the derived array and
     * returns false. Nothing is written here.
     */
    public boolean isPasswordValid(String username, char[] password){
        writeLock.lock();
        try {
            Map<String, Map<String, Object>> configMap = loadStore();
            final Map<String, Object> userMap = getOrCreateUser(username, configMap);
            final byte[] masterKey = deriveMasterKey(password, userMap);
            final byte[] offlineKey = deriveSubKey(masterKey, OFFLINE_PATTERN);
            final byte[] storedOfflineKey = (byte[]) userMap.get("offlineKey");
            return Arrays.equals(storedOfflineKey, offlineKey);
        } finally {
            writeLock.unlock();
        }
    }

    public void removeOfflineAuthenticationHash(String username) throws IOException {
        writeLock.lock();
        try {
            Map<String, Map<String, Object>> configMap = loadStore();
            Map<String, Object> userMap = getOrCreateUser(username, configMap);
            userMap.remove("offlineKey");
            saveUser(configMap, username);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Decrypts the stored SessionContext with the key and IV held in the already decrypted
     * keystore; a missing key means offline components were never stored. Bytes that fail to
     * deserialize are reported as wrong credentials.
     */
    private SessionContext loadSessionContext(String username, char[] password, Map<String, Object> authMap, Map<String, Map<String, Object>> configMap) throws AuthenticationException, AccessDeniedException {
        readLock.lock();
        try {
            byte[] sessionContextKey = (byte[]) authMap.get("sessionContextKey");
            if (sessionContextKey == null) {
                throw new AccessDeniedException("keystore not saved", null);
            }
            Map<String, Object> userMap = getOrCreateUser(username, configMap);
            byte[] encryptedContext = (byte[]) userMap.get("SessionContext");
            return (SessionContext) SerializationUtils.deserialize(AesCrypto.decrypt(encryptedContext,
                    sessionContextKey,
                    (byte[]) authMap.get("sessionContextIV")));
        } catch (SerializationException e) {
            throw new AuthenticationException("wrong credentials");
        } catch (InvalidKeyException e) {
            throw new AuthenticationException("wrong credentials");
        } catch (InvalidAlgorithmParameterException e) {
            throw new AuthenticationException("wrong credentials");
        } finally { readLock.unlock(); }
    }

    /**
     * The ciphertext comes from a freshly loaded store, not from a caller's map, so it reflects
     * the last write; the plaintext is the byte array that storeStorageKey serialized.
     */
    private byte[] loadStorageKey(String username, char[] password, Map<String, Object> authMap) throws AccessDeniedException, AuthenticationException {
        readLock.lock();
        try {
            Map<String, Map<String, Object>> configMap = loadStore();
            final Map<String, Object> userMap = getOrCreateUser(username, configMap);
            byte[] storageEncryptionKey = (byte[]) authMap.get("storageEncryptionKey");
            if (storageEncryptionKey == null) {
                throw new AccessDeniedException("storage key not saved", null);
            }
            return (byte[]) SerializationUtils.deserialize(AesCrypto.decrypt(
                    (byte[]) userMap.get("storageKey"),
                    storageEncryptionKey,
                    (byte[]) authMap.get("storageKeyIV")
                    ));
        } catch (InvalidKeyException e) {
            throw new AuthenticationException("wrong credentials");
        } catch (InvalidAlgorithmParameterException e) {
            throw new AuthenticationException("wrong credentials");
        } finally { readLock.unlock(); }
    }

    /**
     * Counts this attempt before checking: the stored counter plus one is compared with the stored
     * maximum, and only an allowed attempt is saved. E.g. maximum 3 with 2 stored tries gives
     * currentTry 3, not above 3, so 3 is saved and false returned; the next call gives 4 and
     * returns true without saving. With no maximum stored the limit is 0, so the first call
     * already returns true.
     */
    public boolean isMaxNumberOfAuthenticationTriesReached(String username) throws IOException {
        writeLock.lock();
        try {
            Map<String, Map<String, Object>> configMap = loadStore();
            Map<String, Object> userMap = getOrCreateUser(username, configMap);
            Integer tries = (Integer)userMap.get("currentAuthenticationTries");
            int currentTry = tries == null ? 1 : tries + 1;
            Integer maxTries = (Integer) userMap.get("maxAuthenticationTries");
            int maximumAuthenticationTries = (maxTries == null) ? 0 : maxTries;
            if (currentTry > maximumAuthenticationTries) {
                return true;
            } else {
                userMap.put("currentAuthenticationTries", currentTry);
                saveUser(configMap, username);
                return false;
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Sets up offline login: stores the verifier, resets the try counter, saves the maximum from
     * the session context, then rebuilds the keystore. Each helper locks and saves on its own, and
     * removeKeystore writes from its own loaded copy, hence the reload after it.
     */
    public void updateOfflineParameters(String username, char[] password, SessionContext sessionContext, byte[] newStorageKey) throws IOException, AccessDeniedException, AuthenticationException {
        Map<String, Map<String, Object>> configMap = loadStore();
        Map<String, Object> userMap = getOrCreateUser(username, configMap);
        // May add a new salt to userMap; the save inside storeOfflineKey persists it, so later
        // derivations from the same password match.
        final byte[] masterKey = deriveMasterKey(password, userMap);
        storeOfflineKey(username, masterKey, userMap, configMap);
        resetAuthenticationTries(username, configMap);
        storeMaxAuthenticationTries(username, sessionContext.getMaximumAuthenticationAttempts(), userMap, configMap);
        // Removes keystore and keystoreIV on disk only; the local configMap still holds them,
        // which is why the store is loaded again below.
        removeKeystore(username);

        //add offline components with a new master key
        configMap = loadStore();
        userMap = getOrCreateUser(username, configMap);
        final byte[] offlineSessionKey = deriveOfflineSessionKey(username, masterKey);
        Map<String, Object> authMap;
        try {
            // With keystoreIV just removed, loadKeystore throws AccessDeniedException, so the
            // empty map is used and the ensure helpers below fill it with fresh random keys and
            // IVs.
            authMap = loadKeystore(username, offlineSessionKey, userMap);
        } catch (AccessDeniedException e) {
            authMap = new HashMap<>();
        }
        storeSessionContext(username, sessionContext, authMap, configMap);
        storeStorageKey(username, newStorageKey, authMap, configMap);
        // Encrypts the keystore under the offline session key and then zeroes that array, so
        // offlineSessionKey must not be used after this call.
        storeKeystore(username, authMap, offlineSessionKey, configMap);
        updateOfflineSessionTimestamp(username, sessionContext, configMap);
    }

    /**
     * Decrypts the existing keystore with the password and re-encrypts only the storage key under
     * the storageEncryptionKey it already holds; the keystore itself is not rewritten. Any
     * failure, including a wrong password, is rethrown as a RuntimeException carrying only the
     * message.
     */
    public void updateStorageKey(String username, char[] password, byte[] newStorageKey) {
        try {
            Map<String, Map<String, Object>> configMap = loadStore();
            Map<String, Object> userMap = getOrCreateUser(username, configMap);
            final byte[] masterKey = deriveMasterKey(password, userMap);
            final byte[] offlineSessionKey = deriveOfflineSessionKey(username, masterKey);
            Map<String, Object> keyStore = loadKeystore(username, offlineSessionKey, userMap);
            storeStorageKey(username, newStorageKey, keyStore, configMap);
        } catch (Exception e) {
            throw new RuntimeException("error while updated new storage key: " + e.getMessage());
        }
    }

    /**
     * Stores only the HKDF verifier, never the master key, so isPasswordValid can check a password
     * offline; this save also persists any salt deriveMasterKey just added.
     */
    private void storeOfflineKey(String username, byte[] rawMasterKey, Map<String, Object> userMap, Map<String, Map<String, Object>> configMap) throws IOException {
        writeLock.lock();
        try {
        	byte[] offlineKey = deriveSubKey(rawMasterKey, OFFLINE_PATTERN);
			userMap.put("offlineKey", offlineKey);
        	saveUser(configMap, username);
        } finally { writeLock.unlock(); }
    }

    /**
     * Sets the counter to 0 so the next isMaxNumberOfAuthenticationTriesReached call counts as try
     * 1.
     */
    private void resetAuthenticationTries(String username, Map<String, Map<String, Object>> configMap) throws IOException {
        writeLock.lock();
        try {
            Map<String, Object> userMap = getOrCreateUser(username, configMap);
            userMap.put("currentAuthenticationTries", 0);
            saveUser(configMap, username);
        } finally { writeLock.unlock(); }
    }

    private void storeMaxAuthenticationTries(String username, int maxTries, Map<String, Object> userMap, Map<String, Map<String, Object>> configMap) throws IOException {
        writeLock.lock();
        try {
            userMap.put("maxAuthenticationTries", maxTries);
            saveUser(configMap, username);
        } finally { writeLock.unlock(); }
    }

    /**
     * Works on its own loaded copy of the store, so an in-memory map a caller loaded earlier still
     * holds the removed entries.
     */
    public void removeKeystore(String username) throws IOException {
        writeLock.lock();
        try {
            Map<String, Map<String, Object>> configMap = loadStore();
            Map<String, Object> userMap = getOrCreateUser(username, configMap);
            userMap.remove("keystore");
            userMap.remove("keystoreIV");
            saveUser(configMap, username);
        } finally { writeLock.unlock(); }
    }

    private static final byte SESSION_PATTERN = 3;
    private byte[] deriveOfflineSessionKey(String username, byte[] masterKey) {
        // Marker 3 differs from OFFLINE_PATTERN's 2, so this is a different subkey from the
        // verifier stored as offlineKey.
        final byte[] offlineSessionKey = deriveSubKey(masterKey, SESSION_PATTERN);
        // return copy of key
        return offlineSessionKey.clone();
    }

    /**
     * masterKey here is the offline session key. A missing keystoreIV means no keystore was stored
     * and raises AccessDeniedException; a wrong key gives bytes that fail deserialization,
     * reported as AuthenticationException.
     */
    private Map<String, Object> loadKeystore(String username, byte[] masterKey, Map<String, Object> userMap) throws AccessDeniedException, AuthenticationException {
        readLock.lock();
        try {
            byte[] iv = (byte[]) userMap.get("keystoreIV");
            if (iv == null) {
                throw new AccessDeniedException("keystore not saved", null);
            }
            // The cipher is used only to hand its IV to AesCrypto.decrypt, which does the
            // decryption.
            Cipher cipher = AesCrypto.cfb.createDecryptor(masterKey, iv);
            return (Map<String, Object>) SerializationUtils.deserialize(AesCrypto.decrypt(
                    (byte[]) userMap.get("keystore"),
                    masterKey,
                    cipher.getIV()));
        } catch (SerializationException e) {
            throw new AuthenticationException("wrong credentials");
        } catch (InvalidKeyException e) {
            throw new AuthenticationException("wrong credentials");
        } catch (InvalidAlgorithmParameterException e) {
            throw new AuthenticationException("wrong credentials");
        } finally { readLock.unlock(); }
    }

    /**
     * Reuses the session context key in authMap or creates one, then stores the ciphertext in the
     * user map; authMap changes only in memory and reaches disk when storeKeystore encrypts it.
     */
    private void storeSessionContext(String username, SessionContext sessionContext, Map<String, Object> authMap, Map<String, Map<String, Object>> configMap) throws IOException, AccessDeniedException, AuthenticationException {
        ensureSessionContextKey(authMap);
        byte[] key = (byte[]) authMap.get("sessionContextKey");
        byte[] sessionContextIV = (byte[]) authMap.get("sessionContextIV");
        try {
            Map<String, Object> userMap = getOrCreateUser(username, configMap);
            userMap.put("SessionContext", AesCrypto.encrypt(
                    SerializationUtils.serialize(sessionContext), key, sessionContextIV));
        } catch (InvalidAlgorithmParameterException e) {
            throw new AuthenticationException("wrong credentials");
        } catch (InvalidKeyException e) {
            throw new AuthenticationException("wrong credentials");
        }
        saveUser(configMap, username);
    }
    /**
     * Creates a 32-byte (256/8) random key and takes its IV from a cipher set up with a random IV;
     * an existing key and IV are kept, so later stores of the session context reuse both.
     */
    private void ensureSessionContextKey(Map<String, Object> authMap) throws IOException, AccessDeniedException, AuthenticationException {
        writeLock.lock();
        try {
            byte[] key = (byte[]) authMap.get("sessionContextKey");
            byte[] iv = (byte[]) authMap.get("sessionContextIV");
            if (key == null) {
                key = new byte[256 / 8];
                new SecureRandom().nextBytes(key);
                Cipher cipher = AesCrypto.cfb.createEncryptorWithRandomIv(key);
                iv = cipher.getIV();
                authMap.put("sessionContextKey", key);
                authMap.put("sessionContextIV", iv);
            }
        } catch (InvalidKeyException e) {
            throw new AuthenticationException("wrong credentials");
        } catch (InvalidAlgorithmParameterException e) {
            throw new AuthenticationException("wrong credentials");
        } finally { writeLock.unlock(); }
    }

    /**
     * Serializes the raw storage key before encrypting, which loadStorageKey reverses with
     * deserialize.
     */
    private void storeStorageKey(String username, byte[] newStorageKey, Map<String, Object> authMap, Map<String, Map<String, Object>> configMap) throws IOException, AccessDeniedException, AuthenticationException {
        ensureStorageKey(authMap);
        byte[] key = (byte[]) authMap.get("storageEncryptionKey");
        byte[] storageKeyIV = (byte[]) authMap.get("storageKeyIV");
        try {
            Map<String, Object> userMap = getOrCreateUser(username, configMap);
            userMap.put("storageKey", AesCrypto.encrypt(SerializationUtils.serialize(newStorageKey), key, storageKeyIV));
        } catch (InvalidKeyException e) {
            throw new AuthenticationException("wrong credentials");
        } catch (InvalidAlgorithmParameterException e) {
            throw new AuthenticationException("wrong credentials");
        }
        saveUser(configMap, username);
    }
    /**
     * Same scheme as ensureSessionContextKey but with separate entries, so the storage key and the
     * session context are encrypted under different random keys.
     */
    private void ensureStorageKey(Map<String, Object> authMap) throws AccessDeniedException, AuthenticationException {
        writeLock.lock();
        try {
            byte[] key = (byte[]) authMap.get("storageEncryptionKey");
            byte[] iv = (byte[]) authMap.get("storageKeyIV");
            if (key == null) {
                key = new byte[256 / 8];
                new SecureRandom().nextBytes(key);
                Cipher cipher = AesCrypto.cfb.createEncryptorWithRandomIv(key);
                iv = cipher.getIV();
                authMap.put("storageEncryptionKey", key);
                authMap.put("storageKeyIV", iv);
            }
        } catch (InvalidKeyException e) {
            throw new AuthenticationException("wrong credentials");
        } catch (InvalidAlgorithmParameterException e) {
            throw new AuthenticationException("wrong credentials");
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Each call picks a fresh random IV and saves it beside the ciphertext, since loadKeystore
     * needs it to decrypt.
     */
    private void storeKeystore(String username, Map<String, Object> keystore, byte[] masterKey, Map<String, Map<String, Object>> configMap) throws IOException, AuthenticationException {
        writeLock.lock();
        try {
            Cipher cipher = AesCrypto.cfb.createEncryptorWithRandomIv(masterKey);
            Map<String, Object> userMap = getOrCreateUser(username, configMap);
            userMap.put("keystoreIV", cipher.getIV());
            userMap.put("keystore", AesCrypto.encrypt(SerializationUtils.serialize((Serializable)keystore),
                    masterKey,
                    cipher.getIV()));
            // Zeroes the caller's key array after use; any later read of it sees only zeros.
            Arrays.fill(masterKey, (byte) 0);
            saveUser(configMap, username);
        } catch (InvalidKeyException e) {
            throw new AuthenticationException("wrong credentials");
        } catch (InvalidAlgorithmParameterException e) {
            throw new AuthenticationException("wrong credentials");
        } finally { writeLock.unlock(); }
    }

    private void updateOfflineSessionTimestamp(String username, SessionContext sessionContext, Map<String, Map<String, Object>> configMap) throws AuthenticationException, AccessDeniedException, IOException {
        writeLock.lock();
        try {
            Map<String, Object> userMap = getOrCreateUser(username, configMap);
            // Validity is in seconds and is scaled to milliseconds; e.g. a validity of 3600 stores
            // now plus 3,600,000.
            long validityTimestamp = System.currentTimeMillis()
                    + sessionContext.getOfflineAccessValidity() * 1000L;
            userMap.put("offlineSessionValidityTimestamp", validityTimestamp);
            saveUser(configMap, username);
        } finally { writeLock.unlock(); }
    }

    /**
     * Opens an offline session: a wrong password fails in loadKeystore before the try counter is
     * reset, so only a successful decrypt clears it. The session then receives the stored context,
     * the storage key and the seconds left in the offline window.
     */
    public void configureOfflineSession(String username, char[] password, ActiveSession activeSession) throws IOException, AccessDeniedException, AuthenticationException {
        Map<String, Map<String, Object>> configMap = loadStore();
        Map<String, Object> userMap = getOrCreateUser(username, configMap);
        final byte[] masterKey = deriveMasterKey(password, userMap);
        final byte[] sessionKey = deriveOfflineSessionKey(username, masterKey);
        Map<String, Object> authMap = loadKeystore(username, sessionKey, userMap);
        resetAuthenticationTries(username, configMap);
        activeSession.applySessionContext(loadSessionContext(username, password, authMap, configMap));
        activeSession.setStorageKey(loadStorageKey(username, password, authMap));
        activeSession.updateOfflineActivityTimer(getOfflineRemainingSeconds(username, configMap));
    }

    /**
     * Needs the timestamp written by updateOfflineParameters. TimeUnit truncates, so 3,599,999 ms
     * left gives 3599 seconds; exactly zero left is still allowed and returns 0.
     */
    private long getOfflineRemainingSeconds(String username, Map<String, Map<String, Object>> configMap) throws AccessDeniedException {
        readLock.lock();
        try {
            Map<String, Object> userMap = getOrCreateUser(username, configMap);
            long remainingMilliseconds =
                    (Long) userMap.get("offlineSessionValidityTimestamp")
                            - System.currentTimeMillis();
            if (remainingMilliseconds < 0) {
                throw new AccessDeniedException("Offline mode disabled", null);
            }
            return TimeUnit.SECONDS.convert(remainingMilliseconds, TimeUnit.MILLISECONDS);
        } finally { readLock.unlock(); }
    }

    /**
     * Re-keys everything tied to the password. The keystore must be decrypted with the old
     * password before the salt is dropped, because removing masterKeySalt makes the next
     * deriveMasterKey generate a new salt.
     */
    public void updateMasterKeyAndSharedKey(String username, char[] oldPassword, char[] newPassword, byte[] sharedKey)
    		throws IOException, AccessDeniedException, AuthenticationException {

		writeLock.lock();
    	try {
			Map<String, Map<String, Object>> configMap = loadStore();
			Map<String, Object> userMap = getOrCreateUser(username, configMap);
			Map<String, Object> keyStore = null;

			if (isOfflineEnabled(username)) {
				byte[] masterKey = deriveMasterKey(oldPassword, userMap);
				byte[] offlineSessionKey = deriveOfflineSessionKey(username, masterKey);
				keyStore = loadKeystore(username, offlineSessionKey, userMap);

			}

			// Forces a fresh random salt, so from here the master key depends on the new password
			// and the new salt.
			userMap.remove("masterKeySalt");

			// Puts the new salt into userMap; the master key derived below reuses it, so the
			// shared key and the verifier come from the same key.
			storeEncryptedSharedKey(username, newPassword, sharedKey, configMap);

			// isOfflineEnabled reads the persisted store, which nothing has written since the
			// first check, so both checks agree.
			if (isOfflineEnabled(username)) {
				byte[] masterKey = deriveMasterKey(newPassword, userMap);
				byte[] offlineSessionKey = deriveOfflineSessionKey(username, masterKey);
				// This save is the first write of the new salt, the encrypted shared key and the
				// new verifier.
				storeOfflineKey(username, masterKey, userMap, configMap);

				Map<String, Object> newKeystore = new HashMap<>();
				// The argument is evaluated first, so the old SessionContext ciphertext is
				// decrypted with the old keystore before storeSessionContext replaces it under a
				// new key from the empty map.
				storeSessionContext(username, loadSessionContext(username, oldPassword, keyStore, configMap), newKeystore, configMap);
				// loadStorageKey reads the store from disk, where storageKey is still the old
				// ciphertext, because only storeStorageKey, called after it, overwrites it.
				storeStorageKey(username, loadStorageKey(username, oldPassword, keyStore), newKeystore, configMap);
				storeKeystore(username, newKeystore, offlineSessionKey, configMap);
			}
			// This final write covers the path with offline mode disabled, where nothing has been
			// saved yet.
			saveUser(configMap, username);
		} finally {
    		writeLock.unlock();
		}
	}
    /**
     * Neither locks nor saves: callers hold the write lock and must persist configMap afterwards.
     * The shared key is encrypted directly under the master key with a fresh random IV, and a
     * GeneralSecurityException becomes IllegalStateException.
     */
    private void storeEncryptedSharedKey(String username, char[] password, byte[] sharedKey, Map<String, Map<String, Object>> configMap) {
    	Map<String, Object> userMap = getOrCreateUser(username, configMap);
    	userMap.put("sharedKeyEncrypted", true);
    	byte[] masterKey = this.deriveMasterKey(password, userMap);
    	try {
    		Cipher cipher = AesCrypto.cfb.createEncryptorWithRandomIv(masterKey);
    		userMap.put("sharedKeyInitVector", cipher.getIV());
    		userMap.put("sharedKey", cipher.doFinal(sharedKey));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

    /**
     * PBKDF2 with a per-user 32-byte salt and 20000 iterations. A new salt goes only into userMap
     * and lasts only if the caller writes the store afterwards; a different salt gives a different
     * key for the same password.
     */
    private byte[] deriveMasterKey(char[] password, Map<String, Object> userMap) {
        // generate salt if not exists
        if (! userMap.containsKey("masterKeySalt")) {
            final byte[] salt = new byte[256/8];
            new SecureRandom().nextBytes(salt);
            userMap.put("masterKeySalt", salt);
        }
        return Pbkdf2KeyDerivation.deriveKey(
                password,
                (byte[]) userMap.get("masterKeySalt") ,
                20000
        );
    }

    /**
     * Drops the whole username.<name> entry and writes directly, without the lastLogin stamp that
     * saveUser would add back.
     */
    public void removeUser(String username) throws IOException {
        writeLock.lock();
        try {
            final Map<String, Map<String, Object>> configMap = loadStore();
            configMap.remove("username." + username);
            writeStore(configMap);
        } finally{ writeLock.unlock(); }
    }

    /**
     * Lists users newest first by lastLogin; user entries are found by the username. key prefix,
     * which skips the config entry.
     */
    public List<String> getAllUsers() throws IOException {
        readLock.lock();
        try {
            final Map<String, Map<String, Object>> configMap = loadStore();
            List<UserSummary> userSummaries = new ArrayList<UserSummary>();
            for (String key : configMap.keySet()) {
                if (key.startsWith("username.")) {
                    String username = StringUtils.removePrefix(key, "username.");
                    Map<String, Object> user = configMap.get(key);
                    Long lastLogin = (Long) user.get("lastLogin");
                    userSummaries.add(new UserSummary(username, lastLogin));
                }
            }
            if (userSummaries.size() > 0) {
                Collections.sort(userSummaries, lastLoginComparator);
            }
            List<String> sortedUsernames = new ArrayList<String>();
            for (int i = 0; i < userSummaries.size(); i++) {
                sortedUsernames.add(userSummaries.get(i).getUsername());
            }
            return sortedUsernames;
        } finally { readLock.unlock(); }
    }

    /**
     * Orders descending: for lastLogin 200 and 100, compare returns Long 100 compareTo 200, which
     * is -1, so the user at 200 comes first.
     */
    static class LastLoginComparator implements Comparator {
        private LastLoginComparator() {
            // hide default constructor
        }

        public int compareLastLogins(UserSummary u1, UserSummary u2) {
            Long l1 = u1.getLastLogin();
            Long l2 = u2.getLastLogin();
            return l2.compareTo(l1);
        }
        @Override
        public int compare(Object o1, Object o2) {
            UserSummary u1 = (UserSummary) o1;
            UserSummary u2 = (UserSummary) o2;
            return compareLastLogins(u1,u2);
        }
    }
    /**
     * Pairs a username with its lastLogin for sorting; the stored Long is unboxed when the summary
     * is built.
     */
    class UserSummary {
        private String username;
        private long lastLogin;
        public String getUsername() {
            return username;
        }
        public long getLastLogin() {
            return lastLogin;
        }
        public UserSummary(String username, long lastLogin) {
            this.username = username;
            this.lastLogin = lastLogin;
        }
    }

	/**
	 * Returns the stored bytes as they are, which are ciphertext when sharedKeyEncrypted is true.
	 */
	public byte[] getSharedKey(String username) {
		readLock.lock();
		try {
			final Map<String, Map<String, Object>> configMap = loadStore();
			return (byte[]) getOrCreateUser(username, configMap).get("sharedKey");
		} finally { readLock.unlock();}
	}

    /**
     * A missing flag counts as not encrypted.
     */
    public boolean hasEncryptedSharedKey(String username) {
    	readLock.lock();
    	try {
    		Map<String, Object> userMap = getOrCreateUser(username, loadStore());
    		Object value = userMap.get("sharedKeyEncrypted");
    		return value == null ? false : (boolean) value;
		} finally { readLock.unlock(); }
	}

	/**
	 * Uses the flag to choose between the stored bytes and their decryption under the
	 * password-derived master key and stored IV; the nested calls reload the store and take the
	 * read lock again, which the reentrant lock allows.
	 */
	public byte[] getSharedKey(String username, char[] password) {
		readLock.lock();
		try {
			final Map<String, Map<String, Object>> configMap = loadStore();
			Map<String, Object> userMap = getOrCreateUser(username, configMap);
			byte[] storedSharedKey = this.getSharedKey(username);

			if (hasEncryptedSharedKey(username) == false) {
				return storedSharedKey;
			}

			byte[] initVector = (byte[]) userMap.get("sharedKeyInitVector");
			byte[] masterKey = this.deriveMasterKey(password, userMap);

			try {
				Cipher cipher = AesCrypto.cfb.createDecryptor(masterKey, initVector);
				return cipher.doFinal(storedSharedKey);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}

		} finally {
			readLock.unlock();
		}
	}

    /**
     * saveUser stamps lastLogin, which getAllUsers sorts by; it also persists an entry for a
     * username not yet present.
     */
    public void updateLastLoginTimestamp(String username) throws IOException {
        writeLock.lock();
        try {
            Map<String, Map<String, Object>> configMap = loadStore();
            saveUser(configMap, username);
        } finally { writeLock.unlock(); }
    }

    /**
     * One shared, stateless instance used by getAllUsers.
     */
    private static LastLoginComparator lastLoginComparator = new LastLoginComparator();
    public UUID getUuid() {
        return (UUID) getConfigValue("UUID");
    }
    public String getCurrentApplicationId() {
        return (String) getConfigValue("solutionId");
    }
    public void updateCurrentApplicationId(String applicationId) throws IOException {
        setConfigValue("solutionId", applicationId);
    }
    public String getNewApplicationId() {
        return (String) getConfigValue("newApplicationId");
    }
    public void updateNewApplicationId(String applicationId) throws IOException {
        setConfigValue("newApplicationId", applicationId);
    }
    /**
     * The config entry is present because createStore always adds it when a store is first made.
     */
    protected void setConfigValue(String key, Object value) throws IOException {
        writeLock.lock();
        try {
            Map<String, Map<String, Object>> configMap = loadStore();
            configMap.get("config").put(key, value);
            writeStore(configMap);
        } finally { writeLock.unlock(); }
    }
    protected Object getConfigValue(String key) {
        readLock.lock();
        try {
            Map<String, Object> config = getConfigMap();
            return config.get(key);
        } finally { readLock.unlock(); }
    }
    private Map<String, Object> getConfigMap()  {
        return loadStore().get("config");
    }
    /**
     * Adds a missing user entry to the given map only; it reaches disk when that map is written.
     */
    private Map<String, Object> getOrCreateUser(String username, Map<String, Map<String, Object>> configMap) {
        if (! configMap.containsKey("username." + username)) {
            configMap.put("username." + username, new HashMap<String, Object>());
        }
        return configMap.get("username." + username);
    }
    /**
     * First use creates and at once writes a store with a fresh UUID and device hash, so later
     * loads see the same UUID; an IOException is rethrown unchecked.
     */
    private Map<String, Map<String, Object>> loadStore() {
        Map<String, Map<String, Object>> configMap;
        try {
            if (! exists()) {
                configMap = createStore();
                writeStore(configMap);
            } else {
                configMap = readStore();
            }
            return configMap;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * deviceId is the SHA-256 hex of getDeviceId() followed by the UUID, tying the store to the
     * device id seen at creation.
     */
    private Map<String, Map<String,Object>> createStore() throws IOException {
        Map<String, Map<String, Object>> configMap = new HashMap<>();
        Map<String, Object> configSubMap = new HashMap<>();
        configSubMap.put("UUID", UUID.randomUUID());
        configSubMap.put("deviceId", computeDeviceHash((UUID) configSubMap.get("UUID")));
        configMap.put("config", configSubMap);
        return configMap;
    }

    /**
     * Deserializes the whole map that writeStore serialized.
     */
    private Map<String, Map<String,Object>> readStore() throws IOException {
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(load());
        final ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
        Map<String, Map<String, Object>> configMap;
        try {
            configMap = (Map<String, Map<String, Object>>) objectInputStream.readObject();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        objectInputStream.close();
        return configMap;
    }
    /**
     * Every persisted user change also refreshes that user's lastLogin.
     */
    private void saveUser(Map<String, Map<String, Object>> configMap, String username) throws IOException {
        updateLastLogin(configMap, username);
        writeStore(configMap);
    }
    private void updateLastLogin(Map<String, Map<String,Object>> configMap, String username) {
        Map<String, Object> userMap = getOrCreateUser(username, configMap);
        if (userMap == null) {
            userMap = new HashMap<>();
        }
        userMap.put("lastLogin", System.currentTimeMillis());
    }
    /**
     * Closing the ObjectOutputStream flushes its buffered bytes into byteStream before toByteArray
     * reads them.
     */
    private void writeStore(Map<String, Map<String,Object>> configMap) throws IOException {
        ByteCaptureStream byteStream = new ByteCaptureStream();
        final ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteStream);
        objectOutputStream.writeObject(configMap);
        objectOutputStream.close();
        byteStream.close();
        store(byteStream.toByteArray());
    }

    /**
     * Recomputes the hash from the current getDeviceId() and the stored UUID; if getDeviceId() now
     * returns something other than at creation, the hashes differ and access is denied with
     * UNTRUSTED_DEVICE.
     */
    public void checkDeviceId() throws AccessDeniedException {
        final Map<String, Map<String, Object>> configMap = loadStore();
        final String storedDeviceHash = (String) configMap.get("config").get("deviceId");
        if (! storedDeviceHash.equals(computeDeviceHash(getUuid()))) {
            throw new AccessDeniedException("invalid device ID", AccessDeniedReason.UNTRUSTED_DEVICE);
        }
    }
    private String computeDeviceHash(UUID uuid) {
        return Sha256Hash.sha256Hex(getDeviceId().concat(uuid.toString()));
    }

    /**
     * Its value is hashed into deviceId when the store is created and again each time
     * checkDeviceId runs.
     */
    protected abstract String getDeviceId();
}
