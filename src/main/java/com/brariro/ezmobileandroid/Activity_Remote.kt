/*
 * Runs the remote session screen in two stages. Before consent, it may offer the accessibility
 * settings and then launches the screen-capture request through captureLauncher. After
 * messageHandler gets code 1, it starts and binds the service; onServiceConnected then registers
 * messageHandler as the service's replyHandler and sends 300 unless the screen was opened from the
 * notification. Every reply comes back to messageHandler on the main thread, which updates
 * statusText or toggleButton or finishes. remoteService, bound and toggleState are the state
 * shared between the connection, the handler and onDestroy.
 */
package com.brariro.ezmobileandroid

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import app.activity.ActionClickListener
import app.activity.DialogActionListener
import app.activity.PermissionDialogListener
import app.activity.RemoteExitDialogListener
import app.activity.RemoteResultListener
import app.window.ControlClickListener

import com.brariro.ezhelp.EzHelpAccessibilityService
import com.brariro.ezhelp.EzHelpRemoteService

/**
 * Remote session screen: asks for screen-capture consent, starts and binds EzHelpRemoteService and
 * shows its replies, which arrive on messageHandler. Opened from the service's notification
 * ("PendingIndent"), it only binds the running service and shows its state.
 */
class Activity_Remote : AppCompatActivity() {
    /**
     * Set on connect and cleared when the connection is lost. While it is null, code 3 and the
     * stop check in onDestroy do nothing.
     */
    @JvmField var remoteService: EzHelpRemoteService? = null
    /**
     * Starts false and flips on each reply 410; true shows the resume label.
     */
    @JvmField var toggleState = false
    /**
     * Put into the service Intent as MEDIA_INTENT, so it must hold the capture consent before code
     * 1 arrives.
     */
    @JvmField var resultData: Intent? = null
    /**
     * Read once in onResume and then cleared, so only the first return leads on to capture.
     */
    @JvmField var accessibilitySettingsOpened = false

    // Codes of the screen's own messages; the service's replies use 310 and up.
    @JvmField val resultOkMessage = 1
    @JvmField val resultCanceledMessage = 2
    @JvmField val dialogConfirmMessage = 3

    /**
     * Bound to the main looper, so service replies run on the UI thread and may touch views.
     */
    val messageHandler = MessageHandler(this)
    /**
     * True only when bindService succeeded. It guards unbindService, which throws for a connection
     * that is not bound.
     */
    var bound = false
    lateinit var captureLauncher: ActivityResultLauncher<Intent>
    lateinit var statusText: TextView
    lateinit var toggleButton: Button

    val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The cast holds only while the service runs in this process and returns its
            // LocalBinder.
            val service = (binder as EzHelpRemoteService.LocalBinder).getService()
            remoteService = service
            service.replyHandler = messageHandler
            // Opened from the notification, the running session is only shown; otherwise it starts.
            if (!intent.getBooleanExtra("PendingIndent", false)) {
                service.controlHandler.sendEmptyMessage(300)
            } else if (service.state == 3) {
                statusText.setText(R.string.remote_status_connected)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            remoteService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote)
        statusText = findViewById(R.id.remote_status_text)
        toggleButton = findViewById(R.id.remote_btn_toggle)
        toggleButton.setOnClickListener(ActionClickListener(this, 2))
        findViewById<Button>(R.id.remote_btn_end).setOnClickListener(ControlClickListener(this, 4))
        // RemoteResultListener is a raw ActivityResultCallback that takes the ActivityResult.
        @Suppress("UNCHECKED_CAST")
        val resultListener = RemoteResultListener(this) as ActivityResultCallback<ActivityResult>
        // Registration must happen before the activity is STARTED, so it has to stay in onCreate.
        captureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), resultListener)

        if (intent.getBooleanExtra("PendingIndent", false)) {
            // Flags 0 leave out BIND_AUTO_CREATE, so this binding only connects to a service that
            // is already running.
            bound = bindService(Intent(this, EzHelpRemoteService::class.java), connection, 0)
        } else if (EzHelpAccessibilityService.serviceMessenger == null) {
            AlertDialog.Builder(this)
                .setTitle(R.string.dlg_title_info)
                .setMessage(R.string.remote_accessibility_text)
                .setPositiveButton(R.string.dlg_btn_yes, PermissionDialogListener(this, 4))
                .setNegativeButton(R.string.dlg_btn_no) { _, _ -> requestCapture() }
                .setCancelable(false)
                .show()
        } else {
            requestCapture()
        }
    }

    override fun onResume() {
        super.onResume()
        // Back from the accessibility settings: go on to the capture consent.
        if (accessibilitySettingsOpened) {
            // Cleared before requesting capture so that a later resume does not ask again.
            accessibilitySettingsOpened = false
            requestCapture()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (bound) {
            unbindService(connection)
            bound = false
        }
        // Closed after the session has ended: the service is stopped, so that its teardown runs.
        if (isFinishing && remoteService?.state == 1) {
            // isFinishing rules out destruction for a rotation, after which the screen comes back
            // and the session goes on.
            stopService(Intent(this, EzHelpRemoteService::class.java))
        }
    }

    override fun onBackPressed() {
        AlertDialog.Builder(this)
            .setTitle(R.string.dlg_title_info)
            .setMessage(R.string.remote_text_end)
            .setPositiveButton(R.string.dlg_btn_yes, RemoteExitDialogListener(messageHandler, this))
            .setNegativeButton(R.string.dlg_btn_no, null)
            .setCancelable(false)
            .show()
    }

    fun requestCapture() {
        captureLauncher.launch(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent())
    }

    fun updateToggleState(paused: Boolean) {
        toggleButton.setText(if (paused) R.string.remote_btn_resume else R.string.remote_btn_pause)
    }

    /**
     * The consent was given: the service runs in the foreground with the connect number as an Int.
     */
    fun startRemoteService() {
        val service = Intent(this, EzHelpRemoteService::class.java)
        // A missing extra gives 0. The string 012345 becomes 12345, losing the leading zero, and a
        // non-numeric string throws NumberFormatException.
        service.putExtra("CONNECT_NUMBER", intent.getStringExtra("CONNECT_NUMBER")?.toInt() ?: 0)
        service.putExtra("MEDIA_INTENT", resultData)
        // Taken at start time, so an accessibility link made later does not change it.
        service.putExtra("USE_ACCESSIBILITY", EzHelpAccessibilityService.serviceMessenger != null)
        // Android requires the service to call startForeground soon after this call.
        startForegroundService(service)
        // This launch carries no PendingIndent extra, so onServiceConnected then sends 300.
        bound = bindService(service, connection, Context.BIND_AUTO_CREATE)
    }

    class MessageHandler(private val remote: Activity_Remote) : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                remote.resultOkMessage -> remote.startRemoteService()
                remote.resultCanceledMessage -> remote.finish()
                // Forwards the dialog's confirmation to the service as 510, and is skipped when no
                // service is connected.
                remote.dialogConfirmMessage -> remote.remoteService?.controlHandler?.sendEmptyMessage(510)
                340 -> remote.statusText.setText(R.string.remote_status_connected)
                310 -> AlertDialog.Builder(remote)
                    .setTitle(R.string.dlg_title_info)
                    .setMessage(R.string.remote_connect_failed)
                    .setPositiveButton(R.string.dlg_btn_ok, DialogActionListener(remote, 1))
                    .setCancelable(false)
                    .show()
                // onDestroy then stops the service if its state is 1.
                320, 330, 350 -> {
                    Toast.makeText(remote, R.string.remote_status_ended, Toast.LENGTH_LONG).show()
                    remote.finish()
                }
                360 -> {
                    // msg.obj must be a Bundle, from which Activity_End reads AGENT_ID, START, END
                    // and REPORT_NUM.
                    remote.startActivity(Intent(remote, Activity_End::class.java).putExtras(msg.obj as Bundle))
                    remote.finish()
                }
                410 -> {
                    // Flips before relabeling: from false, the first 410 sets true and shows the
                    // resume label.
                    remote.toggleState = !remote.toggleState
                    remote.updateToggleState(remote.toggleState)
                }
            }
        }
    }
}
