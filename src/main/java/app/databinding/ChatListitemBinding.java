/*
 * Holds one chat row's root and its five text views, all passed in by the caller: one centered
 * text, plus a text and time pair for each side.
 */
package app.databinding;

import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

/**
 * View binding of layout chat_listitem, written by hand.
 */
public final class ChatListitemBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final TextView centerText;
    public final TextView leftText;
    public final TextView leftTime;
    public final TextView rightText;
    public final TextView rightTime;

    /**
     * Stores the views as given. No lookup happens here, so the caller must find them in the row
     * layout.
     */
    public ChatListitemBinding(RelativeLayout root, TextView centerText, TextView leftText, TextView leftTime, TextView rightText, TextView rightTime) {
        this.rootView = root;
        this.centerText = centerText;
        this.leftText = leftText;
        this.leftTime = leftTime;
        this.rightText = rightText;
        this.rightTime = rightTime;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
