/*
 * Dismisses the dialog and then posts the remote screen's dialogConfirmMessage code to its
 * handler, which decides what the confirmation does.
 */
package app.activity;

import android.content.DialogInterface;

import com.brariro.ezmobileandroid.Activity_Remote;

public final class RemoteExitDialogListener implements DialogInterface.OnClickListener {

    public final Activity_Remote.MessageHandler handler;
    public final Activity_Remote activity;

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
        // The code is read from the activity at click time, not at construction, so a value
        // changed after the dialog was built still applies.
        handler.sendEmptyMessage(activity.dialogConfirmMessage);
    }

    public RemoteExitDialogListener(Activity_Remote.MessageHandler handler, Activity_Remote activity) {
        this.handler = handler;
        this.activity = activity;
    }
}
