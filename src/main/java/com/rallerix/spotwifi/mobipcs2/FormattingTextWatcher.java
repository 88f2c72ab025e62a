/*
 * Completes an email address as the user types into the field, using the activity's currentTitle
 * as the last text seen. When the new text extends that previous text, the activity looks up a
 * matching account. If it finds a different, non-empty value, that value is written into the field
 * with the added tail selected.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class FormattingTextWatcher implements TextWatcher {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;
    final EditText field;
    FormattingTextWatcher(SpotWiFi activity, EditText field) {
        this.activity = activity;
        this.field = field;
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
            String current = field.getText().toString();
            // Only growth triggers completion. Deleting a character makes current shorter, so
            // startsWith fails and currentTitle is just updated. Example: previous "jo", typed
            // "joh", lookup "johnny" sets the field to "johnny" with characters 3 to 6 selected.
            if (!current.equals(activity.currentTitle) && current.startsWith(activity.currentTitle)) {
                if (current.length() > 0) {
                    String currentEmail = activity.findGoogleAccount(current);
                    if (currentEmail.length() > 0 && !current.equals(currentEmail)) {
                        field.setText(currentEmail);
                        field.setSelection(current.length(), currentEmail.length());
                        // Set after setText so the typed prefix, not the completed text, is what
                        // the next keystroke is compared with.
                        activity.currentTitle = current;
                    } else {
                        activity.currentTitle = field.getText().toString();
                    }
                } else {
                    activity.currentTitle = field.getText().toString();
                }
            } else {
                activity.currentTitle = field.getText().toString();
            }
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {}
    @Override
    public void afterTextChanged(Editable s) {}
}
