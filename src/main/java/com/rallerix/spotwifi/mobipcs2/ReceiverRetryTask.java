/*
 * Refreshes the scan tracker, then reloads the server client's settings. If the refresh throws,
 * the settings are not reloaded and the error is logged.
 */
package com.rallerix.spotwifi.mobipcs2;

class ReceiverRetryTask implements Runnable
{
  final BxReceiver receiver;

  ReceiverRetryTask(BxReceiver receiver)
  {
    this.receiver = receiver;
  }

  public void run()
  {
    try {
      AppContext appContext = AppContext.getInstance();

      appContext.getScanTracker().refresh();
      appContext.getServerClient().loadSettings();
    } catch (Exception e) {
      AppContext.logException(e, false);
    }
  }

}
