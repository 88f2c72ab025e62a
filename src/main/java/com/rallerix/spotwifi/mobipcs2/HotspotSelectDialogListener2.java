/*
 * Dialog click handler that takes the NetworkEntry at the chosen index. It passes that entry's
 * bssid, ssid, security and level to the activity's hotspot dialog update, with true as the first
 * argument.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;

import java.util.ArrayList;

class HotspotSelectDialogListener2 implements android.content.DialogInterface.OnClickListener {
    final SpotWiFi activity;
    final ArrayList items;

    HotspotSelectDialogListener2(SpotWiFi spotwifi, ArrayList arraylist) {
        activity = spotwifi;
        items = arraylist;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        try {
            // items must hold NetworkEntry objects in the dialog's list order; a wrong type or
            // index is caught and logged.
            activity.updateHotspotDialog(true, ((NetworkEntry) items.get(i)).bssid, ((NetworkEntry) items.get(i)).ssid,
                    ((NetworkEntry) items.get(i)).security, ((NetworkEntry) items.get(i)).level);
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
