/*
 * Holds the root RelativeLayout and five chat views handed in by the caller, with no lookup and no
 * null check. getRoot returns the root typed as RelativeLayout, so callers need no cast.
 */
package app.databinding;

import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/**
 * View binding of layout activity_chat, written by hand.
 */
public final class ActivityChatBinding implements ViewBinding {
    /**
     * Private and reachable only through getRoot, unlike the public view fields.
     */
    private final RelativeLayout rootView;
    public final AppCompatButton chatBtnEnd;
    public final AppCompatButton chatBtnSend;
    public final EditText chatEdit;
    public final RecyclerView chatRecyclerview;
    public final TextView chatTitleText;

    /**
     * Arguments are stored in the order given, so swapping the two buttons binds them wrongly
     * without any error.
     */
    public ActivityChatBinding(RelativeLayout root, AppCompatButton chatBtnEnd, AppCompatButton chatBtnSend, EditText chatEdit, RecyclerView chatRecyclerview, TextView chatTitleText) {
        this.rootView = root;
        this.chatBtnEnd = chatBtnEnd;
        this.chatBtnSend = chatBtnSend;
        this.chatEdit = chatEdit;
        this.chatRecyclerview = chatRecyclerview;
        this.chatTitleText = chatTitleText;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
