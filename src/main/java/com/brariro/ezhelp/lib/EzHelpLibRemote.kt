package com.brariro.ezhelp.lib

import android.os.Handler
import android.os.HandlerThread

import app.capture.ScreenCaptureManager

import com.brariro.ezhelp.EzHelpRemoteService

/**
 * The engine's remote module: the app's calls into the engine are its native members, and the
 * engine's events come back through postCommand.
 */
class EzHelpLibRemote(val service: EzHelpRemoteService) {
    val screenCapture = ScreenCaptureManager(service)

    // The keep-alive handler and its "PING" thread, set and cleared by the service.
    var handler: Handler? = null
    var handlerThread: HandlerThread? = null

    // JniObject
    external fun Load()
    external fun Free()

    external fun Start(port: Int, width: Int, height: Int, buttonSize: Int)
    external fun Stop()
    external fun SendPing()
    external fun SendRemoteEndCmd()
    external fun SendRemoteBlockCmd()
    external fun SendChatMsg(msg: ByteArray)
    external fun GetReportNumber(): Int
    external fun GetClientOS(): Int

    /**
     * The engine's way in: hands what=cmd, obj=text to the service's controlHandler.
     */
    fun postCommand(cmd: Int, text: String) {
        service.controlHandler.obtainMessage(cmd, text).sendToTarget()
    }
}
