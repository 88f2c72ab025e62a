/*
 * Builds and queues the notice shown once Wi-Fi has associated with an active network. It starts
 * from id 1002 at the default level, with the current SSID as the message. It then refines the
 * message from the preapproved settings record and its connection record, and then from the
 * buy-title connection record. The later source overrides the earlier one, and any override
 * message switches the id to 1003. A nonempty approved name raises the level to TYPE_CALL. Exactly
 * one notification is queued whenever a group is found.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class NotifyAssociationTask extends AsyncTask<Void,Void,Void>
{
    final NotifyAssociationRunnable runnable;

    NotifyAssociationTask(final NotifyAssociationRunnable _runnable)
    {
        super();
        this.runnable = _runnable;
    }

    @Override
    protected Void doInBackground(Void... passedParams)
    {
        return this.notifyAssociation(passedParams);
    }

    protected Void notifyAssociation(Void... passedParams)
    {
        AppContext.traceStart("NotifyAssociation");
        AppContext.log("Start Notify Association Task");
        try
        {
            // Association is checked again here because it may have changed since
            // NotifyAssociationRunnable scheduled this task. If Wi-Fi has since dropped, nothing
            // is queued.
            if (this.runnable.controller.controller.getWifi().isAssociated())
            {
                SpotGroup group = this.runnable.controller.getActiveNetwork();
                if (group != null)
                {
                    Integer notificationId = 1002;
                    String notificationMessage = "" + this.runnable.controller.controller.getWifi().getCurrentSsid();
                    Integer notificationLevel = NotificationService.LEVEL_DEFAULT;
                    // A settingsId of 0 skips every refinement, so the default id, SSID message
                    // and level are used. The buy-title and approved-name checks sit inside this
                    // block, so they still run when the settings lookup returns null.
                    if (group.settingsId != 0)
                    {
                        SpotSettings record = this.runnable.controller.controller.getSettingsDb().findSettingsById(group.settingsId);
                        if (record != null)
                        {
                            AppContext.log("APP Preapproved notification for " + record.type.toString() + " " + record.ssid + " " + record.label + ", " + group.network.toString() + " " + group.description);
                            // The record's SSID replaces the message only when it is nonempty and
                            // differs from the current SSID, ignoring case. For example, a record
                            // "Cafe" against current "cafe" keeps the current SSID as the message.
                            if ((record.ssid.length() > 0) && !record.ssid.equalsIgnoreCase(this.runnable.controller.controller.getWifi().getCurrentSsid()))
                            {
                                notificationMessage = record.ssid;
                            }
                            ConnectionRecord connection = this.runnable.controller.controller.getSettingsDb().findRecord(record.recordKey);
                            if (connection != null)
                            {
                                AppContext.log("APP Preapproved trader notification for " + connection.traderName + ", " + connection.message + ", " + connection.overrideMessage);
                                if (connection.message.length() > 0)
                                {
                                    notificationMessage = connection.message;
                                }
                                // The override message is checked after the plain message, so when
                                // both are set the override wins and the id becomes 1003.
                                if (connection.overrideMessage.length() > 0)
                                {
                                    notificationId = 1003;
                                    notificationMessage = connection.overrideMessage;
                                }
                            }
                        }
                        // This lookup runs after the preapproved one, so a matching buy-title
                        // record replaces any message or id chosen above.
                        if (this.runnable.controller.getBuyTitle().length() > 0)
                        {
                            ConnectionRecord connection = this.runnable.controller.controller.getSettingsDb().findRecord(this.runnable.controller.getBuyTitle());
                            if (connection != null)
                            {
                                AppContext.log("APP Approved trader notification for " + connection.traderName + ", " + connection.message + ", " + connection.overrideMessage);
                                if (connection.message.length() > 0)
                                {
                                    notificationMessage = connection.message;
                                }
                                if (connection.overrideMessage.length() > 0)
                                {
                                    notificationId = 1003;
                                    notificationMessage = connection.overrideMessage;
                                }
                            }
                        }
                        // The level is chosen separately from the message: a nonempty approved
                        // name gives TYPE_CALL whichever message was picked.
                        if (this.runnable.controller.getApprovedName().length() > 0)
                        {
                            notificationLevel = NotificationService.TYPE_CALL;
                        }
                    }
                    this.runnable.controller.controller.getNotifier().queueNotification(notificationId, notificationMessage, notificationLevel);
                }
            }
        }
        catch (Exception e)
        {
            // Errors are logged without rethrowing, so traceEnd below still runs.
            AppContext.logError(e);
        }
        AppContext.traceEnd();
        return null;
    }
}
