/*
 * X509 trust manager that passes every client and server certificate check to the platform's
 * default trust manager, looked up once per instance. A rejected chain comes out as an
 * IllegalArgumentException that wraps the CertificateException, and the accepted issuers are those
 * of the platform manager.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllCertificates implements X509TrustManager
{
  final ServerClient client;
  private final X509TrustManager platformTrustManager;

  TrustAllCertificates(ServerClient client)
  {
    this.client = client;
    this.platformTrustManager = loadPlatformTrustManager();
  }

  private static X509TrustManager loadPlatformTrustManager()
  {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the system's default trust anchors.
      factory.init((KeyStore) null);
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          return (X509TrustManager) manager;
        }
      }
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    // Construction fails with IllegalStateException when the factory offers no X509 manager or
    // cannot be set up.
    throw new IllegalStateException("No X509TrustManager available");
  }

  public void checkClientTrusted(X509Certificate[] cert, String authType)
  {
    try {
      platformTrustManager.checkClientTrusted(cert, authType);
    } catch (CertificateException e) {
      // This override declares no checked exception, so a rejection has to be rethrown as an
      // unchecked one.
      throw new IllegalArgumentException(e);
    }
  }

  public void checkServerTrusted(X509Certificate[] cert, String authType)
  {
    try {
      platformTrustManager.checkServerTrusted(cert, authType);
    } catch (CertificateException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public X509Certificate[] getAcceptedIssuers()
  {
    return platformTrustManager.getAcceptedIssuers();
  }
}
