/*
 * One click listener shared by several screens, which picks what to do from the action number
 * given at construction and casts target to the type that action expects. Actions 0 to 4 act on
 * MenuWindowView, Activity_Chat, Activity_End, Activity_Main and Activity_Remote, and any other
 * number treats target as a PermissionDialog. If the target does not match the action, the cast
 * throws ClassCastException when the view is clicked. Several branches do not act directly; they
 * post numbered messages to a service's controlHandler.
 */
package app.window;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.brariro.ezhelp.EzHelpRemoteService;
import com.brariro.ezmobileandroid.Activity_Chat;
import com.brariro.ezmobileandroid.Activity_Connect;
import com.brariro.ezmobileandroid.Activity_End;
import com.brariro.ezmobileandroid.Activity_Main;
import com.brariro.ezmobileandroid.Activity_Remote;
import com.brariro.ezmobileandroid.R;

import app.activity.PermissionDialog;
import app.databinding.ActivityChatBinding;
import kotlin.UninitializedPropertyAccessException;

public final class ControlClickListener implements View.OnClickListener {
    /**
     * The object the click acts on; its runtime type must match the case chosen by action.
     */
    public final Object target;
    /**
     * Selects the branch in onClick: 0 to 4 each have their own case, and every other value falls
     * to the PermissionDialog default.
     */
    public final int action;

    public ControlClickListener(final Object target, final int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(final View v) {
        switch (action) {
            case 0 : {
                final MenuWindowView lThis = (MenuWindowView) target;
                // Flips mIsBlock; the background then shows the resume image while blocked (true)
                // and the pause image otherwise.
                boolean newState = !lThis.mIsBlock;
                lThis.mIsBlock = newState;
                v.setBackgroundResource(newState ? R.drawable.btn_menu_resume : R.drawable.btn_menu_pause);
                // Sends message 410 with no payload; the service's handler, not this listener,
                // carries out the work.
                lThis.getMEzHelpWindow().service.controlHandler.sendEmptyMessage(410);
                lThis.toggleMenu();
                break;
            }

            case 1 : {
                final Activity_Chat lThis = (Activity_Chat) target;
                final ActivityChatBinding chatBinding = lThis.binding;
                // Throws an exception named after the property when binding was never set, the
                // same way an unset Kotlin lateinit property is reported.
                if (lThis.binding == null) {
                    throw new UninitializedPropertyAccessException("binding");
                }

                String message = chatBinding.chatEdit.getText().toString();

                // Empty input sends nothing and leaves the field as it is.
                if (message.length() != 0) {
                    final EzHelpRemoteService remoteService = lThis.remoteService;
                    if (lThis.remoteService == null) {
                        throw new UninitializedPropertyAccessException("mEzHelpRemoteService");
                    }
                    // 3002: send the chat text to the remote side
                    final Message msg = remoteService.controlHandler.obtainMessage(3002, message);

                    lThis.remoteService.controlHandler.sendMessage(msg);

                    // The field is cleared only after the text has been read and queued, so the
                    // text that was sent is not lost.
                    lThis.binding.chatEdit.setText("");
                }
                break;
            }

            case 2 : {
                final Activity_End lThis = (Activity_End) target;
                // Leaving is held back only when count is positive and pending is set; for
                // example, count 0 with a pending value still goes on to Activity_Connect.
                if (lThis.count > 0) {
                    if (lThis.pending != null) {
                        lThis.showPending();
                        return;
                    }
                }

                final Intent intent = new Intent(lThis, Activity_Connect.class);

                // With CLEAR_TOP and SINGLE_TOP, an Activity_Connect already in the task is reused
                // and the activities above it are removed, so a second copy is not stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                lThis.startActivity(intent);
                // Finishes this screen so Back does not return to it.
                lThis.finish();

                break;
            }

            case 3 : {
                final Activity_Main lThis = (Activity_Main) target;

                // Toggles agreement; the check drawable and the start button below both follow the
                // new state.
                boolean newState = !lThis.agreed;

                lThis.agreed = newState;
                if (newState) {
                    final TextView agreeText = (TextView) lThis.binding.agreeText;

                    agreeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.agree_chk_on, 0, 0, 0);
                } else {
                    final TextView agreeText = (TextView) lThis.binding.agreeText;
                    agreeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.agree_chk, 0, 0, 0);
                }
                // The start button is enabled only while agreed is true.
                final AppCompatButton button = (AppCompatButton) lThis.binding.startButton;
                button.setEnabled(lThis.agreed);
                break;
            }

            case 4 : {
                final Activity_Remote lThis = (Activity_Remote) target;

                final EzHelpRemoteService service = lThis.remoteService;
                // A missing service or handler makes the click do nothing, whereas the chat branch
                // throws in that case.
                if (service != null) {
                    final Handler handler = service.controlHandler;

                    if (handler != null) {
                        handler.sendEmptyMessage(510);
                    }
                }

                break;
            }

            default : {
                final PermissionDialog lThis = (PermissionDialog) target;
                // Passes the dialog and BUTTON_NEGATIVE to its listener, as if the negative button
                // had been pressed.
                lThis.listener.onClick(lThis, DialogInterface.BUTTON_NEGATIVE);
            }
        }
    }
}
