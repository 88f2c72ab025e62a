/*
 * Handles the button on the forgot-password result dialog. It closes the dialog and goes on to the
 * login dialog only when the activity's forgotEmail equals the msg_password_sent string, reaching
 * the activity through the ForgotPasswordTask it was given.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

//---------------------------------------------------------------------------------------
class ForgotPasswordClickListener implements View.OnClickListener
{
    //---------------------------------------------------------------------------------------
    private final ForgotPasswordTask task;

    //---------------------------------------------------------------------------------------
    ForgotPasswordClickListener(ForgotPasswordTask task)
    {
        this.task = task;
    }

    //---------------------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        try
        {
            task.activity.dismissDialog();
            if (task.activity.forgotEmail.equals(task.activity.getString(R.string.msg_password_sent)))
                task.activity.showLoginDialog();
        }
        catch (Exception e)
        {
            // Failures while dismissing or showing dialogs are logged rather than thrown back into
            // the click dispatch.
            AppContext.logError(e);
        }
    }
    //---------------------------------------------------------------------------------------
}
