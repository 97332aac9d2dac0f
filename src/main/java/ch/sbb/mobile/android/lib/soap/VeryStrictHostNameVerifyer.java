/*
 * Hostname verifier for Apache HttpClient that pins server keys by the SHA-1 hash of the leaf
 * certificate's public key. Only the SSLSocket overload pins: it runs a strict name check for the
 * apps host, hashes the key and matches it against fixed hash groups chosen by host. The
 * SSLSession overload returns the strict verifier's answer without pinning. The certificate and
 * name-array overloads throw after the strict check.
 */
package ch.sbb.mobile.android.lib.soap;

import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class VeryStrictHostNameVerifyer implements X509HostnameVerifier {

	/**
	 * Pinned hashes are compared as 40-digit uppercase hex strings with equals, so lowercase input
	 * would never match.
	 */
	private static final String F5_TEST = "D5F97D1706A7390B5B80DF8C8FF933101CA06F35";
	private static final String F2_TEST = "B38A596B83D263DD050296768CC1EB7AD7C35A1D";
	private static final String F1_TEST = "63A8D87F2DBA627B2F259AD1FB03BCA4D48F0D91";
	private static final String F4_TEST = "A99BC2211421152C23F636285D116EC25A084C4E";

	private static final String F5_INT = "";
	private static final String F2_INT = "F4E799554A6C3ABBC8FD241DF8070EF2AC3FC3AF";
	private static final String F1_INT = "061FDE845E9A29ECACAE3160512E5ED817027921";
	private static final String F4_INT = "943717F481C2233F0958C7A9DD52B773DB44D770";

	// Production
	private static final String F5_PROD = "347876EA7D6D8AEEE2A96F1464BC76C3EB356438";
	private static final String F2_PROD = "B304F227941DB752527616A605298415B74648C4";
	private static final String F1_PROD = "8F75630FB6B54D750F54929F219430FE13BC5FA6";
	private static final String F4_PROD = "81B3503837149A4344AE61F0D12DBFC7E4BE4F60";

	/**
	 * The only hashes accepted when the host is the apps host.
	 */
	private static final String APPS_TEST = "0C3996E88004B620246AE63C5EB80C311A47800A";
	private static final String APPS_INT = "D532C404D7C25BC342CCFA932CFDCB6A99E476D6";
	private static final String APPS_PROD = "14623CD93C045070571B4E18866B325E84AE3422";

	// Algorithm used to hash the public keys of the pinned certificates
	static final String ALGO_SHA1 = "SHA-1";

	public static final String APPS_SBB_CH = "apps.railway.example";

	public static final String F_SBB_CH = "f3.railway.example";

	/**
	 * Delegate for standard name checks; its verify methods that return void throw an SSLException
	 * on a mismatch.
	 */
	final StrictHostnameVerifier strict = new StrictHostnameVerifier();
	final String host;

	public VeryStrictHostNameVerifyer(String host) {
		super();
		this.host = host;
	}

	/**
	 * Does no pinning and accepts any key that passes the strict name check.
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return strict.verify(hostname, session);
	}

	@Override
	public void verify(String host, SSLSocket ssl) throws IOException {

		// Strict hostname check only for the apps host
		if (null != host && APPS_SBB_CH.equals(host)) {
			// A name mismatch throws here, before any pinning; the f host and all other hosts skip
			// the name check.
			strict.verify(host, ssl);
		}
		
		// No peer certificate available? then throw
		if (ssl == null || ssl.getSession() == null
				|| ssl.getSession().getPeerCertificateChain() == null
				|| ssl.getSession().getPeerCertificates().length == 0) {
			// The null checks come first so that getSession is never called on a null socket.
			// getPeerCertificates throws SSLPeerUnverifiedException, an IOException, when the peer
			// is unverified.
			throw new SSLException("Cannot find Certificate at " + host);
		}

		// Index 0 of the peer chain is the server's own certificate, so only that key is hashed.
		Certificate cert = ssl.getSession().getPeerCertificates()[0];
		if (cert == null || !(cert instanceof X509Certificate)) {
			throw new SSLException("Certificate not valid " + host);
		}

		X509Certificate x509 = (X509Certificate) cert;

		try {
			MessageDigest sha = MessageDigest.getInstance(ALGO_SHA1);
			// The hash is taken over the encoded public key
			sha.update(x509.getPublicKey().getEncoded());
			byte[] hash = sha.digest();

			StringBuilder hexStringBuilder = new StringBuilder();
			for (byte b : hash) {
				// %02X on a Byte formats negative values as unsigned, so -1 becomes "FF" and every
				// byte yields exactly two digits.
				hexStringBuilder.append(String.format("%02X", b));
			}

			String hashBuilder = hexStringBuilder.toString();
			Principal subject = x509.getSubjectDN();
			String qualifiedName = subject.getName();

			// Logs the computed hash and subject at debug level, which shows the value to pin for
			// a new certificate.
			Log.d("VeryStrictHostNameVerifyer", "HASH on " + host + " for "+ qualifiedName +" : "
					+ hashBuilder);

			// Each NotOk flag is true when the hash matches none of that group's hashes.
			boolean testNotOk = !F1_TEST.equals(hashBuilder)
					&& !F2_TEST.equals(hashBuilder)
					&& !F4_TEST.equals(hashBuilder)
					&& !F5_TEST.equals(hashBuilder);
			boolean intNotOk = !F1_INT.equals(hashBuilder)
					&& !F2_INT.equals(hashBuilder)
					&& !F4_INT.equals(hashBuilder)
					&&  !"".equals(hashBuilder);
			boolean prodNotOk = !F1_PROD.equals(hashBuilder)
					&& !F2_PROD.equals(hashBuilder)
					&& !F4_PROD.equals(hashBuilder)
					&& !F5_PROD.equals(hashBuilder);

			boolean appsNotOk = !APPS_PROD.equals(hashBuilder)
					&& !APPS_INT.equals(hashBuilder)
					&& !APPS_TEST.equals(hashBuilder);

			
			// The f host passes with a hash from any of the test, int or prod groups; an apps hash
			// alone fails here.
			if (testNotOk && intNotOk && prodNotOk && F_SBB_CH.equals(host)) {
				throw new SSLException(
						"Certificate hashes do not match at " + host);
			}
			if (appsNotOk && APPS_SBB_CH.equals(host)) {
				throw new SSLException(
						"Certificate hashes do not match at " + host);
			}
			// Any other host passes if its hash is in any group. For example, a host presenting an
			// F1_PROD key is accepted.
			if (testNotOk && intNotOk && prodNotOk && appsNotOk) {
				throw new SSLException(
						"No known host given: " + host);
			}
		} catch (NoSuchAlgorithmException e) {
			// Wraps the exception so callers only ever see SSLException or IOException.
			throw new SSLException(
					"NoSuchAlgorithmException at " + host + " : "+ e.getMessage());
		}

	}
	@Override
	public void verify(String host, X509Certificate cert) throws SSLException {
		strict.verify(host, cert);
		// Reached only when the strict check passes, so this overload never accepts.
		throw new SSLException("CERTIFICATE HASH DO NOT MATCH");
		 
	}

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts)
			throws SSLException {
		strict.verify(host, cns, subjectAlts);
		// Like the certificate overload, this always ends in an exception.
		throw new SSLException("CNS HASH DO NOT MATCH");
		
	}

}
