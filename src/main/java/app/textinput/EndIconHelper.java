package app.textinput;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

/**
 * What a caller hands to TouchExplorationListener: a TextInputLayout and its end-icon button.
 */
public class EndIconHelper {
    public final TextInputLayout textInputLayout;
    public final CheckableImageButton endIconView;

    public EndIconHelper(TextInputLayout textInputLayout, CheckableImageButton endIconView) {
        this.textInputLayout = textInputLayout;
        this.endIconView = endIconView;
    }
}
