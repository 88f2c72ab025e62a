/*
 * Dialog choice handler for the sign-in preference. Choice 0 turns on and choice 1 turns off the
 * sign-in prompt setting, and each choice also writes its matching label into the preference
 * description.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.widget.TextView;

class SignInChoiceListener implements DialogInterface.OnClickListener {
    final SpotWiFi owner;

    SignInChoiceListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            TextView description = (TextView) owner.findViewById(R.id.txtPreferencesSignInDescription);

            // There is no default case, so any other index leaves both the label and the setting
            // unchanged.
            switch (which) {
                case 0:
                    description.setText(owner.getString(R.string.preferencesSignInPromptItem));
                    SpotWiFi.core.getSettings().setSignInPrompt(true);
                    break;

                case 1:
                    description.setText(owner.getString(R.string.preferencesSignInNoPromptItem));
                    SpotWiFi.core.getSettings().setSignInPrompt(false);
                    break;
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
