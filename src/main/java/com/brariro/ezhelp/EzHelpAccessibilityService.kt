package com.brariro.ezhelp

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.accessibility.AccessibilityEvent

/**
 * The accessibility link: while connected it publishes serviceMessenger, on which
 * EzHelpRemoteService's handshake (what=100, with replyTo) is answered with 100.
 */
class EzHelpAccessibilityService : AccessibilityService() {
    companion object {
        var serviceMessenger: Messenger? = null
    }

    var replyMessenger: Messenger? = null

    val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 100) {
                replyMessenger = msg.replyTo
                replyMessenger?.send(Message.obtain(null, 100))
            }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        serviceMessenger = Messenger(handler)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Tells the remote service that the link is gone.
        replyMessenger?.send(Message.obtain(null, 200))
        replyMessenger = null
        serviceMessenger = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
    }
}
