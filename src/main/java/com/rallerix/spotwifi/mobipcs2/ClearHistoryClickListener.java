/*
 * Click handler that resets the owner's navigator if there is one, shows the loading dialog and
 * starts a ClearHistoryTask, which clears the data in the background and hides the dialog when
 * done.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ClearHistoryClickListener implements View.OnClickListener {
    final SpotWiFi owner;

    ClearHistoryClickListener(SpotWiFi owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        try {
            if (this.owner.navigator != null) {
                this.owner.navigator.reset();
            }
            this.owner.showLoadingDialog();
            ClearHistoryTask refreshTask = new ClearHistoryTask(this);
            refreshTask.execute();
        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
