/*
 * Socket factory for Apache HttpClient whose sockets come from its own TLS SSLContext, initialised
 * with one PlatformTrustManager and no key managers. The truststore goes only to the superclass
 * constructor. Both createSocket overrides bypass the superclass and use sslContext, so trust
 * decisions for these sockets rest with that trust manager. Any failure while building the context
 * becomes an AssertionError.
 */
package com.brivovan.sdk.impl.http;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

final class TlsSocketFactory extends SSLSocketFactory {

	final SecureHttpClient owner;
	private SSLContext sslContext;

	public final Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		return this.sslContext.getSocketFactory().createSocket(socket, host,
				port, autoClose);
	}

	public final Socket createSocket() throws IOException {
		return this.sslContext.getSocketFactory().createSocket();
	}

	public TlsSocketFactory(SecureHttpClient owner, KeyStore truststore)
			throws GeneralSecurityException {
		super(truststore);

		this.owner = owner;
		try {
			this.sslContext = SSLContext.getInstance("TLS");
			PlatformTrustManager trustManager = new PlatformTrustManager(this, owner);

			this.sslContext.init(null, new TrustManager[] { trustManager }, null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}

	}
}
