/*
 * Main work loop for the service. After a 5-second delay it runs the periodic update over and
 * over, then sleeps for an interval chosen from how long the update took and from the display,
 * network and traffic state. It keeps looping while work is enabled, or while the approval manager
 * reports scanning, connecting, verifying or testing quality. An interrupt ends it quietly, other
 * exceptions are logged, and trafficThread is then set to null.
 */
package com.rallerix.spotwifi.mobipcs2;

class WorkThread extends Thread
{
  final BxService service;

  WorkThread(BxService service)
  {
    this.service = service;
  }

  public void run()
  {
    AppContext.traceEnter("Work");
    AppContext.log("Start Work Thread");

    try {
      sleep(5000);

      ConnectionState state = BxService.manager.getApprovalManager().getConnectionState();
      while (true) {
        // keep running while work is enabled or a connection is in progress
        if (!BxService.manager.isWorkEnabled() && (state != ConnectionState.SCANNING) && (state != ConnectionState.CONNECTING) && (state != ConnectionState.VERIFYING) && (state != ConnectionState.TESTING_QUALITY))
          break;

        // The default wait, used unchanged when a quiet period skips the update.
        Long sleepInterval = service.tickInterval;

        if (BxService.quietUntil <= AppContext.now()) {
          Long start = AppContext.now();
          service.runPeriodicUpdate();

          // wait five times the update duration, bounded by the tick and short intervals
          sleepInterval = Math.min(service.shortInterval.longValue(), Math.max(service.tickInterval.longValue(), 5 * (AppContext.now() - start)));

          // For example, with tickInterval 2000 and shortInterval 30000, a 100 ms update waits
          // 2000 ms and a 10 s update waits 30000 ms. When the display is not interactive, that
          // value is replaced by minuteInterval on metered or roaming networks and by
          // mediumInterval otherwise.
          if (!BxService.manager.getDisplayState().isInteractive()) {
            if (BxService.manager.getNetworkState().isMetered() || BxService.manager.getNetworkState().isRoaming()) {
              sleepInterval = service.minuteInterval;
            } else {
              sleepInterval = service.mediumInterval;
            }
          }

          if (BxService.manager.getTrafficState().isBusy()) {
            // A busy traffic state overrides every choice above with a 1-second wait.
            sleepInterval = 1000L;
          }
          AppContext.log("Work Thread " + Long.toString(AppContext.now() - start) + " ms (next in " + sleepInterval + " ms)");
        } else {
          AppContext.log("Work Suspended " + Long.toString(BxService.quietUntil - AppContext.now()) + " ms");
        }
        sleep(sleepInterval);
        // Read after each sleep, so the loop test uses the latest connection state.
        state = BxService.manager.getApprovalManager().getConnectionState();
      }
    } catch (InterruptedException e) {
      // ignore

    } catch (Exception e) {
      AppContext.logError(e);
    }

    service.trafficThread = null;
    AppContext.log("End Work Thread");
    AppContext.traceExit();
  }
}
