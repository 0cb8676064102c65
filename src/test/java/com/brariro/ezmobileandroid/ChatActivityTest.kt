/*
 * Tests Activity_Chat as the remote service opens it. Each test connects a ServiceHost and sends
 * agent command 2000. After an incoming chat (command 3001), the test builds the chat activity
 * from the Intent the service started. Rows are read back through the RecyclerView's view holders:
 * received messages show on the left with their time, sent ones on the right. Other tests cover a
 * second message reaching an open chat, reopening after command 400, and the screen finishing when
 * the session stops.
 */
package com.brariro.ezmobileandroid

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import app.databinding.ChatListitemBinding

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private val host = ServiceHost().apply { connect(); agent(2000, "agent7") }

    /** The chat screen that the service asked for, as Android opens it. */
    private fun openedChat() = Robolectric.buildActivity(Activity_Chat::class.java, shadowOf(app).nextStartedActivity).setup()
        .also { idleFor(100) }

    private fun row(chat: Activity_Chat, position: Int): ChatListitemBinding =
        (chat.binding.chatRecyclerview.findViewHolderForAdapterPosition(position) as Activity_Chat.ChatAdapter.ChatViewHolder).binding

    @Test
    fun chatShowsAndSendsMessages() {
        host.agent(3001, "hi")
        val chat = openedChat().get()
        val received = row(chat, 0)
        assertEquals("hi", received.leftText.text.toString())
        assertEquals(View.VISIBLE, received.leftTime.visibility)
        assertEquals(host.service.chatMessages[0].chatTime, received.leftTime.text.toString())
        assertEquals(View.INVISIBLE, received.rightText.visibility)

        chat.binding.chatEdit.setText("hello")
        chat.binding.chatBtnSend.performClick()
        idleFor(100)
        assertArrayEquals("hello".toByteArray(Charsets.UTF_8), host.engine.chatMessages.single())
        assertEquals("hello", row(chat, 1).rightText.text.toString())
        assertEquals(View.VISIBLE, row(chat, 1).rightTime.visibility)
        assertEquals("", chat.binding.chatEdit.text.toString())

        // Sending cleared the edit box, so a second click sends nothing and the engine still holds
        // one message.
        chat.binding.chatBtnSend.performClick()
        idle()
        assertEquals(1, host.engine.chatMessages.size)

        chat.binding.chatBtnEnd.performClick()
        assertTrue(chat.isFinishing)
    }

    @Test
    fun openChatRefreshesAndReopensWithoutDuplicates() {
        host.agent(3001, "one")
        val first = openedChat()
        host.agent(3001, "two")
        // While a chat is open, a second message starts no new activity. The open screen shows it
        // as row 1 after 100 ms.
        assertNull(shadowOf(app).nextStartedActivity)
        idleFor(100)
        assertEquals("two", row(first.get(), 1).leftText.text.toString())
        first.get().binding.chatBtnEnd.performClick()
        first.pause().stop().destroy()

        // Once the first chat is destroyed, command 400 opens the chat again, with each earlier
        // message listed once and the last one scrolled into view.
        host.agent(400)
        val chat = openedChat().get()
        assertEquals(2, chat.binding.chatRecyclerview.adapter!!.itemCount)
        assertEquals(1, (chat.binding.chatRecyclerview.layoutManager as LinearLayoutManager).findLastVisibleItemPosition())
    }

    @Test
    fun chatClosesWhenTheSessionStops() {
        host.agent(3001, "hi")
        val chat = openedChat().get()
        // Command 2002 ends the session and must finish the open chat.
        host.agent(2002)
        assertTrue(chat.isFinishing)
    }
}
