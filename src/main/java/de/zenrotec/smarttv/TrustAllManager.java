/*
 * X509TrustManager whose client and server checks both return without throwing, so any chain
 * passes, and whose list of accepted issuers is always empty.
 */
package de.zenrotec.smarttv;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts every certificate: receivers serve HTTPS with self-signed ones.
 */
final class TrustAllManager implements X509TrustManager {
	final DreamEPGConnection connection;

	TrustAllManager(DreamEPGConnection connection) {
		this.connection = connection;
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		// A new empty array on every call, never null.
		return new X509Certificate[0];
	}
}
