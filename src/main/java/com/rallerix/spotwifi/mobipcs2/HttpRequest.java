/*
 * Mutable description of one queued request: name, method, path, POST body, referer and retry
 * count, which default to empty strings, GET and zero retries.
 */
package com.rallerix.spotwifi.mobipcs2;

public class HttpRequest
{
  final ServerClient client;

  public String name;
  public HttpMethod method;
  public String path;
  public String postBody;
  public String referer;
  public Integer retries;

  public HttpRequest(ServerClient client)
  {
    this.client = client;
    this.name = "";
    this.method = HttpMethod.GET;
    this.path = "";
    this.postBody = "";
    this.referer = "";
    this.retries = 0;
  }
}
