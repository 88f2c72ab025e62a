/*
 * Imports account settings from a backup on a background thread, then shows the import's returned
 * string on the UI thread. fetchBackup yields that string, or an empty one if the import threw.
 * showRestoreResult hides the loading dialog and adds a message with RestoreClickListener only for
 * a non-empty string.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

//---------------------------------------------------------------------------------------
class RestoreTask extends AsyncTask<Void, Void, String>
{
    //---------------------------------------------------------------------------------------
    final RestoreBackupClickListener owner;

    //---------------------------------------------------------------------------------------
    RestoreTask(RestoreBackupClickListener owner)
    {
        this.owner = owner;
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected String doInBackground(Void... values)
    {
        return fetchBackup(values);
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(String result)
    {
        showRestoreResult(result);
    }

    //---------------------------------------------------------------------------------------
    protected String fetchBackup(Void... values)
    {
        AppContext.threadStart("Restore");
        String result = "";

        try
        {
            result = owner.activity.importAccountSettings();
        }
        catch (Exception e)
        {
            // An exception leaves result empty, so the post step only hides the loading dialog and
            // shows no message.
            AppContext.logError(e);
        }

        AppContext.threadEnd();
        return result;
    }

    //---------------------------------------------------------------------------------------
    protected void showRestoreResult(String result)
    {
        try
        {
            owner.activity.hideLoadingDialog();
            // With an empty result no dialog or RestoreClickListener is created, so the
            // next-screen choice that listener makes never happens.
            if (result.length() > 0)
            {
                owner.activity.showMessage(result, "", new RestoreClickListener(this));
            }
        }
        catch (Exception e)
        {
            try
            {
                AppContext.logError(e);
            }
            catch (Exception e2){ AppContext.logError(e2); }
        }
    }
    //---------------------------------------------------------------------------------------
}
