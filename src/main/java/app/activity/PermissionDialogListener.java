/*
 * Button handler for permission dialogs: an integer code picks between opening a system settings
 * page for this app and finishing the screen. Codes 0 to 3 expect the host to be an Activity_Main
 * and any other code an Activity_Remote. Each branch dismisses the dialog first; the branches that
 * open a settings page then set a pending flag on the host.
 */
package app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brariro.ezmobileandroid.Activity_Main;
import com.brariro.ezmobileandroid.Activity_Remote;

import androidx.appcompat.app.AppCompatActivity;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {

    public final int actionId;
    public final AppCompatActivity host;

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        switch (actionId) {
            case 0:
                Activity_Main mainActivity = (Activity_Main) host;
                dialog.dismiss();
                Intent intent = new Intent();
                // Opens the all-files-access page; the data URI scopes it to this package.
                intent.setAction("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                // fromParts("package", name, null) builds a URI of the form "package:" plus the
                // package name.
                Uri uri = Uri.fromParts("package", mainActivity.getPackageName(), null);
                intent.setData(uri);
                mainActivity.startActivity(intent);
                // Set after the settings page is launched, recording that the storage request is
                // outstanding.
                mainActivity.storagePending = true;
                return;
            case 1:
                Activity_Main mainActivity2 = (Activity_Main) host;
                dialog.dismiss();
                mainActivity2.finish();
                return;
            // Codes 1 and 2 do the same thing: dismiss and finish the main screen.
            case 2:
                Activity_Main mainActivity3 = (Activity_Main) host;
                dialog.dismiss();
                mainActivity3.finish();
                return;
            case 3:
                Activity_Main mainActivity4 = (Activity_Main) host;
                dialog.dismiss();
                // The app details page, where permissions for this package can be changed by hand.
                Intent intent2 = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri2 = Uri.fromParts("package", mainActivity4.getPackageName(), null);
                intent2.setData(uri2);
                mainActivity4.startActivity(intent2);
                mainActivity4.permissionsPending = true;
                return;
            default:
                Activity_Remote remoteActivity = (Activity_Remote) host;
                dialog.dismiss();
                // The accessibility settings page takes no package URI, so no data is set, and the
                // flag records that it was opened.
                remoteActivity.startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                remoteActivity.accessibilitySettingsOpened = true;
        }
    }

    public PermissionDialogListener(AppCompatActivity host, int actionId) {
        this.actionId = actionId;
        this.host = host;
    }
}
