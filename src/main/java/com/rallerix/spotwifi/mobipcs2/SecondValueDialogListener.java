package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.widget.TextView;

import java.util.ArrayList;

class SecondValueDialogListener implements android.content.DialogInterface.OnClickListener {
    final SpotWiFi activity;
    final ArrayList items;

    SecondValueDialogListener(SpotWiFi spotwifi, ArrayList arraylist) {
        activity = spotwifi;
        items = arraylist;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        try {
            TextView textview = (TextView) activity.getConnectView().findViewById(R.id.connect_phase2);
            // items must hold CharSequence values in the dialog's list order. The chosen value
            // fills the phase 2; a cast or index error is logged.
            CharSequence s = (CharSequence) items.get(i);
            textview.setText(s);
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
