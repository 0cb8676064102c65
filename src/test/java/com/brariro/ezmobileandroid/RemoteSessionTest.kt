/*
 * Robolectric tests that drive Activity_Remote through a support session against a ServiceHost,
 * which runs the real EzHelpRemoteService with the engine replaced by ShadowEzHelpLibRemote. A
 * test opens the screen with a connect number, answers the accessibility prompt and the capture
 * consent, and then posts engine commands through host.agent to move the screen along. Assertions
 * read the screen's text and the engine shadow's counters, then follow the started intents to
 * Activity_End, Activity_Report and Activity_Connect. The steps must run in the order that
 * connected() uses, because each answer only exists once the earlier step has shown its dialog or
 * request.
 */
package com.brariro.ezmobileandroid

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.provider.Settings
import android.webkit.JsResult
import android.widget.Button
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class RemoteSessionTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own service, binder
     * registration and engine counters.
     */
    private val host = ServiceHost()

    /** Activity_Remote as Activity_Connect starts it with "123456". */
    private fun openRemote(): ActivityController<Activity_Remote> = Robolectric.buildActivity(Activity_Remote::class.java,
        Intent(app, Activity_Remote::class.java).putExtra("CONNECT_NUMBER", "123456")).setup()

    /** Answers the screen-capture consent; on OK the service gets its start command and is bound. */
    private fun consent(remote: Activity_Remote, result: Int) {
        // The consent request is the activity the screen started for a result, and its result is
        // handed back with a non-null intent because ShadowMediaProjectionManager gives no
        // projection when the data is null.
        val request = shadowOf(remote).nextStartedActivityForResult
        shadowOf(remote).receiveResult(request.intent, result, Intent("consent"))
        if (result == Activity.RESULT_OK) {
            // Advances the main looper by a single task before startSent passes the app's recorded
            // start intent to onStartCommand.
            shadowOf(android.os.Looper.getMainLooper()).runOneTask()
            host.startSent()
            // Robolectric also records the bind as a started service
            shadowOf(app).clearStartedServices()
        }
        // Drains the remaining main-looper work, also after a cancel, so that the screen's
        // reaction such as finishing can be checked.
        idle()
    }

    /**
     * BUTTON_NEGATIVE declines the accessibility prompt, which skips the settings detour that
     * accessibilityYesOpensItsSettingsFirst takes, and then consent is granted.
     */
    private fun connected(): ActivityController<Activity_Remote> {
        val controller = openRemote()
        clickDialog(BUTTON_NEGATIVE)
        consent(controller.get(), Activity.RESULT_OK)
        return controller
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun sessionRunsToTheEndScreenAndReport() {
        val controller = connected()
        val remote = controller.get()
        assertSame(host.service, remote.remoteService)
        // Start's first value is the port slot, and it carries the connect number from openRemote.
        assertEquals(123456, host.engine.started!![0])

        host.engine.reportNumber = 7
        host.agent(2000, "agent7")
        assertEquals(remote.getString(R.string.remote_status_connected), remote.text(R.id.remote_status_text))
        // turning the phone keeps the same screen and session: no new consent or start command
        val ping = host.service.ezHelpLib.remote.handlerThread!!
        // The qualifier change plus configurationChange must leave the same activity in place, as
        // assertSame checks, with no new consent request or start command.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        assertSame(remote, controller.get())
        assertNull(shadowOf(remote).nextStartedActivityForResult)
        assertNull(shadowOf(app).nextStartedService)
        // Pausing from the screen sends one block command, and the overlay's pause button sets the
        // screen's label back, so both controls share one pause state.
        remote.findViewById<Button>(R.id.remote_btn_toggle).performClick()
        idle()
        assertEquals(remote.getString(R.string.remote_btn_resume), remote.text(R.id.remote_btn_toggle))
        assertEquals(1, host.engine.blockCommands)
        host.service.overlay!!.menuView.binding.btnMenuPause.performClick()
        idle()
        assertEquals(remote.getString(R.string.remote_btn_pause), remote.text(R.id.remote_btn_toggle))
        remote.findViewById<Button>(R.id.remote_btn_end).performClick()
        idle()
        assertEquals(1, host.engine.endCommands)

        // After command 2002 the screen finishes, and the ping thread must stop within the
        // one-second join.
        host.agent(2002)
        assertTrue(remote.isFinishing)
        ping.join(1000)
        assertFalse(ping.isAlive)
        // the closed screen stops the service, whose teardown releases the wake lock
        controller.destroy()
        // The service is destroyed only if the app's next stopped service is EzHelpRemoteService.
        host.destroyIfStopped()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        val end = Robolectric.buildActivity(Activity_End::class.java, shadowOf(remote).nextStartedActivity).setup().get()
        assertTrue(end.text(R.id.end_status_text).contains("agent7"))
        end.findViewById<Button>(R.id.end_btn_ok).performClick()
        val reportIntent = shadowOf(end).nextStartedActivity
        val report = Robolectric.buildActivity(Activity_Report::class.java, reportIntent).setup().get()
        idle()
        assertEquals(end.getString(R.string.report_url, 7), shadowOf(report.binding.webView).lastLoadedUrl)

        end.findViewById<Button>(R.id.end_btn_ok).performClick()
        assertEquals(Activity_Connect::class.java.name, shadowOf(end).nextStartedActivity.component!!.className)
        assertTrue(end.isFinishing)
    }

    @Test
    fun notificationShowsTheRunningSession() {
        connected()
        host.agent(2000, "agent7")
        val ping = host.service.ezHelpLib.remote.handlerThread
        // The dialog count taken here must not grow when the screen is reopened from the
        // notification's content intent, because that path shows no accessibility prompt.
        val dialogs = ShadowDialog.getShownDialogs().size
        val tapped = shadowOf(shadowOf(host.service).lastForegroundNotification.contentIntent).savedIntent
        val shown = Robolectric.buildActivity(Activity_Remote::class.java, tapped).setup().get()
        idle()
        assertEquals(shown.getString(R.string.remote_status_connected), shown.text(R.id.remote_status_text))
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertNull(shadowOf(shown).nextStartedActivityForResult)
        // only bound: the one recorded intent carries no start extras
        assertNull(shadowOf(app).nextStartedService.extras)
        assertNull(shadowOf(app).nextStartedService)
        // The same ping thread survives, so reopening the screen does not restart the session.
        assertSame(ping, host.service.ezHelpLib.remote.handlerThread)
    }

    @Test
    fun endScreenWithoutReportReturnsToConnect() {
        val end = Robolectric.buildActivity(Activity_End::class.java,
            Intent(app, Activity_End::class.java).putExtra("AGENT_ID", "agent7").putExtra("REPORT_NUM", 0)).setup().get()
        end.findViewById<Button>(R.id.end_btn_ok).performClick()
        assertEquals(Activity_Connect::class.java.name, shadowOf(end).nextStartedActivity.component!!.className)
    }

    @Test
    fun accessibilityYesOpensItsSettingsFirst() {
        val controller = openRemote()
        val remote = controller.get()
        assertEquals(remote.getString(R.string.remote_accessibility_text), dialogMessage())
        clickDialog(BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(remote).nextStartedActivity.action)
        // Pausing and resuming stands for the return from the settings screen, after which the
        // consent request is pending, and cancelling it finishes the screen.
        controller.pause().resume()
        consent(remote, Activity.RESULT_CANCELED)
        assertTrue(remote.isFinishing)
    }

    @Test
    fun failureWhileConnectingShowsItsDialog() {
        val remote = connected().get()
        // Command 1001, arriving right after connecting, shows the connect-failed dialog, and its
        // OK finishes the screen.
        host.agent(1001)
        assertEquals(remote.getString(R.string.remote_connect_failed), dialogMessage())
        clickDialog(BUTTON_POSITIVE)
        assertTrue(remote.isFinishing)
    }

    @Test
    fun backThenYesEndsTheSession() {
        val remote = connected().get()
        // Back asks for confirmation, and yes sends exactly one end command.
        remote.onBackPressed()
        clickDialog(BUTTON_POSITIVE)
        assertEquals(1, host.engine.endCommands)
    }

    @Test
    fun reportPageAnswersAlertsThroughADialog() {
        val report = Robolectric.buildActivity(Activity_Report::class.java,
            Intent(app, Activity_Report::class.java).putExtra("URL", "http://localhost:8080/report?num=7")).setup().get()
        var confirmed = false
        // The receiver sets confirmed when the result is confirmed. onJsAlert returning true means
        // the page's alert is answered by the dialog, and clicking OK confirms it.
        val result = object : JsResult(JsResult.ResultReceiver { confirmed = true }) {}
        val webView = report.binding.webView
        assertTrue(shadowOf(webView).webChromeClient.onJsAlert(webView, "http://localhost:8080/", "saved", result))
        assertEquals("saved", dialogMessage())
        clickDialog(BUTTON_POSITIVE)
        assertTrue(confirmed)
    }
}
