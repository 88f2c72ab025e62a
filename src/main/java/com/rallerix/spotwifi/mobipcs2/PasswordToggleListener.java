/*
 * Shows or hides the text of the message view's main input field, following the checked state of
 * the clicked toggle button. It works the same way as ConfirmPasswordToggleListener but targets
 * message_input.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

class PasswordToggleListener implements View.OnClickListener
{
	final SpotWiFi spotWiFi;
	
	PasswordToggleListener(SpotWiFi spotWiFi)
	{
		this.spotWiFi = spotWiFi;
	}
	
	@Override
	public void onClick(View view)
	{
		try
		{					
			EditText tbxInput = (EditText)spotWiFi.getMessageView().findViewById(R.id.message_input);			
			// Saved before setInputType and restored after it, so the caret stays where it was.
			Integer selIndex = tbxInput.getSelectionEnd();
			
			if(((ToggleButton)view).isChecked())
			{
				tbxInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			else
			{
				tbxInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			
			tbxInput.setSelection(selIndex);
			
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}
	}
}
