/*
 * Dialog button handler whose integer code picks the action: 0 finishes a connect screen, 1
 * finishes a remote screen, and any other code confirms a WebView JavaScript dialog. The target
 * must match the type its code expects.
 */
package app.activity;

import android.content.DialogInterface;
import android.webkit.JsResult;

import com.brariro.ezmobileandroid.Activity_Connect;
import com.brariro.ezmobileandroid.Activity_Remote;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int actionId;
    public final Object target;

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        switch (actionId) {
            case 0: {
                Activity_Connect connectActivity = (Activity_Connect) target;
                connectActivity.finish();
                return;
            }
            case 1: {
                Activity_Remote remoteActivity = (Activity_Remote) target;
                remoteActivity.finish();
                return;
            }
            default: {
                JsResult result = (JsResult) target;
                // Confirming resolves the pending JavaScript dialog so the page's script can
                // continue.
                result.confirm();
            }
        }

    }

    public DialogActionListener(Object target, int actionId) {
        this.actionId = actionId;
        this.target = target;
    }
}
