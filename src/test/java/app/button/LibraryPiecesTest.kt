/*
 * Robolectric tests for three app pieces. The first covers how ButtonBackground builds, reshapes,
 * insets and restrokes a MaterialButton's ripple background. The second covers how
 * TouchExplorationListener hides a read-only dropdown's end icon while touch exploration is on.
 * The third covers how updateThreadContext and restoreThreadContext install and put back
 * ThreadLocal values. Each test checks state after each call, so the order of steps inside a test
 * matters.
 */
package app.button

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.view.ContextThemeWrapper
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.AutoCompleteTextView

import app.coroutines.restoreThreadContext
import app.coroutines.updateThreadContext
import app.textinput.EndIconHelper
import app.textinput.TouchExplorationListener

import com.brariro.ezmobileandroid.R
import com.brariro.ezmobileandroid.app
import com.google.android.material.button.MaterialButton
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.android.material.textfield.TextInputLayout

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.asContextElement

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    /**
     * Material widgets require a MaterialComponents theme and throw when built on a plain context.
     */
    private val material = ContextThemeWrapper(app, R.style.Theme_MaterialComponents_Light)

    /**
     * Layer 0 of the ripple is an InsetDrawable around a two-layer LayerDrawable, whose first
     * layer is named surface and second stroked. Any change to that nesting makes these casts
     * fail.
     */
    private fun RippleDrawable.layers() = ((getDrawable(0) as InsetDrawable).drawable as LayerDrawable)
        .let { it.getDrawable(0) as MaterialShapeDrawable to it.getDrawable(1) as MaterialShapeDrawable }

    @Test
    fun buttonBackgroundBuildsAndUpdatesItsLayers() {
        val button = MaterialButton(material)
        // These properties take effect only when updateBackground runs.
        val background = ButtonBackground(button, ShapeAppearanceModel.builder().setAllCornerSizes(8f).build()).apply {
            strokeWidth = 3
            strokeColor = ColorStateList.valueOf(Color.RED)
            backgroundTint = ColorStateList.valueOf(Color.BLUE)
            rippleColor = ColorStateList.valueOf(Color.GRAY)
            insetTop = 4
            insetBottom = 4
        }
        background.updateBackground()
        val ripple = button.background as RippleDrawable
        assertSame(background.rippleDrawable, ripple)
        val (surface, stroked) = ripple.layers()
        assertEquals(Color.RED, stroked.strokeColor!!.defaultColor)
        assertEquals(3f, stroked.strokeWidth)
        // Only the stroked layer gets the red stroke; the surface layer's stroke color is 0, which
        // is fully transparent.
        assertEquals(0, surface.strokeColor!!.defaultColor)
        assertSame(stroked, background.getShapeLayer(false))
        assertSame(surface, background.getShapeLayer(true))
        assertSame(ripple.getDrawable(1), background.getForegroundLayer())

        val rounder = ShapeAppearanceModel.builder().setAllCornerSizes(20f).build()
        background.setShapeAppearance(rounder)
        // setShapeAppearance hands the very same model instance to all three layers.
        listOf(surface, stroked, background.getForegroundLayer()).forEach { assertSame(rounder, it!!.shapeAppearanceModel) }

        // before initialized the insets rebuild the background; after, only the padding moves
        val top = button.paddingTop
        val bottom = button.paddingBottom
        // Before initialized is set, the background is rebuilt and the padding moves by each
        // inset's change: top going from 4 to 10 adds 6, and bottom going from 4 to 6 adds 2.
        background.updateInsets(10, 6)
        assertNotSame(ripple, background.rippleDrawable)
        assertEquals(top + 6, button.paddingTop)
        assertEquals(bottom + 2, button.paddingBottom)
        background.initialized = true
        val rebuilt = background.rippleDrawable
        // After initialized is set, the ripple is kept and only the padding moves: top going from
        // 10 to 12 adds 2 more, for top + 8.
        background.updateInsets(12, 6)
        assertSame(rebuilt, background.rippleDrawable)
        assertEquals(top + 8, button.paddingTop)

        background.strokeWidth = 5
        background.strokeColor = ColorStateList.valueOf(Color.GREEN)
        // updateStroke edits the rebuilt layers in place, and both layers get width 5; only the
        // stroked layer's color is checked.
        background.updateStroke()
        val (newSurface, newStroked) = rebuilt.layers()
        assertEquals(Color.GREEN, newStroked.strokeColor!!.defaultColor)
        assertEquals(5f, newStroked.strokeWidth)
        assertEquals(5f, newSurface.strokeWidth)
    }

    @Test
    fun touchExplorationHidesAReadOnlyDropdownsEndIcon() {
        fun field(readOnly: Boolean): EndIconHelper {
            val layout = TextInputLayout(material)
            // A null keyListener makes the AutoCompleteTextView read-only, which is the case the
            // listener acts on.
            layout.addView(AutoCompleteTextView(material).apply { if (readOnly) keyListener = null })
            // The end icon is looked up by the Material library's own id inside the layout.
            return EndIconHelper(layout, layout.findViewById<CheckableImageButton>(com.google.android.material.R.id.text_input_end_icon))
        }
        val readOnly = field(true)
        val editable = field(false)
        val accessibility = app.getSystemService(AccessibilityManager::class.java)
        // Both listeners sit on the application's AccessibilityManager, and the shadow's state
        // change calls them.
        accessibility.addTouchExplorationStateChangeListener(TouchExplorationListener(readOnly))
        accessibility.addTouchExplorationStateChangeListener(TouchExplorationListener(editable))
        // Saved to show later that the editable field's icon is left alone.
        val before = editable.endIconView.importantForAccessibility

        shadowOf(accessibility).setTouchExplorationEnabled(true)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, readOnly.endIconView.importantForAccessibility)
        assertEquals(before, editable.endIconView.importantForAccessibility)
        shadowOf(accessibility).setTouchExplorationEnabled(false)
        // Turning exploration off makes the read-only icon important for accessibility again.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, readOnly.endIconView.importantForAccessibility)

        // Listeners built from the same helper compare equal and share a hash code.
        assertEquals(TouchExplorationListener(readOnly), TouchExplorationListener(readOnly))
        assertEquals(TouchExplorationListener(readOnly).hashCode(), TouchExplorationListener(readOnly).hashCode())
    }

    @Test
    fun threadContextInstallsAndRestoresElements() {
        val first = ThreadLocal<String>().apply { set("old first") }
        val second = ThreadLocal<String>().apply { set("old second") }

        // An empty context installs nothing, and restoring its state leaves the ThreadLocal as it
        // was.
        val none = updateThreadContext(EmptyCoroutineContext, null)
        restoreThreadContext(EmptyCoroutineContext, none)
        assertEquals("old first", first.get())

        val one = first.asContextElement("new first")
        // update returns the state that restore needs to put the old value back.
        val oneState = updateThreadContext(one, null)
        assertEquals("new first", first.get())
        restoreThreadContext(one, oneState)
        assertEquals("old first", first.get())

        // Two elements joined with plus are installed together by one update call and restored
        // together by one restore call.
        val two = first.asContextElement("new first") + second.asContextElement("new second")
        val twoState = updateThreadContext(two, null)
        assertEquals("new first" to "new second", first.get() to second.get())
        restoreThreadContext(two, twoState)
        assertEquals("old first" to "old second", first.get() to second.get())
    }
}
