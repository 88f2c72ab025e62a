/*
 * Background task that runs one pass of a time-driven schedule kept on the owner. Each job has a
 * last-run time and an interval, and it runs only once that interval has passed. The pass first
 * handles a change in plug state, then walks cleanup, usage checks, reporting, sync, update and
 * maintenance jobs in a fixed order. Most due jobs stamp their time before running. finishTask
 * clears the owner's tasksRunning flag afterwards.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class PeriodicTask extends AsyncTask {
    final com.rallerix.spotwifi.mobipcs2.WifiApprovalManager owner;

    /**
     * AsyncTask calls this on a worker thread; the parameters are ignored.
     */
    protected Object doInBackground(Object aobj[]) {
        return runChecks();
    }

    /**
     * Called on the main thread with the result of runChecks, which is always null.
     */
    protected void onPostExecute(Object obj) {
        finishTask((Void)obj);
    }

    protected Void runChecks(Void... avoid) {
        AppContext.startTrace("PeriodicTasks");
        try {
            // A change in plug state, either way, is saved to settings and reported to the
            // controller. Being plugged in while Wi-Fi is connected also zeroes the last sync time
            // and four send-tick fields.
            Boolean boolean1 = owner.pluggedIn;
            if (boolean1 != AppContext.isPluggedIn()) {
                owner.pluggedIn = AppContext.isPluggedIn();
                owner.controller.getSettings().putBoolean("PluggedIn", owner.pluggedIn);
                owner.controller.onPowerStateChanged();
                if (owner.pluggedIn && owner.controller.getWifi().isConnected()) {
                    AppContext.log("APP Plugged in, flush");
                    owner.controller.getSyncManager().setLastSyncTime(Long.valueOf(0L), Boolean.valueOf(true));
                    owner.lastSendScansTicks = 0L;
                    owner.sendCaptivesTicks = 0L;
                    owner.sendDataUsageTicks = 0L;
                    owner.sendAnalyticsTicks = 0L;
                } else if (owner.pluggedIn) {
                    AppContext.log("APP Plugged in");
                } else {
                    AppContext.log("APP Unplugged");
                }
            }
            // restart recording when its task is gone
            if (owner.recordingScans && owner.recordingTask == null) {
                owner.startRecording(owner.recordingName, owner.recordingLimit);
            }
            // Example: with a last run at 1,000 and an interval of 600, the job is due once now
            // passes 1,600, since then 1,000 < now - 600. Here the time is stamped only after
            // checkSettingsWifi. The first-time flag is saved as false, so later calls pass false.
            if (owner.getSettingsWifiTicks() < AppContext.now() - owner.preapprovedCheckIntervalTicks) {
                owner.checkSettingsWifi(owner.settingsWifiFirstTime);
                owner.settingsWifiFirstTime = false;
                owner.controller.getSettings().putBoolean("SettingsWifiFirstTime", owner.settingsWifiFirstTime);
                owner.setSettingsWifiTicks(AppContext.now());
            }
            // Prune and cleanUp run before the time is stamped. When getRequestLongRange() is at
            // most 32, pollTask is posted after the location timeout so it follows the location
            // request.
            if (owner.getPreapprovedWifiTicks() < AppContext.now() - owner.getPreapprovedWifiInterval()) {
                owner.controller.getDatabaseManager().prune(owner.feedbackDays);
                owner.controller.getDatabaseManager().cleanUp();
                owner.setPreapprovedWifiTicks(AppContext.now(), Boolean.valueOf(true));
                if (owner.getRequestLongRange().intValue() <= 32) {
                    owner.controller.getEventLog().logEvent(Integer.valueOf(1025), "", NotificationService.LEVEL_HIGH);
                    owner.controller.getLocationService().requestLocation(Boolean.valueOf(true), Boolean.valueOf(true));
                    owner.handler.postDelayed(owner.pollTask, owner.controller.getLocationService().getLocationTimeout().longValue());
                }
            }
            // The time is stamped before update(false), so an update that throws waits a full
            // interval before it is tried again.
            if (owner.lastBlacklistTime < AppContext.now() - owner.checkIntervalTicks) {
                owner.lastBlacklistTime = AppContext.now();
                owner.controller.getUsageManager().update(Boolean.valueOf(false));
            }
            // Stamped before check(), like the job above.
            if (owner.nextCheckTicks < AppContext.now() - owner.checkDelayTicks) {
                owner.nextCheckTicks = AppContext.now();
                owner.controller.getUsageManager().check();
            }
            // Runs on every pass while Wi-Fi is connected, with no interval gate.
            if (owner.controller.getWifi().isConnected()) {
                owner.processConnected();
                owner.recordTransaction(Boolean.valueOf(false));
            }
            // Sessions closed or left are posted once their time is due.
            TransactionManager transactions = owner.controller.getTransactionManager();
            // This job stores its next due time rather than its last run; with a 300,000 ms finals
            // timeout, the next check is due five minutes later.
            if (transactions.getSendFinalTicks() < AppContext.now()) {
                transactions.setSendFinalTicks(AppContext.now() + transactions.getFinalsTimeout(), Boolean.valueOf(true));
                transactions.startFinalsCheck();
            }
            // Due after weekTicks while connected, or after frequentsIntervalTicks in any state,
            // since && binds tighter than ||. The time is stamped even when there are no frequents
            // to send.
            if (owner.getSendFrequentsTicks() < AppContext.now() - owner.weekTicks && owner.controller.getWifi().isConnected()
                    || owner.getSendFrequentsTicks() < AppContext.now() - owner.frequentsIntervalTicks) {
                owner.setSendFrequentsTicks(AppContext.now(), Boolean.valueOf(true));
                if (owner.controller.getDatabaseManager().getFrequents().size() > 0) {
                    owner.controller.getReporter().sendFrequents();
                }
            }
            // Sync uses the sync manager's own time and interval; the plug-in branch above sets
            // that time to 0.
            if (owner.controller.getSyncManager().getLastSyncTime() < AppContext.now() - owner.controller.getSyncManager().getSyncInterval()) {
                owner.controller.getSyncManager().setLastSyncTime(AppContext.now(), Boolean.valueOf(true));
                owner.controller.getSyncManager().sync();
            }
            // Same two-interval rule as frequents: scansWifiIntervalTicks while connected,
            // scansIntervalTicks in any state.
            if (owner.getSendScansTicks() < AppContext.now() - owner.scansWifiIntervalTicks && owner.controller.getWifi().isConnected()
                    || owner.getSendScansTicks() < AppContext.now() - owner.scansIntervalTicks) {
                owner.setSendScansTicks(AppContext.now(), Boolean.valueOf(true));
                owner.controller.getReporter().sendScans();
            }
            // One due run sends both current and pending feedbacks.
            if (owner.getSendFeedbacksTicks() < AppContext.now() - owner.feedbacksIntervalTicks) {
                owner.setSendFeedbacksTicks(AppContext.now(), Boolean.valueOf(true));
                owner.controller.getReporter().sendFeedbacks();
                owner.controller.getReporter().sendPendingFeedbacks();
            }
            if (owner.getSendCaptivesTicks() < AppContext.now() - owner.captivesIntervalTicks) {
                owner.setSendCaptivesTicks(AppContext.now(), Boolean.valueOf(true));
                owner.controller.getCaptivePortalManager().sendCaptives();
            }
            // Same two-interval rule, with blacklistMs while connected and dataUsageIntervalTicks
            // in any state.
            if (owner.getSendDataUsageTicks() < AppContext.now() - owner.blacklistMs && owner.controller.getWifi().isConnected()
                    || owner.getSendDataUsageTicks() < AppContext.now() - owner.dataUsageIntervalTicks) {
                owner.setSendDataUsageTicks(AppContext.now(), Boolean.valueOf(true));
                owner.controller.getUsageManager().sendDataUsage();
            }
            // Speed results use associationTimeoutMs as their interval.
            if (owner.getSendSpeedTicks() < AppContext.now() - owner.associationTimeoutMs) {
                owner.setSendSpeedTicks(AppContext.now(), Boolean.valueOf(true));
                owner.controller.getSpeedTester().sendSpeeds();
            }
            if (owner.getSendAnalyticsTicks() < AppContext.now() - owner.analyticsIntervalTicks) {
                owner.setSendAnalyticsTicks(AppContext.now(), Boolean.valueOf(true));
                // Analytics are sent only when the database holds some, but the time is stamped
                // either way.
                if (owner.controller.getDatabaseManager().getAnalytics().size() > 0) {
                    owner.controller.getReporter().sendAnalytics();
                }
            }
            // Update checks and maintenance keep their times in plain owner fields rather than
            // behind setters.
            if (owner.lastUpdateCheckTicks < AppContext.now() - owner.updateCheckIntervalTicks) {
                owner.lastUpdateCheckTicks = AppContext.now();
                owner.controller.getUpdateChecker().check(Boolean.valueOf(true));
            }
            if (owner.lastMaintenanceTicks < AppContext.now() - owner.maintenanceIntervalTicks) {
                owner.lastMaintenanceTicks = AppContext.now();
                owner.controller.getDatabaseManager().runMaintenance();
            }
        } catch (Exception e) {
            // An exception skips every job after the one that threw; the trace is still stopped
            // below.
            AppContext.logException(e);
        }
        AppContext.stopTrace();
        return null;
    }

    protected void finishTask(Void avoid) {
        try {
            owner.tasksRunning = false;
        } catch (Exception e) {
            AppContext.logException(e);
        }
    }

    PeriodicTask(com.rallerix.spotwifi.mobipcs2.WifiApprovalManager wifiapprovalmanager) {
        owner = wifiapprovalmanager;
    }
}
