/*
 * Pairs the draw window's RelativeLayout root with its SurfaceView, both passed in by the caller.
 * getRoot returns the root.
 */
package app.databinding;

import android.view.SurfaceView;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

/**
 * View binding of layout ezhelpwindow_drawview, written by hand.
 */
public final class DrawViewBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final SurfaceView ezhelpdrawSurfaceView;

    /**
     * There is no lookup or null check, so the fields hold exactly what was passed.
     */
    public DrawViewBinding(RelativeLayout root, SurfaceView ezhelpdrawSurfaceView) {
        this.rootView = root;
        this.ezhelpdrawSurfaceView = ezhelpdrawSurfaceView;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
