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
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class RemoteSessionTest {
    private val host = ServiceHost()

    /** Activity_Remote as Activity_Connect starts it with "123456". */
    private fun openRemote(): ActivityController<Activity_Remote> = Robolectric.buildActivity(Activity_Remote::class.java,
        Intent(app, Activity_Remote::class.java).putExtra("CONNECT_NUMBER", "123456")).setup()

    /** Answers the screen-capture consent; on OK the service gets its start command and is bound. */
    private fun consent(remote: Activity_Remote, result: Int) {
        val request = shadowOf(remote).nextStartedActivityForResult
        shadowOf(remote).receiveResult(request.intent, result, Intent("consent"))
        if (result == Activity.RESULT_OK) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask()
            host.startSent()
        }
        idle()
    }

    private fun connected(): Activity_Remote {
        val remote = openRemote().get()
        clickDialog(BUTTON_NEGATIVE)
        consent(remote, Activity.RESULT_OK)
        return remote
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun sessionRunsToTheEndScreenAndReport() {
        val remote = connected()
        assertSame(host.service, remote.remoteService)
        assertEquals(123456, host.engine.started!![0])

        host.engine.reportNumber = 7
        host.agent(2000, "agent7")
        assertEquals(remote.getString(R.string.remote_status_connected), remote.text(R.id.remote_status_text))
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

        host.agent(2002)
        assertTrue(remote.isFinishing)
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
        controller.pause().resume()
        consent(remote, Activity.RESULT_CANCELED)
        assertTrue(remote.isFinishing)
    }

    @Test
    fun failureWhileConnectingShowsItsDialog() {
        val remote = connected()
        host.agent(1001)
        assertEquals(remote.getString(R.string.remote_connect_failed), dialogMessage())
        clickDialog(BUTTON_POSITIVE)
        assertTrue(remote.isFinishing)
    }

    @Test
    fun backThenYesEndsTheSession() {
        val remote = connected()
        remote.onBackPressed()
        clickDialog(BUTTON_POSITIVE)
        assertEquals(1, host.engine.endCommands)
    }

    @Test
    fun reportPageAnswersAlertsThroughADialog() {
        val report = Robolectric.buildActivity(Activity_Report::class.java,
            Intent(app, Activity_Report::class.java).putExtra("URL", "http://localhost:8080/report?num=7")).setup().get()
        var confirmed = false
        val result = object : JsResult(JsResult.ResultReceiver { confirmed = true }) {}
        val webView = report.binding.webView
        assertTrue(shadowOf(webView).webChromeClient.onJsAlert(webView, "http://localhost:8080/", "saved", result))
        assertEquals("saved", dialogMessage())
        clickDialog(BUTTON_POSITIVE)
        assertTrue(confirmed)
    }
}
