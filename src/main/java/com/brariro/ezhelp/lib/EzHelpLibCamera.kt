/*
 * Native Load and Free, resolved from the library that EzHelpLib loads.
 */
package com.brariro.ezhelp.lib

class EzHelpLibCamera {
    // JniObject
    external fun Load()
    external fun Free()
}
