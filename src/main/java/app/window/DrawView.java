/*
 * A translucent overlay on which the user draws freehand strokes with a finger. Strokes are drawn
 * through canvas into an offscreen ARGB bitmap, both created in onSizeChanged, and each change
 * posts a message to DrawHandler, which copies the bitmap onto the SurfaceView's surface on the
 * main thread. clearDrawing and the touch handlers need canvas, so they throw until the view has
 * been sized. setActive shows the overlay, resets the pen and clears the picture; suspended stops
 * painting after a clear until the next touch down.
 */
package app.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBindings;

import com.brariro.ezmobileandroid.R;

import app.databinding.DrawViewBinding;
import kotlin.UninitializedPropertyAccessException;

public final class DrawView extends RelativeLayout {
    public EzHelpWindowController helpWindow;
    /**
     * Holds the last value given to setActive or setMIsEnabled.
     */
    public boolean enabled;
    /**
     * True from clearDrawing until the next ACTION_DOWN; moves and lifts during that time still
     * extend path but paint nothing, so a clear halfway through a stroke ends that stroke.
     */
    public boolean suspended;

    /**
     * The current stroke, reset on each down and after each lift.
     */
    public final Path path;
    public final Paint bitmapPaint;
    public final Paint linePaint;

    public final int defaultLineWidth = 10;

    public float lastX;
    public float lastY;

    /**
     * Event codes returned by the getMOUSEEVENT_* getters; touch handling in this class does not
     * use them.
     */
    public final int mouseLeftDownEvent = 2;

    public final int mouseLeftUpEvent = 4;
    public final int mouseMoveEvent = 1;

    public SurfaceHolder holder;

    public Canvas canvas;

    public Bitmap bitmap;

    public final DrawHandler handler;

    public DrawViewBinding binding;

    @SuppressLint("InflateParams")
    public DrawView(final Context context) {
        super(context, null, 0);
        {
            // Inflated without a parent, under an AppCompat theme wrapper, and then added as a
            // full-size child below.
            final View view = LayoutInflater.from(new ContextThemeWrapper(context, R.style.Theme_AppCompat)).inflate(R.layout.ezhelpwindow_drawview, null, false);
            final int id = R.id.ezhelpdraw_surfaceView;
            final SurfaceView surfaceView = (SurfaceView) ViewBindings.findChildViewById(view, id);
            // Fails early with the resource name when the layout lacks the surface view.
            if (surfaceView == null) {
                throw new NullPointerException("Missing required view with ID: ".concat((view.getResources().getResourceName(id))));
            } else {
                final RelativeLayout root = (RelativeLayout) view;
                this.binding = new DrawViewBinding(root, surfaceView);
                final DrawViewBinding lBinding = binding;
                addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                // Alpha 100 of 255 over gray 200 gives a light, mostly see-through background.
                final int r = 200;
                setBackgroundColor(Color.argb(100, r, r, r));
                final SurfaceHolder surfaceHolderNew = lBinding.ezhelpdrawSurfaceView.getHolder();

                this.holder = surfaceHolderNew;
                final SurfaceHolder lSurfaceHolder = this.holder;

                // A transparent surface format lets cleared pixels show what lies under the
                // overlay.
                lSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);

                path = new Path();
                // A dithering paint used only to copy the bitmap to the surface.
                final Paint ditherPaint = new Paint(Paint.DITHER_FLAG);

                bitmapPaint = ditherPaint;
                final Paint clr = new Paint();

                clr.setAntiAlias(true);
                clr.setDither(true);
                clr.setColor(Color.BLACK);
                clr.setStyle(Paint.Style.STROKE);
                clr.setStrokeJoin(Paint.Join.ROUND);
                clr.setStrokeCap(Paint.Cap.ROUND);
                clr.setStrokeWidth(defaultLineWidth);
                linePaint = clr;
                // Uses the main looper, so repaints run on the main thread no matter which thread
                // sends the message.
                handler = new DrawHandler(this, Looper.getMainLooper());
            }
        }
    }

    public final boolean getMIsEnabled() {
        return enabled;
    }

    public void setMIsEnabled(final boolean value) {
        enabled = value;
    }

    public int getMOUSEEVENT_NONE() {
        return 0;
    }

    public int getMOUSEEVENT_LEFTDOWN() {
        return mouseLeftDownEvent;
    }

    public int getMOUSEEVENT_LEFTUP() {
        return mouseLeftUpEvent;
    }

    public int getMOUSEEVENT_MOVE() {
        return mouseMoveEvent;
    }

    public EzHelpWindowController getMEzHelpWindow() {
        EzHelpWindowController result = helpWindow;
        if (result == null) {
            throw new UninitializedPropertyAccessException("mEzHelpWindow");
        } else {
            return result;
        }
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // A new bitmap is made on every size change, so any earlier drawing is dropped;
        // clearDrawing then paints the empty frame.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(bitmap);
        clearDrawing();
    }

    public void setActive(final boolean active) {
        if (active) {
            setVisibility(VISIBLE);
            // Index 0 of each: black, and the default 10 px stroke (10 + 0 * 2).
            setLineColor(0);
            setLineWidth(0);
            clearDrawing();
        } else {
            setVisibility(GONE);
        }
        enabled = active;
    }

    public void setMEzHelpWindow(final EzHelpWindowController helpController) {
        helpWindow = helpController;
    }

    public void clearDrawing() {
        // Sets suspended so that a stroke in progress stops painting into the fresh canvas.
        suspended = true;
        if (canvas == null) {
            throw new UninitializedPropertyAccessException("mCanvas");
        }
        this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The message value is not used; any message makes DrawHandler repaint.
        handler.sendEmptyMessage(0);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(final MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        // Other actions, such as cancel, are ignored but still consumed, because the method
        // returns true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                suspended = false;
                // Resetting at each down starts a new path, so the whole path can be redrawn on
                // every move without joining it to earlier strokes.
                path.reset();

                path.moveTo(x, y);
                this.lastX = x;
                this.lastY = y;
                break;

            case MotionEvent.ACTION_MOVE :
                path.lineTo(x, y);
                this.lastX = x;
                this.lastY = y;
                if (!suspended) {
                    if (this.canvas == null) {
                        throw new UninitializedPropertyAccessException("mCanvas");
                    }
                    this.canvas.drawPath(path, linePaint);
                    handler.sendEmptyMessage(0);
                }
                break;

            case MotionEvent.ACTION_UP : {
                // Repeats the last point, so a tap with no move still leaves the path a segment to
                // stroke with the round cap.
                path.lineTo(lastX, lastY);
                if (!suspended) {
                    if (this.canvas == null) {
                        throw new UninitializedPropertyAccessException("mCanvas");
                    }
                    this.canvas.drawPath(path, linePaint);
                    handler.sendEmptyMessage(0);

                }
                // Reset after painting so the finished stroke, already in the bitmap, is not drawn
                // again.
                path.reset();
                break;
            }
        }
        return true;
    }

    public void setLineWidth(final int lineWidth) {
        // Width grows by 2 px per step from 10: index 0 gives 10 and index 3 gives 16.
        linePaint.setStrokeWidth(defaultLineWidth + lineWidth * 2);
    }

    /**
     * Indices 0 to 4 give black, red, yellow, blue and white; the local paint only points at
     * this.linePaint.
     */
    public void setLineColor(final int colorIndex) {
        Paint linePaint;
        int color;
        switch (colorIndex) {
            case 0 :
                linePaint = this.linePaint;
                color = Color.BLACK;
                break;

            case 1 :
                linePaint = this.linePaint;
                color = Color.RED;
                break;

            case 2 :
                linePaint = this.linePaint;
                color = Color.YELLOW;
                break;

            case 3 :
                linePaint = this.linePaint;
                color = Color.BLUE;
                break;

            case 4 :
                linePaint = this.linePaint;
                color = Color.WHITE;
                break;

            // Any other index returns early and keeps the current color.
            default :
                return;
        }
        linePaint.setColor(color);
    }
}
