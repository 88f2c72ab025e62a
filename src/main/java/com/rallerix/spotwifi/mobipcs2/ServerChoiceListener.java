/*
 * Dialog choice handler that runs the chosen entry through the activity's getLineDescription,
 * shows the result in the login server description and stores it as the app's server setting.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.widget.TextView;

import java.util.ArrayList;

class ServerChoiceListener implements DialogInterface.OnClickListener {
    final SpotWiFi owner;
    final ArrayList entries;

    ServerChoiceListener(SpotWiFi owner, ArrayList entries) {
        this.owner = owner;
        this.entries = entries;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes the entries list. An out-of-range index or a non-String entry throws and
        // is logged before the text or the setting changes.
        try {
            TextView description = (TextView) owner.findViewById(R.id.txtLoginServerDescription);

            // Set the description to the selected option.
            description.setText(owner.getLineDescription((String) entries.get(which)));

            // Store the selected server.
            SpotWiFi.core.getAppSettings().setServer(owner.getLineDescription((String) entries.get(which)));
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
