package app.textinput;

import android.view.accessibility.AccessibilityManager;
import android.widget.AutoCompleteTextView;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textfield.b_2$h;

import g0.x_2;

/**
 * Wraps an EndIconHelper so it can be registered with AccessibilityManager; the delegate must be a
 * b_2$h, or the cast in the callback throws ClassCastException.
 */
public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final EndIconHelper delegate;

    public TouchExplorationListener(EndIconHelper delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean enabled) {
        b_2$h endIconDelegate = (b_2$h) delegate;
        TextInputLayout textInputLayout = endIconDelegate.this$0.a;
        if (textInputLayout != null) {
            AutoCompleteTextView editText = (AutoCompleteTextView) textInputLayout.getEditText();
            // Only a field with no key listener is affected; editable fields keep the end icon's
            // accessibility setting as it is.
            if (editText != null && editText.getKeyListener() == null) {
                CheckableImageButton endIconView = endIconDelegate.this$0.c_3;
                // 2 hides the end icon from accessibility while touch exploration is on, 1 exposes it
                x_2.d_2.s(endIconView, enabled ? 2 : 1);
            }
        }
    }

    /**
     * Equality and hash come from the delegate alone, so two wrappers around one delegate count as
     * the same listener, e.g. when removing it.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TouchExplorationListener)) {
            return false;
        }
        TouchExplorationListener other = (TouchExplorationListener) o;
        return this.delegate.equals(other.delegate);
    }

    @Override
    public final int hashCode() {
        return delegate.hashCode();
    }
}
