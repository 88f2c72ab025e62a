/*
 * Fills the edit dialog from the hotspot picked in a selection list. The picked entry's bssid,
 * with its first character upper-cased, goes into the item label. The raw bssid fills the address
 * and header labels, and the ssid fills the hotspot label.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.widget.TextView;

import java.util.ArrayList;

class HotspotSelectDialogListener implements DialogInterface.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;
    /**
     * Raw list. Each item is cast to NetworkEntry on use.
     */
    final ArrayList hotspots;

    HotspotSelectDialogListener(SpotWiFi activity, ArrayList hotspots) {
        this.activity = activity;
        this.hotspots = hotspots;
    }

    @Override
    public void onClick(DialogInterface dialog, int index) {
        try {
            String hotspotTitle = ((NetworkEntry)hotspots.get(index)).bssid;
            // Only the first character is upper-cased and an empty bssid is left as it is.
            // Example: "home" becomes "Home", and "a" becomes "A".
            if (hotspotTitle.length() == 1)
                hotspotTitle = hotspotTitle.toUpperCase();
            else if (hotspotTitle.length() > 1)
                hotspotTitle = hotspotTitle.substring(0,1).toUpperCase() + hotspotTitle.substring(1);
            ((TextView)activity.getMessageView().findViewById(R.id.lblEditItem)).setText(hotspotTitle);
            ((TextView)activity.getMessageView().findViewById(R.id.lblEditAddress)).setText(((NetworkEntry)hotspots.get(index)).bssid);
            ((TextView)activity.getMessageView().findViewById(R.id.lblEditHdr)).setText(((NetworkEntry)hotspots.get(index)).bssid);
            ((TextView)activity.getMessageView().findViewById(R.id.lblEditHotspot)).setText(((NetworkEntry)hotspots.get(index)).ssid);
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
