/*
 * A toast-like message panel, inflated from a layout, added with a 10 dp margin on each side and
 * hidden at first. The constructor checks the required child views one at a time and, if one is
 * missing, throws with that view's resource name. dismissTask hides the panel again; because it is
 * a Runnable held in a field, the same instance can be posted and removed from a Handler.
 */
package app.window;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.brariro.ezmobileandroid.R;

import app.databinding.MessageBinding;
import kotlin.UninitializedPropertyAccessException;

public final class MessageView extends LinearLayout {
    /**
     * Passed as defStyleAttr, so no default style attribute is applied.
     */
    public static final int DEFAULT_FLAG = 0;
    public EzHelpWindowController helpWindow;

    public MessageBinding binding;

    public MessageView(final Context context) {
        super(context, null, DEFAULT_FLAG);
        // Inflated without a parent so it can be added below with its own layout params.
        final View view = LayoutInflater.from(new ContextThemeWrapper(context, R.style.Theme_AppCompat)).inflate(R.layout.ezhelpwindow_msgview, null, false);
        final LinearLayout root = (LinearLayout) view;
        // id always holds the view being looked up, so the exception at the end names the first
        // one that was missing.
        int id = R.id.linearLayout1;
        final LinearLayout linearLayout1 = (LinearLayout) ViewBindings.findChildViewById(view, id);
        if (linearLayout1 != null) {
            id = R.id.toast_imgview;
            final ImageView toastImgview = (ImageView) ViewBindings.findChildViewById(view, id);
            if (toastImgview != null) {
                id = R.id.toast_msg_text;
                final TextView toastMsgText = (TextView) ViewBindings.findChildViewById(view, id);
                if (toastMsgText != null) {
                    id = R.id.toast_title_text;
                    // The title view must exist, but it is not kept in the binding.
                    if (ViewBindings.findChildViewById(view, id) != null) {
                        binding = new MessageBinding(root, linearLayout1, toastImgview, toastMsgText);

                        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                        // Each side gets the same density-scaled margin.
                        param.setMargins(getMarginPx(), getMarginPx(), getMarginPx(), getMarginPx());

                        addView(root, param);

                        // Starts hidden until something makes it visible.
                        setVisibility(GONE);
                        return;
                    }
                }
            }
        }
        // Reached only when one of the lookups above returned null.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    public final int getMarginPx() {
        // Uses the system display metrics rather than the context's; at density 2.75, 10 × 2.75 =
        // 27.5, which is cut to 27 px.
        DisplayMetrics metric= Resources.getSystem().getDisplayMetrics();
        return (int)(10 * metric.density);
    }

    public final EzHelpWindowController getMEzHelpWindow() {
        EzHelpWindowController result = helpWindow;

        if (helpWindow == null) {
            throw new UninitializedPropertyAccessException("mEzHelpWindow");
        } else {
            return result;
        }
    }

    public final void setMEzHelpWindow(EzHelpWindowController helpController) {
        helpWindow = helpController;
    }

    /**
     * One shared instance, so a Handler can remove a pending hide by passing the same reference.
     */
    public final Runnable dismissTask = () -> setVisibility(GONE);
}
