/*
 * Pairs an HTTP connection with a timeout in milliseconds; the timeout task reads both and
 * disconnects once the delay has passed.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.net.HttpURLConnection;

class ConnectionHandle
{
  final ServerClient client;
  HttpURLConnection connection;
  Integer timeoutMillis;

  ConnectionHandle(ServerClient client)
  {
    this.client = client;
    this.connection = null;
    this.timeoutMillis = 0;
  }
}
