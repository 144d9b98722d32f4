package ch.soltelin.sense.common.transport.connection;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS without verification, for bypass-ssl-verification=true only: every certificate is trusted
 * and every host name accepted.
 */
public final class SslConnectionUtils {

	private SslConnectionUtils() {
	}

	/**
	 * A socket factory whose TLS context trusts every server certificate
	 */
	public static SSLSocketFactory createSSLSocketFactory() {
		TrustManager trustAll = new X509TrustManager() {

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
				// every certificate is trusted
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				// every certificate is trusted
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { trustAll }, new SecureRandom());
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Accepts every host name
	 */
	public static class DummyHostnameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}
}
