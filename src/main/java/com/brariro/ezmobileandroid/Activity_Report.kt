/*
 * Inflates the report binding, routes the page's JavaScript alerts and confirms through one
 * dialog, and loads the URL extra once the WebView is attached.
 */
package com.brariro.ezmobileandroid

import android.os.Bundle
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import app.activity.DialogActionListener
import app.activity.LoadUrlRunnable
import app.databinding.ActivityReportBinding

/**
 * Report page: loads the address it was given; the page's alerts and confirms are answered
 * through a dialog.
 */
class Activity_Report : AppCompatActivity() {
    lateinit var binding: ActivityReportBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReportBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Without JavaScript, the page's alert and confirm calls would never reach the client
        // below.
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                return showJsDialog(message, result)
            }

            override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
                return showJsDialog(message, result)
            }
        }
        binding.webView.post(LoadUrlRunnable(this, intent.getStringExtra("URL")))
    }

    /**
     * Returning true tells the WebView that the app owns the dialog, so result must be completed.
     * DialogActionListener gets result with mode 2, and the dialog offers only that one button.
     */
    fun showJsDialog(message: String, result: JsResult): Boolean {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.dlg_btn_ok, DialogActionListener(result, 2))
            .setCancelable(false)
            .show()
        return true
    }

    /**
     * Finishes without stepping back through the WebView's history.
     */
    override fun onBackPressed() {
        finish()
    }
}
