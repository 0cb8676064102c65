/*
 * Builds a non-cancelable dialog that lists one label per requested permission and hooks its two
 * buttons to click listeners that are given this dialog. The listener field is public so those
 * listeners can reach it.
 */
package app.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.brariro.ezmobileandroid.Activity_Main;
import com.brariro.ezmobileandroid.R;

import java.util.ArrayList;

import app.window.ControlClickListener;

/**
 * Lists the labels of the permissions still to be granted. Both buttons report to listener: the
 * confirm button with -1, the cancel button with -2.
 */
public final class PermissionDialog extends Dialog {
    public final DialogInterface.OnClickListener listener;

    public PermissionDialog(Activity_Main activity, DialogInterface.OnClickListener listener) {
        super(activity);
        this.listener = listener;
        setContentView(R.layout.dlg_permission);
        setCancelable(false);
        StringBuilder labels = new StringBuilder();
        // Each value's first element is the label, so a value with an empty list would throw. For
        // example, values starting with Camera and Storage give Camera, a newline, then Storage,
        // because trim drops the last newline.
        for (ArrayList<String> details : activity.getRequestPermissionLabel().values()) {
            labels.append(details.get(0)).append('\n');
        }
        ((TextView) findViewById(R.id.permission_list_text)).setText(labels.toString().trim());
        findViewById(R.id.permission_btn_ok).setOnClickListener(new ActionClickListener(this, 3));
        findViewById(R.id.permission_btn_cancel).setOnClickListener(new ControlClickListener(this, 5));
    }
}
