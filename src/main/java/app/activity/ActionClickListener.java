/*
 * Runs one of several screen actions when a view is clicked, chosen by an integer code fixed at
 * construction. The target object is cast to the type that code expects, so a code paired with the
 * wrong target fails with ClassCastException only when the click happens.
 */
package app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.brariro.ezmobileandroid.Activity_Chat;
import com.brariro.ezmobileandroid.Activity_Connect;
import com.brariro.ezmobileandroid.Activity_Main;
import com.brariro.ezmobileandroid.Activity_Remote;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Code 0 expects an Activity_Chat, 1 an Activity_Main, 2 an Activity_Remote, and any other
     * value a PermissionDialog.
     */
    public final int actionId;
    public final Object target;

    @Override
    public final void onClick(View it) {
        switch (actionId) {
            case 0:
                Activity_Chat chatActivity = (Activity_Chat) target;
                chatActivity.finish();
                return;
            case 1:
                Activity_Main mainActivity = (Activity_Main) target;
                Intent intent = new Intent(mainActivity, Activity_Connect.class);
                // CLEAR_TOP with SINGLE_TOP reuses an Activity_Connect already in the task and
                // removes the screens above it, instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mainActivity.startActivity(intent);
                mainActivity.finish();
                return;
            case 2:
                Activity_Remote remoteActivity = (Activity_Remote) target;
                // The compound XOR flips the field and passes the new value on, so false becomes
                // true and true is passed.
                remoteActivity.updateToggleState(remoteActivity.toggleState ^= true);
                if (remoteActivity.remoteService != null) {
                    // The message is posted only while the remote service reference is set;
                    // without it only the local toggle state changes.
                    remoteActivity.remoteService.controlHandler.sendEmptyMessage(500);
                }
                return;
            default:
                PermissionDialog dialog = (PermissionDialog) target;
                // Forwards the click to the dialog's own listener as if its positive button were
                // pressed.
                dialog.listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                return;
        }
    }

    public ActionClickListener(Object target, int actionId) {
        this.actionId = actionId;
        this.target = target;
    }
}
