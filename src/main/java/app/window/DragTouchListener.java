/*
 * Lets the user drag the floating menu by changing its WindowManager layout position, and treats a
 * touch that never passes the drag threshold as a tap that toggles the menu. It shares
 * owner.touchPoint and owner.dragging with MenuWindowView; touchPoint holds the last raw screen
 * point the handler used as a reference. Positions are clamped to the screen size held by the help
 * window controller.
 */
package app.window;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public final class DragTouchListener implements View.OnTouchListener {
    public final MenuWindowView owner;

    public DragTouchListener(final MenuWindowView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            // Down does nothing itself; the break leads to the code at the end, which stores the
            // starting point.
            case MotionEvent.ACTION_DOWN :
                break;

            case MotionEvent.ACTION_MOVE : {
                final int dX = (int) event.getRawX() - owner.touchPoint.x;
                final int dY = (int) event.getRawY() - owner.touchPoint.y;

                // Each move must differ by more than 10 px on one axis from the stored point; from
                // (100,100), raw (106,108) is ignored, while (112,104) moves the window by 12 and
                // 4.
                if (Math.abs(dX) > 10 || Math.abs(dY) > 10) {
                    owner.dragging = true;
                    final ViewGroup.LayoutParams view = owner.getLayoutParams();

                    if (view != null) {
                        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) view;
                        // Clamps to the screen: with screenWidth 1080, width 200, x 870 and dX 30,
                        // the sum 1100 exceeds 1080, so x becomes 880.
                        if (params.x + dX < 0) {
                            params.x = 0;
                        } else if (params.x + owner.getWidth() + dX > owner.getMEzHelpWindow().screenWidth) {
                            params.x = owner.getMEzHelpWindow().screenWidth - owner.getWidth();
                        } else {
                            params.x += dX;
                        }
                        if (params.y + dY < 0) {
                            params.y = 0;
                        } else if (params.y + owner.getHeight() + dY > owner.getMEzHelpWindow().screenHeight) {
                            params.y = owner.getMEzHelpWindow().screenHeight - owner.getHeight();
                        } else {
                            params.y += dY;
                        }
                        owner.getMEzHelpWindow().windowManager.updateViewLayout(owner, params);
                    }
                } else {
                    // Small moves keep the old touch point so they add up until the threshold is passed
                    return true;
                }

                break;
            }

            case MotionEvent.ACTION_UP : {
                // Clearing the flag on lift makes the next touch start as a tap, so finishing a
                // drag does not also toggle the menu.
                if (owner.dragging) {
                    owner.dragging = false;
                } else {
                    owner.toggleMenu();
                }
                return true;
            }

            default :
                return true;
        }
        // Reached only after a down or a move past the threshold, so later deltas are measured
        // from this point.
        owner.touchPoint.x = (int) event.getRawX();
        owner.touchPoint.y = (int) event.getRawY();
        return true;
    }
}
