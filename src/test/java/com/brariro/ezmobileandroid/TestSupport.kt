package com.brariro.ezmobileandroid

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.brariro.ezhelp.EzHelpRemoteService
import com.brariro.ezhelp.lib.ShadowEzHelpLibRemote

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

import java.time.Duration

val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun dialogMessage(): String =
    ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

fun clickDialog(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    idle()
}

/**
 * EzHelpRemoteService as Android runs it for the app: created, bound on request, given the start
 * command it was sent, and destroyed when stopped. replies keeps what it tells the screen (what, obj).
 */
class ServiceHost {
    private val controller = Robolectric.buildService(EzHelpRemoteService::class.java).create()
    val service: EzHelpRemoteService = controller.get()
    val replies = mutableListOf<Pair<Int, Any?>>()
    val replyHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            replies.add(msg.what to msg.obj)
        }
    }

    init {
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EzHelpRemoteService::class.java), service.binder)
    }

    /** Runs the start command that the app sent to the service. */
    fun startSent(): Intent = start(shadowOf(app).nextStartedService)

    fun start(intent: Intent): Intent {
        service.onStartCommand(intent, 0, 1)
        idle()
        return intent
    }

    /** The session as Activity_Remote starts it, its replies kept here. */
    fun connect(number: Int = 123456): EzHelpRemoteService {
        start(Intent().putExtra("CONNECT_NUMBER", number).putExtra("MEDIA_INTENT", Intent()))
        service.replyHandler = replyHandler
        service.controlHandler.sendEmptyMessage(300)
        idle()
        return service
    }

    /** Android destroys the service once the app has stopped it and no screen is bound. */
    fun destroyIfStopped() {
        if (shadowOf(app).nextStoppedService?.component?.className == EzHelpRemoteService::class.java.name) controller.destroy()
    }

    /** The agent's side: posts an engine command as the engine does. */
    fun agent(cmd: Int, text: String = "") {
        service.ezHelpLib.remote.postCommand(cmd, text)
        idle()
    }

    val engine: ShadowEzHelpLibRemote get() = Shadow.extract(service.ezHelpLib.remote)
}
