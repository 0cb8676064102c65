/*
 * Shows a chat screen that mirrors the message list held by EzHelpRemoteService. onResume binds to
 * the service. Once it connects, the activity marks the chat open, hands the service its
 * main-thread Handler and copies the service's chatMessages into chatData, which ChatAdapter draws
 * as left, centered or right rows. The service can post MSG_REFRESH to reload the list, or message
 * 1 to close the screen. onPause clears the open flag and unbinds, so the list is reloaded from
 * the service on each resume.
 */
package com.brariro.ezmobileandroid

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.activity.ActionClickListener
import app.window.ControlClickListener

import com.brariro.ezhelp.EzHelpRemoteService

import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBindings

import app.databinding.ActivityChatBinding
import app.databinding.ChatListitemBinding

import java.util.ArrayList

class Activity_Chat : AppCompatActivity() {

    // Chat Recycler Adapter Class
    inner class ChatAdapter(var chatData:ArrayList<EzHelpRemoteService.ChatData>) : RecyclerView.Adapter<ChatAdapter.ChatViewHolder>() {
        inner class ChatViewHolder(val binding:ChatListitemBinding) : RecyclerView.ViewHolder(binding.root)

        /**
         * All five views are hidden first because holders are recycled, and a row reused from
         * another chat type would otherwise keep its old text visible. A chatType other than 0, 1
         * or 2 leaves the row blank.
         */
        override fun onBindViewHolder(holder:ChatViewHolder , position:Int) {
            holder.binding.leftText.visibility = View.INVISIBLE
            holder.binding.leftTime.visibility = View.INVISIBLE
            holder.binding.centerText.visibility = View.INVISIBLE
            holder.binding.rightText.visibility = View.INVISIBLE
            holder.binding.rightTime.visibility = View.INVISIBLE
            val data = chatData[position]

            // 2: left message with time, 0: centered text, 1: right message with time
            when (data.chatType) {
                2 -> {
                    holder.binding.leftText.text =
                        data.chatMsg.trim()
                    holder.binding.leftTime.text = data.chatTime
                    holder.binding.leftText.visibility = View.VISIBLE
                    holder.binding.leftTime.visibility = View.VISIBLE
                }
                0 -> {
                    holder.binding.centerText.text =
                        data.chatMsg.trim()
                    holder.binding.centerText.visibility =

                        View.VISIBLE
                }
                1 -> {
                    holder.binding.rightText.text =
                        data.chatMsg.trim()
                    holder.binding.rightTime.text = data.chatTime
                    holder.binding.rightText.visibility = View.VISIBLE
                    holder.binding.rightTime.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Each child is looked up by id, and the layout is rejected through missingView if any is
         * absent. The binding is then assembled by hand from the found views.
         */
        override fun onCreateViewHolder(parent:ViewGroup , viewType:Int):ChatViewHolder {

            val view:View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.chat_listitem , parent , false)
            val centerText = ViewBindings.findChildViewById<View>(view , R.id.chat_text_center) as TextView?
                    ?: missingView(view , R.id.chat_text_center)
            val leftText = ViewBindings.findChildViewById<View>(view , R.id.chat_text_left) as TextView?
                    ?: missingView(view , R.id.chat_text_left)
            // This result is not kept; the lookup only makes a layout without this view fail here.
            ViewBindings.findChildViewById<View>(view , R.id.chat_text_left_layout) as RelativeLayout?
                    ?: missingView(view , R.id.chat_text_left_layout)
            val leftTime = ViewBindings.findChildViewById<View>(view , R.id.chat_text_left_time) as TextView?
                    ?: missingView(view , R.id.chat_text_left_time)
            val rightText = ViewBindings.findChildViewById<View>(view , R.id.chat_text_right) as TextView?
                    ?: missingView(view , R.id.chat_text_right)
            ViewBindings.findChildViewById<View>(view , R.id.chat_text_right_layout) as RelativeLayout?
                    ?: missingView(view , R.id.chat_text_right_layout)
            val rightTime = ViewBindings.findChildViewById<View>(view , R.id.chat_text_right_time) as TextView?
                    ?: missingView(view , R.id.chat_text_right_time)
            // The row's root view must be a RelativeLayout, or this cast throws
            // ClassCastException.
            val binding = ChatListitemBinding(view as RelativeLayout , centerText , leftText , leftTime , rightText , rightTime)

            return ChatViewHolder(binding)
        }

        override fun getItemCount():Int {
            return chatData.size
        }

    }

    /**
     * True from onServiceConnected until onPause or onServiceDisconnected; it stops onResume from
     * binding twice and onPause from unbinding when nothing is bound.
     */
    var bound:Boolean = false
    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // The layout is inflated with no parent; setContentView below attaches it.
        val view = layoutInflater.inflate(R.layout.activity_chat , null , false)
        val chatBtnEnd = ViewBindings.findChildViewById<View>(view , R.id.chat_btn_end) as AppCompatButton?
                ?: missingView(view , R.id.chat_btn_end)
        val chatBtnSend = ViewBindings.findChildViewById<View>(view , R.id.chat_btn_send) as AppCompatButton?
                ?: missingView(view , R.id.chat_btn_send)
        val chatEdit = ViewBindings.findChildViewById<View>(view , R.id.chat_edit) as EditText?
                ?: missingView(view , R.id.chat_edit)
        // As in the adapter, these two lookups only check that the views exist.
        ViewBindings.findChildViewById<View>(view , R.id.chat_input_layout) as LinearLayout?
                ?: missingView(view , R.id.chat_input_layout)
        ViewBindings.findChildViewById<View>(view , R.id.chat_listview_layout) as RelativeLayout?
                ?: missingView(view , R.id.chat_listview_layout)
        val chatRecyclerview = ViewBindings.findChildViewById<View>(view , R.id.chat_recyclerview) as RecyclerView?
                ?: missingView(view , R.id.chat_recyclerview)
        ViewBindings.findChildViewById<View>(view , R.id.chat_title_layout) as RelativeLayout?
                ?: missingView(view , R.id.chat_title_layout)
        val chatTitleText = ViewBindings.findChildViewById<View>(view , R.id.chat_title_text) as TextView?
                ?: missingView(view , R.id.chat_title_text)
        // binding must be set before the service can connect, because refreshChatList reads
        // binding.chatRecyclerview.
        binding = ActivityChatBinding(view as RelativeLayout , chatBtnEnd , chatBtnSend , chatEdit , chatRecyclerview , chatTitleText)
        setContentView(view)

        binding.chatTitleText.text = getString(R.string.chat_view_title)
        binding.chatEdit.requestFocus()

        binding.chatRecyclerview.adapter = ChatAdapter(chatData)

        // With stackFromEnd, rows fill from the bottom, so a short conversation sits next to the
        // input field rather than at the top.
        binding.chatRecyclerview.layoutManager = LinearLayoutManager(this).apply {
            this.stackFromEnd = true
            this.reverseLayout = false
        }

        binding.chatBtnSend.setOnClickListener(ControlClickListener(this , 1))
        binding.chatBtnEnd.setOnClickListener(ActionClickListener(this , 0))

        // The Handler runs on the main looper, so list updates happen on the UI thread whatever
        // thread the service posts from. It is created in onCreate, which runs before onResume
        // starts binding, so it exists when onServiceConnected passes it to the service.
        msgHandler = object:Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg:Message) {
                when (msg.what) {
                    MSG_REFRESH -> this@Activity_Chat.refreshChatList()
                    // Message 1 means the session has stopped, so the chat closes.
                    1 -> finish()
                    else -> super.handleMessage(msg)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // chatOpen is cleared before unbinding, so the service no longer sees the chat as open.
        // bound is reset here because unbindService does not trigger onServiceDisconnected.
        if (bound) {
            remoteService.chatOpen = false
            unbindService(serviceConnection)
            bound = false
        }
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // BIND_AUTO_CREATE starts the service if it is not running. The result arrives later in
        // onServiceConnected, not during this call.
        if (!bound) {
            Intent(this , EzHelpRemoteService::class.java).also { intent ->
                bindService(intent , serviceConnection , Context.BIND_AUTO_CREATE)
            }
        }
    }

    companion object {
        /**
         * Kept different from 1, which the handler treats as a request to close the chat.
         */
        const val MSG_REFRESH:Int = 0
    }

    /**
     * The adapter holds this same list instance, so it is never reassigned, only cleared and
     * refilled.
     */
    val chatData = ArrayList<EzHelpRemoteService.ChatData>()
    lateinit var msgHandler:Handler
    lateinit var binding:ActivityChatBinding
    lateinit var remoteService:EzHelpRemoteService

    val serviceConnection = object:ServiceConnection {

        override fun onServiceConnected(className:ComponentName , service:IBinder) {
            // The cast requires the binder to be the service's LocalBinder, which holds only when
            // the service runs in this process.
            val binder = service as EzHelpRemoteService.LocalBinder
            // remoteService is assigned before the handler is handed over, so a MSG_REFRESH that
            // arrives later always finds it set.
            remoteService = binder.getService()
            bound = true
            remoteService.chatOpen = true
            remoteService.chatHandler = msgHandler
            refreshChatList()
        }

        override fun onServiceDisconnected(arg0:ComponentName) {
            // Only the flag is reset; remoteService keeps its last reference.
            bound = false
        }
    }

    /**
     * Replaces the shown rows with a snapshot of the service's chatMessages, redraws the whole
     * list and scrolls to the newest row. For example, 5 messages scroll to position 4. An empty
     * list skips the scroll, since size - 1 would be -1.
     */
    private fun refreshChatList() {
        chatData.clear()
        chatData.addAll(remoteService.chatMessages)
        (binding.chatRecyclerview.adapter as ChatAdapter).notifyDataSetChanged()
        if (!chatData.isEmpty()) {
            binding.chatRecyclerview.scrollToPosition(chatData.size - 1)
        }
    }

    // Reports a layout that lacks one of the required views
    private fun missingView(view:View , id:Int):Nothing {
        // getResourceName puts the full resource name of the missing id into the error message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }
}
