/*
 * Sets up screen capture. It obtains a MediaProjection from the service's stored result intent,
 * measures the whole display and mirrors it into a virtual display that renders RGBA frames into
 * an ImageReader surface. initCapture must run first. Until it has created the virtual display,
 * onConfigurationChanged does nothing; after that, it remeasures, swaps in a reader of the new
 * size and resizes the display under a lock. The size, density and button-size fields are public
 * so that other code can read the last measured values.
 */
package app.capture

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.view.WindowManager

import com.brariro.ezhelp.EzHelpRemoteService

class ScreenCaptureManager(val service: EzHelpRemoteService)
{
    val tag = ScreenCaptureManager::class.java.simpleName

    /**
     * Assigned only in initCapture, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mediaProjection: MediaProjection
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var bitmap: Bitmap? = null

    var screenWidth = 0
    var screenHeight = 0
    var densityDpi = 0
    var buttonSize = 0

    /**
     * Held by onConfigurationChanged so that two calls cannot interleave the reader swap and the
     * resize; initCapture does not take it.
     */
    private val lock = Object()

    @SuppressLint("WrongConstant")
    fun initCapture()
    {
        val mediaProjectionManager = service.getSystemService(MediaProjectionManager::class.java)
        // The !! throws NullPointerException when the service holds no intent, so this method must
        // be called after that intent is set.
        mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, service.mediaIntent!!)

        val windowManager = service.getSystemService(WindowManager::class.java)
        // Both branches measure the full display in pixels, system bars included, so the capture
        // matches the physical screen.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
        {
            val windowMetrics = windowManager.getMaximumWindowMetrics()
            screenWidth = windowMetrics.getBounds().width()
            screenHeight = windowMetrics.getBounds().height()
        }
        else
        {
            val size = Point()
            windowManager.getDefaultDisplay().getRealSize(size)
            screenWidth = size.x
            screenHeight = size.y
        }
        densityDpi = Resources.getSystem().getDisplayMetrics().densityDpi

        val density: Float = Resources.getSystem().getDisplayMetrics().density
        // Picks a size from the system density: 2.0 gives 100, 2.75 gives 80, and 3.0 or more
        // gives 50.
        buttonSize = if (density <= 2)
            100
        else if (density > 2 && density < 3)
            80
        else
            50

        // maxImages is 1, so only one frame can be acquired from the reader at a time.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1)
        // AUTO_MIRROR makes the virtual display show the default display's content, and frames
        // land in the reader's surface at the measured size and density.
        virtualDisplay = mediaProjection.createVirtualDisplay(
            "ezmobile_capture", screenWidth, screenHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader!!.getSurface(), null, null
        )
    }

    @SuppressLint("WrongConstant")
    fun onConfigurationChanged(newConfig: Configuration)
    {
        synchronized(lock) {
            // The virtual display is null until initCapture has run, so a configuration change
            // before then is ignored.
            if (virtualDisplay!=null)
            {
                val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
                {
                    val windowMetrics = windowManager.getMaximumWindowMetrics()
                    screenWidth = windowMetrics.getBounds().width()
                    screenHeight = windowMetrics.getBounds().height()
                }
                else
                {
                    val size = Point()
                    windowManager.getDefaultDisplay().getRealSize(size)
                    screenWidth = size.x
                    screenHeight = size.y
                }
                densityDpi = Resources.getSystem().getDisplayMetrics().densityDpi
                // A new reader is built with the rotated dimensions. The display's surface is
                // switched to it before resize, so the display renders into a buffer of the new
                // size; the previous reader is closed once the display has left it.
                val previousReader = imageReader
                imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1)
                virtualDisplay!!.setSurface(imageReader!!.getSurface())
                previousReader?.close()
                // After a rotation from 1080x2400, this resizes the display to 2400x1080, matching
                // the reader installed just above.
                virtualDisplay!!.resize(screenWidth, screenHeight, densityDpi)
            }
        }
    }

}
