/*
 * Worker that drains the client's outbox in order, sending each request as a GET or a POST. For
 * each one it appends a response record to client.calls while holding ServerClient.lock. It stops
 * when the outbox is empty or on any exception, then sets client.connectionState2 to null.
 */
package com.rallerix.spotwifi.mobipcs2;

class HttpThread extends Thread
{
  final ServerClient client;

  HttpThread(ServerClient client)
  {
    this.client = client;
  }

  public void run()
  {
    AppContext.traceEnter("Http");

    try {
      while (true) {
        if (!(client.outbox.size() > 0))
          break;

        // Reading and removing index 0 are two separate steps with no lock, so no other thread may
        // take from the outbox while this one runs.
        HttpRequest request = client.outbox.get(0);
        client.outbox.remove(0);

        HttpResponse response = new HttpResponse(client);
        response.request = request;

        if (request.method == HttpMethod.GET) {
          response.body = client.sendRequestWithBody(request.path, request.retries, request.referer);
        } else {
          if (request.method == HttpMethod.POST) {
            response.body = client.fetchUrl(request.path, request.postBody, request.retries, request.referer);
          }
        }

        response.body = response.body.trim();
        response.cookie = client.nameMap.get(request.path);
        response.timestamp = AppContext.now();

        synchronized (ServerClient.lock) {
          client.calls.add(response);
        }

        sleep(0);
      }
    } catch (InterruptedException e) {} catch (Exception e) {
      AppContext.logError(e);
    }

    client.connectionState2 = null;
    AppContext.traceExit();
  }
}
