/*
 * Click handler that looks up the share for the hotspot id captured at construction in the share
 * store and opens the hotspot editor on it, passing null as the second argument; failures are
 * logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ShareAcceptListener implements View.OnClickListener {
    final SpotWiFi owner;
    final Long hotspotId;

    ShareAcceptListener(SpotWiFi owner, Long hotspotId) {
        this.owner = owner;
        this.hotspotId = hotspotId;
    }

    @Override
    public void onClick(View view) {
        try {
            owner.showHotspotEditor(SpotWiFi.core.getShareStore().lookupShare(hotspotId), null);
        } catch (Exception e1) {
            AppContext.logError(e1);
        }
    }
}
