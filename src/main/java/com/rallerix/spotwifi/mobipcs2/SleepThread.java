/*
 * Periodic loop for the service: after a 5-second delay, each pass reloads the defaults and
 * settings. When sleep mode is enabled and no quiet period is active, it runs the periodic update.
 * It then waits longInterval on metered or roaming networks and fiveMinuteInterval otherwise, and
 * restarts work. An interrupt ends the loop quietly, other exceptions are logged, and in both
 * cases statsThread is then set to null.
 */
package com.rallerix.spotwifi.mobipcs2;

class SleepThread extends Thread
{
  final BxService service;

  SleepThread(BxService service)
  {
    this.service = service;
  }

  public void run()
  {
    AppContext.traceEnter("Sleep");
    AppContext.log("Start Sleep Thread");

    try {
      sleep(5000);

      while (true) {
        BxService.initDefaults();
        service.initSettings();

        if (BxService.manager.isSleepEnabled()) {
          // A quietUntil at or before now means no suspension; a later value only logs the
          // milliseconds that remain.
          if (BxService.quietUntil <= AppContext.now()) {
            Long start = AppContext.now();
            service.runPeriodicUpdate();
            AppContext.log("Sleep Thread " + Long.toString(AppContext.now() - start) + " ms ");
          } else {
            AppContext.log("Sleep Suspended " + Long.toString(BxService.quietUntil - AppContext.now()) + " ms");
          }
        }

        // wait longer on metered or roaming networks
        if (BxService.manager.getNetworkState().isMetered() || BxService.manager.getNetworkState().isRoaming()) {
          sleep(service.longInterval);

        } else {
          sleep(service.fiveMinuteInterval);
        }
        // restartWork runs after every wait, whether or not an update ran in that pass.
        BxService.restartWork();
      }
    } catch (InterruptedException e) {
      // ignore

    } catch (Exception e) {
      AppContext.logError(e);
    }

    service.statsThread = null;
    AppContext.log("End Sleep Thread");
    AppContext.traceExit();
  }
}
