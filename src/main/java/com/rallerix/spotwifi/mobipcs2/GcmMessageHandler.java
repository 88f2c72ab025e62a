package com.rallerix.spotwifi.mobipcs2;

import android.content.Intent;

public class GcmMessageHandler
{
    private AppLog app = null;
    private String senderName = "";

    public GcmMessageHandler(AppLog appMain)
    {
        try
        {
            app = appMain;
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    public String getRegistrationId()
    {
        return GCMIntentService.getDeviceId();
    }
    
    public void registerApp(AppLog appMain)
    {
        GCMIntentService.registerWithGcm(appMain);
    }
    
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
                    if (msgFrom.equals("YOUR_GCM_SENDER_ID"))
                    {
                        parsedIntent = true;
                        app.getServerClient().requestUpdate();
                        Intent intentOut = new Intent("com.rallerix.ACTION_RECEIVED");
                        intentOut.putExtra("FROM", AppLog.getContext().getPackageName());
                        intentOut.putExtra("VERSION", AppLog.getVersion());
                        AppLog.getContext().sendBroadcast(intentOut);
                        AppLog.log("GCM message processed");
                    }
                    else
                    {
                        AppLog.log("GCM message is not from ExampleCo: " + intent.getExtras().getString("from"));
                    }
                }
            }
            catch (Exception e)
            {
                AppLog.logException(e);
            }
        }
        return parsedIntent;
    }
}
