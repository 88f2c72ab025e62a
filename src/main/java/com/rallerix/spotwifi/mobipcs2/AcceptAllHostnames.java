/*
 * Supplies a hostname verifier that passes each hostname and session to the platform's default
 * HttpsURLConnection verifier and returns that verdict unchanged.
 */
package com.rallerix.spotwifi.mobipcs2;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class AcceptAllHostnames implements HostnameVerifier
{
  /**
   * Read once when the class loads, so a default verifier installed on HttpsURLConnection later is
   * not picked up here.
   */
  private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

  final ServerClient client;

  AcceptAllHostnames(ServerClient client)
  {
    this.client = client;
  }

  public boolean verify(String _hostname, SSLSession session)
  {
    return PLATFORM_VERIFIER.verify(_hostname, session);
  }
}
