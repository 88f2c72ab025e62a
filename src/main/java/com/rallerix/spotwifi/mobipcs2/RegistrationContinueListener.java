/*
 * Handles the continue button shown after a successful registration. It passes the task's
 * provisioned flag to the activity's account-state handling and then shows the account view.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

//---------------------------------------------------------------------------------------
class RegistrationContinueListener implements View.OnClickListener
{
    //---------------------------------------------------------------------------------------
    final RegistrationTask task;

    //---------------------------------------------------------------------------------------
    RegistrationContinueListener(RegistrationTask task)
    {
        this.task = task;
    }

    //---------------------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        try
        {
            // provisioned is read only after the background work has finished, since the dialog
            // holding this button is built in onPostExecute.
            task.activity.handleAccountState(task.provisioned);
            task.activity.showAccountView();
        }
        catch (Exception e)
        {
            AppContext.logError(e);
        }
    }
    //---------------------------------------------------------------------------------------
}
