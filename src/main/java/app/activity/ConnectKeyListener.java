/*
 * Handles the connect screen's keypad: code 0 appends the pressed key's tag to the number field,
 * and any other code checks the entered number and opens the remote screen with it. Both read and
 * write the same EditText through the activity's binding.
 */
package app.activity;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brariro.ezmobileandroid.Activity_Connect;
import com.brariro.ezmobileandroid.Activity_Remote;
import com.brariro.ezmobileandroid.R;

import app.databinding.ActivityConnectBinding;

public final class ConnectKeyListener implements View.OnClickListener {

    public final int actionId;
    public final Activity_Connect activity;

    @Override
    public final void onClick(View v) {
        switch (actionId) {
            case 0: {
                Activity_Connect connectActivity = activity;
                ActivityConnectBinding binding = connectActivity.binding;
                EditText editText = binding.numberEdit;
                String current = String.valueOf(editText.getText());
                // Append the pressed key's digit, up to six digits
                if (current.length() < 6) {
                    // The key view's tag is appended as text, so "12" plus a tag of 3 gives "123";
                    // the limit counts characters, so each key's tag is expected to be a single
                    // digit.
                    editText.setText(new StringBuilder().append(current).append(v.getTag()).toString());
                }
                return;
            }
            default:
                Activity_Connect connectActivity2 = activity;
                ActivityConnectBinding binding2 = connectActivity2.binding;
                EditText editText2 = binding2.numberEdit;
                String s = String.valueOf(editText2.getText());
                // Needs at least six characters and a positive value; "000000" parses to 0 and is
                // rejected, and the length test short-circuits so parseInt only runs on six or
                // more characters, where a non-digit would throw NumberFormatException.
                if (s.length() < 6 || Integer.parseInt(s) <= 0) {
                    Toast toast = Toast.makeText(connectActivity2, R.string.connect_edit_error, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // The number is stored on the activity first, then sent to the remote screen
                    // as the CONNECT_NUMBER extra.
                    connectActivity2.connectNumber = s;
                    Intent intent = new Intent(connectActivity2, Activity_Remote.class);
                    // CLEAR_TOP with SINGLE_TOP reuses a remote screen already in the task rather
                    // than starting another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("CONNECT_NUMBER", connectActivity2.connectNumber);
                    connectActivity2.startActivity(intent);
                }
        }
    }

    public ConnectKeyListener(Activity_Connect activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }
}
