/*
 * Inflates layout activity_main and binds its start button and agree text by id. getRoot returns
 * the ConstraintLayout for setContentView.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.brariro.ezmobileandroid.R;

/**
 * View binding of layout activity_main, written by hand.
 */
public final class ActivityMainBinding implements ViewBinding {
    private final ConstraintLayout rootView;
    public final AppCompatButton startButton;
    public final TextView agreeText;

    public ActivityMainBinding(ConstraintLayout root, AppCompatButton startButton, TextView agreeText) {
        this.rootView = root;
        this.startButton = startButton;
        this.agreeText = agreeText;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Created detached, with a null parent. The root must be a ConstraintLayout or the cast
        // throws ClassCastException.
        ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.activity_main, null, false);
        // main_btn_start maps to startButton and main_text_agree maps to agreeText. An id missing
        // from the layout yields a null field.
        return new ActivityMainBinding(root, root.findViewById(R.id.main_btn_start), root.findViewById(R.id.main_text_agree));
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
