/*
 * Runs one background approval pass for the manager behind the given ApprovalRunnable, holding the
 * approval between acquireApproval and releaseApproval. While Wi-Fi is associating, scanning or
 * waiting on location, it reposts scanApprovalRunnable through the manager's handler and returns,
 * so the pass resumes later. When Wi-Fi is enabled but not associated, it tries associateBest. If
 * that fails, it may refresh preapproved areas for the current location, hold back while recent
 * scouting could still succeed, and finally give up by notifying, possibly disabling Wi-Fi and
 * resetting state. When Wi-Fi is associated to an SSID other than the approved one, it approves
 * that network as manually configured.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;

class RequestApprovalTask extends AsyncTask<Void,Void,Void>
{
    final ApprovalRunnable manager;

    RequestApprovalTask(final ApprovalRunnable _controller)
    {
        super();
        this.manager = _controller;
    }

    @Override
    protected Void doInBackground(Void... passedParams)
    {
        return this.runApproval(passedParams);
    }

    protected Void runApproval(Void... passedParams)
    {
        AppContext.traceStart("RequestApproval");
        // When the manager is auto-suspended, the pass only opens and closes its trace span.
        if (!this.manager.owner.isAutoSuspended())
        {
            AppContext.log("Start Request Approval Task");
            // Every return inside the try below still reaches the finally block, so
            // releaseApproval always pairs with this call.
            this.manager.owner.acquireApproval();
            try
            {
                BxService.startWorkers();
                if (this.manager.owner.controller.getWifi().isAssociating())
                {
                    AppContext.log("APP Still waiting while wifi is associating");
                    // Removing before posting leaves exactly one queued scanApprovalRunnable.
                    // Every wait branch in this task uses the same pair.
                    this.manager.owner.handler.removeCallbacks(this.manager.owner.scanApprovalRunnable);
                    this.manager.owner.handler.postDelayed(this.manager.owner.scanApprovalRunnable, this.manager.owner.captiveWaitTicks);
                    AppContext.log("End Request Approval Task (associating)");
                    return null;
                }

                if (!this.manager.owner.controller.getWifi().isAssociated())
                {
                    if (this.manager.owner.controller.getWifi().isEnabled())
                    {
                        // With no scan results there is nothing to rank. The task either waits for
                        // a scan in progress or, in a check mode, abandons the attempt. Either way
                        // it returns.
                        if (this.manager.owner.controller.getWifi().getScanResults().size() == 0)
                        {
                            if (this.manager.owner.controller.getWifi().isScanning())
                            {
                                AppContext.log("APP Still waiting for wifi scan");
                                this.manager.owner.handler.removeCallbacks(this.manager.owner.scanApprovalRunnable);
                                this.manager.owner.handler.postDelayed(this.manager.owner.scanApprovalRunnable, this.manager.owner.captiveWaitTicks);
                            }
                            else if ((this.manager.owner.getState() == CheckMode.MANUAL_CHECK) || (this.manager.owner.getState() == CheckMode.NEAR_CHECK) || (this.manager.owner.getState() == CheckMode.FAR_CHECK))
                            {
                                // When no enabled-Wi-Fi ticks remain and Wi-Fi is not allowed,
                                // Wi-Fi is left as it is. In any other case it is disabled, as
                                // long as it is on and not busy.
                                if ((this.manager.owner.getEnabledWifiTicks() <= 0) && (!AppContext.isWifiAllowed()))
                                {
                                }
                                else if (this.manager.owner.controller.getWifi().isEnabled() && !this.manager.owner.controller.getWifi().isBusy())
                                {
                                    AppContext.log("APP Disabling wifi");
                                    this.manager.owner.disableWifi();
                                }

                                // State, scan and connect tracking are all reset, so the next pass
                                // starts fresh.
                                this.manager.owner.resetState();
                                AppContext.resetScan();
                                AppContext.resetConnect();
                            }
                            AppContext.log("End Request Approval Task (scanning)");
                            return null;
                        }

                        // When a captive portal is still marked active but no longer present, a
                        // scan in progress gets time to find it again. Without a scan, the captive
                        // is cleared and reset before association is tried.
                        if (this.manager.owner.controller.getCaptive().isActive())
                        {
                            if (!this.manager.owner.controller.getCaptive().isPresent())
                            {
                                if (this.manager.owner.controller.getWifi().isScanning())
                                {
                                    AppContext.log("APP Still waiting for wifi scan");
                                    this.manager.owner.handler.removeCallbacks(this.manager.owner.scanApprovalRunnable);
                                    this.manager.owner.handler.postDelayed(this.manager.owner.scanApprovalRunnable, this.manager.owner.captiveWaitTicks);
                                    AppContext.log("End Request Approval Task (captive)");
                                    return null;
                                }

                                AppContext.log("APP Captive is no longer available, so clear it");
                                this.manager.owner.controller.getCaptive().clearCaptive();
                                this.manager.owner.controller.getCaptive().resetCaptive();
                            }
                            else
                            {
                                AppContext.log("APP Captive is still available");
                            }
                        }

                        // associateBest returns false when no network was joined. The fallback
                        // steps below run only in that case.
                        if (!this.manager.owner.associateBest(this.manager.owner.lastMessage))
                        {
                            // Only manual and far checks consult location, and only when the fix
                            // passes the accuracy threshold of 2000 and the recency threshold of
                            // 240000.
                            if ((this.manager.owner.getState() == CheckMode.MANUAL_CHECK) || (this.manager.owner.getState() == CheckMode.FAR_CHECK))
                            {
                                new Date();
                                if (this.manager.owner.controller.getLocation().isAccurate(2000L) && this.manager.owner.controller.getLocation().isRecent(240000L))
                                {
                                    this.manager.owner.controller.getLocation().requestFix();
                                    // Areas are refreshed only after the device has moved more
                                    // than 16000 from the last stored point. A nearer position
                                    // skips the whole block and falls through to the checks below.
                                    if (this.manager.owner.controller.getLocation().distanceTo(this.manager.owner.preapprovedLastLatitude, this.manager.owner.preapprovedLastLongitude) > 16000L)
                                    {
                                        this.manager.owner.preapprovedLastLatitude = this.manager.owner.controller.getLocation().getLatitude();
                                        this.manager.owner.preapprovedLastLongitude = this.manager.owner.controller.getLocation().getLongitude();
                                        // Coordinates are stored as longs scaled by one million,
                                        // with 0.5 added before rounding. For example, latitude
                                        // 51.5 gives 51500000.5 to roundToLong.
                                        this.manager.owner.controller.getPrefsEditor().putLong("PreapprovedLastLatitude", AppContext.roundToLong(0.5 + this.manager.owner.preapprovedLastLatitude * 1000000.0));
                                        this.manager.owner.controller.getPrefsEditor().putLong("PreapprovedLastLongitude", AppContext.roundToLong(0.5 + this.manager.owner.preapprovedLastLongitude * 1000000.0));
                                        this.manager.owner.controller.applyPrefs();
                                        try
                                        {
                                            this.manager.owner.controller.getNotifier().queueNotification(1022, "", NotificationService.LEVEL_HIGH);
                                            Boolean anyLocation = true;
                                            Double currentLatitude = this.manager.owner.controller.getLocation().getLatitude();
                                            Double currentLongitude = this.manager.owner.controller.getLocation().getLongitude();
                                            // anyLocation stays true only when the current point
                                            // lies outside every stored area's radius. The first
                                            // area that contains it ends the loop.
                                            for (SpotSettings record : this.manager.owner.controller.getSettingsDb().getAllSettings())
                                            {
                                                if (GeoUtils.distance(currentLatitude, currentLongitude, record.latitude, record.longitude) <= record.radius)
                                                {
                                                    anyLocation = false;
                                                    break;
                                                }
                                            }
                                            if (anyLocation)
                                            {
                                                AppContext.log("APP Download preapproveds on the fly: " + currentLatitude.toString() + "," + currentLongitude.toString());
                                                // sendLocation requests areas for the current point.
                                                // associateBest is then retried once, and a second
                                                // failure queues 1021 and clears the approval.
                                                this.manager.owner.sendLocation(currentLatitude, currentLongitude, this.manager.owner.controller.getLocation().getRadius(), this.manager.owner.getRequestRange());
                                                if (!this.manager.owner.associateBest(this.manager.owner.lastMessage))
                                                {
                                                    this.manager.owner.controller.getNotifier().queueNotification(1021, "", NotificationService.LEVEL_HIGH);
                                                    this.manager.owner.clearApproval();
                                                }
                                            }
                                            else
                                            {
                                                AppContext.log("APP Still within downloaded area: " + currentLatitude.toString() + "," + currentLongitude.toString());
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            // Any exception in the download path ends with
                                            // notification 1023 and a cleared approval.
                                            this.manager.owner.controller.getNotifier().queueNotification(1023, "", NotificationService.LEVEL_HIGH);
                                            this.manager.owner.clearApproval();
                                        }
                                    }
                                }
                                else if (this.manager.owner.controller.getLocation().isWaiting())
                                {
                                    AppContext.log("APP Still waiting for location");
                                    this.manager.owner.handler.removeCallbacks(this.manager.owner.scanApprovalRunnable);
                                    this.manager.owner.handler.postDelayed(this.manager.owner.scanApprovalRunnable, this.manager.owner.captiveWaitTicks);
                                    AppContext.log("End Request Approval Task (location)");
                                    return null;
                                }
                                else
                                {
                                    // Location is neither good enough nor pending, so the task
                                    // queues 1026 and clears the approval.
                                    this.manager.owner.controller.getNotifier().queueNotification(1026, "", NotificationService.LEVEL_HIGH);
                                    this.manager.owner.clearApproval();
                                }
                            }

                            // Manual and near checks hold off giving up while recent scouting
                            // could still produce an association. Each check compares
                            // lastScoutTicks with a window ending at now.
                            if ((this.manager.owner.getState() == CheckMode.MANUAL_CHECK) || (this.manager.owner.getState() == CheckMode.NEAR_CHECK))
                            {
                                // This wait applies only when Wi-Fi is allowed, screen-on enabling
                                // is not, and a scan is running.
                                if (AppContext.isWifiAllowed() && !this.manager.owner.getAllowWifiEnablingScreenOn() && this.manager.owner.controller.getWifi().isScanning())
                                {
                                    AppContext.log("APP Still waiting for wifi scan");
                                    this.manager.owner.handler.removeCallbacks(this.manager.owner.scanApprovalRunnable);
                                    this.manager.owner.handler.postDelayed(this.manager.owner.scanApprovalRunnable, this.manager.owner.captiveWaitTicks);
                                    AppContext.log("End Request Approval Task (scanning)");
                                    return null;
                                }

                                // This holds when the last scout falls inside scoutRetryTicks. For
                                // example, with now 10000, a window of 3000 and a last scout at
                                // 8000, 8000 > 7000, so the retry is posted after
                                // captiveRetryTicks.
                                if (this.manager.owner.lastScoutTicks > (AppContext.nowTicks() - this.manager.owner.scoutRetryTicks))
                                {
                                    AppContext.log("APP Pause and wait to retry");
                                    this.manager.owner.handler.removeCallbacks(this.manager.owner.scanApprovalRunnable);
                                    this.manager.owner.handler.postDelayed(this.manager.owner.scanApprovalRunnable, this.manager.owner.captiveRetryTicks);
                                    AppContext.log("End Request Approval Task (retry)");
                                    return null;
                                }

                                if (this.manager.owner.lastScoutTicks > (AppContext.nowTicks() - this.manager.owner.scoutLongTicks))
                                {
                                    ArrayList configured = this.manager.owner.controller.getWifi().getConfiguredNetworks();
                                    if (configured.size() > 0)
                                    {
                                        for (NetworkEntry entry : this.manager.owner.controller.getWifi().getScanResultList(false))
                                        {
                                            // A scan entry counts when a configured network
                                            // matches it by SSID and BSSID, or by BSSID alone with
                                            // an empty SSID. One match is enough to wait
                                            // captiveTimeoutTicks for that network to associate.
                                            if ((this.manager.owner.controller.getWifi().findConfiguredNetwork(entry.ssid, entry.bssid, configured) != null) || (this.manager.owner.controller.getWifi().findConfiguredNetwork("", entry.bssid, configured) != null))
                                            {
                                                AppContext.log("APP Still waiting for configured wifi to associate");
                                                this.manager.owner.handler.removeCallbacks(this.manager.owner.scanApprovalRunnable);
                                                this.manager.owner.handler.postDelayed(this.manager.owner.scanApprovalRunnable, this.manager.owner.captiveTimeoutTicks);
                                                AppContext.log("End Request Approval Task (configured)");
                                                return null;
                                            }
                                        }
                                    }
                                }

                                if (this.manager.owner.lastScoutTicks > (AppContext.nowTicks() - this.manager.owner.scoutShortTicks))
                                {
                                    String currentAppName = this.manager.owner.controller.getForegroundPackage();
                                    // The check is case-insensitive on the foreground package
                                    // name, so any package containing datasaver delays the pass by
                                    // captiveDelayTicks.
                                    if (currentAppName.toLowerCase().contains("datasaver"))
                                    {
                                        AppContext.log("APP Still waiting for coexisting app to associate: " + currentAppName);
                                        this.manager.owner.handler.removeCallbacks(this.manager.owner.scanApprovalRunnable);
                                        this.manager.owner.handler.postDelayed(this.manager.owner.scanApprovalRunnable, this.manager.owner.captiveDelayTicks);
                                        AppContext.log("End Request Approval Task (coexist)");
                                        return null;
                                    }
                                }
                            }

                            // This is the give-up step, reached when no wait above returned. It
                            // queues 1021, sends Wi-Fi info for pendingRecord, may disable Wi-Fi
                            // by the same rule as above, and resets.
                            if ((this.manager.owner.getState() == CheckMode.NONE) || (this.manager.owner.getState() == CheckMode.MANUAL_CHECK) || (this.manager.owner.getState() == CheckMode.NEAR_CHECK) || (this.manager.owner.getState() == CheckMode.FAR_CHECK))
                            {
                                this.manager.owner.controller.getNotifier().queueNotification(1021, "", NotificationService.LEVEL_HIGH);
                                this.manager.owner.sendWifiInfo(this.manager.owner.pendingRecord);
                                if ((this.manager.owner.getEnabledWifiTicks() <= 0) && (!AppContext.isWifiAllowed()))
                                {
                                }
                                else if (this.manager.owner.controller.getWifi().isEnabled() && !this.manager.owner.controller.getWifi().isBusy())
                                {
                                    AppContext.log("APP Disabling wifi");
                                    this.manager.owner.disableWifi();
                                }
                                this.manager.owner.resetState();
                                AppContext.resetScan();
                                AppContext.resetConnect();
                            }
                        }
                    }
                }
                else
                {
                    // In the associated case, a current SSID that differs from the approved one,
                    // ignoring case, is taken as a network joined outside this flow and is
                    // approved as manually configured.
                    if (!this.manager.owner.getApprovedSsid().equalsIgnoreCase(this.manager.owner.controller.getWifi().getCurrentSsid()))
                    {
                        this.manager.owner.setAutoAssociated(false);
                        if ((this.manager.owner.getState() == CheckMode.NEAR_CHECK) || (this.manager.owner.getState() == CheckMode.FAR_CHECK))
                        {
                            // Only near and far checks queue the association notice and tell the
                            // supervisor that something changed.
                            this.manager.owner.controller.getNotifier().queueNotification(1002, this.manager.owner.controller.getWifi().getCurrentSsid(), NotificationService.LEVEL_DEFAULT);
                            this.manager.owner.controller.getSupervisor().notifyChanged();
                        }
                        AppContext.log("APP Approving a manually configured wifi");
                        // Approval starts in STARTING mode with the current BSSID and SSID, and
                        // checkApproval then runs against it.
                        this.manager.owner.applyApproval(CheckMode.STARTING, false, false, false, this.manager.owner.controller.getWifi().getCurrentBssid(), this.manager.owner.controller.getWifi().getCurrentSsid(), "");
                        this.manager.owner.checkApproval();
                    }
                }

                // Any pass that reaches here still in a check mode has that mode cleared, so the
                // next pass begins from a reset state.
                if ((this.manager.owner.getState() == CheckMode.MANUAL_CHECK) || (this.manager.owner.getState() == CheckMode.NEAR_CHECK) || (this.manager.owner.getState() == CheckMode.FAR_CHECK))
                {
                    this.manager.owner.resetState();
                }
            }
            catch (Exception e)
            {
                // Exceptions are logged, and the finally block still releases the approval.
                AppContext.logError(e);
            }
            finally
            {
                this.manager.owner.releaseApproval();
            }

            AppContext.log("End Request Approval Task");
        }
        AppContext.traceEnd();
        return null;
    }
}
