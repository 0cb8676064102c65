package app.window;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Drags the menu window around the screen. A tap that never passes the move threshold toggles the
 * menu instead.
 */
public final class DragTouchListener implements View.OnTouchListener {
    public final MenuWindowView owner;

    public DragTouchListener(final MenuWindowView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        final MenuWindowView lThis = owner;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                break;

            case MotionEvent.ACTION_MOVE : {
                // touchPoint is set on ACTION_DOWN and after each applied move, so these are
                // deltas since the last applied position.
                final int dX = (int) event.getRawX() - lThis.touchPoint.x;
                final int dY = (int) event.getRawY() - lThis.touchPoint.y;

                // A move counts only past 10 px on either axis, so small finger jitter on a tap is
                // not treated as a drag.
                if (Math.abs(dX) > 10 || Math.abs(dY) > 10) {
                    lThis.dragging = true;
                    final ViewGroup.LayoutParams view = lThis.getLayoutParams();

                    if (view != null) {
                        // Assumes the view was added through WindowManager.
                        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) view;
                        // Clamps the window inside the screen. For example, with screenWidth 1080,
                        // width 200, x 850 and dX 50, x becomes 880 instead of 900.
                        if (params.x + dX < 0) {
                            params.x = 0;
                        } else if (params.x + lThis.getWidth() + dX > lThis.getMEzHelpWindow().screenWidth) {
                            params.x = lThis.getMEzHelpWindow().screenWidth - lThis.getWidth();
                        } else {
                            params.x += dX;
                        }
                        if (params.y + dY < 0) {
                            params.y = 0;
                        } else if (params.y + lThis.getHeight() + dY > lThis.getMEzHelpWindow().screenHeight) {
                            params.y = lThis.getMEzHelpWindow().screenHeight - lThis.getHeight();
                        } else {
                            params.y += dY;
                        }
                        lThis.getMEzHelpWindow().windowManager.updateViewLayout(lThis, params);
                    }
                } else {
                    // Small moves keep the old touch point so they add up until the threshold is passed
                    return true;
                }

                break;
            }

            case MotionEvent.ACTION_UP : {
                // Releasing after a drag only ends the drag; releasing without one counts as a
                // tap.
                if (lThis.dragging) {
                    lThis.dragging = false;
                } else {
                    lThis.toggleMenu();
                }
                return true;
            }

            default :
                return true;
        }
        lThis.touchPoint.x = (int) event.getRawX();
        lThis.touchPoint.y = (int) event.getRawY();
        return true;
    }
}
