/*
 * Sends an HTTPS GET through LoginKey, so a known host key is added to the URL. After that HTTP
 * exchange, it takes over the raw TLS socket beneath the connection as a two-way byte stream. The
 * calls go in order: construct, then connect, then use getInputStream, getOutputStream and close,
 * all of which work on the socket captured during connect. decodeError turns a failed exchange
 * into a readable message.
 */
package barracuda.pipe;

import barracuda.authentication.LoginKey;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpsPipe {
	private HttpsURLConnection  _con  		= null;
	private Socket              _socket  	= null;

	public HttpsPipe(URL url, Proxy  proxy)  throws IOException {
		 HttpURLConnection con = LoginKey.createCon(url, "GET", proxy);
		 // Only HTTPS connections are accepted, because connect must install its own SSL socket
		 // factory.
		 if(con instanceof HttpsURLConnection == false) {
			 throw new IOException("URL is not of type HTTPS");
		 }
		 _con = (HttpsURLConnection)con;
	 }
	
	public HttpURLConnection getCon() {
		return(_con);
	}
	
	public Socket getSocket() {
		return(_socket);
	}
	
	public void connect() throws IOException {
		connect((SSLSocketFactory)SSLSocketFactory.getDefault(), HttpsURLConnection.getDefaultHostnameVerifier());
	}
	
	
	/** @throws IOException if the connection fails or the resource is not a pipe */
	public void connect(SSLSocketFactory socketFactory, HostnameVerifier hostnameVerifier)  throws IOException {
		// The wrapper is given to the connection so that the socket it creates can be read back
		// once the request has been made.
		SSLSocketFactoryWrapper factoryWrapper = new SSLSocketFactoryWrapper(socketFactory);

		_con.setUseCaches(false);
		_con.setSSLSocketFactory(factoryWrapper);
		_con.setHostnameVerifier(hostnameVerifier);
		_con.setRequestProperty("HttpsPipe", "V1.0");
		// Sends the request and reads the response headers. The returned stream is not used,
		// because the payload is read straight from the socket.
		_con.getInputStream();
		_socket = factoryWrapper.getSocket();
		_socket.setTcpNoDelay(false);
		// The 3-second timeout limits only the wait for the 4-byte marker below. It is reset to 0
		// (no timeout) once the marker matches.
		_socket.setSoTimeout(3000);
		DataInputStream dis = new DataInputStream(_socket.getInputStream());
		// Records any key carried in the connection's URL query for later requests to the same
		// host.
		LoginKey.updateKey(_con);
		
		// readInt consumes four big-endian bytes. A different value, or the stream ending early,
		// makes connect fail.
		if(dis.readInt() != 28040277) {
			throw new IOException("Resource not a HttpPipe");
		}
		_socket.setSoTimeout(0);
	}
	
	public OutputStream getOutputStream() throws IOException {
		return(_socket.getOutputStream());
	}

	public InputStream getInputStream()  throws IOException {
		return(_socket.getInputStream());
	}

	/**
	 * Returns -1 when no code can be obtained because the call threw.
	 */
	public int getResponseCode() {
		try { 
			return(_con.getResponseCode());
		} catch(Throwable ignore) {
		}
		return(-1);
	}
	
	public InputStream getErrorStream() throws IOException {
		return(_con.getErrorStream());
	}
	
	public void close() {
		try { 
			_socket.close(); 
		} catch(Exception ignore) {
		}
	}
	
	public String decodeError(IOException e) {
		return decodeError(_con, e);
	}

	/**
	 * Codes 401, 403 and 407 get a fixed text. Any other non-200 code gets the code plus the error
	 * body. A code of 200, or no code at all, falls back to the exception message.
	 */
	public final static String decodeError(HttpURLConnection c, IOException e) {
		String retMsg = null;
		int    respCode = -1;
		try {
			if (c != null) {
				respCode= c.getResponseCode();
			}
		} catch (Throwable ignore) {
		}
				
		if (respCode> 0 && respCode!= HttpURLConnection.HTTP_OK) {
			switch(respCode) {
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					retMsg = ": You are not authenticated";
					break;
	
				case HttpURLConnection.HTTP_FORBIDDEN:
					retMsg = ": You are not authorized to access the resource";
					break;
				
				case HttpURLConnection.HTTP_PROXY_AUTH:
					retMsg = ": You are not authenticated/authorized by proxy";
					break;
				
				default: {
					retMsg = "Server returned HTTP response code " + respCode;
					String errMsg = HttpsPipe.readErrorStream(c);
					if(errMsg != null) {
						retMsg += errMsg;
					}
					break;
				}
			}
		}
		else {
			retMsg = ": " + e.getMessage();
		}
		
		// The error stream is closed whichever branch ran, and failures are ignored.
		try {
			InputStream err = c.getErrorStream();
			if(err != null) {
				err.close();
			}
		} catch(Throwable ignore) { 
		}
		
		return retMsg;
	}

	private final static String readErrorStream(HttpURLConnection c) {
		if(c == null) {
			return null;
		}
		String errMsg = null;
		try {
			BufferedReader reader = null;
			InputStream err = c.getErrorStream();
			// With no error stream, this throws, is caught, and returns null, so the caller
			// appends nothing. Otherwise the lines are joined after ": " with no separators.
			reader = new BufferedReader(new InputStreamReader(err));
			errMsg = ": ";
			{
				String line = null;
				while ((line = reader.readLine()) != null) {
					errMsg += line;
				}
			}
		} catch(Throwable t) {
			errMsg = null;
		}
		
		return errMsg;
	}
}
