/*
 * Background watchdog that sleeps for the handle's timeout and then disconnects its connection,
 * cutting off a request that is still running. Any failure, including a null connection, is
 * silently ignored.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class HttpTimeoutTask extends AsyncTask<ConnectionHandle, Void, Void>
{
  final ServerClient client;

  HttpTimeoutTask(ServerClient client)
  {
    this.client = client;
  }

  protected Void doInBackground(ConnectionHandle... handle)
  {
    AppContext.traceEnter("HttpTimeout");

    try {
      ConnectionHandle connection = handle[0];

      Thread.sleep(connection.timeoutMillis);
      connection.connection.disconnect();
    } catch (Exception e) {}

    AppContext.traceExit();
    return null;
  }
}
