/*
 * Inflates layout activity_connect and collects its number field and three buttons by id into one
 * binding. getRoot hands the ScrollView to setContentView.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;

import com.brariro.ezmobileandroid.R;

/**
 * View binding of layout activity_connect, written by hand.
 */
public final class ActivityConnectBinding implements ViewBinding {
    private final ScrollView rootView;
    public final EditText numberEdit;
    public final Button connectButton;
    public final Button clearButton;
    public final Button backspaceButton;

    public ActivityConnectBinding(ScrollView root, EditText numberEdit, Button connectButton, Button clearButton, Button backspaceButton) {
        this.rootView = root;
        this.numberEdit = numberEdit;
        this.connectButton = connectButton;
        this.clearButton = clearButton;
        this.backspaceButton = backspaceButton;
    }

    public static ActivityConnectBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the view is created detached, so the root's
        // own layout_ attributes are not applied until it is placed. The root must be a ScrollView
        // or the cast throws.
        ScrollView root = (ScrollView) inflater.inflate(R.layout.activity_connect, null, false);
        // findViewById returns null for a missing id, and that null is stored and fails only at
        // first use.
        return new ActivityConnectBinding(root, root.findViewById(R.id.connect_edit_number), root.findViewById(R.id.connect_btn_connect), root.findViewById(R.id.connect_key_clear), root.findViewById(R.id.connect_key_back));
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }
}
