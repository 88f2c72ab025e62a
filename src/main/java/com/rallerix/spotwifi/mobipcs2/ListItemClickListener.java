/*
 * Handles a tap on an entry of the list dialog. If the dialog is open it is dismissed, the dialog
 * state is cleared and the message state is popped. The tapped position is then passed to the
 * activity's dialogClickListener.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import java.util.ArrayList;

class ListItemClickListener implements OnItemClickListener {

	final SpotWiFi spotWiFi;
	final ArrayList items;
	ListItemClickListener (SpotWiFi spotWiFi, ArrayList items) { this.spotWiFi = spotWiFi; this.items = items; }
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
		try { 
			// The outer listener is read before dialog state is reset. It is later called with
			// dialog3, which is null whenever the block below has run.
			DialogInterface.OnClickListener dialogClickListener = spotWiFi.dialogClickListener; 
			// The items entry is read only for the log, so position must be a valid index into
			// items or the call ends in the catch.
			if (spotWiFi.dialog3 != null) {
				AppContext.log(">>> DISMISS LIST with \"" + (String)items.get(position) + "\"");
				spotWiFi.dialog3.dismiss();
				spotWiFi.dialog3 = null;
				spotWiFi.dialogTag = "";
				spotWiFi.dialogKey = "";
				spotWiFi.popMessageState();
			}
			dialogClickListener.onClick(spotWiFi.dialog3, position); 
		} catch (Exception e) {AppContext.logError(e);} 	
	}
}
