/*
 * Asks the web service, on a background thread, to send a password reset for one email address,
 * then reports the outcome on the UI thread. requestPasswordReset returns either an empty string
 * or a message, and showForgotPasswordResult picks the dialog from that string. The success dialog
 * wires in ForgotPasswordClickListener, which reads this task's activity.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

//---------------------------------------------------------------------------------------
class ForgotPasswordTask extends AsyncTask<Void, Void, String>
{
    //---------------------------------------------------------------------------------------
    final SpotWiFi activity;
    final String email;

    //---------------------------------------------------------------------------------------
    ForgotPasswordTask(SpotWiFi activity, String email)
    {
        this.activity = activity;
        this.email = email;
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected String doInBackground(Void... values)
    {
        return requestPasswordReset(values);
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(String result)
    {
        showForgotPasswordResult(result);
    }

    //---------------------------------------------------------------------------------------
    protected String requestPasswordReset(Void... values)
    {
        AppContext.threadStart("ForgotPassword");
        // showForgotPasswordResult treats an empty result as success, so this stays empty unless
        // the server refuses the request or the request fails.
        String result = "";

        try
        {
            String data = SpotWiFi.core.getWebService().forgotPassword(email);
            JSONObject response = SpotWiFi.core.getWebService().parseResponse(data);

            // A response whose mid is 1000 leaves result empty, while any other mid makes the
            // server's mes text the result, which is shown to the user as it is.
            if (Integer.valueOf(response.getInt("mid")) != 1000)
                result = response.getString("mes");
        }
        catch (JSONException je)
        {
            // JSONException is caught before the general handler, so a missing mid or mes field is
            // logged with a Forgot Password prefix. In both handlers the exception text becomes
            // the message shown.
            AppContext.log("Forgot Password: " + je.toString());
            result = je.toString();
        }
        catch (Exception e)
        {
            AppContext.logException(e,false);
            result = e.toString();
        }

        AppContext.threadEnd();
        return result;
    }

    //---------------------------------------------------------------------------------------
    protected void showForgotPasswordResult(String result)
    {
        try
        {
            activity.hideLoadingDialog();
            // A non-empty result appears as a plain message, and only the empty one gets the
            // titled password-sent dialog with its click listener.
            if (result.length() > 0)
            {
                activity.showMessage(result);
            }
            else
                activity.showMessage(activity.getString(R.string.TITLE_FORGOT_PASSWORD),
                activity.getString(R.string.TITLE_PASSWORD_SENT),new ForgotPasswordClickListener(this));
        }
        catch (Exception e)
        {
            AppContext.logError(e);
        }
    }
    //---------------------------------------------------------------------------------------
}
