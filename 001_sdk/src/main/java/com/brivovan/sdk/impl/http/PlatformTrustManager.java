/*
 * An X509TrustManager that finds the platform's default trust manager at construction and forwards
 * every check to it, so it accepts exactly what the platform accepts.
 */
package com.brivovan.sdk.impl.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PlatformTrustManager implements X509TrustManager {
	final TlsSocketFactory factory;
	final SecureHttpClient owner;
	// Validation is delegated to the platform's default trust manager
	private final X509TrustManager platformTrustManager;

	/**
	 * Throws GeneralSecurityException when the default algorithm is missing or the factory cannot
	 * initialize, so building can fail.
	 */
	PlatformTrustManager(TlsSocketFactory factory, SecureHttpClient owner)
			throws GeneralSecurityException {
		this.factory = factory;
		this.owner = owner;
		TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore loads the platform's default trusted certificates. The first
		// X509TrustManager found is used, and construction fails with KeyStoreException if none
		// exists.
		trustManagerFactory.init((KeyStore) null);
		X509TrustManager found = null;
		for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				found = (X509TrustManager) manager;
				break;
			}
		}
		if (found == null) {
			throw new KeyStoreException("No X509TrustManager available");
		}
		this.platformTrustManager = found;
	}

	public final void checkClientTrusted(X509Certificate[] chain,
			String authType) throws CertificateException {
		// Client checks go to the same delegate, so client certificates are judged by the
		// platform's defaults.
		platformTrustManager.checkClientTrusted(chain, authType);
	}

	public final void checkServerTrusted(X509Certificate[] chain,
			String authType) throws CertificateException {
		// Forwards to the platform manager, so an untrusted chain raises CertificateException and
		// the handshake fails.
		platformTrustManager.checkServerTrusted(chain, authType);
	}

	public final X509Certificate[] getAcceptedIssuers() {
		// The issuers come straight from the delegate, that is, the platform's trusted
		// authorities.
		return platformTrustManager.getAcceptedIssuers();
	}
}
