/*
 * Carries a session's id, session key, server URL, extra HTTP headers, username, storage keys, SSL
 * bypass flag and proxy settings across IPC as a Parcel. writeToParcel and the CREATOR's
 * readFromParcel must write and read the fields in exactly the same order. Only the data getters
 * and isOffline work; the lifecycle and timer methods throw UnsupportedOperationException.
 */
package ch.soltelin.sense.android.core.service.remote;

import android.os.Parcel;
import android.os.Parcelable;

import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a {@link SenseSession} suitable for transfer through IPC using AIDL.
 */
public class AndroidParcelableSession implements Parcelable, SenseSession {

    private byte[] sessionKey = null;

    private String sessionId = null;

    private String serverUrl = null;

    private Map<String,String> additionalHttpHeaders = null;

    private String username = null;

    private byte[] storageKey = null;

    private byte[] tempStorageKey = null;

    private boolean bypassSslVerification = false;

    /**
     * proxy configuration which can be transfered using a parcelable
     */
    private ParcelableProxyConfig proxyConfig = null;

    /**
     * Session and storage keys are cloned. The temp storage key and the headers map are kept as
     * given. A non-null proxy is wrapped in ParcelableProxyConfig so it can be written to a
     * Parcel.
     */
    public AndroidParcelableSession(
        String sessionId,
        byte[] sessionKey,
        String serverUrl,
        Map<String, String> additionalHttpHeaders,
        String username,
        byte[] storageKey,
        boolean bypassSslVerification,
        ProxyConfig proxyConfig,
        byte[] tempStorageKey) {
        super();

        if (sessionKey != null) {
            this.sessionKey = sessionKey.clone();
        }
        this.sessionId = sessionId;
        this.serverUrl = serverUrl;
        this.additionalHttpHeaders = additionalHttpHeaders;
        this.username = username;
        if (storageKey != null) {
            this.storageKey = storageKey.clone();
        }
        if (tempStorageKey != null) {
            this.tempStorageKey = tempStorageKey;
        }
        this.bypassSslVerification = bypassSslVerification;
        if (proxyConfig != null) {
            this.proxyConfig = new ParcelableProxyConfig(proxyConfig);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        // A null key is written as length 0, and the reader turns length 0 back into null, so an
        // empty array also comes back as null.
        if (sessionKey == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(sessionKey.length);
            dest.writeByteArray(sessionKey);
        }
        dest.writeString(serverUrl);
        // The reader fills a fresh HashMap, so a received session always has a map object.
        dest.writeMap(additionalHttpHeaders);
        dest.writeString(username);
        if (storageKey == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(storageKey.length);
            dest.writeByteArray(storageKey);
        }
        // The boolean travels as one byte, 1 or 0.
        dest.writeByte((byte) (bypassSslVerification ? 1 : 0));
        dest.writeParcelable(proxyConfig, 0);
        // writeByteArray records null as well, and createByteArray on the read side restores it,
        // so no separate length is needed here.
        dest.writeByteArray(tempStorageKey);
    }

    public static final Parcelable.Creator<AndroidParcelableSession>
        CREATOR = new Parcelable.Creator<AndroidParcelableSession>() {

        @Override
        public AndroidParcelableSession createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public AndroidParcelableSession[] newArray(int size) {
            return newArrayImpl(size);
        }

        // Reads follow the exact order of writeToParcel: id, session key, URL, headers, username,
        // storage key, flag, proxy, temp key.
        private AndroidParcelableSession readFromParcel(Parcel source) {
            String sessionId = source.readString();
            byte[] sessionKey = null;
            int length = source.readInt();
            if (length > 0) {
                sessionKey = new byte[length];
                source.readByteArray(sessionKey);
            }
            String serverUrl = source.readString();
            Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
            source.readMap(additionalHttpHeaders, String.class.getClassLoader());
            String username = source.readString();
            byte[] storageKey = null;
            length = source.readInt();
            if (length > 0) {
                storageKey = new byte[length];
                source.readByteArray(storageKey);
            }
            boolean bypassSslVerification = source.readByte() != 0;
            // The proxy is loaded with ParcelableProxyConfig's class loader, then used as a plain
            // ProxyConfig.
            ProxyConfig proxyConfig = (ProxyConfig) source.readParcelable(
                ParcelableProxyConfig.class.getClassLoader());
            byte[] tempStorageKey = source.createByteArray();

            // The constructor clones the keys again and wraps the received proxy in one more
            // ParcelableProxyConfig.
            return new AndroidParcelableSession(
                sessionId,
                sessionKey,
                serverUrl,
                additionalHttpHeaders,
                username,
                storageKey,
                bypassSslVerification,
                proxyConfig,
                tempStorageKey);
        }

        private AndroidParcelableSession[] newArrayImpl(int size) {
            return new AndroidParcelableSession[size];
        }
    };

    public String getSessionId() {
        return sessionId;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getUsername() {
        return username;
    }

    public byte[] getStorageKey() {
        return storageKey;
    }

    public byte[] getTempStorageKey() {
        return tempStorageKey;
    }

    public boolean isBypassSslVerification() {
        return bypassSslVerification;
    }

    public Map<String, String> getAdditionalHttpHeaders() {
        return additionalHttpHeaders;
    }

    @Override
    public void close() {
        // This and the other session lifecycle and timer methods all throw on call.
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public boolean isValid() {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public boolean isLocked() {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    @Deprecated
    public SessionContext getContext() {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void updateSessionInactivityTimer() throws SessionException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void updateUserInactivityTimer() throws SessionException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public void updateOfflineActivityTimer(long offlineTimeout) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    @Override
    public ProxyConfig getProxyConfig() {
       return this.proxyConfig;
    }

    @Override
    public boolean isOffline() {
        // As for the core services: a session without a local proxy is offline.
        return proxyConfig == null || proxyConfig.getProxy() == null;
	}

}
