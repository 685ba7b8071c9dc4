/*
 * Wraps an SSLSocketFactory so that each socket it creates is also recorded: every createSocket
 * overload delegates to the wrapped factory and passes the result through keep, and getSocket
 * returns the latest socket. Cipher-suite queries go straight through. One field holds one socket,
 * so a wrapper shared by several connections returns only the last socket made.
 */
package barracuda.pipe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Hands every call to the wrapped factory and remembers the socket it made, so that HttpsPipe can
 * read from the connection that HttpsURLConnection opened.
 */
public class SSLSocketFactoryWrapper extends SSLSocketFactory {
	private final SSLSocketFactory _factory;
	/**
	 * Null until the first createSocket call; each later call replaces it.
	 */
	private Socket                 _socket  = null;

	public SSLSocketFactoryWrapper(SSLSocketFactory factory) {
		_factory = factory;
	}

	public Socket getSocket() {
		return(_socket);
	}

	/**
	 * Records the socket and returns it unchanged, so each overload stays a one-line delegation.
	 */
	private Socket keep(Socket socket) {
		_socket = socket;
		return(socket);
	}

	public String[] getDefaultCipherSuites() {
		return(_factory.getDefaultCipherSuites());
	}

	public String[] getSupportedCipherSuites() {
		return(_factory.getSupportedCipherSuites());
	}

	public Socket createSocket() throws IOException {
		return(keep(_factory.createSocket()));
	}

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return(keep(_factory.createSocket(s, host, port, autoClose)));
	}

	public Socket createSocket(String host, int port) throws IOException {
		return(keep(_factory.createSocket(host, port)));
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return(keep(_factory.createSocket(host, port, localHost, localPort)));
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return(keep(_factory.createSocket(host, port)));
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return(keep(_factory.createSocket(address, port, localAddress, localPort)));
	}
}
