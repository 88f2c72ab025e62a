/*
 * Result record for one queued request: the request itself, its trimmed reply body, the name-map
 * entry for its path and the time it completed.
 */
package com.rallerix.spotwifi.mobipcs2;

public class HttpResponse
{
  final ServerClient client;

  public HttpRequest request;
  public String body;
  public String cookie;
  public Long timestamp;

  public HttpResponse(ServerClient client)
  {
    this.client = client;
    this.request = null;
    this.body = "";
    this.cookie = "";
    this.timestamp = 0L;
  }
}
