/*
 * Runs a foreground service that hosts one remote-support session at a time. Each start command
 * reloads the EzHelpLib core and its modules, posts an ongoing notification, and can hand a reply
 * Messenger to the accessibility service. The session is then driven by message codes posted to
 * ControlHandler on the main looper: 300 starts capture and the library session, 2000 marks it
 * active and builds the overlay, and the disconnect codes tear it down through stopRemote.
 * Outcomes go to whatever handlers are stored in replyHandler and chatHandler, and the handler
 * shares state, the chat list and chatOpen with them.
 */
package com.brariro.ezhelp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.view.View

import androidx.core.app.NotificationCompat

import com.brariro.ezhelp.lib.EzHelpLib
import com.brariro.ezmobileandroid.Activity_Chat
import com.brariro.ezmobileandroid.Activity_Remote
import com.brariro.ezmobileandroid.R
import message.MessageHandler
import app.window.EzHelpWindowController

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EzHelpRemoteService : Service() {
    /**
     * Read from the CONNECT_NUMBER extra, passed as the port to remote.Start under code 300, and
     * reported as CONNECT_NUM by sendStatus.
     */
    var connectNumber = 0
    var mediaIntent: Intent? = null
    /**
     * When true, onStartCommand sends message 100 to EzHelpAccessibilityService.
     */
    var useAccessibility = false
    /**
     * Set from msg.obj when code 2000 arrives, then reported as AGENT_ID.
     */
    var agentId: String? = null
    var reportNumber = 0
    /**
     * Wall-clock milliseconds. startTime is set on code 2000, and endTime on 1001 in state 3 or on
     * 2002 outside state 2. Neither is reset by stopRemote.
     */
    var startTime = 0L
    var endTime = 0L
    /**
     * Assigned only in onStartCommand. onDestroy, onConfigurationChanged and ControlHandler read
     * it, and before the first start command that read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ezHelpLib: EzHelpLib
    /**
     * Non-null from code 2000 until the next stopRemote, so the drawing, menu and message codes do
     * nothing outside that window.
     */
    var overlay: EzHelpWindowController? = null
    lateinit var notificationBuilder: NotificationCompat.Builder
    /**
     * Acquired once in onCreate and released in onDestroy. Because it is reference-counted, each
     * acquire needs exactly one release.
     */
    lateinit var wakeLock: PowerManager.WakeLock

    // 1 = idle, 2 = connecting, 3 = active, 4 = ending
    var state = 1
    /**
     * Receives the status codes 310, 320, 330, 340, 350, 360 (with a Bundle) and 410. Every send
     * is skipped while it is null.
     */
    var replyHandler: Handler? = null
    /**
     * Receives Activity_Chat.MSG_REFRESH when the chat list grows, and an empty message 1 from
     * every stopRemote.
     */
    var chatHandler: Handler? = null
    /**
     * While false, codes 400 and 3001 launch Activity_Chat. While true, 3001 only asks chatHandler
     * to refresh.
     */
    var chatOpen = false

    val binder = LocalBinder()

    // Messenger used to talk to EzHelpAccessibilityService
    var remoteMessenger: Messenger? = null
    /**
     * Sent as replyTo with message 100, so the accessibility service's answers arrive at
     * ReplyHandler on the main looper.
     */
    var replyMessenger = Messenger(ReplyHandler(this))

    /**
     * JvmField exposes this as a plain field to Java callers. Every case runs on the main looper,
     * so its state changes are serialized with the service's lifecycle callbacks.
     */
    @JvmField val controlHandler = ControlHandler(this)

    /**
     * chatType 1 marks a message sent from here (code 3002), and 2 marks a received one (3001).
     */
    data class ChatData(
        var chatType: Int = 0,
        var chatMsg : String = "",
        var chatTime: String = ""
    )

    /**
     * Only ever appended to by codes 3001 and 3002. Nothing in this class clears it, so it lasts
     * for the service's lifetime.
     */
    val chatMessages : ArrayList<ChatData> = arrayListOf()

    /**
     * Library teardown runs only outside state 1. The chat notice, overlay removal and reset to
     * idle run on every call, so a repeated call finds overlay already null and skips the window
     * removal.
     */
    fun stopRemote() {
        if (state != 1) {
            val remote = ezHelpLib.remote
            // Pending message 1 is dropped before the handler reference is cleared and the PING
            // thread's looper quits. The library session is stopped after that.
            remote.handler?.removeMessages(1)
            remote.handler = null
            remote.handlerThread?.quit()
            remote.handlerThread = null
            remote.Stop()
            updateNotification(getString(R.string.notify_wait_remote))
        }
        chatHandler?.sendEmptyMessage(1)
        // The three overlay views are removed from the window manager, then the reference is
        // nulled so they are never removed twice.
        overlay?.let {
            it.windowManager.removeView(it.drawView)
            it.windowManager.removeView(it.menuView)
            it.windowManager.removeView(it.messageView)
        }
        overlay = null
        state = 1
    }

    /**
     * Update notification.
     */
    fun updateNotification(text: String) {
        // Text is capped at 5120 characters, so a 6000-character string keeps its first 5120. Id
        // 100 matches startForeground, so this replaces the foreground notification instead of
        // adding a second one.
        notificationBuilder.setContentText(if (text.length > 5120) text.subSequence(0, 5120) else text)

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(100, notificationBuilder.build())
    }

    /**
     * Rotation and similar changes are forwarded so the overlay and screen capture can adapt. Both
     * rely on ezHelpLib already being assigned.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        overlay?.onConfigurationChanged(newConfig)
        ezHelpLib.remote.screenCapture.onConfigurationChanged(newConfig)
    }

    /**
     * The session is stopped before any module is freed. Modules are freed before the core Free,
     * the reverse of the load order in onStartCommand. The wake lock from onCreate is released
     * last.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopRemote()
        ezHelpLib.fileTransfer.Free()
        ezHelpLib.voice.Free()
        ezHelpLib.camera.Free()
        ezHelpLib.sensor.Free()
        ezHelpLib.remote.Free()
        ezHelpLib.Free()
        stopForeground(true)
        wakeLock.release()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent leaves the previous connectNumber, mediaIntent and useAccessibility values
        // in place.
        intent?.let {
            connectNumber = intent.getIntExtra("CONNECT_NUMBER", 0)
            mediaIntent = intent.getParcelableExtra("MEDIA_INTENT")
            useAccessibility = intent.getBooleanExtra("USE_ACCESSIBILITY", false)
        }
        // Every start command builds a new EzHelpLib; the core Load() runs before the module
        // loads. A library from an earlier start is freed first, as in onDestroy, with its session.
        if (::ezHelpLib.isInitialized) {
            stopRemote()
            ezHelpLib.fileTransfer.Free()
            ezHelpLib.voice.Free()
            ezHelpLib.camera.Free()
            ezHelpLib.sensor.Free()
            ezHelpLib.remote.Free()
            ezHelpLib.Free()
        }
        ezHelpLib = EzHelpLib(this)
        ezHelpLib.Load()
        ezHelpLib.fileTransfer.Load()
        ezHelpLib.voice.Load()
        ezHelpLib.camera.Load()
        ezHelpLib.sensor.Load()
        ezHelpLib.remote.Load()

        // Tapping the notification reopens Activity_Remote with the PendingIndent extra.
        // SINGLE_TOP reuses an instance already on top, and FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing PendingIntent with request code 200.
        val resultIntent = Intent(this, Activity_Remote::class.java)
        resultIntent.putExtra("PendingIndent", true)
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val resultPendingIntent = PendingIntent.getActivity(this, 200, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // The channel id must match the channel created in onCreate, which runs before the first
        // onStartCommand.
        notificationBuilder = NotificationCompat.Builder(this, "ezmobile_channel_id")
        notificationBuilder.setSmallIcon(R.drawable.ic_notify2)
        val title = getString(R.string.notify_remote_title)
        notificationBuilder.setContentTitle(if (title.length > 5120) title.subSequence(0, 5120) else title)
        val text = getString(R.string.notify_wait_remote)
        notificationBuilder.setContentText(if (text.length > 5120) text.subSequence(0, 5120) else text)
        // setOngoing and setAutoCancel OR their flags in, so bits already set are kept.
        notificationBuilder.setOngoing(true).setAutoCancel(true)
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        notificationBuilder.setContentIntent(resultPendingIntent)

        // From API 30 the media projection foreground type is declared. Older versions use the
        // overload without a type.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            startForeground(100, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(100, notificationBuilder.build())
        }

        // The handshake is skipped when the accessibility service has not published a messenger.
        if (useAccessibility) {
            remoteMessenger = EzHelpAccessibilityService.serviceMessenger
            if (remoteMessenger != null) {
                val msg = Message.obtain(null, 100)
                msg.replyTo = replyMessenger
                remoteMessenger?.send(msg)
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until a new start intent arrives.
        return START_NOT_STICKY
    }

    /**
     * Receives replies from EzHelpAccessibilityService.
     */
    class ReplyHandler(private val service: EzHelpRemoteService) : Handler(Looper.getMainLooper()) {
        /**
         * Codes 100 and 200 match here, and every other code falls through unhandled.
         */
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                100 -> {
                }
                200 -> {
                }
            }
        }
    }

    /**
     * Packs the session summary into a Bundle as obj of message 360. Nothing is sent while
     * replyHandler is null.
     */
    fun sendStatus() {
        val replyBundle = Bundle()
        replyBundle.putInt("CONNECT_NUM", connectNumber)
        replyBundle.putInt("REPORT_NUM", reportNumber)
        replyBundle.putLong("START", startTime)
        replyBundle.putLong("END", endTime)
        replyBundle.putString("AGENT_ID", agentId)

        val msg = replyHandler?.obtainMessage(360, replyBundle)
        msg?.let {
            replyHandler?.sendMessage(it)
        }
    }

    /**
     * ControlHandler
     */
    class ControlHandler(private val service: EzHelpRemoteService) : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                300 -> {
                    // initCapture runs before Start because Start takes the screen width, height
                    // and button size from screenCapture. The PING thread and its MessageHandler
                    // are created only after Start returns.
                    val remote = service.ezHelpLib.remote
                    val port = service.connectNumber

                    try {
                        remote.screenCapture.initCapture()
                        remote.Start(port, remote.screenCapture.screenWidth, remote.screenCapture.screenHeight, remote.screenCapture.buttonSize)

                        val thread = HandlerThread("PING")
                        remote.handlerThread = thread
                        thread.start()
                        remote.handler = MessageHandler(remote, thread.looper)
                    } catch (t: Exception) {
                         remote.postCommand(1001, "")
                    }

                    // Runs whether or not the try block threw; a failure is reported through the
                    // disconnect (1001), which in state 2 replies 310.
                    service.updateNotification(service.getString(R.string.notify_doing_remote))
                    service.state = 2
                }
                400 -> {
                    // Opens the chat screen only if it is not already showing.
                    if (!service.chatOpen) {
                        val intent = Intent(service, Activity_Chat::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        service.startActivity(intent)
                    }
                }
                420, 510 -> {
                    // Sets state 4 and asks the peer to end. Actual teardown waits for a
                    // disconnect code, and of those, 1001 acts only in states 2 and 3.
                    service.state = 4
                    service.ezHelpLib.remote.SendRemoteEndCmd()
                }
                410 -> {
                    service.ezHelpLib.remote.SendRemoteBlockCmd()
                    // Forwards the block command and echoes 410 to replyHandler.
                    service.replyHandler?.sendEmptyMessage(410)
                }
                500 -> {
                    service.ezHelpLib.remote.SendRemoteBlockCmd()
                    service.overlay?.menuView?.let {
                        // Toggles the menu's pause state. When mIsBlock turns from false to true,
                        // the button shows btn_menu_resume.
                        it.mIsBlock = !it.mIsBlock
                        val resId = if (it.mIsBlock) R.drawable.btn_menu_resume else R.drawable.btn_menu_pause
                        it.binding.btnMenuPause.setBackgroundResource(resId)
                    }
                }
                2100 -> service.overlay?.drawView?.setActive(true)
                2101 -> service.overlay?.drawView?.setActive(false)
                // The offset from the first code is the index: 2104 gives line width 2, and 2108
                // gives colour 2.
                2102, 2103, 2104, 2105 -> service.overlay?.drawView?.setLineWidth(msg.what - 2102)
                2106, 2107, 2108, 2109, 2110 -> service.overlay?.drawView?.setLineColor(msg.what - 2106)
                2111 -> service.overlay?.drawView?.clearDrawing()
                3002 -> {
                    // msg.obj must be a String, otherwise the cast throws ClassCastException.
                    val chatMsg = msg.obj as String
                    val remote = service.ezHelpLib.remote

                    try {
                        val chatByte = chatMsg.toByteArray(Charset.forName("UTF-8"))
                        remote.SendChatMsg(chatByte)
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }

                    // A new formatter is built per message. For example, 15:07 in an English
                    // locale formats as "PM 03:07".
                    val timeDate = SimpleDateFormat("a hh:mm", Locale.getDefault())
                    val chatTime = timeDate.format(Date())
                    val data = ChatData(1, chatMsg, chatTime)
                    service.chatMessages.add(data)
                    service.chatHandler?.sendEmptyMessage(Activity_Chat.MSG_REFRESH)
                }
                3001 -> {
                    // Incoming messages are stored as type 2 before the chat screen is launched or
                    // refreshed.
                    val chatMsg = msg.obj as String
                    val timeDate = SimpleDateFormat("a hh:mm", Locale.getDefault())
                    val chatTime = timeDate.format(Date())
                    val data = ChatData(2, chatMsg, chatTime)
                    service.chatMessages.add(data)

                    if (!service.chatOpen) {
                        val intent = Intent(service, Activity_Chat::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        service.startActivity(intent)
                    } else {
                        service.chatHandler?.sendEmptyMessage(Activity_Chat.MSG_REFRESH)
                    }
                }
                3003 -> {
                    val txt = msg.obj as String
                    // Returns early when there is no overlay, which means the text is dropped.
                    val messageView = service.overlay?.messageView ?: return
                    messageView.binding.toastMsgText.text = txt
                    // The text is replaced in both branches; a hidden message bar is shown, and the
                    // 5000 ms dismiss restarts from this message either way.
                    if (messageView.visibility == View.VISIBLE) {
                        messageView.removeCallbacks(messageView.dismissTask)
                    } else {
                        messageView.visibility = View.VISIBLE
                    }
                    messageView.postDelayed(messageView.dismissTask, 5000)
                }
                2000 -> {
                    // The session becomes active here. The report number and client OS are read
                    // from the library, and 340 tells replyHandler.
                    service.agentId = msg.obj as String

                    val remote = service.ezHelpLib.remote
                    service.reportNumber = remote.GetReportNumber()
                    service.state = 3
                    service.startTime = System.currentTimeMillis()

                    service.overlay = EzHelpWindowController(service)
                    service.overlay?.menuView?.setClientOS(remote.GetClientOS())
                    service.replyHandler?.sendEmptyMessage(340)
                }
                1001 -> {
                    // State 2 means the connection never completed and replies 310. State 3
                    // records the end time and sends the summary. States 1 and 4 do nothing.
                    if (service.state == 2) {
                        service.stopRemote()
                        service.replyHandler?.sendEmptyMessage(310)
                    } else if (service.state == 3) {
                        service.stopRemote()
                        service.endTime = System.currentTimeMillis()
                        service.sendStatus()
                    }
                }
                1000 -> {
                    // Codes 1000, 1003 and 2001 stop the session in any state and reply 320, 330
                    // and 350 respectively.
                    service.stopRemote()
                    service.replyHandler?.sendEmptyMessage(320)
                }
                1003 -> {
                    service.stopRemote()
                    service.replyHandler?.sendEmptyMessage(330)
                }
                2001 -> {
                    service.stopRemote()
                    service.replyHandler?.sendEmptyMessage(350)
                }
                2002 -> {
                    // The state is captured before stopRemote resets it to 1. State 2 replies 310,
                    // and any other state, including idle, sends the summary.
                    val state = service.state
                    service.stopRemote()
                    if (state == 2) {
                        service.replyHandler?.sendEmptyMessage(310)
                    } else {
                        service.endTime = System.currentTimeMillis()
                        service.sendStatus()
                    }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The channel exists before onStartCommand builds a notification on it.
        val channel = NotificationChannel("ezmobile_channel_id", "ezMobile Remote Channel", NotificationManager.IMPORTANCE_DEFAULT)
        val notifyManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notifyManager.createNotificationChannel(channel)

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running with the screen off. It is acquired without a
        // timeout and held until onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ezMobie:EzHelpService")
        wakeLock.setReferenceCounted(true)
        wakeLock.acquire()
    }

    override fun onBind(intent: Intent): IBinder {
        // Every bind gets the same LocalBinder.
        return binder
    }

    override fun onUnbind(intent: Intent): Boolean {
        return super.onUnbind(intent)
    }

    inner class LocalBinder : Binder() {
        /**
         * Hands in-process clients this service instance directly, so they can reach
         * controlHandler and set replyHandler or chatHandler.
         */
        fun getService(): EzHelpRemoteService = this@EzHelpRemoteService
    }
}
