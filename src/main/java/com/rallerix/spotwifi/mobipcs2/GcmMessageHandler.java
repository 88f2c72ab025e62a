/*
 * Reacts to incoming GCM intents: a RECEIVE intent whose "from" extra matches the expected sender
 * triggers a server update request and a broadcast announcing it. Device registration and the
 * registration id are delegated to GCMIntentService.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Intent;

public class GcmMessageHandler
{
    private AppContext app = null;
    private String senderName = "";

    public GcmMessageHandler(AppContext appMain)
    {
        try
        {
            app = appMain;
        }
        catch (Exception e)
        {
            AppContext.logException(e);
        }
    }

    public String getRegistrationId()
    {
        return GCMIntentService.getGcmDeviceId();
    }
    
    public void registerApp(AppContext appMain)
    {
        GCMIntentService.registerWithGcm(appMain);
    }
    
    /**
     * Returns true once the sender matches, even if requestUpdate or the broadcast then throws. A
     * null intent, another action or another sender returns false, and exceptions such as a null
     * action are logged rather than thrown.
     */
    public Boolean handleGcmIntent(Intent intent)
    {
        Boolean parsedIntent = false;
        if (intent != null)
        {
            try
            {
                if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
                {
                    String msgFrom = intent.getExtras().getString("from");
                    // Calls equals on the extra, so a message without "from" throws
                    // NullPointerException, which the catch below logs.
                    if (msgFrom.equals("YOUR_GCM_SENDER_ID"))
                    {
                        parsedIntent = true;
                        app.getServerClient().requestUpdate();
                        // Receivers of this action get this package's name and the app version as
                        // extras.
                        Intent intentOut = new Intent("com.rallerix.ACTION_RECEIVED");
                        intentOut.putExtra("FROM", AppContext.getContext().getPackageName());
                        intentOut.putExtra("VERSION", AppContext.getVersion());
                        AppContext.getContext().sendBroadcast(intentOut);
                        AppContext.log("GCM message processed");
                    }
                    else
                    {
                        AppContext.log("GCM message is not from ExampleCo: " + intent.getExtras().getString("from"));
                    }
                }
            }
            catch (Exception e)
            {
                AppContext.logException(e);
            }
        }
        return parsedIntent;
    }
}
