/*
 * Loads pending activities and actions from the store and keeps posting them through
 * client.sendScans while either list is non-empty. When isApprovalValid returns false it sends and
 * then pauses 3 seconds; when it returns true it logs a wait and sleeps 30 seconds. It stops on an
 * empty reply, a message id other than 1000, a send failure or an interrupt. In every case it then
 * sets client.sink to null.
 */
package com.rallerix.spotwifi.mobipcs2;

class ScanThread extends Thread
{
  final ServerClient client;

  ScanThread(ServerClient client)
  {
    this.client = client;
  }

  public void run()
  {
    AppContext.traceEnter("PostScans");
    AppContext.log("Start Scan Thread");

    try {
      try {
        client.pendingActivities = client.context.getStore().getPendingActivities();
        client.actions = client.context.getStore().getActions();

        while (((client.pendingActivities.size() > 0) || (client.actions.size() > 0))) {
          if (!client.context.getApprovalManager().isApprovalValid()) {
            try {
              // send pending actions to server
              String response = client.sendScans();

              if (response.length() == 0) {
                break;
              }

              long mid = client.parseMessageId(response);

              // Any message id other than 1000 ends the loop.
              if (mid != 1000) {
                break;
              }
            } catch (Exception e) {
              AppContext.logError(e);
              // After a send failure, both the pending activities and the actions are reset in the
              // store before the loop ends.
              client.context.getStore().resetPending();
              client.context.getStore().resetActions();
              break;
            }
            sleep(3000);

          } else {
            AppContext.log("Waiting for approval to finish initializing");
            sleep(30000);
          }
        }
      } catch (InterruptedException e) {
        // ignore

      }
    } catch (Exception e) {
      AppContext.logError(e);
    }

    client.sink = null;
    AppContext.log("End Scan Thread");
    AppContext.traceExit();
  }
}
