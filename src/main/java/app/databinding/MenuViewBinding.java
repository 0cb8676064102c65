/*
 * Holds the menu window's root, its chat, end and pause buttons, its body container and its title
 * image, all given by the caller. getRoot returns the RelativeLayout root.
 */
package app.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

/**
 * View binding of layout ezhelpwindow_menuview, written by hand.
 */
public final class MenuViewBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final AppCompatButton btnMenuChat;
    public final AppCompatButton btnMenuEnd;
    public final AppCompatButton btnMenuPause;
    public final LinearLayout remoteMenuBody;
    public final ImageView remoteMenuTitle;

    /**
     * Three arguments share the AppCompatButton type, so the compiler cannot catch a swapped
     * order, and each is stored as given.
     */
    public MenuViewBinding(RelativeLayout root, AppCompatButton btnMenuChat, AppCompatButton btnMenuEnd, AppCompatButton btnMenuPause, LinearLayout remoteMenuBody, ImageView remoteMenuTitle) {
        this.rootView = root;
        this.btnMenuChat = btnMenuChat;
        this.btnMenuEnd = btnMenuEnd;
        this.btnMenuPause = btnMenuPause;
        this.remoteMenuBody = remoteMenuBody;
        this.remoteMenuTitle = remoteMenuTitle;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
