/*
 * A floating menu overlay. The constructor inflates the menu layout under an AppCompat theme,
 * binds its five required child views by hand and attaches them, then starts collapsed with only
 * the title icon showing. Separate listener objects, each given this view, handle dragging on the
 * title and clicks on the three buttons. toggleMenu switches between the collapsed and expanded
 * states, and setClientOS decides whether the chat button is shown.
 */
package app.window

import android.content.Context
import android.graphics.Point
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.viewbinding.ViewBindings

import com.brariro.ezmobileandroid.R

import app.databinding.MenuViewBinding

class MenuWindowView: RelativeLayout
{
    // Set by the controller right after construction; reading it earlier throws
    // UninitializedPropertyAccessException.
    lateinit var mEzHelpWindow: EzHelpWindowController

    lateinit var binding: MenuViewBinding

    // @JvmField exposes these as plain public fields, with no getters or setters.
    @JvmField var mIsBlock: Boolean = false
    @JvmField var dragging: Boolean = false
    @JvmField var touchPoint = Point()

    constructor(context: Context) : super(context, null, 0){
        // Inflate the layout and bind its required child views
        val contextWrapper = ContextThemeWrapper(context, R.style.Theme_AppCompat)
        // Inflating through the AppCompat-themed wrapper gives the layout's AppCompatButton
        // children that theme, whatever the service's own theme is.
        val inflater = LayoutInflater.from(contextWrapper)
        val rootView = inflater.inflate(R.layout.ezhelpwindow_menuview, null, false)
        // missingId is advanced before each lookup, so when a lookup returns null it names that
        // view; for example, an absent btn_menu_pause puts its resource name in the exception.
        var missingId = R.id.btn_menu_chat
        var menuBinding: MenuViewBinding? = null
        val btnMenuChat = ViewBindings.findChildViewById<AppCompatButton>(rootView, R.id.btn_menu_chat)
        if (btnMenuChat != null) {
            missingId = R.id.btn_menu_end
            val btnMenuEnd = ViewBindings.findChildViewById<AppCompatButton>(rootView, R.id.btn_menu_end)
            if (btnMenuEnd != null) {
                missingId = R.id.btn_menu_pause
                val btnMenuPause = ViewBindings.findChildViewById<AppCompatButton>(rootView, R.id.btn_menu_pause)
                if (btnMenuPause != null) {
                    missingId = R.id.remote_menu_body
                    val remoteMenuBody = ViewBindings.findChildViewById<LinearLayout>(rootView, R.id.remote_menu_body)
                    if (remoteMenuBody != null) {
                        missingId = R.id.remote_menu_title
                        val remoteMenuTitle = ViewBindings.findChildViewById<ImageView>(rootView, R.id.remote_menu_title)
                        if (remoteMenuTitle != null) {
                            menuBinding = MenuViewBinding(rootView as RelativeLayout, btnMenuChat, btnMenuEnd, btnMenuPause, remoteMenuBody, remoteMenuTitle)
                        }
                    }
                }
            }
        }
        // The binding exists only when all five views were found; otherwise construction fails
        // here.
        binding = menuBinding ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(missingId))
        addView(binding.getRoot())
        // UNSPECIFIED lets the root measure itself at its natural size before any layout pass.
        binding.getRoot().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        (binding.remoteMenuTitle.layoutParams as RelativeLayout.LayoutParams).leftMargin = 0
        // The body starts hidden, which is the state toggleMenu treats as collapsed.
        binding.remoteMenuBody.visibility = View.GONE

        // Set touch listeners
        binding.remoteMenuTitle.setOnTouchListener(DragTouchListener(this))
        // The second argument is what tells the chat button (0) and the end button (1) apart
        // within ShortcutClickListener.
        binding.btnMenuChat.setOnClickListener(ShortcutClickListener(this, 0))
        binding.btnMenuPause.setOnClickListener(ControlClickListener(this, 0))
        binding.btnMenuEnd.setOnClickListener(ShortcutClickListener(this, 1))
    }

    fun toggleMenu()
    {
        // Expanding pulls the title left by half its width and swaps its icon; for example, a
        // 96-pixel title gets a leftMargin of -48. Collapsing resets the margin to 0 and restores
        // the first icon.
        if (binding.remoteMenuBody.visibility == View.GONE)
        {
            (binding.remoteMenuTitle.layoutParams as RelativeLayout.LayoutParams).leftMargin = -binding.remoteMenuTitle.width / 2
            binding.remoteMenuTitle.setBackgroundResource(R.drawable.view_menuicon2)
            binding.remoteMenuBody.visibility = VISIBLE
        }
        else
        {
            (binding.remoteMenuTitle.layoutParams as RelativeLayout.LayoutParams).leftMargin = 0
            binding.remoteMenuTitle.setBackgroundResource(R.drawable.view_menuicon1)
            binding.remoteMenuBody.visibility = GONE
        }
    }

    fun setClientOS(nOS: Int)
    {
        // The chat button is hidden when nOS is 3 or 7 and shown for any other value.
        binding.btnMenuChat.visibility = if (nOS == 3 || nOS == 7) GONE else View.VISIBLE
    }
}
