/*
 * Checks server certificate chains for TLS connections. A chain is accepted only if it is
 * non-empty, its auth type is one of five listed names, its first certificate is inside its
 * validity dates, and the platform's default trust manager accepts it. getSSLContext returns a
 * context built on this manager, and apply sets such a context's socket factory as the default for
 * HttpsURLConnection.
 */
package com.zenvetia.cloudstorage;

import android.util.Log;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AllCertificatesAndHostsTruster implements TrustManager, X509TrustManager {

	@Override
	public final void checkServerTrusted(X509Certificate[] certificates, String paramString) throws CertificateException {
		// Null or empty input throws IllegalArgumentException before the try block, so it is not
		// turned into a CertificateException.
		if ((certificates == null) || (certificates.length == 0))
			throw new IllegalArgumentException("Certificate is null or empty");

		if ((paramString == null) || (paramString.length() == 0))
			throw new IllegalArgumentException("Authtype is null or empty");

		// The names are compared without regard to case, so "rsa" passes, while a name such as
		// "DHE_RSA" goes to the else branch and is rejected.
		if ((paramString.equalsIgnoreCase("ECDHE_RSA")) || (paramString.equalsIgnoreCase("ECDHE_ECDSA")) || (paramString.equalsIgnoreCase("RSA")) || (paramString.equalsIgnoreCase("ECDSA")) || (paramString.equalsIgnoreCase("GENERIC"))) {
			try {
				// Only the leaf certificate's dates are checked here; the rest of the chain is
				// left to the default trust manager.
				certificates[0].checkValidity();
				// Verify the chain against the system trust store
				getDefaultTrustManager().checkServerTrusted(certificates, paramString);
			} catch (Exception e) {
				// Any failure, including trouble building the default manager, becomes this one
				// message, and the original cause is not attached.
				throw new CertificateException("Certificate is not valid or trusted");
			}
		} else {
			throw new CertificateException("Certificate is not trust");
		}
	}

	/**
	 * Builds a new factory on each call; init with a null KeyStore loads the system's default
	 * trust store, and the first X509TrustManager found is returned.
	 */
	private static X509TrustManager getDefaultTrustManager() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				return (X509TrustManager) manager;
			}
		}
		throw new IllegalStateException("No default X509TrustManager");
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] certificates, String paramString) throws CertificateException {
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	/**
	 * Returns null if the context cannot be built, so callers must check for null before using it.
	 */
	public static SSLContext getSSLContext() {
		SSLContext localSSLContext = null;
		AllCertificatesAndHostsTruster localAllCertificatesAndHostsTruster = new AllCertificatesAndHostsTruster();
		TrustManager[] arrayOfTrustManager = new TrustManager[1];

		arrayOfTrustManager[0] = localAllCertificatesAndHostsTruster;
		try {
			localSSLContext = SSLContext.getInstance("SSL");
			localSSLContext.init(null, arrayOfTrustManager, new SecureRandom());
		} catch (Exception localException) {
			Log.e("CertHostTruster", "Unable to initialize the Trust Manager to trust all the SSL certificates and HTTPS hosts.", localException);
			localSSLContext = null;
		}
		return localSSLContext;
	}

	/**
	 * This changes the default for every HttpsURLConnection opened afterwards in the process; on
	 * failure it only logs, and the previous default stays in place.
	 */
	public static void apply() {
		AllCertificatesAndHostsTruster localAllCertificatesAndHostsTruster = new AllCertificatesAndHostsTruster();
		TrustManager[] arrayOfTrustManager = new TrustManager[1];
		arrayOfTrustManager[0] = localAllCertificatesAndHostsTruster;
		try {
			SSLContext localSSLContext = SSLContext.getInstance("SSL");
			localSSLContext.init(null, arrayOfTrustManager, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(localSSLContext.getSocketFactory());
		} catch (Exception localException) {
			Log.e("CertHostTruster", "Unable to initialize the Trust Manager to trust all the SSL certificates and HTTPS hosts.", localException);
		}
	}
}
