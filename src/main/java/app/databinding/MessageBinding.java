/*
 * Holds the message window's root LinearLayout with an inner layout, an image and a text view, all
 * handed in by the caller. getRoot returns the root.
 */
package app.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

/**
 * View binding of layout ezhelpwindow_msgview, written by hand.
 */
public final class MessageBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final LinearLayout linearLayout1;
    public final ImageView toastImgview;
    public final TextView toastMsgText;

    /**
     * root and linearLayout1 share a type, so passing them in the wrong order goes unnoticed.
     */
    public MessageBinding(LinearLayout root, LinearLayout linearLayout1, ImageView toastImgview, TextView toastMsgText) {
        this.rootView = root;
        this.linearLayout1 = linearLayout1;
        this.toastImgview = toastImgview;
        this.toastMsgText = toastMsgText;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
