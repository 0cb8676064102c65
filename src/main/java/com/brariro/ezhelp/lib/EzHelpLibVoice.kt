/*
 * Native Load and Free, resolved from the library loaded by EzHelpLib.
 */
package com.brariro.ezhelp.lib

class EzHelpLibVoice {
    // JniObject
    external fun Load()
    external fun Free()
}
