package com.brariro.ezmobileandroid

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.window.ControlClickListener

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * End screen: shows the status of the session that ended. Its button shows the pending report
 * first, when there is one, and then returns to Activity_Connect.
 */
class Activity_End : AppCompatActivity() {
    @JvmField var count = 0
    @JvmField var pending: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_end)
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        findViewById<TextView>(R.id.end_status_text).text = getString(R.string.end_status_text,
            intent.getStringExtra("AGENT_ID") ?: "",
            format.format(Date(intent.getLongExtra("START", 0))),
            format.format(Date(intent.getLongExtra("END", 0))))
        // The report number; the report page exists only for a positive one.
        count = intent.getIntExtra("REPORT_NUM", 0)
        if (count > 0) {
            pending = getString(R.string.report_url, count)
        }
        findViewById<View>(R.id.end_btn_ok).setOnClickListener(ControlClickListener(this, 2))
    }

    fun showPending() {
        startActivity(Intent(this, Activity_Report::class.java).putExtra("URL", pending))
        pending = null
    }
}
