/*
 * Handles the result of an activity launched from the remote screen: on RESULT_OK it stores the
 * returned Intent on the activity and posts resultOkMessage, and on any other result code it posts
 * resultCanceledMessage.
 */
package app.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.brariro.ezmobileandroid.Activity_Remote;

import java.util.Objects;

public final class RemoteResultListener implements ActivityResultCallback {
    public final Activity_Remote activity;

    public RemoteResultListener(Activity_Remote activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        Activity_Remote activity = this.activity;
        ActivityResult result = (ActivityResult) obj;
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            // An OK result without data throws NullPointerException here, before resultData is set
            // or any message is sent.
            Objects.requireNonNull(intent);
            // Stored before the message is queued, so the handler can read the data when it
            // processes resultOkMessage.
            activity.resultData = intent;
            activity.getMessageHandler().sendEmptyMessage(activity.resultOkMessage);
            return;
        }
        activity.getMessageHandler().sendEmptyMessage(activity.resultCanceledMessage);
    }
}
