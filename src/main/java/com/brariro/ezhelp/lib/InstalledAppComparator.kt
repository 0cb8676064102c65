package com.brariro.ezhelp.lib

/**
 * Orders installed entries by compareValues applied to their appTitle values.
 */
class InstalledAppComparator: java.util.Comparator<EzHelpLibAppMgr.AppInfo> {
    override fun compare(o1: EzHelpLibAppMgr.AppInfo, o2: EzHelpLibAppMgr.AppInfo): Int {
        return compareValues(o1.appTitle, o2.appTitle)
    }

}
