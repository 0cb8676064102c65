package com.brariro.ezhelp.lib;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the remote engine (a Robolectric shadow of EzHelpLibRemote's native members): the
 * native library that talks to the support agent's server can't be had here. It keeps what the
 * app hands the engine and answers GetReportNumber and GetClientOS with what the agent's side
 * set; the agent's side reaches the app through EzHelpLibRemote.postCommand.
 */
@Implements(EzHelpLibRemote.class)
public class ShadowEzHelpLibRemote {
    /** Start's port, width, height and button size; null until Start. */
    public int[] started;
    public final List<byte[]> chatMessages = new ArrayList<>();
    public int stops;
    public int frees;
    public int endCommands;
    public int blockCommands;
    /** Counted on the PING thread. */
    public volatile int pings;

    /** Set by the agent's side. */
    public int reportNumber;
    public int clientOS;

    @Implementation
    protected void Load() {
    }

    @Implementation
    protected void Free() {
        frees++;
    }

    @Implementation
    protected void Start(int port, int width, int height, int buttonSize) {
        started = new int[]{port, width, height, buttonSize};
    }

    @Implementation
    protected void Stop() {
        stops++;
    }

    @Implementation
    protected void SendPing() {
        pings++;
    }

    @Implementation
    protected void SendRemoteEndCmd() {
        endCommands++;
    }

    @Implementation
    protected void SendRemoteBlockCmd() {
        blockCommands++;
    }

    @Implementation
    protected void SendChatMsg(byte[] msg) {
        chatMessages.add(msg);
    }

    @Implementation
    protected int GetReportNumber() {
        return reportNumber;
    }

    @Implementation
    protected int GetClientOS() {
        return clientOS;
    }
}
