/*
 * Dialog click listener that does nothing; since it holds no state, the single shared INSTANCE can
 * serve any number of dialogs.
 */
package app.activity;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public final static NoOpClickListener INSTANCE = new NoOpClickListener();
    @Override
    public final void onClick(DialogInterface dialog, int i) {
        // Intentionally does nothing.
    }

}
