/*
 * Shows the activity's loading dialog, then starts a new RestoreTask built with this listener. The
 * dialog is shown first, so it is already up while the task runs.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class RestoreBackupClickListener implements View.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;

    RestoreBackupClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        AppContext.logInfo("Restore backup after login");
        activity.showLoadingDialog();
        new RestoreTask(this).execute();
    }
}
