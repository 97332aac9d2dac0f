/*
 * Pins TLS server connections to a public key: getSSLSocketFactory builds a TLS context whose only
 * trust manager is this class, and checkServerTrusted accepts a server only when the SHA-1 of the
 * leaf certificate's public key matches one of two stored hashes. The platform's default X509
 * trust manager, looked up in the constructor, is used just for client checks and the
 * accepted-issuer list.
 */
package ch.sbb.mobile.android.lib.soap;

import android.util.Log;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CheckX509TrustManager implements X509TrustManager {

	/**
	 * SHA-1 hash of the pinned server certificate's public key, as uppercase hex
	 */
	private static final String CERTIFICATE_HASH = "71E41138825A9FEB9209381DDC9EB2AEF519319F";

	/**
	 * SHA-1 hash of the previously pinned public key
	 */
	private static final String CERTIFICATE_HASH_OLD = "E3ED9E9F2E11F5A32A611B7E7F988B6CFF124973";

	/**
	 * Stays null when the factory lookup throws or yields no X509 manager; the delegating methods
	 * then skip it.
	 */
	X509TrustManager manager = null;

	public CheckX509TrustManager() {
		super();

		final TrustManagerFactory tmf;
		try {
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());

			// A null key store makes the factory load the system's default trusted certificates.
			tmf.init((KeyStore) null);
			for (TrustManager manager : tmf.getTrustManagers()) {
				if (manager != null && manager instanceof X509TrustManager) {
					this.manager = (X509TrustManager) manager;
					break;
				}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException
	{
		if (manager != null)
			manager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Only one certificate in the chain is needed
		// chain[0] = server certificate in chain
		X509Certificate c = chain[0];

		StringBuilder sb = new StringBuilder();
		try {
			byte[] sha1hash = null;
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-1");
			// Hashes the DER-encoded public key rather than the whole certificate, so a reissued
			// certificate with the same key still matches.
			md.update(c.getPublicKey().getEncoded());
			sha1hash = md.digest();
			// Each byte becomes two uppercase hex digits, for example 0x0A gives "0A", matching
			// the format of the stored hashes.
			for (byte b : sha1hash)
				sb.append(String.format("%02X", b));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		String sha1 = sb.toString();

		final String dn = c.getSubjectDN().getName();
		if( Log.isLoggable( "sbbmobile", Log.DEBUG ) )
			Log.i("CheckX509TrustManager", sha1 + " : " + dn);

		// If SHA-1 is unavailable, sha1 is empty and matches neither hash, so the check throws.
		if (!CERTIFICATE_HASH.equals(sha1) && !CERTIFICATE_HASH_OLD.equals(sha1))
			throw new CertificateException("Unknown Pinned Certificate on Host "
					+ dn + " :" + sha1);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return manager != null ? manager.getAcceptedIssuers() : null;
	}

	public static SSLSocketFactory getSSLSocketFactory() {
		SSLSocketFactory sf = null;
		try {
			SSLContext c = SSLContext.getInstance("TLS"); //$NON-NLS-1$

			TrustManager[] trustManagers = { new CheckX509TrustManager() };
			c.init(null, trustManagers, null);

			sf = c.getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		return (sf);
	}
}
