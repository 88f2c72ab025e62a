/*
 * Handles the button on a failed registration message by reopening the verify dialog, filled with
 * the username, email and password the RegistrationTask was created with.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

//---------------------------------------------------------------------------------------
class RegistrationRetryListener implements View.OnClickListener
{
    //---------------------------------------------------------------------------------------
    final RegistrationTask task;

    //---------------------------------------------------------------------------------------
    RegistrationRetryListener(RegistrationTask task)
    {
        this.task = task;
    }

    //---------------------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        try
        {
            // The task fields are final, so a retry always reopens with the values from the
            // attempt that failed.
            task.activity.showVerifyDialog(task.username, task.email, task.password);
        }
        catch (Exception e)
        {
            AppContext.logError(e);
        }
    }
    //---------------------------------------------------------------------------------------
}
