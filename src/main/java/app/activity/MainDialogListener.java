/*
 * Button handler for the main screen's dialogs. Code 1 dismisses the dialog, opens the system page
 * for granting this app overlay permission and marks that request as pending on the activity; code
 * 0 and every other code dismiss the dialog and finish the screen.
 */
package app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brariro.ezmobileandroid.Activity_Main;

public final class MainDialogListener implements DialogInterface.OnClickListener {

    public final int actionId;
    public final Activity_Main activity;

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        switch (actionId) {
            case 0: {
                Activity_Main mainActivity = activity;
                // Dismissing before finish closes the dialog window before its activity goes away.
                dialog.dismiss();
                mainActivity.finish();
                return;
            }
            case 1:
                Activity_Main mainActivity2 = activity;
                dialog.dismiss();
                // The "package:" URI scopes the settings page to this app, for example "package:"
                // followed by the app's package name.
                mainActivity2.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse(new StringBuilder().append("package:").append(mainActivity2.getPackageName()).toString())));
                mainActivity2.overlayPending = true;
                return;
            default:
                Activity_Main mainActivity3 = activity;
                dialog.dismiss();
                mainActivity3.finish();
        }
    }

    public MainDialogListener(Activity_Main activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }
}
