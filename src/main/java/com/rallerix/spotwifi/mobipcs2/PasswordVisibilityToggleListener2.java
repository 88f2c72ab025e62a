/*
 * Switches the message view's txtPassword field between visible text and masked password input
 * each time the ToggleButton it listens to is clicked, by the same steps as
 * PasswordVisibilityListener.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

//---------------------------------------------------------------------------------------
class PasswordVisibilityToggleListener2 implements View.OnClickListener
{
    //---------------------------------------------------------------------------------------
    private final SpotWiFi activity;

    //---------------------------------------------------------------------------------------
    PasswordVisibilityToggleListener2(SpotWiFi activity)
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
            // Saved first because changing the input type can move the cursor, and the
            // setSelection call at the end restores this index.
            Integer selection = txtPassword.getSelectionEnd();

            // Checked shows the text and unchecked goes back to masked input. A view that is not a
            // ToggleButton fails the cast, and the error is only logged.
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
