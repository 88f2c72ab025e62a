/*
 * Routes taps in the frequent networks list. Rows below frequentList.size() open the saved spot
 * whose ssid equals the row text. The next two rows ask for confirmation before the bulk disable
 * or enable actions, and the confirm listeners read this object's activity, savedList and entries
 * fields when the user agrees.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class FrequentAndActionItemClickListener implements AdapterView.OnItemClickListener {

    final SpotWiFi activity;
    /**
     * Row strings for the list's leading rows, matched by position.
     */
    final ArrayList frequentList;
    final ArrayList savedList;
    /**
     * Extra spots that the disable-all confirmation disables along with savedList.
     */
    final ArrayList entries;

    FrequentAndActionItemClickListener(SpotWiFi activity, ArrayList frequentList, ArrayList savedList, ArrayList entries) {
        this.activity = activity;
        this.frequentList = frequentList;
        this.savedList = savedList;
        this.entries = entries;
    }

    @Override
    public void onItemClick(AdapterView param, View v, int bssidIndex, long index) {
        // For example, with three frequent entries, rows 0 to 2 open networks, row 3 asks to
        // disable all and row 4 asks to enable all. Any row beyond that is ignored.
        try {
            // The list holds one row per network name, so the row's name is matched against
            // savedList exactly and case-sensitively. If nothing matches, the click does nothing.
            if (bssidIndex < frequentList.size()) {
                String bssid = (String) frequentList.get(bssidIndex);
                RankedSpot rankedSpot = null;
                for (Object obj : savedList)
                    if (bssid.equals(((RankedSpot) obj).ssid)) {
                        rankedSpot = (RankedSpot) obj;
                        break;
                    }
                if (rankedSpot != null) {
                    AppContext.log(">>> FREQUENT: " + rankedSpot.bssid);
                    SpotWiFi.openFrequentHotspot(activity, rankedSpot.ssid, rankedSpot.bssid, rankedSpot.capabilities, rankedSpot.password, true);
                    // The spot is marked used only after the open call returns without throwing. A
                    // thrown exception skips the mark and is logged.
                    SpotWiFi.core.getFrequentSpots().markUsed(rankedSpot);
                }
            } else if (bssidIndex == frequentList.size()) {
                // The two rows after the frequent spots are the bulk actions
                activity.showMessage2(
                        activity.getString(R.string.label_frequent_auto_reconnect_disable),
                        activity.getString(R.string.label_frequent_auto_reconnect_disable_warning),
                        new ConfirmForgetAllClickListener(this));
            } else if (bssidIndex == frequentList.size() + 1) {
                activity.showMessage2(
                        activity.getString(R.string.label_frequent_auto_reconnect_enable),
                        activity.getString(R.string.label_frequent_auto_reconnect_enable_warning),
                        new ConfirmForgetClickListener(this));
            }
        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
