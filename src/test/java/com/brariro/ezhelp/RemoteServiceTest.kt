/*
 * Drives EzHelpRemoteService through its message handlers and checks what it asks of the engine,
 * what it replies and what Android state it leaves behind. A session starts from an Intent that
 * carries CONNECT_NUMBER and, for the full path, MEDIA_INTENT. Once the reply handler is set,
 * message 300 on controlHandler starts the engine; agent commands then open the overlays, deliver
 * chat and end the session. Further tests cover a failed start, keep-alive pings on the library's
 * handler thread, capture resizing on rotation, a second start that replaces the first session,
 * and the accessibility link.
 */
package com.brariro.ezhelp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Resources
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.os.Bundle
import android.view.View

import com.brariro.ezmobileandroid.Activity_Chat
import com.brariro.ezmobileandroid.R
import com.brariro.ezmobileandroid.ServiceHost
import com.brariro.ezmobileandroid.app
import com.brariro.ezmobileandroid.idle

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RemoteServiceTest {
    private val host = ServiceHost()
    private val service = host.service

    /**
     * Reads the foreground notification with id 100, checks that it is posted on
     * ezmobile_channel_id, and returns its body text.
     */
    private fun notificationText(): String {
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(100)
        assertEquals("ezmobile_channel_id", notification.channelId)
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    /**
     * Finds the virtual display that the capture creates by its name. single() fails if there is
     * no such display or more than one.
     */
    private fun captureDisplay() = app.getSystemService(DisplayManager::class.java).displays.single { it.name == "ezmobile_capture" }

    @Test
    fun sessionRunsTheEngineCommands() {
        host.start(Intent().putExtra("CONNECT_NUMBER", 123456).putExtra("MEDIA_INTENT", Intent()))
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(app.getString(R.string.notify_wait_remote), notificationText())

        // Set before message 300, so the service has somewhere to send the replies that follow.
        service.replyHandler = host.replyHandler
        service.controlHandler.sendEmptyMessage(300)
        idle()
        // The expected width and height are the system display metrics, in pixels.
        val screen = Resources.getSystem().displayMetrics
        // density 1 gives the 100 px button
        assertArrayEquals(intArrayOf(123456, screen.widthPixels, screen.heightPixels, 100), host.engine.started)
        assertEquals(app.getString(R.string.notify_doing_remote), notificationText())

        // The service reads these later. The report number appears in the end-of-session Bundle.
        // Client OS 3 keeps the chat button hidden, while 1 shows it in the next test.
        host.engine.reportNumber = 7
        host.engine.clientOS = 3
        host.agent(2000, "agent7")
        val overlay = service.overlay!!
        assertTrue(listOf(overlay.drawView, overlay.menuView, overlay.messageView).all { it.isAttachedToWindow })
        assertEquals(View.GONE, service.overlay!!.menuView.binding.btnMenuChat.visibility)
        assertEquals(340, host.replies.last().first)

        host.agent(3001, "hi")
        // The received message is stored with type 2. Its time is copied from the stored entry,
        // because the test cannot predict it.
        assertEquals(EzHelpRemoteService.ChatData(2, "hi", service.chatMessages[0].chatTime), service.chatMessages[0])
        assertEquals(Activity_Chat::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Message 3002 carries the text as obj. The engine receives its UTF-8 bytes, and the
        // service stores the message with type 1.
        service.controlHandler.obtainMessage(3002, "hello").sendToTarget()
        idle()
        assertArrayEquals("hello".toByteArray(Charsets.UTF_8), host.engine.chatMessages.single())
        assertEquals(1, service.chatMessages[1].chatType)

        // After message 500 the menu is blocked. Across 500, 410, 420 and 510, the engine sees two
        // block commands and two end commands, and the last reply is 410.
        service.controlHandler.sendEmptyMessage(500)
        idle()
        assertTrue(service.overlay!!.menuView.mIsBlock)
        service.controlHandler.sendEmptyMessage(410)
        service.controlHandler.sendEmptyMessage(420)
        service.controlHandler.sendEmptyMessage(510)
        idle()
        assertEquals(2, host.engine.blockCommands)
        assertEquals(410, host.replies.last().first)
        assertEquals(2, host.engine.endCommands)

        // Command 2002 ends the session. All three overlay views leave the window, the engine is
        // stopped once, and the last reply is 360 with a Bundle summarising the session.
        host.agent(2002)
        assertTrue(listOf(overlay.drawView, overlay.menuView, overlay.messageView).none { it.isAttachedToWindow })
        assertEquals(1, host.engine.stops)
        val (what, status) = host.replies.last()
        assertEquals(360, what)
        status as Bundle
        assertEquals(123456, status.getInt("CONNECT_NUM"))
        assertEquals(7, status.getInt("REPORT_NUM"))
        assertEquals("agent7", status.getString("AGENT_ID"))
        // START must be positive and no later than END.
        assertTrue(status.getLong("START") in 1..status.getLong("END"))

        // Destroying the service must release the wake lock it held.
        service.onDestroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun clientOsOneShowsTheChatButton() {
        host.connect()
        host.engine.clientOS = 1
        host.agent(2000, "agent7")
        assertEquals(View.VISIBLE, service.overlay!!.menuView.binding.btnMenuChat.visibility)
    }

    @Test
    fun endingsReplyTheirCodes() {
        // a failed start goes through the disconnect, which in state 2 replies 310
        host.start(Intent().putExtra("CONNECT_NUMBER", 123456))
        service.replyHandler = host.replyHandler
        service.controlHandler.sendEmptyMessage(300)
        idle()
        assertEquals(listOf(310), host.replies.map { it.first })
        // Each of these ending commands produces its own reply code.
        for ((command, reply) in listOf(1000 to 320, 1003 to 330, 2001 to 350)) {
            host.agent(command)
            assertEquals(reply, host.replies.last().first)
        }
    }

    @Test
    fun keepAlivePingsUntilTheEngineStops() {
        host.connect()
        val remote = service.ezHelpLib.remote
        val thread = remote.handlerThread!!
        // Running the handler thread's looper sends one ping right away. Advancing it by
        // PING_INTERVAL ms sends a second.
        shadowOf(thread.looper).idle()
        assertEquals(1, host.engine.pings)
        shadowOf(thread.looper).idleFor(java.time.Duration.ofMillis(message.MessageHandler.PING_INTERVAL))
        assertEquals(2, host.engine.pings)

        // Command 1001 replies 310, drops the handler, lets the thread end within 5 s and stops
        // the engine once.
        host.agent(1001)
        assertEquals(310, host.replies.last().first)
        assertNull(remote.handler)
        thread.join(5000)
        assertFalse(thread.isAlive)
        assertEquals(1, host.engine.stops)
    }

    @Test
    fun screenCaptureFollowsRotation() {
        host.connect()
        val capture = service.ezHelpLib.remote.screenCapture
        val size = Point().also { captureDisplay().getRealSize(it) }
        // The capture size must match the virtual display's real size, both before and after
        // rotation.
        assertEquals(Point(capture.screenWidth, capture.screenHeight), size)

        // Reads the private imageReader field by reflection. After rotation the old reader is
        // closed and replaced, so acquireLatestImage on it throws IllegalStateException.
        val firstReader = ReflectionHelpers.getField<ImageReader>(capture, "imageReader")
        RuntimeEnvironment.setQualifiers("+land")
        service.onConfigurationChanged(app.resources.configuration)
        assertTrue(capture.screenWidth > capture.screenHeight)
        assertThrows(IllegalStateException::class.java) { firstReader.acquireLatestImage() }
        captureDisplay().getRealSize(size)
        assertEquals(Point(capture.screenWidth, capture.screenHeight), size)
    }

    @Test
    fun aSecondStartFreesTheEarlierLibraryAndSession() {
        host.connect()
        val first = host.engine
        val thread = service.ezHelpLib.remote.handlerThread!!
        // Starting again with a new number stops and frees the first engine once and ends its
        // handler thread. The new engine is not freed.
        host.start(Intent().putExtra("CONNECT_NUMBER", 654321))
        assertEquals(1, first.stops)
        assertEquals(1, first.frees)
        thread.join(5000)
        assertFalse(thread.isAlive)
        assertEquals(0, host.engine.frees)
    }

    @Test
    fun accessibilityLinkAnswersTheHandshake() {
        // Creates the accessibility service and calls its onServiceConnected by reflection, which
        // publishes the static serviceMessenger. Starting with USE_ACCESSIBILITY hands the
        // service's replyMessenger over to it, and onUnbind clears the static again.
        val link = Robolectric.buildService(EzHelpAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(link, "onServiceConnected")
        assertNotNull(EzHelpAccessibilityService.serviceMessenger)

        host.start(Intent().putExtra("USE_ACCESSIBILITY", true))
        assertEquals(service.replyMessenger, link.replyMessenger)
        link.onUnbind(Intent())
        assertNull(EzHelpAccessibilityService.serviceMessenger)
    }
}
