package ch.soltelin.sense.client.proxy;

import java.net.PasswordAuthentication;
import java.net.Proxy;

/**
 * The local proxy of a session and the credentials it accepts.
 */
public interface ProxyConfig {

	Proxy getProxy();

	PasswordAuthentication getPasswordAuthentication();
}
