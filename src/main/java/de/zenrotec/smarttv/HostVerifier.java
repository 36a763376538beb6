/*
 * Answers hostname checks for the receiver's HTTPS connections; the connection installs it
 * alongside its trust manager when a request uses HTTPS.
 */
package de.zenrotec.smarttv;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class HostVerifier implements HostnameVerifier {
	final DreamEPGConnection connection;

	HostVerifier(DreamEPGConnection connection) {
		this.connection = connection;
	}

	@Override
	public final boolean verify(String hostname, SSLSession session) {
		// The answer depends only on parserReady, which the connection's constructor sets to true;
		// the hostname and session are never read.
		return connection.parserReady;
	}
}
