/*
 * Puts the tapped suggestion into the location search field and applies it. Nothing happens while
 * the activity's overlayItems list is null, and an index past its end is ignored.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

class SuggestionItemClickListener implements AdapterView.OnItemClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;

    SuggestionItemClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView adapter, View view, int index, long id)
    {
        try {
            if (activity.overlayItems != null) {
                EditText txtSearch = (EditText) activity.findViewById(R.id.txtLocation);
                // mapReady is cleared before the bounds check, so it becomes false even when the
                // index is out of range and nothing is applied.
                activity.mapReady = false;
                if (index < activity.overlayItems.size()) {
                    txtSearch.setText((CharSequence) activity.overlayItems.get(index));
                    activity.applySelection();
                }
            }
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
