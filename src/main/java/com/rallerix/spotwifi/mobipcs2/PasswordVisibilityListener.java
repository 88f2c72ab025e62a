/*
 * Switches whether the password field inside the activity's message view shows its text, following
 * the checked state of the ToggleButton that was clicked.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

//---------------------------------------------------------------------------------------
class PasswordVisibilityListener implements View.OnClickListener
{
    //---------------------------------------------------------------------------------------
    private final SpotWiFi activity;

    //---------------------------------------------------------------------------------------
    PasswordVisibilityListener(SpotWiFi activity)
    {
        this.activity = activity;
    }

    //---------------------------------------------------------------------------------------
    /**
     * Shows or hides the password in the message view, keeping the cursor position.
     */
    @Override
    public void onClick(View view)
    {
        try
        {
            EditText txtPassword = (EditText) activity.getMessageView().findViewById(R.id.txtPassword);
            // The cursor end is read before the input type changes, because setInputType can reset
            // the selection, and setSelection below puts it back.
            Integer selection = txtPassword.getSelectionEnd();

            // The clicked view is cast to ToggleButton, so attaching this listener to any other
            // view type raises ClassCastException, which the catch below only logs.
            if (((ToggleButton) view).isChecked())
            {
                txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            else
                txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            txtPassword.setSelection(selection);
        }
        catch (Exception e)
        {
            AppContext.logError(e);
        }
    }
    //---------------------------------------------------------------------------------------
}
