/*
 * Native Load and Free, bound through the library that EzHelpLib loads.
 */
package com.brariro.ezhelp.lib

class EzHelpLibSensor {
    // JniObject
    external fun Load()
    external fun Free()
}
