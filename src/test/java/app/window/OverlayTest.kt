/*
 * Exercises the overlay windows that the remote service shows during a session: the draggable
 * menu, the drawing surface and the message bar. Each test builds a ServiceHost, connects it,
 * sends agent command 2000 with an agent id and idles 100 ms before it reads the service's overlay
 * controller. That way the overlay exists before any test body runs. Gestures are replayed through
 * touch(), which turns a list of points into down, move and up events and then idles so posted
 * work settles. Assertions read visibility, window layout params, background resource ids and the
 * pixels the drawing surface last showed.
 */
package app.window

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import com.brariro.ezmobileandroid.Activity_Chat
import com.brariro.ezmobileandroid.R
import com.brariro.ezmobileandroid.ServiceHost
import com.brariro.ezmobileandroid.app
import com.brariro.ezmobileandroid.idle
import com.brariro.ezmobileandroid.idleFor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayTest {
    /**
     * JUnit creates a new OverlayTest for each test, so each test gets its own host and session.
     */
    private val host = ServiceHost()
    private val overlay: EzHelpWindowController

    init {
        host.connect()
        host.agent(2000, "agent7")
        idleFor(100)
        // The non-null assertion makes construction fail if the overlay does not exist once
        // idleFor(100) has run.
        overlay = host.service.overlay!!
    }

    /**
     * All events share one down time and event time. The first point is ACTION_DOWN, the last is
     * ACTION_UP and any points between are ACTION_MOVE. Two equal points, such as (10,10),(10,10),
     * make a tap at one spot. With a single point, i is 0, which is also size - 1; the first
     * branch wins, so only a down is sent.
     */
    private fun touch(view: View, vararg points: Pair<Int, Int>) {
        val time = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.size - 1 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            // Coordinates are relative to the view that receives the event.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x.toFloat(), y.toFloat(), 0))
        }
        // Idles once after the whole gesture, so work the view posted in response runs before the
        // caller asserts.
        idle()
    }

    /**
     * These getters read the controller on every access, so they always reflect the view and
     * params it holds at that moment.
     */
    private val menu get() = overlay.menuView
    /**
     * The menu is its own window, so its WindowManager params x and y are screen positions.
     */
    private val menuParams get() = menu.layoutParams as WindowManager.LayoutParams
    /**
     * Identifies the title's current background by the resource id Robolectric recorded when the
     * drawable was created.
     */
    private fun titleIcon() = shadowOf(menu.binding.remoteMenuTitle.background).createdFromResId

    @Test
    fun menuOpensClosesAndDrags() {
        val title = menu.binding.remoteMenuTitle
        assertEquals(View.GONE, menu.binding.remoteMenuBody.visibility)
        touch(title, 10 to 10, 10 to 10)
        assertEquals(View.VISIBLE, menu.binding.remoteMenuBody.visibility)
        assertEquals(R.drawable.view_menuicon2, titleIcon())
        // a move under 10 px is still a tap
        touch(title, 10 to 10, 15 to 15, 15 to 15)
        assertEquals(View.GONE, menu.binding.remoteMenuBody.visibility)
        assertEquals(R.drawable.view_menuicon1, titleIcon())

        // A 200 px drag down moves the window from y 0 to 200 and leaves the body closed, so a
        // drag is not taken as a tap. x stays at the right edge, which is screenWidth minus the
        // menu's width.
        touch(title, 10 to 10, 10 to 210, 10 to 210)
        assertEquals(200, menuParams.y)
        assertEquals(overlay.screenWidth - menu.width, menuParams.x)
        assertEquals(View.GONE, menu.binding.remoteMenuBody.visibility)
        // Dragging up 800 px from y 200 would give -600. The expected 0 shows that y is clamped at
        // the top of the screen.
        touch(title, 10 to 300, 10 to -500, 10 to -500)
        assertEquals(0, menuParams.y)
    }

    @Test
    fun menuButtonsReachTheService() {
        menu.binding.btnMenuChat.performClick()
        idle()
        assertEquals(Activity_Chat::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        menu.binding.btnMenuPause.performClick()
        idle()
        assertEquals(410, host.replies.last().first)
        assertEquals(R.drawable.btn_menu_resume, shadowOf(menu.binding.btnMenuPause.background).createdFromResId)
        menu.binding.btnMenuEnd.performClick()
        idle()
        assertEquals(1, host.engine.endCommands)
    }

    @Test
    fun drawingOverlayDrawsTheAgentsStrokes() {
        val draw = overlay.drawView
        // what the overlay's surface shows
        val frame = { Shadow.extract<ShadowSurfaceHolder>(draw.binding.ezhelpdrawSurfaceView).frame!! }
        // After command 2100 the drawing view is visible. A stroke along y 50 paints black at y 54
        // but leaves y 57 empty, which fits a 10 px line centred on 50 and covering 45 to 55.
        host.agent(2100)
        assertEquals(View.VISIBLE, draw.visibility)
        touch(draw, 50 to 50, 150 to 50, 150 to 50)
        assertEquals(Color.BLACK, frame().getPixel(100, 54))
        assertEquals(0, frame().getPixel(100, 57))

        // Together, commands 2108 and 2105 change the pen. The stroke at y 100 is yellow at 107
        // but empty at 110, so it is wider than the first stroke but narrower than 20 px.
        host.agent(2108)
        host.agent(2105)
        touch(draw, 50 to 100, 150 to 100, 150 to 100)
        assertEquals(Color.YELLOW, frame().getPixel(100, 107))
        assertEquals(0, frame().getPixel(100, 110))

        // Command 2111 clears both strokes, and command 2101 then hides the view.
        host.agent(2111)
        assertEquals(0, frame().getPixel(100, 50))
        assertEquals(0, frame().getPixel(100, 100))
        host.agent(2101)
        assertEquals(View.GONE, draw.visibility)
        // activating again starts black and 10 px wide
        host.agent(2100)
        touch(draw, 50 to 150, 150 to 150, 150 to 150)
        assertEquals(Color.BLACK, frame().getPixel(100, 154))
        assertEquals(0, frame().getPixel(100, 157))
    }

    @Test
    fun messageBarHidesFiveSecondsAfterTheLastMessage() {
        val bar = overlay.messageView
        assertEquals(View.GONE, bar.visibility)
        host.agent(3003, "first")
        idleFor(3000)
        host.agent(3003, "second")
        assertEquals("second", bar.binding.toastMsgText.text.toString())
        idleFor(3000)
        assertEquals(View.VISIBLE, bar.visibility)
        idleFor(2100)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun rotationMovesTheMenuToTheRightEdge() {
        // Switches the qualifiers to landscape and hands the new configuration to the service. The
        // service is then expected to recompute the overlay's screen size and move the menu back
        // to the new right edge.
        RuntimeEnvironment.setQualifiers("+land")
        host.service.onConfigurationChanged(app.resources.configuration)
        assertTrue(overlay.screenWidth > overlay.screenHeight)
        assertEquals(overlay.screenWidth - menu.width, menuParams.x)
    }
}
