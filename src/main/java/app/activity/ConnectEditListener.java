/*
 * Handles the edit buttons of the connect screen's number field: code 0 empties the field, and any
 * other code deletes its last character.
 */
package app.activity;

import android.view.View;
import android.widget.EditText;

import com.brariro.ezmobileandroid.Activity_Connect;

import app.databinding.ActivityConnectBinding;

public final class ConnectEditListener implements View.OnClickListener {

    public final int actionId;
    public final Activity_Connect activity;

    @Override
    public final void onClick(View v) {
        // Starts empty, so both case 0 and a too-short value in the default branch leave the field
        // blank.
        String text = "";
        switch (actionId) {
            // Default is listed first, but Java still routes 0 to case 0; the return keeps the
            // default branch from falling through into it.
            default:   {
                Activity_Connect connectActivity = activity;
                ActivityConnectBinding binding = connectActivity.binding;
                EditText editText = binding.numberEdit;
                String current = String.valueOf(editText.getText());
                // Remove the last entered digit
                if (current.length() > 1) {
                    // For "123" this gives "12"; a value of one character or none skips this and
                    // the field is set to the empty text.
                    text = current.substring(0, current.length() - 1);
                }
                editText.setText(text);
                return;

            }
            case 0: {
                Activity_Connect connectActivity2 = activity;
                ActivityConnectBinding binding2 = connectActivity2.binding;
                EditText editText2 = binding2.numberEdit;
                editText2.setText(text);
            }
        }
    }

    public ConnectEditListener(Activity_Connect activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }
}
