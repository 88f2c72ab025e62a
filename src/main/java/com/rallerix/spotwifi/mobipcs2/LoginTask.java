/*
 * Logs in with a username and password off the main thread and shows the outcome on it. The
 * background step requests a token and parses the reply. When the reply's "mid" code is 1000, it
 * stores the profile, credentials and account in the approval manager, reloads the database and
 * records the subscription status in loggedIn. It returns an empty string on success and the error
 * text otherwise. onPostExecute then either shows that message or closes the dialog and passes
 * loggedIn to the activity.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

class LoginTask extends AsyncTask<Void,Void,String> {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;
    final String username;
    final String password;
    /**
     * Written by the background step and read by onPostExecute. AsyncTask runs onPostExecute after
     * doInBackground has finished, so the value is set by then.
     */
    Boolean loggedIn = false;

    LoginTask(SpotWiFi activity, String username, String password) {
        this.activity = activity;
        this.username = username;
        this.password = password;
    }

    @Override protected String doInBackground(Void... params) {
        return login(params);
    }

    @Override protected void onPostExecute(String result) {
        showLoginResult(result);
    }

    protected String login(Void... params) {
        AppContext.logStart("Login");
        String errorMessage = "";
        try {
            String response = SpotWiFi.core.getAccountService().requestToken(username, password);
            JSONObject json = SpotWiFi.core.getAccountService().parseResponse(response);
            Integer errorCode = json.getInt("mid");
            if (errorCode == 1000) {
                JSONObject res = json.getJSONObject("pro");
                // When the profile has no "nam" value, the activity's current user name is stored
                // instead.
                SpotWiFi.core.getApprovalManager().setName(res.optString("nam", activity.getUserName()));
                // Developer status needs both the profile flag "val" and a username ending in a
                // fixed domain, compared after lower-casing.
                SpotWiFi.core.getApprovalManager().setDeveloper(res.optBoolean("val", false) && username.toLowerCase().endsWith("@company.example"));
                SpotWiFi.core.getApprovalManager().setEmail(username);
                SpotWiFi.core.getApprovalManager().setCredentials(username, password);
                // The registration preference and pending flag change only when the activity's
                // allowSidebarAnim is set.
                if (activity.allowSidebarAnim) {
                    SpotWiFi.core.getPreferenceEditor().putString("FirstTimeRegistered", "LoggedIn");
                    SpotWiFi.core.setRegistrationPending(false);
                }

                SpotWiFi.core.getDatabase().reload();
                SpotWiFi.core.getApprovalManager().setAccount(SpotWiFi.core.getDeviceInfo().getDeviceId(), SpotWiFi.core.getDeviceInfo().getDeviceModel(),0L, SpotWiFi.core.getApprovalManager().getRequestLongRange());
                loggedIn = SpotWiFi.core.getSubscriptionManager().isSubscribed();
            } else {
                errorMessage = json.getString("mes");
            }
        } catch (JSONException err) {
            AppContext.logInfo("Login: " + err.toString());
            errorMessage = err.toString();
        } catch (Exception err) {
            AppContext.logError(err, false);
            errorMessage = err.toString();
        }
        AppContext.logEnd();
        return errorMessage;
    }

    protected void showLoginResult(String errorMessage) {
        try {
            activity.hideLoadingDialog();
            if (errorMessage.length() > 0)
                activity.showMessage(errorMessage);
            else
            {
                activity.dismissDialog();
                activity.handleAccountState(loggedIn);
            }
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
