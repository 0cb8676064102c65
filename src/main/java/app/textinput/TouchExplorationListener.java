/*
 * Responds to touch exploration being switched on or off by setting whether the delegate's end
 * icon is important for accessibility. It acts only when the layout exists and its edit text has
 * no key listener. equals and hashCode follow the delegate, so two wrappers of the same helper are
 * equal, which matters to any collection that finds listeners by equality.
 */
package app.textinput;

import android.view.accessibility.AccessibilityManager;
import android.widget.AutoCompleteTextView;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

import androidx.core.view.ViewCompat;

/**
 * Wraps an EndIconHelper so it can be registered with AccessibilityManager.
 */
public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final EndIconHelper delegate;

    public TouchExplorationListener(EndIconHelper delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean enabled) {
        TextInputLayout textInputLayout = delegate.textInputLayout;
        if (textInputLayout != null) {
            // The cast assumes the layout's edit text is an AutoCompleteTextView; any other
            // EditText throws ClassCastException here.
            AutoCompleteTextView editText = (AutoCompleteTextView) textInputLayout.getEditText();
            // A null key listener means the field takes no typed input, and only then is the end
            // icon's accessibility changed.
            if (editText != null && editText.getKeyListener() == null) {
                CheckableImageButton endIconView = delegate.endIconView;
                // Hides the end icon from accessibility while touch exploration is on, else exposes it
                ViewCompat.setImportantForAccessibility(endIconView, enabled ? ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO : ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TouchExplorationListener)) {
            return false;
        }
        TouchExplorationListener other = (TouchExplorationListener) o;
        // Equality depends only on the delegate, so delegate must be non-null or equals and
        // hashCode throw NullPointerException.
        return this.delegate.equals(other.delegate);
    }

    @Override
    public final int hashCode() {
        return delegate.hashCode();
    }
}
