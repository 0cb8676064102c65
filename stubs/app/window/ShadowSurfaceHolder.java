package app.window;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's drawing surface (a Robolectric shadow of SurfaceView): Robolectric's
 * holder has no valid Surface and no canvas. Here the Surface is an ImageReader's (valid in both
 * graphics modes), made when first asked for, and its frame is a bitmap of the view's size, which
 * lockCanvas hands out and unlockCanvasAndPost leaves in place.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceHolder extends ShadowSurfaceView {
    private Surface surface;
    public Bitmap frame;

    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            if (surface == null) {
                surface = ImageReader.newInstance(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()), PixelFormat.RGBA_8888, 2).getSurface();
            }
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            frame = Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()), Bitmap.Config.ARGB_8888);
            return new Canvas(frame);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
