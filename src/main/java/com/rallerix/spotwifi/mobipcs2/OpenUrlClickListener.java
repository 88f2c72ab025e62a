/*
 * Click handler that opens its stored URL with an ACTION_VIEW intent started from the activity,
 * and does nothing when the URL is empty.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class OpenUrlClickListener implements android.view.View.OnClickListener {
    final SpotWiFi activity;
    final String url;

    OpenUrlClickListener(SpotWiFi spotwifi, String s) {
        activity = spotwifi;
        url = s;
    }

    public void onClick(View view) {
        try {
            // A null URL throws here and is logged, as is the exception startActivity throws when
            // no app can handle the URL.
            if (url.length() > 0) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            }
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
