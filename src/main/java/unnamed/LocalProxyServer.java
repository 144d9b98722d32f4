package unnamed;

import ch.soltelin.sense.client.api.SenseSession;
import ch.soltelin.sense.sdk.SenseConnectionFactory;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;

import javax.net.ServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local proxy server on a random port that hands every accepted connection to a
 * {@link ProxyConnectionHandler} using the given connection factory.
 * <p>
 * The user name and password needed to access the proxy are generated at random
 * and made available via the {@link LocalProxyConfig}.
 */
public class LocalProxyServer implements Runnable {

    private SenseConnectionFactory connectionFactory;
	private Thread thread;
    private Logger logger = LoggerFactory.getLogger(LocalProxyServer.class);
    private boolean running = false;
    private ServerSocket serverSocket;
	private SecureRandom random = new SecureRandom();
    private LocalProxyConfig proxyConfig;
	private SenseSession session;

    public LocalProxyServer(SenseConnectionFactory connectionFactory, SenseSession session) {
        this.connectionFactory = connectionFactory;
		this.session = session;
    }

    public void start() {
        if (running) {
            stop();
        }
        // Bound and configured before start returns, so getProxyConfig and stop find them at once.
        serverSocket = bindRandomPort();
        logger.debug("ProxyService started for port: " + serverSocket.getLocalPort());
        proxyConfig = new LocalProxyConfig(
                "localhost",
                serverSocket.getLocalPort(),
                this.generateToken(),
                generateToken().toCharArray());
        thread = new Thread(this);
        thread.setDaemon(true);
        running = true;
        thread.start();
    }

    public void stop() {
        if (running) {
            running = false;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    logger.warn("Error closing the proxy server socket.");
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            while (running) {
            		Socket clientSocket = serverSocket.accept();
    				new Thread(new ProxyConnectionHandler(clientSocket, this.connectionFactory, proxyConfig, session)).start();
            }
        } catch (SocketException e) {
            logger.debug("Proxy service has been properly shutdown.");
        } catch (IOException e) {
            logger.error("Error while waiting on a request ", e);
        }
        logger.info("Service terminated");
    }

	private ServerSocket bindRandomPort() {
		while(true) {
		    try {
		        int port = 49152 + random.nextInt(16384);
				return ServerSocketFactory.getDefault().createServerSocket(port);
			} catch (IOException e) {
				// port not available, try another one
			}
		}
	}
	
	private String generateToken() {
		return new BigInteger(130, random).toString(32);
	}

	public LocalProxyConfig getProxyConfig() {
		return this.proxyConfig;
	}
}
