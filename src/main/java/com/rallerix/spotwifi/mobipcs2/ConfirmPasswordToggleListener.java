/*
 * Switches the confirm-password field of the message view between hidden and visible text,
 * following the checked state of the clicked toggle button.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

class ConfirmPasswordToggleListener implements View.OnClickListener
{
	final SpotWiFi spotWiFi;
	
	ConfirmPasswordToggleListener(SpotWiFi spotWiFi)
	{
		this.spotWiFi = spotWiFi;
	}
	
	@Override
	public void onClick(View view)
	{
		try
		{
			EditText tbxInput = (EditText)spotWiFi.getMessageView().findViewById(R.id.message_input_confirm);			
			// The selection end is read before the input type changes and set back afterwards, so
			// the caret ends where it was.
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
