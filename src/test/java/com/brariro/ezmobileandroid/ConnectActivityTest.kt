/*
 * Tests the number entry screen Activity_Connect, where digit keys are found by tag and clicked to
 * build the number. The field keeps at most six digits. Six digits that are not all zero start
 * Activity_Remote with CONNECT_NUMBER as a string. Fewer digits, or all zeros, show a toast and
 * start nothing. Each test gets a new activity from @Before.
 */
package com.brariro.ezmobileandroid

import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Rect
import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectActivityTest {
    private lateinit var connect: Activity_Connect

    @Before
    fun open() {
        connect = Robolectric.buildActivity(Activity_Connect::class.java).setup().get()
    }

    /**
     * Each character is looked up as the view whose tag is that digit, and that view is clicked.
     */
    private fun type(digits: String) = digits.forEach { connect.binding.root.findViewWithTag<View>("$it").performClick() }

    private val number get() = connect.binding.numberEdit.text.toString()

    @Test
    fun sixDigitsStartTheRemoteSession() {
        // The seventh digit is dropped.
        type("1234567")
        assertEquals("123456", number)
        connect.binding.connectButton.performClick()
        val started = shadowOf(connect).nextStartedActivity
        assertEquals(Activity_Remote::class.java.name, started.component!!.className)
        assertEquals("123456", started.getStringExtra("CONNECT_NUMBER"))
    }

    @Test
    fun backspaceAndClear() {
        type("123456")
        connect.binding.backspaceButton.performClick()
        assertEquals("12345", number)
        connect.binding.clearButton.performClick()
        assertEquals("", number)
    }

    @Test
    fun shortOrZeroNumberIsRefused() {
        for (digits in listOf("12345", "000000")) {
            type(digits)
            connect.binding.connectButton.performClick()
            assertEquals(connect.getString(R.string.connect_edit_error), ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(connect).nextStartedActivity)
            // Clearing between rounds keeps the second number from being appended to the first.
            connect.binding.clearButton.performClick()
        }
    }

    @Test
    @Config(qualifiers = "+land")
    fun connectButtonScrollsWhollyIntoViewInLandscape() {
        val button = connect.binding.connectButton
        // In landscape, asking for the button's whole rectangle must scroll it fully into view, at
        // no less than its minimum height.
        button.requestRectangleOnScreen(Rect(0, 0, button.width, button.height), true)
        idle()
        val visible = Rect()
        assertTrue(button.getGlobalVisibleRect(visible))
        assertTrue(button.height >= button.minHeight)
        assertEquals(button.height, visible.height())
    }

    @Test
    fun backAsksToQuit() {
        // Back shows the quit dialog, and its positive button finishes the activity.
        connect.onBackPressed()
        assertEquals(connect.getString(R.string.dlg_text_quit), dialogMessage())
        clickDialog(BUTTON_POSITIVE)
        assertTrue(connect.isFinishing)
    }
}
