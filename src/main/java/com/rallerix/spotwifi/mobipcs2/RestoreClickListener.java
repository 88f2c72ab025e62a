/*
 * Handles the button on the restore result message and picks the next screen by the activity's
 * allowSidebarAnim flag: the intro when it is set, the account view otherwise. The activity is
 * reached through the task's owning RestoreBackupClickListener.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

//---------------------------------------------------------------------------------------
class RestoreClickListener implements View.OnClickListener
{
    //---------------------------------------------------------------------------------------
    private final RestoreTask task;

    //---------------------------------------------------------------------------------------
    RestoreClickListener(RestoreTask task)
    {
        this.task = task;
    }

    //---------------------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        if (task.owner.activity.allowSidebarAnim)
        {
            task.owner.activity.continueToIntro();
        }
        else
            task.owner.activity.showAccountView();
    }
    //---------------------------------------------------------------------------------------
}
