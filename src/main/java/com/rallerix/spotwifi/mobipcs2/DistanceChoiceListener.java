/*
 * Dialog choice handler that shows the picked distance label in the preferences description and
 * sets the approval manager's distance units from that label.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.widget.TextView;

import java.util.ArrayList;

class DistanceChoiceListener implements DialogInterface.OnClickListener {
    final SpotWiFi owner;
    final ArrayList entries;

    DistanceChoiceListener(SpotWiFi owner, ArrayList entries) {
        this.owner = owner;
        this.entries = entries;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            TextView description = (TextView) owner.findViewById(R.id.txtPreferencesDistanceDescription);
            // which indexes the entries list given to the constructor; an index outside it throws
            // here and is only logged, leaving both the text and the units unchanged.
            String label = (String) entries.get(which);

            description.setText(label);

            // Any label starting with the English item string selects ENGLISH; every other label
            // selects METRIC.
            SpotWiFi.core.getApprovalManager().setDistanceUnits(label.startsWith(owner.getString(R.string.preferencesDistanceEnglishItem)) ? Language.ENGLISH : Language.METRIC);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
