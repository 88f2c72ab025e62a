/*
 * Registers an account with the web service on a background thread and, on success, stores the
 * details in the core account and provisions the device. register encodes its outcome as a string:
 * a server or exception message on failure, or "1" or "0" on success. showRegistrationResult maps
 * that string to a dialog. The retry and continue listeners it creates read the task's credentials
 * and provisioned flag after the background work is done.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

//---------------------------------------------------------------------------------------
class RegistrationTask extends AsyncTask<Void, Void, String>
{
    //---------------------------------------------------------------------------------------
    final SpotWiFi activity;
    final String username;
    final String email;
    final String password;
    /**
     * Set only by the provisioning call on success, so it stays false when registration is refused
     * or throws before that point.
     */
    Boolean provisioned = false;

    //---------------------------------------------------------------------------------------
    RegistrationTask(SpotWiFi activity, String username, String email, String password)
    {
        this.activity = activity;
        this.username = username;
        this.email = email;
        this.password = password;
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected String doInBackground(Void... values)
    {
        return register(values);
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(String result)
    {
        showRegistrationResult(result);
    }

    //---------------------------------------------------------------------------------------
    protected String register(Void... values)
    {
        AppContext.threadStart("Registration");
        String result = "";

        try
        {
            String data = SpotWiFi.core.getWebService().register(username, email, email, password);
            JSONObject response = SpotWiFi.core.getWebService().parseResponse(data);

            // Any mid other than 1000 counts as a refusal, and the server's mes text is returned
            // for display.
            if (Integer.valueOf(response.getInt("mid")) != 1000)
                result = response.getString("mes");
            else
            {
                JSONObject pro = response.optJSONObject("pro");
                // The pro flag is changed only when a pro object came back. It becomes true only
                // if its val is true and the lower-cased email ends with the fixed domain below.
                if (pro != null)
                    SpotWiFi.core.getAccount().setProEnabled(pro.optBoolean("val", false)
                            && email.toLowerCase().endsWith("@company.example"));

                SpotWiFi.core.getAccount().setUsername(username);
                SpotWiFi.core.getAccount().setEmail(email);
                SpotWiFi.core.getAccount().setCredentials(email, password);
                SpotWiFi.core.getAccount().setDeviceInfo(SpotWiFi.core.getSystemInfo().getOs(),
                        SpotWiFi.core.getSystemInfo().getProductId(), 0L, SpotWiFi.core.getAccount().getDeviceData());
                // For example, no pro object gives "1", a pro object without a new key defaults to
                // 1 and gives "1", and pro with new set to 0 gives "0".
                result = (pro == null || pro.optInt("new", 1) != 0) ? "1" : "0";
                // Provisioning runs after the account fields are stored. If it throws, the catch
                // below replaces result with the exception text, so an error is shown although the
                // account was already updated.
                provisioned = SpotWiFi.core.getProvisioning().provision();
            }
        }
        catch (JSONException je)
        {
            AppContext.log("Provisioning: " + je.toString());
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
    protected void showRegistrationResult(String result)
    {
        try
        {
            activity.hideLoadingDialog();
            // Strings longer than one character are errors and get the retry button. "1" shows
            // account_registered and "0" shows account_updated, both with the continue button.
            if (result.length() > 1)
                activity.showMessage(result,new RegistrationRetryListener(this));
            else
                activity.showMessage((result.equals("1") ?
                                activity.getString(R.string.account_registered) : activity.getString(R.string.account_updated)),
                        new RegistrationContinueListener(this));
        }
        catch (Exception e)
        {
            AppContext.logError(e);
        }
    }
    //---------------------------------------------------------------------------------------
}
