/*
 * Builds and places three overlay windows above other apps: a full-screen drawing layer, a
 * floating menu and a centred message bar. Each window gets a back-reference to this controller
 * through mEzHelpWindow. The constructor measures the screen and the system bar heights before
 * adding any window, because the menu's position is computed from screenWidth. On a configuration
 * change, the screen size is measured again and the menu window is moved back to the top right
 * edge.
 */
package app.window

import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.WindowManager

import com.brariro.ezhelp.EzHelpRemoteService

class EzHelpWindowController(@JvmField val service: EzHelpRemoteService)
{
    /**
     * Assigned first in init; every addView and updateViewLayout call in this class goes through
     * it.
     */
    @JvmField var windowManager: WindowManager
    @JvmField var screenWidth = 0
    @JvmField var screenHeight = 0
    var statusBarHeight = 0
    var navigationBarHeight = 0

    lateinit var drawView: DrawView
    lateinit var menuView: MenuWindowView
    lateinit var messageView: MessageView

    init {
        windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // On newer releases the size comes from the maximum window bounds; otherwise it comes from
        // the default display's DisplayMetrics.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
        {
            screenWidth = windowManager.maximumWindowMetrics.bounds.width()
            screenHeight = windowManager.maximumWindowMetrics.bounds.height()
        }
        else
        {
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            screenWidth = dm.widthPixels
            screenHeight = dm.heightPixels
        }

        //get status bar and navigation bars height
        statusBarHeight = 0
        // Looks up the platform dimensions by name; getIdentifier returns 0 when a name is absent,
        // and the height then stays 0.
        var resourceId = service.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = service.resources.getDimensionPixelSize(resourceId)
        }
        navigationBarHeight = 0
        resourceId = service.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            navigationBarHeight = service.resources.getDimensionPixelSize(resourceId)
        }

        //full screen draw view
        drawView = DrawView(service)
        drawView.mEzHelpWindow = this
        val drawParams = WindowManager.LayoutParams()
        drawParams.width = WindowManager.LayoutParams.MATCH_PARENT
        drawParams.height = WindowManager.LayoutParams.MATCH_PARENT
        // Windows of this overlay type need the draw-over-other-apps permission to be added.
        drawParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        // The draw layer is laid out against the whole screen and never takes focus, so key input
        // keeps going to the app underneath.
        drawParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                             WindowManager.LayoutParams.FLAG_FULLSCREEN or
                             WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        drawParams.format = PixelFormat.TRANSLUCENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // Lets the layer extend into the short-edge cutout area, so its coordinates start at
            // the physical screen corner.
            drawParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        drawParams.gravity = Gravity.START or Gravity.TOP
        drawParams.x = 0
        drawParams.y = 0
        windowManager.addView(drawView, drawParams)
        drawView.setActive(false)

        //menu window view
        menuView = MenuWindowView(service)
        menuView.mEzHelpWindow = this
        val menuParams = WindowManager.LayoutParams()
        menuParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        menuParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        menuParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        // KEEP_SCREEN_ON keeps the device awake while the menu window is shown.
        menuParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        menuParams.format = PixelFormat.TRANSLUCENT
        menuParams.gravity = Gravity.START or Gravity.TOP
        // With START|TOP gravity, x is an offset from the left edge, so screenWidth minus the
        // view's current width places its right edge at the screen's right edge.
        menuParams.x = screenWidth - menuView.width
        menuParams.y = 0
        windowManager.addView(menuView, menuParams)

        //message bar window view
        messageView = MessageView(service)
        messageView.mEzHelpWindow = this
        val messageParams: WindowManager.LayoutParams = WindowManager.LayoutParams()
        messageParams.width = WindowManager.LayoutParams.MATCH_PARENT
        messageParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        messageParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        messageParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        messageParams.format = PixelFormat.TRANSLUCENT
        // No x or y is set, so CENTER places the full-width bar in the vertical middle of the
        // screen.
        messageParams.gravity = Gravity.CENTER
        windowManager.addView(messageView, messageParams)
    }

    fun onConfigurationChanged(newConfig: Configuration)
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
        {
            screenWidth = windowManager.maximumWindowMetrics.bounds.width()
            screenHeight = windowManager.maximumWindowMetrics.bounds.height()
        }
        else
        {
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            screenWidth = dm.widthPixels
            screenHeight = dm.heightPixels
        }
        menuView.let {
            val rootParams = it.layoutParams
            // layoutParams is null when the view is not attached to a window, and then nothing is
            // moved.
            if (rootParams !=null) {
                val params = rootParams as WindowManager.LayoutParams
                // Example: after a rotation to 2400 pixels wide with a 160-pixel menu, x becomes
                // 2240.
                params.x = it.mEzHelpWindow.screenWidth - it.width
                params.y = 0
                it.mEzHelpWindow.windowManager.updateViewLayout(it, params)
            }
        }
    }
}
