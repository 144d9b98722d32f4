/*
 * Wraps a ProxyConfig so proxy settings can be written to a Parcel and rebuilt in another process,
 * and delegates both getters to the wrapped config. The proxy address is cast to
 * InetSocketAddress, and the wire order is host, port, username, password length, password chars.
 * The receiving side rebuilds the settings as a LocalProxyConfig.
 */
package ch.soltelin.sense.android.core.service.remote;

import android.os.Parcel;
import android.os.Parcelable;

import ch.soltelin.sense.client.proxy.ProxyConfig;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

import unnamed.LocalProxyConfig;

/**
 * A parcelable implementation of a {@link ProxyConfig}
 */
public class ParcelableProxyConfig implements Parcelable, ProxyConfig {

    private ProxyConfig config;

    public ParcelableProxyConfig(ProxyConfig config) {
        super();
        this.config = config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Host name and port come from the proxy's socket address; the cast fails for any other
        // address type.
        dest.writeString(((InetSocketAddress) config.getProxy().address()).getHostName());
        dest.writeInt(((InetSocketAddress) config.getProxy().address()).getPort());
        dest.writeString(config.getPasswordAuthentication().getUserName());
        // The password length is written first, so the reader can size its char array before
        // readCharArray, which needs a matching length.
        dest.writeInt(config.getPasswordAuthentication().getPassword().length);
        dest.writeCharArray(config.getPasswordAuthentication().getPassword());
    }

    public static final Parcelable.Creator<ParcelableProxyConfig>
        CREATOR = new Parcelable.Creator<ParcelableProxyConfig>() {

        @Override
        public ParcelableProxyConfig createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public ParcelableProxyConfig[] newArray(int size) {
            return newArrayImpl(size);
        }

        // Fields are read in the same order they were written.
        private ParcelableProxyConfig readFromParcel(Parcel source) {
            String host = source.readString();
            int port = source.readInt();
            String username = source.readString();
            char[] password = new char[source.readInt()];
            source.readCharArray(password);

            // The rebuilt settings are wrapped again, so a received config still writes itself to
            // a Parcel the same way.
            return new ParcelableProxyConfig(
                new LocalProxyConfig(host, port, username, password));
        }

        private ParcelableProxyConfig[] newArrayImpl(int size) {
            return new ParcelableProxyConfig[size];
        }
    };

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        // Both getters only delegate to the wrapped config.
        return config.getPasswordAuthentication();
    }

    @Override
    public Proxy getProxy() {
        return config.getProxy();
    }

}
