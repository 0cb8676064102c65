package com.brariro.ezhelp.lib

import com.brariro.ezhelp.EzHelpRemoteService

/**
 * The remote engine's modules, created for one service start. The engine reaches the app manager
 * and the HTTP helper through appMgr and http.
 */
class EzHelpLib(service: EzHelpRemoteService) {
    val fileTransfer = EzHelpLibFileMgr(service)
    val voice = EzHelpLibVoice()
    val camera = EzHelpLibCamera()
    val sensor = EzHelpLibSensor()
    val remote = EzHelpLibRemote(service)
    val appMgr = EzHelpLibAppMgr(service)
    val http = EzHelpLibHttp(service)

    // JniObject
    external fun Load()
    external fun Free()

    companion object {
        init {
            // The engine's native library, loaded once for every class of this package.
            System.loadLibrary("ezhelp")
        }
    }
}
