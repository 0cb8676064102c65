/*
 * Handles the two shortcut buttons of the floating menu. Action 0 sends message 400 and any other
 * action sends 420 to the service's controlHandler, and both then toggle the menu.
 */
package app.window;

import android.view.View;

public final class ShortcutClickListener implements View.OnClickListener {
    public final MenuWindowView owner;
    public final int action;

    public ShortcutClickListener(final MenuWindowView owner, final int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        switch (action) {
            case 0 : {
                owner.getMEzHelpWindow().service.controlHandler.sendEmptyMessage(400);
                owner.toggleMenu();
                break;
            }

            // Every action other than 0 takes this branch.
            default : {
                owner.getMEzHelpWindow().service.controlHandler.sendEmptyMessage(420);
                owner.toggleMenu();
                break;
            }
        }
    }
}
