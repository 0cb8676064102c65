package message

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.brariro.ezhelp.lib.EzHelpLibRemote

/**
 * The "PING" thread's handler: what=1 pings the engine and schedules the next ping. It starts
 * pinging when it is made; the service removes what=1 before it stops the engine.
 */
class MessageHandler(val remote: EzHelpLibRemote, looper: Looper) : Handler(looper) {
    init {
        sendEmptyMessage(1)
    }

    override fun handleMessage(msg: Message) {
        if (msg.what == 1) {
            remote.SendPing()
            sendEmptyMessageDelayed(1, PING_INTERVAL)
        }
    }

    companion object {
        const val PING_INTERVAL = 1000L
    }
}
