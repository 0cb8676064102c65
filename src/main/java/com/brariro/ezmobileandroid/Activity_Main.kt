/*
 * A startup activity that walks the user through a chain of permission checks and then waits for
 * an agreement toggle before its start button is enabled. mainHandler runs the chain on the main
 * thread in a fixed order: runtime dangerous permissions, then all-files storage access, then
 * drawing over other apps. Each step either passes and posts the next message, or shows a dialog
 * and stops. The public pending flags are read once in onResume to pick the chain up again after
 * the user comes back. The agreed flag drives the start button and checkbox drawable in
 * updateAgreementView.
 */
package com.brariro.ezmobileandroid

import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.coroutineScope

import app.databinding.ActivityMainBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.window.ControlClickListener

import app.activity.ActionClickListener
import app.activity.MainDialogListener
import app.activity.PermissionDialog
import app.activity.PermissionDialogListener

import java.util.ArrayList
import java.util.HashMap

class Activity_Main:AppCompatActivity() {
    companion object{
        /**
         * Message codes for mainHandler; the chain always advances UPDATE_PERMISSIONS, then
         * UPDATE_STORAGE, then NEXT_STATE.
         */
        private val UPDATE_PERMISSIONS = 100
        private val UPDATE_STORAGE = 200
        private val NEXT_STATE = 300
    }

    /**
     * Registered in onCreate, because registerForActivityResult has to be called before the
     * activity reaches STARTED.
     */
    lateinit var requestMultiPermissionLauncher:ActivityResultLauncher<Array<String>>
    /**
     * Read by updateAgreementView to enable the start button and choose the checkbox drawable.
     */
    @JvmField var agreed = false
    /**
     * Each pending flag is consumed once in onResume and cleared before acting, so a later resume
     * does not repeat the step.
     */
    @JvmField var permissionsPending = false
    @JvmField var storagePending = false
    @JvmField var overlayPending = false
    lateinit var binding:ActivityMainBinding
    lateinit var mainHandler:Handler
    /**
     * Reused buffer: checkRequiredPermissions fills it with missing dangerous permissions, and
     * onResume refills it from allPermissions.
     */
    val requestPermission = ArrayList<String>()
    /**
     * Maps a permission name to a list whose first entry is its display label; permissions whose
     * info fails to load get no entry.
     */
    val requestPermissionLabel = HashMap<String,ArrayList<String>>()
    /**
     * Snapshot of the permissions that were missing when the dialog was shown, so onResume
     * rechecks exactly that set.
     */
    val allPermissions = ArrayList<String>()

    /**
     * Returns true when nothing needs a runtime request; otherwise it shows PermissionDialog and
     * returns false, which halts the handler chain.
     */
    fun checkRequiredPermissions( ):Boolean{
        val appPermissions = ArrayList<String>()
        try {
            // If this lookup throws, appPermissions stays empty and the method returns true.
            val packageInfo = packageManager.getPackageInfo( packageName, PackageManager.GET_PERMISSIONS)
            appPermissions.addAll(packageInfo.requestedPermissions.asList())
        } catch (e: Exception) {
        }
        requestPermission.clear()
       for (permission in appPermissions) {
          // A name the package manager does not know throws and is skipped, so one bad entry does
          // not stop the loop.
          try {
              // Only dangerous permissions that are not yet granted need a runtime request
              val protectionLevel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                  // On API 28 and up, protection gives the base level alone; protectionLevel can
                  // also carry flag bits, so below 28 they are masked off for the equality check.
                  packageManager.getPermissionInfo(permission, 0).protection
              } else {
                  packageManager.getPermissionInfo(permission, 0).protectionLevel and PermissionInfo.PROTECTION_MASK_BASE
              }
              if (protectionLevel == PermissionInfo.PROTECTION_DANGEROUS) {
                  // Example: an ungranted CAMERA (dangerous) is added, while INTERNET (normal)
                  // never reaches this check.
                  if( checkSelfPermission( permission ) != PackageManager.PERMISSION_GRANTED ) {
                      requestPermission.add( permission )
                  }
              }
          } catch (e: Exception) {
          }
        }
        // Labels and the snapshot are rebuilt only when something is missing; otherwise they keep
        // their earlier contents.
        if( requestPermission.isNotEmpty() ) {
            requestPermissionLabel.clear()
            allPermissions.clear()
            allPermissions.addAll(requestPermission)

            requestPermission.forEach { permission ->
                try {
                    val pInfo = packageManager.getPermissionInfo( permission, 0 )
                    val details = ArrayList<String>()
                    details.add( pInfo.loadLabel( packageManager ).toString() )
                    requestPermissionLabel[ permission ] = details
                } catch (e: Exception) {
                }
            }

            // No (-2) ends the app as the chain's other No buttons do; Settings (-1) opens the app's settings.
            val permissionDialog = PermissionDialog(this) { dialog, which -> PermissionDialogListener(this, if (which == DialogInterface.BUTTON_NEGATIVE) 1 else 3).onClick(dialog, which) }

            permissionDialog.show()
            // False keeps the handler from posting UPDATE_STORAGE until the dialog or onResume
            // moves the flow on.
            return false
        }
        return true
    }

    override fun onBackPressed() {
        // Asks before leaving; the null negative listener just dismisses the dialog and keeps the
        // activity.
        AlertDialog.Builder(this)
            .setTitle(R.string.dlg_title_info)
            .setMessage(R.string.dlg_text_quit)
            .setPositiveButton(R.string.dlg_btn_quit, PermissionDialogListener( this, 1 ))
            .setNegativeButton(R.string.dlg_btn_no, null)
            .setCancelable(false)
            .show()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-inflates so the layout picks up resources for the new configuration. The fresh views
        // then need their state and listeners restored from agreed.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        updateAgreementView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        
        setContentView(binding.root)
        updateAgreementView()

        // Bound to the main looper so every check can show dialogs directly. Each state posts the
        // next message only when its check returns true.
        mainHandler = object : Handler( Looper.getMainLooper() ) {
            override fun handleMessage( msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    NEXT_STATE -> {
                        // End of the chain; the overlay check runs without a No button on this
                        // first pass, and its result is ignored.
                        checkOverlayPermission( false)
                    }
                    UPDATE_STORAGE -> {
                        when (checkStoragePermission( false)) {
                            true -> sendEmptyMessage( NEXT_STATE )
                            else -> {}
                        }
                    }
                    UPDATE_PERMISSIONS -> {
                        when (checkRequiredPermissions( )) {
                            true -> sendEmptyMessage( UPDATE_STORAGE )
                            else -> {}
                        }
                    }
                    else -> {}
                }
            }
        }

        // Callback for the system permission prompt. It ANDs all results: {CAMERA: true,
        // RECORD_AUDIO: false} gives false, so UPDATE_PERMISSIONS runs again and the dialog
        // reappears.
        requestMultiPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            // Handle permission requests results.
            var isGranted = true
            // An empty result map leaves isGranted true, so the flow moves on to UPDATE_STORAGE.
            permissions.values.forEach { isGranted = isGranted && it }
            if (isGranted) {
                mainHandler.sendEmptyMessage(UPDATE_STORAGE)
            } else {
                mainHandler.sendEmptyMessage( UPDATE_PERMISSIONS )
            }
        }

        // Starts the chain once the launcher is registered, since the result callback depends on
        // it.
        mainHandler.sendEmptyMessage( UPDATE_PERMISSIONS )
    }

    override fun onResume() {
        super.onResume()

        if (permissionsPending) {
            permissionsPending = false
            requestPermission.clear()

            // Only the snapshot is rechecked, so permissions that were granted in settings drop
            // out of the request.
            allPermissions.forEach { permission ->
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermission.add(permission)
                }
            }
            if (requestPermission.isNotEmpty()) {
                // Asks the system directly for what is still missing; the result callback then
                // advances or restarts the chain.
                requestMultiPermissionLauncher.launch(requestPermission.toTypedArray())
            } else {
                mainHandler.sendEmptyMessage( UPDATE_STORAGE )
            }
        }
        if (storagePending) {
            storagePending = false
            // Passing true adds a No button to the storage dialog on this second attempt.
            if (checkStoragePermission( true)) {
                mainHandler.sendEmptyMessage( NEXT_STATE )
            }
        }
        if (overlayPending) {
            overlayPending = false
            // Below API 28 the granted overlay permission can show up late. The coroutine polls up
            // to 50 times at 100 ms, about 5 seconds, before asking again. It is tied to the
            // lifecycle, so it stops if the activity is destroyed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                lifecycle.coroutineScope.launch {
                    var dialog: Dialog? = null
                    withContext( Dispatchers.Main ) {
                        dialog = Dialog( this@Activity_Main )
                        val inflate = LayoutInflater.from( this@Activity_Main ).inflate( R.layout.dlg_progress, null )
                        val textView = inflate.findViewById<TextView>( R.id.progress_text )
                        // Only the spinner of the progress layout is shown.
                        textView.visibility = View.GONE
                        dialog?.setContentView( inflate )
                        dialog?.setCancelable( false )
                        // The transparent background leaves just the layout content visible over
                        // the activity.
                        dialog?.window!!.setBackgroundDrawable( ColorDrawable( Color.TRANSPARENT ) )
                        dialog?.show()
                    }
                    // Wait for the overlay permission to become visible to the system
                    var processed = false
                    for( i in 1..50  ) {
                        delay( 100 )
                        if( Settings.canDrawOverlays( applicationContext ) ) {
                            processed = true
                            break
                        }
                    }
                    withContext( Dispatchers.Main ) {
                        dialog?.dismiss()
                        if(! processed ) {
                            // Still not granted after polling, so the overlay dialog is shown
                            // again, this time with a No button.
                            checkOverlayPermission( true )
                        }
                    }
                }
            } else {
                // From API 28 on, the permission is checked at once without polling.
                checkOverlayPermission( true )
            }

        }
    }

    fun checkStoragePermission(isDelayed: Boolean): Boolean {
        // All-files access exists only from API 30, so older versions pass this step.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R ) return true
        if (Environment.isExternalStorageManager()) return true
        val builder: AlertDialog.Builder = AlertDialog.Builder( this )
        builder.setTitle( getString( R.string.permission_02_title ) )
        builder.setMessage( getString( R.string.permission_02_text ) )
        builder.setPositiveButton( getString( R.string.dlg_btn_yes ), PermissionDialogListener( this, 0 ) )
        // The first pass from the handler offers only Yes; the No button appears when this is
        // called from onResume.
        if (isDelayed) builder.setNegativeButton( getString( R.string.dlg_btn_no ), MainDialogListener( this, 0 ))
        builder.setCancelable( false )
        builder.show()
        return false
    }

    fun checkOverlayPermission(isDelayed:Boolean ): Boolean {
        // Returns true with no dialog when overlay drawing is already allowed; otherwise it shows
        // the dialog and returns false.
        if( Settings.canDrawOverlays( this ) ) return true
        val builder = AlertDialog.Builder( this )
        builder.setTitle( getString( R.string.dlg_title_info ) )
        builder.setMessage( R.string.app_topmostdrawing_text )
        builder.setPositiveButton( getString( R.string.dlg_btn_yes ), MainDialogListener( this, 1 ) )
        if (isDelayed) builder.setNegativeButton( getString( R.string.dlg_btn_no ), PermissionDialogListener( this, 2 ) )
        builder.setCancelable( false )
        builder.show()
        return false
    }

    fun updateAgreementView(  ) {
        binding.startButton.isEnabled = agreed
        // Listeners are reattached on every call because onConfigurationChanged replaces the
        // views.
        binding.startButton.setOnClickListener( ActionClickListener( this, 1 ) )
        if( agreed ) {
            binding.agreeText.setCompoundDrawablesWithIntrinsicBounds( R.drawable.agree_chk_on, 0, 0, 0 )
        } else {
            binding.agreeText.setCompoundDrawablesWithIntrinsicBounds( R.drawable.agree_chk, 0, 0, 0 )
        }
        binding.agreeText.setOnClickListener( ControlClickListener( this, 3 ) )
    }
}
