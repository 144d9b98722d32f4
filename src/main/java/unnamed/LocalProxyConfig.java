package unnamed;

import ch.soltelin.sense.client.proxy.ProxyConfig;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

/**
 * Proxy parameters of the local proxy: its address and the user name and password needed to access it.
 */
public final class LocalProxyConfig implements ProxyConfig {
    private Proxy proxy;
	private PasswordAuthentication passwordAuthentication;
	
	public LocalProxyConfig(String host, int port, String user, char[] password) {
		this.proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
		this.passwordAuthentication = new PasswordAuthentication(user, password);
	}
	
	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		return passwordAuthentication;
	}

	@Override
	public Proxy getProxy() {
		return proxy;
	}

}
