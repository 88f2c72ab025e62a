/*
 * Runs the suspend action that matches the dropdown's current text: five minutes, two hours, or
 * until resumed.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class SuspendOptionClickListener implements View.OnClickListener {

    final SpotWiFi activity;

    SuspendOptionClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            String selection = activity.getDropdownSelection();

            // Each check is separate and compares exactly against the localized label text. Text
            // matching none of the three does nothing, and a null selection throws and is logged.
            if (selection.equals(activity.getString(R.string.label_autosuspend_option_5min)))
                activity.btnHomeSuspend5Minutes(null);
            if (selection.equals(activity.getString(R.string.label_autosuspend_option_2hr)))
                activity.btnHomeSuspend2Hours(null);
            if (selection.equals(activity.getString(R.string.label_autosuspend_option_till_resume)))
                activity.btnHomeSuspendUntilIResume(null);

        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
