/*
 * Inflates the connect binding and wires every key to a listener that is given this activity and a
 * mode number. ConnectKeyListener gets 0 for digits and 1 for connect; ConnectEditListener gets 0
 * for clear and 1 for backspace.
 */
package com.brariro.ezmobileandroid

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import app.activity.ConnectEditListener
import app.activity.ConnectKeyListener
import app.activity.DialogActionListener
import app.databinding.ActivityConnectBinding

/**
 * Connect screen: the six-digit connect number is entered with the keypad; the listeners read and
 * write binding and connectNumber.
 */
class Activity_Connect : AppCompatActivity() {
    lateinit var binding: ActivityConnectBinding
    @JvmField var connectNumber = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConnectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Each digit key's tag is its digit, which ConnectKeyListener appends.
        for (digit in 0..9) {
            // findViewWithTag searches the root for the tags 0 to 9. A missing tag gives null, and
            // then this call throws.
            binding.root.findViewWithTag<View>(digit.toString()).setOnClickListener(ConnectKeyListener(this, 0))
        }
        binding.connectButton.setOnClickListener(ConnectKeyListener(this, 1))
        binding.clearButton.setOnClickListener(ConnectEditListener(this, 0))
        binding.backspaceButton.setOnClickListener(ConnectEditListener(this, 1))
    }

    /**
     * Back never finishes directly, because super is not called. The dialog cannot be dismissed
     * except by its buttons, and No only closes it.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this)
            .setTitle(R.string.dlg_title_info)
            .setMessage(R.string.dlg_text_quit)
            .setPositiveButton(R.string.dlg_btn_quit, DialogActionListener(this, 0))
            .setNegativeButton(R.string.dlg_btn_no, null)
            .setCancelable(false)
            .show()
    }
}
