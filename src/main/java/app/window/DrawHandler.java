/*
 * Repaints the DrawView's surface by copying its offscreen bitmap, on the looper it is built with.
 * Every message leads to a full repaint, whatever its what value.
 */
package app.window;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class DrawHandler extends Handler {
    public final DrawView drawView;

    public DrawHandler(final DrawView view, final Looper looper) {
        super(looper);
        drawView = view;
    }

    @Override
    public void handleMessage(final Message msg) {
        // Skips the frame while the surface is unusable, so lockCanvas is called only on a valid
        // surface.
        if (!drawView.holder.getSurface().isValid()) {
            return;
        }
        final Canvas canvas = drawView.holder.lockCanvas();
        // Clears to transparent first so the previous frame does not show through the bitmap's
        // transparent pixels.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(drawView.bitmap, 0, 0, drawView.bitmapPaint);

        drawView.holder.unlockCanvasAndPost(canvas);
    }
}
