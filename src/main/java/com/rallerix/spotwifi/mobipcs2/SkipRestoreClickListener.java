/*
 * Handles declining the backup restore after login. It logs the choice and moves on by the same
 * allowSidebarAnim rule as RestoreClickListener, to the intro when the flag is set and to the
 * account view otherwise.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

//---------------------------------------------------------------------------------------
class SkipRestoreClickListener implements View.OnClickListener
{
    //---------------------------------------------------------------------------------------
    private final SpotWiFi activity;

    //---------------------------------------------------------------------------------------
    SkipRestoreClickListener(SpotWiFi activity)
    {
        this.activity = activity;
    }

    //---------------------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        AppContext.log("Don't restore backup after login");
        if (activity.allowSidebarAnim)
        {
            activity.continueToIntro();
        }
        else
            activity.showAccountView();
    }
    //---------------------------------------------------------------------------------------
}
