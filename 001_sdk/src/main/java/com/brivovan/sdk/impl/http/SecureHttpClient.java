/*
 * A DefaultHttpClient whose connection manager sends http on port 80 to plain sockets and https on
 * port 443 to TlsSocketFactory. Both run through a SingleClientConnManager, which serves one
 * connection at a time.
 */
package com.brivovan.sdk.impl.http;

import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The client for https addresses: https goes through TlsSocketFactory.
 */
final class SecureHttpClient extends DefaultHttpClient {

	@Override
	protected final ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty key store in memory instead of reading one from a
			// stream.
			trustStore.load(null, null);
			registry.register(new Scheme("https", new TlsSocketFactory(this, trustStore), 443));
		} catch (Exception e) {
			// Any failure while building the https scheme surfaces unchecked, since this override
			// cannot throw checked exceptions.
			throw new IllegalStateException(e);
		}
		return new SingleClientConnManager(getParams(), registry);
	}
}
